/*
 * Represents one box of a story as a Swing panel that wraps a transparent styled text pane and
 * holds the box's layout, colour, border, link and orientation settings. refresh turns the colour
 * and border fields into panel state. paint applies the turn and the flips about the panel's
 * centre. htmlPlacement and toHtml write the same settings out as absolutely placed HTML, and
 * subclasses reuse htmlPlacement for their own markup.
 */
package ih.soft.app.gdmat;

import ih.soft.api.text.rtf.RtfEditorKit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A box on the canvas: a panel whose text pane fills it, drawn turned or mirrored about its
 * centre.
 */
class EditorBox extends JPanel
{
    private static int lastId = 0;
    /**
     * Each new box takes the next value of a class-wide counter, so the first box made gets 1 and
     * no two boxes share an id.
     */
    private final int id = ++lastId;
    private final JTextPane text = new JTextPane();
    int zOrder;
    float scale = 1f;
    Color boxBackground;
    boolean transparent;
    boolean sameCanvasBg;
    boolean textHighlight;
    Color borderColor = Color.BLACK;
    int borderWidth;
    Hashtable<LinkRange, String> links = new Hashtable<LinkRange, String>();
    boolean hFlip;
    boolean vFlip;
    boolean clockwise90;
    boolean counterClockwise90;
    double angle;
    boolean focussed;

    EditorBox(int left, int top)
    {
        super(new BorderLayout());
        text.setOpaque(false);
        add(text, BorderLayout.CENTER);
        setLocation(left, top);
    }

    boolean isTextBox()
    {
        return true;
    }

    int getId()
    {
        return id;
    }

    JTextComponent getTextComponent()
    {
        return text;
    }

    void setZOrder(int z)
    {
        zOrder = z;
    }

    void setScale(float s)
    {
        scale = s;
    }

    /** The size at 100 % zoom; the box takes that size times its scale. */
    void setDimension(Dimension d)
    {
        // The cast truncates toward zero: at scale 1.5 a 200 x 50 size becomes 300 x 75, and at
        // scale 0.3 a 5-pixel width becomes 1.
        setSize((int) (d.width * scale), (int) (d.height * scale));
    }

    void setBoxBackground(Color c)
    {
        boxBackground = c;
    }

    void setTransparent(boolean t)
    {
        transparent = t;
    }

    void setSameCanvasBg(boolean b)
    {
        sameCanvasBg = b;
    }

    void setTextHighlight(boolean b)
    {
        textHighlight = b;
    }

    void setTextColor(Color c)
    {
        SimpleAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setForeground(set, c);
        // Passing false merges the foreground into each character's attributes, so bold and other
        // styles of the loaded text are kept.
        text.getStyledDocument().setCharacterAttributes(0, text.getDocument().getLength(), set, false);
        text.setForeground(c);
    }

    void setBorderColor(Color c)
    {
        borderColor = c;
    }

    void setBorderWidth(int w)
    {
        borderWidth = w;
    }

    void setRtf(String rtf) throws LoadException
    {
        // An empty string leaves the current text as it is.
        if(rtf.equals("")) return;
        StyledDocument doc = text.getStyledDocument();
        try
        {
            doc.remove(0, doc.getLength());
            new RtfEditorKit().read(new StringReader(rtf), doc, 0);
        }
        catch (IOException | BadLocationException ex)
        {
            throw new LoadException(ex.getMessage());
        }
    }

    void setLinks(Hashtable<LinkRange, String> l)
    {
        links = l;
    }

    void setHorizontalFlip(boolean b)
    {
        hFlip = b;
    }

    void setVerticalFlip(boolean b)
    {
        vFlip = b;
    }

    void setClockwise90(boolean b)
    {
        clockwise90 = b;
    }

    void setCounterClockwise90(boolean b)
    {
        counterClockwise90 = b;
    }

    void setAngle(double degrees)
    {
        angle = degrees;
    }

