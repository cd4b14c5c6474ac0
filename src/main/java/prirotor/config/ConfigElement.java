/*
 * Reads an XML configuration tree and answers attribute queries on one element, resolving
 * @-variables, include files and ref attributes. Each instance wraps one parsed element plus a
 * parent link. Construction loads the element, following ref to another file when set, and then
 * readElements gathers define values and copies in those of included fragments. Child nodes are
 * built on demand by getChildren and getAllChildren, which splice in the children of included
 * files and give each new node its builder as parent, so variable lookups climb from child to
 * parent until a definition is found. The feature bits in flags are inherited from the parent at
 * construction.
 */
package prirotor.config;

import com.mivalor.a.a.XmlReader;
import com.mivalor.a.a.a.XmlElement;
import com.mivalor.util.ResourceUrl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains the default implementation of the configuration facility.
 * <p>
 * The ConfigElement supports the following features: 
 * <ul>
 *   <li> file inclusion
 *   <li> variables
 *   <li> resolving of relative URLs using context source location
 *   <li> parsing of XML files
 * </ul>
 * 
 * Configuration files are assumed to have this structure:
 * <pre>
 *   &lt;root element&gt;
 *      &lt;define name="var" value="true" /&gt;
 *      &lt;define name="count" value="100" /&gt;
 *      &lt;define name="radix" value="@count" /&gt;
 *      &lt;include file="included.xml" /&gt;
 *   &lt;/root element&gt;
 * </pre>
 * The define-elements introduces variables that can be referred to anywhere else
 * in the file or included files. The root element can be any valid XML element.
 * 
 */
public class ConfigElement implements ConfigNode {

    /**
     * Maps variable name to raw string value and is created lazily. It is filled by this element's
     * defines and by copies from included fragments in document order, so a later entry with the
     * same name replaces an earlier one.
     */
    private Hashtable variables;
    /**
     * Holds the included fragments already built by loadInclude, keyed by their resolved location,
     * so the include read for defines in readElements is reused when children are collected later.
     */
    private Hashtable includeCache;

    // feature bits: 1 = include, 2 = ref, 4 = variables
    private int flags = 7;

    /**
     * The enclosing node used for variable lookup; it is null for a root built from a URL.
     */
    private final ConfigElement parent;
    /**
     * The parsed XML this node reads attributes and children from; it comes from a separate file
     * when ref was followed.
     */
    private final XmlElement element;

    /**
     * Builds a child node for element e found in the file at source. If the ref bit is on and e
     * has a ref attribute, the data is loaded instead from that location, resolved against source,
     * and its root must carry e's name. Otherwise e itself is used and tagged with source, so
     * relative paths in it can be resolved later.
     */
    private ConfigElement( XmlElement e, 
                           ConfigElement parentElem, ResourceUrl source ) 
        throws ConfigException2, IOException 
    {
        this.parent = parentElem;
        if( this.parent != null ) {
            // Copying the flags before ref and the defines are read makes the child honour the
            // same feature bits as its parent.
            this.flags = this.parent.flags;
        }

        String loc;
        if( (flags & 2) != 0 ) {
            loc = e.getAttribute( "ref" );
        } else {
            loc = null;
        }

        if( loc != null ) {
            // load from secondary source
            ResourceUrl filesource = resolveLocation( source, loc );
            this.element = loadRoot( filesource, e.getName() );
        } else {
            // anonymous data
            this.element = e;
            element.setSource( source );
        }
        
        // Defines must be gathered here, before any attribute is read, because resolveVariable
        // only consults the variables tables.
        readElements();
    }

    /**
     * Loads a whole file as a node; root, when not null, is the name the file's root element must
     * have.
     */
    private ConfigElement( ResourceUrl source, String root, 
                           ConfigElement parentElem ) 
        throws ConfigException2, IOException 
    {
        // The element is loaded before the parent's flags are copied, and loadRoot follows ref
        // without looking at any flags.
        this.element = loadRoot( source, root );
        this.parent = parentElem;
        if( this.parent != null ) {
            this.flags = this.parent.flags;
        }
        readElements();
    }

