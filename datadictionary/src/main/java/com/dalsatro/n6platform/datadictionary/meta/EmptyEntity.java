/*
 * Provides a single shared Entity named EMPTY with no fields or annotations, used as a
 * placeholder. The constructor is private, so entity() always returns the same instance and
 * callers can compare it by reference.
 */
package com.dalsatro.n6platform.datadictionary.meta;

import com.dalsatro.n6platform.datadictionary.meta.model.Annotation;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.datadictionary.meta.model.Field;

public class EmptyEntity extends Entity {
    private static final Entity EMPTY = new EmptyEntity();

    private EmptyEntity() {
        super("EMPTY", new String[0], new Annotation[0], "Empty place holder", "Empty place holder", new Field[0], new Field[0], 0, 0, "", false);
    }

    static public Entity entity() {
        return EMPTY;
    }
}
