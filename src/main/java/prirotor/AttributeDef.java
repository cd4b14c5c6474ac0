/*
 * Holds the description of one attribute: a name, a short type code, a value descriptor, a count
 * and an optional schema descriptor. The public constructor sets all five fields, and there are no
 * setters.
 */
package prirotor;

final class AttributeDef {
    private String name;
    private short type;
    private TypeDescriptor value;
    private int count;
    private TypeDescriptor schema;

    private AttributeDef() {
    }

    public AttributeDef(String name, short type, TypeDescriptor value, int count, TypeDescriptor schema) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.count = count;
        this.schema = schema;
    }


    public final String getName() {
        return this.name;
    }

    public final TypeDescriptor getValue() {
        return this.value;
    }

    public final int getCount() {
        return this.count;
    }

    public final short getType() {
        return this.type;
    }

    public final TypeDescriptor getSchema() {
        return this.schema;
    }

    final boolean hasSchema() {
        return this.schema != null;
    }

    final boolean isNonDefault() {
        // Compares by reference. The result is true when the value descriptor is a different
        // object from the registry entry for this type code.
        return this.value != TypeRegistry.typeAt(this.type);
    }
}