    /**
     * Constructs a ConfigElement.
     *
     * @param url the URL from which to load Config data
     * @throws ConfigException2 An Exception if something is wrong with the data
     * @throws IOException An Exception if IO fails.
     */
    public ConfigElement( String url ) 
        throws ConfigException2, IOException
    {
        // Passing no expected root name means any root element is accepted.
        this( url, null );
    }

    public ConfigElement( String url, String root ) 
        throws ConfigException2, IOException
    {
        this( ResourceUrl.parse(url), root, null );
    }

    /**
     * A null base means there is no file context, so the name is parsed on its own; otherwise it
     * is resolved relative to base, as for the includes and refs found in a file.
     */
    private static ResourceUrl resolveLocation( ResourceUrl base, String filename ) 
    {
        if( base == null ) {
            return ResourceUrl.parse( filename );
        } else {
            return base.resolve( filename );
        }
    }

    /**
     * Replaces the feature bits for later lookups; the defines were already read in the
     * constructor, so they are not re-read with the new bits.
     */
    public void setFlags( int newFlags ) 
    {
        this.flags = newFlags;
    }

    /**
     * Parses the document at url and returns its root. If that root has a ref attribute, the
     * document it names (resolved against url) is loaded in turn with the same name check, so a
     * chain of refs ends at the first root without one. A root whose name differs from a non-null
     * name raises ConfigException2.
     */
    private static XmlElement loadRoot( ResourceUrl url, String name )
        throws ConfigException2, IOException 
    {
        XmlReader r = XmlReader.open( url );
        
        try {
            XmlElement root = new XmlElement();
            root.setHeader( r.header );
            root.parse( r.input, r.encoding );

            if( name == null || root.getName().equals(name) ) {
                // check for indirect references
                String ref = root.getAttribute( "ref" );
                if( ref == null ) {
                    return root;
                } else {
                    return loadRoot( resolveLocation(url,ref), name );
                }
            } else {
                throw new ConfigException2( "Name of root element does not match actual root element in "+url );
            }
        } finally {
            // Closing in finally releases the reader even when parsing or the name check fails.
            r.input.close();
        }
    }
    
    private void readElements() 
        throws ConfigException2, IOException
    {
        Vector v = element.getChildren();
        for( int i = 0; i < v.size(); ++i ) {
            XmlElement e = (XmlElement)v.elementAt(i);
            // Defines and includes are recognised only when their feature bits are on; other
            // children are left for collectNamed and collectAll.
            if( isDefine(e) ) {
                String var = e.getAttribute( "name" );
                if( var == null ) {
                    // A missing name or value raises an Error rather than a ConfigException, so
                    // the catch blocks in getChildren and getAllChildren do not wrap it.
                    throw new Error( "Invalid variable declaration, name is missing" );
                }
                String value = e.getAttribute( "value" );
                if( value == null ) {
                    throw new Error( "Invalid variable declaration, value is missing" );
                }
                
                if( variables == null ) {
                    variables = new Hashtable();
                }
                // The value is stored as written; a value such as @count is not looked up at this
                // point.
                variables.put( var, value );
            } else if( isInclude(e) ) {
                importDefines( e );
            }
        }
    }

    private void importDefines( XmlElement e )
        throws IOException, ConfigException2
    {
        // Building or fetching the included fragment runs its own readElements, so its variables
        // table already holds its own defines and those of its own includes.
        Hashtable vars = loadInclude(e).variables;
        if( variables == null ) {
            variables = new Hashtable();
        }
        if( vars == null ) { 
            return;
        }
        for( Enumeration en = vars.keys(); en.hasMoreElements(); ) {
            Object key = en.nextElement();
            variables.put( key, vars.get(key) );
        }
    }

