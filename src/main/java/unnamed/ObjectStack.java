/*
 * Keeps a growable array of object references with public fields, so callers such as JobQueue read
 * and clear elements and size directly. insert shifts later elements up one slot and grows the
 * array when it is full. equals and hashCode look only at the first size slots.
 */
package unnamed;

public final class ObjectStack {
    public Object[] elements = new Object[0];
    public int size = 0;

    public final void insert(int pos, Object elem) {
        int oldSize = size;
        // Grows only when every slot is used. The new length is (size + 1) * 3 / 2 + 4, so an
        // empty stack gets 5 slots and a full stack of 5 gets 13.
        if (elements.length == size
        && elements.length < (size * 3 / 2 + 4)) {
            int newSize = (size + 1) * 3 / 2 + 4;
            if (newSize > elements.length) {
                Object[] newElements = new Object[newSize];
                if (size > 0) {
                    int copy = newSize > size ? size : newSize;
                    System.arraycopy(elements, 0, newElements, 0, copy);
                }
                elements = newElements;
            } else if (newSize < elements.length) {
                // Clear the abandoned references to allow the garbage
                // collector to remove unused elements.
                for (int i = newSize; i < elements.length; i++) {
                    elements[i] = null;
                }
            }
            size = newSize;
            size = oldSize;
        }
        if (size > 0) {
            // Moves slots pos to size - 1 up by one, so pos must lie between 0 and size; inserting
            // at 0 into [a, b] gives [elem, a, b].
            System.arraycopy(elements, pos, elements, pos + 1, size - pos);
        }
        elements[pos] = elem;
        size++;
    }

    @Override
    public final boolean equals( Object obj ) {
        if ( obj == this ) return true;
        if ( !(obj instanceof ObjectStack ) ) return false;
        ObjectStack vector = (ObjectStack) obj;
        if ( size != vector.size ) return false;
        for ( int i = 0 ; i < size; i++ ) {
            Object e1 = elements[ i ];
            Object e2 = vector.elements[ i ];
            if ( e1 == null ) {
                if ( e2 != null ) return false;
            } else {
                if ( !(e1 == e2 || e1.equals( e2 ) ) ) return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 1;
        // Uses the same 31-based formula that java.util.List specifies, so equal stacks give equal
        // hashes.
        for ( int i=0; i < size; i++ ) {
            Object elem = elements[ i ];
            hash = 31 * hash;
            hash += ( elem == null ? 0 : elem.hashCode() );
        }
        return hash;
    }
}
