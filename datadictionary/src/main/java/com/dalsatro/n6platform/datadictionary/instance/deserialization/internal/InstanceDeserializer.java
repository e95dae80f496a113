package com.dalsatro.n6platform.datadictionary.instance.deserialization.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.dalsatro.n6platform.datadictionary.data.DecimalFieldValidator;
import com.dalsatro.n6platform.datadictionary.data.Format;
import com.dalsatro.n6platform.datadictionary.data.ValidationError;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.DataConsumer;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.DeserializeException;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.DeserializeOptions;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.InstanceFactory;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.ValidationFailureListener;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.ValidationFailureType;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.DecimalConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.EnumType;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.LengthConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.LongConstraintField;
import com.dalsatro.n6platform.datadictionary.meta.model.StringField;
import com.dalsatro.n6platform.datadictionary.meta.model.Struct;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;
import com.dalsatro.n6platform.datadictionary.meta.model.TypeCategory;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128Utils;
import com.dalsatro.n6platform.datadictionary.util.internal.DateParser;
import com.dalsatro.n6platform.datadictionary.util.internal.DictUtils;
import com.dalsatro.n6platform.datadictionary.util.internal.RunnableWithIOException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.WillNotClose;

/**
 * A deserializer instance for JSON instances.
 *
 * This class is thread safe.
 */
public class InstanceDeserializer {

  /**
   * Shared by every Parser; each call creates its own JsonParser from the mapper's factory.
   */
  private static final ObjectMapper jsonMapper = new JsonMapper();
  private static final ObjectMapper cborMapper = new CBORMapper();

  /**
   * Holder idiom: the instance is created on the first call to instance(), and class
   * initialization makes that one-time creation thread-safe.
   */
  private static class SingletonHolder {
    private static final InstanceDeserializer instance = new InstanceDeserializer();
  }

  /**
   * @return An InstanceDeserializer.
   */
  public static InstanceDeserializer instance() {
    return SingletonHolder.instance;
  }

  /**
   * @return ObjectMapper.
   * @deprecated will be removed from public API in future versions of data dictionary
   */
  @Deprecated(since = "3.8", forRemoval = true)
  public ObjectMapper getObjectMapper() {
    return jsonMapper;
  }

  public static ObjectMapper getMapper(Format format) {
    // Any format other than CBOR, including null, selects the JSON mapper.
    return Format.CBOR == format ? cborMapper : jsonMapper;
  }

  /**
   * Parses the given JSON contents to instances for the given entity type, which will be of the
   * specified instance type. It will also call instanceFactory to get the instance used to populate
   * the type.
   *
   * @param type            The entity type for which the instances are parsed.
   * @param content         The JSON contents for the instances of given type.
   * @param instanceFactory A factory which will return the instance object for the given entity
   *                        type. This should take care of instantiating the actual instance
   *                        object.
   * @return The list of parsed instances.
   */
  public List<Instance> deserialize(StructuredType type, String content,
      InstanceFactory instanceFactory, DeserializeOptions options) {
    List<Instance> instances = new ArrayList<>();
    deserialize(type, content, options,
        new InstanceDataConsumer(type.getNamespace(), instanceFactory, instances::add));
    return instances;
  }

  /**
   * Parses the given content (e.g. JSON) contents to instances for the given entity type, which
   * will be of the specified instance type. It will also call instanceFactory to get the instance
   * used to populate the type. <p>
   * The method is performant as  it eliminates creation of String objects for given
   * <code>content</code>.
   * </p>
   *
   * @param type            The entity type for which the instances are parsed.
   * @param content         The contents for the instances of given type.
   * @param instanceFactory A factory which will return the instance object for the given entity
   *                        type. This should take care of instantiating the actual instance
   *                        object.
   * @return The list of parsed instances.
   */
  public List<Instance> deserialize(StructuredType type,
      @WillNotClose InputStream content,
      InstanceFactory instanceFactory, DeserializeOptions options) {
    List<Instance> instances = new ArrayList<>();
    deserialize(type, content, options,
        new InstanceDataConsumer(type.getNamespace(), instanceFactory, instances::add));
    return instances;
  }

  /**
   * Parses the given JSON contents to instances for the given entity type, which will be of the
   * specified instance type. It will use the InstanceFactoryImpl to instantiate the type.
   *
   * @param type    The entity type for which the instances are parsed.
   * @param content The JSON contents for the instances of given type.
   * @return The list of parsed instances.
   */
  public List<Instance> deserialize(StructuredType type, String content,
      DeserializeOptions options) {
    List<Instance> instances = new ArrayList<>();
    deserialize(type, content, options,
        new InstanceDataConsumer(type.getNamespace(), new InstanceFactoryImpl(), instances::add));
    return instances;
  }

  /**
   * Parses the given JSON contents to instances for the given entity type, which will be of the
   * specified instance type. It will use the InstanceFactoryImpl to instantiate the type. The
   * method is performant as  it eliminates creation of String objects for given
   * <code>content</code>.
   *
   * @param type    The entity type for which the instances are parsed.
   * @param content The JSON contents for the instances of given type.
   * @return The list of parsed instances.
   */
  public List<Instance> deserialize(StructuredType type,
      @WillNotClose InputStream content,
      DeserializeOptions options) {
    List<Instance> instances = new ArrayList<>();
    deserialize(type, content, options,
        new InstanceDataConsumer(type.getNamespace(), new InstanceFactoryImpl(), instances::add));
    return instances;
  }

  /**
   * Deserialize instances by reading from JsonParser.
   *
   * @param type       The entity type for which the instances are parsed.
   * @param jsonParser The jsonParser to read data from.
   * @return The list of parsed instances.
   */
  public List<Instance> deserialize(StructuredType type, @WillNotClose JsonParser jsonParser,
      DeserializeOptions options) {
    List<Instance> instances = new ArrayList<>();
    deserialize(type, jsonParser, options,
        new InstanceDataConsumer(type.getNamespace(), new InstanceFactoryImpl(), instances::add));
    return instances;
  }

  /**
   * Parses the given JSON contents and passes the parsed data to the data consumer.
   *
   * @param type         The entity type for which the instances are parsed.
   * @param content      The JSON contents for the instances of given type.
   * @param dataConsumer The data consumer.
   */
  public void deserialize(StructuredType type, @WillNotClose InputStream content,
      DeserializeOptions options, DataConsumer dataConsumer) {
    try (Parser parser = new Parser(type, content, options, dataConsumer)) {
      parser.deserialize();
    }
  }

