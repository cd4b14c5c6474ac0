package com.mivalor.util;

import com.mivalor.exception.NotNullException;
import java.util.Vector;

public final class StringUtils {
    static {
        final String[] binaryPrefixes = {"", "kibi", "mebi", "gibi", "tebi", "pebi", "exbi", "zebi", "yobi"};
        final String[] binaryPrefixSymbols = {"", "Ki", "Mi", "Gi", "Ti", "Pi", "Ei", "Zi", "Yi"};
        final String[] decimalPrefixes = {"", "kilo", "mega", "giga", "tera", "peta", "exa", "zetta", "yotta"};
        final String[] decimalPrefixSymbols = {"", "K", "M", "G", "T", "P", "E", "Z", "Y"};
    }

    private StringUtils() {
    }

    /**
     * Split the given string by the given character. The returned parts
     * will not include any split characters.
     * 
     * @param str the string to split up
     * @param c the character to split by
     *
     * @return each part between the split character
     *
     * @exception NotNullException if str is null
     */
    public static String[] split(final String str, final char c) {
        if (str == null)
            throw new NotNullException("str");
        int size = 0;
        for (int i = 0; i < str.length(); i++)
            if (str.charAt(i) == c) size++;
        size++;
        size = Math.min(size, Integer.MAX_VALUE);
        final String[] parts = new String[size];
        int start = 0;
        int count = 0;
        int stop = str.indexOf(c);
        // Stops after size-1 parts so the final slot is filled with the text after the last
        // separator, e.g. "a/b/" gives "a", "b", "".
        while (stop >= 0 && count < (size - 1)) {
            parts[count++] = str.substring(start, stop);
            start = stop + 1;
            stop = str.indexOf(c, start);
        }
        final String lastPart = str.substring(start);
        parts[parts.length - 1] = lastPart;
        return parts;
    }

    /**
     * Matches a string with a wildcard filter. Only '*' is supported, which
     * matches any number of characters. 0 or more characters. If no wildcard
     * is given every string matches. Case is always significant.
     * 
     * @param str the string to check
     * @param wildcard a filter to match the string against
     *
     * @return true if str matches the wildcard
     */
    public static boolean matchesWildcard(String str, String wildcard) {
        if (wildcard == null) return true; // Matches always when the filter is null
        final String[] parts = split(wildcard, '*');
        String rest = str;
        for (int i = 0; i < parts.length; i++) {
            if(parts[i].length() == 0) continue;
            // Each non-empty part must occur in order after the previous match; the start and end
            // anchoring checks come afterwards.
            final int index = rest.indexOf(parts[i]);
            if (index == -1) return false; 
            rest = rest.substring(index + parts[i].length());
        }
        final String firstPart = parts[0];
        if (wildcard.indexOf('*') == -1 && firstPart.length() > 0) return str.equals(firstPart);
        // Without a leading '*' the string must begin with the first part, e.g. "ab*" does not
        // match "xab".
        if (!wildcard.startsWith("*") && firstPart.length() > 0
            && !str.startsWith(firstPart)) return false;
        
        final String lastPart = parts[parts.length - 1];
        if (!(wildcard.endsWith("*")) && lastPart.length() > 0
                        && !str.endsWith(lastPart)) return false;
        return true;
    }

    /**
     * Check if the given string is null or has a length of zero.
     * 
     * @param str the string to check
     *
     * @return true if str is null or has a length of 0.
     */
    public static boolean isEmpty(final String str) {
        if (str == null) return true;
        if (str.length() == 0) return true;
        return false;
    }

    /**
     * Joins the elements of parts with the separator specified by glue.
     * Example: join(new Vector("a", "b"), "//") -> a//b
     * <em>Notice</em>: glue can not be null. Use the empty string for that.
     * 
     * @param parts the vector to join by the glue
     * @param glue the string to place between the elements of parts
     *
     * @return the joined parts with the glue
     *
     * @exception NotNullException if parts or glue is null
     */
    public static String join(final Vector parts, final String glue) {
        if (parts == null)
            throw new NotNullException("parts");
        final String[] array = new String[parts.size()];
        // copyInto throws ArrayStoreException if any element is not a String.
        parts.copyInto(array);
        final StringBuffer result;
        if (glue == null)
            throw new NotNullException("glue");
        result = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) result.append(glue);
            result.append(array[i]);
        }
        return result.toString();
    }

    /**
     * Answer whether the given value is in the range [A-Za-z].
     * 
     * @param value the char to check
     *
     * @return whether the char is a character in the English alphabet, both
     *         upper and lower case
     */
    public static boolean isAsciiLetter(char value) {
        final String letters = "abcdefghijklmnopqrstuvwxyz";
        // Lowercasing first makes upper-case ASCII letters match too.
        final int index = letters.indexOf(Character.toLowerCase(value));
        return index !=  -1;
    }

    /**
     * Returns the index within this string of the first occurrence of any
     * character. If none are found, <code>-1</code> is returned. If the string
     * <code>str</code> or <code>any</code> is empty or null <code>-1</code>
     * is returned.
     * 
     * @param str any string
     * @param any the characters to check for in str
     *
     * @return the index of the first occurrence of any character in str, or -1
     *         if none was found
     */
    public static int indexOfAny(final String str, final String any) {
        if (isEmpty(str)) return -1;
        if (isEmpty(any)) return -1;
        for (int i = 0; i < str.length(); i++) {
            if (any.indexOf(str.charAt(i)) != -1) return i;
        }
        return -1;
    }
}
