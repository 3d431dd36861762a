/*
 * Declares the single callback that reports whether SDK initialization succeeded, with an optional
 * Errors value.
 */
package com.evrafen.biometridonsdk.interfaces;

import android.support.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.Errors;

public interface OnInitializationCallback {

    void onInitCallback(boolean success, @Nullable Errors error);
}
