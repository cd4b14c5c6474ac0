package unnamed;

import com.mivalor.util.StringUtils;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * A uniform resource identifier for the file, resource, http and https
 * schemes.
 */
public final class Uri2 {
    private final String scheme;
    private final String host;
    private final int port;
    private final String path;

    private Uri2(String scheme, String host, int port, String path) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    /**
     * Create a file:// URI from the given path, but only if it is absolute.
     * Relative paths are rejected.
     *
     * @param path
     *            An absolute file path.
     * @return A file:// URI pointing to the given path.
     */
    public static Uri2 fromPath(String path) {
        // A leading slash or a drive letter such as "c:" or "c|" counts as absolute; anything else
        // is rejected before parsing.
        boolean p_absolute = path.startsWith("/") || hasDriveLetter(path);
        if (!p_absolute) {
            throw new IllegalArgumentException("Relative paths not allowed");
        }
        // The path is put behind a literal localhost host, so parse always finds a slash and
        // accepts the host.
        return parse("file", "localhost/" + path);
    }

    /**
     * Parse the given scheme and the rest of a URI.
     *
     * @param scheme
     *            The scheme, one of http, https, file or resource.
     * @param rest
     *            The part of the URI following "://".
     */
    public static Uri2 parse(String scheme, String rest) {
        // The first slash separates host (with any port) from path; -1 means the whole rest is the
        // host.
        int index = rest.indexOf("/");
        String host = null;
        String path = null;

        // Parse
        if (scheme.equals("http") || scheme.equals("https")) {
            if (index == -1) {
                return parseNetwork(scheme, rest, "");
            }
            return parseNetwork(scheme, rest.substring(0, index), rest.substring(index + 1));
        } else if (scheme.equals("file")) {
            if (index == -1) {
                throw new IllegalArgumentException(
                "Incomplete file URL " + scheme + "://" + rest);
            }
            host = rest.substring(0, index);
            path = rest.substring(index + 1);

            if (hasDriveLetter(path)) {
                // Backslashes become slashes and the path is lower-cased before the drive is
                // rewritten, so "C|\dir" ends as "c:/dir".
                path = stripLeadingSlash(path.replace('\\', '/').toLowerCase());
                // Normalize the drive specifier to the form "c:"
                path = path.charAt(0) + ":" + path.substring(2);
                // A bare drive such as "c:" gets a slash so it names the drive root, giving "c:/".
                if (path.length() == 2) {
                    path += "/";
                }
            }
            // An empty host or "localhost" in any case is accepted; any other host is refused.
            if (host.length() > 0 && !host.equalsIgnoreCase("localhost")) {
                throw new IllegalArgumentException("Remote file URLs not allowed");
            }
            return new Uri2("file", "", -1, normalizePath(path));
        } else if (scheme.equals("resource")) {
            if (StringUtils.isEmpty(rest)) {
                throw new IllegalArgumentException("Resource path is missing.");
            }
            // Rejects the first forbidden character found; colon, whitespace, backslash, '!', '|',
            // '?' and '#' may not appear in a resource path.
            int index1 = StringUtils.indexOfAny(rest, ": \t\n\r\\!|?#");
            if (index1 != -1) {
                char c = rest.charAt(index1);
                throw new IllegalArgumentException("Resource paths may not contain the character " + c);
            }
            String path1 = normalizePath(rest);
            // Drops a leading slash of the normalized path, which the stored path never keeps.
            return new Uri2("resource", "", -1, stripLeadingSlash(path1));
        } else {
            throw new IllegalArgumentException("Unknown protocol " + scheme);
        }
    }

    private static Uri2 create(String scheme, String host, int port, String path) {
        // Network paths are normalized and lose a leading slash, because toString adds the slash
        // after the host.
        return new Uri2(scheme, host, port, stripLeadingSlash(normalizeUrl(path)));
    }

