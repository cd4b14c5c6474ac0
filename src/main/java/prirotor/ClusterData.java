/*
 * Holds one record as column arrays, one per schema member, where offsets[c] counts the used
 * entries of column c and may be less than the array length. readData appends a decoded block to
 * every column and grows arrays through copyArray, so repeated reads add up. The setters and
 * append methods grow columns for writing. TypeRegistry.indexOf maps each member type to a
 * primitive array class, and the same case groups appear in readData, ensureCapacity and
 * copyArray, so they must stay matched. Row accessors take 1-based rows.
 */
package prirotor;

import prirotor.io.BitReader;
import prirotor.io.EncodingHeader;
import prirotor.io.IntArrayDecoder;

/**
 * ClusterData reads cluster data from a bit stream and holds it in memory in
 * primitive arrays (values[]), one array per column. Cluster uses ClusterData to
 * read and hold the data contained at the local cluster level and for contained
 * sub-clusters.
 */
public final class ClusterData {
    private Object [] values;
    private int [] offsets;
    private TypeDescriptor schema;



    // Initialize this ClusterData for the given Type
    public final void initialize(TypeDescriptor type){
        this.schema = type;
        this.values = new Object[type.memberArrayLength()];
        this.offsets = new int[type.memberArrayLength()];
    }

    /**
     * Needs a schema from setSchema first; it replaces any existing columns and resets every count
     * to 0.
     */
    public final void allocate(){
        this.values = new Object[this.schema.memberArrayLength()];
        this.offsets = new int[this.schema.memberArrayLength()];
    }

    final int getTotalSize(){
        int size = 0;
        for (short c = 0; c < getColumnCount(); c++)
            size += (TypeRegistry.sizeOf(TypeRegistry.indexOf(this.schema.getMember(c).getType())) * offsets[c]);
        return size;
    }
    /**
     * Reads data from the given stream and appends it to the column arrays.
     * @param src the block to read data from
     * @throws DataException
     */
    
