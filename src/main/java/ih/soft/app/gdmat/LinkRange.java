package ih.soft.app.gdmat;

/**
 * A link's character range in a box's text, end exclusive. Equal ranges are equal keys.
 */
final class LinkRange
{
    final int start;
    final int end;

    LinkRange(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    public boolean equals(Object o)
    {
        // Both ends must match, so a table holds one url per range.
        return o instanceof LinkRange && ((LinkRange) o).start == start && ((LinkRange) o).end == end;
    }

    public int hashCode()
    {
        // Equal ranges hash alike; (0, 5) gives 5.
        return 31 * start + end;
    }
}
