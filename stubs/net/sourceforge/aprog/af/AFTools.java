/*
 * Stand-in for net.sourceforge.aprog.af.AFTools, written from this project's calls:
 * only the members that the project uses, doing the work that its callers expect.
 */
package net.sourceforge.aprog.af;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.i18n.Messages;
import net.sourceforge.aprog.i18n.Translator;

/**
 * Creates application contexts with default About, Preferences and Quit actions, and menu items performing them.
 */
public final class AFTools {

    static final String ABOUT = "actions.about";

    static final String PREFERENCES = "actions.preferences";

    static final String QUIT = "actions.quit";

    private static final Locale[] LOCALES = { Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.ITALIAN };

    private AFTools() {
        // Static members only
    }

    /**
     * @return A new context holding default "actions.about", "actions.preferences" and "actions.quit"
     */
    public static Context newContext() {
        final Context result = new Context();

        new AbstractAFAction(result, ABOUT) {

            @Override
            public void perform() {
                final Frame mainFrame = (Frame) result.get("mainFrame");
                String name = System.getProperty(MacOSXTools.APPLICATION_NAME);
                if (name == null && mainFrame != null) {
                    name = mainFrame.getTitle();
                }
                JOptionPane.showMessageDialog(mainFrame, name, Messages.translate("About"),
                        JOptionPane.INFORMATION_MESSAGE);
            }

        };

        new AbstractAFAction(result, PREFERENCES) {

            @Override
            public void perform() {
                final Translator translator = Translator.getDefaultTranslator();
                final String[] names = new String[LOCALES.length];
                String current = null;
                for (int i = 0; i < LOCALES.length; ++i) {
                    names[i] = LOCALES[i].getDisplayName(LOCALES[i]);
                    if (LOCALES[i].getLanguage().equals(translator.getLocale().getLanguage())) {
                        current = names[i];
                    }
                }
                final Object choice = JOptionPane.showInputDialog((Component) result.get("mainFrame"),
                        Messages.translate("Language"), Messages.translate("Preferences"),
                        JOptionPane.QUESTION_MESSAGE, null, names, current);
                for (int i = 0; i < LOCALES.length; ++i) {
                    if (names[i].equals(choice)) {
                        translator.setLocale(LOCALES[i]);
                    }
                }
            }

        };

        new AbstractAFAction(result, QUIT) {

            @Override
            public void perform() {
                final Window mainFrame = (Window) result.get("mainFrame");
                if (mainFrame != null) {
                    mainFrame.dispose();
                }
            }

        };

        return result;
    }

    public static JMenuItem newAboutItem(final Context context) {
        return newItem("About", context, ABOUT);
    }

    public static JMenuItem newPreferencesItem(final Context context) {
        return newItem("Preferences...", context, PREFERENCES);
    }

    public static JMenuItem newQuitItem(final Context context) {
        return newItem("Quit", context, QUIT);
    }

    /**
     * Performs the action held in <code>context</code> under <code>key</code>.
     */
    static void perform(final Context context, final String key) {
        final AbstractAFAction action = (AbstractAFAction) context.get(key);
        action.perform();
    }

    private static JMenuItem newItem(final String name, final Context context, final String key) {
        return Messages.translate(new JMenuItem(new AbstractAction(name) {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent event) {
                perform(context, key);
            }

        }));
    }

}