  /**
   * Parses the given JSON contents and passes the parsed data to the data consumer.
   *
   * @param type         The entity type for which the instances are parsed.
   * @param jsonParser   The jsonParser to read data from.
   * @param dataConsumer The data consumer.
   */
  public void deserialize(StructuredType type, @WillNotClose JsonParser jsonParser,
      DeserializeOptions options, DataConsumer dataConsumer) {
    try (Parser parser = new Parser(type, jsonParser, options, dataConsumer)) {
      parser.deserialize();
    }
  }

  /**
   * Parses the given JSON contents and passes the parsed data to the data consumer.
   *
   * @param type         The entity type for which the instances are parsed.
   * @param content      The JSON contents for the instances of given type.
   * @param dataConsumer The data consumer.
   */
  public void deserialize(StructuredType type, String content, DeserializeOptions options,
      DataConsumer dataConsumer) {
    try (Parser parser = new Parser(type, content, options, dataConsumer)) {
      parser.deserialize();
    }
  }

  /**
   * Parses the given JSON contents to instances for the given entity type, which will be of the
   * specified instance type. The deserialization is done in a lazy fashion as the resulting stream
   * is consumed.
   *
   * @param type    The entity type for which the instances are parsed.
   * @param content The JSON contents for the instances of given type.
   * @return The stream of parsed instances.
   */
  public Stream<Instance> deserializeAsStream(StructuredType type, String content,
      DeserializeOptions options) {
    // Holds the most recently produced instance. The stream's supplier reads it right after each
    // object is parsed, so it is valid only within one sequential traversal.
    AtomicReference<Instance> reference = new AtomicReference<>();
    Parser parser = new Parser(type, content, options,
        new InstanceDataConsumer(type.getNamespace(), new InstanceFactoryImpl(), reference::set));
    // Parsing happens only as the stream is consumed, so errors appear in the terminal operation.
    // The stream must be closed, for example with try-with-resources, to close the parser.
    return ParserSpliterator.getStream(parser, reference::get).onClose(parser::close);
  }

  /**
   * Parses the given content (JSON) to instances for the given entity type, which will be of the
   * specified instance type. The deserialization is done in a lazy fashion as the resulting stream
   * is consumed.
   *
   * @param type    The entity type for which the instances are parsed.
   * @param content The JSON contents for the instances of given type.
   * @return The stream of parsed instances.
   */
  public Stream<Instance> deserializeAsStream(StructuredType type, @WillNotClose InputStream content,
      DeserializeOptions options) {
    AtomicReference<Instance> reference = new AtomicReference<>();
    Parser parser = new Parser(type, content, options,
        new InstanceDataConsumer(type.getNamespace(), new InstanceFactoryImpl(), reference::set));
    return ParserSpliterator.getStream(parser, reference::get).onClose(parser::close);
  }

  /**
   * Method which deserializes given data lazily, passing the parsed data to the given
   * <code>dataConsumer</code> as the resulting stream is consumed.
   *
   * @return Stream of deserialized instances.
   */
  public Stream<Instance> deserializeAsStream(StructuredType type, String content,
      DataConsumer dataConsumer,
      DeserializeOptions options) {
    AtomicReference<Instance> reference = new AtomicReference<>();
    Parser parser = new Parser(type, content, options,
        new DelegatedDataConsumer(dataConsumer, reference::set));
    return ParserSpliterator.getStream(parser, reference::get).onClose(parser::close);
  }

  /**
   * Method which deserializes given data lazily, passing the parsed data to the given
   * <code>dataConsumer</code> as the resulting stream is consumed.
   *
   * @return Stream of deserialized instances.
   */
  public Stream<Instance> deserializeAsStream(StructuredType type,
      @WillNotClose InputStream content,
      DataConsumer dataConsumer,
      DeserializeOptions options) {
    AtomicReference<Instance> reference = new AtomicReference<>();
    Parser parser = new Parser(type, content, options,
        new DelegatedDataConsumer(dataConsumer, reference::set));
    return ParserSpliterator.getStream(parser, reference::get).onClose(parser::close);
  }

  /**
   * The Json parser will read data from jsonParser.
   *
   * @param type       The entity type for which the instances are parsed.
   * @param jsonParser The jsonParser to read data from.
   * @return The stream of parsed instances.
   */
  public Stream<Instance> deserializeAsStream(StructuredType type, @WillNotClose JsonParser jsonParser,
      DeserializeOptions options) {
    AtomicReference<Instance> reference = new AtomicReference<>();
    Parser parser = new Parser(type, jsonParser, options,
        new InstanceDataConsumer(type.getNamespace(), new InstanceFactoryImpl(), reference::set));
    // No close hook, because the caller owns the JsonParser.
    return ParserSpliterator.getStream(parser, reference::get);
  }

  /**
   * Method which deserializes given data lazily, passing the parsed data to the given
   * <code>dataConsumer</code> as the resulting stream is consumed.
   *
   * @return Stream of deserialized instances.
   */
  public Stream<Instance> deserializeAsStream(StructuredType type,
      @WillNotClose JsonParser jsonParser,
      DataConsumer dataConsumer,
      DeserializeOptions options) {
    AtomicReference<Instance> reference = new AtomicReference<>();
    Parser parser = new Parser(type, jsonParser, options,
        new DelegatedDataConsumer(dataConsumer, reference::set));
    return ParserSpliterator.getStream(parser, reference::get);
  }

  /**
   * The main Json parser
   */
  private static final class Parser implements Closeable {

    private final StructuredType rootType;
    private final DeserializeOptions opts;
    private final DataConsumer dataConsumer;
    private JsonParser jsonParser;
    private boolean autoClose = true;

    /**
     * Sentinel that the long-parsing helpers return when a value is rejected in resilient mode.
     * Callers skip the consumer call when they see it, so a real input equal to this number is
     * treated the same way and never reaches the consumer.
     */
    private static final long LONG_NULL = -9223372036854775800L;

