package ralsanex.predictor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.sourceforge.aprog.i18n.Messages;
import net.sourceforge.aprog.tools.IllegalInstantiationException;
import net.sourceforge.aprog.tools.Tools;

import ralsanex.Cell;
import ralsanex.Feature;
import ralsanex.Optimizer;
import ralsanex.Project;
import ralsanex.Sequence;
import ralsanex.Trackable;
import ralsanex.RalsaNexTools;
import ralsanex.ui.RalsaNexMain;

/**
 * {@link PredictorMain} is a predictor based on
 * a simple linear combiner in which weights are learned by an evolutionary optimizer.
 *
 */
public final class PredictorMain {

  /**
   * {@link PredictorMain.PredictorOptimizer} is a class to apply EA optimization to
   * {@link PredictorMain.LinearCombiner}.
   *
   * @param <T>
   */
  public static final class PredictorOptimizer<T extends Trackable<T>> extends Optimizer {

    private final List<T> trackables;

    private final LinearCombiner<T> predictor;

    private final Feature.Generator<T> targetGenerator;

    /**
     * Constructor.
     *
     * @param trackables
     * @param predictor
     * @param targetGenerator
     */
    public PredictorOptimizer(final List<T> trackables, final LinearCombiner<T> predictor,
        final Feature.Generator<T> targetGenerator) {
      this.trackables = trackables;
      this.predictor = predictor;
      this.targetGenerator = targetGenerator;
    }

    /**
     * Returns the value of attribute {@link #trackables}.
     *
     * @return The attribute value.
     */
    public final List<T> getTrackables() {
      return this.trackables;
    }

    /**
     * Returns the value of attribute {@link #predictor}.
     *
     * @return The attribute value.
     */
    public final LinearCombiner<T> getPredictor() {
      return this.predictor;
    }

    /**
     * Returns the value of attribute {@link #targetGenerator}.
     *
     * @return The attribute value.
     */
    public final Feature.Generator<T> getTargetGenerator() {
      return this.targetGenerator;
    }

    /**
     * @see ralsanex.Optimizer#bestCostUpdated()
     */
    @Override
    protected final void bestCostUpdated() {
      if (this.getBestCost() != null) {
        updateWeights(this.getPredictor(), this.getBestCost().getWeights());
      }
    }

    /**
     * This method updateWeights.
     *
     * @param <T>
     * @param predictor
     * @param weights
     */
    public static final <T extends Trackable<T>> void updateWeights(final LinearCombiner<T> predictor,
        final double... weights) {
      final double[] oldWeights = predictor.getWeights();
      // Copies exactly as many values as the predictor has weights, in place. A shorter array
      // throws IndexOutOfBoundsException, and extra values are ignored. Because the array is
      // shared, the combiner sees the new weights on its next call.
      System.arraycopy(weights, 0, oldWeights, 0, oldWeights.length);
      predictor.setOutdated(true);
    }

    /**
     * @see ralsanex.Optimizer#newCost(double[])
     */
    @Override
    protected final Cost newCost(final double[] weights) {
      return this.new Cost(weights);
    }

    /**
     * {@link PredictorMain.PredictorOptimizer.Cost} is the {@link Optimizer.Cost} for {@link PredictorOptimizer}.
     *
     */
    private final class Cost extends Optimizer.Cost {

      /**
       * Constructor.
       *
       * @param weights
       */
      Cost(final double... weights) {
        super(weights);
        // Writes the candidate weights into the shared predictor before scoring, so costs must be
        // built one at a time. Afterwards the predictor holds the last candidate's weights, not
        // necessarily the best ones.
        updateWeights(getPredictor(), weights);

        // Scores one-step-ahead prediction: the combiner's value on a trackable against the target
        // on its successor. For example, a prediction of 3 against a target of 5 adds 4.
        // Trackables without a successor are skipped.
        for (final T trackable : PredictorOptimizer.this.getTrackables()) {
          final T nextTrackable = trackable.getNext();
          if (nextTrackable != null) {
            final double predictedValue = PredictorOptimizer.this.getPredictor().generateValue(trackable);
            final double targetValue = PredictorOptimizer.this.getTargetGenerator().generateValue(nextTrackable);
            // NaN predictions are left out, so they neither count toward the error nor add to its
            // count.
            if (!Double.isNaN(predictedValue)) {
              this.getErrorStatistics().addValue(RalsaNexTools.square(predictedValue - targetValue));
            }
          }
        }
      }

    }

  }

  private PredictorMain() {
    // Throws even when reached by reflection, so this class only ever serves as a holder of static
    // members.
    throw new IllegalInstantiationException();
  }

