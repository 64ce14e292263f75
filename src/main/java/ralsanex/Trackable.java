/*
 * Base for objects chained through previous and next references, each also holding a feature
 * manager and an array of feature values; only setNext changes the links.
 */
package ralsanex;

/**
 *
 * @param <T> Trackable subclass
 */
public abstract class Trackable<T extends Trackable<T>> {

    private final Feature.Manager<T> featureManager;

    private double[] featureValues;

    private T previous;

    private T next;

    protected Trackable(final Feature.Manager<T> featureManager) {
        this.featureManager = featureManager;
    }

    public final Feature.Manager<T> getFeatureManager() {
        return this.featureManager;
    }

    public final double[] getFeatureValues() {
        return this.featureValues;
    }

    public final void setFeatureValues(final double... featureValues) {
        this.featureValues = featureValues;
    }

    public final T getPrevious() {
        return this.previous;
    }

    public final T getNext() {
        return this.next;
    }

    public final void setNext(final T next) {
        // Linking keeps both directions consistent: the old successor loses its back link and the
        // old predecessor of next loses its forward link, so after a.setNext(c) where b.next was
        // c, b.next becomes null.
        if (this.getNext() != next) {
            final T oldNext = this.getNext();

            this.next = next;

            if (oldNext != null) {
                ((Trackable<T>) oldNext).previous = null;
            }

            if (next != null) {
                if (next.getPrevious() != null) {
                    ((Trackable<T>) next.getPrevious()).next = null;
                }

                ((Trackable<T>) next).previous = (T) this;
            }
        }
    }

}
