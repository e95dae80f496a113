/*
 * Non-repeated field that stores its own mandatory flag and, on resolve, checks that a field
 * tagged timeSeries has a date or dateTime type.
 */
package com.dalsatro.n6platform.datadictionary.meta.model;

import com.dalsatro.n6platform.datadictionary.meta.json.InvalidDictionaryJson;

public class SingularField extends Field {

    private final boolean mandatory;

    public SingularField(String[] tags, Annotation[] annotations, String description, String internalDescription, String name, boolean mandatory, int fromVersion, int fromRevision) {
        super(tags, annotations, description, internalDescription, name, false, fromVersion, fromRevision);
        this.mandatory = mandatory;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void resolve(Type type) {
        // super.resolve runs first, so a second call still fails with Already resolved; the type
        // is already stored when the date check throws.
        super.resolve(type);
        if (timeSeries && type.getTypeCategory() != TypeCategory.Date && type.getTypeCategory() != TypeCategory.DateTime) {
            throw new InvalidDictionaryJson("TimeseriesField must be of type date or datetime for field '" + this.getName() + "'");
        }
    }
}
