/*
 * Builds one node of a cluster tree from a stream. readHeader reads a six-byte header, then a type
 * table giving each section's class id and length, then each record in turn. When the type table's
 * last row has the subcluster kind, it also reads a child index table whose row count sizes the
 * children array. Record schemas come from the dataset's class list; if that list is empty, a
 * class record read from this cluster fills it, and the remaining schemas are then assigned in one
 * pass. Children are made lazily by getChild and createChild, joined to the tree by attachChild,
 * and cleared from their slot when ClusterCache evicts them.
 */
package prirotor;

import com.mivalor.debug.Logger;
import prirotor.config.ObjectList;
import prirotor.io.BitReader;
import prirotor.io.DoublyLinkedList;
import prirotor.io.StreamSource;

/**
 * Most data objects in the system are read and stored in clusters.  A
 * Cluster is the in-memory representation of a collection of objects
 * that are stored as a unit on backing storage.  Clusters are organized
 * into a tree of parent and child clusters.
 */
class Cluster {

    /**
     * Standard logging interface.
     */
    private static final Logger log = Logger.get( "prirotor.Cluster" );
    
    
    /**
     * The ClusterData object that holds the child index table of this Cluster.
     */
    private final ClusterData header = new ClusterData();


    /**
     * A reference to the dataset this Cluster has been loaded from.
     */
    private final GeoDataset owner;

    /**
     * The position of this Cluster in its parent level.
     */
    private final short index;

    /**
     * The base offset of the children of this clusters parent.
     */
    protected int baseOffset;
    
    
    /**
     * The depth of this Cluster in the cluster tree.
     */
    protected int depth;
    
    
    /**
     * The range size of each child of this Cluster.
     */
    protected int stride;
    
    
    /**
     * A reference to the parent of this Cluster, null for the root.
     */
    private final Cluster parent;
    
    
    /**
     * Information for keeping this cluster in the cache
     */
    protected DoublyLinkedList.ListIterator entry;


    /**
     * The children of this Cluster; unloaded children are null.
     */
    private Cluster [] children;

    /**
     * The data records stored in this Cluster, one per record class.
     */
    protected ClusterData [] records;
    
    /**
     * Names of record.
     */
    private ObjectList names;
    

    /**
     * Constructor
     *
     * Used to create internal Cluster nodes.  Loaders of user data call into
     * getChild() with a non-null source argument to force loading.
     *
     * @param owner A reference to the GeoDataset that owns this Cluster.
     * @param parent The parent of this Cluster.  Offsets for children are
     * are stored here and used to derive the base offset of this items siblings.
     * @param index This items position in its siblings.
     */
    Cluster( GeoDataset owner, Cluster parent, short index ) {

	this.owner = owner;
	// These defaults of baseOffset 0, depth 1 and stride 1 stay unless createChild finds the
	// child's start value equal to the parent's depth.
	this.baseOffset = 0;
	this.depth = 1;
	this.stride = 1;
	this.parent = parent;
	this.index = index;
	this.entry = null;
	
	// Allocate empty array to avoid checking children for null;
	this.children = new Cluster[0];
        // Both arrays start empty, so getChildCount, findRecord and getItemCount return 0 or null
        // until readHeader replaces them.
        this.records = new ClusterData[0];
    }


    /**
     * Read and load a cluster header.
     *
     * @param src Data source.
     * @throws DataException if the data is malformed.
     */
    final void load( GeoDataset fileOwner, StreamSource src )
    throws DataException
    {
        // fileOwner supplies class lookups, while this.owner, fixed at construction, is the
        // dataset that receives any class record found while reading.
        this.readHeader( fileOwner, src );
    }
    
    /**
     * Assigns the schemas of the records in the given range and allocates them.
     */
    private void loadChildren(ClusterData header, int start, long end, GeoDataset fileOwner)
            throws DataException
        {
            // Type-table rows are 1-based, so record i's class id sits in column 0 of row i+1; for
            // example, start 2 and end 4 assign schemas to records[2] and records[3] only.
            for( int i = start; i < end; i++ )
            {
                TypeDescriptor schema = fileOwner.getClassById(header.getShortAt(i + 1, (short)0));
                this.records[i].setSchema(schema);
                this.records[i].allocate();
            }
        }
    
