/*
 * Stand-in for net.sourceforge.aprog.i18n.Translator, written from this project's calls:
 * only the members that the project uses, doing the work that its callers expect.
 */
package net.sourceforge.aprog.i18n;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current locale and notifies its listeners when it changes.
 */
public final class Translator {

    private static final Translator DEFAULT_TRANSLATOR = new Translator();

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private volatile Locale locale = Locale.getDefault();

    private Translator() {
        // Only the default translator is used
    }

    public static Translator getDefaultTranslator() {
        return DEFAULT_TRANSLATOR;
    }

    public Locale getLocale() {
        return this.locale;
    }

    /**
     * Notifies the listeners when <code>locale</code> differs from the current locale.
     */
    public void setLocale(final Locale locale) {
        synchronized (this) {
            if (locale.equals(this.locale)) {
                return;
            }
            this.locale = locale;
        }
        final LocaleChangedEvent event = new LocaleChangedEvent();
        for (final Listener listener : this.listeners) {
            listener.localeChanged(event);
        }
    }

    public void addListener(final Listener listener) {
        this.listeners.add(listener);
    }

    /**
     * Receives the locale changes of a translator.
     */
    public static interface Listener {

        public abstract void localeChanged(LocaleChangedEvent event);

    }

    /**
     * Tells that the locale changed; the new one is {@link Translator#getLocale()}.
     */
    public static final class LocaleChangedEvent {

        LocaleChangedEvent() {
            // No data: callers only react to the change
        }

    }

}
