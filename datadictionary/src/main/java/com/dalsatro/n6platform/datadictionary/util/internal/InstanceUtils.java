/*
 * Builds an Instance from a plain map of field names to loosely typed values, converting each
 * value to the storage form its field's type category calls for. createFromMap reads the type's
 * own fields, then the raw id for entities, then the direct supertype's fields. mapToFieldValue
 * handles arrays element by element, and convertTo dispatches on the type category, recursing into
 * createFromMap for nested structs.
 */
package com.dalsatro.n6platform.datadictionary.util.internal;

import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.instance.model.Instances;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.meta.model.Type;
import com.dalsatro.n6platform.datadictionary.meta.model.TypeCategory;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128Utils;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public final class InstanceUtils {

    private InstanceUtils() {
    }

    public static final String ID = "id";


    public static Instance createFromMap(final StructuredType type, final Map<String, Object> valueMap) {
        Instance instance = Instances.createInstance(type);
        readFields(type, instance, valueMap);

        if (type.getTypeCategory() == TypeCategory.Entity) {
            // The id is copied as is, without conversion, and is set to null when the map holds no
            // id.
            instance.set(ID, valueMap.get(ID));
        }


        // A second pass over the same map with the direct supertype fills the fields that type
        // declares; the supertype's own supertype is not visited by this method.
        if (type.getSuperType() != null) {
            readFields(type.getSuperType(), instance, valueMap);
        }

        return instance;
    }

    private static void readFields(final StructuredType type, final Instance instance, final Map<String, Object> valueMap) {
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            String key = entry.getKey();
            Field field = type.getField(key);
            // Keys without a matching field are skipped, and null results are not set, so a null
            // in the map leaves that field as the new instance had it.
            if (field != null) {
                Object value = mapToFieldValue(field, entry.getValue());
                if (value != null) {
                    instance.set(field.getName(), value);
                }
            }
        }
    }


    public static Object mapToFieldValue(Field field, Object value) {
        if (value == null) {
            return null;
        }
        // Array fields must hold a Collection; each element is converted on its own, and the
        // result is a new List.
        if (field.isArray()) {
            return ((Collection<Object>) value).stream().map(o -> convertTo(field, o)).collect(Collectors.toList());
        } else {
            return convertTo(field, value);
        }
    }

    public static Object convertTo(final Field field, final Object value) {
        // Without a field there is no target type, so the value passes through unconverted.
        if (field == null) {
            return value;
        }
        Type type = field.getType();
        switch (type.getTypeCategory()) {
            // Scalars go through toString, so 42 and "42" both yield 42L. Boolean yields true only
            // for the text true in any letter case, and false for anything else.
            case Long:
                return Long.parseLong(value.toString());
            case Boolean:
                return Boolean.valueOf(value.toString());
            case Decimal:
                return N6Decimal128Utils.fromString(value.toString());
            case Date:
            case DateTime:
                // Dates are stored as epoch milliseconds in a Long, using the per-thread cached
                // DateParser path.
                return DateParser.toEpochMilli(value.toString());
            case Enum:
            case String:
            case Entity:
                return value.toString();
            case Struct:
                // Nested struct values must be maps and are built recursively into their own
                // Instance.
                return createFromMap((StructuredType) type, (Map<String, Object>) value);
            default:
                throw new IllegalStateException("Unsupported type " + type + " for field: " + field);
        }
    }

}
