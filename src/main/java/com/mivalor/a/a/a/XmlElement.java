package com.mivalor.a.a.a;

import android.util.Xml;
import com.mivalor.util.ResourceUrl;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An element of an XML document with its attributes and child elements; text is not kept.
 */
public class XmlElement {
    private String name;
    private final Hashtable attributes = new Hashtable();
    private final Vector children = new Vector();
    private ResourceUrl source;

    public XmlElement() {
    }

    /**
     * Takes on the header of the document this element is read from: its location.
     */
    public void setHeader(final ResourceUrl header) {
        this.source = header;
    }

    /**
     * Reads the root element of the document in into this element, its children below it.
     */
    public void parse(final InputStream in, final String encoding) throws IOException {
        try {
            final XmlPullParser p = Xml.newPullParser();
            p.setInput(in, encoding);
            int t = p.next();
            while (t != XmlPullParser.START_TAG) {
                if (t == XmlPullParser.END_DOCUMENT) {
                    throw new IOException("No root element in " + source);
                }
                t = p.next();
            }
            read(p);
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage() + (source == null ? "" : " in " + source));
        }
    }

    // The parser stands on this element's start tag; returns on its end tag.
    private void read(final XmlPullParser p) throws XmlPullParserException, IOException {
        name = p.getName();
        for (int i = 0; i < p.getAttributeCount(); i++) {
            attributes.put(p.getAttributeName(i), p.getAttributeValue(i));
        }
        while (true) {
            final int t = p.next();
            if (t == XmlPullParser.START_TAG) {
                final XmlElement child = new XmlElement();
                child.source = source;
                child.read(p);
                children.addElement(child);
            } else if (t == XmlPullParser.END_TAG) {
                return;
            } else if (t == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in " + name);
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public String getAttribute(final String attributeName) {
        return (String) attributes.get(attributeName);
    }

    /**
     * The child elements in document order.
     */
    public Vector getChildren() {
        return children;
    }

    public ResourceUrl getSource() {
        return source;
    }

    public void setSource(final ResourceUrl source) {
        this.source = source;
    }
}
