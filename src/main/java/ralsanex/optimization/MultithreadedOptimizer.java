package ralsanex.optimization;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sourceforge.aprog.tools.Tools;

/**
 * <p>
 * {@link MultithreadedOptimizer} is an abstract multithreaded optimizer.
 * </p>
 */
public abstract class MultithreadedOptimizer {
  /**
   * <p>
   * {@link Evaluator} returns a cost of running some predefined model with the provided
   * {@code parameters}.
   * </p>
   */
  public static interface Evaluator {
    /**
     * evaluateAndUpdateResult ignores the returned array and reads the cost from the last element
     * of the given parameters, so it must be written there.
     */
    public double[] evaluate(double... parameters);
  }

  /**
   * <p>
   * {@link LocationComparator} compares {@code double[]} locations, returning
   * {@linkplain Double#compare(double, double) first difference} found while analyzing dimensions
   * from {@linkplain #last(double[]) last} to first.
   * </p>
   */
  public static final class LocationComparator implements Comparator<double[]> {
    /**
     * <p>
     * Default constructor.
     * </p>
     */
    public LocationComparator() {
    }

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public final int compare(double[] location1, double[] location2) {
      // A null second location sorts after the first. A null first location, or a second one
      // shorter than the first, fails.
      if (location2 == null) {
        return -1;
      } else {
        // Comparing from the last element orders individuals by cost first, lowest first.
        for (int i = location1.length - 1; i >= 0; --i) {
          int result = Double.compare(location1[i], location2[i]);
          if (result != 0) {
            return result;
          }
        }
        return 0;
      }
    }
  }