    /**
     * Add an extra unloaded record to this cluster.
     * @param schema the type descriptor for the new record. 
     */
    final ClusterData addRecord(TypeDescriptor schema) {
        // Grows records by one slot and keeps the existing ClusterData objects as they are; the
        // new record gets the schema and empty columns, and is returned for the caller to fill.
        ClusterData [] recs = new ClusterData[this.records.length + 1];
        for( int i = 0; i < (recs.length - 1); i++ )
            recs[i] = this.records[i];
        recs[recs.length-1] = new ClusterData();
        recs[recs.length-1].setSchema(schema);
        recs[recs.length-1].allocate();
        this.records = recs;
        return this.records[this.records.length-1];
    }
    
    
    /*
	 * Read and parse a Cluster header.
	 */
	private void readHeader( GeoDataset fileOwner, StreamSource src )
	    throws DataException
	{
	    // One BitReader is reused for every readInto call, so the sections must be read in stream
	    // order: header, type table, records, then the child table.
	    BitReader bits = new BitReader();
	    
	    ClusterData typeTable;
	    
	    int hdrSize;
	    int topCount;

	    /*
	    ** Read the three 16-bit header fields; only the second one, the
	    ** size of the record table, is used
	    */
	    src.readInto( bits, 6 );
	    // The first and third 16-bit fields are read only to move past them.
	    bits.readBits( 16 );
	    hdrSize = bits.readBits( 16 );
	    bits.readBits( 16 );

	    /*
		** Read the record table
		*/
	    src.readInto( bits, hdrSize );

	    // The type table is itself a ClusterData with the class index schema; each row describes
	    // one later section, with the class id in column 0 and, in column 1, the length passed to
	    // readInto.
	    typeTable = new ClusterData();
	    typeTable.setSchema(TypeRegistry.classIndexType());
	    typeTable.allocate();
	    typeTable.readData( bits );
	    
	    topCount = typeTable.getCount();
	    // If the last row's class id equals the subcluster kind, that row describes the child
	    // table rather than a record, so it is left out of the record count. For example, four
	    // rows ending in that kind give three records and a child table sized by row 4.
	    boolean staticVacancy = topCount > 0 && typeTable.getShortAt(topCount, (short)0) == TypeRegistry.subclusterType().getKind();
	    topCount = staticVacancy ? topCount-1 : topCount;
	    
        this.records = new ClusterData[topCount];
	    for( int i = 0; i < topCount; i++ )
        {
            this.records[i] = new ClusterData();
        }
	    

        //
        // If the classes are already known, assign all record schemas up front.
        //
        boolean lazyLoaded = fileOwner.classes.size() > 0;
        // recordId stays 0 on the path where schemas are already assigned, so that path never
        // matches the class-record check.
        short recordId;

        // If fileOwner already holds classes, every schema is assigned before any record data is
        // read.
        if( lazyLoaded )
        {
            this.loadChildren(typeTable, 0, topCount, fileOwner);
        }

	    for( int i = 0; i < topCount; i++ )
	    {
            /*
             * If record definitions are not already defined then query the schema for them
             */
            if( !lazyLoaded )
            {
                // The record's class id is read through a cursor on row i+1; an id the dataset
                // cannot resolve aborts the whole load.
                DataObject c = typeTable.createCursor(i + 1, 0, this);
                recordId = c.getShort();
                
                TypeDescriptor schema = fileOwner.getClassById(recordId);
                if( schema == null )
                    throw new DataException( "Missing class info. Database does not match schema" );
                
                this.records[i].setSchema(schema);
                this.records[i].allocate();
            }
            else
            {
                recordId = 0;
            }

            // Column 1 of row i+1 gives the length handed to readInto before this record is
            // decoded.
            src.readInto( bits, typeTable.getIntAt(i + 1, (short)1) );

            /*
             * perform pre-read operations
             */
            this.onRecordLoaded(i);

            this.records[i].readData( bits );
            
	        /*
	         * If this record is a class record then process it
	         */
	        if (!lazyLoaded) {
	            // After the record with class id -24 is decoded, the owner reads its classes from
	            // it and the remaining records get their schemas in one pass. Every record before
	            // it must therefore resolve through fileOwner's existing classes.
	            if( recordId == -24 ) {
	                this.owner.readClasses(this.records[i]);
	                this.loadChildren(typeTable, i+1, topCount, fileOwner);
                    lazyLoaded = true;
	            }
	        }
          
            // A record with schema kind -15 is turned into the names list and its columns are
            // released; every other record is passed to onRecordRead.
            if (this.records[i].getSchema().getKind() == -15) {
               // a names record: column 0 holds end offsets into the characters of column 1
               ClusterData metaData = this.records[i];
               this.names = new ObjectList();
  
               // Each entry of oddets is an end offset into chars. For example, {3, 5} over the
               // characters abcde give the names abc and de. An offset below the previous one, or
               // past the character count, is rejected.
               int[] oddets = (int []) metaData.getValue(0);
               char[] chars = (char []) metaData.getValue(1);

               // If column 1 is null, names is left empty.
               if (chars != null) {
                   int len = 0;
                   int last = 0;
                   for (int odday : oddets) {
                       if (odday < last || odday > chars.length)
                           throw new DataException( "Data format error, name offset out of range" );
                       // len is assigned inside the expression so that last can move to this
                       // name's end.
                       this.names.add(new String(chars, last, (len = odday)-last));
                       last = len;
                   }
               }
               // Only the decoded strings in names are kept; release drops the record's column
               // arrays.
               metaData.release();
            } else {
                this.onRecordRead(i);     
            } 

      }
      

      /*
      ** Read the child index table.
      */
      if( staticVacancy ) {
          // The child table is described by the row after the record rows, row topCount+1. Its row
          // count fixes the number of child slots, which all start as null.
          src.readInto( bits, typeTable.getIntAt(topCount+1, (short)1));
          this.header.setSchema(TypeRegistry.subclusterType());
          this.header.allocate();
          this.header.readData( bits );
          this.children = new Cluster[this.header.getCount()];
      }
      // onLoad runs last, after every record and the child table have been read.
      this.onLoad();
    }

