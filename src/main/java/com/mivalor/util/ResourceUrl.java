package com.mivalor.util;

import com.mivalor.exception.NotNullException;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 *
 * Instances of this class provide convenient access to a URL independently of
 * platform specific APIs. It can be used to get protocol, host, or path info
 * out of a URL. It also can update a URL by resolving a relative path and
 * returning a new updated URL.
 *
 */
public final class ResourceUrl {
    private final String scheme, host, path;
    private final int port;

    private ResourceUrl(final String scheme, final String host, final int port,
                      final String path) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    /**
     * Parses a URL or absolute path, like /home/someone/test.w.
     * 
     * <p>
     * If the URL does not have a protocol part (scheme) it defaults to file.
     * File URLs may only refer to the local host.
     * 
     * @param absolutePathOrUrl
     *
     * @return the parsed URL
     *
     * @exception NotNullException if absolutePathOrUrl is null
     */
    public static ResourceUrl parse(final String absolutePathOrUrl) {
        if (absolutePathOrUrl == null)
            throw new NotNullException("absolutePathOrUrl");

        final int schemePartStop = absolutePathOrUrl.indexOf("://");
        if (schemePartStop != -1) {
            final String scheme = absolutePathOrUrl.substring(0, schemePartStop);
            final String rest = absolutePathOrUrl.substring(schemePartStop + 3);
            return fromSchemeAndRest(scheme.toLowerCase(), rest);
        }
        
        /*
         * No :// and no file: means this is a local path, not resource path,
         * and not http/https.
         */
        if (!absolutePathOrUrl.startsWith("file:")) {
            // A string with neither "://" nor a "file:" prefix must be an absolute local path,
            // else fromFilePath throws IllegalArgumentException.
            return fromFilePath(absolutePathOrUrl);
        }

        // Drops the five characters of "file:", so "file:/c:/a" leaves "/c:/a" and "file:/a/b"
        // leaves "/a/b".
        String filePath = absolutePathOrUrl.substring(5);
        // Remove /c: or /d: in /c:/a/b style paths
        if (filePath.startsWith("/")) {
            final String possbileDriveLetterPath = filePath.substring(1);
            if (isDriveLetterPath(possbileDriveLetterPath))
                filePath = possbileDriveLetterPath;
        }
        return fromFilePath(filePath);
    }

    private static ResourceUrl fromFilePath(final String filePath) {
        // Absolute means a leading slash or a drive letter path such as "c:" or "C|"; relative
        // paths are refused.
        boolean isAbsolutePath = filePath.startsWith("/");
        isAbsolutePath = isAbsolutePath || isDriveLetterPath(filePath);
        if (!isAbsolutePath)
            throw new IllegalArgumentException("File path is not absolute " + filePath);

        // Routes through the file branch of fromSchemeAndRest so local paths get the same drive
        // letter and normalization rules as file URLs.
        return fromSchemeAndRest("file", "localhost/" + filePath);
    }

    /**
     * True for an ASCII letter followed by ':' or '|', e.g. "c:/x" or "C|x"; anything shorter than
     * two characters is never a drive path.
     */
    private static boolean isDriveLetterPath(final String filePath) {
        if (filePath.length() < 2) return false;
        if (!StringUtils.isAsciiLetter(filePath.charAt(0))) return false;
        final char second = filePath.charAt(1);
        return second == ':' || second == '|';
    }

