/*
 * Runs a command-line sweep that tunes a mapper's weights against the cell mapping already
 * recorded in an imported sequence. main reads the options and loads the sequence. It chooses the
 * mapper and the optimizer parameter names, builds the search intervals and hands everything to
 * optimize. optimize loops over every combination of tolerances and optimizer parameters and runs
 * each one runCount times. It prints one space-separated row per run that produced a best cost,
 * under an optional header whose trailing columns are the mapper's distance names plus
 * costThreshold.
 */
package ralsanex.automation;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.sourceforge.aprog.tools.Tools;

import ralsanex.Cell;
import ralsanex.Feature;
import ralsanex.GreedyMapper;
import ralsanex.HungarianMapper;
import ralsanex.Mapper;
import ralsanex.MapperOptimizer;
import ralsanex.Optimizer;
import ralsanex.Project;
import ralsanex.Sequence;
import ralsanex.RalsaNexTools;
import ralsanex.ui.RalsaNexMain;

/**
 * <p>
 * {@link OptimizeMapperWeights} optimizes the weights of a {@link Mapper} for a sequence.
 * </p>
 * <p>
 * Usage: <code>OptimizeMapperWeights [-&lt;key1&gt; &lt;value1&gt; ... -&lt;keyN&gt; &lt;valueN&gt;
 * ]</code>
 * </p>
 * <p>
 * Accepted keys are the following:
 * </p>
 * <ul>
 * <li><code>input</code></li>
 * <li><code>mapper</code></li>
 * <li><code>optimizer</code></li>
 * <li><code>populationSize</code></li>
 * <li><code>generationCount</code></li>
 * <li><code>precision</code></li>
 * <li><code>depth</code></li>
 * <li><code>totalErrorTolerance</code></li>
 * <li><code>perFrameErrorTolerance</code></li>
 * <li><code>runCount</code></li>
 * </ul>
 *
 * @see MapperOptimizer
 */
public final class OptimizeMapperWeights {
  /**
   * <p>
   * Entry point: it performs individuals mapping weights fine tuning for the provided
   * <code>input</code> sequence.
   * </p>
   *
   * @param commandLineArguments Command-line arguments.
   */
  public static final void main(String[] commandLineArguments) {
    RalsaNexMain.setupI18N();

    CommandLineArgumentsParser arguments = new CommandLineArgumentsParser(commandLineArguments);

    Project project = new Project();
    RalsaNexTools.importSequences(project,
        new File(arguments.get("input", "test/ralsanex/Stress_and_cell_cycle-pos31.xml")));
    // Only the sequence stored under key "1" is used; its existing mapping is passed to
    // MapperOptimizer alongside it.
    Sequence sequence = project.getSequences().get("1");
    Map<Cell,Cell> goodMapping = RalsaNexTools.extractMapping(sequence);

    String mapperName = arguments.get("mapper", "hungarian");
    Mapper mapper;
    // Any other mapper name, including a misspelled one, silently selects GreedyMapper, while the
    // given name is still printed in the output rows.
    if ("hungarian".equals(mapperName)) {
      mapper = new HungarianMapper();
    } else {
      mapper = new GreedyMapper();
    }

    sequence.getData().put("maskPath", "Stress_and_cell_cycle-pos31-mask.png");
    RalsaNexTools.initializeFeatures(sequence);
    MapperOptimizer optimizer = new MapperOptimizer(sequence, goodMapping);

    String optimizerName = arguments.get("optimizer", "evolutionary");

    // Each numeric option yields an int array and optimize tries every value, so supplying several
    // values multiplies the number of runs.
    int[] totalErrorTolerances = arguments.get("totalErrorTolerance", new int[] {10000});
    int[] perFrameErrorTolerances = arguments.get("perFrameErrorTolerance", new int[] {70});

    String optimizerParameter1Name, optimizerParameter2Name;
    int[] optimizerParameter1DefaultValues, optimizerParameter2DefaultValues;
    // Any optimizer name other than "evolutionary" selects the precision and depth parameters and,
    // in optimize, the multiresolution search.
    if ("evolutionary".equals(optimizerName)) {
      optimizerParameter1Name = "populationSize";
      optimizerParameter1DefaultValues = new int[] {80};
      optimizerParameter2Name = "generationCount";
      optimizerParameter2DefaultValues = new int[] {4};
    } else {
      optimizerParameter1Name = "precision";
      optimizerParameter1DefaultValues = new int[] {6};
      optimizerParameter2Name = "depth";
      optimizerParameter2DefaultValues = new int[] {3};
    }
    int[] optimizerParameter1Values = arguments.get(optimizerParameter1Name,
        optimizerParameter1DefaultValues);
    int[] optimizerParameter2Values = arguments.get(optimizerParameter2Name,
        optimizerParameter2DefaultValues);

    // The array holds one value pair per distance plus one extra pair: even slots stay 0, odd
    // slots are 1, and the final slot is 0.1. For example, three distances give length 8:
    // 0,1,0,1,0,1,0,0.1.
    double[] intervals = new double[(mapper.getDistances().size() + 1) * 2];
    for (int i = 1; i < intervals.length; i += 2) {
      intervals[i] = 1;
    }
    intervals[intervals.length - 1] = 0.1;

    // Only the first given runCount value is used.
    int runCount = arguments.get("runCount", new int[] {3})[0];

    optimize(true, mapperName, mapper, optimizer, optimizerName, totalErrorTolerances,
        perFrameErrorTolerances, optimizerParameter1Name, optimizerParameter2Name,
        optimizerParameter1Values, optimizerParameter2Values, intervals, runCount);
  }

