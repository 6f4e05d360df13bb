/*
 * Checks both exports of a story opened from a temporary folder: the HTML page's header, box
 * markup and copied image, and the RTF file's box order, embedded picture and optional separator
 * line.
 */
package ih.soft.app.gdmat;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentExporterTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearProperty()
    {
        // Cleared after each test so a property set in one test does not reach the next.
        System.clearProperty("ih.soft.api.gdmat.app.box.data.put.line");
    }

    @Test
    public void exportHtmlWritesPageWithBoxesAndImage() throws Exception
    {
        Story s = StoryTest.open(tmp.getRoot(), "<Title>T &lt;1&gt;</Title><Author>A</Author><Description>D</Description>",
            StoryTest.TEXT_BOX + StoryTest.imageBox(tmp.getRoot()));
        File out = new File(tmp.newFolder("out"), "page.HTML");
        DocumentExporter.exportHtml(out, s);
        String page = new String(Files.readAllBytes(out.toPath()));
        // The title reads as T <1> after XML parsing and must come out HTML-escaped.
        assertTrue(page.contains("<meta http-equiv=\"Story-Title\" content=\"T &lt;1&gt;\" />"));
        assertTrue(page.contains("<meta http-equiv=\"Story-Author\" content=\"A\" />"));
        assertTrue(page.contains("<meta http-equiv=\"Story-Description\" content=\"D\" />"));
        assertTrue(page.contains("<title>T &lt;1&gt;</title>"));
        // White is the canvas colour every story starts with.
        assertTrue(page.contains("<body style=\"background-color: #FFFFFF;\">"));
        // Of the two links on 0 to 5 only the later URL remains, and its ampersand is escaped in
        // the href just as in the text.
        assertTrue(page.contains("<div style=\"position: absolute; box-sizing: border-box; left: 10px; top: 20px; width: 200px; "
            + "height: 50px; z-index: 1; background-color: #FF0000; border: 2px solid #0000FF;\">"
            + "<a href=\"http://b?x=1&amp;y=2\">Hello</a> &amp; bold world<br></div>"));
        // The image box has no fit flag and no alignment, so it shows object-fit none at left top,
        // with no background or border parts.
        assertTrue(page.contains("<img src=\"pic.png\" alt=\"A pic\" style=\"position: absolute; box-sizing: border-box; left: 30px; "
            + "top: 40px; width: 80px; height: 60px; z-index: 2; object-fit: none; object-position: left top;\">"));
        assertTrue(new File(out.getParentFile(), "pic.png").isFile());
    }

    @Test
    public void exportRtfJoinsTextsAndImages() throws Exception
    {
        String second = "<Box><RTF>{\\rtf1 Second box}</RTF></Box>";
        Story s = StoryTest.open(tmp.getRoot(), "", StoryTest.TEXT_BOX + StoryTest.imageBox(tmp.getRoot()) + second);
        File out = tmp.newFile("story.rtf");
        DocumentExporter.exportRtf(out, s);
        String rtf = new String(Files.readAllBytes(out.toPath()));
        assertTrue(rtf.startsWith("{\\rtf1"));
        assertTrue(rtf.indexOf("Hello & ") < rtf.indexOf("Second box"));
        assertTrue(rtf.contains("\\b bold"));
        assertFalse(rtf.contains("ImageEditorBox-"));
        // The 4 x 3 PNG gives picw4 and pich3, and the 80 x 60 box gives 1200 and 900, fifteen per
        // pixel.
        Matcher m = Pattern.compile("\\{\\\\pict\\\\pngblip\\\\picw4\\\\pich3\\\\picwgoal1200\\\\pichgoal900 ([0-9a-f]+)\\}").matcher(rtf);
        assertTrue(m.find());
        // The hex data must start with the PNG file signature, and only one picture may appear.
        assertTrue(m.group(1).startsWith("89504e470d0a1a0a"));
        assertFalse(m.find());
        assertFalse(rtf.contains("____"));

        System.setProperty("ih.soft.api.gdmat.app.box.data.put.line", "true");
        DocumentExporter.exportRtf(out, s);
        rtf = new String(Files.readAllBytes(out.toPath()));
        // With the property set to true a row of underscores is written, which the default export
        // leaves out.
        assertTrue(rtf.contains("________________________________________________________________"));
    }
}
