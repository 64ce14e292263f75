/*
 * Tunes the distance weights and cost threshold of a cell-tracking Mapper so that the links it
 * computes between consecutive frames match a reference mapping of each cell to its expected
 * successor. The constructor captures the sequence's frames and that mapping. setup must then
 * supply the mapper and the error tolerances, and the inherited optimizer drives the search by
 * asking newCost to score parameter vectors. Each Cost scores its vector inside its constructor by
 * rerunning the mapper over the frames, and bestCostUpdated writes the best vector back into the
 * shared mapper. Scenario selects a search strategy, and main builds everything from a project
 * file and command-line arguments.
 */
package ralsanex;

import static net.sourceforge.aprog.tools.Tools.debugPrint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.ProgressMonitor;

import net.sourceforge.aprog.i18n.Messages;
import net.sourceforge.aprog.tools.Tools;

import ralsanex.ui.RalsaNexMain;

public final class MapperOptimizer extends Optimizer
{

    /**
     * Frames in sequence order; consecutive pairs are mapped, so the last frame is only ever a
     * target.
     */
    private final List<Frame> frames;

    /**
     * Reference mapping from each cell to its expected next cell; a cell missing from it is
     * expected to have no successor, because get then yields null.
     */
    private final Map<Cell, Cell> goodMapping;

    /**
     * Shared with every Cost: each evaluation overwrites its weights, so it holds the last
     * evaluated vector until bestCostUpdated restores the best one.
     */
    private Mapper mapper;

    /**
     * Cap on the error count summed over all frame pairs before an evaluation is abandoned.
     */
    private int totalErrorTolerance;

    /**
     * Cap on the error count of a single frame pair.
     */
    private int perFrameErrorTolerance;

    public MapperOptimizer(final Sequence sequence, final Map<Cell, Cell> goodMapping)
    {
        this.frames = sequence.getFrames();
        this.goodMapping = goodMapping;
    }

    /**
     * Must run before any optimization, since newCost and bestCostUpdated dereference the mapper;
     * returns this so a search call can be chained, as the scenarios do.
     */
    public final MapperOptimizer setup(final Mapper mapper, final int totalErrorTolerance, final int perFrameErrorTolerance)
    {
        this.mapper = mapper;
        this.totalErrorTolerance = totalErrorTolerance;
        this.perFrameErrorTolerance = perFrameErrorTolerance;
        return this;
    }

    @Override
    protected final Cost newCost(final double[] parameters)
    {
        // The current best cost is passed along so an evaluation can stop as soon as it has
        // already done worse.
        return new Cost(this.mapper, parameters, this.totalErrorTolerance, this.perFrameErrorTolerance, getBestCost());
    }

    @Override
    protected final void bestCostUpdated()
    {
        // Needed because scoring a candidate leaves that candidate's weights in the mapper; this
        // puts the best known vector back after each improvement.
        final double[] weightsAndThreshold = getBestCost().getWeights();
        this.mapper.setDistanceWeightsAndThreshold(weightsAndThreshold);
    }

    final List<Frame> getFrames()
    {
        return this.frames;
    }

    final Map<Cell, Cell> getGoodMapping()
    {
        return this.goodMapping;
    }

    private final class Cost extends Optimizer.Cost
    {

        /**
         * Scores weightsAndThreshold by mapping every consecutive frame pair and counting the
         * cells whose computed successor differs from the reference; the counts accumulate in the
         * inherited error statistics, so a lower sum means a better cost.
         */
        Cost(final Mapper mapper, final double[] weightsAndThreshold, final int totalErrorTolerance, final int perFrameErrorTolerance, final Optimizer.Cost bestCost)
        {
            super(weightsAndThreshold);

            mapper.setDistanceWeightsAndThreshold(weightsAndThreshold);

            for (int i = 0; i < MapperOptimizer.this.getFrames().size() - 1; ++i)
            {
                final Frame frame = MapperOptimizer.this.getFrames().get(i);
                final Frame nextFrame = MapperOptimizer.this.getFrames().get(i + 1);

                // Links left by an earlier evaluation are dropped first, so the count reflects
                // only this mapping.
                RalsaNexTools.clearMapping(frame.getCells());
                mapper.computeMapping(frame.getCells(), nextFrame.getCells());

                int errorCount = 0;
                for (final Cell cell : frame.getCells())
                {
                    // Cells rejected by the mapper's filter are ignored, and a cell whose computed
                    // next equals its reference next, null included, counts as correct.
                    if ((mapper.getCellFilter() != null && !mapper.getCellFilter().accept(cell)) || cell.getNext() == MapperOptimizer.this.getGoodMapping().get(cell))
                    {
                        continue;
                    }
                    ++errorCount;
                }
                getErrorStatistics().addValue(errorCount);

                // There are three ways to give up early: this pair alone exceeds
                // perFrameErrorTolerance, the running sum exceeds totalErrorTolerance, or the sum
                // is already above the best cost's sum. Example with the defaults 8 and 200:
                // counts 3 then 9 stop at the second pair, because 9 > 8.
                if (perFrameErrorTolerance < errorCount || totalErrorTolerance < getErrorStatistics().getSum() || bestCost != null && bestCost.getErrorStatistics().getSum() < getErrorStatistics().getSum())
                {
                    // Penalize and stop evaluating as soon as a tolerance is exceeded
                    getErrorStatistics().addValue(Integer.MAX_VALUE);
                    return;
                }
            }
        }

    }

