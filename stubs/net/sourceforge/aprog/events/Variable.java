/*
 * Stand-in for net.sourceforge.aprog.events.Variable, written from this project's calls.
 */
package net.sourceforge.aprog.events;

/**
 * A named, typed value that notifies its listeners each time it is set.
 *
 * @param <T> the type of the value
 */
public interface Variable<T> {

    public String getName();

    public T getValue();

    public void setValue(T value);

    public void addListener(Listener<T> listener);

    public void removeListener(Listener<T> listener);

    public Iterable<Listener<T>> getListeners();

    /**
     * @param <T> the type of the value
     */
    public static interface Listener<T> {

        public void valueChanged(ValueChangedEvent<T, ?> event);

    }

    /**
     * Tells that a variable was set.
     *
     * @param <T> the type of the value
     * @param <V> the type of the variable
     */
    public static final class ValueChangedEvent<T, V extends Variable<T>> {

        private final V source;

        public ValueChangedEvent(final V source) {
            this.source = source;
        }

        public final V getSource() {
            return this.source;
        }

    }

}
