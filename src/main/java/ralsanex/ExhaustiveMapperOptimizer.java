/*
 * Searches for Mapper distance weights that reproduce a reference frame-to-frame mapping, scoring
 * a candidate by how many cells in consecutive frame pairs get a successor other than the
 * reference one. One optimizeWeights runs a line search that adds weights one at a time along each
 * ordering of the weights, memoizing results per prefix of an ordering. The other lists every
 * integer split of a total over the weights, appends a range of trailing threshold values to each,
 * evaluates them all and installs the best set in the mapper. Both searches clear and recompute
 * cell links, overwriting the sequence's mapping.
 */
package ralsanex;

import static java.lang.Math.pow;
import static net.sourceforge.aprog.tools.Tools.debugPrint;
import static net.sourceforge.aprog.tools.Tools.getPackagePath;
import static net.sourceforge.aprog.tools.Tools.ignore;
import static ralsanex.PermutationTools.nextLexicalPermutation;
import static ralsanex.PermutationTools.range;
import static ralsanex.RalsaNexTools.extractMapping;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.ProgressMonitor;

import net.sourceforge.aprog.i18n.Messages;

import ralsanex.ui.RalsaNexMain;

/**
 * This class tests various combinations of weights in the frame-to-frame score function to find the set of weights that minimizes the mapping error count.
 *
 */
public final class ExhaustiveMapperOptimizer {

	/**
	 * The frames of the time-lapse sequence under test.
	 */
	private final List<Frame> frames;

	/**
	 * The cells of the time-lapse sequence under test.
	 */
	private final List<Cell> cells;

	/**
	 * The correct mapping from one frame to the next one.
	 */
	private final Map<Cell, Cell> goodMapping;

	/**
	 * The values of the weights for mapping score.
	 */
	private List<double[]> weightsList;

	/**
	 * The error statistics per frame and per set of weights.
	 */
	private Statistics[] errorStatistics;

	/**
	 * Creates an optimizer for a given sequence and a given correct mapping from frame to frame.
	 *
	 * @param sequence The time-lapse sequence under test.
	 * @param goodMapping The correct mapping from one frame to the next one.
	 */
	public ExhaustiveMapperOptimizer(final Sequence sequence, final Map<Cell, Cell> goodMapping) {
		this.frames = sequence.getFrames();
		this.cells = sequence.getCells();
		// goodMapping maps a cell to its expected successor; since Map.get gives null for a
		// missing key, an unmapped cell counts as correct only when it has no successor.
		this.goodMapping = goodMapping;
	}

	public static final void main(final String[] arguments) {
		ignore(arguments);
		Messages.setMessagesBase(getPackagePath(RalsaNexMain.class)+"Messages");
		final Project project = MappingAlgorithmTest.newProject();
		final Sequence sequence = project.getSequences().get("1");
		// The reference mapping is taken from the sequence's current links before any evaluation
		// clears and recomputes them.
		final ExhaustiveMapperOptimizer exhaustiveMapperOptimizer = new ExhaustiveMapperOptimizer(sequence,extractMapping(sequence));
		final Mapper mapper = new GreedyMapper();
		RalsaNexTools.initializeFeatures(sequence);
		// After 200 (total tolerance), 6 (per-frame tolerance) and 20 (steps per line search) come
		// six scales, one per weight position.
		exhaustiveMapperOptimizer.optimizeWeights(mapper,200,6,20,1,1,1,1,1,0.001);
	}

	/**
	 * Returns array[indices[k]] for each k in order; select({5, 7, 9}, 2, 0) gives {9, 5}.
	 */
	public static final int[] select(final int[] array, final int... indices) {
		final int[] result = new int[indices.length];
		for (int i=0; i<result.length; ++i) result[i] = array[indices[i]];
		return result;
	}

	/**
	 * Reads digits[0] through digits[length] inclusive as a base digits.length + 1 number, most
	 * significant first; digits {2, 1, 3} with length 1 give 2*4 + 1 = 9, and with nonzero digits
	 * prefixes of different lengths get distinct codes.
	 */
	public static final int parseInt(final int[] digits, final int length) {
		int result = 0;
		for (int i=0; i<=length; ++i) result = result*(digits.length+1)+digits[i];
		return result;
	}

