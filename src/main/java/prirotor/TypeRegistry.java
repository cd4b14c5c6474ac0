/*
 * Keeps a static table of 25 built-in types, where table index i holds a TypeDescriptor with code
 * -(i+1). Each descriptor sits in a TileRef beside two numbers that sizeOf and indexOf read back.
 * initialize must run before any lookup: it creates the primitive entries, then gives composite
 * types such as string, the references and class info their members, drawn from earlier entries.
 * Lookups go by table index, by name or by negative code.
 */
package prirotor;

import prirotor.io.TileRef;

final class TypeRegistry { 
    
    private static TileRef[] types=new TileRef[25]; 
    /**
     * isTypeCode accepts codes strictly between this value and 0; after registration that is -1 to
     * -14, so string at -15 and all later codes are excluded.
     */
    private static short minCode=0;
    
    /**
     * Both stay 0 until registration, and typeByCode(0) returns null, so classIndexType and
     * subclusterType return null before initialize.
     */
    private static short classIndexCode=0;
    private static short subclusterCode=0;
    
    /**
     * The flag check runs inside a synchronized method, so concurrent callers register the types
     * only once.
     */
    static synchronized void initialize() {
        if (initialized) return;
    	registerTypes();
    	initialized=true;
    }
    
	private static boolean initialized=false;
    private static synchronized void registerTypes() {
    	types[0]=new TileRef(new TypeDescriptor("int",(short)-1),4,0);
    	types[1]=new TileRef(new TypeDescriptor("unsignedInt",(short)-2),4,1);
    	types[2]=new TileRef(new TypeDescriptor("short",(short)-3),2,2);
    	types[3]=new TileRef(new TypeDescriptor("unsignedShort",(short)-4),2,3);
    	types[4]=new TileRef(new TypeDescriptor("byte",(short)-5),1,4);
    	types[5]=new TileRef(new TypeDescriptor("unsignedByte",(short)-6),1,5);
    	types[6]=new TileRef(new TypeDescriptor("boolean",(short)-7),1,6);
    	types[7]=new TileRef(new TypeDescriptor("char8",(short)-8),1,5);
    	types[8]=new TileRef(new TypeDescriptor("char16",(short)-9),2,8);
    	types[9]=new TileRef(new TypeDescriptor("float",(short)-10),4,9);
    	types[10]=new TileRef(new TypeDescriptor("double",(short)-11),8,10);
    	types[11]=new TileRef(new TypeDescriptor("shortRef",(short)-12),4,1);
    	types[12]=new TileRef(new TypeDescriptor("complex",(short)-13),1,12);
    	types[13]=new TileRef(new TypeDescriptor("array",(short)-14),4,1);   
    	types[14]=new TileRef(new TypeDescriptor("string",(short)-15),4,1);
    	types[15]=new TileRef(new TypeDescriptor("typedShortRef",(short)-16),4,1);
    	types[16]=new TileRef(new TypeDescriptor("longRef",(short)-17),4,1);
    	types[17]=new TileRef(new TypeDescriptor("ClassIndex",(short)-18),4,1);
    	types[18]=new TileRef(new TypeDescriptor("SubclusterInfo",(short)-19),4,1);
    	
    	types[19]=new TileRef(new TypeDescriptor("Any",(short)-20),4,1);
    	types[20]=new TileRef(new TypeDescriptor("AttributeInfo",(short)-21),4,1);
    	types[21]=new TileRef(new TypeDescriptor("AttributeArray",(short)-22),4,1);
    	types[22]=new TileRef(new TypeDescriptor("StringArray",(short)-23),4,1);
    	types[23]=new TileRef(new TypeDescriptor("ClassInfo",(short)-24),4,1);
    	types[24]=new TileRef(new TypeDescriptor("sstring",(short)-25),4,1);
    	
    	minCode=(short)-15;    	    	
    
		// A string is an index array plus char16 values; each member's code matches the table
		// index passed to typeAt.
		TypeDescriptor stringType=types[14].tile;
		stringType.addMember(new AttributeDef("index",(short)13,typeAt(13),1,null));
		stringType.addMember(new AttributeDef("values",(short)8,typeAt(8),1,null));
		
		TypeDescriptor typedRefType=types[15].tile;
		typedRefType.addMember(new AttributeDef("classId",(short)2,typeAt(2),1,null));
		typedRefType.addMember(new AttributeDef("ref",(short)11,typeAt(11),1,null));
		
		TypeDescriptor longRefType=types[16].tile;
		longRefType.addMember(new AttributeDef("cluster",(short)1,typeAt(1),1,null));
		longRefType.addMember(new AttributeDef("classId",(short)2,typeAt(2),1,null));
		longRefType.addMember(new AttributeDef("ref",(short)11,typeAt(11),1,null));
		
		TypeDescriptor classIndexType=types[17].tile;
		classIndexCode=(short)-18;
		classIndexType.addMember(new AttributeDef("classId",(short)2,typeAt(2),1,null));
		classIndexType.addMember(new AttributeDef("size",(short)1,typeAt(1),1,null));
  		
		TypeDescriptor subclusterInfoType=types[18].tile;
		subclusterCode=(short)-19;
		subclusterInfoType.addMember(new AttributeDef("library",(short)1,typeAt(1),1,null));
		subclusterInfoType.addMember(new AttributeDef("position",(short)1,typeAt(1),1,null));
		
		TypeDescriptor AnyType=types[19].tile;
		AnyType.addMember(new AttributeDef("Any",(short)1,typeAt(1),1,null));
		
		// Each copyMembers source has its members added earlier in this method.
		TypeDescriptor attrInfoType=types[20].tile;
		attrInfoType.copyMembers("name",stringType);
		attrInfoType.addMember(new AttributeDef("classInfo",(short)2,typeAt(2),1,null));
		attrInfoType.addMember(new AttributeDef("layout",(short)5,typeAt(5),1,null));
		
		TypeDescriptor attrArrayType=types[21].tile;
		attrArrayType.addMember(new AttributeDef("index",(short)13,typeAt(13),1,null));
		attrArrayType.copyMembers("values",attrInfoType);
		
		TypeDescriptor strArrayType=types[22].tile;
		strArrayType.addMember(new AttributeDef("index",(short)13,typeAt(13),1,null));
		strArrayType.copyMembers("values",stringType);
		
		TypeDescriptor classInfoType=types[23].tile;
		classInfoType.copyMembers("name",stringType);
		classInfoType.addMember(new AttributeDef("parent",(short)2,typeAt(2),1,null));
		classInfoType.copyMembers("attributes",attrArrayType);
		classInfoType.copyMembers("enumStrings",strArrayType);
	}
    
