package unnamed;

/**
 * Error thrown when a method is called with
 * a null argument that doesn't allow null
 * values.
 */
public final class NullArgumentException extends IllegalArgumentException {

  /**
   * Constructs a new instance with the
   * specified parameter name as part
   * of the error message.
   */
  public NullArgumentException(String paramName) {
    // A null name gives the message "null must not be null.", since string concatenation turns
    // null into the text null.
    super(paramName + " must not be null.");
  }
}
