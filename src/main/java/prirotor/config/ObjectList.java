package prirotor.config;

/**
 * Growable object array; slots past size are kept null so removed elements are not retained.
 */
public final class ObjectList {

    private Object[] elements;
    private int size;

    /**
     * Creates an empty list.
     */
    public ObjectList() {
        clear();
    }

    public final void clear() {
        elements = new Object[0];
        size = 0;
    }

    public final int size() {
        return size;
    }

    /**
     * Sets the size to capacity. Reallocates the internal storage when it is
     * too small, or when exact is set and it is larger; otherwise clears the
     * slots past the new size.
     */
    public final void setSize(final int capacity, final boolean exact) {
        // Existing elements are copied up to the smaller of old size and new capacity; growing
        // leaves new slots null.
        if (capacity > elements.length || (exact && capacity < elements.length)) {
            final Object[] newElements = new Object[capacity];
            if (size > 0) {
                final int n = capacity <= size ? capacity : size;
                System.arraycopy(elements, 0, newElements, 0, n);
            }
            elements = newElements;
        } else if (capacity < elements.length) {
            for (int i = capacity; i < elements.length; i++) {
                elements[i] = null;
            }
        }
        size = capacity;
    }

    public final Object get(final int index) {
        return elements[index];
    }

    public final void set(final int index, final Object value) {
        elements[index] = value;
    }

    /**
     * Shifts later elements left by one; index must be below size.
     */
    public final void removeAt(int index) {
        while (index < size - 1) {
            elements[index] = elements[index + 1];
            index++;
        }

        size--;

        elements[size] = null;
    }

    public final void remove(final Object element) {
        final int i = indexOf(element);
        if (i >= 0) {
            removeAt(i);
        }
    }

    public final int indexOf(final Object element) {
        int index = 0;

        if (element == null) {
            while (index < size) {
                if (elements[index] == null)
                    return index;

                index++;
            }
        } else {
            while (index < size) {
                if (element.equals(elements[index]))
                    return index;

                index++;
            }
        }
        return -1;
    }

    /**
     * Throws on an empty list, since index -1 is out of range.
     */
    public final Object last() {
        return elements[size - 1];
    }

    /**
     * Grows the internal storage when it is smaller than minCapacity.
     *
     * @param minCapacity The required capacity
     */
    public final void ensureCapacity(final int minCapacity) {
        if (elements.length < minCapacity) {
            final int oldSize = size;
            setSize((size + 1) * 3 / 2 + 4, false);
            size = oldSize;
        }
    }

    public final void add(final Object element) {
        insert(size, element);
    }

    public final void insert(final int index, final Object element) {
        // Growth happens only when full; from size 0 the storage becomes 5 slots.
        if (elements.length == size) {
            ensureCapacity(size * 3 / 2 + 4);
        }

        if (size > 0) {
            // Opens a gap at index; index must be between 0 and size.
            System.arraycopy(elements, index, elements, index + 1, size - index);
        }
        elements[index] = element;
        size++;
    }

    @Override
    public final boolean equals(final Object other) {
        if (other == this)
            return true;

        if (!(other instanceof ObjectList))
            return false;

        final ObjectList vec = (ObjectList) other;

        if (vec.size != size)
            return false;

        for (int i = 0; i < size; i++) {
            final Object v1 = elements[i];
            final Object v2 = vec.elements[i];

            if (v1 == null) {
                if (v2 != null)
                    return false;
            } else if (v1 != v2 && !v1.equals(v2))
                return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int result = 1;

        for (int i = 0; i < size; i++) {
            final Object element = elements[i];
            // Same formula as java.util.List.hashCode over the first size elements.
            result = 31 * result + ((element == null) ? 0 : element.hashCode());
        }

        return result;
    }

    /**
     * Returns the internal array of the list. The array can be larger
     * than the actual number of elements, so you have to know the
     * number of elements separately.
     */
    public final Object[] toArray() {
        return elements;
    }
}
