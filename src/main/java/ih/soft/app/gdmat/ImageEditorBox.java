package ih.soft.app.gdmat;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingConstants;

/**
 * A box that shows an image file, at its own size or fitted to the box.
 */
class ImageEditorBox extends EditorBox
{
    /** The image's pixel size as saved; -1 for unknown, then taken from the image. */
    static final class ImageSize
    {
        /**
         * -1 until set; loadImage then fills in the image's own size.
         */
        int origWidth = -1;
        int origHeight = -1;

        void setOrigWidth(int w)
        {
            origWidth = w;
        }

        void setOrigHeight(int h)
        {
            origHeight = h;
        }
    }

    File imageFile;
    String altText = "";
    final ImageSize imageSize = new ImageSize();
    BufferedImage image;
    boolean keepRatio;
    boolean fitToBox;
    int hAlign = -1;
    int vAlign = -1;

    ImageEditorBox(int left, int top)
    {
        super(left, top);
    }

    boolean isTextBox()
    {
        return false;
    }

    void setKeepRatio(boolean b)
    {
        keepRatio = b;
    }

    void setFitToBox(boolean b)
    {
        fitToBox = b;
    }

    /** SwingConstants.LEFT, CENTER or RIGHT; -1 is left. */
    void setHAlign(int a)
    {
        hAlign = a;
    }

    /** SwingConstants.TOP, CENTER or BOTTOM; -1 is top. */
    void setVAlign(int a)
    {
        vAlign = a;
    }

    /** Reads imageFile; a missing file leaves the box without an image. */
    void loadImage()
    {
        // Cleared first so that a failed reload never leaves the old image showing.
        image = null;
        // A missing file is no error; a file that exists but cannot be read as an image is.
        if(!imageFile.exists()) return;
        try
        {
            image = ImageIO.read(imageFile);
        }
        catch (IOException ex)
        {
        }
        if(image == null) throw new UnsupportedImageException();
        // A saved size wins over the image's pixel size, and the drawing is scaled to it.
        if(imageSize.origWidth == -1) imageSize.setOrigWidth(image.getWidth());
        if(imageSize.origHeight == -1) imageSize.setOrigHeight(image.getHeight());
        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if(image == null) return;
        int w = imageSize.origWidth;
        int h = imageSize.origHeight;
        if(fitToBox)
        {
            // A 100 x 60 box and a 4 x 3 image give 25 and 20; with keepRatio both become 20,
            // drawing 80 x 60.
            double sx = (double) getWidth() / w;
            double sy = (double) getHeight() / h;
            if(keepRatio) sx = sy = Math.min(sx, sy);
            w = (int) (w * sx);
            h = (int) (h * sy);
        }
        // Any value but CENTER or RIGHT draws at the left edge; centred, an 80-wide box and a
        // 4-wide image give x 38.
        int x = hAlign == SwingConstants.CENTER ? (getWidth() - w) / 2 : hAlign == SwingConstants.RIGHT ? getWidth() - w : 0;
        int y = vAlign == SwingConstants.CENTER ? (getHeight() - h) / 2 : vAlign == SwingConstants.BOTTOM ? getHeight() - h : 0;
        g.drawImage(image, x, y, w, h, this);
    }

    /** Copies the image file beside the page and gives an img placed as the box is. */
    String toHtml(File dir) throws IOException
    {
        // The copy is named after the file alone; an existing file of that name is kept, not
        // overwritten.
        File copy = new File(dir, imageFile.getName());
        if(imageFile.exists() && !copy.exists()) Files.copy(imageFile.toPath(), copy.toPath());
        return "<img src=\"" + DocumentExporter.escapeHtml(imageFile.getName()) + "\" alt=\""
            + DocumentExporter.escapeHtml(altText) + "\" style=\"" + htmlPlacement() + " object-fit: "
            + (fitToBox ? (keepRatio ? "contain" : "fill") : "none") + "; object-position: "
            + (hAlign == SwingConstants.CENTER ? "center" : hAlign == SwingConstants.RIGHT ? "right" : "left") + " "
            + (vAlign == SwingConstants.CENTER ? "center" : vAlign == SwingConstants.BOTTOM ? "bottom" : "top")
            + ";\">\r\n";
    }

    /** The image as an RTF picture group of its PNG bytes; "" without an image. */
    String getRtfImage() throws IOException
    {
        if(image == null) return "";
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bas);
        // The goals are in twips, 15 per pixel: an 80 x 60 box gives 1200 x 900.
        StringBuilder sb = new StringBuilder("{\\pict\\pngblip\\picw" + image.getWidth() + "\\pich" + image.getHeight()
            + "\\picwgoal" + getWidth() * 15 + "\\pichgoal" + getHeight() * 15 + " ");
        // Two lower-case hex digits per byte, each read as unsigned.
        for(byte b : bas.toByteArray()) sb.append(String.format("%02x", b & 0xff));
        return sb.append("}").toString();
    }
}
