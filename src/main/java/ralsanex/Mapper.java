package ralsanex;

import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.max;
import static java.lang.Math.pow;
import static ralsanex.RalsaNexTools.square;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ralsanex.Cell.FeatureExtractor;

/**
 * <span class="en">This class allows to map cells from one frame to the next
 * one.</span> <span class="fr">Cette classe permet de mettre en correspondance
 * les cellules d'une trame vers la suivante.</span>
 */
public abstract class Mapper {

  /**
   * <span class="en">Association of a cell of a frame with a cell of the next
   * frame, with its cost.</span>
   * <span class="fr">Association d'une cellule d'une trame avec une cellule
   * de la trame suivante, avec son coût.</span>
   */
  public final class Association implements Comparable<Association> {

    /**
     * <span class="en">Index of a Cell.</span>
     * <span class="fr">Index d'une Cell.</span>
     */
    private final int index1;
    private final Cell cell1;
    /**
     * <span class="en">Index of a Cell to associate with the one with id1.</span>
     * <span class="fr">Index d'une Cell à associer à celle d'id id1.</span>
     */
    private final int index2;
    private final Cell cell2;
    private final double cost;

    public Association(final Cell cell1, final Cell cell2) {
      this(cell1.getIndexInFrame(), cell1, cell2.getIndexInFrame(), cell2);
    }

    public Association(final int index1, final Cell cell1, final int index2, final Cell cell2) {
      this.index1 = index1;
      this.cell1 = cell1;
      this.index2 = index2;
      this.cell2 = cell2;
      final Feature.Manager<Cell> featureManager = cell1.getFrame().getSequence().getFeatureManager();
      double cost = 0.;
      double totalWeight = 0.;
      // Weighted sum of the distances with a positive weight
      for (final Feature.Distance<Cell> distance : getDistances().values()) {
        final double weight = distance.getWeight();
        if (0. < weight) {
          cost += weight * distance.computeDistance(cell1, cell2);
          totalWeight += weight;
        }
      }
      // Requires features with ids "area" and "density5" to be registered. getFeature returns null
      // otherwise.
      final double area1 = featureManager.getFeature("area").getValue(cell1);
      // The density is floored at 0.001 so the factor stays positive.
      cost *= pow(max(0.001, featureManager.getFeature("density5").getValue(cell1)), 60.0);
      cost /= pow(area1, 1.0);
      // Contours whose point counts multiply to less than 9 get an infinite cost: 2 × 4 = 8 is
      // rejected, 3 × 3 = 9 is not. Otherwise the cost is divided by the total weight. With no
      // positive weight this gives NaN or infinity.
      cost = cell1.getContour().npoints * cell2.getContour().npoints < 9 ? POSITIVE_INFINITY : cost / totalWeight;
      this.cost = cost;
    }

    /**
     * <span class="en">Index of a Cell.</span>
     * <span class="fr">Index d'une Cell.</span>
     *
     * @return <span class="en">Index of a Cell.</span>
     * <span class="fr">Index d'une Cell.</span>
     */
    public final int getIndex1() {
      return this.index1;
    }

    public final Cell getCell1() {
      return this.cell1;
    }

    /**
     * <span class="en">Index of a Cell to associate with the one with id1.</span>
     * <span class="fr">Index d'une Cell à associer à celle d'id id1.</span>
     *
     * @return <span class="en">Index of a Cell to associate with the one with id1.</span>
     * <span class="fr">Index d'une Cell à associer à celle d'id id1.</span>
     */
    public final int getIndex2() {
      return this.index2;
    }

    public final Cell getCell2() {
      return this.cell2;
    }

    public final double getCost() {
      return this.cost;
    }

    /**
     * Orders by cost, then by first index, then by second index.
     */
    @Override
    public final int compareTo(final Association that) {
      // Double.compare puts NaN after every number. The index tie-breaks make the order total, so
      // equal costs pop in row-then-column order.
      int result = Double.compare(getCost(), that.getCost());
      if (result == 0) {
        result = getIndex1() - that.getIndex1();
      }
      if (result == 0) {
        result = getIndex2() - that.getIndex2();
      }
      return result;
    }

  }

