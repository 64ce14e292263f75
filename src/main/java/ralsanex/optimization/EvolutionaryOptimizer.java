/*
 * Evolves a fixed-size population of candidate parameter vectors on the inherited thread pool.
 * Each vector's final slot holds its cost. The first generation is drawn at random within the
 * ranges. Each later generation sorts by cost, blends each individual with its next-worse
 * neighbour and redraws the worst one. The best vector seen is kept in a shared result array,
 * which is logged after every generation.
 */
package ralsanex.optimization;

import java.util.Arrays;

/**
 * <p>
 * {@link EvolutionaryOptimizer} is a multithreaded, naive evolutionary optimizer.
 * </p>
 *
 * @see MultithreadedOptimizer
 */
public final class EvolutionaryOptimizer extends MultithreadedOptimizer {
  /**
   * <p>
   * Default constructor.
   * </p>
   *
   * @param populationSize Population size.
   * @param generationCount Generation count.
   * @param evaluator Evaluator.
   */
  public EvolutionaryOptimizer(Evaluator evaluator, int populationSize, int generationCount) {
    this.evaluator = evaluator;
    this.populationSize = populationSize;
    this.generationCount = generationCount;
  }

  /**
   * @see ralsanex.optimization.MultithreadedOptimizer#doOptimize(double[][])
   */
  @Override
  protected final double[] doOptimize(double[][] ranges) {
    // One slot per range plus a final cost slot. Starting at positive infinity lets the first
    // evaluated individual replace it.
    double[] result = new double[ranges.length + 1];
    double[][] population = new double[this.populationSize][result.length];
    Arrays.fill(result, Double.POSITIVE_INFINITY);

    for (int i = 0; i < this.generationCount; ++i) {
      if (i == 0) {
        for (double[] individual : population) {
          start(newRandomInitializeAndEvaluateAndUpdateResultTask(this.evaluator, individual,
              ranges, result));
        }
      } else {
        // The comparator checks the last (cost) slot first, so index 0 becomes the lowest-cost
        // individual.
        Arrays.sort(population, LOCATION_COMPARATOR);
        // Going downward means population[j + 1] has already been blended when it is mixed into
        // population[j].
        for (int j = this.populationSize - 2; j >= 0; --j) {
          start(newCrossoverAndEvaluateAndUpdateResultTask(this.evaluator,
              crossover(population[j], population[j + 1]), result));
        }
        // The worst individual is redrawn and evaluated on the calling thread while the pool runs
        // the crossover tasks.
        evaluateAndUpdateResult(this.evaluator, randomInitialize(last(population), ranges), result);
      }
      // Waits for every task, so the next sort and the log see finished costs.
      joinTasks();
      log(result);
    }

    return result;
  }

  private final Evaluator evaluator;
  private final int populationSize;
  private final int generationCount;
}
