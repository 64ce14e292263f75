package ralsanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Polygon;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralsanex.automation.ComputeVariationBounds;
import ralsanex.automation.ExportSizes;
import ralsanex.automation.GenerateMapperWeightScores;
import ralsanex.automation.OptimizeMapperWeights;
import ralsanex.optimization.MultithreadedOptimizer;
import ralsanex.predictor.PredictorMain;

/**
 * The command-line tools, each on a small project written here (or on the shipped sample where the
 * tool reads only that).
 */
public final class CommandLineToolsTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  @After
  public final void deleteOutputs() {
    // Written to the working directory by feature initialization, by PredictorMain and by
    // MapperOptimizer's INDIVIDUAL scenario
    new File("geodistances.png").delete();
    new File("areaPrediction.txt").delete();
    new File("data.txt").delete();
  }

  @Test
  public final void testComputeVariationBounds() throws Exception {
    // Areas 100 -> 110 and 200 -> 180: relative changes 0.1 and -0.1
    final String input = this.save(new int[][] { { 0, 0, 0, 10, 10 }, { 1, 50, 0, 20, 10 } },
        new int[][] { { 1, 50, 0, 18, 10 }, { 0, 0, 0, 11, 10 } });
    final String[] figures = lastLine(run(true, () -> ComputeVariationBounds.main(new String[] { "input", input }))).split(" ");

    assertArrayEquals(new double[] { 0.0, -0.1, 0.1 }, MultithreadedOptimizer.parseDoubles(Arrays.copyOfRange(figures, figures.length - 3, figures.length)), 1E-9);
  }

  @Test
  public final void testExportSizes() throws Exception {
    final String input = this.save(new int[][] { { 0, 0, 0, 10, 10 }, { 1, 50, 0, 20, 10 } },
        new int[][] { { 1, 50, 0, 18, 10 }, { 0, 0, 0, 11, 10 } }, new int[][] { { 1, 50, 0, 16, 10 } });

    assertEquals(Arrays.asList("frame smooth c0 c1 mean", "1 0 100.0 200.0 150.0", "2 0 110.0 180.0 145.0",
        "3 0 NaN 160.0 160.0"), lines(run(false, () -> ExportSizes.main(new String[] { "input", input, "smooth", "0" }))));
    // Only the root of at least 150 and living 3 frames remains
    assertEquals("frame smooth c1 mean", lines(run(false, () -> ExportSizes.main(new String[] { "input", input,
        "smooth", "0", "minimumRootArea", "150", "minimumLifespan", "3" }))).get(0));
  }

  @Test
  public final void testOptimizeMapperWeights() throws Exception {
    final String input = this.saveTracks();
    final List<String> output = lines(run(false, () -> OptimizeMapperWeights.main(new String[] { "input", input,
        "mapper", "greedy", "optimizer", "multiresolution", "precision", "2", "depth", "1" })));

    assertEquals("mapper totalErrorTolerance perFrameErrorTolerance optimizer precision depth runCount time"
        + " totalErrorCount maximumPerFrameErrorCount area x.prediction y.prediction costThreshold", output.get(0));
    assertEquals(2, output.size());
    assertTrue(output.get(1), output.get(1).matches("greedy 10000 70 multiresolution 2 1 1 \\d+ 0\\.0 0\\.0 .*"));
  }

  @Test
  public final void testGenerateMapperWeightScores() throws Exception {
    final String input = this.saveTracks();
    final List<String> output = lines(run(false, () -> GenerateMapperWeightScores.main(new String[] { "input", input,
        "optimizer", "multiresolution", "precision", "1", "depth", "1", "scale", "1" })));

    // One row per weight combination, a blank line after each y sweep
    assertEquals(1 + 8 + 4, output.size());
    assertTrue(output.get(1), output.get(1).matches("greedy 10000 20 multiresolution 1 1 1 \\d+ 12\\.0 3\\.0 0\\.0 0\\.0 0\\.0 0\\.0"));
    assertTrue(output.get(2), output.get(2).endsWith(" 0.0 0.0 1.0 0.0"));
    assertEquals("", output.get(3));
  }

  @Test
  public final void testPredictorMain() throws Exception {
    // Reads the shipped sample from the working directory
    final Sequence sequence = RalsaNexTools.importSequences(new Project(),
        new File("test/ralsanex/Stress_and_cell_cycle-pos31.xml")).getSequences().get("1");
    run(false, () -> PredictorMain.main(new String[0]));
    final List<String> table = Files.readAllLines(new File("areaPrediction.txt").toPath());
    final List<String> columns = Arrays.asList(table.get(0).split(" "));
    final List<Cell> roots = new ArrayList<Cell>();

    for (final Cell cell : sequence.getCells()) {
      if (cell.getPrevious() == null && 50 <= RalsaNexTools.getLifespan(cell)) {
        roots.add(cell);
      }
    }

    assertEquals(1 + 2 * roots.size(), columns.size());
    assertEquals(1 + sequence.getFrames().size() - 1, table.size());

    final Cell root = roots.get(0);
    final int column = columns.indexOf("c" + root.getId() + ".area");
    assertEquals(RalsaNexTools.getArea(root.getNext(), 0), Double.parseDouble(table.get(1).split(" ")[column]), 1E-6);
    assertEquals("c" + root.getId() + ".area.prediction", columns.get(column + 1));
  }

  @Test
  public final void testMapperOptimizer() throws Exception {
    final Sequence sequence = this.loadTracks();
    final MapperOptimizer optimizer = new MapperOptimizer(sequence, RalsaNexTools.extractMapping(sequence));
    final Mapper mapper = new GreedyMapper();

    RalsaNexTools.initializeFeatures(sequence);
    MapperOptimizer.Scenario.ALL.run(optimizer, mapper, 200, 8, 3, 4, 0, 1, 0, 1, 0, 1, 0, 0.001);

    assertEquals(0.0, optimizer.getBestCost().getErrorStatistics().getSum(), 0.0);
    // All four frame pairs evaluated, none stopped by a tolerance
    assertEquals(4, optimizer.getBestCost().getErrorStatistics().getCount());
  }

  @Test
  public final void testMapperOptimizerMain() throws Exception {
    // main ends its JVM, so it runs in a JVM of its own
    final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        MapperOptimizer.class.getName(), this.saveTracks(), "ALL").redirectErrorStream(true).start();
    final String result = lastLine(new String(process.getInputStream().readAllBytes()));

    // No error over the four frame pairs of the given project
    assertTrue(result, result.matches(".* 0\\.0 4 \\[.*\\]"));
  }

  @Test
  public final void testMapperOptimizerIndividualScenario() throws Exception {
    final Sequence sequence = this.loadTracks();

    RalsaNexTools.initializeFeatures(sequence);
    MapperOptimizer.Scenario.INDIVIDUAL.run(new MapperOptimizer(sequence, RalsaNexTools.extractMapping(sequence)), new GreedyMapper(), 200, 8, 3, 2, 0, 1, 0, 1, 0, 1, 0, 0.001);
    final List<String> rows = Files.readAllLines(new File("data.txt").toPath());

    // A row per cell of the first four frames, ending with the reliability of the link that the
    // recorded parameters give: each finds its reference link
    assertEquals(1 + 4 * 3, rows.size());
    for (final String row : rows.subList(1, rows.size())) {
      assertTrue(row, 0 < Double.parseDouble(row.substring(row.lastIndexOf(' ') + 1)));
    }
  }

  @Test
  public final void testExhaustiveMapperOptimizer() throws Exception {
    final Sequence sequence = this.loadTracks();
    final ExhaustiveMapperOptimizer optimizer = new ExhaustiveMapperOptimizer(sequence, RalsaNexTools.extractMapping(sequence));

    RalsaNexTools.initializeFeatures(sequence);
    final String result = lastLine(run(true, () -> optimizer.optimizeWeights(new GreedyMapper(), 200, 6, 20, 1, 1, 1, 1, 1, 0.001)));

    assertTrue(result, result.matches(".*\\) 0 \\[.*\\]"));
  }

  @Test
  public final void testExhaustiveMapperOptimizerRejectsSetsBeyondPerFrameMaximum() throws Exception {
    final int[][][] frames = new int[5][][];

    for (int f = 0; f < frames.length; ++f) {
      // Two tracks and a still cell that starts a new track in every frame; a smaller cell closes
      frames[f] = Arrays.copyOf(new int[][] { { 0, 300, 300 + 6 * f, 30 + f, 30 + f }, { 1, 600, 300 + 6 * f, 40 + f, 40 + f },
          { 2 + f, 450, 600, 35, 35 }, { 9, 700, 500, 8, 8 } }, f < 4 ? 3 : 4);
    }
    final Sequence sequence = RalsaNexTools.importSequences(new Project(), new File(this.save(frames))).getSequences().get("1");
    final Mapper mapper = new GreedyMapper();

    RalsaNexTools.initializeFeatures(sequence);
    new ExhaustiveMapperOptimizer(sequence, RalsaNexTools.extractMapping(sequence)).optimizeWeights(mapper, 1, 1, 200, 1);

    // Threshold 0 links nothing, 2 errors in the first frame; the first set within 1 error a frame
    // links the still cell too, 4 errors in all
    assertArrayEquals(new double[] { 0, 1, 0, 1 }, mapper.getDistanceWeightsAndThreshold(), 0.0);
  }

  /**
   * Three cells drifting down and growing over five frames, listed in another order in every
   * other frame; a small cell appears in the last one.
   */
  private final String saveTracks() throws Exception {
    final int[][][] frames = new int[5][][];

    for (int f = 0; f < frames.length; ++f) {
      frames[f] = new int[f < 4 ? 3 : 4][];

      for (int t = 0; t < 3; ++t) {
        frames[f][f % 2 == 0 ? t : 2 - t] = new int[] { t, 300 + 150 * t + 2 * f, 300 + 40 * t + 6 * f, 30 + 4 * t + f, 30 + 4 * t + f };
      }

      if (f == 4) {
        frames[f][3] = new int[] { 3, 700, 500, 8, 8 };
      }
    }

    return this.save(frames);
  }

  private final Sequence loadTracks() throws Exception {
    return RalsaNexTools.importSequences(new Project(), new File(this.saveTracks())).getSequences().get("1");
  }

  /**
   * Writes sequence "1" with RalsaNexTools.save; each cell is { track, x, y, width, height }, and
   * a cell is linked to the cell of its track in the next frame.
   */
  private final String save(final int[][]... frames) throws Exception {
    final Project project = new Project();
    final Sequence sequence = project.addSequence("1");
    final List<Cell> previous = new ArrayList<Cell>();

    for (int f = 0; f < frames.length; ++f) {
      final Frame frame = sequence.addFrame(String.format("%03d", f + 1));

      for (final int[] c : frames[f]) {
        final Cell cell = frame.addCell(new Polygon(new int[] { c[1], c[1] + c[3], c[1] + c[3], c[1] },
            new int[] { c[2], c[2], c[2] + c[4], c[2] + c[4] }, 4));

        while (previous.size() <= c[0]) {
          previous.add(null);
        }
        if (previous.get(c[0]) != null && previous.get(c[0]).getFrame().getIndex() == f - 1) {
          previous.get(c[0]).setNext(cell);
        }
        previous.set(c[0], cell);
      }
    }

    final File file = this.folder.newFile("project.xml");
    RalsaNexTools.save(project, new PrintStream(file));

    return file.getPath();
  }

  private static interface Job {

    void run() throws Exception;

  }

  private static final String run(final boolean standardError, final Job job) throws Exception {
    final PrintStream out = System.out, err = System.err;
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final PrintStream capture = new PrintStream(buffer, true);

    if (standardError) {
      System.setErr(capture);
    } else {
      System.setOut(capture);
    }

    try {
      job.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }

    return buffer.toString();
  }

  private static final List<String> lines(final String text) {
    final String[] lines = text.split("\n", -1);

    return Arrays.asList(lines).subList(0, lines.length - 1);
  }

  private static final String lastLine(final String text) {
    final List<String> lines = lines(text);

    return lines.get(lines.size() - 1);
  }

}