    /**
     * Search strategies that main selects by name; each receives the optimizer, the mapper and the
     * parsed settings.
     */
    public static enum Scenario
    {

        ALL {
            @Override
            public final void run(final MapperOptimizer weightOptimizer, final Mapper mapper, final int totalErrorTolerance, final int perFrameErrorTolerance, final int precision,
                    final int depth, final double... intervals)
            {
                // In this scenario only cells whose second feature value exceeds 0.2 count toward
                // errors; the filter stays installed on the mapper afterwards.
                mapper.setCellFilter(new Mapper.CellFilter() {

                    @Override
                    public boolean accept(final Cell cell)
                    {
                        if (cell.getFeatureValues()[1] > 0.2)
                        {
                            return true;
                        }
                        return false;
                    }
                });
                // Runs the evolutionary search over all frame pairs with the tolerances given
                // here, scoring candidates with the Cost above.
                weightOptimizer.setup(mapper, totalErrorTolerance, perFrameErrorTolerance).evolutionaryOptimize(200, 20, intervals);
                debugPrint("Optimization completed in", weightOptimizer.getTime(), "ms");
                debugPrint(weightOptimizer.getBestCost());
            }
        },

        SMALL_BIG {
            @Override
            public final void run(final MapperOptimizer weightOptimizer, final Mapper mapper, final int totalErrorTolerance, final int perFrameErrorTolerance, final int precision,
                    final int depth, final double... intervals)
            {
                debugPrint("TODO");
            }
        },

