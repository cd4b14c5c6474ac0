package unnamed;

/**
 * Holds singleton instances of empty arrays for
 * different types, to be reused by various
 * components.
 */
public final class EmptyArrays {

  /**
   * The reusable empty class array.
   */
  static final Class[] NO_CLASSES = new Class[0];

  /**
   * The reusable empty object array.
   */
  static final Object[] NO_ARGS = new Object[0];
}