    /** The turn in degrees, clockwise, from the angle and the quarter turns. */
    double turn()
    {
        // The quarter-turn flags add or take away 90 degrees: angle 30 with clockwise90 gives 120,
        // and with both flags set they cancel back to 30.
        return angle + (clockwise90 ? 90 : 0) - (counterClockwise90 ? 90 : 0);
    }

    void clearFocus()
    {
        focussed = false;
        repaint();
    }

    /** Shows the box's current settings. */
    void refresh()
    {
        // The panel is opaque only when a colour is set and the box is not marked transparent;
        // otherwise the canvas shows through.
        setOpaque(boxBackground != null && !transparent);
        if(boxBackground != null) setBackground(boxBackground);
        setBorder(borderWidth > 0 ? BorderFactory.createLineBorder(borderColor, borderWidth) : null);
        revalidate();
        repaint();
    }

    public void paint(Graphics g)
    {
        // Works on a copy so the rotation and flips do not leak into the caller's graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.rotate(Math.toRadians(turn()), getWidth() / 2.0, getHeight() / 2.0);
        // A negative scale mirrors about the origin, so shifting by the full width or height first
        // keeps the mirrored content inside the box.
        g2.translate(hFlip ? getWidth() : 0, vFlip ? getHeight() : 0);
        g2.scale(hFlip ? -1 : 1, vFlip ? -1 : 1);
        super.paint(g2);
        // The focus frame is drawn with the same transform, so it turns with the box; width minus
        // one keeps the right and bottom edges inside.
        if(focussed)
        {
            g2.setColor(Color.BLUE);
            g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
        g2.dispose();
    }

    /** The CSS placement and transform of the box, shared by both kinds of box. */
    String htmlPlacement()
    {
        // Each part starts with a space, so a 90 degree turn with a horizontal flip ends the
        // result in " transform: rotate(90.0deg) scaleX(-1);"; with no turn and no flip the
        // transform is left out.
        String t = (turn() != 0 ? " rotate(" + turn() + "deg)" : "") + (hFlip ? " scaleX(-1)" : "")
            + (vFlip ? " scaleY(-1)" : "");
        return "position: absolute; box-sizing: border-box; left: " + getX() + "px; top: " + getY()
            + "px; width: " + getWidth() + "px; height: " + getHeight() + "px; z-index: " + zOrder + ";"
            + (t.equals("") ? "" : " transform:" + t + ";");
    }

    String toHtml(File dir) throws IOException
    {
        String s = text.getText();
        StringBuilder sb = new StringBuilder();
        int end = -1;
        for(int i = 0; i < s.length(); i++)
        {
            for(LinkRange r : links.keySet())
            {
                // Only one link is open at a time. Among ranges that start at the same index, the
                // first one the table yields wins, and empty ranges or ranges starting beyond the
                // text never open.
                if(end == -1 && r.start == i && r.end > i)
                {
                    end = Math.min(r.end, s.length());
                    sb.append("<a href=\"" + DocumentExporter.escapeHtml(links.get(r)) + "\">");
                }
            }
            sb.append(s.charAt(i) == '\n' ? "<br>" : DocumentExporter.escapeHtml("" + s.charAt(i)));
            // For "Hello & bold world" with a link on 0 to 5, the tag closes after index 4, giving
            // the link around Hello, then " &amp; bold world".
            if(i + 1 == end)
            {
                sb.append("</a>");
                end = -1;
            }
        }
        // A missing or transparent background becomes the CSS keyword transparent, and a border
        // width of zero or less becomes none.
        return "<div style=\"" + htmlPlacement() + " background-color: "
            + (transparent || boxBackground == null ? "transparent" : GdMatApp.colorToHex(boxBackground))
            + "; border: " + (borderWidth > 0 ? borderWidth + "px solid " + GdMatApp.colorToHex(borderColor) : "none")
            + ";\">" + sb + "</div>\r\n";
    }
}
