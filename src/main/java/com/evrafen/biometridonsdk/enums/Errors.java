/*
 * Lists the SDK's error kinds, each pairing a public text identifier from getId with a number from
 * getCode. Both values are hard-coded per constant, so renaming or reordering constants changes
 * neither. Most constants return 0 as their code; only six carry a non-zero number, and two of
 * those share 500. Identifiers match the constant name except for four constants, so code that
 * turns an identifier back into a constant with valueOf must handle those separately.
 */
package com.evrafen.biometridonsdk.enums;

public enum Errors {

    /**
     * The first three constants all report code 0, so getCode alone cannot tell them apart; getId
     * is what distinguishes them.
     */
    NO_INTERNET {
        @Override
        public String getId() {
            return "NO_INTERNET";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    NOT_INITIALIZED {
        @Override
        public String getId() {
            return "NOT_INITIALIZED";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    CHECK_CURRENT_STEP {
        @Override
        public String getId() {
            return "CHECK_CURRENT_STEP";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    /**
     * 401 is the HTTP status number for an unauthorized request, and this is the only constant
     * that uses it.
     */
    INVALID_CREDENTIALS {
        @Override
        public String getId() {
            return "INVALID_CREDENTIALS";
        }

        @Override
        int getCode() {
            return 401;
        }
    },

    /**
     * Shares 500 with LIVENESS_VALIDATION_FAILED below, so a check for getCode() == 500 matches
     * both constants.
     */
    INTERNAL_SERVER_ERROR {
        @Override
        public String getId() {
            return "INTERNAL_SERVER_ERROR";
        }

        @Override
        int getCode() {
            return 500;
        }
    },

    LIVENESS_VALIDATION_FAILED {
        @Override
        public String getId() {
            return "LIVENESS_VALIDATION_FAILED";
        }

        @Override
        int getCode() {
            return 500;
        }
    },

    INVALID_FLOW {
        @Override
        public String getId() {
            return "INVALID_FLOW";
        }

        @Override
        int getCode() {
            // 404 is the HTTP not-found status number; only INVALID_FLOW returns it.
            return 404;
        }
    },

    VALIDATION_ERROR {
        @Override
        public String getId() {
            return "VALIDATION_ERROR";
        }

        @Override
        int getCode() {
            // 422 is the HTTP status number for an unprocessable request, and no other constant
            // returns it.
            return 422;
        }
    },

    /**
     * The identifier differs from the constant name: getId returns PROCESS_ALREADY_IN_QUEUE, so
     * Errors.valueOf(ALREADY_IN_QUEUE.getId()) throws IllegalArgumentException.
     */
    ALREADY_IN_QUEUE {
        @Override
        public String getId() {
            return "PROCESS_ALREADY_IN_QUEUE";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    INVALID_API_TOKEN {
        @Override
        public String getId() {
            return "INVALID_API_TOKEN";
        }

        @Override
        int getCode() {
            // 412 is the HTTP precondition-failed status number; no other constant uses it.
            return 412;
        }
    },

    /**
     * From here down to TIMEOUT every constant returns code 0, so code that branches on these
     * errors must compare the constants or their identifiers.
     */
    IDCARD_VALIDATION_ERROR {
        @Override
        public String getId() {
            return "IDCARD_VALIDATION_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    IDCARD_EXCEPTION_ERROR {
        @Override
        public String getId() {
            return "IDCARD_EXCEPTION_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    IDCARD_VALIDATION_BACK_ERROR {
        @Override
        public String getId() {
            return "IDCARD_VALIDATION_BACK_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    IDCARD_VALIDATION_FRONT_ERROR {
        @Override
        public String getId() {
            return "IDCARD_VALIDATION_FRONT_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    IDCARD_STILL_PROCESSING {
        @Override
        public String getId() {
            return "IDCARD_STILL_PROCESSING";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    TOO_MANY_FILES {
        @Override
        public String getId() {
            return "TOO_MANY_FILES";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    /**
     * getId returns IDCARD_MISSING_FILES rather than the constant name, one of the four constants
     * whose identifier differs from its name.
     */
    ID_DOCUMENT_MISSING_FILES {
        @Override
        public String getId() {
            return "IDCARD_MISSING_FILES";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    SELFIE_MISSING_FILE {
        @Override
        public String getId() {
            return "SELFIE_MISSING_FILE";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    FILE_MISSING_FILE_FIELD {
        @Override
        public String getId() {
            return "FILE_MISSING_FILE_FIELD";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    VIDEO_ROOM_CREATE_ERROR {
        @Override
        public String getId() {
            return "VIDEO_ROOM_CREATE_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    VIDEO_ROOM_NOT_FOUND_ERROR {
        @Override
        public String getId() {
            return "VIDEO_ROOM_NOT_FOUND_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    VIDEO_ACTION_VALIDATION_ERROR {
        @Override
        public String getId() {
            return "VIDEO_ACTION_VALIDATION_ERROR";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    OTP_MISSING_TOKEN {
        @Override
        public String getId() {
            return "OTP_MISSING_TOKEN";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    STEP_NOT_FOUND {
        @Override
        public String getId() {
            return "STEP_NOT_FOUND";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    PROCESS_NOT_FOUND {
        @Override
        public String getId() {
            return "PROCESS_NOT_FOUND";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    PROCESS_REJECTED {
        @Override
        public String getId() {
            return "PROCESS_REJECTED";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    PROCESS_NOT_FOUND_IN_QUEUE {
        @Override
        public String getId() {
            return "PROCESS_NOT_FOUND_IN_QUEUE";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    /**
     * Reported by IsolatedLivenessSurface when ZoomSDK initialisation completes unsuccessfully,
     * after the activity is finished.
     */
    WRONG_LIVENESS_CONFIGURATION {
        @Override
        public String getId() {
            return "WRONG_LIVENESS_CONFIGURATION";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    /**
     * Reported by IsolatedLivenessSurface when the managed liveness session completes with any
     * status other than SUCCESS.
     */
    NO_LIVENESS_RESULT {
        @Override
        public String getId() {
            return "NO_LIVENESS_RESULT";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    INVALID_STEP_TYPE {
        @Override
        public String getId() {
            return "INVALID_STEP_TYPE";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    INVALID_DOCUMENT_TYPE {
        @Override
        public String getId() {
            return "INVALID_DOCUMENT_TYPE";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    /**
     * The identifier FRAGMENT_ACTIVITY_REQUIRED does not match the constant name.
     */
    ACTIVITY_NOT_SUPPORTED {
        @Override
        public String getId() {
            return "FRAGMENT_ACTIVITY_REQUIRED";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    /**
     * getId adds an A_ prefix to the name, giving A_PROBLEM_OCCURRED.
     */
    PROBLEM_OCCURRED {
        @Override
        public String getId() {
            return "A_PROBLEM_OCCURRED";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    PROCESS_RELOADED {
        @Override
        public String getId() {
            return "PROCESS_RELOADED";
        }

        @Override
        int getCode() {
            return 0;
        }
    },

    TIMEOUT {
        @Override
        public String getId() {
            return "TIMEOUT";
        }

        @Override
        int getCode() {
            return 0;
        }
    };

    /**
     * Public text identifier; unlike the code it differs for every constant, so it is the value to
     * compare when a unique key is needed.
     */
    public abstract String getId();

    /**
     * Package-private, so only code in the enums package can call it, and callers elsewhere see
     * only getId; 0 is the value most constants return.
     */
    abstract int getCode();
}
