/*
 * Reads text one character at a time from a wrapped InputStreamReader and splits it into lines
 * ended by \r, \n or \r\n, noting when the end of input is reached. urlEncode is a separate static
 * helper that percent-encodes every character outside ASCII letters, digits, '_', '-' and '.'
 * using its UTF-8 bytes.
 */
package com.mivalor.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class LineReader {
    private InputStreamReader reader;
    private int count;
    private boolean eof;
    /**
     * A one-char buffer created on the first readLine and reused by every later call.
     */
    private char[] buffer;

    private LineReader() {
        count = 0;
        eof = false;
    }

    public LineReader(final InputStreamReader reader) {
        count = 0;
        eof = false;
        this.reader = reader;
    }

    public final void close() throws IOException {
        reader.close();
    }

    public final boolean isEof() {
        return eof;
    }

    /**
     * Returns the characters before the line break, without the break itself; a first read that
     * hits the end of input sets eof.
     */
    public final String readLine() throws IOException {
        int bufLen = 0;
        String lineReturn = new String();
        if (buffer == null) buffer = new char[1];
        count = reader.read(buffer, bufLen, 1);
        if (count == -1) eof = true;
        while (buffer[0] != '\r' && buffer[0] != '\n') {
            if (count == -1) {
                break;
            }
            if (count == 1) {
                lineReturn = lineReturn + buffer[bufLen];
            }
            count = reader.read(buffer, bufLen, 1);
        }
        count = 0;
        // After a \r one more char is read so that the \n of a \r\n pair is consumed.
        if (buffer[0] == '\r') {
            count = reader.read(buffer, bufLen, 1);
            if (count == -1) {
                eof = true;
            }
            if (buffer[0] == '\n') {
                count = 0;
            }
        }
        return lineReturn;
    }

    public static String urlEncode(final String string) {
        // Stays null while every character is unreserved, so an input needing no escapes is
        // returned as the same string.
        StringBuffer encoded = null;
        for (int i = 0; i < string.length(); i++) {
            final char ch = string.charAt(i);
            boolean unreserved = false;
            unreserved = unreserved || (ch >= 'a' && ch <= 'z');
            unreserved = unreserved || (ch >= 'A' && ch <= 'Z');
            unreserved = unreserved || (ch >= '0' && ch <= '9');
            unreserved = unreserved || ch == '_' || ch == '-' || ch == '.';
            if (unreserved) {
                if (encoded != null)
                    encoded.append(string.charAt(i));
            }
            else {
                if (encoded == null) {
                    encoded = new StringBuffer(string.length() * 2);
                    // On the first character needing an escape, the unreserved prefix seen so far
                    // is copied in at once.
                    encoded.append(string.substring(0, i));
                }
                try {
                    // Each char is encoded alone, e.g. a space becomes %20 and 'é' becomes its two
                    // UTF-8 bytes %c3%a9; hex digits come out lowercase.
                    final byte[] bytes = ("" + ch).getBytes("UTF-8");
                    for (int j = 0; j < bytes.length; j++) {
                        // Unsigned byte value, 0-255
                        final int b = (bytes[j] & 0xff);
                        encoded.append("%");
                        // Pads values below 16 so every escape has two hex digits, e.g. 0x0a gives
                        // %0a.
                        if (b < 0x10) encoded.append('0');
                        encoded.append(Integer.toHexString(b));
                    }
                }
                catch (final UnsupportedEncodingException ignore) {
                }
            }
        }
        if (encoded == null) return string;
        return encoded.toString();
    }
}
