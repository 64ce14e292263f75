/*
 * Stand-in for net.sourceforge.aprog.af.AFMainFrame, written from this project's calls:
 * only the members that the project uses, doing the work that its callers expect.
 */
package net.sourceforge.aprog.af;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import net.sourceforge.aprog.context.Context;

/**
 * The main frame of a context; closing it performs the context's "actions.quit".
 */
public final class AFMainFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private final Context context;

    private AFMainFrame(final Context context) {
        this.context = context;
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(final WindowEvent event) {
                AFTools.perform(context, AFTools.QUIT);
            }

        });
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * @return A new frame, put in <code>context</code> under "mainFrame"
     */
    public static AFMainFrame newMainFrame(final Context context) {
        final AFMainFrame result = new AFMainFrame(context);
        context.set("mainFrame", result);
        return result;
    }

}
