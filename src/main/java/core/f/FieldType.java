/*
 * The value types a preference field can be declared with.
 */
package core.f;

public enum FieldType
{
    BOOLEAN, FLOAT, INTEGER, LONG, STRING
}
