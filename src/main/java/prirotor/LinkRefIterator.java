/*
 * Wraps a delegate cursor node so that each delegate record yields the objects held in one named
 * attribute instead of the record itself. resolve inspects the member type of the current class,
 * picks one of four modes and records the class id of the referenced records. advance(GeoStep)
 * then walks the delegate and copies each referenced object into the caller's view. The array
 * modes keep the current array and position across calls, so one delegate record can yield several
 * results. getCurrentClass reports the referenced class rather than the source class.
 */
package prirotor;

/**
 * Expands link references in a sequence.
 */
public final class LinkRefIterator extends DelegatingNode {
    private DataObject current = new DataObject();
    private int refIndex = -1;
    // 0: single reference, 1: single reverse reference, 2: reference array, 3: reverse reference array
    private int mode;
    private int ref = 0;
    private short attrIndex;
    private final String attrName;

    public LinkRefIterator(GeoCursor cursor, String attrName) throws DataException {
        super(cursor);
        this.attrName = attrName;
        this.resolve();
    }

    @Override
    public final void advance() throws DataException {
        super.advance();
        this.resolve();
    }

    private void resolve() throws DataException {
        // Without a delegate there is nothing to inspect, and mode, ref and attrIndex keep their
        // earlier values.
        if (this.innermostDelegate() == null) {
            return;
        }
        TypeDescriptor dataClass = getDelegate().getCurrentClass();
        this.attrIndex = dataClass.findMemberIndex(this.attrName);
        TypeDescriptor type = dataClass.getMemberType(this.attrIndex);
        if (type.isArrayType()) {
            // For arrays whose items are the registry type at slot 11, the class id comes from the
            // attribute's field type. For arrays of LinkRefRev records, it comes from the first
            // field of the item type.
            if (type.getArrayItemType() == TypeRegistry.typeAt(11)) {
                this.ref = dataClass.getFieldType(this.attrIndex).getKind();
                this.mode = 2;
            } else if (type.getArrayItemType().getName().equals("LinkRefRev")) {
                this.ref = type.getArrayItemType().getFieldType((short) 0).getKind();
                this.mode = 3;
            } else {
                // Any other attribute type makes both construction and advance() fail with this
                // exception.
                throw new DataException("Attribute is not a reference");
            }
        } else if (type == TypeRegistry.typeAt(11)) {
            this.ref = dataClass.getFieldType(this.attrIndex).getKind();
            this.mode = 0;
        } else if (type.getName().equals("LinkRefRev")) {
            this.ref = type.getFieldType((short) 0).getKind();
            this.mode = 1;
        } else {
            throw new DataException("Attribute is not a reference");
        }
    }

    @Override
    public final boolean advance(GeoStep view) throws DataException {
        GeoStep fwd = getDelegate().getStep();
        switch (this.mode) {
            case 0:
                // Records whose attribute is null are skipped inside the loop, so a single call
                // can pass over many delegate records.
                while (getDelegate().advance(fwd)) {
                    DataObject o = fwd.getFieldElement(this.attrIndex);
                    if (o == null) continue;
                    view.copyFrom(o);
                    return true;
                }
                break;
            case 1:
                // Each successful delegate step yields exactly one result, read from the first
                // field of the LinkRefRev record.
                if (getDelegate().advance(fwd)) {
                    DataObject element = fwd.getIndexed(this.attrIndex).getFieldElement((short) 0);
                    view.copyFrom(element);
                    return true;
                }
                break;
            case 2:
                // A new array is fetched only when the current one is empty or used up, and
                // records with zero-length arrays are passed over. Example: arrays of lengths 2,
                // 0, 1 yield three results.
                if (this.current.isNull() || this.refIndex >= this.current.getLength()) {
                    while (getDelegate().advance(fwd)) {
                        this.current = fwd.getIndexed(this.attrIndex);
                        this.refIndex = 0;
                        if (this.current.getLength() > 0) break;
                    }
                }
                // Still being exhausted after the fetch loop means the delegate ran out of
                // records.
                if (this.current.isNull() || this.refIndex >= this.current.getLength()) break;
                view.copyFrom(this.current.getChild(this.refIndex).getFirstElement());
                ++this.refIndex;
                return true;
            case 3:
                if (this.current.isNull() || this.refIndex >= this.current.getLength()) {
                    while (getDelegate().advance(fwd)) {
                        this.current = fwd.getIndexed(this.attrIndex);
                        this.refIndex = 0;
                        if (this.current.getLength() > 0) break;
                    }
                }
                if (this.current.isNull() || this.refIndex >= this.current.getLength()) break;
                // Same walk as mode 2, but each item is a LinkRefRev record and its first field is
                // emitted.
                view.copyFrom(this.current.getChild(this.refIndex).getFieldElement((short) 0));
                ++this.refIndex;
                return true;
        }
        return false;
    }

    @Override
    public final TypeDescriptor getCurrentClass() {
        // ref holds the class id found by resolve; it is narrowed back to short for the lookup.
        return this.getDataset().getClassById((short) this.ref);
    }
}
