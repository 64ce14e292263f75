/*
 * Features compute one number per trackable through a Generator, store it in a fixed slot of each
 * trackable's feature-value array, and keep Statistics used to normalize it. A Manager holds the
 * shared trackable list, the registered features and a counter that hands out slot indexes.
 * Constructing a feature registers it with its manager and grows the trackables' arrays so its
 * slot exists. updateValues regenerates, and optionally normalizes, every stored value; getValue
 * runs it lazily when the generator is flagged outdated. Distance subclasses turn a feature's
 * values for two trackables into a cost, by default their squared difference.
 */
package ralsanex;

import static ralsanex.RalsaNexTools.square;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.aprog.tools.Tools;

public abstract class Feature<T extends Trackable<T>> {

  public static final class Manager<T extends Trackable<T>> {

    /**
     * The list is kept by reference, not copied; feature constructors size feature-value arrays
     * only for trackables present at that moment.
     */
    private final List<T> trackables;
    private final List<Feature<T>> features;
    /**
     * Starts at -1 so the first newIndex call returns 0 and later calls return consecutive slots.
     */
    private int index;
    /**
     * Not read by this class; Frame clears it whenever cells are added or removed.
     */
    private boolean upToDate;

    public Manager(final List<T> trackables) {
      this.trackables = trackables;
      this.features = new ArrayList<>();
      this.index = -1;
    }

    public final boolean isUpToDate() {
      return this.upToDate;
    }

    public final void setUpToDate(final boolean upToDate) {
      this.upToDate = upToDate;
    }

    public final List<T> getTrackables() {
      return this.trackables;
    }

    public final List<Feature<T>> getFeatures() {
      return this.features;
    }

    public final Set<String> getFeatureIds() {
      // A LinkedHashSet keeps registration order and collapses duplicate ids into one entry.
      final Set<String> result = new LinkedHashSet<>();
      for (final Feature<T> feature : getFeatures()) {
        result.add(feature.getId());
      }
      return result;
    }

    /**
     * @return the first feature with the given id, or null if there is none
     */
    public final Feature<T> getFeature(final String id) {
      // Linear scan in registration order, so with duplicate ids the earliest registered feature
      // is returned.
      for (final Feature<T> feature : getFeatures()) {
        if (Tools.equals(id, feature.getId())) return feature;
      }
      return null;
    }

    public final void updateFeatureValues() {
      for (final Feature<T> feature : getFeatures()) {
        feature.updateValues();
      }
    }

    public final int newIndex() {
      return ++this.index;
    }

  }

  private final Manager<T> manager;
  private final String id;
  private final Generator<T> generator;
  /**
   * Slot in each trackable's feature-value array; a negative index means nothing is stored and
   * values are generated on each request.
   */
  private final int index;
  private final Statistics statistics;
  /**
   * Starts true in the constructor, so stored values are replaced by their normalized form after
   * each update.
   */
  private boolean autoNormalized;

  protected Feature(final Manager<T> manager, final int index, final String id, final Generator<T> generator) {
    this.manager = manager;
    this.id = id;
    this.generator = generator;
    this.index = index;
    this.statistics = new Statistics();
    this.autoNormalized = true;
    getManager().getFeatures().add(this);
    // Runs after registration so this slot exists: with index 2 and an array of length 1, each
    // trackable gets a copy of length 3, the new entries 0.
    resizeAllTrackableFeatureValues();
  }

  public final boolean isAutoNormalized() {
    return this.autoNormalized;
  }

  public final void setAutoNormalized(final boolean autoNormalized) {
    if (isAutoNormalized() != autoNormalized) {
      this.autoNormalized = autoNormalized;
      // Stored values are in the old form and must be rebuilt; a count of 0 means no non-NaN value
      // has been recorded yet, so there is nothing to convert.
      if (getStatistics().getCount() > 0) {
        updateValues();
      }
    }
  }

  public final Manager<T> getManager() {
    return this.manager;
  }

  public final String getId() {
    return this.id;
  }

  public final Generator<T> getGenerator() {
    return this.generator;
  }

  public final int getIndex() {
    return this.index;
  }

  public final Statistics getStatistics() {
    return this.statistics;
  }