    private static ResourceUrl fromSchemeAndRest(final String scheme, final String rest) {
        // The first slash ends the authority; "example.com/a/b" gives authority "example.com" and
        // path "a/b".
        final int pathPartStart = rest.indexOf("/");

        if (scheme.equals("http") || scheme.equals("https")) {
            if (pathPartStart == -1)
                return fromHttpParts(scheme, rest, "");

            return fromHttpParts(scheme,
                                   rest.substring(0, pathPartStart),
                                   rest.substring(pathPartStart + 1));
        }
        else if (scheme.equals("file")) {
            if (pathPartStart == -1) {
                throw new IllegalArgumentException("Incomplete file URL " +
                                                   scheme + "://" + rest);
            }
            final String host = rest.substring(0, pathPartStart);

            String path = rest.substring(pathPartStart + 1);

            if (isDriveLetterPath(path)) {
                // The path is lowercased as a whole and backslashes become slashes, so "C|\Dir"
                // becomes "c|/dir" and then "c:/dir".
                path = stripLeadingSlash(path.toLowerCase().replace('\\', '/'));
                path = path.charAt(0) + ":" + path.substring(2);
                // A bare drive such as "c:" gets a trailing slash, giving "c:/".
                if (path.length() == 2) path = path + "/";
            }

            // Only an empty host or "localhost" (any case) is accepted; the stored host is always
            // empty.
            if (host.length() > 0 && !host.equalsIgnoreCase("localhost"))
                throw new IllegalArgumentException("Remote file URLs not allowed");

            return new ResourceUrl("file", "", -1, normalizePath(path));
        }
        else if (scheme.equals("resource")) {
            if (StringUtils.isEmpty(rest))
                throw new IllegalArgumentException("Resource path is missing.");
            final int illegalCharIndex =
                    StringUtils.indexOfAny(rest, ": \t\n\r\\!|?#");
            if (illegalCharIndex != -1) {
                final char illegal = rest.charAt(illegalCharIndex);
                throw new IllegalArgumentException(
                        "Resource paths may not contain the character " + illegal);
            }
            final String normalizedPath = normalizePath(rest);
            // The path is stored without a leading slash; getPath adds the slash back for
            // resource URLs.
            return new ResourceUrl("resource", "", -1, stripLeadingSlash(normalizedPath));
        }
        else {
            throw new IllegalArgumentException("Unknown protocol " + scheme);
        }
    }

    private static String stripLeadingSlash(final String path) {
        if (path.startsWith("/"))
            return path.substring(1);
        return path;
    }

    private static ResourceUrl fromHttpParts(final String scheme,
                                                   final String authority,
                                                   final String rest) {
        if (!(scheme.equals("http") || scheme.equals("https")))
            throw new IllegalArgumentException("Unknown protocol " + scheme);
        // Used only when the authority has no explicit port.
        final int defaultPort = scheme.equals("http") ? 80 : 443;
        // Search for ':' after '@' to find the port.
        final int portStart = authority.indexOf(":", authority.indexOf('@') + 1);
        if (portStart == -1) {
            return build(scheme, authority, defaultPort, rest);
        }
        String host = authority.substring(0, portStart);
        // A non-numeric port makes parseInt throw NumberFormatException, which is not wrapped.
        int port = Integer.parseInt(authority.substring(portStart + 1));
        return build(scheme, host, port, rest);
    }

    private static ResourceUrl build(final String scheme,
                                           final String host,
                                           final int port,
                                           final String path) {
        final String normalized = normalizeUri(path);
        return new ResourceUrl(scheme, host, port, stripLeadingSlash(normalized));
    }

    // Keeps embedded scheme prefixes (and a file URL's host part) unchanged
    // while normalizing the path parts that follow them.
    private static String normalizeUri(final String uriStr) {
        final int schemeIndex = uriStr.indexOf("://");
        if (schemeIndex != -1) {
            String scheme = uriStr.substring(0, schemeIndex + 3);
            if (scheme.equalsIgnoreCase("file://")) {
                scheme = uriStr.substring(0, uriStr.indexOf('/', scheme.length()) + 1);
            }
            return scheme + normalizeUri(uriStr.substring(scheme.length()));
        }
        return normalizePath(uriStr);
    }
    