  /**
   * @param arguments
   */
  public static final void main(final String[] arguments) {
    Messages.setMessagesBase(Tools.getPackagePath(RalsaNexMain.class) + "Messages");
    final Project project = RalsaNexTools.importSequences(new Project(), new File(
        "test/ralsanex/Stress_and_cell_cycle-pos31.xml"));
    final Sequence sequence = project.getSequences().get("1");
    final List<Cell> cells = sequence.getCells();

    final Feature.Manager<Cell> manager = new Feature.Manager<Cell>(cells);
    final Feature<Cell> area = new Feature.DefaultImplementation<Cell>(manager, "area", Cell.FeatureExtractor.AREA);

    // These instances are not kept. Their ids, "area.previous(1)" and "area.previous(2)", are the
    // names the generators below look up. The constant's id is built from a double, so 1 becomes
    // "1.0".
    new ralsanex.predictor.PredictorMain.RecalledFeature<Cell>(area, 1);
    new ralsanex.predictor.PredictorMain.RecalledFeature<Cell>(area, 2);
    new ralsanex.predictor.PredictorMain.ConstantFeature<Cell>(manager, 1);

    // Runs after every feature above is registered and before any cost is evaluated.
    manager.updateFeatureValues();

    // "area.prediction.previous(1)" does not exist yet at this point. The named generators look up
    // their feature only on first use, so the prediction feature and its recall must be created
    // before any value is generated.
    final PredictorOptimizer<Cell> optimizer = new PredictorOptimizer<Cell>(cells, new LinearCombiner<Cell>(
        generators(manager, "area", "area.previous(1)", "area.previous(2)", "1.0", "area.prediction.previous(1)")),
        generator(area));

    final Feature.DefaultImplementation<Cell> areaPrediction = new Feature.DefaultImplementation<Cell>(manager,
        "area.prediction", optimizer.getPredictor());
    new ralsanex.predictor.PredictorMain.RecalledFeature<Cell>(areaPrediction, 1);

    // Five (-3, 3) pairs follow, as many as the combiner's five generators.
    optimizer.evolutionaryOptimize(80, 10, -3, 3, -3, 3, -3, 3, -3, 3, -3, 3);

    Tools.debugPrint(optimizer.getTime(), "ms");
    Tools.debugPrint(optimizer.getBestCost());
    Tools.debugPrint(RalsaNexTools.StatisticExtractor.toString(optimizer.getBestCost().getErrorStatistics(),
        RalsaNexTools.StatisticExtractor.MEAN, RalsaNexTools.StatisticExtractor.VARIANCE,
        RalsaNexTools.StatisticExtractor.MINIMUM, RalsaNexTools.StatisticExtractor.MAXIMUM,
        RalsaNexTools.StatisticExtractor.COUNT, RalsaNexTools.StatisticExtractor.SUM));
    Tools.debugPrint(Arrays.toString(optimizer.getPredictor().getWeights()));

    // The predictor may still hold a candidate scored after the best, so the best weights are
    // copied back before the features are recomputed with them.
    PredictorOptimizer.updateWeights(optimizer.getPredictor(), optimizer.getBestCost().getWeights());
    // Recomputes the feature values with the best weights, including the recalled prediction,
    // before they are plotted.
    manager.updateFeatureValues();

    final GnuplotDataBuilder builder = new GnuplotDataBuilder();
    for (final Cell cell : cells) {
      // Plots only tracks that start here (no predecessor) and span at least 50.
      if (cell.getPrevious() == null && 50 <= RalsaNexTools.getLifespan(cell)) {
        builder.addTrack("c" + cell.getId() + ".area", 0);
        Tools.debugPrint(cell);
        for (final Cell ancestor : RalsaNexTools.iterable(cell)) {
          // The last element of a track has no successor to compare against, so both columns of a
          // track have the same length.
          if (ancestor.getNext() != null) {
            // The prediction is produced on area's normalized scale, so both values are mapped
            // back with area's statistics before printing.
            final double areaPredictedValue = area.getStatistics().getDenormalizedValue(
                getValue(manager, ancestor, "area.prediction"));
            final double areaValue = area.getStatistics().getDenormalizedValue(
                getValue(manager, ancestor.getNext(), "area"));
            System.out.print("(" + areaPredictedValue + " vs " + areaValue + ") ");
            builder.addValue(areaValue);
          }
        }
        System.out.println();
        builder.addTrack("c" + cell.getId() + ".area.prediction", 0);
        for (final Cell ancestor : RalsaNexTools.iterable(cell)) {
          if (ancestor.getNext() != null) {
            final double areaPredictedValue = area.getStatistics().getDenormalizedValue(
                getValue(manager, ancestor, "area.prediction"));
            builder.addValue(areaPredictedValue);
          }
        }

      }
    }
    try (final PrintStream output = new PrintStream("areaPrediction.txt")) {
      builder.printTo(output);
    } catch (final FileNotFoundException exception) {
      exception.printStackTrace();
    }
  }