    private String resolveVariable( String label ) throws Error {
        if( label.length() > 0 && label.charAt(0) == '@' && (flags & 4) != 0 ) {
            String key = label.substring(1);

            ConfigElement n = this;
            while( !key.startsWith( "@" ) ) {
                if( n.variables != null ) {
                    Object o = n.variables.get( key );
                    if( o != null ) {
                        return (String)o;
                    }
                }
                n = n.parent;
                if( n == null ) {
                    throw new Error( "Variable "+key+" not found." );
                }
            }
            return key;
        } else {
            return label;
        }
    }

    /**
     * Returns the attribute after variable resolution, or throws ConfigException naming the
     * attribute and, when the source is known, the element and the file.
     */
    @Override
    public String getRequired( String attrname ) throws ConfigException {
        String val = element.getAttribute( attrname );
        if( val == null ) {
            // report which attribute is missing and where
            String msg = "Missing value " + attrname;
            ResourceUrl src = element.getSource();
            if( src != null ) {
                msg += " in " + getValue() + " element in " + src;
            }
            throw new ConfigException( msg );
        }
        return resolveVariable( val );
    }

    @Override
    public String getString( String attrname, String defaultval ) {
        if( hasProperty(attrname) ) {
            return resolveVariable( element.getAttribute(attrname) );
        } else {
            return defaultval;
        }
    }

    @Override
    public double getDouble( String attrname, double defaultval ) {
        if( hasProperty(attrname) ) {
            String val = resolveVariable( element.getAttribute(attrname) );
            try {
                return Double.parseDouble( val );
            } catch( NumberFormatException nfe ) {
                throw invalidValue( attrname );
            }
        } else {
            return defaultval;
        }
    }

    /**
     * Works like getDouble but uses Integer.parseInt, so a value of 1.5 or an empty value is
     * rejected.
     */
    @Override
    public int getInt( String attrname, int defaultval ) {
        if( hasProperty(attrname) ) {
            String val = resolveVariable( element.getAttribute(attrname) );              
            try {
                return Integer.parseInt( val );
            } catch( NumberFormatException nfe ) {
                throw invalidValue( attrname );
            }
        } else {
            return defaultval;
        }
    }

    /**
     * Only a case-insensitive true gives true; any other present value, such as yes or 1, gives
     * false rather than the default.
     */
    @Override
    public boolean getBoolean( String attrname, boolean defaultval ) {
        if( hasProperty(attrname) ) {
            String val = resolveVariable( element.getAttribute(attrname) );              
            return val.equalsIgnoreCase( "true" );
        } else {
            return defaultval;
        }
    }

    /**
     * Checks the raw attribute only, so a present value naming an undefined variable still counts,
     * and reading it then raises Error.
     */
    @Override
    public boolean hasProperty( String attrname ) {
        return element.getAttribute( attrname ) != null;
    }
    
    /**
     * Builds, but does not throw, the exception naming the attribute, the element and, if known,
     * the source file; callers throw it.
     */
    private NumberFormatException invalidValue( String attrname ) 
    {
          int lineno = 0;
          String elementName = element.getName();
          String msg = "Invalid value for attribute \"" + attrname +
                       "\" in element \"" + elementName +
                       "\" on line "+lineno;
          ResourceUrl src = element.getSource();
          if( src != null ) {
              msg += "\nin \"" + src + "\"";
          }
          return new NumberFormatException( msg+"." );
    }

    @Override
    public String getValue() {
        return element.getName();
    }

    /**
     * Appends to kids wrappers for the direct children named tag, in document order. Include
     * elements are replaced by the matching children of the included fragment, whose wrappers get
     * that fragment as parent, so lookups reach the fragment's defines before this node's. Each
     * call builds new wrappers, which re-reads any ref file.
     */
    private void collectNamed( ObjectList kids, String tag ) 
        throws IOException, ConfigException2
    {
        Vector v = element.getChildren();
        for( int i = 0; i < v.size(); ++i ) {
            XmlElement e = (XmlElement)v.elementAt(i);
            if( isDefine(e) ) {
                continue;
            }
            if( isInclude(e) ) {
                ConfigElement n = loadInclude( e );
                n.collectNamed( kids, tag );
                continue;
            }
            if( e.getName().equals(tag) ) {
                // Passing this file's source lets a ref or include inside the child resolve
                // relative to the file it was written in.
                kids.add( new ConfigElement(e,this,element.getSource()) );
            }
        }
    }
    
