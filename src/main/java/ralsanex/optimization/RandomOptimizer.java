package ralsanex.optimization;

import java.util.Arrays;

/**
 * <p>
 * {@link RandomOptimizer} is a multithreaded, brute force, random search optimizer.
 * </p>
 * 
 * @see MultithreadedOptimizer
 */
public final class RandomOptimizer extends MultithreadedOptimizer {
  /**
   * @see MultithreadedOptimizer#MultithreadedOptimizer()
   * 
   * @param iterationCount Iteration count.
   * @param evaluator Evaluator.
   */
  public RandomOptimizer(Evaluator evaluator, int iterationCount) {
    this.evaluator = evaluator;
    this.iterationCount = iterationCount;
  }

  /**
   * @see ralsanex.optimization.MultithreadedOptimizer#doOptimize(double[][])
   */
  @Override
  protected final double[] doOptimize(double[][] ranges) {
    // Parameters come first and the cost sits in the last slot, starting at infinity. With
    // iterationCount 0 the result is returned unchanged.
    double[] result = new double[ranges.length + 1];
    Arrays.fill(result, Double.POSITIVE_INFINITY);

    for (int i = 0; i < this.iterationCount; ++i) {
      // Each task gets its own copy as scratch space, so the shared result changes only through
      // the locked copy in evaluateAndUpdateResult.
      start(newRandomInitializeAndEvaluateAndUpdateResultTask(this.evaluator, result.clone(),
          ranges, result));
    }
    // A single log row is written, after all iterations.
    joinTasks();
    log(result);

    return result;
  }

  private final Evaluator evaluator;
  private final int iterationCount;
}
