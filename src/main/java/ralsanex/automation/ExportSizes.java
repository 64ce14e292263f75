/*
 * Prints a space-separated table of one cell feature over time for each cell track in sequence "1"
 * of an imported project. Tracks start at root cells, those with no previous cell, filtered by
 * lifespan and smoothed root area, and are followed through their next links one row per step.
 * Each value is the feature itself, a backward difference of it or a ratio form of it, depending
 * on the arguments. Each row ends with the mean across tracks, and a summary of these means goes
 * to the debug output.
 */
package ralsanex.automation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.aprog.tools.Tools;

import ralsanex.Cell;
import ralsanex.Feature;
import ralsanex.Project;
import ralsanex.Sequence;
import ralsanex.Statistics;
import ralsanex.Trackable;
import ralsanex.RalsaNexTools;
import ralsanex.ui.RalsaNexMain;

public final class ExportSizes {

    static {
        RalsaNexMain.setupI18N();
    }

    /**
     * @param commandLineArguments
     * <br>Not null
     * @throws FileNotFoundException
     */
    public static final void main(final String[] commandLineArguments) throws FileNotFoundException {
        final CommandLineArgumentsParser arguments = new CommandLineArgumentsParser(commandLineArguments);
        final Project project = new Project();

        RalsaNexTools.importSequences(project,
                new File(arguments.get("input", "test/ralsanex/Stress_and_cell_cycle-pos31.xml")));

        final Sequence sequence = project.getSequences().get("1");
        final PrintStream output = System.out;
        final String separator = " ";
        final List<Cell> roots = collectRoots(sequence.getCells());
        // Each option may be given as a range, but only its first value is used.
        final int smooth = arguments.get("smooth", 2)[0];
        final int minimumLifespan = arguments.get("minimumLifespan", 1)[0];
        final int maximumLifespan = arguments.get("maximumLifespan", Integer.MAX_VALUE)[0];
        final int minimumRootArea = arguments.get("minimumRootArea", 1)[0];
        final int maximumRootArea = arguments.get("maximumRootArea", Integer.MAX_VALUE)[0];
        final String feature = arguments.get("feature", "area");
        final int scaleVariationOrder = arguments.get("scaleVariation", -1)[0];
        // Without scaleVariation its value is -1, so variation defaults to order 0, which yields
        // the plain feature value; once scaleVariation is 0 or more it takes precedence and
        // variation is not used.
        final int variationOrder = arguments.get("variation", scaleVariationOrder < 0 ? 0 : -1)[0];
        // The feature name is upper-cased before the lookup, e.g. area becomes AREA.
        final Feature.Generator<Cell> generator = Cell.FeatureExtractor.valueOf(feature.toUpperCase());
        final Feature.Generator<Cell> variationGenerator = scaleVariationOrder >= 0 ?
                new ScaleVariationGenerator<Cell>(generator, scaleVariationOrder):
                    new VariationGenerator<Cell>(generator, variationOrder);

        // Filtering comes before the header so that the header names only the surviving roots, and
        // printRows then consumes the list by replacing its entries.
        filter(roots, smooth, minimumLifespan, maximumLifespan, minimumRootArea, maximumRootArea);
        printHeader(output, separator, roots);
        printRows(output, separator, roots, smooth, variationGenerator);
    }

    /**
     * @param <T>
     */
    public static final class VariationGenerator<T extends Trackable<T>> extends Feature.Generator.Abstract<T> {

        private final Feature.Generator<T> generator;

        private final int order;

        public VariationGenerator(final Feature.Generator<T> generator, final int order) {
            this.generator = generator;
            this.order = order;
        }

        public final Feature.Generator<T> getGenerator() {
            return this.generator;
        }

        public final int getOrder() {
            return this.order;
        }

        @Override
        public final double generateValue(final T trackable) {
            double result = 0.0;
            // Coefficients are binomial numbers of alternating sign, giving the backward
            // difference of the given order: order 1 gives [1, -1], so value(t) - value(previous),
            // and order 2 gives [1, -2, 1]. When the chain of previous cells is shorter than the
            // order, the missing terms are left out.
            final int[] coefficients = new int[this.order + 1];

            for (int i = 0, sign = 1; i < coefficients.length; ++i, sign = -sign) {
                coefficients[i] = (int) nCk(this.order, i) * sign;
            }

            T t = trackable;

            for (int i = 0; i <= this.getOrder() && t != null; ++i, t = t.getPrevious()) {
                result += coefficients[i] * this.getGenerator().generateValue(t);
            }

            return result;
        }

    }

    /**
     * @param <T>
     */
    public static final class ScaleVariationGenerator<T extends Trackable<T>> extends Feature.Generator.Abstract<T> {

        private final Feature.Generator<T> generator;

        private final int order;

