package core.f;

/**
 * One preference key with its type and the value read while none is stored.
 */
public class PreferenceField
{
    private final String name;
    private final FieldType type;
    private final Object defaultValue;

    /**
     * defaultValue is not checked against type. An INTEGER field takes 0 and a STRING field takes
     * "".
     */
    public PreferenceField(String name, FieldType type, Object defaultValue)
    {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }

    public FieldType getType() { return type; }

    public Object getDefaultValue() { return defaultValue; }
}
