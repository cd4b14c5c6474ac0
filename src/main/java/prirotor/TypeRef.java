package prirotor;

/**
 * Reference to the record that owns a derived DataObject. DataObjects read
 * straight from a record have none (null).
 */
final class TypeRef {
}