    public final void readData(BitReader src) throws DataException{
        
        try{
            int initialOffset;
            int len = 0;
            // The leading variable-length value is read only to move past it.
            src.readUnsignedVlc(1);
            // len is reset to 0 for each member, so a column whose decoder returns null keeps its
            // count.
            for (short member = 0; member < this.values.length; member++, len = 0){
                switch(TypeRegistry.indexOf(this.schema.getMember(member).getType())){
                case 1 :
                case 0 :
                case 11    :
                    // Each integer case decodes the block at its bit width and writes it starting
                    // at the column's current count, copying an existing array to exactly that
                    // count plus the new length.
                    int [] intArray = IntArrayDecoder.decodeArray(src, 32);
                    if (intArray == null) break;
                    len = intArray.length;
                    initialOffset = offsets[member];
                    // For example, with 3 entries held and 2 decoded, the array is copied to
                    // length 5 and the new values fill positions 3 and 4.
                    if (values[member] == null) values[member] = new int[len];
                    else values[member] = copyArray(values[member],len+initialOffset,0);
                    System.arraycopy(intArray,0,values[member],initialOffset,len);
                    break;
                case 2 :
                case 3 :
                    intArray = IntArrayDecoder.decodeArray(src, 16);
                    if (intArray == null) break;
                    len = intArray.length;
                    initialOffset = offsets[member];
                    if (values[member] == null) values[member] = new short[len];
                    else values[member] = copyArray(values[member],len+initialOffset,2);
                    short [] shortArray = (short [])values[member];
                    for (int i = 0; i < len; i++)
                        shortArray[i+initialOffset] = (short)intArray[i];
                    break;
                case 4 :
                case 5 :
                case 7 :
                    intArray = IntArrayDecoder.decodeArray(src, 8);
                    if (intArray == null) break;
                    len = intArray.length;
                    initialOffset = offsets[member];
                    if (values[member] == null) values[member] = new byte[len];
                    else values[member] = copyArray(values[member],len+initialOffset,4);
                    byte [] byteArray = (byte [])values[member];
                    for (int i = 0; i < len; i++)
                        byteArray[i+initialOffset] = (byte)intArray[i];
                    break;
                case 6 :
                    intArray = IntArrayDecoder.decodeArray(src, 8);
                    if (intArray == null) break;
                    len = intArray.length;
                    initialOffset = offsets[member];
                    if (values[member] == null) values[member] = new boolean[len];
                    else values[member] = copyArray(values[member],len+initialOffset,6);
                    boolean [] booleanArray = (boolean [])values[member];
                    // Any nonzero decoded value becomes true.
                    for (int i = 0; i < len; i++)
                        booleanArray[i+initialOffset] = (intArray[i] != 0);
                    break;
                case 8 :
                    intArray = IntArrayDecoder.decodeArray(src, 16);
                    if (intArray == null) break;
                    len = intArray.length;
                    initialOffset = offsets[member];
                    if (values[member] == null) values[member] = new char[len];
                    else values[member] = copyArray(values[member],len+initialOffset,8);
                    char [] charArray = (char [])values[member];
                    for (int i = 0; i < len; i++)
                        charArray[i+initialOffset] = (char)intArray[i];
                    break;
                case 9 :
                    len = readFloats(src, member);
                    break;
                case 10 :
                    // Doubles do not go through IntArrayDecoder: a count comes first, then an
                    // encoding header, then raw bytes.
                    len = src.readUnsignedVlc(8);
                    if (len == 0) break;
                    initialOffset = offsets[member];
                    // A negative count, or one whose sum with the current count overflows int,
                    // raises an Error that is turned into DataException below.
                    if (len < 0 || len + initialOffset < 0)
                        throw new Error("Invalid array length");
                    if (values[member] == null)
                        values[member] = new double[len];
                    else
                        values[member] = copyArray(values[member], len+initialOffset, 10);
                    
                    EncodingHeader head = new EncodingHeader(src);
                    
                    double [] doubleArray = (double [])values[member];
                        if (head.getType() == 4){
                            // little-endian 64-bit IEEE values
                            for (int i = 0; i < len; i++){
                                // The bytes are joined least significant first. For example, six
                                // 0x00 bytes followed by 0xF0 and 0x3F build 0x3FF0000000000000,
                                // which is 1.0.
                                doubleArray[i+initialOffset] = Double.longBitsToDouble((long)(
                                    src.readBits(8)
                                    + ((long)src.readBits(8) << 8)
                                    + ((long)src.readBits(8) << 16)
                                    + ((long)src.readBits(8) << 24)
                                    + ((long)src.readBits(8) << 32)
                                    + ((long)src.readBits(8) << 40)
                                    + ((long)src.readBits(8) << 48)
                                    + ((long)src.readBits(8) << 56)
                                    ));
                            }
                        } else {
                            throw new Error("Unsupported encoding");
                        }

                    break;
                default :
                    throw new Error("Unknown primitive type found when reading data.");
                }
                // Type 13 values are read relative to the last value already held
                if (offsets[member] > 0 && this.schema.getMember(member).getType() == 13){
                  final int start = offsets[member];
                  final int end = start + len;
                  if (start > 0)
                      for (int i = start; i < end; i++){
                          ((int[])values[member])[i] += ((int[])values[member])[start-1];
                      }
                }
                // The new count is the old count plus the decoded length; a column that still has
                // no array ends with a count of 0.
                if (values[member] != null) len += offsets[member];
                offsets[member] = len;
            }
        } catch (Error e){
            // Any Error raised during decoding, including ones from the decoders, reaches the
            // caller as DataException.
            throw new DataException("Data format error, " + e);
        }
    }

    final int getOffset( int columnIndex ) {
        return this.offsets[columnIndex];
    }


    /**
     * returns the number of columns in the data set
     * @return the number of columns in the data set
     */
    public final int getColumnCount(){
        if (this.values == null)
            return 0;
        return this.values.length;
    }

    /**
     * returns the number of rows in the data set (the count of column 0)
     * @return the number of rows in the data set
     */
    public final int getCount(){
        // The row count is column 0's used count, so it is 0 before any read.
        return offsets[0];
    }

    /**
     * returns a object array of the specified column
     * @param column the requested column
     * @return an object array with the requested data
     */
    public final Object getValue(int column){
        return values[column];
    }


