package com.uber.sdk.android.core.b;

import android.support.annotation.NonNull;

/**
 * Utility which performs basic preconditions checks.
 */
public class d {

    /**
     * Ensures the truth of an expression.
     *
     * @param expression a boolean expression
     * @param errorMessage the exception message to use if the check fails
     * @throws IllegalStateException if expression is false
     */
    public static void a(boolean expression, @NonNull String errorMessage) {
        // A failed check throws IllegalStateException, not IllegalArgumentException.
        if (!expression) {
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Ensures that an object reference is not null.
     *
     * @param reference an object reference
     * @param errorMessage the exception message to use if the check fails
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    @NonNull
    public static <T> T a(T reference, @NonNull String errorMessage) {
        // Returns the reference so the check fits inline, as in x = a(x, "x is null"). A Boolean
        // object, unlike a primitive boolean, resolves to this overload, not the truth check.
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }
}
