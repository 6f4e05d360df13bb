/*
 * Opens stories written to a temporary folder and checks what loading builds: header fields, text
 * and image boxes with their bounds, colours, border, links and canvas order, and the failures and
 * defaults for bad, empty or missing values. open and the two box strings are shared with the
 * export tests, which rely on the same markup.
 */
package ih.soft.app.gdmat;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.border.LineBorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoryTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Describes a 200 x 50 box at 10,20 with a red background, a two-pixel border given only its
     * blue part, z-order 1, and two links on the same range 0 to 5; its ampersands are
     * XML-escaped.
     */
    static final String TEXT_BOX = "<Box><Left>10</Left><Top>20</Top><Width>200</Width><Height>50</Height>"
        + "<BoxBackColor_R>255</BoxBackColor_R><BoxBackColor_G>0</BoxBackColor_G><BoxBackColor_B>0</BoxBackColor_B>"
        + "<BoxBorderColor_B>255</BoxBorderColor_B><BoxBorderWidth>2</BoxBorderWidth><ZIndex>1</ZIndex>"
        + "<RTF>{\\rtf1 Hello &amp; {\\b bold} world}</RTF>"
        + "<Hyperlink><Link><Range><StartPosition>0</StartPosition><EndPosition>5</EndPosition></Range><Url>http://a</Url></Link>"
        + "<Link><Range><StartPosition>0</StartPosition><EndPosition>5</EndPosition></Range><Url>http://b?x=1&amp;y=2</Url></Link></Hyperlink>"
        + "</Box>";

    /** Writes a story file holding the given boxes, with a 4 x 3 PNG beside it, and opens it. */
    static Story open(File dir, String head, String boxes) throws Exception
    {
        // A blank 4 x 3 image is written as pic.png next to the story file, and each call
        // overwrites it.
        BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "png", new File(dir, "pic.png"));
        File f = new File(dir, "story.xml");
        Files.write(f.toPath(), ("<Story>" + head + "<Boxes>" + boxes + "</Boxes></Story>").getBytes("UTF-8"));
        Story s = new Story();
        s.load(f);
        return s;
    }

    static String imageBox(File dir)
    {
        // Points at the PNG that open writes into the same folder, placed at 30,40 with size 80 x
        // 60 and z-order 2.
        return "<Box><BoxType>1001</BoxType><ImageFilePath>" + new File(dir, "pic.png") + "</ImageFilePath>"
            + "<Left>30</Left><Top>40</Top><Width>80</Width><Height>60</Height><ZIndex>2</ZIndex><AltText>A pic</AltText></Box>";
    }

    @Test
    public void openShowsTextAndImageBoxes() throws Exception
    {
        Story s = open(tmp.getRoot(), "<title>T</title><Author>A</Author>", TEXT_BOX + imageBox(tmp.getRoot()));
        assertEquals("T", s.title);
        assertEquals("A", s.author);
        // There is no Description element, so the field stays null.
        assertNull(s.description);
        assertEquals(2, s.boxes.size());

        EditorBox text = s.boxes.get(0);
        assertTrue(text.isTextBox());
        // The RTF group markers and the bold control word do not appear in the plain text, which
        // ends with a newline.
        assertEquals("Hello & bold world\n", text.getTextComponent().getText());
        assertEquals(new java.awt.Rectangle(10, 20, 200, 50), text.getBounds());
        // The colour 255, 0, 0 read from the three channel elements equals Color.RED.
        assertEquals(Color.RED, text.getBackground());
        assertTrue(text.isOpaque());
        LineBorder border = (LineBorder) text.getBorder();
        assertEquals(Color.BLUE, border.getLineColor());
        assertEquals(2, border.getThickness());
        // Two links with an equal range: the later one stays.
        assertEquals(1, text.links.size());
        assertEquals("http://b?x=1&y=2", text.links.get(new LinkRange(0, 5)));

        ImageEditorBox image = (ImageEditorBox) s.boxes.get(1);
        assertFalse(image.isTextBox());
        assertEquals(4, image.image.getWidth());
        assertEquals(3, image.imageSize.origHeight);
        // Without IsOpaque an image box has no background.
        assertFalse(image.isOpaque());
        // The higher ZIndex is drawn above, that is earlier among the canvas's components.
        assertSame(image, s.canvas.getComponent(0));
        assertSame(text, s.canvas.getComponent(1));
        // Each box has its own id from the class-wide counter.
        assertTrue(s.getEditorBoxes()[0] != s.getEditorBoxes()[1] && text.getId() != image.getId());
    }

    @Test
    public void badValuesFailAndEmptyTagsKeepDefaults() throws Exception
    {
        try
        {
            // A width that is not a number must end the load with LoadException.
            open(tmp.getRoot(), "", "<Box><Width>wide</Width></Box>");
            fail("a bad number must fail the load");
        }
        catch (LoadException ex)
        {
        }
        File notImage = tmp.newFile("fake.png");
        Files.write(notImage.toPath(), "not an image".getBytes());
        try
        {
            // ImageIO cannot read the text file, so loading its box throws
            // UnsupportedImageException.
            open(tmp.getRoot(), "", "<Box><BoxType>1001</BoxType><ImageFilePath>" + notImage + "</ImageFilePath></Box>");
            fail("a file that is not an image must fail the load");
        }
        catch (UnsupportedImageException ex)
        {
        }
        // Empty elements keep their defaults: a text box, z-order 0 and no border. An image file
        // that does not exist leaves the image null without failing the load.
        Story s = open(tmp.getRoot(), "", "<Box><BoxType></BoxType><ZIndex></ZIndex><BoxBorderWidth/></Box>"
            + "<Box><BoxType>1001</BoxType><ImageFilePath>missing.png</ImageFilePath></Box>");
        assertTrue(s.boxes.get(0).isTextBox());
        assertEquals(0, s.boxes.get(0).zOrder);
        assertNull(s.boxes.get(0).getBorder());
        assertNull(((ImageEditorBox) s.boxes.get(1)).image);
    }
}
