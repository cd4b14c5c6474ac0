/*
 * Holds a fixed array of non-null objects that is never changed after construction. append and
 * remove each build a new list from a copied array, and a list that becomes empty is replaced by
 * the shared empty instance. equals, hashCode and toString walk the elements in order.
 */
package com.mivalor.util;

public final class ImmutableList {
    private final Object[] elements;
    /**
     * Shared by empty() and by remove when the last element goes, so empty lists reached that way
     * are this one instance.
     */
    private static final ImmutableList EMPTY =
            new ImmutableList(new Object[] {});

    /**
     * Keeps the given array without copying; only freshly built arrays are passed in, which is
     * what keeps every instance unchangeable.
     */
    private ImmutableList(final Object[] elements) {
        this.elements = elements;
    }

    public static ImmutableList empty() {
        return EMPTY;
    }

    public final int size() {
        return elements.length;
    }

    public final Object elementAt(final int index) {
        return elements[index];
    }

    /**
     * Copies into an array one longer, e.g. [a, b] plus c gives a new [a, b, c] while the original
     * stays [a, b]. Null is rejected so equals, hashCode and toString can call methods on every
     * element.
     */
    public final ImmutableList append(final Object element) {
        if (element == null)
            throw new NullPointerException("May not add null as an element.");
        final Object[] newElements = new Object[elements.length + 1];
        System.arraycopy(elements, 0, newElements, 0, elements.length);
        newElements[elements.length] = element;
        return new ImmutableList(newElements);
    }

    /**
     * Drops only the first element equal to the argument; a null argument or one not found returns
     * this same list.
     */
    public final ImmutableList remove(final Object element) {
        int indexToRemove = -1;
        if (element != null) {
            for (int i = 0; i < elements.length; i++) {
                final Object e = elements[i];
                if (element == null ? e == null : element.equals(e)) {
                    indexToRemove = i;
                    break;
                }
            }
        }
        if (indexToRemove == -1) return this;

        if (indexToRemove < 0 || indexToRemove >= elements.length)
            throw new ArrayIndexOutOfBoundsException(indexToRemove);
        final int newLength = elements.length - 1;
        if (newLength == 0) return ImmutableList.empty();
        final Object[] newElements = new Object[newLength];
        // Copies the part before the removed slot, then shifts the rest down by one: removing
        // index 1 from [a, b, c] copies a, then copies one element, c, into index 1.
        System.arraycopy(elements, 0, newElements, 0, indexToRemove);
        // Skipped when the removed element was the last, since nothing follows it.
        if (indexToRemove < newLength)
            System.arraycopy(elements, indexToRemove + 1, newElements,
                             indexToRemove, newLength - indexToRemove);
        return new ImmutableList(newElements);
    }

    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof ImmutableList)) return false;
        final ImmutableList other = (ImmutableList) obj;
        if (elements.length != other.elements.length) return false;
        for (int i = 0; i < elements.length; i++)
            if (!elements[i].equals(other.elements[i])) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // XOR of element hashes ignores order, so [a, b] and [b, a] hash alike though equals tells
        // them apart; a pair of equal elements cancels out.
        int hash = 0x1F;
        for (int i = 0; i < elements.length; i++)
            hash = hash ^ elements[i].hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        if (elements.length == 0) return "[]";
        final StringBuffer buffer = new StringBuffer("[");
        buffer.append(elements[0].toString());
        for (int i = 1; i < elements.length; i++) {
            buffer.append(", ");
            buffer.append(elements[i].toString());
        }
        return buffer.append("]").toString();
    }
}
