/*
 * Names the two camera sides, front and back, and gives each a lowercase string id through the
 * abstract getId.
 */
package com.evrafen.biometridonsdk.enums;

/**
 * Enum which contains camera orientation front/back
 */
public enum Orientation {
    Front {
        @Override
        public String getId() {
            return "front";
        }
    },
    Back {
        @Override
        public String getId() {
            return "back";
        }
    };

    public abstract String getId();
}
