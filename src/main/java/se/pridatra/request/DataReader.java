/*
 * Reads the big-endian binary protocol through a DataInputStream and, when the instance was built
 * with counting on, adds the bytes consumed to a counter that all instances share;
 * formatReceivedBytes renders that total. On top of the primitive reads it decodes length-prefixed
 * UTF-8 strings with null markers, string arrays, a short-or-int escape, a packed one- or two-byte
 * int and an int-length byte array. The string readers share one scratch buffer that grows to the
 * largest length seen and never shrinks.
 */
package se.pridatra.request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import se.pridatra.support.Services;

public class DataReader extends InputStream {
   /**
    * Shared by every DataReader and never reset in this class; only instances built with
    * countBytes set add to it.
    */
   private static int receivedBytes;
   private DataInputStream stream;
   private boolean countBytes;
   private byte[] buffer;

   public DataReader(InputStream inputStream, boolean countBytes) {
      this.buffer = new byte[100];
      this.countBytes = true;
      // An existing DataInputStream is used as it is rather than wrapped a second time.
      if (inputStream instanceof DataInputStream) {
         this.stream = (DataInputStream) inputStream;
      } else {
         this.stream = new DataInputStream(inputStream);
      }

      this.countBytes = countBytes;
   }

   public DataReader(byte[] input, boolean isTracked) {
      this(new ByteArrayInputStream(input), isTracked);
   }

   public static String formatReceivedBytes() {
      // Below 1024 the exact count is shown, otherwise kilobytes rounded to nearest: 1500 gives
      // (1500 + 512) / 1024 = 1 kB, while 1536 gives 2048 / 1024 = 2 kB.
      return receivedBytes < 1024
            ? receivedBytes + " bytes"
            : (receivedBytes + 512) / 1024 + " kB";
   }

   @Override
   public void close() throws IOException {
      super.close();
      // Closing this reader also closes the wrapped stream, so the caller must not go on using the
      // stream it passed in.
      this.stream.close();
      if (Services.logger != null) {
         Services.logger.info("DataInputStreamReader.close: receivedBytes="
               + receivedBytes);
      }
   }

   private void addBytes(int count) {
      if (this.countBytes) {
         receivedBytes += count;
      }
   }

   @Override
   public int read() throws IOException {
      int value = this.stream.read();
      this.addBytes(1);
      return value;
   }

   @Override
   public final int read(byte[] target, int offset, int length) throws IOException {
      int count = this.stream.read(target, offset, length);
      this.addBytes(count);
      return count;
   }

   @Override
   public final int read(byte[] target) throws IOException {
      int count = this.stream.read(target);
      this.addBytes(count);
      return count;
   }

   public final boolean readBoolean() throws IOException {
      boolean result = this.stream.readBoolean();
      this.addBytes(1);
      return result;
   }

   public final byte readByte() throws IOException {
      byte value = this.stream.readByte();
      this.addBytes(1);
      return value;
   }

   public float readFloat() throws IOException {
      float value = this.stream.readFloat();
      this.addBytes(4);
      return value;
   }

   public final void readFully(byte[] target, int offset, int length) throws IOException {
      this.stream.readFully(target, offset, length);
      // DataInputStream.readFully either fills all length bytes or throws EOFException, so the
      // full length is counted only after success.
      this.addBytes(length);
   }

   public final void readFullyInto(byte[] target) throws IOException {
      this.stream.readFully(target);
      this.addBytes(target.length);
   }

   public final int readInt() throws IOException {
      int value = this.stream.readInt();
      this.addBytes(4);
      return value;
   }

   public final long readLong() throws IOException {
      long value = this.stream.readLong();
      this.addBytes(8);
      return value;
   }

   public final short readShort() throws IOException {
      short value = this.stream.readShort();
      this.addBytes(2);
      return value;
   }

   public final String readUTF() throws IOException {
      String result = this.stream.readUTF();
      this.addBytes(result.getBytes("UTF-8").length);
      return result;
   }