	/**
	 * indices holds 1-based weight positions; orderings from nextLexicalPermutation are visited
	 * until it returns null, and each prefix adds its last weight to the weights found for the
	 * shorter prefix.
	 */
	public final void optimizeWeights(final Mapper mapper, final int totalErrorTolerance, final int perFrameErrorTolerance, final int precision, final double... scales) {
		final long t0 = System.currentTimeMillis();
		final int n = scales.length;
		int[] indices = range(1,2,n);
		final class Score {

			private int score = Integer.MAX_VALUE;

			private double[] weights;

			/**
			 * At step s the incoming weights are scaled by s/precision and the new weight set to
			 * (precision - s)/precision, so with precision 20 and s 5 old weights shrink to 0.25
			 * of their value and the new one is 0.75; the new weight gets this fraction, not its
			 * scale.
			 */
			Score(final double[] initialWeights, final int newWeightIndex, final int precision) {
				final int n = initialWeights.length;
				final double[] weights = new double[n];
				for (int step=1; step<precision; ++step) {
					for (int j=0; j<n; ++j) weights[j] = initialWeights[j]*step/precision;
					weights[newWeightIndex] = 1.*(precision-step)/precision;
					final int score = this.evaluate(weights);
					// Strict comparison keeps the earliest step on ties; if every step exceeds a
					// tolerance, weights stays null and score Integer.MAX_VALUE.
					if (score<this.score) {
						this.score = score;
						this.weights = weights.clone();
					}
				}
			}

			/**
			 * Each frame's links are cleared before it is remapped; evaluation stops at the first
			 * frame that pushes the total past totalErrorTolerance or has more than
			 * perFrameErrorTolerance errors, and with fewer than two frames the score is 0.
			 */
			private final int evaluate(final double[] weights) {
				final Statistics errorStatistics = new Statistics();
				mapper.setDistanceWeightsAndThreshold(weights);
				boolean ok = true;
				for (int j=0; ok && j<ExhaustiveMapperOptimizer.this.frames.size()-1; ++j) {
					final Frame frame = ExhaustiveMapperOptimizer.this.frames.get(j);
					final Frame nextFrame = ExhaustiveMapperOptimizer.this.frames.get(j+1);
					RalsaNexTools.clearMapping(frame.getCells());
					mapper.computeMapping(frame.getCells(),nextFrame.getCells());
					int errorCount = 0; for (final Cell cell: frame.getCells()) if (cell.getNext()!=ExhaustiveMapperOptimizer.this.goodMapping.get(cell)) ++errorCount;
					errorStatistics.addValue(errorCount);
					if (totalErrorTolerance<errorStatistics.getSum() || perFrameErrorTolerance<errorCount) ok = false;
				}
				// Exceeding a tolerance yields the worst possible score
				return ok ? (int)errorStatistics.getSum() : Integer.MAX_VALUE;
			}

		}
		// One slot per prefix code up to the code of range(n, n-1, 1) over all n positions, so a
		// prefix shared by several orderings is scored once.
		final Score[] scores = new Score[parseInt(range(n,n-1,1),n-1)+1];
		final double[] weights = new double[scales.length];
		debugPrint(scores.length);
		int evaluationCount = 0;
		while (indices!=null) {
			Score previousScore = null;
			for (int i=0; i<indices.length; ++i) {
				final int scoreIndex = parseInt(indices,i);
				if (scores[scoreIndex]==null) {
					// Seed from the shorter prefix's best weights when it found any; otherwise
					// each prefix position starts at its scale and the rest at 0.
					if (previousScore!=null && previousScore.weights!=null) {
						System.arraycopy(previousScore.weights,0,weights,0,weights.length);
					} else {
						Arrays.fill(weights,0.);
						weights[indices[i]-1] = scales[indices[i]-1];
						if (i!=0) for (final int j: select(indices,range(0,1,i-1))) weights[j-1] = scales[j-1];
					}
					// Score reads the shared weights array without writing it, so reusing that
					// array for the next prefix is harmless.
					scores[scoreIndex] = new Score(weights,indices[i]-1,precision);
					evaluationCount += precision;
					if (scores[scoreIndex].weights!=null) debugPrint(scores[scoreIndex].score,Arrays.toString(scores[scoreIndex].weights));
				}
				previousScore = scores[scoreIndex];
			}
			indices = nextLexicalPermutation(indices);
		}
		Score bestScore = null;
		// Strict comparison keeps the first lowest score in slot order; null slots are codes no
		// prefix produced.
		for (final Score score: scores) if (score!=null && (bestScore==null || score.score<bestScore.score)) {
			bestScore = score;
		}
		debugPrint(scores.length,evaluationCount,System.currentTimeMillis()-t0);
		debugPrint(bestScore.score,Arrays.toString(bestScore.weights));
	}

