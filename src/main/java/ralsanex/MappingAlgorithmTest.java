/*
 * Checks and explores a cell-tracking mapper against a reference mapping loaded from one XML
 * project. initialize runs once before the tests: it loads the project and keeps its first
 * sequence's cells, frames and original links in static fields, which cleanup clears afterward.
 * The helpers map each consecutive frame pair with a Mapper and compare every cell's computed
 * successor with the reference, either counting or collecting the mismatches. exportSizes writes
 * area series along each track. Every mapping run overwrites the cells' links in place, so any
 * method that reads getNext sees whatever the last run left.
 */
package ralsanex;

import static java.lang.Math.sqrt;
import static net.sourceforge.aprog.tools.Tools.debugPrint;
import static net.sourceforge.aprog.tools.Tools.set;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ProgressMonitor;

import net.sourceforge.aprog.i18n.Messages;
import net.sourceforge.aprog.tools.Tools;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import ralsanex.ui.RalsaNexMain;

public final class MappingAlgorithmTest
{

    /**
     * Static fields shared by every test method; initialize fills them and cleanup sets them to
     * null.
     */
    private static Project project;

    private static Sequence sequence;

    private static List<Cell> cells;

    private static List<Frame> frames;

    /**
     * Reference successor of each cell, captured before any mapping changes the links.
     */
    private static Map<Cell, Cell> goodMapping;

    /**
     * Hands an exhaustive weight search to ExhaustiveMapperOptimizer with a fresh greedy mapper,
     * initializing features first as every other mapping run here does.
     */
    public final void findBestWeights2() {
        final ExhaustiveMapperOptimizer exhaustiveMapperOptimizer = new ExhaustiveMapperOptimizer(sequence, goodMapping);
        final Mapper mapper = new GreedyMapper();
        RalsaNexTools.initializeFeatures(sequence);
        exhaustiveMapperOptimizer.optimizeWeights(mapper, 15, 5, 800, 20);
    }

    @Test
    public final void exportSizes() throws FileNotFoundException {
        try (final PrintStream output = new PrintStream("sizes.txt")) {
            final String separator = " ";
            int frame = 0;
            boolean done = false;
            final List<Cell> roots = collectRoots(cells);
            final int[] lifespans = getLifespans(roots);
            for (int i = lifespans.length - 1; i >= 0; --i) {
                final int lifespan = lifespans[i];
            }
            debugPrint(lifespans.length, roots.size());

            output.print(0);
            for (final Cell root : roots) {
                output.print(separator);
                output.print('c');
                output.print(root.getId());
            }
            output.println();
            while (!done) {
                ++frame;
                output.print(frame);
                done = true;
                for (int i = 0; i < roots.size(); ++i) {
                    final Cell cell = roots.get(i);
                    output.print(separator);
                    if (cell != null) {
                        output.print(RalsaNexTools.getArea(cell, 0));
                        // The roots list is reused as a cursor: each entry steps to its successor
                        // after it is printed.
                        roots.set(i, cell.getNext());
                        // Output stops after the row in which every track still running printed
                        // its last cell; null entries leave done unchanged. Example with tracks of
                        // lengths 2 and 3: row 2 still has the second track's successor, and row 3
                        // prints NaN and that track's last area, then stops.
                        done &= cell.getNext() == null;
                    } else {
                        output.print(Double.NaN);
                    }
                }
                output.println();
            }
        }
    }

    /**
     * Lifespan of each given cell, in list order, as computed by RalsaNexTools.
     */
    public static final int[] getLifespans(final List<Cell> cells) {
        final int[] result = new int[cells.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = RalsaNexTools.getLifespan(cells.get(i));
        }
        return result;
    }

    /**
     * For each root, the areas of the cells reached by following next links until null, in order.
     */
    public static final List<List<Double>> getAreas(final List<Cell> roots) {
        final List<List<Double>> result = new LinkedList<List<Double>>();
        for (final Cell root : roots) {
            final List<Double> areas = new LinkedList<Double>();
            for (Cell cell = root; cell != null; cell = cell.getNext()) {
                areas.add(RalsaNexTools.getArea(cell, 0));
            }
            result.add(areas);
        }
        return result;
    }

    /**
     * Cells with no predecessor, in input order; each one starts a track.
     */
    public static final List<Cell> collectRoots(final List<Cell> cells) {
        final List<Cell> result = new ArrayList<Cell>();
        for (final Cell cell : cells) {
            if (cell.getPrevious() == null) {
                result.add(cell);
            }
        }
        return result;
    }