        public ScaleVariationGenerator(final Feature.Generator<T> generator, final int order) {
            this.generator = generator;
            this.order = order;
        }

        public final Feature.Generator<T> getGenerator() {
            return this.generator;
        }

        public final int getOrder() {
            return this.order;
        }

        @Override
        public final double generateValue(final T trackable) {
            double result = 1.0;
            // The same alternating binomial numbers serve as exponents, so order 1 yields value(t)
            // / value(previous), and order 2 yields value(t) * value(t'') / value(t')^2 with t'
            // the previous cell and t'' the one before it; missing predecessors drop their
            // factors.
            final int[] powers = new int[this.order + 1];

            for (int i = 0, sign = 1; i < powers.length; ++i, sign = -sign) {
                powers[i] = (int) nCk(this.order, i) * sign;
            }

            T t = trackable;

            for (int i = 0; i <= this.getOrder() && t != null; ++i, t = t.getPrevious()) {
                result *= Math.pow(this.getGenerator().generateValue(t), powers[i]);
            }

            return result;
        }

    }

    /**
     * @param n 0 &le; n
     * @param k 0 &le; k &le; n
     * @return The number of combinations of k elements that can be formed from a set of n
     * elements
     */
    public static final long nCk(final long n, final long k) {
        // Uses C(n, k) = C(n, n - k) to loop fewer times, then multiplies consecutive numbers and
        // divides as it goes; each partial result is itself a binomial number, so every division
        // is exact. E.g. nCk(5, 2): m = 2, result starts at 4, then 4 * 5 / 2 = 10.
        final long m = Math.min(k, n - k);

        if (m == 0L) {
            return 1L;
        }

        long numerator = n - m + 1L;
        long result = numerator;

        for (long i = 2L; i <= m; ++i) {
            result = result * ++numerator / i;
        }

        return result;
    }

    /**
     * @param roots not null;
     * &larr; side effect, roots that don't survive filtering are removed
     * @param smooth
     * @param minimumLifespan
     * @param maximumLifespan
     * @param minimumRootArea
     * @param maximumRootArea
     */
    public static final void filter(final List<Cell> roots, final int smooth,
            final int minimumLifespan, final int maximumLifespan,
            final int minimumRootArea, final int maximumRootArea) {
        Tools.debugPrint(roots.size());

        for (final Iterator<Cell> i = roots.iterator(); i.hasNext();) {
            final Cell cell = i.next();
            final int lifespan = RalsaNexTools.getLifespan(cell);
            final double area = RalsaNexTools.getArea(cell, smooth);

            // A root is dropped when its lifespan, or its area computed with the given smoothing,
            // lies outside the inclusive bounds.
            if (lifespan < minimumLifespan || maximumLifespan < lifespan
                    || area < minimumRootArea || maximumRootArea < area) {
                i.remove();
            }
        }

        Tools.debugPrint(roots.size());
    }

    public static final void printHeader(final PrintStream output,
            final String separator, final List<Cell> roots) {
        output.print("frame");
        output.print(separator);
        output.print("smooth");
        for (final Cell root : roots) {
            output.print(separator);
            output.print('c');
            output.print(root.getId());
        }
        output.print(separator);
        output.print("mean");
        output.println();
    }

    public static void printRows(final PrintStream output, final String separator,
            final List<Cell> roots, final int smooth,
            final Feature.Generator<Cell> generator) {
        final Statistics totalStatistics = new Statistics();

        // done starts at 1 for each frame and stays 1 only when every track still running has no
        // next cell, so rows are printed until the longest track has ended; tracks already ended
        // print NaN.
        for (int frame = 0, done = 0; done == 0;) {
            output.print(++frame);
            output.print(separator);
            output.print(smooth);
            done = 1;

            final Statistics statistics = new Statistics();

            for (int i = 0; i < roots.size(); ++i) {
                final Cell cell = roots.get(i);

                output.print(separator);

                if (cell != null) {
                    final double value = generator.generateValue(cell);

                    statistics.addValue(value);
                    output.print(value);
                    // The roots list is overwritten with each track's next cell, so the caller's
                    // list ends holding only nulls.
                    roots.set(i, cell.getNext());
                    done &= cell.getNext() == null ? 1 : 0;
                } else {
                    output.print(Double.NaN);
                }
            }

            // The row mean covers only the tracks still running in that frame.
            totalStatistics.addValue(statistics.getMean());

            output.print(separator);
            output.print(statistics.getMean());
            output.println();
        }

        Tools.debugPrint(RalsaNexTools.StatisticExtractor.toString(totalStatistics,
                RalsaNexTools.StatisticExtractor.MEAN,
                RalsaNexTools.StatisticExtractor.AMPLITUDE,
                RalsaNexTools.StatisticExtractor.VARIANCE));
    }

    /**
     * @param cells not null
     * @return
     * The cells from the specified list that have no previous cell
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

}
