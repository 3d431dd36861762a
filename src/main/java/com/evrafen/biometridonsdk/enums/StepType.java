/*
 * Lists the kinds of step a process can contain, each with a lowercase name from getName and the
 * event names from getEvents. Five of the eight constants return null from getEvents rather than
 * an empty array.
 */
package com.evrafen.biometridonsdk.enums;

public enum StepType {
    Form {
        @Override
        public String getName() {
            return "form";
        }

        @Override
        public String[] getEvents() {
            // Null, not an empty array, so callers must check for null before iterating the
            // events.
            return null;
        }
    },
    FormFile {
        @Override
        public String getName() {
            return "form-file";
        }

        @Override
        public String[] getEvents() {
            return null;
        }
    },
    MultiFile {
        @Override
        public String getName() {
            return "multi-file";
        }

        @Override
        public String[] getEvents() {
            return null;
        }
    },
    IdCard {
        @Override
        public String getName() {
            return "idcard";
        }

        @Override
        public String[] getEvents() {
            // A new array is built on every call, so a caller may modify the result without
            // affecting later calls.
            return new String[]{"idcard-processed"};
        }
    },
    Selfie {
        @Override
        public String getName() {
            return "selfie";
        }

        @Override
        public String[] getEvents() {
            return null;
        }
    },
    File {
        @Override
        public String getName() {
            return "file";
        }

        @Override
        public String[] getEvents() {
            return null;
        }
    },
    OcrSelfie {
        @Override
        public String getName() {
            return "ocr-selfie";
        }

        @Override
        public String[] getEvents() {
            // Includes idcard-processed, the same event IdCard lists, plus a selfie comparison
            // event.
            return new String[]{"idcard-processed", "selfie-compare-processed"};
        }
    },
    VideoConference {
        @Override
        public String getName() {
            return "videoconference";
        }

        @Override
        public String[] getEvents() {
            return new String[]{"videoconference-token"};
        }
    };

    public abstract String getName();

    public abstract String[] getEvents();
}