    /**
     * An empty slot yields a new Cluster from createChild, whose header is read from src only when
     * src is non-null. The result is not stored in children here; it joins the tree only through
     * attachChild. A filled slot returns its existing child and ignores src.
     */
    final Cluster getChild(short i, StreamSource src) throws DataException{
        if (this.children[i] == null) {
            Cluster self = this.createChild(i);
            if (src != null) {
                self.readHeader(this.owner, src);
            }
            return self;
        } else {
            return this.children[i];
        }
    }
    
    /**
     * Child i's start and end are columns 0 and 1 of header row i+1, so these need the child table
     * to have been read.
     */
    final int getStart(int i){ return this.header.getIntAt(i+1,(short)0);}
    final int getEnd(int i){ return this.header.getIntAt(i+1,(short)1);}
    
    /**
     * Scans the slots for a child whose start and end both match. If no pair matches, or the
     * cluster has no child table, it throws IllegalArgumentException.
     */
    final short findChild(int start, int end) throws IllegalArgumentException{
        for (short c = 0; c < (short)this.children.length; c++){
            if (getEnd(c) == end && getStart(c) == start){
                return c;
            }
        }
        throw new IllegalArgumentException();
    }
    
    /**
     * Returns the owner of this Cluster
     * @return the owner of this Cluster
     */
    final GeoDataset getOwner(){ return this.owner; }


    /**
     * Returns the parent of this Cluster
     * @return the parent of this Cluster
     */
    final Cluster getParent(){ return this.parent; }

    /**
     * A root returns 0 only while its baseOffset is 0, and -1 otherwise; any other node returns
     * the end value of its own slot in the parent's table.
     */
    final int getParentIndex() {
        if (this.parent == null) {
            if (this.baseOffset == 0) {
                return 0;
            }
            return -1;
        }
        return this.parent.getEnd(index);
    }
    
    /**
     * Returns the depth of this Cluster
     * @return the depth of this Cluster
     */
    final int getDepth(){ return this.depth; }


    /**
     * Returns the count of items stored in this Cluster
     * @return the count of items stored in this Cluster
     */
    final int getItemCount(){
        // The sum of each record's used column sizes is the weight ClusterCache adds to and
        // removes from its totalSize.
        int count = 0;
        for (int r = 0; r < this.records.length; r++){
            count += records[r].getTotalSize();
        }

        return count;
    }

    /**
     * Returns a reference to a specific child
     * @param index the index of the child to return
     * @return the specified child
     */
    final Cluster getChildAt(short index){ return this.children[index]; }


    /**
     * Returns the index of this Cluster in its parent
     * @return the index of this Cluster in its parent
     */
    final short getIndex(){ return this.index; }

    /**
     * Returns the number of children in this Cluster.
     * @return the number of children in this Cluster
     */
    final short getChildCount(){ return (short)this.children.length; }


