/*
 * Searches weight vectors for the lowest error sum, while subclasses build and score each Cost in
 * newCost. Both searches take intervals as (lower, upper) pairs, one pair per weight. They share
 * the best Cost, the evaluation count, the timer and a Swing ProgressMonitor. evolutionaryOptimize
 * mixes random restarts with crossover, and multiresolutionOptimize scans a grid and then recurses
 * on a narrower window around the best point. The best Cost persists across calls until
 * resetBestCost is called.
 */
package ralsanex;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.random;
import static net.sourceforge.aprog.tools.Tools.debugPrint;

import java.util.Arrays;

import javax.swing.ProgressMonitor;

import net.sourceforge.aprog.i18n.Messages;

public abstract class Optimizer {
	
	private ProgressMonitor progressMonitor;
	
	private int progress;
	
	/**
	 * Holds the start time in milliseconds while a search runs, and the elapsed duration once it
	 * ends.
	 */
	private long time;
	
	private Cost bestCost;
	
	private int evaluationCount;
	
	protected abstract Cost newCost(double[] weights);
	
	public final Cost getBestCost() {
		return this.bestCost;
	}
	
	public final void resetBestCost() {
		this.bestCost = null;
	}
	
	/**
	 * A generation is fully random whenever the best sum's relative gain is below 1e-3. The gain
	 * stays 0 for the first two generations, because previousBestCost is NaN until a best exists.
	 */
	public final void evolutionaryOptimize(final int populationSize, final int generationCount, final double... intervals) {
		this.time = System.currentTimeMillis();
		this.progressMonitor = new ProgressMonitor(null,
				Messages.translate("Optimizing weights"), null, 0, generationCount);
		final Cost[] population = new Cost[populationSize];
		double previousBestCost = Double.NaN;
		double bestCostVariation = 0.0;
		this.evaluationCount = 0;
		
		this.progressMonitor.setProgress(0);
		
		for (int i = 0; i < generationCount && !this.progressMonitor.isCanceled(); ++i) {
			if (bestCostVariation < 1e-3) {
				for (int j = 0; j < populationSize && !this.progressMonitor.isCanceled(); ++j) {
					population[j] = this.newCost(randomize(new double[intervals.length / 2], intervals));
					++this.evaluationCount;
				}
			} else {
				// A gain of 0.01 gives r ≈ 0.63, so each child keeps 63% of its own weights.
				final double r = pow(bestCostVariation, 0.1);
				
				// Sorting by ascending error sum puts the worst last, where it is replaced by a
				// random newcomer.
				Arrays.sort(population);
				
				population[populationSize - 1] = this.newCost(randomize(new double[intervals.length / 2], intervals));
				++this.evaluationCount;
				
				// Going backwards makes population[j + 1] the child just built, so the blends
				// chain from the back, and slot 0 is replaced too.
				for (int j = populationSize - 2; 0 <= j && !this.progressMonitor.isCanceled(); --j) {
					population[j] = this.newCost(crossover(r, population[j].getWeights(), population[j + 1].getWeights()));
					++this.evaluationCount;
				}
			}
			
			for (final Cost cost : population) {
				// Entries stay null when the first generation is canceled before being filled
				if (cost != null && (this.getBestCost() == null || cost.getErrorStatistics().getSum() < this.getBestCost().getErrorStatistics().getSum())) {
					this.bestCost = cost;
					
					this.bestCostUpdated();
				}
			}
			
			if (this.getBestCost() != null) {
				// A best sum falling from 100 to 99 gives 0.01.
				bestCostVariation = Double.isNaN(previousBestCost) ? 0.0 :
					(previousBestCost - this.getBestCost().getErrorStatistics().getSum()) / previousBestCost;
				previousBestCost = this.getBestCost().getErrorStatistics().getSum();
			}
			
			this.progressMonitor.setProgress(i + 1);
		}
		
		if (this.progressMonitor.isCanceled()) {
			debugPrint("Canceled");
		}
		this.progressMonitor = null;
		this.time = System.currentTimeMillis() - this.getTime();
		debugPrint(this.evaluationCount);
	}
	
	/**
	 * With r = 1 the result copies individual1, and with r = 0 it copies individual2.
	 */
	public static final double[] crossover(final double r, final double[] individual1, final double[] individual2) {
		final double[] result = new double[individual1.length];
		
		for (int i = 0; i < individual1.length; ++i) {
			result[i] = r * individual1[i] + (1 - r) * individual2[i];
		}
		
		return result;
	}
	