    /**
     * Parser constructor with {@code String} content.
     *
     * @param rootType     target structured type to parse {@code content} into.
     * @param content      json content string for given type.
     * @param opts         deserialization options.
     * @param dataConsumer parsed data consumer.
     */
    Parser(StructuredType rootType, String content, DeserializeOptions opts,
        DataConsumer dataConsumer) {
      this(rootType, opts, dataConsumer);
      this.jsonParser = newParser(DictUtils.notNull(content, "content"));
    }

    /**
     * Parser constructor with {@code InputStream}.
     *
     * @param rootType     target structured type to parse {@code content} into.
     * @param content      content stream for given type.
     * @param opts         deserialization options.
     * @param dataConsumer parsed data consumer.
     */
    Parser(StructuredType rootType, InputStream content, DeserializeOptions opts,
        DataConsumer dataConsumer) {
      this(rootType, opts, dataConsumer);
      this.jsonParser = newParser(DictUtils.notNull(content, "content"));
    }

    /**
     * Parser constructor using given {@code JsonParser}.
     *
     * @param rootType     target structured type to parse {@code content} into.
     * @param jsonParser   the json parser to read data from.
     * @param opts         deserialization options.
     * @param dataConsumer parsed data consumer.
     */
    Parser(StructuredType rootType, JsonParser jsonParser, DeserializeOptions opts,
        DataConsumer dataConsumer) {
      this(rootType, opts, dataConsumer);
      this.jsonParser = DictUtils.notNull(jsonParser, "parser");
      // The caller owns this parser, so close() leaves it open.
      this.autoClose = false;
    }

    private Parser(StructuredType rootType, DeserializeOptions opts, DataConsumer dataConsumer) {
      this.rootType = DictUtils.notNull(rootType, "type");
      this.opts = DictUtils.notNull(opts, "deserializeOptions");
      this.dataConsumer = decorateDataConsumer(opts,
          DictUtils.notNull(dataConsumer, "dataConsumer"));
    }

    /**
     * Wraps the consumer only when projections are given; null and empty both mean no projection.
     */
    private DataConsumer decorateDataConsumer(DeserializeOptions opts,
        DataConsumer intermediate) {
      return null == opts.projections() || opts.projections().isEmpty()
          ? intermediate
          : new ProjectedDataConsumer(intermediate, opts.projections());
    }

    /**
     * Entry point for deserialization.
     */
    void deserialize() {
      try {
        if (jsonParser.nextToken() != null) {
          JsonToken token = jsonParser.getCurrentToken();

          if (token == JsonToken.START_ARRAY) {
            deserializeArray();
          } else {
            deserializeObject();
            // Moves past the root END_OBJECT, leaving a caller-supplied parser on the token after
            // the root object.
            jsonParser.nextToken();
          }
        }
      } catch (DeserializeException e) {
        // Rethrown as is so messages already prefixed by exception() are not wrapped twice. Any
        // other error, including IO failures, becomes a DeserializeException.
        throw e;
      } catch (Throwable e) {
        throw exception(e.getMessage(), e);
      }
    }

    /**
     * Delegate for {@link JsonParser#nextToken()} method.
     */
    private JsonToken nextToken() throws IOException {
      return jsonParser.nextToken();
    }

    /**
     * Delegate for {@link JsonParser#getCurrentToken()} method.
     */
    private JsonToken getCurrentToken() {
      return jsonParser.getCurrentToken();
    }

    private void deserializeArray() throws Throwable {
      deserializeArray(rootType, null);
    }

    private void deserializeObject() throws Throwable {
      deserializeObject(rootType, null);
    }

    private void deserializeArray(StructuredType type, Field parent) throws Throwable {
      boolean hasParent = parent != null;
      boolean hasParentArray = false;
      int maxOccurrences = Integer.MAX_VALUE;

      if (hasParent) {
        maxOccurrences = getMaxOccurrences(parent);
        // parent is an ArrayField here. This overload gets a parent only through
        // deserializeArrayObject, after expectedCardinality confirmed an array field.
        dataConsumer.startList(type, (ArrayField) parent);
      }

      // Limit and skip apply only to the root array, which has no parent field; nested arrays get
      // a disabled Limiter. Skipped elements do not count toward the limit. Example: skip 1 and
      // limit 2 over five objects deserializes the second and third and drains the rest.
      Limiter limiter = new Limiter(opts.limit(), !hasParent, opts.skip());

      // inLimit is tested first so reading stops as soon as the limit is met, before another token
      // is consumed.
      while (limiter.inLimit() && jsonParser.nextToken() != JsonToken.END_ARRAY) {
        if (limiter.needSkip()) {
          limiter.skip();
          // On the element's START_OBJECT this moves to its matching END_OBJECT, so the next read
          // lands on the following element.
          jsonParser.skipChildren();
        } else {
          if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            hasParentArray = false;
            deserializeObject(type, parent);
            limiter.increment();
            // Counts down from the field's maximum. At root the parent is null, so
            // validateMaxOccurrences performs no check.
            maxOccurrences--;
            validateMaxOccurrences(type, parent, maxOccurrences);
          } else if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            // One wrapping array level is tolerated; two array starts with no object between them
            // are rejected. Tokens that are neither objects nor arrays are ignored.
            if (hasParentArray) {
              throw new DeserializeException("Instance array can only contain instance objects and cannot contain other arrays [[..]].");
            } else {
              hasParentArray = true;
            }
          }
        }
      }

      if (limiter.skipElements()) {
        skipChildren();
      }