    private static String normalizePath(final String path) {
        // Empty segments from doubled slashes are kept as empty strings and collapsed after
        // joining.
        final String[] parts = StringUtils.split(path, '/');
        final Stack stack = new Stack();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..")) {
                try {
                    // Each ".." drops the previous segment; more ".." than segments is reported as
                    // going above the root.
                    stack.pop();
                }
                catch (EmptyStackException reason) {
                    throw new IllegalArgumentException("Path, " + path +
                            ", references above root");
                }
            }
            else {
                // "." becomes an empty segment rather than being dropped, so its position still
                // yields a slash that the final collapse removes.
                stack.push(parts[i].equals(".") ? "" : parts[i]);
            }
        }
        String joinedParts = StringUtils.join(stack, "/");
        // A path ending in "/." or "/.." names a directory, so the trailing slash is kept, e.g.
        // "a/b/.." gives "a/".
        if (path.endsWith("/.") || path.endsWith("/..")) joinedParts = joinedParts + "/";
        // Repeats until no "//" remains, so "a///b" becomes "a/b".
        return replaceAll(joinedParts, "//", "/");
    }

    private static String replaceAll(String str, String token, String value) {
        while (true) {
            final int index = str.indexOf(token);
            if (index == -1) return str;
            // Rescans from the start after each replacement so that runs produced by the
            // replacement are also caught.
            str = str.substring(0, index) + value + str.substring(index + token.length());
        }
    }

    /**
     * Returns the path of the URL. For resource URLs the path starts with a
     * slash (/).
     */
    public final String getPath() {
        if (scheme.equals("resource"))
            return "/" + path;
        return path;
    }

    @Override
    public final String toString() {
        return scheme + "://" + host + portSuffix() + "/" + path;
    }

    private String portSuffix() {
        if (scheme.equals("http")) {
            return port == 80 ? "" : ":" + port;
        }
        else if (scheme.equals("https")) {
            return port == 443 ? "" : ":" + port;
        }
        else {
            return "";
        }
    }

    /**
     * Returns a new URL with the given path resolved against this URL. The
     * resulting URL is normalized.
     * 
     * @param path the path to resolve
     *
     * @return the updated URL
     */
    public final ResourceUrl resolve(final String path) {
        if (isAbsoluteUrl(path))
            return parse(path);
        final String authority = scheme + "://" +
                host + portSuffix() + "/";
        if (path.startsWith("/"))
            return parse(authority + path);

        if (scheme.equals("file") && isDriveLetterPath(path))
            return parse(authority + path);

        // A base path not ending in "/" names a file, so "/../" removes its last segment before
        // appending: base "a/b.w" plus "c.w" gives "a/c.w".
        final String effectivePath = this.path.endsWith("/") ? path : "/../" + path;
        return parse(authority + this.getPath() + effectivePath);
    }

    /**
     * Checks for equality with another object. If the other object is an
     * instance of <code>ResourceUrl</code> the {@link #toString() <code>toString()</code>}
     * methods are used to compare the state of the instances.
     * 
     * @param other the object to check equality with
     *
     * @return true if the object are equal
     */
    @Override
    public final boolean equals(final Object other) {
        if (other instanceof ResourceUrl) {
            final ResourceUrl url = (ResourceUrl) other;
            return this.toString().equals(url.toString());
        }
        else {
            return false;
        }
    }

    /**
     * Returns a hash value for the URL
     */
    @Override
    public final int hashCode() {
        return this.toString().hashCode();
    }

    /**
     * Answer whether the given path is an absolute http, https, file, or
     * resource URL. Just checking the the path starts with slash will not do.
     * 
     * @param path the path from an URL
     *
     * @return whether the path is quailified with http, https, file, or
     *         resource
     *
     * @exception NotNullException if path is null
     */
    public static boolean isAbsoluteUrl(final String path) {
        if (path == null)
            throw new NotNullException("path");
        if (path.toLowerCase().startsWith("file://"))
            return true;
        if (path.toLowerCase().startsWith("http://"))
            return true;
        if (path.toLowerCase().startsWith("https://"))
            return true;
        if (path.toLowerCase().startsWith("resource://"))
            return true;
        return false;
    }

    /**
     * Answer whether this URL is a resource URL, i.e. qualified with "resource://".
     *
     * @return true if the URL is a resource URL
     */
    public final boolean isResource() {
        return scheme.equalsIgnoreCase("resource");
    }
}
