package core.ui;

/**
 * The action bar's home button; as BACK it does what the back key does.
 */
public class NavigationButton
{
    public static enum Type { BACK }

    /**
     * Null until set, and then the home button goes to the menu listeners instead of back.
     */
    private Type type;

    public Type getType() { return type; }

    public NavigationButton setType(Type type) { this.type = type; return this; }
}
