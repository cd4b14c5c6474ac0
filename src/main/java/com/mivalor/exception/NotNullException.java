package com.mivalor.exception;

/**
 * An IllegalArgumentException indicating that a certain object must not be null.
 */
public final class NotNullException extends IllegalArgumentException
{
    public NotNullException(String str)
    {
        // The message is the given name followed by " must not be null.", e.g. "root must not be
        // null.".
        super(str + " must not be null.");
    }
}
