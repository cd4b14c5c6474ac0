/*
 * Reads one element of column-style storage: `frame` holds one array per schema member, fetched
 * with `getValue(member)`, and `index` picks the element within that array. A variable-length
 * member stores cumulative end positions in an int array. Element i covers positions
 * `offsets[i-1]` up to `offsets[i]`, or from 0 when i is 0. The items themselves sit in the member
 * at `offset + 1`. Navigation methods either build a new DataObject or re-point a caller-supplied
 * one through `init`, which avoids allocation in loops. Each typed getter casts the member's
 * array, so asking for the wrong type throws ClassCastException.
 */
package prirotor;

import com.mivalor.debug.Logger;

/**
 *
 * A DataObject object represents a component in a Data object.
 * As such, most of its methods are typed and provide the actual data.
 */

public class DataObject {

    private static final Logger log = Logger.get("DataObject");
    
	private ClusterData			frame;
	private Cluster				store;
	protected TypeRef			ownerRef;
	/**
	 * Position of the member inside the schema of `frame`; getters add a relative member number to
	 * it.
	 */
	private short				offset;
	/**
	 * Nesting level below the frame's schema; `getType` descends this many levels, and each child
	 * step adds one.
	 */
	private short				depth;
	protected int				index;



	/**
     * Initializes the DataObject.
	 */
	public DataObject() {
	}

	DataObject(ClusterData d, Cluster s, short o, int i, short depth, TypeRef ownerRef) {
		frame = d;
		store = s;
		this.ownerRef = ownerRef;
		offset = o;
		this.depth = depth;
		index = i;
	}

	/**
	 * Re-points an existing object with the same assignments as the package constructor, so one
	 * instance can be reused while walking many elements.
	 */
	final void init(ClusterData d, Cluster s, short o, int i, short depth, TypeRef ownerRef) {
		frame = d;
		store = s;
		this.ownerRef = ownerRef;
		offset = o;
		this.depth = depth;
		index = i;
	}

	final void copyFrom(DataObject obj) {
		init(obj.frame, obj.store, obj.offset, obj.index, obj.depth, obj.ownerRef);
	}

	/**
	 * Returns the type descriptor for this DataObject
	 */
	public final TypeDescriptor getType() {
		// At depth 0 the frame's own schema applies. Otherwise the walk starts at the member's
		// value type and follows member 0 from that member's count up to depth. For example, a
		// count of 1 and a depth of 3 descend twice.
		if (depth == 0) {
			return frame.getSchema();
		} else {
			TypeDescriptor fieldType = frame.getSchema().getMember(offset).getValue();
			for (int ii = frame.getSchema().getMember(offset).getCount(); ii < depth; ii++)
				fieldType = fieldType.getMember((short) 0).getValue();
			return fieldType;

		}
	}

	public final int getInt() throws ClassCastException {
		return ((int[]) frame.getValue(offset))[index];
	}

	public final int getIntAt(short o) throws ClassCastException {
		return ((int[]) frame.getValue(offset + o))[index];
	}

	final void setInt(int v) {
		((int[]) frame.getValue(offset))[index] = v;
	}

	/**
	 * Returns the short at this DataObject.
	 */
	public final short getShort() throws ClassCastException {
		return (((short[]) frame.getValue(offset)))[index];
	}

	public final short getShortAt(short o) throws ClassCastException {
		return (((short[]) frame.getValue(offset + o)))[index];
	}

	/**
	 * Returns the byte at this DataObject.
	 */
	public final byte getByte() throws ClassCastException {
		return (((byte[]) frame.getValue(offset)))[index];
	}

	public final byte getByteAt(short o) throws ClassCastException {
		return (((byte[]) frame.getValue(offset + o)))[index];
	}

	public final boolean getBooleanAt(short o) throws ClassCastException {
		return (((boolean[]) frame.getValue(offset + o)))[index];
	}

	final void setBoolean(boolean v) {
		((boolean[]) frame.getValue(offset))[index] = v;
	}

	public final float getFloatAt(short o) throws ClassCastException {
		return (((float[]) frame.getValue(offset + o)))[index];
	}

	public final double getDoubleAt(short o) throws ClassCastException {
		return (((double[]) frame.getValue(offset + o)))[index];
	}

	/**
	 * Length is the distance between consecutive end positions. With offsets {3,5,9}, index 2
	 * gives 9-5=4 and index 0 gives 3.
	 */
	public final int getLength() throws ClassCastException {
		int[] offsets = (int[]) frame.getValue(offset);
		if (index == 0)
			return offsets[index];
		else
			return (offsets[index] - offsets[index - 1]);

	}