    /**
     * Throws ArrayIndexOutOfBoundsException outside 0 to 24, and NullPointerException before
     * initialize fills the table.
     */
    static TypeDescriptor typeAt(int i) {
       return types[i].tile;
    }
    
    static TypeDescriptor classIndexType() {
        return typeByCode(classIndexCode);
    }
    
    static TypeDescriptor subclusterType() {
        return typeByCode(subclusterCode);
    }
    
    /**
     * Linear search by exact name; returns null when no entry matches.
     */
    static TypeDescriptor findType(String descr) {
       for (int i=0;i<types.length;i++) {
    	   if (types[i].tile.getName().equals(descr))
    		   return types[i].tile;
       }
       return null;
    }
    
    // built-in type codes are negative: -1 is the first entry
    static TypeDescriptor typeByCode(int code) {
        if (code>=0) return null;
        // Code -15 maps to index 14, string; codes below -25 fall outside the table.
        return types[-code-1].tile;
    }
    
    /**
     * sizeOf and indexOf read the two numbers stored beside each descriptor, indexed by table
     * position, not by type code.
     */
    static int sizeOf(int i) {
    	return types[i].row;
    }
    
    static int indexOf(int i) {
    	return types[i].column;
    }
    
    static boolean isTypeCode(short code) {
        return code<0 && code>minCode;
    }
}
