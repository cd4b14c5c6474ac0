/*
 * Reads a binary configuration tree from a stream into one flat short array plus a string table,
 * and exposes each node as a ConfigNode view that is just an offset into those shared arrays. The
 * stream constructor checks two magic shorts, reads a header, then reads the data section and the
 * string table in that order. Child views from selectChildren and copies from withProperties share
 * the same data, strings and base URL. Property values that start with "@" are looked up in a
 * properties table. Layout at a node: value index, property count, name/value index pairs, child
 * count, then child offsets relative to the node.
 */
package prirotor.config;

import com.mivalor.io.resource.ResourceStream;
import com.mivalor.util.ResourceUrl;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class BinaryConfig implements ConfigNode {

    /**
     * Index in data of this node's first slot; 0 for the root built from a stream, and offset plus
     * a stored relative offset for each child.
     */
    private final int offset;
    private final short[] data;
    private final Hashtable properties;
    private final String[] strings;
    /**
     * Null when the constructor gets a null base URL, in which case resolve parses the given URL
     * on its own.
     */
    private final ResourceUrl baseUrl;

    /**
     * Accepts only absolute URLs and throws IllegalArgumentException otherwise; the fetched stream
     * is parsed and then closed by openStream.
     */
    public static BinaryConfig open(final String url) throws IOException, ConfigException {
        if (!ResourceUrl.isAbsoluteUrl(url)) {
            throw new IllegalArgumentException("Not a URL " + url);
        }
        return openStream(ResourceStream.fetch(ResourceUrl.parse(url)));
    }

    private static BinaryConfig openStream(final ResourceStream fetch) throws IOException, ConfigException {
        // The finally closes the stream whether parsing returns or throws.
        try {
            return new BinaryConfig(fetch.stream, fetch.location.toString());
        } finally {
            fetch.stream.close();
        }
    }

    public BinaryConfig(final InputStream in, final String baseUrl) throws IOException, ConfigException {
        properties = new Hashtable();
        offset = 0;
        this.baseUrl = baseUrl == null ? null : ResourceUrl.parse(baseUrl);
        final short magic1 = readShort(in);
        final short magic2 = readShort(in);
        // The stream must begin with exactly these two shorts, or it is rejected before anything
        // else is read.
        if (magic1 != 0x1de0 || magic2 != 0x0cb1) {
            throw new ConfigException("Not a binary config.");
        }
        // Of the ten header shorts after the magic, only the data byte count and string count are
        // used; the rest are read just to move past them.
        readShort(in);
        readShort(in);
        readShort(in);
        readShort(in);
        readShort(in);
        final short dataByteCount = readShort(in);
        final short stringCount = readShort(in);
        readShort(in);
        // Both counts are signed shorts, so a header value above 32767 reads as negative and
        // creating the array throws NegativeArraySizeException.
        data = new short[dataByteCount / 2];
        strings = new String[stringCount];
        // The data section comes before the string table in the stream, so this order must not
        // change.
        readShorts(in, dataByteCount);
        readStrings(in, stringCount);
    }

    /**
     * Shares the given arrays and table without copying; used for child views and by
     * withProperties.
     */
    private BinaryConfig(final int offset, final short[] data, final String[] strings, final ResourceUrl baseUrl, final Hashtable properties) {
        this.properties = properties;
        this.offset = offset;
        this.data = data;
        this.strings = strings;
        this.baseUrl = baseUrl;
    }

    /**
     * Each string is stored as a short byte length followed by that many bytes; one buffer is
     * reused, starting at 100 bytes and replaced with length + 8 bytes when a string is longer.
     */
    private void readStrings(final InputStream in, final short stringCount) throws IOException {
        byte[] buf = new byte[100];
        for (int i = 0; i < stringCount; i++) {
            final short length = readShort(in);
            if (length > buf.length) {
                buf = new byte[length + 8];
            }
            final String[] strings1 = strings;
            int readSoFar = 0;
            // InputStream.read can return fewer bytes than asked, so this loops until the whole
            // string is read, and end of stream (-1) becomes an IOException.
            while (readSoFar < length) {
                final int read = in.read(buf, readSoFar, length - readSoFar);
                if (read != -1) readSoFar += read;
                else throw new IOException("Binary config data ended prematurely.");
            }
            for (int j = 0; j < length; j++) {
                // Each stored byte is shifted by 64 with byte wraparound before decoding, e.g. 10
                // becomes 74 and 100 becomes -92.
                buf[j] += 64;
            }
            strings1[i] = new String(buf, 0, length, "UTF-8");
        }
    }

    private void readShorts(final InputStream in, final short dataByteCount) throws IOException {
        final int dataShortCount = dataByteCount / 2;
        for (int i = 0; i < dataShortCount; i++) {
            data[i] = readShort(in);
        }
    }

    /**
     * Big-endian: the first byte is the high half, so bytes 0x1d then 0xe0 give 0x1de0. At end of
     * stream both reads give -1 and the result is -1, with no exception raised here.
     */
    private static short readShort(final InputStream in) throws IOException {
        return (short) ((in.read() << 8) | (in.read()));
    }

    @Override
    public final String resolve(final String url) {
        final ResourceUrl baseUrl1 = baseUrl;
        return (baseUrl1 == null ? ResourceUrl.parse(url) : baseUrl1.resolve(url)).toString();
    }

    @Override
    public final String getValue() {
        return strings[data[offset]];
    }

    @Override
    public final ConfigNode[] getChildren(final String name) throws ConfigException {
        // A limit of 0 means no limit, because the match counter is checked only after it has been
        // incremented to at least 1.
        return selectChildren(name, 0);
    }

    /**
     * i stops the scan after that many matches. Children follow the value slot, the count slot and
     * two slots per property; e.g. at offset 10 with 3 properties, the child count is at data[18]
     * and the first child offset at data[19].
     */
    private ConfigNode[] selectChildren(final String name, final int i) {
        int childOffs = offset + 2 + getPropertyCount() * 2;
        final int firstChildOffset = childOffs + 1;
        final short count = data[childOffs];
        final ConfigNode[] matches = new ConfigNode[count];
        int matchingCount = 0;
        for (int j = 0; j < count; j++) {
            childOffs = firstChildOffset + j;
            // A child's name is the string at the child's own first slot, reached by adding the
            // stored relative offset to this node's offset.
            final int nameIndex = data[offset + data[childOffs]];
            final String childName = strings[nameIndex];
            if (name == null || childName.equals(name)) {
                matches[matchingCount++] = new BinaryConfig(offset + data[childOffs], data, strings, baseUrl, properties);
                if (matchingCount == i) {
                    break;
                }
            }
        }
        final ConfigNode[] result;
        // When fewer children matched than exist, the result is trimmed to the match count;
        // otherwise the full array is returned as is.
        if (matchingCount != count) {
            result = new ConfigNode[matchingCount];
            System.arraycopy(matches, 0, result, 0, matchingCount);
        } else {
            result = matches;
        }
        return result;
    }

    @Override
    public final ConfigNode[] getAllChildren() throws ConfigException {
        // A null name matches every child.
        return getChildren(null);
    }

    @Override
    public final String getRequired(final String name) throws ConfigException {
        final String result = findProperty(name);
        if (result == null) {
            throw new ConfigException("Unknown property " + name);
        }
        return result;
    }

    private int getPropertyCount() {
        return data[offset + 1];
    }

    /**
     * Scans the name/value index pairs in order, so with duplicate names the first one wins;
     * returns null when no name matches.
     */
    private String findProperty(final String name) {
        final int count = getPropertyCount();
        final int offs = offset + 2;
        for (int i = 0; i < count; i++) {
            if (strings[data[offs + i * 2]].equals(name)) {
                String result = strings[data[offs + i * 2 + 1]];
                // "@key" is replaced by the toString of properties.get(key); when the key is
                // absent the literal "@key" text is returned.
                if (result.startsWith("@")) {
                    final String key = result.substring(1);
                    final Object value = properties.get(key);
                    if (value != null) {
                        result = value.toString();
                    }
                }
                return result;
            }
        }
        return null;
    }

    @Override
    public final String getString(final String name, final String def) {
        final String ret = findProperty(name);
        return ret == null ? def : ret;
    }

    @Override
    public final double getDouble(final String name, final double def) {
        final String ret = findProperty(name);
        // The default applies only when the property is absent; text that is not a number makes
        // parseDouble throw NumberFormatException.
        return ret == null ? def : Double.parseDouble(ret);
    }

    @Override
    public final int getInt(final String name, final int def) {
        final String ret = findProperty(name);
        // As with getDouble, a present but non-numeric value throws NumberFormatException instead
        // of giving def.
        return ret == null ? def : Integer.parseInt(ret);
    }

    @Override
    public final boolean getBoolean(final String name, final boolean def) {
        final String ret = findProperty(name);
        // Any present value other than "true" in some letter case, such as "yes" or "1", gives
        // false, not def.
        return ret == null ? def : ret.equalsIgnoreCase("true");
    }

    @Override
    public final boolean hasProperty(final String name) {
        return findProperty(name) != null;
    }

    @Override
    public final String getResolved(final String name) throws ConfigException {
        // Throws ConfigException when the property is absent; otherwise the value is resolved
        // against the base URL.
        final String url = getRequired(name);
        return url == null ? null : resolve(url);
    }

    /**
     * Copies every entry into a new Hashtable, so later changes to the argument do not reach the
     * returned view, which shares this node's offset, data, strings and base URL.
     */
    public final BinaryConfig withProperties(final Hashtable properties) {
        final Hashtable clone = new Hashtable();
        final Enumeration enumeration = properties.keys();
        while (enumeration.hasMoreElements()) {
            final Object key = enumeration.nextElement();
            final Object value = properties.get(key);
            clone.put(key, value);
        }
        return new BinaryConfig(offset, data, strings, baseUrl, clone);
    }
}
