/*
 * IOException whose detail string, never passed to the superclass, is read back only through
 * getDetail.
 */
package se.pridatra.request;

import java.io.IOException;

public class ProtocolException extends IOException {
   private String detail;

   public ProtocolException(String detail2) {
      this.detail = detail2;
   }

   public String getDetail() {
      return this.detail;
   }
}
