package ih.soft.app.gdmat;

/**
 * One hyperlink of a box: its range in the box's text and its url.
 */
final class BoxLink
{
    /**
     * Both fields are final; the constructor checks neither range nor url.
     */
    final LinkRange range;
    final String url;

    BoxLink(LinkRange range, String url)
    {
        this.range = range;
        this.url = url;
    }
}