    /**
     * returns a DataObject cursor set to the correct cursor position
     * @param row the initial row for the cursor
     * @param column the initial column for the cursor
     * @param parent the cluster containing the data
     * @return the new data cursor
     */
    public final DataObject createCursor(int row, int column, Cluster parent){
        // The 1-based row is turned into a 0-based cursor position here.
        return new DataObject(this, parent, (short)column, (row-1), (short)1, null);
    }

    /**
     * returns the value in the specified member at the specified row
     * @param row the requested row
     * @param column the requested column
     * @return the value in the specified member at the specified row
     */
    final int getIntAt(int row, short column){ return ((int[])this.values[column])[row-1]; }

    /**
     * returns the value in the specified member at the specified row
     * @param row the requested row
     * @param column the requested column
     * @return the value in the specified member at the specified row
     */
    final short getShortAt(int row, short column){ return ((short[])this.values[column])[row-1]; }

    /**
     * returns the value in column 4 at the specified row
     * @param row the requested row
     * @return the value in column 4 at the specified row
     */
    final byte getByteAt(int row){ return ((byte[])values[4])[row-1]; }


    /**
     * Only values is dropped, while offsets and schema stay, so getColumnCount returns 0 even
     * though the counts remain.
     */
    public final void release(){ this.values = null; }
    
    /**
     * Float columns arrive as 32-bit integer patterns and are reinterpreted bit for bit; the
     * returned length lets readData update the count.
     */
    private int readFloats(BitReader src, int member) {
        int [] intArray = IntArrayDecoder.decodeArray(src, 32);
        if (intArray == null) return 0;
        int len = intArray.length;
        int initialOffset = offsets[member];
        if (values[member] == null)
            values[member] = new float[len];
        else
            values[member] = copyArray(values[member], len+initialOffset, 9);
        
        float [] floatArray = (float [])values[member];
        for (int i = 0; i < len; i++)
            floatArray[i+initialOffset] = Float.intBitsToFloat(intArray[i]);
        return intArray.length;
    }

    public final void setSchema(TypeDescriptor descriptor){ this.schema = descriptor; }

    public final TypeDescriptor getSchema() { return this.schema; }

    final Object getRawArray(int arrayIndex){ return values[arrayIndex]; }

    

    /**
     * A null column gets an array of exactly len. An existing array is copied to len only when len
     * exceeds both its used count and its length, so it never shrinks.
     */
    final void ensureCapacity(int column, int len){
        int dataType = TypeRegistry.indexOf(this.schema.getMember((short)column).getType());
        
        if (values[column] == null){
            switch (dataType){
            case 0 :
            case 1 :
            case 11:
            case 13:
                values[column] = new int[len];
                break;
            case 2 :
            case 3 :
                values[column] = new short[len];
                break;
            case 4 :
            case 5 :
            case 7 :
                values[column] = new byte[len];
                break;
            case 6 :
                values[column] = new boolean[len];
                break;
            case 8 :
                values[column] = new char[len];
                break;
            case 9 :
                values[column] = new float[len];
                break;
            case 10:
                values[column] = new double[len];
            }
        } else
            if (len > offsets[column] && len > getArrayLength(values[column]))
                values[column] = copyArray(values[column], len, dataType);
    }

    /**
     * ensures that every column can hold at least num entries, unless the
     * first column already holds that many
     * @param num the required capacity
     */
    final void ensureCount(int num){
        // Returns early when column 0 already holds num entries, without checking the other
        // columns.
        if (offsets[0] >= num)
            return;
        for (short c = 0; c < getColumnCount(); c++){
            ensureCapacity(c,num);
            // After a type-13 member, the members counted by the next member's value type are
            // passed over and keep their current capacity.
            if (this.schema.getMember(c).getType() == 13){
                // skip the members of the following struct
                c += (short)((this.schema.getMember((short)(c+1)).getValue().memberCount()));
            }
        }
    }

    /**
     * sets the column count of the specified column
     * @param member the column to set the length of
     * @param len the length to set the column too
     */
    public final void setCount(int member, int len){
        // The array is grown only when it is too short; the count is set even when it is smaller,
        // so shrinking keeps the old array.
        if (values[member] == null || getArrayLength(values[member]) < len){
            ensureCapacity(member, len);
        }
        offsets[member] = len;
    }

