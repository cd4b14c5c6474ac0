package prirotor;

/** Growable list of ints. */
public final class IntList {

	private int[] values = new int[0];
	private int count = 0;

	public final int size() {
		return count;
	}

	public final void setSize(int size) {
		resize(size, false);
	}

	/**
	 * Sets the size of the list and keeps the values of the list.
	 * 
	 * @param capacity
	 *            the new size.
	 * @param trim
	 *            whether the storage is also reallocated when the new size is
	 *            smaller than the current storage.
	 */
	public final void resize(int capacity, boolean trim) {
		// Grows storage when it is needed and shrinks it only when trim is set. Elements beyond
		// the old size are zero only if the array was reallocated, so after shrinking without trim
		// and growing again, old values can reappear.
		if (capacity > values.length || (trim && capacity < values.length)) {
			int[] a = new int[capacity];
			if (size() > 0)
				System.arraycopy(values, 0, a, 0,
						(capacity > size()) ? size() : capacity);
			values = a;
		}
		count = capacity;
	}

	public final int get(int idx) {
		return values[idx];
	}

	public final void set(int idx, int value) {
		values[idx] = value;
	}

	
}