    /**
     * Works like collectNamed but keeps every child that is not a define or an include.
     */
    private void collectAll( ObjectList kids ) 
        throws Exception  
    {
        Vector v = element.getChildren();
        for( int i = 0; i < v.size(); ++i ) {
            XmlElement e = (XmlElement)v.elementAt(i);
            if( isDefine(e) ) {
                continue;
            }
            if( isInclude(e) ) {
                ConfigElement n = loadInclude( e );
                n.collectAll( kids );
                continue;
            }
            kids.add( new ConfigElement(e,this,element.getSource()) );
        }
    }

    /**
     * With the include bit off, include elements are not recognised and come back as ordinary
     * children.
     */
    private boolean isInclude( XmlElement e ) {
        return ((flags & 1) != 0)
                && e.getName().equalsIgnoreCase("include");
    }
        
    private boolean isDefine( XmlElement e ) {
        return ((flags & 4) != 0)
                && e.getName().equalsIgnoreCase("define");
    }
    
    /**
     * Returns the fragment for an include element, building it on first use. The file attribute is
     * resolved against this element's source, the fragment's root must be named fragment, and its
     * parent is this node.
     */
    private ConfigElement loadInclude( XmlElement e )
        throws IOException, ConfigException2
    {
        // Without a source there is nothing to resolve a relative file against.
        if (element.getSource() == null) {
            throw new ConfigException2("include-elements not allowed when Config is used with an InputStream");
        }
        String loc = e.getAttribute( "file" );
        if( loc == null ) {
            throw new Error( "Invalid include declaration, file is missing" );
        }

        ResourceUrl filesource = resolveLocation( element.getSource(), loc );
        ConfigElement root = null;
        if (includeCache != null) {
            root = (ConfigElement) includeCache.get(filesource);
        }

        if( root != null ) {
            // A cached fragment is given the current flags, since they may have changed through
            // setFlags after it was built.
            root.setFlags( this.flags );
            return root;
        } else {
            root = new ConfigElement( filesource, "fragment", this );
            if (includeCache == null) {
                includeCache = new Hashtable(); 
            }
            includeCache.put(filesource, root);
            return root;
        }
    }

    /**
     * Returns source as a location string resolved relative to this element's file, or parsed on
     * its own when the element has no source.
     */
    @Override
    public String resolve( String source )
    {
        ResourceUrl url;
        if( element.getSource() == null ) {
            url = ResourceUrl.parse(source);
        } else {
            url = element.getSource().resolve( source );
        }
        return url.toString();
    }

    /**
     * Checked failures from loading includes or refs become a ConfigException whose message ends
     * with the tag in parentheses.
     */
    @Override
    public ConfigNode[] getChildren( String tag ) throws ConfigException {
        ObjectList kids = new ObjectList();
        try {
            collectNamed( kids, tag );
        } catch( Exception e ) {
            throw new ConfigException( e.getMessage()+" ("+tag+')' );
        }
        return toArray( kids );
    }

    @Override
    public ConfigNode[] getAllChildren() throws ConfigException {
        ObjectList kids = new ObjectList();
        try {
            collectAll( kids );
        } catch( Exception e ) {
            throw new ConfigException( e.getMessage() );
        }
        return toArray( kids );
    }
    
    private static ConfigElement[] toArray( ObjectList kids ) {
        ConfigElement[] result = new ConfigElement[kids.size()];
        for( int i = 0; i < result.length; ++i ) {
            result[i] = (ConfigElement)kids.get(i);     
        }
        return result;
    }

    /**
     * Returns the required attribute, after variable resolution, as a location resolved against
     * this element's file; a missing attribute throws rather than returning null.
     */
    @Override
    public String getResolved( String attributeName ) throws ConfigException {
        String val = getRequired( attributeName );
        if( val == null ) {
            return null;
        } else {
            return resolve( val );
        }
    }
}
