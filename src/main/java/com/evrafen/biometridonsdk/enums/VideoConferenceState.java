/*
 * Maps each way a video conference can end to a fixed result number. The numbers run 200 to 205 in
 * declaration order, FinishedWithSuccess 200 through SentToReview 205, but are hard-coded, so
 * reordering constants keeps them.
 */
package com.evrafen.biometridonsdk.enums;

public enum VideoConferenceState {
    FinishedWithSuccess {
        @Override
        public int getResult() {
            return 200;
        }
    },
    RejectedByAgent {
        @Override
        public int getResult() {
            return 201;
        }
    },
    NotAllowed {
        @Override
        public int getResult() {
            return 202;
        }
    },
    ReloadedByAgent {
        @Override
        public int getResult() {
            return 203;
        }
    },
    ClosedByUser {
        @Override
        public int getResult() {
            return 204;
        }
    },
    SentToReview {
        @Override
        public int getResult() {
            return 205;
        }
    };

    public abstract int getResult();
}