  /**
   * Chi-squared distance between the shape contexts of two cells.
   */
  public static final class ShapeContextDistance extends Feature.Distance<Cell> {

    /**
     * {@inheritDoc}
     *
     * @see Feature.Distance#computeDistance(Trackable, Trackable)
     */
    @Override
    public final double computeDistance(final Cell cell1, final Cell cell2) {
      // Both cells need SHAPE_CONTEXT arrays, and the second must be at least as long as the
      // first.
      final double[] shapeContext1 = (double[]) cell1.getData().get(FeatureExtractor.SHAPE_CONTEXT);
      final double[] shapeContext2 = (double[]) cell2.getData().get(FeatureExtractor.SHAPE_CONTEXT);
      // Scales by the larger cell count of the two frames.
      final double maxCellCount = max(cell1.getFrame().getCells().size(), cell2.getFrame().getCells().size());
      double chi2 = 0;
      for (int i = 0; i < shapeContext1.length; ++i) {
        final double value1 = shapeContext1[i];
        final double value2 = shapeContext2[i];
        // Bins empty in both contexts are skipped, which avoids 0 / 0.
        if (0 != value1 + value2) {
          chi2 += square(value1 - value2) / (value1 + value2);
        }
      }
      // Example: a sum of 8 and at most 4 cells give 8 / 2 / 4 = 1.
      return chi2 / 2 / maxCellCount;
    }

  }

  /**
   * Squared difference of a feature, infinite outside the given bounds.
   *
   * @param <T> the trackable type
   */
  public static final class ValueConstrainedDistance<T extends Trackable<T>> extends Feature.Distance<T> {

    private final String featureId;
    private final double minimumDistance;
    private final double maximumDistance;

    public ValueConstrainedDistance(final String featureId, final double minimumDistance, final double maximumDistance) {
      this.featureId = featureId;
      this.maximumDistance = maximumDistance;
      this.minimumDistance = minimumDistance;
    }

    /**
     * {@inheritDoc}
     *
     * @see Feature.Distance#computeDistance(Trackable, Trackable)
     */
    @Override
    public final double computeDistance(final T trackable1, final T trackable2) {
      final Feature<T> feature = trackable1.getFeatureManager().getFeature(featureId);
      final double distance = square(feature.getValue(trackable1) - feature.getValue(trackable2));
      // Both bounds are inclusive and apply to the squared difference. With bounds 0 to 4, values
      // 1 and 4 give 9, which is infinite.
      return this.minimumDistance <= distance && distance <= this.maximumDistance ? distance : POSITIVE_INFINITY;
    }
  }

  /**
   * Squared difference of a feature, infinite when the relative variation is
   * outside the given bounds.
   *
   * @param <T> the trackable type
   */
  public static final class VariationConstrainedDistance<T extends Trackable<T>> extends Feature.Distance<T> {

    private final String featureId;
    private final double minimumVariation;
    private final double maximumVariation;

    public VariationConstrainedDistance(final String featureId, final double minimumVariation, final double maximumVariation) {
      this.featureId = featureId;
      this.maximumVariation = maximumVariation;
      this.minimumVariation = minimumVariation;
    }

    /**
     * {@inheritDoc}
     *
     * @see Feature.Distance#computeDistance(Trackable, Trackable)
     */
    @Override
    public final double computeDistance(final T trackable1, final T trackable2) {
      final Feature<T> feature = trackable1.getFeatureManager().getFeature(this.featureId);
      final double value1 = feature.getValue(trackable1);
      final double value2 = feature.getValue(trackable2);
      // Variation is relative to the first value: 10 to 15 gives 0.5. If value1 is 0, the result
      // is infinite or NaN, and both fall outside the bounds.
      final double variation = (value2 - value1) / value1;
      return this.minimumVariation <= variation && variation <= this.maximumVariation ? square(value1 - value2) : POSITIVE_INFINITY;
    }
  }