  /**
   * <p>
   * Default constructor.
   * </p>
   */
  protected MultithreadedOptimizer() {
    int availableProcessors = Runtime.getRuntime().availableProcessors();
    Tools.debugPrint("Processor(s):", availableProcessors);
    // Core and maximum sizes are equal and the queue is unbounded, so start is never rejected
    // before cleanup. The threads stay alive until then.
    this.executor =
        new ThreadPoolExecutor(availableProcessors, availableProcessors, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    this.tasks = new LinkedList<>();
  }

  /**
   * <p>
   * Returns this {@link MultithreadedOptimizer}'s {@link PrintStream} for logging the
   * {@linkplain #optimize(double[][]) optimization} progress.
   * </p>
   * 
   * @return A {@link PrintStream}.
   */
  public final PrintStream getCsv() {
    return this.csv;
  }

  /**
   * <p>
   * Returns this {@link MultithreadedOptimizer}'s {@linkplain #optimize(double[][]) optimization}
   * time.
   * </p>
   * 
   * @return The time in milliseconds.
   */
  public final long getTime() {
    return this.time;
  }

  /**
   * <p>
   * Sets this {@link MultithreadedOptimizer}'s {@link PrintStream} for logging the
   * {@linkplain #optimize(double[][]) optimization} progress.
   * </p>
   *
   * @param csv The {@link PrintStream} to be set.
   */
  public final void setCsv(PrintStream csv) {
    this.csv = csv;
  }

  /**
   * <p>
   * Sets this {@link MultithreadedOptimizer}'s {@linkplain #getTime() time}.
   * </p>
   *
   * @param time The time to be set.
   */
  public final void setTime(long time) {
    this.time = time;
  }

  /**
   * <p>
   * Performs cleanup associated to this {@link MultithreadedOptimizer} and releases all {@linkplain #getCsv()
   * resources}.
   * </p>
   */
  public final void cleanup() {
    // Already queued tasks still run, and any later start is rejected.
    this.executor.shutdown();
    if (getCsv() != null) {
      getCsv().close();
    }
  }

  /**
   * <p>
   * Optimizes given {@code ranges} and measures the elapsed time.
   * </p>
   * 
   * @param ranges Non-{@code null}.
   * @return Optimization result.
   */
  public final synchronized double[] optimize(double[]... ranges) {
    // The method is synchronized because the task list and time are shared, so only one
    // optimization runs at a time. During doOptimize, time holds the start timestamp that log
    // subtracts from. getTime gives the elapsed milliseconds only after this returns.
    this.time = System.currentTimeMillis();
    double[] result = doOptimize(ranges);
    this.time = System.currentTimeMillis() - getTime();
    return result;
  }

  /**
   * <p>
   * Performs actual optimization.
   * </p>
   * 
   * @param ranges Non-{@code null}.
   * @return Optimization result.
   */
  protected abstract double[] doOptimize(double[][] ranges);

  /**
   * <p>
   * {@link java.util.concurrent.ExecutorService#submit(Runnable) submit}s given {@code task} to this
   * {@link MultithreadedOptimizer}'s {@link ThreadPoolExecutor} and adds the corresponding
   * {@link Future} to {@link #tasks}.
   * </p>
   * 
   * @param task The {@link Runnable} to be submitted.
   */
  protected final void start(Runnable task) {
    this.tasks.add(this.executor.submit(task));
  }

  /**
   * <p>
   * {@link #joinAndClear(Collection) join}s and {@linkplain Collection#clear() clear}s this
   * {@link MultithreadedOptimizer}'s {@link #tasks}.
   * </p>
   */
  protected final void joinTasks() {
    joinAndClear(this.tasks);
  }

  /**
   * <p>
   * Logs given {@code result} to {@link #csv} file, as a row of space-separated values followed by
   * the elapsed time.
   * </p>
   * 
   * @param result A {@code double[]}.
   */
  protected final void log(double[] result) {
    if (getCsv() != null) {
      String separator = " ";
      for (double value : result) {
        getCsv().print(value);
        getCsv().print(separator);
      }
      getCsv().println(System.currentTimeMillis() - getTime());
    }
  }

  /**
   * <p>
   * Returns a {@link PrintStream} to given {@code csvPath}, with a timestamp inserted before the
   * extension.
   * </p>
   * 
   * @param csvPath A {@link String} representing a path.
   * @return Non-{@code null}.
   */
  public static final PrintStream newCsv(String csvPath) {
    try {
      // "out/run.csv" becomes "out/run.<millis>.csv", and a path without a dot just gets
      // ".<millis>" appended.
      String timestamp = new StringBuilder(".").append(System.currentTimeMillis()).toString();
      int lastIndexOfDot = csvPath.lastIndexOf('.');
      if (lastIndexOfDot >= 0) {
        return new PrintStream(new StringBuilder(csvPath.substring(0, lastIndexOfDot))
            .append(timestamp).append(csvPath.substring(lastIndexOfDot)).toString());
      } else {
        return new PrintStream(new StringBuilder(csvPath).append(timestamp).toString());
      }
    } catch (FileNotFoundException exception) {
      // Rethrown unchecked so callers need not declare it.
      throw Tools.unchecked(exception);
    }
  }

  /**
   * <p>
   * Parses given strings as {@link Double}s.
   * </p>
   * 
   * @param strings A {@code String[]}.
   * @return Same length as given {@code strings}.
   */
  public static final double[] parseDoubles(String... strings) {
    double[] result = new double[strings.length];
    for (int i = 0; i < result.length; ++i) {
      // An unparsable string throws NumberFormatException, and no partial result is returned.
      result[i] = Double.parseDouble(strings[i]);
    }
    return result;
  }

  /**
   * <p>
   * Returns a new {@link Runnable} which executes {@link #randomInitialize(double[], double[][])}
   * with given {@code elements} and {@code ranges} and {@link #evaluateAndUpdateResult(Evaluator, double[], double[])}
   * with given {@code result} and the {@linkplain #randomInitialize(double[], double[][]) result of randomly
   * initializing}.
   * </p>
   * 
   * @param evaluator {@link Evaluator}
   * @param elements The {@code double[]} to be initialized.
   * @param ranges The bounds for initialization.
   * @param result The shared best result.
   * @return A {@link Runnable}.
   */
  public static final Runnable newRandomInitializeAndEvaluateAndUpdateResultTask(
      final Evaluator evaluator, final double[] elements, final double[][] ranges,
      final double[] result) {
    return new Runnable() {
      /**
       * @see java.lang.Runnable#run()
       */
      @Override
      public final void run() {
        // elements is filled and evaluated in place, so every task needs its own array.
        evaluateAndUpdateResult(evaluator, randomInitialize(elements, ranges), result);
      }
    };
  }

  /**
   * <p>
   * Returns a new {@link Runnable} which executes {@link #evaluateAndUpdateResult(Evaluator, double[], double[])}
   * with given {@code evaluator} and {@code individual} and {@code result}.
   * </p>
   * 
   * @param evaluator {@link Evaluator}
   * @param individual A {@code double[]}.
   * @param result The shared best result.
   * @return A {@link Runnable}.
   */
  public static final Runnable newCrossoverAndEvaluateAndUpdateResultTask(Evaluator evaluator,
      double[] individual, double[] result) {
    return new Runnable() {
      /**
       * @see java.lang.Runnable#run()
       */
      @Override
      public final void run() {
        evaluateAndUpdateResult(evaluator, individual, result);
      }
    };
  }

  /**
   * <p>
   * {@link Evaluator#evaluate(double...) evaluate}s {@linkplain #last(double[]) cost} of given {@code
   * individual}, and replaces given {@code result} with {@code individual} depending on its
   * {@linkplain #last(double[]) cost}.
   * </p>
   * 
   * @param evaluator Non-<code>null</code>
   * @param individual A <code>double[]</code>.
   * @param result The shared best result.
   */
  public static final void evaluateAndUpdateResult(Evaluator evaluator, double[] individual,
      double[] result) {
    // Evaluation runs outside the lock so tasks can evaluate in parallel; only the
    // compare-and-copy on the shared result is locked. The strict comparison keeps the earlier
    // result on ties, and a NaN cost never replaces it. The copy takes result.length elements, so
    // individual must be at least that long.
    evaluator.evaluate(individual);
    synchronized (result) {
      if (last(individual) < last(result)) {
        System.arraycopy(individual, 0, result, 0, result.length);
      }
    }
  }

  /**
   * <p>
   * {@link Future#get() join}s given {@code futures} and {@linkplain Collection#clear() clear}s it
   * afterwards.
   * </p>
   * 
   * @param futures A {@link Collection} of {@link Future}s.
   */
  public static final void joinAndClear(Collection<Future<?>> futures) {
    for (Future<?> future : futures) {
      try {
        // The first failure is rethrown unchecked, with the task's own exception wrapped in an
        // ExecutionException. Later futures are not waited for, and the collection is not cleared.
        future.get();
      } catch (Exception exception) {
        throw Tools.unchecked(exception);
      }
    }
    futures.clear();
  }

  /**
   * <p>
   * Replaces each element of {@code individual1} except the last with a random convex combination
   * of the corresponding elements of {@code individual1} and {@code individual2}.
   * </p>
   * 
   * @param individual1 A <code>double[]</code>.
   * @param individual2 A <code>double[]</code>.
   * @return The modified {@code individual1}.
   */
  public static final double[] crossover(double[] individual1, double[] individual2) {
    double r;
    // The last element, the cost, is left as is. Since r is in [0, 1), each new value lies between
    // the parents' values: 2 and 4 with r = 0.25 give 0.5 + 3 = 3.5.
    for (int i = 0; i < individual1.length - 1; ++i) {
      r = Math.random();
      individual1[i] = r * individual1[i] + (1 - r) * individual2[i];
    }
    return individual1;
  }

  /**
   * <p>
   * Replaces each element of {@code individual1} except the last with a random combination of the
   * corresponding elements of {@code individual1}, {@code individual2} and a new random value.
   * </p>
   * 
   * @param individual1 A <code>double[]</code>.
   * @param individual2 A <code>double[]</code>.
   * @return The crossover result (modified {@code individual1}).
   */
  public static final double[] crossoverWithRandom(double[] individual1, double[] individual2) {
    double r1, r2, newElement;
    // The three weights sum to 1, but 1 - r1 - r2 may be negative, so values can leave the
    // parents' span. For example, r1 = 0.8 and r2 = 0.7 put a weight of -0.5 on newElement, which
    // lies in [0, 1).
    for (int i = 0; i < individual1.length - 1; ++i) {
      r1 = Math.random();
      r2 = Math.random();
      newElement = Math.random();
      individual1[i] = r1 * individual1[i] + r2 * individual2[i] + (1 - r1 - r2) * newElement;
    }
    return individual1;
  }

  /**
   * <p>
   * Returns given <code>double[]</code>, randomly initialized within given bounds (<code>ranges
   * </code>).
   * </p>
   *
   * @param elements A <code>double[]</code>.
   * @param ranges A <code>double[][]</code>.
   * @return The first given <code>double[]</code>.
   */
  public static final double[] randomInitialize(double[] elements, double[][] ranges) {
    for (int j = 0; j < ranges.length; ++j) {
      // Only the first two entries of each range are used, as [min, max). Elements past
      // ranges.length, such as the cost slot, are untouched. With a row from range(0, 1, 4),
      // values fall in [0, 0.25).
      elements[j] = ranges[j][0] + Math.random() * (ranges[j][1] - ranges[j][0]);
    }
    return elements;
  }

  /**
   * @param elements A <code>double[]</code>.
   * @return The last element of given <code>double[]</code>.
   */
  public static final double last(double[] elements) {
    // An empty array throws ArrayIndexOutOfBoundsException.
    return elements[elements.length - 1];
  }

  /**
   * @param elements An <code>E[]</code>.
   * @return The last element of given <code>E[]</code>.
   */
  public static final <E> E last(E[] elements) {
    return elements[elements.length - 1];
  }

  /**
   * <p>
   * Returns an evenly divided <code>double[]</code> of size <code>subdivisionCount + 1</code> for
   * the discrete representation of given range.
   * </p>
   *
   * @param min Lower bound.
   * @param max Upper bound.
   * @param subdivisionCount Number of subdivisions.
   * @return A <code>double[]</code>.
   */
  public static final double[] range(double min, double max, int subdivisionCount) {
    double[] result = new double[subdivisionCount + 1];
    for (int i = 0; i < result.length; ++i) {
      // range(0, 1, 4) gives {0, 0.25, 0.5, 0.75, 1}, while subdivisionCount 0 yields {NaN}.
      result[i] = min + i * (max - min) / subdivisionCount;
    }
    return result;
  }

  /**
   * <p>
   * Returns a <code>double[][] ranges</code> of given <code>dimension</code> whose elements are
   * {@linkplain #range(double, double, int) the discrete representation} of given range with given
   * <code>subdivisionCount</code> for each dimension.
   * </p>
   *
   * @param min Lower bound.
   * @param max Upper bound.
   * @param subdivisionCount Number of subdivisions.
   * @param dimension Number of dimensions.
   * @return A <code>double[][]</code>.
   */
  public static final double[][] ranges(double min, double max, int subdivisionCount, int dimension) {
    double[][] result = new double[dimension][];
    // Every row is the same array instance, so changing one row changes them all.
    Arrays.fill(result, range(min, max, subdivisionCount));
    return result;
  }

  /**
   * Shared {@link LocationComparator}.
   */
  public static final LocationComparator LOCATION_COMPARATOR = new LocationComparator();
  private final ThreadPoolExecutor executor;
  private final List<Future<?>> tasks;
  private PrintStream csv;
  private long time;
}