    private static Uri2 parseNetwork(String scheme, String server, String path) {
        if (scheme.equals("http") || scheme.equals("https")) {
            int port = scheme.equals("http") ? 80 : 443;
            // Port search starts after any user info; plus one turns "not found" (-1) into 0.
            int index1 = server.indexOf('@') + 1;
            int index2 = server.indexOf("]");
            // For a bracketed IPv6 host the colons inside the brackets are skipped by starting at
            // ']'.
            index1 = index2 != -1 ? index2 : index1;
            // Extract the port
            index2 = server.indexOf(":", index1);
            if (index2 == -1) {
                // Default port of the scheme
                return create(scheme, server, port, path);
            }
            String host1 = server.substring(0, index2);
            String portString = server.substring(index2 + 1);
            // A non-numeric port throws NumberFormatException; an empty string after the colon
            // does too.
            port = Integer.parseInt(portString);
            return create(scheme, host1, port, path);
        } else {
            throw new IllegalArgumentException("Unknown protocol " + scheme);
        }
    }

    /**
     * Repeats until no match remains, so "///" collapses fully to "/"; the replacement must not
     * contain the pattern or this never ends.
     */
    private static String replaceAll(String p_string, String p_pattern,
    String p_replacement) {
        while (true) {
            int index = p_string.indexOf(p_pattern);
            if (index != -1) {
                p_string = p_string.substring(0, index)
                + p_replacement
                + p_string.substring(index + p_pattern.length());
            } else {
                break;
            }
        }
        return p_string;
    }

    /**
     * Accepts "X:" or "X|" where the first character is an ASCII letter; shorter strings are never drive
     * paths.
     */
    public static boolean hasDriveLetter(String path) {
        if (path.length() < 2) {
            return false;
        } else if (StringUtils.isAsciiLetter(path.charAt(0))) {
            char ch = path.charAt(1);
            if (ch == ':' || ch == '|') {
                return true;
            }
        }
        return false;
    }

    private static String stripLeadingSlash(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Normalize the paths of an absolute URL.
     */
    private static String normalizeUrl(String url) {
        int index = url.indexOf("://");
        if (index != -1) {
            // For file:// URLs the host belongs to the root as well.
            index += 3;
            String root = url.substring(0, index);
            if (root.equalsIgnoreCase("file://")) {
                // For file URLs the root runs through the slash after the host, so ".." can never
                // climb into the host.
                root = url.substring(0, url.indexOf('/', root.length()) + 1);
            }
            return root + normalizeUrl(url.substring(root.length()));
        } else {
            return normalizePath(url);
        }
    }

    /**
     * Resolves "." and ".." segments; a ".." with nothing left to remove throws instead of
     * escaping the root.
     */
    private static String normalizePath(String path) {
        String[] p_elements = StringUtils.split(path, '/');
        Stack<String> elements = new Stack<String>();
        for (int i = 0; i < p_elements.length; i++) {
            if (p_elements[i].equals("..")) {
                try {
                    elements.pop();
                } catch (EmptyStackException ese) {
                    throw new IllegalArgumentException(
                    "Path, " + path + ", references above root");
                }
            } else {
                // "." is kept as an empty segment, which leaves a double slash that the later
                // collapse removes.
                elements.push(p_elements[i].equals(".") ? "" : p_elements[i]);
            }
        }
        String joined = StringUtils.join(elements, "/");
        // Keep a trailing slash when the path ended in a current or parent
        // directory reference
        joined = path.endsWith("/.") || path.endsWith("/..") ? joined + "/" : joined;
        // Remove duplicate slashes
        joined = replaceAll(joined, "//", "/");
        return joined;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Uri2) {
            // Equality and hash use the printed form, so a default port written out or omitted
            // compares the same.
            return toString().equals(obj.toString());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return toString().hashCode();
    }

    @Override
    public final String toString() {
        // The default port 80 for http or 443 for https is left out, and other schemes never print
        // a port.
        return scheme
        + "://"
        + host
        + (scheme.equals("http") ? (port == 80 ? "" : ":" + port)
        : scheme.equals("https") ? (port == 443 ? ""
        : ":" + port) : "") + "/" + path;
    }
}