  /**
   * Squared difference between the predicted feature value of the first
   * trackable and the actual value of the second.
   *
   * @param <T> the trackable type
   */
  public static final class PredictedFeatureDistance<T extends Trackable<T>> extends Feature.Distance<T> {

    private final String featureId;

    public PredictedFeatureDistance(final String featureId) {
      this.featureId = featureId;
    }

    /**
     * {@inheritDoc}
     *
     * @see Feature.Distance#computeDistance(Trackable, Trackable)
     */
    @Override
    public final double computeDistance(final T trackable1, final T trackable2) {
      final Feature<T> feature = trackable2.getFeatureManager().getFeature(this.featureId);
      // Requires a feature "<id>.prediction" in the first trackable's manager. The second
      // trackable's actual value is compared to the first's prediction.
      final Feature<T> predictedFeature = trackable1.getFeatureManager().getFeature(this.featureId + ".prediction");
      final double actualValue = feature.getValue(trackable2);
      final double predictedValue = predictedFeature.getValue(trackable1);
      return square(predictedValue - actualValue);
    }
  }

  public static interface CellFilter {

    boolean accept(Cell cell);

  }

  /**
   * Distances used to compute association costs, by name.
   */
  private final Map<String, Feature.Distance<Cell>> distances;
  /**
   * Defaults to 0.
   */
  private double costThreshold;
  private CellFilter cellFilter;

  protected Mapper() {
    // By default the area may shrink to half (-0.5) or grow up to 15 times (+14).
    this(-0.5, 14.0);
  }

  protected Mapper(final double minimumAreaVariation, final double maximumAreaVariation) {
    this.distances = new LinkedHashMap<>();
    this.distances.put("area", new VariationConstrainedDistance<>("area", minimumAreaVariation, maximumAreaVariation));
    this.distances.put("x.prediction", new PredictedFeatureDistance<>("x"));
    this.distances.put("y.prediction", new PredictedFeatureDistance<>("y"));
  }

  public final Map<String, Feature.Distance<Cell>> getDistances() {
    return this.distances;
  }

  public final CellFilter getCellFilter() {
    return this.cellFilter;
  }

  public final void setCellFilter(final CellFilter cellFilter) {
    this.cellFilter = cellFilter;
  }

  /**
   * @return the distance weights followed by the cost threshold
   * @see #setDistanceWeightsAndThreshold(double...)
   */
  public final double[] getDistanceWeightsAndThreshold() {
    // One slot per distance plus one for the threshold: 3 distances give 4 values.
    final double[] result = new double[getDistances().size() + 1];
    int i = 0;
    for (final Feature.Distance<Cell> distance : getDistances().values()) {
      result[i++] = distance.getWeight();
    }
    result[result.length - 1] = getCostThreshold();
    return result;
  }

  public final double getCostThreshold() {
    return this.costThreshold;
  }

  /**
   * Sets the distance weights in order, then the cost threshold from the last
   * value; distances without a given weight get a weight of 0.
   *
   * @see #getDistanceWeightsAndThreshold()
   */
  public final void setDistanceWeightsAndThreshold(final double... weightsAndThreshold) {
    int i = 0;
    for (final Feature.Distance<Cell> distance : getDistances().values()) {
      // Example: (2.0, 5.0) sets the area weight to 2 and the other weights to 0, and the
      // threshold to 5. Values between the last weight and the threshold are ignored. An empty
      // argument throws ArrayIndexOutOfBoundsException.
      if (i < weightsAndThreshold.length - 1) {
        distance.setWeight(weightsAndThreshold[i++]);
      } else {
        distance.setWeight(0);
      }
    }
    setCostThreshold(weightsAndThreshold[weightsAndThreshold.length - 1]);
  }

  public final void setCostThreshold(final double costThreshold) {
    this.costThreshold = costThreshold;
  }

  /**
   * Links cells of the first list to cells of the second through setNext.
   */
  public abstract void computeMapping(List<Cell> cells1, List<Cell> cells2);

}