  /**
   * Regenerates the values of all trackables, updates the statistics and
   * normalizes the stored values when auto-normalization is on.
   */
  public final void updateValues() {
    // Reset first so the statistics describe only this pass.
    getStatistics().reset();
    for (final T trackable : getManager().getTrackables()) {
      final double value = getGenerator().generateValue(trackable);
      if (getIndex() >= 0) {
        trackable.getFeatureValues()[getIndex()] = value;
      }
      // NaN values are still stored but kept out of the statistics.
      if (!Double.isNaN(value)) {
        getStatistics().addValue(value);
      }
    }
    // A second pass is needed because normalizing uses statistics gathered over all trackables.
    if (isAutoNormalized() && getIndex() >= 0) {
      for (final T trackable : getManager().getTrackables()) {
        trackable.getFeatureValues()[getIndex()] = getStatistics().getNormalizedValue(trackable.getFeatureValues()[getIndex()]);
      }
    }
  }

  public final double getValue(final T trackable) {
    // The flag is cleared before updating, so one outdating causes a single recomputation; with a
    // negative index this still refreshes the statistics.
    if (getGenerator().isOutdated()) {
      getGenerator().setOutdated(false);
      updateValues();
    }
    // With a negative index nothing is stored, so the generator runs on every call.
    return getIndex() >= 0 ? trackable.getFeatureValues()[getIndex()] : getGenerator().generateValue(trackable);
  }

  /**
   * When auto-normalized, the stored value is already normalized. Otherwise, or with a negative
   * index (nothing stored), the raw value is normalized here.
   */
  public final double getNormalizedValue(final T trackable) {
    final double value = getValue(trackable);
    return isAutoNormalized() && getIndex() >= 0 ? value : getStatistics().getNormalizedValue(value);
  }

  public final double getDenormalizedValue(final T trackable) {
    final double value = getValue(trackable);
    // Inverse case of getNormalizedValue: a stored normalized value is mapped back, otherwise the
    // raw value is returned unchanged.
    return isAutoNormalized() && getIndex() >= 0 ? getStatistics().getDenormalizedValue(value) : value;
  }

  private final void resizeAllTrackableFeatureValues() {
    if (getIndex() >= 0) {
      for (final T trackable : getManager().getTrackables()) {
        if (trackable.getFeatureValues() == null) {
          trackable.setFeatureValues(new double[getIndex() + 1]);
        } else if (trackable.getFeatureValues().length <= getIndex()) {
          trackable.setFeatureValues(Arrays.copyOf(trackable.getFeatureValues(), getIndex() + 1));
        }
      }
    }
  }

  public static abstract class Distance<T extends Trackable<T>> {

    /**
     * Defaults to 0.
     */
    private double weight;

    public final double getWeight() {
      return this.weight;
    }

    public final void setWeight(final double weight) {
      this.weight = weight;
    }

    public abstract double computeDistance(T trackable1, T trackable2);

    public static final class DefaultImplementation<T extends Trackable<T>> extends Distance<T> {

      private final String featureId;

      public DefaultImplementation(final String featureId) {
        this.featureId = featureId;
      }

      /**
       * {@inheritDoc}
       *
       * @see Feature.Distance#computeDistance(Trackable, Trackable)
       */
      @Override
      public final double computeDistance(final T trackable1, final T trackable2) {
        // Looks the feature up by id through the first trackable's manager on every call.
        return computeDistance(trackable1.getFeatureManager().getFeature(this.featureId), trackable1, trackable2);
      }

      /**
       * @return the squared difference of the feature values
       */
      public static final <T extends Trackable<T>> double computeDistance(final Feature<T> feature, final T trackable1, final T trackable2) {
        return square(feature.getValue(trackable1) - feature.getValue(trackable2));
      }

    }

  }

  public static interface Generator<T extends Trackable<T>> {

    void setOutdated(boolean outdated);

    boolean isOutdated();

    double generateValue(T trackable);

    public static abstract class Abstract<T extends Trackable<T>> implements Generator<T> {

      /**
       * Starts false, so the first getValue does not trigger updateValues on its own.
       */
      private boolean outdated;

      /**
       * {@inheritDoc}
       */
      @Override
      public final boolean isOutdated() {
        return this.outdated;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public final void setOutdated(final boolean outdated) {
        this.outdated = outdated;
      }
    }

  }

  public final static class DefaultImplementation<T extends Trackable<T>> extends Feature<T> {

    public DefaultImplementation(final Manager<T> manager, final String id, final Generator<T> generator) {
      // Takes the manager's next index, so features get slots 0, 1, 2 in creation order.
      super(manager, manager.newIndex(), id, generator);
    }

  }

}
