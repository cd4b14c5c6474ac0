/*
 * Decodes Base64 text through one shared, stateless instance that wraps the JDK's basic decoder.
 */
package unnamed;

/**
 * Decodes Base64 text, such as the value of a Content-MD5 header.
 */
final class Base64Codec {

  private static final Base64Codec instance = new Base64Codec();

  private Base64Codec() {
  }

  static Base64Codec getInstance() {
    return instance;
  }

  /**
   * Returns the bytes of the Base64 text; surrounding white space is ignored.
   *
   * @exception IllegalArgumentException if the text is not valid Base64
   */
  byte[] decode(String text) {
    // trim strips only the ends, so a line break inside the text still makes the basic decoder
    // throw; a null text throws NullPointerException.
    return java.util.Base64.getDecoder().decode(text.trim());
  }
}