        /**
         * Fits a separate weight vector for each cell. For each cell of every frame but the last,
         * it searches for weights that make the mapper reproduce that cell's existing link. It
         * then writes one line per cell to data.txt with the cell's feature values, the weights
         * and threshold found, and the resulting mapping reliability.
         */
        INDIVIDUAL {
            @Override
            public final void run(final MapperOptimizer weightOptimizer, final Mapper mapper, final int totalErrorTolerance, final int perFrameErrorTolerance, final int precision,
                    final int depth, final double... intervals)
            {
                try (final PrintStream output = new PrintStream("data.txt"))
                {
                    // Progress advances by one per source frame, up to the number of frame pairs.
                    final ProgressMonitor progressMonitor = new ProgressMonitor(null, "Optimizing individual weights", null, 0, weightOptimizer.getFrames().size() - 1);

                    output.println("x y area xRank yRank xWeight yWeight areaWeight xRankWeight yRankWeight costThreshold reliability");
                    for (int i = 0; i < weightOptimizer.getFrames().size() - 1; ++i)
                    {
                        final Frame frame = weightOptimizer.getFrames().get(i);
                        for (int j = 0; j < frame.getCells().size(); ++j)
                        {
                            final Cell cell1 = frame.getCells().get(j);
                            // The cell's current link is read before it is cleared and serves as
                            // the target the search must reproduce.
                            final Cell cell2 = cell1.getNext();
                            final Frame nextFrame = weightOptimizer.getFrames().get(i + 1);

                            // Unlinking the cell and zeroing its reliability ensures that any link
                            // present after a search comes from the mapper.
                            cell1.setNext(null);
                            cell1.setMappingReliability(0);

                            // A throwaway optimizer per cell; it receives a clone of intervals, so
                            // each cell's search works on its own copy of the array.
                            new Optimizer() {

                                @Override
                                protected final Cost newCost(final double[] parameters)
                                {
                                    // Each candidate installs its parameters and a filter that
                                    // accepts only cell1, maps the frame pair, and adds an
                                    // infinite error when cell1 ends up with any successor other
                                    // than cell2, so only vectors that reproduce the link can win.
                                    return new Cost(parameters) {
                                        {
                                            mapper.setDistanceWeightsAndThreshold(parameters);
                                            mapper.setCellFilter(new Mapper.CellFilter() {

                                                @Override
                                                public boolean accept(final Cell cell)
                                                {
                                                    if (cell == cell1)
                                                    {
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            });

                                            mapper.computeMapping(frame.getCells(), nextFrame.getCells());

                                            if (cell1.getNext() != cell2)
                                            {
                                                getErrorStatistics().addValue(Double.POSITIVE_INFINITY);
                                            }
                                        }
                                    };
                                }

                                @Override
                                protected final void bestCostUpdated()
                                {
                                    // Evaluating the best parameters again leaves them in the
                                    // shared mapper, with cell1's link and reliability.
                                    newCost(getBestCost().getWeights());
                                }
                            }.multiresolutionOptimize(precision, depth, intervals.clone());

                            for (final double value : cell1.getFeatureValues())
                            {
                                output.print(value);
                                output.print(' ');
                            }
                            // The weights printed are whatever the mapper holds after the search,
                            // which the bestCostUpdated above resets to the best vector at each
                            // improvement.
                            for (final double weight : mapper.getDistanceWeightsAndThreshold())
                            {
                                output.print(weight);
                                output.print(' ');
                            }
                            output.println(cell1.getMappingReliability());
                        }
                        progressMonitor.setProgress(i + 1);
                    }
                }
                catch (final FileNotFoundException exception)
                {
                    // A data.txt that cannot be opened surfaces as an unchecked exception, since
                    // run declares no checked exceptions.
                    throw Tools.unchecked(exception);
                }
            }
        };

        /**
         * The intervals array is passed to the optimizer as given, except by INDIVIDUAL, which
         * hands each search a copy.
         */
        public abstract void run(MapperOptimizer weightOptimizer, Mapper mapper, int totalErrorTolerance, int perFrameErrorTolerance, int precision, int depth, final double... intervals);

    }

    public static final void main(final String[] arguments)
    {
        // Two to six arguments are accepted: the project file and the scenario name, then up to
        // four optional integers in the order shown.
        if (arguments.length < 2 || 6 < arguments.length)
        {
            System.out.println(new StringBuilder().append("Expected arguments: projectXMLFilePath (scenario: ").append(Arrays.toString(Scenario.values())).append(") ")
                    .append("[totalErrorTolerance [perFrameErrorTolerance [precision [depth]]]]").toString());
            return;
        }

        Messages.setMessagesBase(Tools.getPackagePath(RalsaNexMain.class) + "Messages");

        final String xmlFilePath = arguments[0];
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        final Scenario scenario = Scenario.valueOf(arguments[1]);

        final Project project = RalsaNexTools.importSequences(new Project(), new File(xmlFilePath));
        // Only the sequence keyed "1" is optimized.
        final Sequence sequence = project.getSequences().get("1");
        // The reference mapping is extracted from the links loaded with the project, before any
        // mapping overwrites them.
        final MapperOptimizer weightOptimizer = new MapperOptimizer(sequence, RalsaNexTools.extractMapping(sequence));
        final Mapper mapper = new GreedyMapper();
        RalsaNexTools.initializeFeatures(sequence);

        // Missing arguments fall back to defaults: 200 total errors, 8 per frame, precision 3,
        // depth 4.
        final int totalErrorTolerance = parseIfAvailable(arguments, 2, 200);
        final int perFrameErrorTolerance = parseIfAvailable(arguments, 3, 8);

        final int precision = parseIfAvailable(arguments, 4, 3);
        final int depth = parseIfAvailable(arguments, 5, 4);

        // Two entries per distance weight plus two for the cost threshold, matching the
        // weights-and-threshold vector; every odd entry becomes 1 and the last becomes 0.001.
        // Example with five distances: length 12, giving {0,1,0,1,0,1,0,1,0,1,0,0.001}.
        final double[] intervals = new double[(mapper.getDistances().size() + 1) * 2];
        for (int i = 1; i < intervals.length; i += 2)
        {
            intervals[i] = 1;
        }
        intervals[intervals.length - 1] = 0.001;

        scenario.run(weightOptimizer, mapper, totalErrorTolerance, perFrameErrorTolerance, precision, depth, intervals);

        // Exits explicitly so that lingering Swing threads, such as those of the progress
        // monitors, cannot keep the JVM running.
        System.exit(0);
    }

    /**
     * Parses arguments[index] as an int when present and returns defaultValue otherwise; a
     * non-numeric argument throws NumberFormatException.
     */
    public static final int parseIfAvailable(final String[] arguments, final int index, final int defaultValue)
    {
        if (index < arguments.length)
        {
            return Integer.parseInt(arguments[index]);
        }
        return defaultValue;
    }

}