   public final int readUnsignedShort() throws IOException {
      int result = this.stream.readUnsignedShort();
      this.addBytes(2);
      return result;
   }

   @Override
   public long skip(long n) throws IOException {
      long result = this.stream.skip(n);
      this.addBytes((int) result);
      return result;
   }

   // One length byte followed by UTF-8 data; a length of 255 stands for null.
   public String readTinyString() throws IOException {
      // Read through this.read so the length byte is counted too; -1 here means end of stream, not
      // a length.
      int length = this.read();
      if (length == -1) {
         throw new EOFException();
      } else if (length == 255) {
         return null;
      } else {
         // The buffer is reused across calls and only grows, e.g. a length of 150 replaces the
         // 100-byte buffer for good.
         if (length > this.buffer.length) {
            this.buffer = new byte[length];
         }

         this.readFully(this.buffer, 0, length);
         // The String gets its own copy of the bytes, so reusing buffer on the next call leaves
         // earlier results intact.
         return new String(this.buffer, 0, length, "UTF-8");
      }
   }

   public String readString() throws IOException {
      short length = this.readShort();
      // -1 marks null and any other negative short is rejected, so accepted lengths run from 0 to
      // 32767.
      if (length == -1) {
         return null;
      } else if (length < 0) {
         throw new IOException("Invalid string length " + length);
      } else {
         if (length > this.buffer.length) {
            this.buffer = new byte[length];
         }

         this.readFully(this.buffer, 0, length);
         return new String(this.buffer, 0, length, "UTF-8");
      }
   }

   public String readLongString() throws IOException {
      int length = this.readUnsignedShort();
      // Read unsigned, so lengths run from 0 to 65534, with 65535 as the null marker.
      if (length == 65535) {
         return null;
      } else {
         if (length > this.buffer.length) {
            this.buffer = new byte[length];
         }

         this.readFully(this.buffer, 0, length);
         return new String(this.buffer, 0, length, "UTF-8");
      }
   }

   public String[] readStringArray() throws IOException {
      // The count is a signed short and each element is a tiny string, so elements may be null; a
      // count of 0 gives an empty array.
      short count = this.readShort();
      if (count < 0) {
         throw new IOException("Invalid array length " + count);
      }
      String[] texts = new String[count];

      for (int i = 0; i < count; ++i) {
         texts[i] = this.readTinyString();
      }

      return texts;
   }

   // A short value of -1 means that an int follows.
   public int readVariableInt() throws IOException {
      // Takes two bytes for any short but -1, otherwise six: 300 reads as 300, while -1 followed
      // by the int 100000 reads as 100000.
      int value = this.readShort();
      if (value == -1) {
         value = this.readInt();
      }

      return value;
   }

   // Lowest bit set: two-byte value, otherwise the value is stored in the upper seven bits.
   public int readPackedInt() throws IOException {
      // readByte is signed, so bytes from 0x80 up arrive negative. Worked: 0x0A is even and gives
      // 10 >> 1 = 5; 0x03 is odd, so (3 & -2) << 7 = 256 is ORed with the next byte, e.g. 0x10
      // gives 272.
      int value = this.readByte();
      if ((value & 1) == 1) {
         value = (value & -2) << 7 | this.read();
      } else {
         value >>= 1;
      }

      return value;
   }

   public byte[] readByteArray() throws IOException {
      int length = this.readInt();
      // A zero or negative length returns null rather than an empty array.
      if (length > 0) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(1024, length));
         byte[] chunk = new byte[1024];
         int remaining = length;

         while (remaining > 0) {
            // read may deliver fewer bytes than asked for, so the loop runs until remaining
            // reaches zero, at most 1024 bytes per pass.
            int read = this.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
               throw new EOFException();
            }
            bytes.write(chunk, 0, read);
            remaining -= read;
         }

         return bytes.toByteArray();
      } else {
         return null;
      }
   }
}
