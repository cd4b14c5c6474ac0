/*
 * Describes a type as an ordered array of AttributeDef members plus a list of names read back by
 * short index. A null member array means the type is unset. In that case `memberCount` still
 * reports 1, while `memberArrayLength` reports 0. Members are built with `addMember`,
 * `copyMembers`, `addPointer` and `inheritFrom`. Queries such as `isArrayType`, `getElementSize`
 * and `nextMemberIndex` read the member at position 0 and the one after it to find nested layouts.
 */
package prirotor;

import prirotor.config.ObjectList;

public class TypeDescriptor {

	private AttributeDef[]			fields				= null;
	private final ObjectList				names				= new ObjectList();

	private final String				name;
	private final short					kind;
	private TypeDescriptor				superType;					// Super class

	private short						slot;
	/**
	 * Starts at Short.MAX_VALUE until `setFieldOffset` is called.
	 */
	private short						fieldOffset			= Short.MAX_VALUE;
	private short						depth;


	

	TypeDescriptor(String aName, short aKind) {
		name = aName;
		kind = aKind;
		superType = null;
		slot = 0;
		depth = 0;
	}

	/**
	 * Each call copies the whole array into one that is one longer, so adding n members copies on
	 * the order of n² entries.
	 */
	final void addMember(AttributeDef def) {
		AttributeDef[] newFields;
		if (fields == null) {
			newFields = new AttributeDef[1];
		} else {
			newFields = new AttributeDef[fields.length + 1];
			System.arraycopy(fields, 0, newFields, 0, fields.length);
		}
		newFields[newFields.length - 1] = def;
		fields = newFields;
	}

	final void copyMembers(String aName, TypeDescriptor base) {
		AttributeDef roots;

		// An unset base becomes a single member whose value is the base itself. Its type code is 1
		// when the base kind is -25, else the base's own type code.
		if (base.isUnset()) {
			roots = new AttributeDef(aName, (base.getKind() == -25) ? (short) 1 : base.getTypeCode(), base, 1, (TypeDescriptor) null);
			addMember(roots);
		} else {
			// A base that has members is copied as follows: its first member is renamed to
			// `aName`, and the rest are added with empty names and a count one higher.
			roots = base.fields[0];
			short newType = roots.getType();
			addMember(new AttributeDef(aName, newType, base, 1, roots.getSchema()));
			for (short ii = 1; ii < base.memberCount(); ii++) {
				AttributeDef idx = base.fields[ii];
				newType = idx.getType();
				addMember(new AttributeDef("", newType, (TypeDescriptor) idx.getValue(), idx.getCount() + 1, idx.getSchema()));
			}
		}
	}

	final void addPointer(String aName, TypeDescriptor target) {
		addMember(new AttributeDef(aName, (short) 11, TypeRegistry.typeAt(11), 1, target));
	}

	final short memberCount() {
		return ((short) ((fields == null) ? 1 : fields.length));
	}

	final int memberArrayLength() {
		if (fields == null)
			return 0;
		else
			return (fields.length);
	}

	public final boolean isUnset() {
		return (fields == null);
	}

	public final boolean isSubtypeOf(short typeCode) {
		return ((getKind() == typeCode) || ((getSuperType() != null) && getSuperType().isSubtypeOf(typeCode)));
	}

	public final String getName() {
		return name;
	}

	public final short getKind() {
		return kind;
	}

	/**
	 * A registered kind k maps to -(k+1), so kind -5 gives 4. Any other kind gives 12.
	 */
	public final short getTypeCode() {
		if (TypeRegistry.isTypeCode(getKind()))
			return ((short) -(getKind() + 1));
		else
			return 12;
	}

	public final short getSlot() {
		return slot;
	}

	public final short getFieldOffset() {
		return fieldOffset;
	}

	final void setSlot(short value) {
		slot = value;
	}

	final short getDepth() {
		return depth;
	}

	final void setFieldOffset(short value) {
		fieldOffset = value;
	}