	final int getLengthFrom(int o) {
		int[] offsets = (int[]) frame.getValue((short) (offset + o));
		if (index == 0)
			return offsets[index];
		else
			return (offsets[index] - offsets[index - 1]);

	}

	/**
	 * `i` is relative to this element's range, so the start of the range is added. With offsets
	 * {3,5}, index 1 and i=2, the child index is 2+3=5 in the member at `offset + 1`, one level
	 * deeper.
	 */
	public final DataObject getChild(int i) throws ClassCastException {
		int idx = i;
		int[] offsets = (int[]) frame.getValue(offset);
		if (index != 0)
			idx += offsets[index - 1];
		return new DataObject(frame, store, (short) (offset + 1), idx, (short) (depth + 1), ownerRef);
	}

	final DataObject getChildInto(int i, DataObject ro) {
		int idx = i;
		int[] offsets = (int[]) frame.getValue(offset);
		if (index != 0)
			idx += offsets[index - 1];
		ro.init(frame, store, (short) (offset + 1), idx, (short) (depth + 1), ownerRef);
		return ro;
	}

	final void shiftValues(int numShift) {
		// Changes the length of this element to 'numShift' and adjusts the
		// offsets of the nested members and of the following elements.

		// Get the Data.
		int baseIndex;
		ClusterData d = frame;
		int memberCount = d.getSchema().getElementSize(offset);

		// Difference between the wanted and the current length. A length of 4 and numShift 6 give
		// 2, which is added to the count of each nested member.
		int shiftLength = numShift - getLength();
		int[] idxVal;

		// First recalculate the offsets
		for (int idx = offset + 1; idx <= (offset + memberCount); idx++) {
			d.setCount(idx, d.getOffset(idx) + shiftLength);
			// If there are arrays, we shift them.
			if (d.getSchema().getMember((short) idx).getType() == 13) {

				idxVal = (int[]) d.getValue(idx);
				int ii;
				int numElements = d.getOffset(idx);
				int shiftedValue = 0;

				if (numElements > shiftLength)
					shiftedValue = idxVal[numElements - 1 - shiftLength];

				for (ii = 0; ii < shiftLength; ii++)
					idxVal[numElements - ii - 1] = shiftedValue;

				// Jump over the sub-sub-components
				idx += d.getSchema().getElementSize((short) idx);
			}
		}
		// Now move the value
		idxVal = (int[]) d.getValue(offset);
		// The end position of this element moves by the shift, then the loop below copies it into
		// the following slots up to the member's count.
		idxVal[index] += shiftLength;

		// Fill with the last value.
		for (baseIndex = index + 1; baseIndex < d.getOffset(offset); baseIndex++)
			idxVal[baseIndex] = idxVal[index];
	}

	/**
	 * When the member's type code is not 13, the int is a key resolved through `store.getString`.
	 * Otherwise it is an end position into the char array of the next member. For example, val
	 * {3,5} at index 1 yields the chars from 3 of length 2.
	 */
	public final String getString() throws ClassCastException {
		int val[] = (int[]) frame.getValue(offset);
		if (frame.getSchema().getMember(offset).getType() != 13) {
			return store.getString(val[index]);
		} else {
			int baseIndex;
			int length;

			if (index == 0)
				baseIndex = 0;
			else
				baseIndex = val[index - 1];

			length = val[index] - baseIndex;

			if (length > 0) {
				char[] sVal = (char[]) frame.getValue(offset + 1);
				return (new String(sVal, baseIndex, length));
			} else {
				// An empty range returns "" without reading the char array.
				return "";
			}
		}
	}

	/**
	 * Same two ways as `getString`, for member `o`. Here the choice depends on whether
	 * `getMemberType(o)` has kind -25.
	 */
	public final String getStringAt(short o) throws ClassCastException {
		int val[] = (int[]) frame.getValue(offset + o);
		if (frame.getSchema().getMemberType(o).getKind() == -25) {
			return store.getString(val[index]);
		} else {
			int baseIndex;
			int length;

			if (index == 0)
				baseIndex = 0;
			else
				baseIndex = val[index - 1];

			length = val[index] - baseIndex;

			if (length > 0) {
				char[] sVal = (char[]) frame.getValue(offset + 1 + o);
				return (new String(sVal, baseIndex, length));
			} else {
				return "";
			}
		}
	}

	/**
	 * Returns the items array of the next member and writes this element's start into
	 * `retBase[0]`, so the caller can index the shared array directly.
	 */
	final int[] getOffsetArray(int[] retBase) {
		int val[] = (int[]) frame.getValue(offset);
		int baseIndex;

		if (index == 0)
			baseIndex = 0;
		else
			baseIndex = val[index - 1];

		retBase[0] = baseIndex;
		return ((int[]) frame.getValue(offset + 1 + 0));
	}