	/**
	 * Builds every candidate first, then makes a single pass; the outer loop exists only to carry
	 * i and exits at the break after one run.
	 */
	public final void optimizeWeights(final Mapper mapper, final int totalWeightSubdivisionCount, final int numberOfThresholds, final int maximumTotalErrorCount, final int maximumPerFrameErrorCount) {
		final ProgressMonitor progressMonitor = new ProgressMonitor(null,"Optimizing weights","Generating weights",0,1);
		progressMonitor.setProgress(0);
		// Each split of totalWeightSubdivisionCount over one weight per mapper distance yields
		// numberOfThresholds + 1 entries, one per appended threshold value.
		this.weightsList = addCostThresholds(generateWeights(new LinkedList<double[]>(),new double[mapper.getDistances().size()],0,0,totalWeightSubdivisionCount),numberOfThresholds);
		debugPrint(this.getWeightsList().size());
		this.errorStatistics = new Statistics[this.getWeightsList().size()];
		for (int i=0; i<this.getErrorStatistics().length; ++i) this.getErrorStatistics()[i] = new Statistics();
		progressMonitor.setNote("Evaluating weights");
		progressMonitor.setMaximum(this.getWeightsList().size());
		int minimumTotalErrorCount = Integer.MAX_VALUE;
		double[] bestWeights = null;
		for (int i=0; ; ) {
			for (final double[] weights: this.getWeightsList()) {
				// Links are cleared once per weight set, then every frame is mapped to the next
				// with the same weights.
				RalsaNexTools.clearMapping(this.cells);
				mapper.setDistanceWeightsAndThreshold(weights);
				for (int j=0; j<this.frames.size()-1; ++j) {
					mapper.computeMapping(this.frames.get(j).getCells(),this.frames.get(j+1).getCells());
					int errorCount = 0; for (final Cell cell: this.frames.get(j).getCells()) if (cell.getNext()!=this.goodMapping.get(cell)) ++errorCount;
					// Errors accumulate in errorStatistics[i], in list order; with
					// maximumTotalErrorCount 20 and a best total of 15 already found, the minimum
					// below stays at most 15, so only the per-frame limit can stop later sets.
					this.getErrorStatistics()[i].addValue(errorCount);
					// The frame loop stops when one frame exceeds its maximum, or when both the
					// running total and the best total so far exceed maximumTotalErrorCount; the
					// stopped set is penalized so that its partial sum cannot become the best.
					if (maximumTotalErrorCount<Math.min(minimumTotalErrorCount,this.getErrorStatistics()[i].getSum()) || maximumPerFrameErrorCount<errorCount) {
						this.getErrorStatistics()[i].addValue(Integer.MAX_VALUE);
						break;
					}
				}
				// Strict comparison keeps the earliest set among equal totals.
				if (this.getErrorStatistics()[i].getSum()<minimumTotalErrorCount) {
					minimumTotalErrorCount = (int)this.getErrorStatistics()[i].getSum();
					bestWeights = weights;
					debugPrint(Arrays.toString(bestWeights),minimumTotalErrorCount);
				}
				// Advances i, the statistics slot of the next set, as well as the progress bar.
				progressMonitor.setProgress(++i);
			}
			break;
		}
		// If no set beat the initial minimum, the mapper keeps the weights of the last set
		// evaluated.
		if (bestWeights!=null) mapper.setDistanceWeightsAndThreshold(bestWeights);
	}

	/**
	 * One Statistics per entry of getWeightsList, same order; both stay null until the second
	 * optimizeWeights runs.
	 */
	public final Statistics[] getErrorStatistics() {
		return this.errorStatistics;
	}

	public final List<double[]> getWeightsList() {
		return this.weightsList;
	}

	/**
	 * Lists every split of sizeOfAllIntervals into weights.length nonnegative integer parts, each
	 * level taking the gap from intervalSeparator to a cut j and the last taking the rest; 3 parts
	 * summing to 2 give (0,0,2), (0,1,1), (0,2,0), (1,0,1), (1,1,0), (2,0,0); weights is scratch
	 * space, so results are clones.
	 */
	public static final List<double[]> generateWeights(final List<double[]> result, final double[] weights, final int depth, final int intervalSeparator, final int sizeOfAllIntervals) {
		if (depth==weights.length-1) {
			weights[depth] = sizeOfAllIntervals-intervalSeparator;
			result.add(weights.clone());
		} else {
			for (int j=intervalSeparator; j<=sizeOfAllIntervals; ++j) {
				weights[depth] = j-intervalSeparator;
				generateWeights(result,weights,depth+1,j,sizeOfAllIntervals);
			}
		}
		return result;
	}

	/**
	 * Appends (i/numberOfThresholds)^4 for i from 0 to numberOfThresholds; with 4 this gives 0,
	 * 0.0039, 0.0625, 0.3164 and 1, denser near 0.
	 */
	public static final List<double[]> addCostThresholds(final List<double[]> weightList, final int numberOfThresholds) {
		final List<double[]> result = new LinkedList<>();
		for (final double[] weights: weightList) for (int i=0; i<=numberOfThresholds; ++i) {
			result.add(append(weights,1*pow(i*1./numberOfThresholds,4)));
		}
		return result;
	}

	/**
	 * Returns a new array holding array's elements followed by moreElements; neither input is
	 * changed.
	 */
	public static final double[] append(final double[] array, final double... moreElements) {
		final double[] result = Arrays.copyOf(array,array.length+moreElements.length);
		System.arraycopy(moreElements,0,result,array.length,moreElements.length);
		return result;
	}

}
