package prirotor;

import com.mivalor.util.StringUtils;

/**
 * Passes on the objects of the delegate whose attribute compares to a value.
 * Operators: 0 EQ, 1 NEQ, 2 LT, 3 LTE, 4 GT, 5 GTE, 6 MATCH (wildcard '*'),
 * 7 IN and 8 NIN (a list of values).
 */
public final class AttributeFilter extends DelegatingNode {
    private final String attrName;
    private final int op;
    private final String[] values;
    private short attrIndex;
    private TypeDescriptor attrType;

    /**
     * Returns true for the operators that take a single value, false for the list operators
     * IN and NIN.
     */
    public static boolean isScalarOp(int op) {
        return op < 7;
    }

    public AttributeFilter(GeoCursor cursor, String attrName, int op, String value) throws DataException {
        this(cursor, attrName, op, new String[] { value });
    }

    public AttributeFilter(GeoCursor cursor, String attrName, int op, String[] values) throws DataException {
        super(cursor);
        this.attrName = attrName;
        this.op = op;
        this.values = values;
        this.resolve();
    }

    @Override
    public final void advance() throws DataException {
        super.advance();
        this.resolve();
    }

    /**
     * Runs again after every advance, because the attribute index depends on the delegate's
     * current class.
     */
    private void resolve() throws DataException {
        if (this.innermostDelegate() == null) {
            return;
        }
        TypeDescriptor dataClass = getDelegate().getCurrentClass();
        this.attrIndex = dataClass.findMemberIndex(this.attrName);
        this.attrType = dataClass.getMemberType(this.attrIndex);
    }

    @Override
    public final boolean advance(GeoStep view) throws DataException {
        while (getDelegate().advance(view)) {
            if (this.accept(view)) {
                return true;
            }
        }
        return false;
    }

    private boolean accept(GeoStep step) throws DataException {
        boolean numeric = true;
        double number = 0;
        String text;
        switch (this.attrType.getTypeCode()) {
            case 0:
            case 1:
                number = step.getIntAt(this.attrIndex);
                text = Integer.toString((int) number);
                break;
            case 2:
            case 3:
                number = step.getShortAt(this.attrIndex);
                text = Integer.toString((int) number);
                break;
            case 4:
            case 5:
                number = step.getByteAt(this.attrIndex);
                text = Integer.toString((int) number);
                break;
            case 9:
                number = step.getFloatAt(this.attrIndex);
                text = Float.toString((float) number);
                break;
            case 10:
                number = step.getDoubleAt(this.attrIndex);
                text = Double.toString(number);
                break;
            case 6:
                numeric = false;
                text = String.valueOf(step.getBooleanAt(this.attrIndex));
                break;
            default:
                numeric = false;
                if (this.attrType.isClassType()) {
                    text = step.getStringAt(this.attrIndex);
                } else if (this.attrType.hasNames()) {
                    text = step.getIndexed(this.attrIndex).getFieldName();
                } else {
                    throw new DataException("Attribute " + this.attrName + " can not be compared");
                }
                break;
        }
        if (this.op == 6) {
            return StringUtils.matchesWildcard(text, this.values[0]);
        }
        if (this.op == 7 || this.op == 8) {
            boolean found = false;
            for (int i = 0; i < this.values.length && !found; i++) {
                found = numeric ? number == Double.parseDouble(this.values[i]) : text.equals(this.values[i]);
            }
            return found == (this.op == 7);
        }
        int cmp = numeric ? Double.compare(number, Double.parseDouble(this.values[0])) : text.compareTo(this.values[0]);
        switch (this.op) {
            case 0:
                return cmp == 0;
            case 1:
                return cmp != 0;
            case 2:
                return cmp < 0;
            case 3:
                return cmp <= 0;
            case 4:
                return cmp > 0;
            default:
                return cmp >= 0;
        }
    }
}
