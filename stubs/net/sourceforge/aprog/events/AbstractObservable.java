/*
 * Stand-in for net.sourceforge.aprog.events.AbstractObservable, written from this project's calls.
 */
package net.sourceforge.aprog.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An object with listeners, notified by the events that it fires.
 *
 * @param <L> the type of the listeners
 */
public abstract class AbstractObservable<L> {

    private final List<L> listeners = new CopyOnWriteArrayList<L>();

    public final void addListener(final L listener) {
        this.listeners.add(listener);
    }

    /**
     * An event of the enclosing observable.
     *
     * @param <S> the type of the source
     * @param <LL> the type of the listeners
     */
    public abstract class AbstractEvent<S, LL extends L> {

        protected AbstractEvent() {
            // Deliberately left empty
        }

        @SuppressWarnings("unchecked")
        public final S getSource() {
            return (S) AbstractObservable.this;
        }

        /**
         * Notifies each listener of the enclosing observable.
         */
        @SuppressWarnings("unchecked")
        public final void fire() {
            for (final L listener : AbstractObservable.this.listeners) {
                this.notifyListener((LL) listener);
            }
        }

        protected abstract void notifyListener(LL listener);

    }

}