  /**
   * {@link PredictorMain.GnuplotDataBuilder} is utility class for plotting purposes.
   *
   */
  public static final class GnuplotDataBuilder {

    /**
     * Kept parallel to data: the i-th id names the i-th column.
     */
    private final List<String> trackIds = new LinkedList<String>();
    private final List<List<Double>> data = new ArrayList<List<Double>>();

    /**
     * @param string
     * @param offset
     */
    public final void addTrack(final String string, final int offset) {
      this.trackIds.add(string);
      // Pads the start of the track with NaN, so a track with offset 2 has its first value on
      // frame 3.
      this.data.add(new ArrayList<Double>(Collections.nCopies(offset, Double.NaN)));
    }

    /**
     * This method addValue.
     *
     * @param value
     */
    public final void addValue(final double value) {
      // Appends to the most recently added track. Calling this before any addTrack throws
      // IndexOutOfBoundsException.
      this.data.get(this.data.size() - 1).add(value);
    }

    /**
     * This method printTo.
     *
     * @param output
     */
    public final void printTo(final PrintStream output) {
      final String separator = " ";
      output.print("frame");
      for (final String trackId : this.trackIds) {
        output.print(separator);
        output.print(trackId);
      }
      output.println();
      // Rows cover the longest track. Shorter tracks print NaN past their end, so tracks of 3 and
      // 5 values give 5 rows with NaN in rows 4 and 5 of the first. With no tracks, only the
      // header is printed.
      final int frameCount = this.getFrameCount();
      for (int frame = 0; frame < frameCount; ++frame) {
        // Frames are numbered from 1 in the output.
        output.print(frame + 1);
        for (final List<Double> track : this.data) {
          output.print(separator);
          output.print(frame < track.size() ? track.get(frame) : Double.NaN);
        }
        output.println();
      }
    }

    /**
     * This method getFrameCount.
     *
     * @return
     */
    private final int getFrameCount() {
      int result = 0;
      for (final List<Double> track : this.data) {
        result = Math.max(result, track.size());
      }
      return result;
    }

  }

  /**
   * This method getValue.
   *
   * @param <T>
   * @param manager
   * @param ancestor
   * @param string
   * @return
   */
  public final static <T extends Trackable<T>> double getValue(final Feature.Manager<T> manager, final T ancestor,
      final String string) {
    return manager.getFeature(string).getValue(ancestor);
  }

  /**
   * This method generators.
   *
   * @param strings
   */
  public final static <T extends Trackable<T>> Feature.Generator<T>[] generators(final Feature.Manager<T> manager,
      final String... strings) {
    final List<Feature.Generator<T>> resultBuilder = new LinkedList<Feature.Generator<T>>();
    for (final String string : strings) {
      resultBuilder.add(generator(manager, string));
    }
    // The array is created raw because generic arrays cannot be instantiated. Generators keep the
    // order of the given names.
    return resultBuilder.toArray(new Feature.Generator[resultBuilder.size()]);
  }

  /**
   * This method generators.
   *
   * @param features
   */
  public final static <T extends Trackable<T>> Feature.Generator<T>[] generators(
      final Iterable<Feature<T>> features) {
    final List<Feature.Generator<T>> resultBuilder = new LinkedList<Feature.Generator<T>>();
    for (final Feature<T> feature : features) {
      resultBuilder.add(generator(feature));
    }
    return resultBuilder.toArray(new Feature.Generator[resultBuilder.size()]);
  }

  /**
   * This method generator.
   *
   * @param feature
   * @return
   */
  public final static <T extends Trackable<T>> Feature.Generator<T> generator(final Feature<T> feature) {
    return new Feature.Generator.Abstract<T>() {

      /**
       * @see ralsanex.Feature.Generator.Abstract#generateValue(ralsanex.Trackable)
       */
      @Override
      public final double generateValue(final T trackable) {
        return feature.getValue(trackable);
      }

    };
  }