	public final int getStart() throws ClassCastException {
		int val[] = (int[]) frame.getValue(offset);
		int baseIndex;

		if (index == 0)
			baseIndex = 0;
		else
			baseIndex = val[index - 1];
		return baseIndex;

	}

	/**
	 * Start of this element's range in member `offset + o`: 0 for the first element, otherwise the
	 * previous end position.
	 */
	final int getStartAt(int o) {
		int val[] = (int[]) frame.getValue((short) (offset + o));
		int baseIndex;

		if (index == 0)
			baseIndex = 0;
		else
			baseIndex = val[index - 1];
		return baseIndex;

	}

	public final Object getRef() throws ClassCastException {
		return getRefAt((short) 0);
	}

	/**
	 * Returns the raw array of the member after `o` without a cast; the caller decides its type.
	 */
	public final Object getRefAt(short o) throws ClassCastException {
		return frame.getValue(offset + 1 + o);
	}

	final boolean[] getBooleanArray(int[] retBase) {
		int val[] = (int[]) frame.getValue(offset);
		int baseIndex;

		if (index == 0)
			baseIndex = 0;
		else
			baseIndex = val[index - 1];

		retBase[0] = baseIndex;
		// The array comes from two members past this one, and the start of the range goes into
		// `retBase[0]`.
		return ((boolean[]) frame.getValue(offset + 1 + 1));
	}

	public final String getFieldName() throws ClassCastException {
		// The short stored here serves as an index into the type's name list.
		return (getType().getNameAt(getShort()));
	}

	final boolean hasFrame() {
		return (frame != null);
	}

	final Cluster getStore() {
		return (store);
	}

	/**
	 * The int here is an element count; zero gives null. Otherwise the record for the member
	 * schema's kind is looked up in the store. The result points at index `numElements - 1` at
	 * depth 0 with no ownerRef.
	 */
	public final DataObject getFirstElement() {
		int numElements = getInt();

		if (numElements == 0) {
			return (null);
		} else {
			TypeDescriptor td = frame.getSchema().getMember(offset).getSchema();
			ClusterData cpt = store.findRecord(td.getKind());
			return new DataObject(cpt, store, (short) 0, (numElements - 1), (short) 0, null);
		}
	}

	public final DataObject getFieldElement(short idx) {
		int numElements = getIntAt(idx);

		if (numElements == 0) {
			return (null);
		} else {
			TypeDescriptor td = frame.getSchema().getMember((short) (offset + idx)).getSchema();
			ClusterData cpt = store.findRecord(td.getKind());
			return new DataObject(cpt, store, (short) 0, (numElements - 1), (short) 0, null);
		}
	}

	final DataObject getFirstElementInto(DataObject ro) {
		int numElements = getInt();
		if (numElements == 0) {
			return (null);
		} else {
			TypeDescriptor td = frame.getSchema().getMember(offset).getSchema();
			ClusterData cpt = store.findRecord(td.getKind());
			ro.init(cpt, store, (short) 0, (numElements - 1), (short) 0, null);
			return ro;
		}
	}

	final DataObject getFieldElementInto(DataObject ro) {
		int numElements = getInt();

		if (numElements == 0) {
			return (null);
		} else {
			TypeDescriptor td = frame.getSchema().getMember((short) (offset + 0)).getSchema();
			ClusterData cpt = store.findRecord(td.getKind());
			ro.init(cpt, store, (short) 0, (numElements - 1), (short) 0, null);
			return (ro);
		}
	}

	public final DataObject getIndexed(int i) {
		DataObject res = null;
		// Member 0 goes one level deeper; any other member restarts at depth 1.
		res= new DataObject(frame, store, (short) (offset + i), index, (i == 0 ? (short) (depth + 1) : (short) 1), ownerRef);
		return res;
	}

	final DataObject getInto(DataObject it) {
		it.init(frame, store, (short) (offset + 0), index, (short) (depth + 1), ownerRef);
		return (it);
	}

	/**
	 * `findMemberIndex` throws IllegalArgumentException itself for an unknown name.
	 */
	public final DataObject getField(String propName) throws IllegalArgumentException {
		TypeDescriptor type = getType();
		short index = type.findMemberIndex(propName);
		if (index != Short.MAX_VALUE) {
			return getIndexed(index);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public final boolean isNull() {
		return ((frame == null));
	}

	public final long getLong() {
		// Keys in the store are read at `index + 1`.
		return (store.getKey(index + 1));
	}

}
