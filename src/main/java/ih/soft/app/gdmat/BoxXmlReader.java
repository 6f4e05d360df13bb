/*
 * Rebuilds editor boxes from a parsed XML DOM. parseBoxes looks for a Boxes element among the
 * root's children and treats each of its element children as one box, reading that box's child
 * elements by case-insensitive tag name into local defaults. Each box is then built as a text or
 * image box, set up through a fixed order of setters, added to a BoxManager whose loading flag
 * stays raised for the whole pass, and reported to the story as progress. Hyperlink children are
 * handed to parseHyperlinks, which returns range and URL pairs for the box's link table. A number
 * that fails to parse stops the whole load with a LoadException carrying the parser's message.
 */
package ih.soft.app.gdmat;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class BoxXmlReader
{
    /**
     * Returns the boxes in document order, or an empty array when no Boxes element is found; story
     * supplies the zoom used for scaling and receives progress events.
     */
    static final EditorBox[] parseBoxes(Document doc, Story story) throws LoadException
    {
        Vector<EditorBox> boxes = new Vector<EditorBox>();
        // The search looks only at the root's direct children, so Boxes must sit one level below
        // the document element rather than be the root itself; the tag match ignores case.
        Element container = doc.getDocumentElement();
        NodeList nodes = container.getChildNodes();
        // Set once a "Boxes" element is found. Only then is container that element; otherwise it
        // is just the last element child seen.
        boolean found = false;
        for(int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE)
            {
                if((container = (Element)node).getTagName().equalsIgnoreCase("Boxes")) {found = true;break;}
            }
        }

        Vector<Element> boxElements = new Vector<Element>();
        // Without a Boxes element the list stays empty, the box loop never runs and the result is
        // an empty array.
        if(found)
        {
            nodes = container.getChildNodes();
            for(int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE)
                {
                    boxElements.add((Element)node);
                }
            }
        }
        BoxManager mgr = new BoxManager();
        // The flag is raised before any box is added and is reset only after the last box has been
        // registered.
        mgr.loading = true;
        for(int i = 0; i < boxElements.size(); i++)
        {
            // -1 marks a value the XML did not supply; colours, border width and opacity replace
            // it further down, while position and size are passed on as -1.
            int x = -1;
            int y = -1;
            int w = -1;
            int h = -1;
            int dimensionLeft = -1;
            int dimensionTop = -1;
            int dimensionWidth = -1;
            int dimensionHeight = -1;
            // 1000 is the text-box type, so a box without BoxType is built as a plain EditorBox.
            int boxType = 1000;
            int boxBackColor_R = -1;
            int boxBackColor_G = -1;
            int boxBackColor_B = -1;
            int boxBorderColor_R = -1;
            int boxBorderColor_G = -1;
            int boxBorderColor_B = -1;
            int boxBorderWidth = -1;
            int zIndex = 0;
            // Holds three states: -1 when IsOpaque is absent, 1 when it is true and 0 when it is
            // false; the image branch treats -1 differently from 0.
            int isOpaque = -1;
            double angle = 0.0D;
            boolean focussed = false;
            String controlName = "";
            String rtf = "";
            Hashtable<LinkRange, String> links = new Hashtable<LinkRange, String>();
            boolean sameCanvasBg = false;
            boolean textHighlight = false;
            boolean fitToBox = false;
            boolean keepRatio = false;
            boolean hFlip = false;
            boolean vFlip = false;
            boolean clockwise = false;
            boolean counterClockwise = false;
            String imageFilePath = "";
            String altText = "";
            int imageOrigWidth = -1;
            int imageOrigHeight = -1;
            int hAlign = -1;
            int vAlign = -1;
            NodeList fields = boxElements.elementAt(i).getChildNodes();
            for(int k = 0; k < fields.getLength(); k++)
            {
                Element e;
                Node node;
                if((node = fields.item(k)).getNodeType() == Node.ELEMENT_NODE)
                {
                    String tag = (e = (Element)node).getTagName();
                    String val = e.getTextContent();
                    // An element with empty text keeps its default. A Hyperlink element is judged
                    // by the combined text of its descendants, so it is skipped when all of that
                    // text is empty.
                    if(tag == null || tag.equals("") || val == null || val.equals("")) continue;

                    // These three tags are read and ignored, and a tag matching no branch is
                    // ignored in the same way.
                    if(tag.equalsIgnoreCase("GroupID")) {}
                    else if(tag.equalsIgnoreCase("LinkID")) {}
                    else if(tag.equalsIgnoreCase("LinkPosition")) {}
                    else if(tag.equalsIgnoreCase("Left"))
                    {
                        try
                        {
                            x = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            // A NumberFormatException from any numeric field becomes a
                            // LoadException, which ends the load for every box, not just this one.
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("Top"))
                    {
                        try
                        {
                            y = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("Width"))
                    {
                        try
                        {
                            w = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("Height"))
                    {
                        try
                        {
                            h = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("DimensionLeft"))
                    {
                        try
                        {
                            dimensionLeft = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("DimensionTop"))
                    {
                        try
                        {
                            dimensionTop = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("DimensionWidth"))
                    {
                        try
                        {
                            dimensionWidth = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("DimensionHeight"))
                    {
                        try
                        {
                            dimensionHeight = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("Focussed"))
                    {
                        try
                        {
                            focussed = Boolean.parseBoolean(val.toLowerCase());
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("BoxBackColor_R"))
                    {
                        try
                        {
                            boxBackColor_R = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("BoxBackColor_G"))
                    {
                        try
                        {
                            boxBackColor_G = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("BoxBackColor_B"))
                    {
                        try
                        {
                            boxBackColor_B = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("TextHighlight"))
                    {
                        try
                        {
                            textHighlight = Boolean.parseBoolean(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("SameCanvasBg"))
                    {
                        try
                        {
                            sameCanvasBg = Boolean.parseBoolean(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("ImageFilePath"))
                    {
                        imageFilePath = val;
                    }
                    else if(tag.equalsIgnoreCase("ImageOrigWidth"))
                    {
                        try
                        {
                            imageOrigWidth = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("ImageOrigHeight"))
                    {
                        try
                        {
                            imageOrigHeight = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("FitToBox"))
                    {
                        try
                        {
                            fitToBox = Boolean.parseBoolean(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("KeepRatio"))
                    {
                        try
                        {
                            keepRatio = Boolean.parseBoolean(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("HAlign"))
                    {
                        try
                        {
                            hAlign = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("VAlign"))
                    {
                        try
                        {
                            vAlign = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("HFlip"))
                    {
                        try
                        {
                            hFlip = Boolean.parseBoolean(val.toLowerCase());
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("VFlip"))
                    {
                        try
                        {
                            vFlip = Boolean.parseBoolean(val.toLowerCase());
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("Clkwise90"))
                    {
                        try
                        {
                            clockwise = Boolean.parseBoolean(val.toLowerCase());
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("CntrClkwise90"))
                    {
                        try
                        {
                            counterClockwise = Boolean.parseBoolean(val.toLowerCase());
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("Angle"))
                    {
                        try
                        {
                            angle = Double.parseDouble(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("AltText"))
                    {
                        altText = val;
                    }
                    else if(tag.equalsIgnoreCase("ZIndex"))
                    {
                        try
                        {
                            zIndex = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("IsOpaque"))
                    {
                        try
                        {
                            // Maps the text to the tri-state flag: "true" in any case gives 1 and
                            // any other text gives 0.
                            isOpaque = Boolean.parseBoolean(val.toLowerCase()) ? 1 : 0;
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("BoxBorderColor_R"))
                    {
                        try
                        {
                            boxBorderColor_R = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("BoxBorderColor_G"))
                    {
                        try
                        {
                            boxBorderColor_G = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("BoxBorderColor_B"))
                    {
                        try
                        {
                            boxBorderColor_B = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("BoxBorderWidth"))
                    {
                        try
                        {
                            boxBorderWidth = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("ControlName"))
                    {
                        controlName = val;
                    }
                    else if(tag.equalsIgnoreCase("BoxType"))
                    {
                        try
                        {
                            boxType = Integer.parseInt(val);
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                    else if(tag.equalsIgnoreCase("RTF"))
                    {
                        rtf = val;
                    }
                    else if(tag.equalsIgnoreCase("Hyperlink"))
                    {
                        // Hyperlink is read from its child elements, not from its text. A later
                        // link with an equal range replaces an earlier one in the table. A link
                        // without a Url is skipped.
                        BoxLink[] boxLinks = BoxXmlReader.parseHyperlinks(e);
                        for(int l = 0; l < boxLinks.length; l++)
                        {
                            if(boxLinks[l].url != null) links.put(boxLinks[l].range, boxLinks[l].url);
                        }
                    }
                }
                try
                {
                    // Pauses 10 ms after every child node, text nodes included, so load time grows
                    // with the node count; an interrupt is ignored.
                    Thread.sleep(10);
                }
                catch (Exception ex)
                {
                }
            }
            // Any BoxType other than 1000 produces an ImageEditorBox, but only type 1001 gets its
            // image fields set further down.
            EditorBox box = boxType == 1000 ? new EditorBox(dimensionLeft, dimensionTop)
                : new ImageEditorBox(dimensionLeft, dimensionTop);
            box.setZOrder(zIndex);
            box.setName(controlName);
            // Zoom is a percentage, so a story zoom of 150 gives a scale of 1.5.
            box.setScale(story.zoom / 100f);
            box.setDimension(new Dimension(dimensionWidth, dimensionHeight));
            // Only -1 and values above 255 fall back to 255, so the background defaults to white;
            // for example R=300, G=-1, B=128 gives (255, 255, 128).
            Color boxBg = new Color(
                    boxBackColor_R = (boxBackColor_R == -1 || boxBackColor_R > 255) ? 0xff : boxBackColor_R,
                    boxBackColor_G = (boxBackColor_G == -1 || boxBackColor_G > 255) ? 0xff : boxBackColor_G,
                    boxBackColor_B = (boxBackColor_B == -1 || boxBackColor_B > 255) ? 0xff : boxBackColor_B
                    );
            box.setBoxBackground(boxBg);
            box.setTextHighlight(textHighlight);
            // The selection is saved because selectAll and setCaretPosition below change it.
            int posFrom = box.getTextComponent().getSelectionStart();
            int posTo = box.getTextComponent().getSelectionEnd();
            SimpleAttributeSet set = new SimpleAttributeSet();
            StyleConstants.setBackground(set, boxBg);
            // In a box that is not a text box, all existing text gets the background colour, and
            // the text colour is also set to that colour.
            if(!box.isTextBox())
            {
                box.getTextComponent().selectAll();
                ((JTextPane) box.getTextComponent()).setCharacterAttributes(set, false);
                box.setTextColor(boxBg);
            }
            // Moving the caret to the end leaves no selection, so the next setCharacterAttributes
            // changes the JTextPane's input attributes and newly typed text gets the background
            // colour.
            box.getTextComponent().setCaretPosition((box.getTextComponent().getDocument().getLength()));
            ((JTextPane) box.getTextComponent()).setCharacterAttributes(set, false);
            // Restores the selection saved above.
            box.getTextComponent().setSelectionStart(posFrom);
            box.getTextComponent().setSelectionEnd(posTo);
            box.setSameCanvasBg(sameCanvasBg);
            box.setTransparent(sameCanvasBg);
            // Missing or out-of-range border components fall back to 0, so the border defaults to
            // black.
            box.setBorderColor(new Color(
                    boxBorderColor_R = (boxBorderColor_R == -1 || boxBorderColor_R > 255) ? 0 : boxBorderColor_R,
                    boxBorderColor_G = (boxBorderColor_G == -1 || boxBorderColor_G > 255) ? 0 : boxBorderColor_G,
                    boxBorderColor_B = (boxBorderColor_B == -1 || boxBorderColor_B > 255) ? 0 : boxBorderColor_B
                    ));
            // A missing border width becomes 0.
            box.setBorderWidth(boxBorderWidth = boxBorderWidth == -1 ? 0 : boxBorderWidth);
            box.setRtf(rtf);
            // An explicit IsOpaque of false removes the background after colour and RTF have been
            // applied, for both box types.
            if(isOpaque == 0) box.setBoxBackground(null);
            box.setLinks(links);
            box.setHorizontalFlip(hFlip);
            box.setVerticalFlip(vFlip);
            box.setClockwise90(clockwise);
            box.setCounterClockwise90(counterClockwise);
            box.setAngle(angle);
            box.setBounds(x,y,w,h);
            if(boxType == 1001)
            {
                // An image box without an IsOpaque element also loses its background, so image
                // boxes are transparent unless IsOpaque is true.
                if(isOpaque == -1) box.setBoxBackground(null);
                ((ImageEditorBox) box).imageFile = new File(imageFilePath);
                ((ImageEditorBox) box).imageSize.setOrigWidth(imageOrigWidth);
                ((ImageEditorBox) box).imageSize.setOrigHeight(imageOrigHeight);
                ((ImageEditorBox) box).setKeepRatio(keepRatio);
                ((ImageEditorBox) box).setFitToBox(fitToBox);
                ((ImageEditorBox) box).setHAlign(hAlign);
                ((ImageEditorBox) box).setVAlign(vAlign);
                ((ImageEditorBox) box).altText = altText;
                ((ImageEditorBox) box).loadImage();
            }
            // The bounds are set again after the image block, so the stored x, y, w and h are the
            // last bounds applied, even for image boxes.
            box.setBounds(x, y, w, h);
            mgr.add(box);
            // Every box is added once, and a focussed box is added a second time with the focus
            // flag; any other box has its focus cleared.
            if(focussed) mgr.add(box, focussed);
            else box.clearFocus();
            box.refresh();
            boxes.add(box);
            // Progress runs from 20 to 100 over the boxes: with 4 boxes it reports 40, 60, 80 and
            // 100, and with 3 boxes it reports 46, 73 and 100 because of integer division.
            story.fireProgress("PROGRESS", Integer.valueOf(-1), Integer.valueOf(20 + (i + 1) * 80 / boxElements.size()));
        }
        // The flag is left raised only when the manager reports more than one box, so it ends
        // false for zero or one box.
        mgr.loading = mgr.getBoxes().length > 1;
        return boxes.toArray(new EditorBox[0]);
    }

    /**
     * Treats each element child of the Hyperlink element as one link, whose Range and Url children
     * are read in any order; the result keeps document order.
     */
    private static final BoxLink[] parseHyperlinks(Element elem) throws LoadException
    {
        Vector<Element> linkElements = new Vector<Element>();
        Vector<BoxLink> links = new Vector<BoxLink>();
        NodeList nodes = elem.getChildNodes();
        for(int i = 0; i < nodes.getLength(); i++)
        {
            Node node;
            if((node = nodes.item(i)).getNodeType() == Node.ELEMENT_NODE)
            {
                linkElements.add((Element)node);
            }
        }
        for(int i = 0; i < linkElements.size(); i++)
        {
            // A link without a Range keeps -1 for both positions, and a link without a Url keeps a
            // null URL, which parseBoxes then drops.
            int startPosition = -1;
            int endPosition = -1;
            String url = null;
            NodeList fields = linkElements.elementAt(i).getChildNodes();
            for(int k = 0; k < fields.getLength(); k++)
            {
                Node node;
                if((node = fields.item(k)).getNodeType() == Node.ELEMENT_NODE)
                {
                    // The parameter elem is reused to hold the current field, so after this point
                    // it no longer refers to the Hyperlink element.
                    String tag = (elem = (Element)node).getTagName();
                    if(tag == null || tag.equals("")) continue;

                    if(tag.equalsIgnoreCase("Range"))
                    {
                        NodeList rangeFields = elem.getChildNodes();
                        for(int l = 0; l < rangeFields.getLength(); l++)
                        {
                            Node node1;
                            if((node1 = rangeFields.item(l)).getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element e;
                                String tag1 = (e = (Element)node1).getTagName();
                                // Unlike parseBoxes, empty values are not skipped here, so an
                                // empty StartPosition or EndPosition fails parseInt and stops the
                                // load.
                                String val = e.getTextContent();
                                if(tag1.equalsIgnoreCase("StartPosition"))
                                {
                                    try
                                    {
                                        startPosition = Integer.parseInt(val);
                                    }
                                    catch (Exception ex)
                                    {
                                        throw new LoadException(ex.getMessage());
                                    }
                                }
                                else if(tag1.equalsIgnoreCase("EndPosition"))
                                {
                                    try
                                    {
                                        endPosition = Integer.parseInt(val);
                                    }
                                    catch (Exception ex)
                                    {
                                        throw new LoadException(ex.getMessage());
                                    }
                                }
                            }
                        }
                    }
                    else if(tag.equalsIgnoreCase("Url"))
                    {
                        // An empty Url element yields an empty string rather than null, so the
                        // caller keeps that link.
                        String val = elem.getTextContent();
                        try
                        {
                            url = val;
                        }
                        catch (Exception ex)
                        {
                            throw new LoadException(ex.getMessage());
                        }
                    }
                }
            }
            try
            {
                Thread.sleep(10);
            }
            catch (Exception ex)
            {
            }
            // A link is created for every child element, even one with neither Range nor Url.
            LinkRange range = new LinkRange(startPosition, endPosition);
            links.add(new BoxLink(range, url));
        }
        return links.toArray(new BoxLink[0]);
    }
}
