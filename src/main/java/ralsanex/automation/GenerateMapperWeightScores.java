/*
 * Sweeps area, x and y weights over a grid and, for each combination, runs
 * OptimizeMapperWeights.optimize with a greedy or Hungarian mapper against the reference mapping
 * extracted from sequence "1" of an imported project; the header flag is true only for the first
 * call.
 */
package ralsanex.automation;

import java.io.File;
import java.util.Map;

import ralsanex.Cell;
import ralsanex.GreedyMapper;
import ralsanex.HungarianMapper;
import ralsanex.Mapper;
import ralsanex.MapperOptimizer;
import ralsanex.Project;
import ralsanex.Sequence;
import ralsanex.RalsaNexTools;
import ralsanex.ui.RalsaNexMain;

public final class GenerateMapperWeightScores {

    /**
     * @param commandLineArguments
     * <br>Not null
     */
    public static void main(final String[] commandLineArguments) {
        RalsaNexMain.setupI18N();

        final CommandLineArgumentsParser arguments = new CommandLineArgumentsParser(commandLineArguments);
        final Project project = new Project();

        RalsaNexTools.importSequences(project,
                new File(arguments.get("input", "test/ralsanex/Stress_and_cell_cycle-pos31.xml")));

        final Sequence sequence = project.getSequences().get("1");
        final Map<Cell, Cell> goodMapping = RalsaNexTools.extractMapping(sequence);
        final String mapperName = arguments.get("mapper", "greedy");
        final Mapper mapper;

        // Any mapper name other than hungarian selects the greedy mapper.
        if ("hungarian".equals(mapperName)) {
            mapper = new HungarianMapper();
        } else {
            mapper = new GreedyMapper();
        }

        sequence.getData().put("maskPath", "Stress_and_cell_cycle-pos31-mask.png");

        RalsaNexTools.initializeFeatures(sequence);

        final MapperOptimizer optimizer = new MapperOptimizer(sequence, goodMapping);

        final String optimizerName = arguments.get("optimizer", "evolutionary");
        // Tolerances and optimizer parameters may be given as ranges such as 4:8, and the whole
        // arrays are passed on to optimize.
        final int[] totalErrorTolerances = arguments.get("totalErrorTolerance", 10000);
        final int[] perFrameErrorTolerances = arguments.get("perFrameErrorTolerance", 20);
        final String optimizerParameter1Name;
        final int optimizerParameter1DefaultValue;
        final String optimizerParameter2Name;
        final int optimizerParameter2DefaultValue;

        // The optimizer name decides which two options are read: evolutionary reads populationSize
        // and generationCount, any other name reads precision and depth, each with its own
        // default.
        if ("evolutionary".equals(optimizerName)) {
            optimizerParameter1Name = "populationSize";
            optimizerParameter1DefaultValue = 8;
            optimizerParameter2Name = "generationCount";
            optimizerParameter2DefaultValue = 4;
        } else {
            optimizerParameter1Name = "precision";
            optimizerParameter1DefaultValue = 4;
            optimizerParameter2Name = "depth";
            optimizerParameter2DefaultValue = 3;
        }

        final int[] optimizerParameter1Values = arguments.get(optimizerParameter1Name,
                optimizerParameter1DefaultValue);
        final int[] optimizerParameter2Values = arguments.get(optimizerParameter2Name,
                optimizerParameter2DefaultValue);
        final int scale = arguments.get("scale", 10)[0];
        final int runCount = arguments.get("runCount", 1)[0];
        boolean printHeader = true;

        // Each weight runs from 0 to scale inclusive in steps of 1 and is divided by scale, so
        // scale 10 gives weights 0.0, 0.1, ..., 1.0 and (10 + 1)^3 = 1331 calls.
        for (double areaWeight = 0.0; areaWeight <= scale; ++areaWeight) {
            for (double xWeight = 0.0; xWeight <= scale; ++xWeight) {
                for (double yWeight = 0.0; yWeight <= scale; ++yWeight) {
                    // Each weight appears twice in a row, so both entries of its pair hold the
                    // same value, e.g. areaWeight 3 with scale 10 gives 0.3, 0.3; the last pair is
                    // 0.0, 0.01.
                    final double[] intervals = { areaWeight / scale, areaWeight / scale, xWeight / scale,
                            xWeight / scale, yWeight / scale, yWeight / scale, 0.0, 0.01 };

                    OptimizeMapperWeights.optimize(printHeader, mapperName, mapper,
                            optimizer, optimizerName, totalErrorTolerances, perFrameErrorTolerances,
                            optimizerParameter1Name, optimizerParameter2Name,
                            optimizerParameter1Values, optimizerParameter2Values, intervals, runCount);

                    printHeader = false;
                }

                // An empty line follows each full sweep of yWeight.
                System.out.println();
            }
        }
    }

}
