/*
 * Stand-in for net.sourceforge.aprog.events.AtomicVariable, written from this project's calls.
 */
package net.sourceforge.aprog.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe {@link Variable}.
 *
 * @param <T> the type of the value
 */
public final class AtomicVariable<T> implements Variable<T> {

    private final String name;

    private volatile T value;

    private final List<Listener<T>> listeners = new CopyOnWriteArrayList<Listener<T>>();

    /**
     * @param type the type of the value, which this stand-in does not check
     */
    public AtomicVariable(final Class<T> type, final String name, final T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final T getValue() {
        return this.value;
    }

    /**
     * Sets the value, then notifies every listener, even when the value is unchanged.
     */
    @Override
    public final void setValue(final T value) {
        this.value = value;
        final ValueChangedEvent<T, AtomicVariable<T>> event = new ValueChangedEvent<T, AtomicVariable<T>>(this);
        for (final Listener<T> listener : this.listeners) {
            listener.valueChanged(event);
        }
    }

    @Override
    public final void addListener(final Listener<T> listener) {
        this.listeners.add(listener);
    }

    @Override
    public final void removeListener(final Listener<T> listener) {
        this.listeners.remove(listener);
    }

    @Override
    public final Iterable<Listener<T>> getListeners() {
        return this.listeners;
    }

}
