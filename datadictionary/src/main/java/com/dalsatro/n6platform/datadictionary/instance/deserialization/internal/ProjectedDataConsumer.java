/*
 * Filters a stream of deserialization callbacks down to a set of projected field paths, then
 * passes what remains to a wrapped DataConsumer. Entity start, id and end always pass through.
 * Every field-level callback (values, nulls, references, lists, structs) is forwarded only when
 * projectField accepts the field. startStruct and endStruct keep a stack of the enclosing struct
 * fields, so a field inside a struct is matched by its dotted path from the root. This requires
 * those two calls to arrive balanced and properly nested.
 */
package com.dalsatro.n6platform.datadictionary.instance.deserialization.internal;

import com.dalsatro.n6platform.datadictionary.instance.deserialization.DataConsumer;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.ModelElement;
import com.dalsatro.n6platform.datadictionary.meta.model.Struct;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ProjectedDataConsumer implements DataConsumer {

    /**
     * Receives every callback that passes the projection filter.
     */
    private final DataConsumer dataConsumer;
    /**
     * Full projection paths as given; duplicate projections collapse into one entry.
     */
    private final Set<String> computed;
    /**
     * Enclosing paths that lead to a deeper projection; only lookups are made on it.
     */
    private final Set<String> nested = new LinkedHashSet<>();

    /**
     * Stack of the struct fields currently open, innermost at the head.
     */
    private final Deque<Field> parentFields = new LinkedList<>();

    /**
     * Projections are dot-separated paths. Every proper prefix of each multi-segment path is also
     * kept in nested, so the enclosing fields holding it get through. For example, "a.b" gives
     * computed {"a.b"} and nested {"a"}.
     */
    public ProjectedDataConsumer(DataConsumer dataConsumer, List<String> projections) {
        this.dataConsumer = dataConsumer;
        // A single-segment projection such as "a" lands only here and adds nothing to nested.
        this.computed = new HashSet<>(projections);

        for (String projection : projections) {
            // The dot is escaped because split takes a regular expression.
            String[] split = projection.split("\\.");
            if (split.length > 1) {
                String prefix = split[0];
                nested.add(prefix);
                for (int i = 1; i < split.length - 1; i++) {
                    prefix = prefix + "." + split[i];
                    nested.add(prefix);
                }
            }
        }
    }

    @Override
    public void startEntity(Entity n6Entity) {
        // Entity-level calls are never filtered, so the wrapped consumer always sees a complete
        // entity frame even when no field passes.
        dataConsumer.startEntity(n6Entity);
    }

    @Override
    public void setEntityId(Entity entity, String id) {
        dataConsumer.setEntityId(entity, id);
    }

    /* References*/
    @Override
    public void setReference(Field field, String instanceId, Entity refEntity) {
        if (projectField(field)) {
            dataConsumer.setReference(field, instanceId, refEntity);
        }
    }

    @Override
    public Instance endEntity(Entity n6Entity) {
        return dataConsumer.endEntity(n6Entity);
    }

    /* Array */
    @Override
    public void startList(StructuredType structuredType, ArrayField field) {
        // Lists don't change the path stack; the array field is matched by its own name under the
        // currently open structs.
        if (projectField(field)) {
            dataConsumer.startList(structuredType, field);
        }
    }

    @Override
    public void endList(StructuredType structuredType, ArrayField field) {
        if (projectField(field)) {
            dataConsumer.endList(structuredType, field);
        }
    }

    /* Nested Instance */
    @Override
    public void startStruct(Struct struct, Field field) {
        if (projectField(field)) {
            dataConsumer.startStruct(struct, field);
        }
        // Pushed after the check so the struct field itself is judged at its enclosing level. It
        // is pushed even when not forwarded, so the stack stays balanced with endStruct.
        parentFields.push(field);
    }

    @Override
    public void endStruct(Struct struct, Field field) {
        // Popping before the check restores the same stack startStruct saw, so the start and end
        // of a struct are either both forwarded or both dropped.
        parentFields.pop();
        if (projectField(field)) {
            dataConsumer.endStruct(struct, field);
        }
    }

    /* Auxiliary */
    @Override
    public void addNull(Field field) {
        if (projectField(field)) {
            dataConsumer.addNull(field);
        }
    }

    @Override
    public void addString(Field field, String value) {
        if (projectField(field)) {
            dataConsumer.addString(field, value);
        }
    }

    @Override
    public void addStringArray(Field field, String[] values) {
        if (projectField(field)) {
            dataConsumer.addStringArray(field, values);
        }
    }

    @Override
    public void addLong(Field field, long value) {
        if (projectField(field)) {
            dataConsumer.addLong(field, value);
        }
    }

    @Override
    public void addLongArray(Field field, long[] values) {
        if (projectField(field)) {
            dataConsumer.addLongArray(field, values);
        }
    }

    @Override
    public void addDate(Field field, long value) {
        if (projectField(field)) {
            dataConsumer.addDate(field, value);
        }
    }

    @Override
    public void addDateArray(Field field, long[] values) {
        if (projectField(field)) {
            dataConsumer.addDateArray(field, values);
        }
    }

    @Override
    public void addDateTime(Field field, long value) {
        if (projectField(field)) {
            dataConsumer.addDateTime(field, value);
        }
    }

    @Override
    public void addDateTimeArray(Field field, long[] values) {
        if (projectField(field)) {
            dataConsumer.addDateTimeArray(field, values);
        }
    }

    @Override
    public void addBoolean(Field field, boolean value) {
        if (projectField(field)) {
            dataConsumer.addBoolean(field, value);
        }
    }

    @Override
    public void addBooleanArray(Field field, BitSet values) {
        if (projectField(field)) {
            dataConsumer.addBooleanArray(field, values);
        }
    }

    @Override
    public void addEnum(Field field, String value) {
        if (projectField(field)) {
            dataConsumer.addEnum(field, value);
        }
    }

    @Override
    public void addEnumArray(Field field, String[] values) {
        if (projectField(field)) {
            dataConsumer.addEnumArray(field, values);
        }
    }

    @Override
    public void addDecimal(Field field, N6Decimal128 value) {
        if (projectField(field)) {
            dataConsumer.addDecimal(field, value);
        }
    }

    @Override
    public void addDecimalArray(Field field, N6Decimal128[] values) {
        if (projectField(field)) {
            dataConsumer.addDecimalArray(field, values);
        }
    }

    /**
     * At top level a field passes if it is named exactly or is the root of a nested path. Inside a
     * struct a computed path or prefix matches, or the full path is an enclosing path in nested.
     */
    public boolean projectField(Field field) {
        // No struct is open, so the field's name is its whole path.
        if (parentFields.isEmpty()) {
           return computed.contains(field.getName()) || nested.contains(field.getName());
        } else {
            //build parent field path
            List<Field> pFields = new ArrayList<>(parentFields);
            // push adds at the head, so the copied list runs innermost-first; reversing gives
            // root-to-leaf order for the joined path.
            Collections.reverse(pFields);
            pFields.add(field);
            // The full path is an enclosing path of some deeper projection, so this struct field
            // must get through for its projected children to be reached.
            if (nested.contains(pFields.stream().map(ModelElement::getName).collect(Collectors.joining(".")))) {
                return true;
            }
            // Walks from the full path toward the root; any ancestor in computed projects its
            // whole subtree. With projections ["a"], field c inside a tests "a.c" and then "a",
            // which matches. With ["a.b"], it tests "a.c" and then "a"; neither is in computed, so
            // it returns false.
            do {
                String path = pFields.stream().map(ModelElement::getName).collect(Collectors.joining("."));
                if (computed.contains(path)) {
                    return true;
                }
                // Each pass drops the last segment, so the loop ends after the root alone has been
                // tested.
                pFields = pFields.subList(0, pFields.size() - 1);
            } while (!pFields.isEmpty());
            return false;
        }
    }
}
