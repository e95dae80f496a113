/*
 * Builds Instance objects from DataConsumer events using two stacks. The instances stack holds the
 * entity or struct being filled. The lists stack holds open arrays, and a null entry is pushed for
 * each struct so that values inside a struct go to the struct rather than to an enclosing list.
 * Values are set on the top instance by field name, while references and finished structs go into
 * the innermost open list if there is one. Finished entities, and structs opened on an empty
 * stack, are handed to instanceConsumer. Start and end calls must be balanced and properly nested.
 */
package com.dalsatro.n6platform.datadictionary.instance.deserialization.internal;

import com.dalsatro.n6platform.datadictionary.instance.deserialization.DataConsumer;
import com.dalsatro.n6platform.datadictionary.instance.deserialization.InstanceFactory;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.meta.model.ArrayField;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;
import com.dalsatro.n6platform.datadictionary.meta.model.Struct;
import com.dalsatro.n6platform.datadictionary.meta.model.StructuredType;
import com.dalsatro.n6platform.datadictionary.types.N6Decimal128;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class InstanceDataConsumer implements DataConsumer {

    private final String namespace;
    private final InstanceFactory factory;
    private final Consumer<Instance> instanceConsumer;
    private final Deque<Instance> instances = new LinkedList<>();
    /**
     * A null entry marks a struct boundary; peek returns null both for that marker and for an
     * empty stack.
     */
    private final LinkedList<List<?>> lists = new LinkedList<>();
    /**
     * Set when a struct starts with no enclosing instance; it is never cleared afterwards.
     */
    private boolean isStructRoot;

    public InstanceDataConsumer(String namespace, InstanceFactory factory, Consumer<Instance> instanceConsumer) {
        this.namespace = namespace;
        this.factory = factory;
        this.instanceConsumer = instanceConsumer;
    }

    @Override
    public void startEntity(Entity entity) {
        instances.push(factory.createInstance(namespace, entity));
    }

    @Override
    public void setEntityId(Entity entity, String objectId) {
        addString(entity.getIdField(), objectId);
    }

    @Override
    public Instance endEntity(Entity entity, long instanceSizeBytes) {
        // The size is stored on the top instance before endEntity(entity) pops it, so the returned
        // instance is the same one delivered to instanceConsumer.
        Instance instance = instances.peek();
        if (instance != null) {
            instance.instanceSizeBytes(instanceSizeBytes);
        }
        endEntity(entity);
        return instance;
    }

    @Override
    public Instance endEntity(Entity entity) {
        // LinkedList.pop throws a NoSuchElementException when nothing is open.
        Instance instance = instances.pop();
        instanceConsumer.accept(instance);
        return instance;
    }

    @Override
    public void setReference(Field field, String ref, Entity refEntity) {
        if (ref == null) {
            return;
        }

        // Inside an open list the reference text becomes one element of that list; otherwise it is
        // set as a string value on the field. A null reference does neither.
        List list = getList();
        if (list != null) {
            list.add(ref);
            return;
        }
        addString(field, ref);
    }

    @Override
    public void startList(StructuredType structuredType, ArrayField field) {
        // Only references and completed structs go into this list; scalar add calls still set
        // fields directly on the top instance.
        lists.push(new ArrayList<>(5));
    }

    @Override
    public void endList(StructuredType structuredType, ArrayField field) {
        if (lists.isEmpty()) {
            return;
        }
        var list = lists.peek();
        // A null on top means a struct opened after this list is still open, so the list is left
        // in place rather than closed.
        if (list == null) {
            return;
        }
        lists.pop();
        addObject(field, list);
    }

    @Override
    public void startStruct(Struct struct, Field field) {
        if (instances.isEmpty()) {
            isStructRoot = true;
        }
        Instance instance = factory.createInstance(namespace, struct);
        instances.push(instance);
        // The null marker hides any outer list, so references and nested structs inside this
        // struct attach to the struct itself.
        lists.push(null);
    }

    @Override
    public void endStruct(Struct struct, Field field) {
        // Removes this struct's marker first, so that getList below sees the enclosing list, if
        // there is one.
        lists.pop();
        var instance = instances.pop();
        List list = getList();
        if (list != null) {
            list.add(instance);
            return;
        }
        if (instance == null) {
            return;
        }
        // For example, startStruct(A) on an empty stack, then startList(f), startStruct(B),
        // endStruct(B), endList(f) and endStruct(A), adds B to the list, sets f = [B] on A, and
        // finally hands A to instanceConsumer. A struct with no parent that was not opened as a
        // root finds no instance in addObject and is dropped.
        Instance peeked = instances.peek();
        if (peeked == null && isStructRoot) {
            // We are at the root and dealing with struct
            instanceConsumer.accept(instance);
        } else {
            addObject(field, instance);
        }
    }

    private List<?> getList() {
        return lists.peek();
    }

    @Override
    public void addNull(Field field) {
    }

    @Override
    public void addLong(Field field, long value) {
        addObject(field, value);
    }

    @Override
    public void addLongArray(Field field, long[] value) {
        addArray(field, value);
    }

    @Override
    public void addDate(Field field, long value) {
        addObject(field, value);
    }

    @Override
    public void addDateArray(Field field, long[] value) {
        addArray(field, value);
    }

    @Override
    public void addDateTime(Field field, long value) {
        addObject(field, value);
    }

    @Override
    public void addDateTimeArray(Field field, long[] value) {
        addArray(field, value);
    }

    @Override
    public void addString(Field field, String value) {
        addObject(field, value);
    }

    @Override
    public void addStringArray(Field field, String[] value) {
        addArray(field, value);
    }

    @Override
    public void addBoolean(Field field, boolean value) {
        addObject(field, value);
    }

    @Override
    public void addBooleanArray(Field field, BitSet value) {
        if (value == null) {
            return;
        }
        // BitSet.length() is one past the highest set bit, so trailing false values are not kept.
        // For example, bits 0 and 2 give [true, false, true], and an all-false set gives an empty
        // list.
        List<Boolean> booleans = new ArrayList<>(value.length());
        for (int i = 0; i < value.length(); i++) {
            booleans.add(value.get(i));
        }
        addObject(field, booleans);
    }

    @Override
    public void addEnum(Field field, String value) {
        addObject(field, value);
    }

    @Override
    public void addEnumArray(Field field, String[] value) {
        addArray(field, value);
    }

    @Override
    public void addDecimal(Field field, N6Decimal128 value) {
        addObject(field, value);
    }

    @Override
    public void addDecimalArray(Field field, N6Decimal128[] value) {
        addArray(field, value);
    }

    private void addObject(Field field, Object value) {
        // Null values are skipped, and so is any value that arrives when no instance is open.
        if (value == null) {
            return;
        }
        Instance instance = instances.peek();
        if (instance != null) {
            instance.set(field.getName(), value);
        }
    }

    private void addArray(Field field, long[] value) {
        if (value == null) {
            return;
        }
        Instance instance = instances.peek();
        if (instance != null) {
            // Boxed into a new list, so the instance keeps no reference to the caller's array.
            instance.set(field.getName(), Arrays.stream(value)
                    .boxed()
                    .collect(Collectors.toList()));
        }
    }

    private void addArray(Field field, Object[] value) {
        if (value == null) {
            return;
        }
        Instance instance = instances.peek();
        if (instance != null) {
            // Arrays.asList wraps the given array without copying it, so later writes to that
            // array show up in the stored list.
            instance.set(field.getName(), Arrays.asList(value));
        }
    }
}
