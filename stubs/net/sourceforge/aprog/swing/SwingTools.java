/*
 * Stand-in for net.sourceforge.aprog.swing.SwingTools, written from this project's calls:
 * only the members that the project uses, doing the work that its callers expect.
 */
package net.sourceforge.aprog.swing;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.sourceforge.aprog.af.MacOSXTools;
import net.sourceforge.aprog.i18n.Messages;
import net.sourceforge.aprog.tools.Tools;

/**
 * Swing helpers.
 */
public final class SwingTools {

    /**
     * The menu shortcut modifier for {@link KeyStroke#getKeyStroke(String)}: "meta" on macOS, else "ctrl".
     */
    public static final String META = MacOSXTools.MAC_OS_X ? "meta" : "ctrl";

    private SwingTools() {
        // Static members only
    }

    public static void useSystemLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (final Exception exception) {
            throw Tools.unchecked(exception);
        }
    }

    /**
     * Packs <code>window</code> and centers it on the screen.
     *
     * @return <code>window</code>
     */
    public static <W extends Window> W packAndCenter(final W window) {
        window.pack();
        window.setLocationRelativeTo(null);
        return window;
    }

    public static JScrollPane scrollable(final Component component) {
        return new JScrollPane(component);
    }

    public static Box horizontalBox(final Component... components) {
        final Box result = Box.createHorizontalBox();
        for (final Component component : components) {
            result.add(component);
        }
        return result;
    }

    /**
     * Call as <code>if (!canInvokeLaterThisMethodInAWT(this)) return;</code> at the start of a public no-argument
     * method of <code>object</code>.
     *
     * @return <code>true</code> on the event dispatch thread; otherwise queues the calling method of
     * <code>object</code> on that thread and returns <code>false</code>
     */
    public static boolean canInvokeLaterThisMethodInAWT(final Object object) {
        if (EventQueue.isDispatchThread()) {
            return true;
        }
        final String methodName = Tools.getCallerMethodName();
        EventQueue.invokeLater(() -> Tools.invoke(object, methodName));
        return false;
    }

    /**
     * @return An action invoking <code>methodName</code> of <code>objectOrClass</code> with <code>arguments</code>
     * (see {@link Tools#invoke(Object, String, Object...)})
     */
    public static InvokerAction action(final Object objectOrClass, final String methodName, final Object... arguments) {
        return new InvokerAction(objectOrClass, methodName, arguments);
    }

    /**
     * An action invoking a method; its setters return it.
     */
    public static final class InvokerAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private final Object objectOrClass;

        private final String methodName;

        private final Object[] arguments;

        InvokerAction(final Object objectOrClass, final String methodName, final Object[] arguments) {
            this.objectOrClass = objectOrClass;
            this.methodName = methodName;
            this.arguments = arguments;
        }

        public InvokerAction setName(final String name) {
            this.putValue(NAME, name);
            return this;
        }

        public InvokerAction setShortcut(final KeyStroke shortcut) {
            this.putValue(ACCELERATOR_KEY, shortcut);
            return this;
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            Tools.invoke(this.objectOrClass, this.methodName, this.arguments);
        }

    }

    /**
     * Translated menus and menu items (see {@link Messages#translate(Object)}).
     */
    public static final class I18N {

        private I18N() {
            // Static members only
        }

        /**
         * @param items The items; <code>null</code> adds a separator
         */
        public static JMenu menu(final String name, final JMenuItem... items) {
            final JMenu result = Messages.translate(new JMenu(name));
            for (final JMenuItem item : items) {
                if (item == null) {
                    result.addSeparator();
                } else {
                    result.add(item);
                }
            }
            return result;
        }

        public static JMenuItem item(final String name, final Object objectOrClass, final String methodName,
                final Object... arguments) {
            return Messages.translate(new JMenuItem(action(objectOrClass, methodName, arguments).setName(name)));
        }

        public static JMenuItem item(final String name, final KeyStroke shortcut, final Object objectOrClass,
                final String methodName, final Object... arguments) {
            return Messages.translate(new JMenuItem(action(objectOrClass, methodName, arguments).setName(name)
                    .setShortcut(shortcut)));
        }

    }

}