  /**
   * This method generator.
   *
   * @param string
   * @return
   */
  public final static <T extends Trackable<T>> Feature.Generator<T> generator(final Feature.Manager<T> manager,
      final String string) {
    return new Feature.Generator.Abstract<T>() {

      private Feature<T> feature;

      /**
       * @see ralsanex.Feature.Generator.Abstract#generateValue(ralsanex.Trackable)
       */
      @Override
      public final double generateValue(final T trackable) {
        return this.getFeature().getValue(trackable);
      }

      /**
       * Returns the value of attribute {@link #feature}.
       *
       * @return The attribute value.
       */
      public final Feature<T> getFeature() {
        // The lookup is cached only once it returns non-null, so a feature registered later is
        // still found.
        if (this.feature == null) {
          this.feature = manager.getFeature(string);
        }
        return this.feature;
      }

    };
  }

  /**
   * {@link PredictorMain.LinearCombiner} is a weighted sum of generators; NaN values are skipped.
   *
   * @param <T>
   */
  public static final class LinearCombiner<T extends Trackable<T>> extends Feature.Generator.Abstract<T> {

    private final Feature.Generator<T>[] features;
    private final double[] weights;

    /**
     * Constructor.
     *
     */
    public LinearCombiner(final Feature.Generator<T>... features) {
      this.features = features;
      this.weights = new double[this.getFeatures().length];
      // Starts as a plain unweighted sum.
      Arrays.fill(this.getWeights(), 1);
    }

    /**
     * Returns the value of attribute {@link #features}.
     *
     * @return The attribute value.
     */
    public final Feature.Generator<T>[] getFeatures() {
      return this.features;
    }

    /**
     * Returns the value of attribute {@link #weights}.
     *
     * @return The attribute value.
     */
    public final double[] getWeights() {
      return this.weights;
    }

    /**
     * @see ralsanex.Feature.Generator.Abstract#generateValue(ralsanex.Trackable)
     */
    @Override
    public final double generateValue(final T trackable) {
      // Skipping NaN inputs is the same as giving them zero weight. For example, inputs 2, NaN and
      // 3 with unit weights give 5. If every input is NaN, the result is 0, not NaN.
      double result = 0;
      for (int i = 0; i < this.getFeatures().length; ++i) {
        final double value = this.getFeatures()[i].generateValue(trackable);
        if (!Double.isNaN(value)) {
          result += this.getWeights()[i] * value;
        }
      }
      return result;
    }

  }

  /**
   * This method print.
   *
   * @param area
   */
  public static final <T extends Trackable<T>> void print(final Feature<T> area) {
    final String separator = " ";
    for (final T trackable : area.getManager().getTrackables()) {
      // Prints one line per track, starting from each trackable without a predecessor. Every value
      // is preceded by the separator.
      if (trackable.getPrevious() == null) {
        for (final T ancestor : RalsaNexTools.iterable(trackable)) {
          System.out.print(separator);
          System.out.print(area.getValue(ancestor));
        }
        System.out.println();
      }
    }
  }

  /**
   * {@link PredictorMain.MathGenerator} computes a function of the trackable's age plus uniform noise.
   *
   * @param <T>
   */
  public static abstract class MathGenerator<T extends Trackable<T>> extends Feature.Generator.Abstract<T> {

    private final double noise;
    private final double[] parameters;

    /**
     * Constructor.
     */
    public MathGenerator(final double noise, final double[] parameters) {
      this.noise = noise;
      this.parameters = parameters;
    }

    /**
     * Returns the value of attribute {@link #parameters}.
     *
     * @return The attribute value.
     */
    public final double[] getParameters() {
      return this.parameters;
    }

    /**
     * @see ralsanex.Feature.Generator.Abstract#generateValue(ralsanex.Trackable)
     */
    @Override
    public final double generateValue(final T trackable) {
      // Math.random() is in [0, 1), so the noise lies in [-noise/2, noise/2). A noise of 0 gives
      // the exact function.
      return this.generateValue(RalsaNexTools.getAge(trackable)) + (Math.random() - 0.5) * this.noise;
    }

    /**
     * This method generateValue.
     *
     * @param age
     * @return
     */
    protected abstract double generateValue(double age);

  }

  /**
   * {@link PredictorMain.HornerGenerator} evaluates a polynomial with Horner's scheme,
   * coefficients given from highest to lowest degree.
   *
   * @param <T>
   */
  public static final class HornerGenerator<T extends Trackable<T>> extends MathGenerator<T> {

    /**
     * Constructor.
     */
    public HornerGenerator(final double noise, final double... coefficients) {
      super(noise, coefficients);
    }

    /**
     * @see ralsanex.predictor.PredictorMain.MathGenerator#generateValue(double)
     */
    @Override
    public final double generateValue(final double age) {
      double result = 0;
      for (final double coefficient : this.getParameters()) {
        // Coefficients run from highest degree to lowest. For example, (2, 3, 1) at age 2 gives
        // ((0*2+2)*2+3)*2+1 = 15. An empty array gives 0.
        result = result * age + coefficient;
      }
      return result;
    }

  }

