/*
 * Holds a loaded story: header fields read from the root element's children, the boxes in load
 * order, and a null-layout canvas on which each box is placed by z-order. load parses the XML,
 * takes the boxes BoxXmlReader builds from it and sizes the canvas to hold them. Listeners added
 * beforehand receive the events passed to fireProgress.
 */
package ih.soft.app.gdmat;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A story: its title, author and description, and its boxes on a canvas.
 */
public class Story
{
    String title;
    String author;
    String description;
    /** A percentage. */
    int zoom = 100;
    final JPanel canvas = new JPanel(null);
    final Vector<EditorBox> boxes = new Vector<EditorBox>();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    Story()
    {
        canvas.setBackground(Color.WHITE);
    }

    EditorBox[] getEditorBoxes()
    {
        return boxes.toArray(new EditorBox[0]);
    }

    void addPropertyChangeListener(PropertyChangeListener l)
    {
        support.addPropertyChangeListener(l);
    }

    void fireProgress(String name, Object oldValue, Object newValue)
    {
        // PropertyChangeSupport sends nothing when the old and new values are equal and not null.
        support.firePropertyChange(name, oldValue, newValue);
    }

    /** Reads a story file into this story and puts its boxes onto the canvas. */
    void load(File f) throws ParserConfigurationException, SAXException, IOException, LoadException
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        NodeList list = doc.getDocumentElement().getChildNodes();
        for(int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            if(node.getNodeType() != Node.ELEMENT_NODE) continue;
            // Names match without regard to case, so <title> also sets the title; a missing
            // element leaves its field null.
            if(node.getNodeName().equalsIgnoreCase("Title")) title = node.getTextContent();
            else if(node.getNodeName().equalsIgnoreCase("Author")) author = node.getTextContent();
            else if(node.getNodeName().equalsIgnoreCase("Description")) description = node.getTextContent();
        }
        EditorBox[] bx = BoxXmlReader.parseBoxes(doc, this);
        Dimension size = new Dimension();
        for(int i = 0; i < bx.length; i++)
        {
            boxes.add(bx[i]);
            // The canvas paints its first component on top, so a higher z-order goes before.
            int index = 0;
            while(index < canvas.getComponentCount() && ((EditorBox) canvas.getComponent(index)).zOrder > bx[i].zOrder) index++;
            // With a z-order 1 box already at index 0, a z-order 2 box stops at index 0 and goes
            // in front of it. An equal z-order also stops the scan, so a later box of equal
            // z-order lands above earlier ones.
            canvas.add(bx[i], index);
            // The preferred size reaches the furthest right and bottom edges: boxes at 10,20 sized
            // 200 x 50 and at 30,40 sized 80 x 60 give 210 x 100.
            size.width = Math.max(size.width, bx[i].getX() + bx[i].getWidth());
            size.height = Math.max(size.height, bx[i].getY() + bx[i].getHeight());
        }
        canvas.setPreferredSize(size);
    }
}
