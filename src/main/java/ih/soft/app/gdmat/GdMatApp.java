/*
 * Starts the application by building a window on the Swing event thread, with a File menu and a
 * scroll pane around the current story's canvas, and opens the file named by the first argument if
 * one is given. Each menu choice asks for a file and hands the command text and the file to start,
 * which does the work on a new thread. Results, progress and errors come back to the event thread
 * through invokeLater, and all state is held in static fields.
 */
package ih.soft.app.gdmat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The start: a window showing the current story's canvas, with a File menu to open a story and
 * to export it as HTML or RTF.
 */
public final class GdMatApp implements ActionListener, PropertyChangeListener
{
    private static JFrame frame;
    private static JScrollPane pane;
    private static JProgressBar bar;
    private static Story story;

    private GdMatApp() {}

    public static void main(final String[] args)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // One instance listens to every menu item, and the item's label is the command
                // that start acts on.
                GdMatApp app = new GdMatApp();
                story = new Story();
                frame = new JFrame(getAppName());
                JMenu menu = new JMenu("File");
                String[] items = {"Open...", "Export HTML...", "Export RTF..."};
                for(int i = 0; i < items.length; i++)
                {
                    JMenuItem item = new JMenuItem(items[i]);
                    item.addActionListener(app);
                    menu.add(item);
                }
                JMenuBar menuBar = new JMenuBar();
                menuBar.add(menu);
                frame.setJMenuBar(menuBar);
                frame.add(pane = new JScrollPane(story.canvas), BorderLayout.CENTER);
                frame.add(bar = new JProgressBar(0, 100), BorderLayout.SOUTH);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(800, 600);
                frame.setVisible(true);
                // Only the first argument is used, and it is opened as if chosen from the Open
                // item.
                if(args.length > 0) app.start("Open...", new File(args[0]));
            }
        });
    }

    /** Asks for a file for the chosen menu item, then runs it. */
    public void actionPerformed(ActionEvent e)
    {
        JFileChooser chooser = new JFileChooser();
        // Open uses an open dialog and both exports use a save dialog; cancelling does nothing.
        int answer = e.getActionCommand().equals("Open...") ? chooser.showOpenDialog(frame) : chooser.showSaveDialog(frame);
        if(answer == JFileChooser.APPROVE_OPTION) start(e.getActionCommand(), chooser.getSelectedFile());
    }

    /** Runs an open or an export off the event thread; a failure is shown and the story stays. */
    private void start(final String command, final File f)
    {
        // The story is captured now, so an export writes the story shown when it began even if an
        // open replaces the field meanwhile.
        final Story current = story;
        new Thread()
        {
            public void run()
            {
                try
                {
                    if(command.equals("Export HTML...")) DocumentExporter.exportHtml(f, current);
                    else if(command.equals("Export RTF...")) DocumentExporter.exportRtf(f, current);
                    else
                    {
                        // Loads into a fresh story and attaches the progress listener first so its
                        // events reach the bar; the shown story is replaced only after the load
                        // succeeds.
                        final Story s = new Story();
                        s.addPropertyChangeListener(GdMatApp.this);
                        s.load(f);
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                // Both are swapped on the event thread, so the field and the
                                // viewport change together.
                                story = s;
                                pane.setViewportView(s.canvas);
                            }
                        });
                    }
                }
                catch (final Exception ex)
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // Falls back to the exception's text when it carries no message.
                            JOptionPane.showMessageDialog(frame, ex.getMessage() != null ? ex.getMessage() : ex.toString(),
                                getAppName(), JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
            }
        }.start();
    }

    /** Moves the progress bar with a story's "PROGRESS" events. */
    public void propertyChange(final PropertyChangeEvent e)
    {
        if(!e.getPropertyName().equals("PROGRESS")) return;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The new value must be an Integer, and the bar spans 0 to 100.
                bar.setValue((Integer) e.getNewValue());
            }
        });
    }

    /** Shows the app name and t in the window's title; "" shows the app name alone. */
    static void setTitle(final String t)
    {
        // Before main has built the window, the call does nothing.
        if(frame == null) return;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                frame.setTitle(t.equals("") ? getAppName() : getAppName() + " - " + t);
            }
        });
    }

    static String getAppName()
    {
        return "GdMat";
    }

    static String colorToHex(Color c)
    {
        // Writes two uppercase hex digits per channel and drops alpha, so Color.RED gives #FF0000.
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }
}
