package com.mivalor.a.a;

import com.mivalor.io.resource.ResourceStream;
import com.mivalor.util.ResourceUrl;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XML document opened for reading: its stream, the encoding it declares (null if none) and its
 * header, the location it was read from, which the root element takes on so that relative URLs in
 * it resolve.
 */
public final class XmlReader {
    private static final int PROLOG_SIZE = 256;
    private static final Pattern DECLARED_ENCODING =
            Pattern.compile("^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    public final ResourceUrl header;
    public final InputStream input;
    public final String encoding;

    private XmlReader(final ResourceUrl header, final InputStream input, final String encoding) {
        this.header = header;
        this.input = input;
        this.encoding = encoding;
    }

    /**
     * Opens the document at url. Nothing of the stream is consumed.
     */
    public static XmlReader open(final ResourceUrl url) throws IOException {
        final ResourceStream rs = ResourceStream.fetch(url);
        final InputStream in = new BufferedInputStream(rs.stream);
        return new XmlReader(rs.location, in, readEncoding(in));
    }

    // The encoding named by the XML declaration; null lets the parser tell it from the bytes.
    private static String readEncoding(final InputStream in) throws IOException {
        final byte[] b = new byte[PROLOG_SIZE];
        in.mark(PROLOG_SIZE);
        int n = 0;
        int r;
        while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) {
            n += r;
        }
        in.reset();
        final Matcher m = DECLARED_ENCODING.matcher(new String(b, 0, n, "ISO-8859-1"));
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }
}
