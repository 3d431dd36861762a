/*
 * Four plain constants with no fields or methods.
 */
package com.evrafen.biometridonsdk.enums;

public enum VideoConferenceState {
    FinishedWithSuccess,
    RejectedByAgent,
    NotAllowed,
    ReloadedByAgent
}