    /**
     * Returns the first ClusterData matching the rave.geo object definition of
     * type, or null if none is found.
     * @param type the type kind to find
     * @return the first ClusterData matching the rave.geo object definition of type, or null if none is found
     */
    final ClusterData findRecord(short type){
        // Records with no schema are skipped, and the first match in record order is returned.
        for (int i = 0; i < records.length; i++){
            TypeDescriptor desc = records[i].getSchema();
            if (desc != null && desc.getKind() == type){
                return this.records[i];
            }
        }
        return null;
    }


    /**
     * Returns the start and end index range of the specified child.
     * @param i the index to the requested child.
     * @return the start and end range of the the specified child.
     */
    final int[] getRange(int i){
        // Returns an offset and a size, not an end. For example, with stride 4, baseOffset 10 and
        // three children, slot 1 gives {18, 16}.
        int size =  this.stride*((short)this.children.length+1);
        return new int[]{(i+1)*this.stride+this.baseOffset,size};
    }


    /**
     * Creates a new tree node at the specified location.
     * @param slot the location in this table to place the new child
     * @return the new tree node
     */
    Cluster createChild(short slot) {
        Cluster child = new Cluster(this.owner, this, slot);
        // The child's depth comes from the start column of its slot. Only when that equals this
        // cluster's depth do baseOffset and stride come from getRange; otherwise they keep the
        // values 0 and 1.
        child.depth = this.getStart(slot);
        if (child.depth == this.depth){
            int [] range = getRange(slot);
            child.baseOffset = range[0];
            child.stride = range[1];
        }
        return child;
    }


    /**
     * Detaches this Cluster's cache entry, if any.
     */
    final void clearEntry() {
        // The cache calls this on eviction or removal, so the cluster no longer holds a position
        // in the cache list.
        this.entry = null;
    }


    /**
     * Attaches a child node to this trie.
     * @param child the child to attach.
     * @param slot child slot index.
     * @param supercache super-cache to use, may be null.
     * @return true if the child was attached, false if not.
     */
    final boolean attachChild(Cluster child, int slot, ClusterCache supercache) {
        // Attaches only into an existing empty slot; an occupied or out-of-range slot returns
        // false.
        if ((slot < this.children.length) && (this.children[slot] == null)) {
            Cluster parent = child.parent;

            // The check uses the child's recorded parent, not this cluster. It passes when no
            // cache is given, when that parent is the root, or when that parent already has a
            // cache entry.
            if ((parent != null) &&
                ((parent.parent == null) || (parent.entry != null) || (supercache == null))) {
                this.children[slot] = child;
                if (supercache != null) {
                    // The new cache position is placed relative to this cluster's own entry; if
                    // that entry is null, the child goes to the end of the cache list.
                    child.entry = supercache.addEntry(child, this.entry);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Removes the given child from this Cluster, logging a warning if it
     * is not a child of this Cluster.
     * @param child The child to remove.
     */
    final void removeChild(Cluster child) {

        // Slots are compared by identity, and only the first matching slot is cleared, so
        // attachChild can fill it again.
        for (int i = 0; i < (short)this.children.length; i++) {
            if (this.children[i] == child) {
                this.children[i] = null;
                return;
            }
        }
        log.warning("removeChild: Cluster child not found");
    }


    /**
     * Returns a 64 bit key consisting of the offset key of this Cluster and a specified index appended
     * to the end.
     * @param index the index to append to the end of this Clusters key
     * @return a key consisting of the offset key of this Cluster and a specified index appended to the end
     */
    final long getKey(int index){ return (((long)this.baseOffset)<<32)|(((long)this.depth)<<22)|index; }

    /**
     * Name indexes are 1-based, so index 1 returns the first name decoded by readHeader.
     */
    final String getString(int index) { return (String)this.names.get(index-1); }
    
    /**
     * Keeps the low 22 bits, which sit below the depth field in getKey's layout; for example, a
     * key built with index 5 gives back 5.
     */
    static int getLocalIndex(long key) {
    	return (int)key & 0x3FFFFF;
    }
    

    // Called by readHeader() after the cluster header objects
    // have been read in.
    void onLoad()
	throws DataException
    {
    }
    
    // Called by readHeader() before a record's data is read.
    void onRecordLoaded(int record)
	throws DataException
    {
    }
    
    // Called by readHeader() after a single record has been loaded.
    void onRecordRead(int record)
	throws DataException
    {
    }
}
