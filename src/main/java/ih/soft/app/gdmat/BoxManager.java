/*
 * Holds a story's boxes in insertion order, each at most once, and gives the focus to one box by
 * clearing the focus of every other held box before setting it on the chosen one.
 */
package ih.soft.app.gdmat;

import java.util.Vector;

/**
 * Keeps the boxes of a story and which of them has the focus.
 */
final class BoxManager
{
    boolean loading;
    private Vector<EditorBox> boxes = new Vector<EditorBox>();

    void add(EditorBox box)
    {
        if(!boxes.contains(box)) boxes.add(box);
    }

    void add(EditorBox box, boolean focussed)
    {
        add(box);
        if(focussed)
        {
            for(int i = 0; i < boxes.size(); i++)
            {
                if(boxes.elementAt(i) != box) boxes.elementAt(i).clearFocus();
            }
            box.focussed = true;
            box.repaint();
        }
    }

    EditorBox[] getBoxes()
    {
        return boxes.toArray(new EditorBox[0]);
    }
}
