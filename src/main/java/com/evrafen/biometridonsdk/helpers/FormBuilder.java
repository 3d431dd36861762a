package com.evrafen.biometridonsdk.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the fields of a form step, in the order the app adds them.
 */
public class FormBuilder {

    /**
     * Re-adding a name replaces its value but keeps its first position.
     */
    private Map<String, String> mFormData = new LinkedHashMap<>();

    public FormBuilder addField(String name, String value) {
        mFormData.put(name, value);
        return this;
    }

    public Map<String, String> retrieveFormData() {
        // Returns the builder's own map, so changes made through it show in the builder.
        return mFormData;
    }
}