  /**
   * Prints the header when printHeader is set, then runs the search for each tolerance pair, each
   * parameter pair and each run, printing the time, the error sum and maximum, and the best
   * weights.
   */
  public static final void optimize(boolean printHeader, String mapperName, Mapper mapper,
      MapperOptimizer optimizer, String optimizerName, int[] totalErrorTolerances,
      int[] perFrameErrorTolerances, String optimizerParameter1Name, String optimizerParameter2Name,
      int[] optimizerParameter1Values, int[] optimizerParameter2Values, double[] intervals,
      int runCount) {
    String separator = " ";

    if (printHeader) {
      System.out.println(
          join(separator,
              Tools.append(
                  Tools.array("mapper", "totalErrorTolerance", "perFrameErrorTolerance", "optimizer",
                      optimizerParameter1Name, optimizerParameter2Name, "runCount", "time",
                      "totalErrorCount", "maximumPerFrameErrorCount"),
                  Tools.append(mapper.getDistances().keySet().toArray(new String[mapper
                      .getDistances().size()]), new String[] {"costThreshold"}))));
    }
    for (int totalErrorTolerance : totalErrorTolerances)
      for (int perFrameErrorTolerance : perFrameErrorTolerances) {
        // The mapper and tolerances are configured once per tolerance pair, before all parameter
        // combinations and runs that use them.
        optimizer.setup(mapper, totalErrorTolerance, perFrameErrorTolerance);

        for (int optimizerParameter1 : optimizerParameter1Values)
          for (int optimizerParameter2 : optimizerParameter2Values)
            for (int run = 1; run <= runCount; ++run) {

              // The best cost is cleared so that each printed row reflects only the run that
              // follows.
              optimizer.resetBestCost();
              if ("evolutionary".equals(optimizerName)) {
                // Each call receives its own copy of intervals, so the array shared by all runs is
                // never the one passed in.
                optimizer.evolutionaryOptimize(optimizerParameter1, optimizerParameter2,
                    intervals.clone());
              } else {
                optimizer.multiresolutionOptimize(optimizerParameter1, optimizerParameter2,
                    intervals.clone());
                // Overwriting the parameter ends the run loop after run 1, and it stays 1 for
                // every later combination in this call. For example, with runCount 3 each
                // combination runs once.
                runCount = 1;
              }
              Optimizer.Cost bestCost = optimizer.getBestCost();

              // A run that leaves no best cost produces no output row.
              if (bestCost != null) {
                System.out
                    .println(
                        join(separator, mapperName, totalErrorTolerance, perFrameErrorTolerance,
                            optimizerName, optimizerParameter1, optimizerParameter2, run,
                            optimizer.getTime(), bestCost.getErrorStatistics().getSum(),
                            bestCost.getErrorStatistics().getMaximum(), join(separator,
                                bestCost.getWeights())));
              }
            }
      }
  }

  /**
   * Returns the ids of the sequence's features, in the order the feature manager lists them.
   */
  public static final String[] collectFeatureNames(Sequence sequence) {
    List<Feature<Cell>> features = sequence.getFeatureManager().getFeatures();
    String[] result = new String[features.size()];
    for (int i = 0; i < result.length; ++i) {
      result[i] = features.get(i).getId();
    }
    return result;
  }

  /**
   * Puts separator between consecutive values with none at the ends. For example, join(" ", 1,
   * "a") gives "1 a", and no values give "".
   */
  public static final String join(String separator, Object... objects) {
    StringBuilder resultBuilder = new StringBuilder();
    if (objects.length > 0) {
      resultBuilder.append(objects[0]);
      for (int i = 1; i < objects.length; ++i) {
        resultBuilder.append(separator).append(objects[i]);
      }
    }
    return resultBuilder.toString();
  }

  /**
   * This overload exists because a double[] passed to the Object... version would be one element
   * printed as an array reference, not its values.
   */
  public static final String join(String separator, double... objects) {
    StringBuilder resultBuilder = new StringBuilder();
    if (objects.length > 0) {
      resultBuilder.append(objects[0]);
      for (int i = 1; i < objects.length; ++i) {
        resultBuilder.append(separator).append(objects[i]);
      }
    }
    return resultBuilder.toString();
  }
}
