/*
 * Stand-in for net.sourceforge.aprog.i18n.Messages, written from this project's calls:
 * only the members that the project uses, doing the work that its callers expect.
 */
package net.sourceforge.aprog.i18n;

import java.awt.Dialog;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Translates keys with the resource bundle at the messages base, for the locale of the default translator.
 */
public final class Messages {

    private static volatile String messagesBase;

    private Messages() {
        // Static members only
    }

    /**
     * @param messagesBase A resource path without extension, such as <code>"ralsanex/ui/Messages"</code>
     */
    public static void setMessagesBase(final String messagesBase) {
        Messages.messagesBase = messagesBase;
    }

    /**
     * @return The entry for <code>key</code> in the bundle for the current locale, or <code>key</code>
     */
    public static String translate(final String key) {
        final String base = messagesBase;
        if (key == null || base == null) {
            return key;
        }
        try {
            return ResourceBundle.getBundle(base.replace('/', '.'),
                    Translator.getDefaultTranslator().getLocale()).getString(key);
        } catch (final MissingResourceException exception) {
            return key;
        }
    }

    /**
     * Translates the text of a button, menu item or label, or the title of a dialog.
     *
     * @return <code>component</code>
     */
    public static <T> T translate(final T component) {
        if (component instanceof AbstractButton) {
            final AbstractButton button = (AbstractButton) component;
            button.setText(translate(button.getText()));
        } else if (component instanceof JLabel) {
            final JLabel label = (JLabel) component;
            label.setText(translate(label.getText()));
        } else if (component instanceof Dialog) {
            final Dialog dialog = (Dialog) component;
            dialog.setTitle(translate(dialog.getTitle()));
        }
        return component;
    }

}
