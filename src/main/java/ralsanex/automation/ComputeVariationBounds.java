/*
 * Measures how much a cell's area changes from a cell to its mapped successor across sequence "1"
 * of an imported project, and prints the mean, minimum and maximum of these relative changes.
 */
package ralsanex.automation;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import net.sourceforge.aprog.tools.Tools;

import ralsanex.Cell;
import ralsanex.Project;
import ralsanex.Sequence;
import ralsanex.Statistics;
import ralsanex.RalsaNexTools;
import ralsanex.ui.RalsaNexMain;

public final class ComputeVariationBounds {

    static {
        // Message setup runs when the class is initialized, so before main.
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
        final Map<Cell, Cell> goodMapping = RalsaNexTools.extractMapping(sequence);
        final Statistics statistics = new Statistics();

        for (final Map.Entry<Cell, Cell> entry : goodMapping.entrySet()) {
            // Cells with no successor in the mapping give no value.
            if (entry.getValue() != null) {
                final double value1 = RalsaNexTools.getArea(entry.getKey(), 0);
                final double value2 = RalsaNexTools.getArea(entry.getValue(), 0);

                // Relative change of the second area against the first; e.g. areas 200 then 250
                // give (250 - 200) / 200 = 0.25, and a drop to 150 gives -0.25.
                statistics.addValue((value2 - value1) / value1);
            }
        }

        Tools.debugPrint(RalsaNexTools.StatisticExtractor.toString(statistics,
                RalsaNexTools.StatisticExtractor.MEAN,
                RalsaNexTools.StatisticExtractor.MINIMUM,
                RalsaNexTools.StatisticExtractor.MAXIMUM));
    }

}