	final void setDepth(short value) {
		depth = value;
	}

	public final TypeDescriptor getSuperType() {
		return superType;
	}

	/**
	 * Appends every member of `s` after the members already present, then records `s` as the super
	 * type used by `isSubtypeOf`.
	 */
	final void inheritFrom(TypeDescriptor s) {
		for (short ii = 0; ii < s.memberArrayLength(); ii++)
			addMember(s.fields[ii]);
		superType = s;
	}

	final AttributeDef getMember(short field) {
		return fields[field];
	}

	/**
	 * Follows member 0's value type until an array type is reached, then counts the members of
	 * that type's item type.
	 */
	final int getElementSize(short base) {
		TypeDescriptor schema = fields[base].getValue();
		while (schema.isArrayType() == false)
			schema = schema.fields[0].getValue();
		schema = schema.fields[1].getValue();
		return schema.memberCount();
	}

	/**
	 * A non-default member is skipped together with the members of its value type. Field 2 whose
	 * value has 3 members gives 5, and a result past the end gives Short.MAX_VALUE. Any exception,
	 * such as a bad index, becomes IllegalArgumentException.
	 */
	public final short nextMemberIndex(short field) throws IllegalArgumentException {
		short newField;

		try {
			if (fields[field].isNonDefault()) {
				newField = (short) (field + fields[field].getValue().memberCount());
			} else {
				newField = (short) (field + 1);
			}
			if (newField < memberCount()) {
				return newField;
			} else {
				return Short.MAX_VALUE;
			}
		} catch (Exception e) {
			throw new IllegalArgumentException();
		}
	}

	public final short findMemberIndex(String fieldName) throws IllegalArgumentException {
		// Linear scan, so the first member with a matching name wins when names repeat.
		for (short ii = 0; ii < memberArrayLength(); ii++) {
			if (fields[ii].getName().equals(fieldName))
				return ii;
		}

		throw new IllegalArgumentException(fieldName);

	}

	public final boolean isArrayType() {
		if (fields != null) {
			AttributeDef root = fields[0];

			// Array type means member 0 has type code 13 and is not non-default.
			if ((root.getType() == 13) && (root.isNonDefault() == false)) {
				return (true);
			} else {
				return (false);
			}
		} else {
			return (false);
		}
	}

	public final boolean isClassType() {
		// A class type additionally needs member 1 with type code 8. With fewer than two members,
		// the kind -25 alone decides.
		if ((fields != null) && (fields.length > 1)) {
			AttributeDef root = fields[0];
			AttributeDef class_type = fields[1];

			if ((root.getType() == 13) && (root.isNonDefault() == false) && (class_type.getType() == 8)) {
				return (true);
			} else {
				return (false);
			}
		} else {
			return (getKind() == -25);
		}
	}

	final void addName(String newName) {
		names.add(newName);
	}

	public final int getNameCount() {
		return names.size();
	}

	public final String getNameAt(short enumId) {
		return (String) names.get(enumId);
	}

	public final boolean hasNames() {
		return (names.size() != 0);
	}

	public final short getBaseIndex() {
		return ((short) 0);
	}

	public final TypeDescriptor getArrayItemType() throws DataException {
		if (isArrayType()) {
			return fields[1].getValue();
		} else {
			throw new DataException("getArrayItemClass() on a non array object");
		}
	}

	public final TypeDescriptor getMemberType(short field) throws IndexOutOfBoundsException {
		try {
			return fields[field].getValue();
		} catch (Exception e) {
			throw new IndexOutOfBoundsException();
		}
	}

	public final TypeDescriptor getFieldType(short field) throws IndexOutOfBoundsException {
		try {
			// For an array-valued member, the schema of the following member is returned instead
			// of its own.
			if (fields[field].getValue().isArrayType()) {
				return fields[(short) (field + 1)].getSchema();
			} else {
				return (fields[field].getSchema());
			}
		} catch (Exception e) {
			throw new IndexOutOfBoundsException();
		}
	}
}
