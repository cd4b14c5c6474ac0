/*
 * Writes the string layouts that DataReader decodes: writeByteString pairs with readTinyString,
 * writeShortString with readString, and writeStringArray with readStringArray. Built with no
 * argument, it writes into an in-memory buffer that toByteArray returns.
 */
package se.pridatra.request;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataWriter extends DataOutputStream {
   private OutputStream out;

   public DataWriter() {
      this(new ByteArrayOutputStream());
   }

   public DataWriter(OutputStream output) {
      super(output);
      this.out = output;
   }

   // Writes a one-byte length and at most 127 bytes of UTF-8 data.
   public void writeByteString(String string) throws IOException {
      if (string == null) {
         // write keeps only the low byte of -1, which is 255, the null marker that readTinyString
         // checks for.
         this.write(-1);
      } else {
         byte[] bytes = string.getBytes("UTF-8");
         int length = bytes.length;
         if (length > 127) {
            // Longer strings are cut to their first 127 bytes of UTF-8.
            this.write(127);
            this.write(bytes, 0, 127);
         } else {
            this.write(length);
            this.write(bytes);
         }
      }

   }

   public void writeShortString(String string) throws IOException {
      if (string == null) {
         this.writeShort(-1);
      } else {
         byte[] bytes = string.getBytes("UTF-8");
         this.writeShort(bytes.length);
         this.write(bytes);
      }

   }

   public void writeStringArray(String[] array) throws IOException {
      int length = array.length;
      this.writeShort(length);

      for (int i = 0; i < length; ++i) {
         this.writeByteString(array[i]);
      }

   }

   public byte[] toByteArray() {
      // Returns null when the output is not a ByteArrayOutputStream.
      return this.out instanceof ByteArrayOutputStream
            ? ((ByteArrayOutputStream) this.out).toByteArray()
            : null;
   }
}
