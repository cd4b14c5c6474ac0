package prirotor.map.cache;

import prirotor.DataException;
import prirotor.GeoStep;
import prirotor.TypeDescriptor;

/**
 * Holds one value per key of a feature attribute, with a default value.
 */
public final class AttributeStore
{
    /**
     * Set by bindKey; getValue relies on bindKey having run first.
     */
    private short keyIndex;
    private short keyType;
    private TypeDescriptor table;

    private Object defaultValue;
    private Object[] values;

    /**
     * Creates a store filled with the given default value.
     */
    public AttributeStore(Object defaultValue)
    {
        this.defaultValue = defaultValue;

        // Preallocate four instances
        this.values = new Object[4];
        // Four slots start as the default so low indexes answer without growing the array.
        for (int i = 0; i < values.length; i++) {
            values[i] = defaultValue;
        }
    }

    /**
     * Initializes the indexing to search this field.
     *
     * @param table the type table to search
     * @param attributeName the data column to perform indexing against
     */
    public final void bindKey(TypeDescriptor table, String attributeName)
    {
        this.keyIndex = table.findMemberIndex(attributeName);
        this.table = table.getMemberType(keyIndex);
        this.keyType = this.table.getTypeCode();
    }

    /**
     * @param index the value's index
     * @param value the value to store at index
     */
    public final void setValueAt(int index, Object value)
    {
        // Expand data set
        if (index >= values.length) {
            // Grows to index plus four, so later nearby indexes fit without another copy; a
            // negative index throws ArrayIndexOutOfBoundsException.
            Object[] newValues = new Object[index + 4];
            System.arraycopy(values, 0, newValues, 0, values.length);

            // Preallocate the skipped values
            for (int i = values.length; i < newValues.length; i++) {
                newValues[i] = defaultValue;
            }

            values = newValues;
        }

        values[index] = value;
    }

    public final void setDefault(Object value)
    {
        defaultValue = value;
        for (int i = 0; i < values.length; i++) {
            // Only null slots take the new default; slots already holding the earlier default keep
            // it.
            if (values[i] == null) {
                values[i] = value;
            }
        }
    }

    public final Object getValue(GeoStep step)
    {
        int index = -1;

        switch (keyType) {
            case 0:
                index = step.getIntAt(keyIndex);
                break;
            case 2:
                index = step.getShortAt(keyIndex);
                break;
            case 4:
                index = step.getByteAt(keyIndex);
                break;
            case 12:
                index = step.getShortAt(keyIndex);
                break;
        }
        
        // Unknown key types leave index at -1, so the default is returned.
        if (index >= 0 && index < values.length) {
            return values[index];
        } else {
            return defaultValue;
        }
    }

    public final void setValueByKey(String name, Object value) throws DataException
    {
        // Scan names...
        int nameIndex = -1;

        // Names are matched only for key type 12; otherwise the key must be numeric.
        if (keyType == 12) {
            for (int i = 0; i < table.getNameCount(); i++) {
                if (table.getNameAt((short)i).equals(name)) {
                    nameIndex = i;
                    break;
                }
            }
        }

        // Handle unnamed array elements as well
        if (nameIndex < 0) {
            // Numeric key?
            if (name.length() == 0 || name.charAt(0) < '0' || name.charAt(0) > '9') {
                throw new DataException("Invalid key: " + name);
            } else {
                nameIndex = Integer.parseInt(name);
            }
        }

        setValueAt(nameIndex, value);
    }
}