  /**
   * {@link PredictorMain.PowerSeriesGenerator} evaluates a sum of terms given as
   * (coefficient, power) pairs.
   *
   * @param <T>
   */
  public static final class PowerSeriesGenerator<T extends Trackable<T>> extends MathGenerator<T> {

    /**
     * Constructor.
     */
    public PowerSeriesGenerator(final double noise, final double... coefficientAndPowers) {
      super(noise, coefficientAndPowers);
    }

    /**
     * @see ralsanex.predictor.PredictorMain.MathGenerator#generateValue(double)
     */
    @Override
    public final double generateValue(final double age) {
      double result = 0;
      // Parameters are read as (coefficient, power) pairs. For example, (3, 2, 1, 0) at age 2
      // gives 3*4 + 1*1 = 13. An odd-length array throws ArrayIndexOutOfBoundsException on the
      // last coefficient.
      for (int i = 0; i < this.getParameters().length; i += 2) {
        result += this.getParameters()[i] * Math.pow(age, this.getParameters()[i + 1]);
      }
      return result;
    }

  }

  /**
   * {@link PredictorMain.ConstantFeature} is a feature with the same value for every trackable.
   *
   * @param <T>
   */
  public static final class ConstantFeature<T extends Trackable<T>> extends Feature<T> {

    /**
     * Constructor.
     *
     */
    public ConstantFeature(final Manager<T> manager, final String id, final double value) {
      super(manager, -1, id, new ConstantFeature.Generator<T>(value));
      this.setAutoNormalized(false);
    }

    /**
     * Constructor.
     *
     */
    public ConstantFeature(final Manager<T> manager, final double value) {
      this(manager, value + "", value);
    }

    /**
     * {@link PredictorMain.ConstantFeature.Generator} always returns its value.
     *
     * @param <T>
     */
    public static final class Generator<T extends Trackable<T>> extends ralsanex.Feature.Generator.Abstract<T> {

      private final double value;

      /**
       * Constructor.
       *
       * @param value
       */
      public Generator(final double value) {
        this.value = value;
      }

      /**
       * Returns the value of attribute {@link #value}.
       *
       * @return The attribute value.
       */
      public final double getValue() {
        return this.value;
      }

      /**
       * @see ralsanex.Feature.Generator.Abstract#generateValue(ralsanex.Trackable)
       */
      @Override
      public final double generateValue(final T trackable) {
        Tools.ignore(trackable);
        return this.getValue();
      }

    }

  }

  /**
   * {@link PredictorMain.RecalledFeature} is the value of another feature a given number of steps back.
   *
   * @param <T>
   */
  public static final class RecalledFeature<T extends Trackable<T>> extends Feature<T> {

    /**
     * Constructor.
     */
    public RecalledFeature(final Feature<T> feature, final int delay) {
      super(feature.getManager(), -1, feature.getId() + ".previous(" + delay + ")", new RecalledFeature.Generator<T>(
          feature, delay));
      this.setAutoNormalized(false);
    }

    /**
     * {@link PredictorMain.RecalledFeature.Generator} returns the feature value of the ancestor
     * {@link #delay} steps back, or NaN if there is none.
     *
     * @param <T>
     */
    public static final class Generator<T extends Trackable<T>> extends ralsanex.Feature.Generator.Abstract<T> {

      private final Feature<T> feature;
      private final int delay;

      /**
       * Constructor.
       *
       */
      public Generator(final Feature<T> feature, final int delay) {
        this.feature = feature;
        this.delay = delay;
      }

      /**
       * Returns the value of attribute {@link #feature}.
       *
       * @return The attribute value.
       */
      public final Feature<T> getFeature() {
        return this.feature;
      }

      /**
       * Returns the value of attribute {@link #delay}.
       *
       * @return The attribute value.
       */
      public final int getDelay() {
        return this.delay;
      }

      /**
       * @see ralsanex.Feature.Generator.Abstract#generateValue(ralsanex.Trackable)
       */
      @Override
      public final double generateValue(final T trackable) {
        T ancestor = trackable;
        // Stops early when the chain runs out. A delay of 0 or less returns the trackable's own
        // value. For delay 2 on the second element of a track, the second step back finds null,
        // which gives NaN.
        for (int i = 0; i < this.getDelay() && ancestor != null; ++i) {
          ancestor = ancestor.getPrevious();
        }
        return ancestor == null ? Double.NaN : this.getFeature().getValue(ancestor);
      }

    }

  }

}