    /**
     * sets the column count of all columns to the specified value
     * @param len the length to set all columns too
     */
    public final void setLength(int len){
        int initialOffset;
        if (len == 0 && values[0] == null)
            return;
        for (short member = 0; member < getColumnCount(); member++){
            initialOffset = offsets[member];
            setCount(member,len);
            if (schema.getMember(member).getType() == 13){
                // new entries repeat the last value; the following struct's members are skipped
                int last = initialOffset == 0 ? 0 : ((int[])values[member])[initialOffset-1];
                int [] array = (int [])values[member];
                while (initialOffset < len){
                    array[initialOffset++] = last;
                }
                member += this.schema.getMember((short)(member+1)).getValue().memberCount();
            }
        }
    }

    /**
     * appends one entry to the specified column, growing its array if needed
     * @param member the column to append to
     */
    final void append(int member){
        // A full column grows by half plus 4; for example, 10 entries in a 10-slot array grow to
        // 11*3/2+4 = 20 slots.
        int len = offsets[member]+1;
        if (values[member] == null || getArrayLength(values[member]) < len){
            ensureCapacity(member, len*3/2+4);
        }
        offsets[member] = len;
    }

    /**
     * appends one entry to all columns
     */
    final void growAll(){
        int initialOffset;

        for (int member = 0; member < getColumnCount(); member++){
            initialOffset = offsets[member];
            append(member);
            if (schema.getMember((short)member).getType() == 13){
                // new entries repeat the last value; the following struct's members are skipped
                int last = initialOffset == 0 ? 0 : ((int[])values[member])[initialOffset-1];
                int [] array = (int [])values[member];
                int end = offsets[member];
                while (initialOffset < end){
                    array[initialOffset++] = last;
                }
                member += this.schema.getMember((short)(member+1)).getValue().memberCount();
            }
        }
    }

    /**
     * Writes the most recently added entry, so the column's count must be at least 1.
     */
    final void setLast(int column, int value){
        ((int[])values[column])[offsets[column]-1] = value;
    }

    final void setLastFlag(int column, boolean value){
        ((boolean[])values[column])[offsets[column]-1] = value;
    }

    /**
     * Returns -1 for anything that is not one of the listed primitive arrays, including null.
     */
    private static int getArrayLength(Object theArray){
        if (theArray instanceof int []) return ((int [])theArray).length;
        if (theArray instanceof char []) return ((char [])theArray).length;
        if (theArray instanceof boolean []) return ((boolean [])theArray).length;
        if (theArray instanceof short []) return ((short [])theArray).length;
        if (theArray instanceof byte []) return ((byte [])theArray).length;
        if (theArray instanceof long []) return ((long [])theArray).length;
        if (theArray instanceof float []) return ((float [])theArray).length;
        if (theArray instanceof double []) return ((double [])theArray).length;
            
        System.out.println("Error determining primitive type in ClassTable.getArrayLength()");
        return -1;
    }

    /**
     * Makes an array of exactly len and copies min(old length, len) entries, so a smaller len
     * truncates.
     */
    private static final Object copyArray(Object src, int len, int type){
        Object dst = null;
        int copyLen = 0;

        switch(type){
        case 0 :
        case 1 :
        case 11    :
        case 13    :
            copyLen = ((int[])src).length;
            dst = new int[len];
            break;
        case 2 :
        case 3 :
            copyLen = ((short[])src).length;
            dst = new short[len];
            break;
        case 4 :
        case 5 :
        case 7 :
            copyLen = ((byte[])src).length;
            dst = new byte[len];
            break;
        case 6 :
            copyLen = ((boolean[])src).length;
            dst = new boolean[len];
            break;
        case 8 :
            copyLen = ((char[])src).length;
            dst = new char[len];
            break;
        case 9 :
            copyLen = ((float[])src).length;
            dst = new float[len];
            break;
        case 10:
            copyLen = ((double[])src).length;
            dst = new double[len];
        }
        System.arraycopy(src, 0, dst, 0, (copyLen > len ? len : copyLen) );
        return dst;
    }
}