    @Test
    public final void printErrors() {
        final Mapper mapper = new GreedyMapper();
        RalsaNexTools.initializeFeatures(sequence);

        List<Cell> errors;

        errors = collectErrors(mapper, 2, 6, 21, 0, 1, 0.0025312);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 1, 1, 26, 1, 1, 0.008);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 3, 1, 21, 0, 0, 0.008);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 2, 3, 20, 0, 0, 0.0005);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 2, 4, 33, 0, 1, 0.0005);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 0, 4, 25, 1, 0, 0.0005);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 1, 17, 1, 1, 5, 0.008);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 1, 8, 8, 1, 7, 0.008);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 0, 3, 21, 1, 0, 0.008);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 3, 2, 19, 0, 1, 0.0005);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 4, 3, 18, 0, 0, 0.0005);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 0.19290123456790123, 0.4212962962962962, 0.8070987654320987, 0, 0.06944444444444443, 0.00030864197530864197);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 0.125, 0.375, 0.5417, 0.0694, 0.5417, 0.00020833);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 0.125, 0.5, 0.5417, 0.0694, 0.3333, 0.00020833);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 0.23148148148148148, 0.6404320987654321, 0.8070987654320987, 0.06944444444444443, 0.23148148148148148, 0.00019290123456790122);
        debugPrint(errors.size(), errors);

        errors = collectErrors(mapper, 0.5555555555555555, 0.4444444444444444, 0.7222222222222222, 0, 0.16666666666666666, 0.0007222222222222222);
        debugPrint(errors.size(), errors);
    }

    /**
     * Builds candidate vectors with ExhaustiveMapperOptimizer, prunes them frame by frame with
     * optimizeWeights, then rescans the survivors over all frames and prints the vector with the
     * fewest errors.
     */
    public final void findBestWeights() {
        final Mapper mapper = new GreedyMapper();
        RalsaNexTools.initializeFeatures(sequence);

        final List<double[]> weightsList = ExhaustiveMapperOptimizer.addCostThresholds(ExhaustiveMapperOptimizer.generateWeights(new LinkedList<double[]>(), new double[5], 0, 0, 25), 10);
        debugPrint(weightsList.size());

        optimizeWeights(mapper, weightsList, 200, 6);

        final ProgressMonitor progressMonitor = new ProgressMonitor(null, "Collecting best weights", null, 0, weightsList.size());
        int progress = 0;
        int minimumErrorCount = Integer.MAX_VALUE;
        double[] bestWeights = null;
        for (final double[] weights : weightsList) {
            final int errorCount = collectErrors(mapper, weights).size();
            // The strict comparison keeps the earliest vector among ties.
            if (errorCount < minimumErrorCount) {
                minimumErrorCount = errorCount;
                bestWeights = weights;
            }
            // Only vectors with fewer than 200 errors are printed individually.
            if (errorCount < 200) {
                debugPrint(Arrays.toString(weights), errorCount);
            }
            progressMonitor.setProgress(++progress);
        }

        debugPrint(minimumErrorCount, Arrays.toString(bestWeights));
    }

    /**
     * Removes from weightsList, in place, every vector whose errors on one frame pair exceed
     * errorTolerancePerFrame or whose running total exceeds totalErrorTolerance. Statistics are
     * kept in a parallel list advanced by a second iterator, so both lists must keep the same
     * length and order, and weightsList must support removal through its iterator.
     */
    public static final void optimizeWeights(final Mapper mapper, final List<double[]> weightsList, final int totalErrorTolerance, final int errorTolerancePerFrame) {
        final int n = frames.size() - 1;
        final ProgressMonitor progressMonitor = new ProgressMonitor(null, "Optimizing weights", null, 0, n - 1);
        final List<Statistics> errorStatistics = new LinkedList<Statistics>();

        for (int i = 0; i < weightsList.size(); ++i) {
            errorStatistics.add(new Statistics());
        }
        for (int i = 0; i < n; ++i) {
            // Snapshots taken before this frame pair; they share the same Statistics objects, so
            // restored entries already include this pair's counts.
            final List<double[]> weightListcopy = new ArrayList<double[]>(weightsList);
            final List<Statistics> errorStatisticsCopy = new ArrayList<Statistics>(errorStatistics);

            final Iterator<Statistics> s = errorStatistics.iterator();
            final Iterator<double[]> w = weightsList.iterator();
            while (w.hasNext()) {
                // Cleared for each candidate because each computeMapping rewrites the links of
                // this frame's cells.
                RalsaNexTools.clearMapping(frames.get(i).getCells());
                final double[] weights = w.next();
                final Statistics statistics = s.next();
                mapper.setDistanceWeightsAndThreshold(weights);
                mapper.computeMapping(frames.get(i).getCells(), frames.get(i + 1).getCells());
                int errorCount = 0;
                for (final Cell cell : frames.get(i).getCells()) {
                    // Unlike MapperOptimizer's cost, no cell filter is consulted here, so every
                    // source cell counts.
                    if (cell.getNext() != goodMapping.get(cell)) {
                        ++errorCount;
                    }
                }
                statistics.addValue(errorCount);
                if (errorTolerancePerFrame < errorCount || totalErrorTolerance < statistics.getSum()) {
                    w.remove();
                    s.remove();
                }
            }

            debugPrint(i, weightsList.size());
            // If a frame pair eliminates every candidate, the set that entered it is restored and
            // continues to the next pair. Example: three survivors that all exceed a tolerance at
            // pair 4 are all put back and scored on pair 5.
            if (weightsList.isEmpty()) {
                weightsList.addAll(weightListcopy);
                errorStatistics.addAll(errorStatisticsCopy);
            }
            progressMonitor.setProgress(i);
        }
    }

    /**
     * Maps the whole sequence with the given vector and returns every source cell, across all
     * frame pairs, whose computed successor differs from the reference; it also prints the sum,
     * minimum, maximum and mean of the per-pair counts. Afterward the mapper keeps the vector and
     * the cells keep the computed links.
     */
    public static final List<Cell> collectErrors(final Mapper mapper, final double... weightsAndThreshold)
    {
        final List<Cell> result = new ArrayList<Cell>();
        final Statistics errorStatistics = new Statistics();
        mapper.setDistanceWeightsAndThreshold(weightsAndThreshold);

        for (int i = 0; i < frames.size() - 1; ++i)
        {
            final Frame frame = frames.get(i);
            final List<Cell> cells = frame.getCells();

            RalsaNexTools.clearMapping(cells);
            mapper.computeMapping(cells, frames.get(i + 1).getCells());

            int errorCount = 0;
            for (final Cell cell : cells)
            {
                if (cell.getNext() != goodMapping.get(cell))
                {
                    result.add(cell);
                    ++errorCount;
                }
            }

            errorStatistics.addValue(errorCount);
        }

        debugPrint(Arrays.toString(weightsAndThreshold));
        debugPrint(errorStatistics.getSum(), errorStatistics.getMinimum(), errorStatistics.getMaximum(), errorStatistics.getMean());

        return result;
    }

    /**
     * Unlinks every cell, retracks all frames with a greedy mapper and asserts that the resulting
     * links equal the reference exactly.
     */
    public final void testGreedyAlgorithm()
    {
        final Mapper mapper = new GreedyMapper();

        RalsaNexTools.clearMapping(cells);
        RalsaNexTools.trackCells(frames, mapper);

        final Map<Cell, Cell> newMapping = RalsaNexTools.extractMapping(sequence);
        final Set<Cell> errors = RalsaNexTools.collectMisMappedCells(goodMapping, newMapping);
        debugPrint(errors);
        Assert.assertEquals(0L, errors.size());
    }

    @BeforeClass
    public static final void initialize()
    {
        Messages.setMessagesBase(Tools.getPackagePath(RalsaNexMain.class) + "Messages");

        project = newProject();
        sequence = project.getSequences().get("1");
        cells = sequence.getCells();
        frames = sequence.getFrames();
        goodMapping = RalsaNexTools.extractMapping(sequence);
        Assert.assertEquals(cells.size(), goodMapping.size());
        Assert.assertEquals(set(), RalsaNexTools.collectMisMappedCells(goodMapping, goodMapping));

        final Statistics statistics = new Statistics();
        for (final Cell cell : cells)
        {
            final double area = RalsaNexTools.getArea(cell, 0);
            final Cell next = cell.getNext();
            if (next != null)
            {
                final double nextArea = RalsaNexTools.getArea(next, 0);
                // Relative area change from a cell to its successor; an area of 100 followed by
                // 120 gives 0.2. A zero area yields an infinite or NaN value under double
                // division.
                final double areaVariation = (nextArea - area) / area;
                statistics.addValue(areaVariation);
            }
        }
        // The printed mean and standard deviation summarize how much areas change between linked
        // cells.
        debugPrint(statistics.getCount(), statistics.getMinimum(), statistics.getMaximum(), statistics.getMean(), sqrt(statistics.getVariance()));
    }

    @AfterClass
    public static final void cleanup()
    {
        project = null;
        sequence = null;
        cells = null;
        frames = null;
        goodMapping = null;
    }

    public static final Project newProject()
    {
        final Project result = new Project();

        // The relative path is resolved against the working directory the tests run in.
        RalsaNexTools.importSequences(result, new File("test/ralsanex/Stress_and_cell_cycle-pos31.xml"));

        return result;
    }

}
