package core.db;

/**
 * The columns a find sorts by, in the order they were added.
 */
public class OrderBy
{
    public enum Direction { ASC, DESC }

    private final StringBuilder clause = new StringBuilder();

    public OrderBy add(String column, Direction direction)
    {
        // Terms are joined by ", ", so add("a", ASC).add("b", DESC) gives "a ASC, b DESC".
        clause.append(clause.length() == 0 ? "" : ", ").append(column).append(' ').append(direction.name());
        return this;
    }

    /**
     * The ORDER BY terms, e.g. "timeLastOn DESC".
     */
    @Override
    public String toString() { return clause.toString(); }
}