	/**
	 * weights[k] is drawn uniformly between intervals[2k] and intervals[2k + 1].
	 */
	public static final double[] randomize(final double[] weights, final double... intervals) {
		for (int i = 0; i < intervals.length; i += 2) {
			weights[i / 2] = intervals[i] + random() * (intervals[i + 1] - intervals[i]);
		}
		
		return weights;
	}
	
	/**
	 * Only the outermost call finds no monitor, so only it sets up progress, timer and count, with
	 * a maximum of n * depth covering every level. The recursion narrows the caller's intervals
	 * array in place.
	 */
	public final void multiresolutionOptimize(final int precision, final int depth, final double... intervals) {
		final int m = intervals.length / 2;
		final int n = (int) pow(precision, m);
		
		if (this.progressMonitor == null) {
			this.progressMonitor = new ProgressMonitor(null,
					Messages.translate("Optimizing weights"), null, 0, n * depth);
			this.progress = 0;
			this.time = System.currentTimeMillis();
			this.evaluationCount = 0;
		}
		
		int[] w = new int[m];
		
		final double[] weights = new double[m];
		
		while (w != null && !this.progressMonitor.isCanceled()) {
			for (int i = 0; i < weights.length; ++i) {
				// The upper bound is never reached: [0, 1] with precision 4 gives 0, 0.25, 0.5 and
				// 0.75.
				weights[i] = intervals[2 * i] + w[i] * (intervals[2 * i + 1] - intervals[2 * i]) / precision;
			}
			
			// Reusing weights here works because the Cost constructor clones it.
			final Cost cost = this.newCost(weights);
			++this.evaluationCount;
			
			if (this.getBestCost() == null || cost.getErrorStatistics().getSum() < this.getBestCost().getErrorStatistics().getSum()) {
				this.bestCost = cost;
			}
			
			w = next(w, precision);
			
			this.progressMonitor.setProgress(++this.progress);
		}
		
		if (this.getBestCost() != null) {
			final double[] bestWeights = this.getBestCost().getWeights();
			
			if (1 < depth) {
				// Recentres a window one grid step wide on the best weight, clipped to the old
				// interval: [0, 1] with precision 4 and best 0.75 becomes [0.625, 0.875].
				for (int i = 0; i < intervals.length; i += 2) {
					final double dw = 1.0 * (intervals[i + 1] - intervals[i]) / precision;
					intervals[i] = max(intervals[i], bestWeights[i / 2] - dw / 2.0);
					intervals[i + 1] = min(intervals[i + 1], bestWeights[i / 2] + dw / 2.0);
				}
				
				this.multiresolutionOptimize(precision, depth - 1, intervals);
			} else {
				this.bestCostUpdated();
			}
		}
		
		// Only the innermost call ends the run. After a cancel, the remaining levels still recurse
		// down to it, and their loops exit at once.
		if (1 == depth) {
			if (this.progressMonitor.isCanceled()) {
				debugPrint("Canceled");
			}
			this.progressMonitor = null;
			this.time = System.currentTimeMillis() - this.getTime();
			debugPrint(this.evaluationCount);
		}
	}
	
	public final long getTime() {
		return this.time;
	}
	
	protected void bestCostUpdated() {
		// NOP
	}
	
	/**
	 * Steps like an odometer with the last digit least significant: radix 3 turns [0, 2] into [1,
	 * 0]. After [2, 2] all digits wrap to 0, and null marks the end.
	 */
	public static final int[] next(final int[] digits, final int radix) {
		for (int i = digits.length - 1; 0 <= i; --i) {
			++digits[i];
			
			if (digits[i] < radix) {
				return digits;
			}
			
			digits[i] = 0;
		}
		
		return null;
	}
	
	/**
	 * Pairs weights with their error statistics and orders them by error sum, lowest first.
	 */
	public static abstract class Cost implements Comparable<Cost> {
		
		private final double[] weights;
		
		private final Statistics errorStatistics;
		
		protected Cost(final double[] weights) {
			this.weights = weights.clone();
			this.errorStatistics = new Statistics();
		}
		
		public final double[] getWeights() {
			return this.weights;
		}
		
		public final Statistics getErrorStatistics() {
			return this.errorStatistics;
		}
		
		@Override
		public final String toString() {
			return this.getErrorStatistics().getSum() + " " + this.getErrorStatistics().getCount() + " " + Arrays.toString(this.getWeights());
		}
		
		@Override
		public final int compareTo(final Cost that) {
			return Double.compare(this.getErrorStatistics().getSum(), that.getErrorStatistics().getSum());
		}
		
	}
	
}
