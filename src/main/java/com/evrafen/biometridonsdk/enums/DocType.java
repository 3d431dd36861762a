/*
 * Names the two accepted identity document kinds, each with a lowercase name string from getName.
 */
package com.evrafen.biometridonsdk.enums;

public enum DocType {

    Passport {
        @Override
        public String getName() {
            return "passport";
        }
    },
    IdCard {
        @Override
        public String getName() {
            return "idcard";
        }
    };

    public abstract String getName();
}
