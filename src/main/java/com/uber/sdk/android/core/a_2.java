package com.uber.sdk.android.core;

/**
 * An action that the SDK can run, such as opening the mobile redirect.
 */
public interface a_2 {
    void a();
}