      if (hasParent) {
        dataConsumer.endList(type, (ArrayField) parent);
      }
    }

    /**
     * Drains every remaining token to the end of input, not just the current element's children.
     * It runs once the root limit is reached, so anything after the root array is discarded too.
     */
    private void skipChildren() throws IOException {
      while (jsonParser.nextToken() != null) {
        // empty
      }
    }

    private long getByteOffset() {
      return jsonParser.getCurrentLocation().getByteOffset();
    }

    /**
     * Called with the parser on START_OBJECT. nextValueToken moves to the first field's value, or
     * to END_OBJECT for an empty object. A root {} produces no consumer calls; a nested {} fails
     * unless resilient.
     */
    void deserializeObject(StructuredType type, Field parent) throws Throwable {
      // empty object '{}'
      if (JsonToken.END_OBJECT != nextValueToken()) {
        if (TypeCategory.Entity == type.getTypeCategory()) {
          if (null == parent) {
            dataConsumer.startEntity((Entity) type);
            // Offsets are taken after the first value token and after END_OBJECT. The size passed
            // to endEntity covers the body from that point, not the whole serialized object.
            long stBytesOffset = getByteOffset();
            deserializeFields(type);
            long endBytesOffset = getByteOffset();
            dataConsumer.endEntity((Entity) type, (endBytesOffset - stBytesOffset));
          } else { // inline entity, we treat id as ref
            // A nested entity value is accepted only as {"id": ...}, with id as its sole key, and
            // the id becomes a reference on the parent field. A null id is passed on as null
            // unless validateNullReferenceFields is set.
            String currentName = jsonParser.getCurrentName();
            if ("id".equals(currentName)) {
              String id;
              if (jsonParser.currentToken() == JsonToken.VALUE_NULL) {
                if (opts.validateNullReferenceFields()) {
                  throw exception("Null ID of Struct is not supported.");
                } else {
                  id = null;
                }
              } else {
                id = textValue();
              }

              dataConsumer.setReference(parent, id, (Entity) type);
              JsonToken token = nextValueToken();
              if (token != JsonToken.END_OBJECT) {
                throw exception("detected inline entity for field '" + parent + "' and its not supported");
              }
            } else {
              throw exception("detected inline entity for field '" + parent + "' and its not supported");
            }
          }
        } else if (TypeCategory.Struct == type.getTypeCategory()) {
          dataConsumer.startStruct((Struct) type, parent);
          deserializeFields(type);
          dataConsumer.endStruct((Struct) type, parent);
        } else {
          throw exception(type.getName() + " is not of StructuredType");
        }
      } else {
        if (parent != null) {
          if (opts.resilient()) {
            skipIfObject();
          } else {
            throw exception("found empty object for field: " + parent.getName());
          }
        }
      }
    }

    /**
     * Expects the parser on the first field's value token, because nextValueToken has already
     * stepped over FIELD_NAME. Each branch must leave the parser on the last token of that value,
     * so the nextValueToken at the loop end lands on the next field's value. END_OBJECT ends the
     * loop.
     */
    private void deserializeFields(StructuredType type) throws Throwable {
      JsonToken token = jsonParser.getCurrentToken();
      Set<Field> foundValueForFields = new HashSet<>();

      while (JsonToken.END_OBJECT != token) {
        String currentName = jsonParser.getCurrentName();
        // Only entities treat "id" specially. It bypasses the field lookup, is length-checked
        // against the id field and is reported through setEntityId. For a struct, "id" is looked
        // up like any other field.
        if ("id".equals(currentName) && type.getTypeCategory() == TypeCategory.Entity) {
          String id = textValue();
          StringField idField = ((Entity) type).getIdField();
          Checks.checkLength(type, idField, id, opts);
          dataConsumer.setEntityId((Entity) type, id);
          foundValueForFields.add(idField);
        } else {
          Field field = type.getExtendedField(currentName);
          if (null == field) {
            // Resilient mode steps over an unknown field, including a nested object or array
            // value.
            if (opts.resilient()) {
              skipIfObject();
              token = nextValueToken();
              continue;
            }
            throw exception(currentName + " is not valid field of " + type.getName());
          }

          // An explicit null records no value and is not added to foundValueForFields. With
          // validate on, checkCardinality already rejects it for a mandatory field.
          if ((JsonToken.VALUE_NULL == token) || null == textValue()) {
            Checks.checkCardinality(type, field, null, opts);
            dataConsumer.addNull(field);

            token = nextValueToken();
            continue;
          }
          // we store whether a field value is encountered during iteration as in some cases
          // token can still be nextValueToken(),(example: incorrect json value, skip non-existent
          // field) and depending on resilient option these cases will handled differently
          foundValueForFields.add(field);

          Type fldType = field.getType();
          TypeCategory typeCategory = fldType.getTypeCategory();

          // Objects are accepted only for single-valued structured fields.
          if (JsonToken.START_OBJECT == token) {
            if (expectedCardinality(type, field, false) && typeCategory.isStructured()) {
              deserializeObject((StructuredType) fldType, field);
            } else // reported unsupported type
            {
              skipOrReport(type, token, field, typeCategory);
            }
          } else if (JsonToken.START_ARRAY == token) {
            // special case for decimal in CBOR
            if (typeCategory == TypeCategory.Decimal && opts.dataFormat() == Format.CBOR
                && !field.isArray()) {
              var n6Decimal128 = parseBinaryDecimal128();
              dataConsumer.addDecimal(field, n6Decimal128);
            } else if (expectedCardinality(type, field, true)) {
              deserializeArrayObject(type, field);
            } else {
              skipOrReport(type, token, field, typeCategory);
            }
          } else if (expectedCardinality(type, field, false)) {
            deserializePrimitive(type, field);
          } else {
            skipOrReport(type, token, field, typeCategory);
          }
        }

        token = nextValueToken();
      }

      // validate mandatory fields
      if (opts.validate()) {
        for (Field mandatoryField : type.getMandatoryFields()) {
          if (!foundValueForFields.contains(mandatoryField)) {
            throw exception("Mandatory field missing from input: " + type.getName() + "."
                + mandatoryField.getName());
          }
        }
      }
    }

    /**
     * Reads the CBOR layout [sign, hi, lo, scale]. Jackson's nextBooleanValue yields null, and
     * nextLongValue and nextIntValue yield the default 0, when the next token has another type.
     * The final nextToken moves onto the closing END_ARRAY so the caller's loop stays aligned.
     */
    private N6Decimal128 parseBinaryDecimal128() throws IOException {
      Boolean sign = jsonParser.nextBooleanValue();
      long hi = jsonParser.nextLongValue(0);
      long lo = jsonParser.nextLongValue(0);
      int scale = jsonParser.nextIntValue(0);
      N6Decimal128 decimal = new N6Decimal128(sign, hi, lo, scale);
      nextToken(); // advance jsonParser.
      return decimal;
    }

    private void skipOrReport(StructuredType type,
        JsonToken token, Field field, TypeCategory typeCategory) throws IOException {
      if (opts.resilient()) {
        skipIfObject();
      } else {
        throw exception("Not valid value, expected of type '" + typeCategory
            + "' found '" + token + " for field " + type + "." + field.getName());
      }
    }

    private void deserializePrimitive(StructuredType type, Field field) throws Throwable {
      TypeCategory typeCategory = field.getType().getTypeCategory();
      try {

        switch (typeCategory) {
          case String:
            Object str = parseAsObject(type, typeCategory, textValue(), field);
            if (null != str) {
              dataConsumer.addString(field, (String) str);
            }
            break;
          // Numeric tokens are read directly and any other token is parsed from its text. A quoted
          // "42" is therefore accepted unless both validate and enforceTypeCheck are set.
          case Long:
            long ln = getCurrentToken().isNumeric()
                ? getLongValue(type, typeCategory, field)
                : parseAsLong(type, typeCategory, textValue(), field);
            // LONG_NULL means the value was rejected in resilient mode, so nothing is added.
            if (ln != LONG_NULL) {
              dataConsumer.addLong(field, ln);
            }
            break;
          case Boolean:
            boolean bv =
                getCurrentToken().isBoolean()
                    ? getBooleanValue(type, typeCategory, field)
                    : parseAsBoolean(type, typeCategory, textValue(), field);
            // A rejected value throws from parseAsBoolean. In resilient mode the catch below drops
            // it, so addBoolean is skipped.
            dataConsumer.addBoolean(field, bv);
            break;
          case Decimal:
            Object dec = parseAsObject(type, typeCategory, textValue(), field);
            if (null != dec) {
              dataConsumer.addDecimal(field, (N6Decimal128) dec);
            }
            break;
          case Date:
            long dt = getCurrentToken().isNumeric()
                ? getLongValue(type, typeCategory, field)
                : parseAsLong(type, typeCategory, textValue(), field);
            if (dt != LONG_NULL) {
              dataConsumer.addDate(field, dt);
            }
            break;
          case DateTime:
            long dtTm = getCurrentToken().isNumeric()
                ? getLongValue(type, typeCategory, field)
                : parseAsLong(type, typeCategory, textValue(), field);
            if (dtTm != LONG_NULL) {
              dataConsumer.addDateTime(field, dtTm);
            }
            break;
          case Enum:
              Object value = parseAsObject(type, typeCategory, textValue(), field);
            if (null != value) {
              dataConsumer.addEnum(field, (String) value);
            }
            break;
          default:
            resilientOrThrow(exception("Unsupported type " + typeCategory + " for field " + field));
            break;
        }
      } catch (DeserializeException e) {
        resilientOrThrow(e);
      }
    }

    private void deserializeArrayObject(StructuredType type, Field field) throws Throwable {
      Type fldType = field.getType();
      TypeCategory typeCategory = fldType.getTypeCategory();

      switch (typeCategory) {
        case String:
          Array.ArrayOfObject<String> strings = parseObjectArray(type, typeCategory, field);
          dataConsumer.addStringArray(field, strings.array(String[].class));
          break;
        case Long:
          Array.ArrayOfLong longs = parseLongArray(type, typeCategory, field);
          dataConsumer.addLongArray(field, longs.array());
          break;
        case Boolean:
          Array.ArrayOfBoolean booleans = parseBooleanArray(type, typeCategory, field);
          // length() reports the array size, so trailing false values are kept.
          int size = booleans.size();
          BitSet bitSet = new BitSet(size) {
            @Override
            public int length() {
              return size;
            }
          };
          for (int i = 0; i < booleans.size(); i++) {
            boolean b = booleans.get(i);
            bitSet.set(i, b);
          }
          dataConsumer.addBooleanArray(field, bitSet);
          break;
        case Decimal:
          Array.ArrayOfObject<N6Decimal128> decimals =
              parseObjectArray(type, typeCategory, field);
          dataConsumer.addDecimalArray(field, decimals.array(N6Decimal128[].class));
          break;
        case Date:
          Array.ArrayOfLong dates = parseLongArray(type, typeCategory, field);
          dataConsumer.addDateArray(field, dates.array());
          break;
        case DateTime:
          Array.ArrayOfLong dateTimes = parseLongArray(type, typeCategory, field);
          dataConsumer.addDateTimeArray(field, dateTimes.array());
          break;
        case Enum:
            Array.ArrayOfObject<String> enums = parseObjectArray(type, typeCategory, field);
            dataConsumer.addEnumArray(field, enums.array(String[].class));
          break;
        case Entity:
        case Struct:
          // Nested arrays of structured types reuse the root loop with the field as parent, so
          // limit and skip do not apply.
          deserializeArray((StructuredType) fldType, field);
          break;
        default:
          throw exception("Unsupported type " + typeCategory + " for field " + field);
      }
    }

    private void skipIfObject() throws IOException {
      if (jsonParser.getCurrentToken().isStructStart()) {
        jsonParser.skipChildren();
      }
    }

    private String textValue() throws IOException {
      return jsonParser.getText();
    }

    private JsonToken nextValueToken() throws IOException {
      JsonToken currentToken = jsonParser.nextToken();
      // if field name, read next token as value
      if (currentToken == JsonToken.FIELD_NAME) {
        currentToken = jsonParser.nextToken(); // skips FIELD_NAME and return value token.
      }
      return currentToken;
    }

    private JsonParser newParser(InputStream content) {
      ObjectMapper mapper = getMapper(opts.dataFormat());
      return DictUtils.unchecked(() -> mapper.getFactory().createParser(content)
              .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE),
          t -> exception(t.getMessage(), t));
    }

    private JsonParser newParser(String content) {
      // CBOR is binary, so for that format only InputStream or JsonParser content is accepted.
      if (opts.dataFormat() == Format.CBOR) {
        throw exception("content as string is not supported for CBOR format");
      }
      ObjectMapper mapper = getMapper(opts.dataFormat());
      return DictUtils.unchecked(() -> mapper.getFactory().createParser(content),
          t -> exception(t.getMessage(), t));
    }

    @Override
    public void close() {
      if (jsonParser != null && autoClose) {
        DictUtils.unchecked((RunnableWithIOException) jsonParser::close);
      }
    }

    private DeserializeException exception(String error) {
      return new DeserializeException(
          "Failed to deserialize instances for type: " + rootType.getName() + ", error: " + error);
    }

    private DeserializeException exception(String error, Throwable t) {
      return new DeserializeException(
          "Failed to deserialize instances for type: " + rootType.getName() + ", error: " + error,
          t);
    }

    /**
     * Jackson's getLongValue fails for integers outside the long range, and the unchecked wrapper
     * swaps that error for the range message. Dates go through DateParser.validateDate, datetimes
     * are returned unchecked, and other categories are checked against the field's min and max.
     * Any failure is thrown, or in resilient mode turned into LONG_NULL.
     */
    private long getLongValue(Type type, TypeCategory typeCategory, Field field) throws Throwable {
      try {
        Long value =
            DictUtils.unchecked(() -> jsonParser.getLongValue(),
                "Value must be in range from -9223372036854775808 to 9223372036854775807");
        Checks.checkCardinality(type, field, value, opts);
        Checks.checkPrimitiveType(type, jsonParser.currentToken(), typeCategory, field, value,
            opts);

        switch (typeCategory) {
          case Date:
            return DateParser.validateDate(value, opts.rejectDateWithTime());
          case DateTime:
            return value;
          default:
            Checks.checkLongRange(type, (LongConstraintField) field, value, opts);
            return value;
        }
      } catch (DeserializeException e) {
        resilientOrThrow(e);
      } catch (Throwable t) { // convert any kind of error to deserialization exception.
        resilientOrThrow(
            exception("Cannot parse " + field + " value '" + textValue() + "' as "
                + typeCategory.name() + ". " + t.getMessage(), t));
      }
      return LONG_NULL;
    }

    /**
     * Same contract as getLongValue, for text tokens. Dates and datetimes become epoch
     * milliseconds via DateParser; other categories use Long.parseLong. The cardinality and type
     * checks run before the try, so their failures are not caught here.
     */
    private long parseAsLong(Type type, TypeCategory typeCategory, String value, Field field)
        throws Throwable {
      Checks.checkCardinality(type, field, value, opts);
      Checks.checkPrimitiveType(type, jsonParser.currentToken(), typeCategory, field, value, opts);
      try {
        switch (typeCategory) {
          case Date:
            return DateParser.dateToEpochMilli(value, opts.rejectDateWithTime());
          case DateTime:
            return DateParser.toEpochMilli(value);
          default:
            Long longValue =
                DictUtils.unchecked(() -> Long.parseLong(value),
                    "Value must be in range from -9223372036854775808 to 9223372036854775807");
            Checks.checkLongRange(type, (LongConstraintField) field, longValue, opts);
            return longValue;
        }

      } catch (DeserializeException e) {
        resilientOrThrow(e);
      } catch (Throwable t) { // convert any kind of error to deserialization exception.
        resilientOrThrow(
            exception("Cannot parse " + field + " value '" + value + "' as " + typeCategory.name()
                + ". " + t.getMessage(), t));
      }
      return LONG_NULL;
    }

    private boolean parseAsBoolean(Type type, TypeCategory typeCategory, String value, Field field) {
      Checks.checkCardinality(type, field, value, opts);
      Checks.checkPrimitiveType(type, jsonParser.currentToken(), typeCategory, field, value, opts);
      // Text forms accepted: "true" and "false" in any letter case, and "1" and "0".
      if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
        return true;
      } else if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
        return false;
      } else {
        throw exception(
            "'" + value + "' value not allowed for field " + type.getName() + "." + field.getName());
      }
    }

    private boolean getBooleanValue(Type type, TypeCategory typeCategory, Field field)
        throws IOException {
      boolean value = jsonParser.getBooleanValue();
      Checks.checkCardinality(type, field, value, opts);
      Checks.checkPrimitiveType(type,
          jsonParser.currentToken(),
          typeCategory,
          field,
          value,
          opts);
      return value;
    }

    /**
     * Returns null both for a null value and for a value rejected in resilient mode; callers skip
     * null results. Cardinality is checked before the null test, so a missing mandatory value
     * still fails under validate.
     */
    private <T> T parseAsObject(Type type, TypeCategory typeCategory, String value, Field field)
        throws Throwable {
      Checks.checkCardinality(type, field, value, opts);
      if (null == value) {
        return null;
      }
      Checks.checkPrimitiveType(type, jsonParser.currentToken(), typeCategory, field, value, opts);
      try {
        switch (typeCategory) {
          case String:
            Checks.checkLength(type, (LengthConstraintField) field, value, opts);
            return (T) value;
          case Decimal:
            var n6Decimal128 = N6Decimal128Utils.fromString(value);
            Checks.checkDecimalRange(type, (DecimalConstraintField) field, n6Decimal128, opts);
            Checks.checkDecimalPrecisionAndScale(type, (DecimalConstraintField) field, n6Decimal128, opts);
            return (T) n6Decimal128;
          case Enum:
            Type fieldType = field.getType();
            var values = ((EnumType)fieldType).getValues();
            // The text must be one of the enum type's declared values.
            if (DictUtils.contains(values, value)) {
              return (T) value;
            } else {
              throw exception("Invalid enum values " + value + " for " + type + "." + field);
            }
          default:
            throw exception("Unsupported  " + typeCategory.name());
        }
      } catch (DeserializeException t) {
        resilientOrThrow(t);
      } catch (Throwable t) { // convert any kind of error to deserialization exception.
        String message = t.getMessage();
        resilientOrThrow(
            exception("Cannot parse " + field + " value '" + value + "' as " + typeCategory.name()
                + "." + (null == message ? "" : " " + message), t));
      }
      return null;
    }

    /**
     * @return Array of String or N6Decimal128.
     */
    private <T> Array.ArrayOfObject<T> parseObjectArray(Type type, TypeCategory typeCategory,
        Field field) throws Throwable {
      // Elements rejected in resilient mode are dropped and not counted toward maxOccurrences.
      Array.ArrayOfObject<T> objects = Array.ofObject(4);
      int maxOccurrences = getMaxOccurrences(field);

      while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
        if (typeCategory == TypeCategory.Decimal
            && opts.dataFormat() == Format.CBOR
            && jsonParser.currentToken() == JsonToken.START_ARRAY) {
          var obj = parseBinaryDecimal128();
          objects.add(obj);
          maxOccurrences--;
          validateMaxOccurrences(type, field, maxOccurrences);
        } else {
          Object obj = parseAsObject(type, typeCategory, jsonParser.getText(), field);
          if (null != obj) {
            objects.add(obj);
            maxOccurrences--;
            validateMaxOccurrences(type, field, maxOccurrences);
          }
        }
      }
      return objects;
    }

    /**
     * @return Array of {@code boolean}.
     */
    private Array.ArrayOfBoolean parseBooleanArray(Type type, TypeCategory typeCategory,
        Field field) throws Throwable {
      Array.ArrayOfBoolean objects = Array.ofBoolean(4);
      int maxOccurrences = getMaxOccurrences(field);

      while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
        boolean o = getCurrentToken().isBoolean()
            ? getBooleanValue(type, typeCategory, field)
            : parseAsBoolean(type, typeCategory, jsonParser.getText(), field);
        objects.add(o);
        maxOccurrences--;
        validateMaxOccurrences(type, field, maxOccurrences);
      }
      return objects;
    }

    /**
     * @return Array of {@code long}.
     */
    private Array.ArrayOfLong parseLongArray(Type type, TypeCategory typeCategory, Field field)
        throws Throwable {
      Array.ArrayOfLong objects = Array.ofLong(4);
      int maxOccurrences = getMaxOccurrences(field);
      while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
        long ln = getCurrentToken().isNumeric()
            ? getLongValue(type, typeCategory, field)
            : parseAsLong(type, typeCategory, jsonParser.getText(), field);
        if (ln != LONG_NULL) {
          objects.add(ln);
          maxOccurrences--;
          validateMaxOccurrences(type, field, maxOccurrences);
        }
      }
      return objects;
    }

    /**
     * maxOccurrences has already been decremented for the current element, so a negative value
     * means one too many. Example: with max 3 the fourth element leaves -1, and every further
     * element fails again. A report-only listener gets the failure and parsing continues;
     * otherwise it throws.
     */
    private void validateMaxOccurrences(Type type, Field field, int maxOccurrences) {
      if (field != null && opts.validate() && opts.validateMaxOccurrences() && maxOccurrences < 0) {
        DeserializeException exception =
            exception(type + "." + field + " exceeds allowed maxOccurrences");
        ValidationFailureListener validationFailureListener =
            opts.reportValidationFailures(ValidationFailureType.ARRAY_MAX_OCCURRENCE);
        if (!(null != validationFailureListener
            && validationFailureListener.reportOnly(ValidationFailureType.ARRAY_MAX_OCCURRENCE))) {
          throw exception;
        } else {
          validationFailureListener.onFailure(ValidationFailureType.ARRAY_MAX_OCCURRENCE,
              exception);
        }
      }
    }

    /**
     * A non-array field, or a maximum of zero or less, means no bound.
     */
    private int getMaxOccurrences(Field field) {
      int maxOccurrences = field.isArray() ? ((ArrayField) field).getMaxOccurrences() : 0;
      return (maxOccurrences > 0) ? maxOccurrences : Integer.MAX_VALUE;
    }

    /**
     * In resilient mode the error is swallowed and the caller falls through to its "no value"
     * result.
     */
    void resilientOrThrow(Throwable t) throws Throwable {
      if (!opts.resilient()) {
        throw t;
      }
    }

    /**
     * With validate on, a mismatch throws. Otherwise this returns false and the caller hands the
     * value to skipOrReport, which skips it when resilient and throws if not.
     */
    private boolean expectedCardinality(Type type, Field field, boolean shouldBeMany) {

      if (shouldBeMany) {
        if (!field.isArray()) {
          if (opts.validate()) {
            throw exception(type + "." + field + " cardinality is single but provided value is an array");
          }
          return false;
        }
      } else {
        if (field.isArray()) {
          if (opts.validate()) {
            throw exception(type + "." + field + " cardinality is many but provided value is not an array");
          }
          return false;
        }
      }
      return true;
    }
  }

  private static class Checks {

    private static void checkPrimitiveType(Type type,
        JsonToken currentToken, TypeCategory expectedType, Field field, Object value,
        DeserializeOptions opts) {
      // Runs only when both validate and enforceTypeCheck are set.
      if (!opts.validate() || !opts.enforceTypeCheck()) {
        return;
      }
      Collection<JsonToken> mappedType = JSON_TO_N6_TYPES.get(expectedType);
      // Categories without a mapping, such as Boolean and Enum, always pass. Decimal maps only to
      // number tokens, so a quoted decimal fails.
      if (mappedType != null && !mappedType.isEmpty() && !mappedType.contains(currentToken)) {
        throw exception(type, "Not valid type expected '" + mappedType + "' found '" + currentToken
            + "' for value " + value + ", field " + type + "." + field.getName());
      }
    }

    private static final int ID_FIELD_MAX_LENGTH = 500;

    private static void checkLength(Type type, LengthConstraintField field, String value,
        DeserializeOptions opts) {
      // With validate off nothing is checked, including the empty-string and id-length rules.
      if (!opts.validate() || null == value) {
        return;
      }
      if (value.isEmpty()) {
        throw exception(type,
            "Empty string not allowed for field " + type.getName() + "." + field.getName());
      }
      // A maxLength of zero or less means unlimited.
      if (value.length() > field.getMaxLength() && field.getMaxLength() > 0) {
        throw exception(type, "Input string exceeds length allowed by dictionary: " + type.getName()
            + "." + field.getName() + ", Max Length: " + field.getMaxLength() + ", String: "
            + value);
      }
      // Applies to any field named "id", on top of the dictionary limit. Example: a 501-character
      // id fails even if the dictionary allows 1000.
      if ("id".equals(field.getName()) && value.length() > ID_FIELD_MAX_LENGTH) {
        throw exception(type, "id field exceeds length allowed by data-store: " + type.getName()
            + "." + field.getName() + ", Max Length: 500, String: " + value);
      }
    }

    private static void checkLongRange(Type type, LongConstraintField field, Long value,
        DeserializeOptions opts) {
      if (!opts.validate() || null == value) {
        return;
      }

      long minValue = field.getMinValue();
      long maxValue = field.getMaxValue();
      // Long.MIN_VALUE and Long.MAX_VALUE mark an unset bound, so that side is not compared.
      if (minValue != Long.MIN_VALUE && value < minValue ||
          maxValue != Long.MAX_VALUE && value > maxValue) {
        throw exception(type,
            type.getName() + "." + field.getName() + " has invalid value: " + value
                + ". Value must be in range from " + field.getMinValue() + " to "
                + field.getMaxValue());
      }
    }

    private static void checkDecimalRange(Type type, DecimalConstraintField field, N6Decimal128 value,
        DeserializeOptions opts) {
      if (!opts.validate() || null == value) {
        return;
      }

      var minValue = field.minValue();
      var maxValue = field.maxValue();

      // The DecimalConstraintField defaults mark an unset bound; only bounds that differ from them
      // are compared.
      if (!DecimalConstraintField.DEFAULT_MIN_VALUE.equals(minValue) && value.compareTo(minValue) < 0
          || !DecimalConstraintField.DEFAULT_MAX_VALUE.equals(maxValue) && value.compareTo(maxValue) > 0) {
        throw exception(type,
            type.getName() + "." + field.getName() + " has invalid value: " + value
                + ". Value must be in range from " + minValue + " to " + maxValue);
      }
    }

    private static void checkDecimalPrecisionAndScale(Type type, DecimalConstraintField field, N6Decimal128 value,
        DeserializeOptions opts) {
      if (!opts.validate() || null == value) {
        return;
      }
      ValidationError validationError = DecimalFieldValidator.validatePrecisionAndScale(field, value);
      if (null != validationError) {
        DeserializeException exception = exception(type, validationError.getMessage());
        ValidationFailureListener validationFailureListener =
                opts.reportValidationFailures(ValidationFailureType.DECIMAL_SCALE_PRECISION);
        // Throws unless a listener is registered and marks this failure type report-only; in that
        // case it is reported and parsing continues.
        if (!(null != validationFailureListener
                && validationFailureListener.reportOnly(ValidationFailureType.DECIMAL_SCALE_PRECISION))) {
          throw exception;
        } else {
          validationFailureListener.onFailure(ValidationFailureType.DECIMAL_SCALE_PRECISION, exception);
        }
      }
    }

    private static void checkCardinality(Type type, Field field, Object o,
        DeserializeOptions opts) {

      if (!opts.validate()) {
        return;
      }

      if (field.isMandatory() && null == o) {
        throw exception(type,
            "Mandatory field missing from input: " + type.getName() + "." + field.getName());
      }

      if (!field.isArray() && listType(o)) {
        throw exception(type,
            "Cardinality error. A field repeats in the input but is not defined as repeating in dictionary: "
                + type.getName() + "." + field.getName());
      }
    }

    private static DeserializeException exception(Type type, String error) {
      return new DeserializeException(
          "Failed to deserialize instances for type: " + type.getName() + ", error: " + error);
    }

    private static boolean listType(Object o) {
      return o instanceof List;
    }

    private static final EnumMap<TypeCategory, List<JsonToken>> JSON_TO_N6_TYPES =
        new EnumMap<>(TypeCategory.class);

    static {
      JSON_TO_N6_TYPES.put(TypeCategory.Long, Collections.singletonList(JsonToken.VALUE_NUMBER_INT));
      JSON_TO_N6_TYPES.put(TypeCategory.String, Collections.singletonList(JsonToken.VALUE_STRING));
      JSON_TO_N6_TYPES.put(TypeCategory.Date,
          Arrays.asList(JsonToken.VALUE_STRING, JsonToken.VALUE_NUMBER_INT));
      JSON_TO_N6_TYPES.put(TypeCategory.DateTime,
          Arrays.asList(JsonToken.VALUE_STRING, JsonToken.VALUE_NUMBER_INT));
      JSON_TO_N6_TYPES.put(TypeCategory.Decimal,
              Arrays.asList(JsonToken.VALUE_NUMBER_INT, JsonToken.VALUE_NUMBER_FLOAT));
    }
  }

  /**
   * Utility class for applying limit and skip semantics on an enclosing array.
   */
  private static class Limiter {

    /**
     * A null limit or skip means none. enabled is false for nested arrays, which makes both
     * inactive.
     */
    private final Integer limit;
    private int limitCount;
    private final boolean enabled;
    private final Integer skip;
    private int skipCount;

    private Limiter(Integer limit, boolean enabled, Integer skip) {
      this.limit = limit;
      this.enabled = enabled;
      this.skip = skip;
    }

    void increment() {
      if (enabled && null != limit) {
        limitCount++;
      }
    }

    boolean inLimit() {
      return null == limit || !enabled || limitCount < limit;
    }

    /**
     * True once the limit has been met, meaning the rest of the input is to be drained.
     */
    boolean skipElements() {
      return null != limit && enabled && limitCount >= limit;
    }

    boolean needSkip() {
      return null != skip && enabled && skipCount < skip;
    }

    void skip() {
      skipCount++;
    }
  }

  private static final class ParserSpliterator extends Spliterators.AbstractSpliterator<Instance> {

    private final Parser parser;
    private final Supplier<Instance> supplier;

    private ParserSpliterator(Parser parser, Supplier<Instance> supplier) {
      super(0, Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE);
      this.parser = parser;
      this.supplier = supplier;
    }

    @Override
    public boolean tryAdvance(Consumer<? super Instance> action) {

      try {

        // Each call yields at most one instance. A root array is consumed only on the first call,
        // which reads its START_ARRAY together with the first element. Later calls see each
        // element's START_OBJECT directly, so an END_ARRAY, a scalar element or the end of input
        // ends the stream. Limit and skip options are not applied on this path.
        if (parser.nextToken() != null) {
          JsonToken token = parser.getCurrentToken();

          if (JsonToken.START_ARRAY == token) {
            if (parser.nextToken() == JsonToken.START_OBJECT) {
              parser.deserializeObject();
              // The supplier returns whatever the consumer last stored in the shared reference.
              // The NONNULL characteristic holds only if parsing the object stored an instance
              // there.
              action.accept(supplier.get());
              return true;
            }
            return false;
          } else if (JsonToken.START_OBJECT == token) {
            parser.deserializeObject();
            action.accept(supplier.get());
            return true;
          } else {
            // TODO Should we report an illegal state error?
            return false;
          }
        } else {
          return false;
        }
      } catch (DeserializeException e) {
        throw e;
      } catch (Throwable e) {
        // Same wrapping as Parser.deserialize. Errors surface lazily from the stream's terminal
        // operation, always as DeserializeException.
        throw parser.exception(e.getMessage(), e);
      }

    }

    private static Stream<Instance> getStream(Parser parser, Supplier<Instance> instanceSupplier) {
      return StreamSupport.stream(new ParserSpliterator(parser, instanceSupplier), false);
    }
  }
}
