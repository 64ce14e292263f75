/*
 * Checks each rule on an input built inside its own test. newSequence makes square cells frame by
 * frame and initializes their features from the mask image named in the sequence data. assertNexts
 * clears a frame's links, maps it to the next frame, and compares the resulting links with the
 * expected ones. The optimizer test replaces the mapping cost with a known analytic error, so the
 * best point and the sums can be worked out by hand. The two mappers, GreedyMapper and
 * HungarianMapper, go through the same checks in a loop.
 */
package ralsanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Polygon;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralsanex.automation.CommandLineArgumentsParser;

/**
 * The rules the command-line tools rest on: arguments, project import, mapping costs, mappers,
 * optimizers and contour prediction.
 */
public final class TrackingRulesTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  @After
  public final void deleteOutputs() {
    // Feature initialization in newSequence leaves this image in the working directory.
    new File("geodistances.png").delete();
  }

  @Test
  public final void testCommandLineArgumentRanges() {
    final CommandLineArgumentsParser arguments = new CommandLineArgumentsParser(
        "a", "5:1", "b", "0:5:20", "c", "7", "d", "0:2:5", "e", "-1:1", "input", "x.xml");

    // A from:to range counts down when from is larger, one step at a time. A from:step:to range
    // stops at the last value not past to, so 0:2:5 gives 0, 2, 4.
    assertArrayEquals(new int[] { 5, 4, 3, 2, 1 }, arguments.get("a", 0));
    assertArrayEquals(new int[] { 0, 5, 10, 15, 20 }, arguments.get("b", 0));
    assertArrayEquals(new int[] { 7 }, arguments.get("c", 0));
    assertArrayEquals(new int[] { 0, 2, 4 }, arguments.get("d", 0));
    assertArrayEquals(new int[] { -1, 0, 1 }, arguments.get("e", 0));
    // A missing key gives back the default values unchanged.
    assertArrayEquals(new int[] { 9, 8 }, arguments.get("missing", 9, 8));
    assertEquals("x.xml", arguments.get("input", "default.xml"));
    // Keys must match exactly, so -input does not find input and the default comes back.
    assertEquals("default.xml", arguments.get("-input", "default.xml"));
    // A key without a value
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> new CommandLineArgumentsParser("a", "1", "b"));
  }

  @Test
  public final void testXMLImportOfContoursAndLinks() throws Exception {
    final File file = this.folder.newFile("p.xml");
    Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<project><sequence><id>1</id><width>9</width><height>9</height>"
        + "<frame><id>001</id>"
        + "<cell><id>1</id><x>0 10.7 10</x><y>0 0 10.2</y><next>4</next></cell>"
        // Two points make no contour, yet the cell keeps its place in the numbering of next
        + "<cell><id>2</id><x>5 6</x><y>5 6</y><next>3</next></cell>"
        // A long contour, its corner (30, 20) repeated, reaches the handler in several pieces of text
        + "<cell><id>3</id><x>20" + " 30".repeat(6000) + " 30 20</x><y>20" + " 20".repeat(6000) + " 30 30</y><next>0</next></cell></frame>"
        + "<frame><id>002</id><cell><id>4</id><x>1 11 11</x><y>1 1 11</y><next>0</next></cell></frame>"
        + "</sequence></project>").getBytes("UTF-8"));

    final Sequence sequence = RalsaNexTools.importSequences(new Project(), file).getSequences().get("1");
    final List<Cell> cells = sequence.getFrames().get(0).getCells();

    // The two-point cell is left out of the frame, which keeps 2 cells; the sequence still counts
    // 3 cells across both frames.
    assertEquals(2, cells.size());
    assertEquals(3, sequence.getCells().size());
    final Polygon contour = cells.get(0).getContour();
    assertEquals(3, contour.npoints);
    // The fractional coordinates 10.7 and 10.2 end up as 10.
    assertArrayEquals(new int[] { 0, 10, 10 }, Arrays.copyOf(contour.xpoints, 3));
    assertArrayEquals(new int[] { 0, 0, 10 }, Arrays.copyOf(contour.ypoints, 3));
    // Cell 1's next value 4 resolves to the only cell of frame 002.
    assertSame(sequence.getFrames().get(1).getCells().get(0), cells.get(0).getNext());
    assertNull(cells.get(1).getNext());
    // The long cell now sits at index 1, and its next of 0 gives no link. It spans 20 to 30 on
    // both axes, so its area is 10 x 10 = 100. All of its 1 + 6000 + 2 = 6003 points are kept,
    // including the repeats.
    assertEquals(100.0, RalsaNexTools.getArea(cells.get(1), 0), 0.0);
    assertEquals(6003, cells.get(1).getContour().npoints);
  }

  @Test
  public final void testMapperCostsAndThreshold() {
    // Areas 400 -> 440 and 900 -> 300; only the first link keeps the area within its bounds
    final Sequence sequence = newSequence(new int[][] { { 10, 100, 20 }, { 500, 500, 30 } },
        new int[][] { { 500, 500, 17 }, { 12, 104, 21 } });
    final List<Cell> cells1 = sequence.getFrames().get(0).getCells();
    final List<Cell> cells2 = sequence.getFrames().get(1).getCells();

    for (final Mapper mapper : new Mapper[] { new GreedyMapper(), new HungarianMapper() }) {
      mapper.setDistanceWeightsAndThreshold(1, 0, 0, Double.MAX_VALUE);
      // Only the distance weight is set, and the threshold is the largest finite double. The link
      // from the area-400 cell gets a finite positive cost; both links from the area-900 cell cost
      // infinity.
      final double cost = mapper.new Association(cells1.get(0), cells2.get(1)).getCost();

      assertTrue(0 < cost && cost < 1E30);
      assertEquals(Double.POSITIVE_INFINITY, mapper.new Association(cells1.get(1), cells2.get(0)).getCost(), 0.0);
      assertEquals(Double.POSITIVE_INFINITY, mapper.new Association(cells1.get(1), cells2.get(1)).getCost(), 0.0);
      assertNexts(mapper, cells1, cells2, cells2.get(1), null);

      // At half its own cost the link is refused; at twice its cost it is accepted again.
      mapper.setDistanceWeightsAndThreshold(1, 0, 0, cost / 2);
      assertNexts(mapper, cells1, cells2, null, null);

      mapper.setDistanceWeightsAndThreshold(1, 0, 0, cost * 2);
      assertNexts(mapper, cells1, cells2, cells2.get(1), null);
      assertEquals(0.5, cells1.get(0).getMappingReliability(), 1E-6);

      // Mapping again over those links drops the link that the lower threshold refuses
      mapper.setDistanceWeightsAndThreshold(1, 0, 0, cost / 2);
      mapper.computeMapping(cells1, cells2);
      assertNull(cells1.get(0).getNext());
      // The refused link also sets its reliability back to 0.
      assertEquals(0.0, cells1.get(0).getMappingReliability(), 0.0);

      // No positive weight gives no cost, hence no link
      mapper.setDistanceWeightsAndThreshold(0, 0, 0, Double.MAX_VALUE);
      assertNexts(mapper, cells1, cells2, null, null);
    }
  }

  @Test
  public final void testMappersGiveOneToOneLinks() {
    final int[][] three = { { 100, 100, 30 }, { 200, 100, 31 }, { 300, 100, 32 } };
    final int[][] four = { { 105, 104, 30 }, { 150, 104, 31 }, { 205, 104, 32 }, { 305, 104, 33 } };
    // The smallest cell closes the sequence, so that no cell of the first frames has area 0
    final Sequence sequence = newSequence(three, four, three, new int[][] { { 10, 10, 3 } });

    for (final Mapper mapper : new Mapper[] { new GreedyMapper(), new HungarianMapper() }) {
      mapper.setDistanceWeightsAndThreshold(1, 1, 1, Double.MAX_VALUE);

      for (int i = 0; i < 2; ++i) {
        final List<Cell> cells = sequence.getFrames().get(i).getCells();
        final Set<Cell> nexts = new HashSet<Cell>();

        // The frames are shared by both mappers, so the first mapper's links are cleared before
        // the second maps.
        RalsaNexTools.clearMapping(cells);
        mapper.computeMapping(cells, sequence.getFrames().get(i + 1).getCells());

        for (final Cell cell : cells) {
          if (cell.getNext() != null) {
            assertSame(sequence.getFrames().get(i + 1), cell.getNext().getFrame());
            // Set.add returns false for a repeat, which catches two cells linked to the same next.
            assertTrue(nexts.add(cell.getNext()));
          }
        }

        assertEquals(mapper.getClass().getSimpleName(), 3, nexts.size());
      }
    }
  }

  @Test
  public final void testOptimizerImprovesErrorSum() {
    final double[] sums = new double[2];

    // Depth 1 searches only the coarse grid, while depth 4 refines it. sums[depth / 4] puts depth
    // 1 at index 0 and depth 4 at index 1.
    for (final int depth : new int[] { 1, 4 }) {
      final Optimizer optimizer = new Optimizer() {

        @Override
        protected final Cost newCost(final double[] weights) {
          return new Cost(weights) {
            {
              // The error is the distance of each weight from 0.3 and from 0.7, so its sum is 0
              // only at (0.3, 0.7).
              this.getErrorStatistics().addValue(Math.abs(weights[0] - 0.3));
              this.getErrorStatistics().addValue(Math.abs(weights[1] - 0.7));
            }
          };
        }

      };

      // The depth-1 sum of 0.1 fits a quarter-step grid over [0, 1]: its points 0.25 and 0.75 are
      // each 0.05 from their targets.
      optimizer.multiresolutionOptimize(4, depth, 0, 1, 0, 1);
      sums[depth / 4] = optimizer.getBestCost().getErrorStatistics().getSum();

      if (depth == 4) {
        // Each deeper level searches a window one grid step wide around the best point
        assertArrayEquals(new double[] { 0.3, 0.7 }, optimizer.getBestCost().getWeights(), 0.002);
      }
    }

    // A coarse grid cannot reach the optimum; the deeper search must do strictly better.
    assertEquals(0.1, sums[0], 1E-9);
    assertTrue(sums[1] < sums[0]);
  }

  @Test
  public final void testContourPrediction() {
    final Frame frame = new Project().addSequence("1").addFrame("0");
    // A small cell against the middle of the left side of a large one
    final Cell small = frame.addCell(new Polygon(new int[] { 0, 10, 10, 0 }, new int[] { 0, 0, 10, 10 }, 4));
    final Cell large = frame.addCell(new Polygon(new int[] { 10, 50, 50, 10 }, new int[] { -20, -20, 20, 20 }, 4));

    // Both cells get their prediction data before the neighbour is added and the collision step
    // reads it.
    ContourPredictionTools.initializeContourPrediction(small);
    ContourPredictionTools.initializeContourPrediction(large);
    small.getNeighbors().add(large);
    // The predicted contour is stored in the cell's data map, and the update moves this same
    // Polygon. That is why the x read before the call shows the shift afterwards.
    final Polygon contour = (Polygon) small.getData().get("predictedContour");
    final int x = contour.xpoints[0];
    ContourPredictionTools.updateContourPredictionByCollidingWithNeighbors(small);

    // The large cell's force field pushes the small one away from it
    assertEquals(x - 2, contour.xpoints[0]);
    // The area model read backwards: past (10, 100), y = 200 lies halfway to (20, 300)
    assertEquals(15.0, ContourPredictionTools.interpolateInverse(200.0, new double[] { 10, 100 }, new double[] { 20, 300 }), 0.0);
  }

  private static final void assertNexts(final Mapper mapper, final List<Cell> cells1, final List<Cell> cells2,
      final Cell... expectedNexts) {
    // Clearing first makes the result depend only on the weights and threshold set just before.
    RalsaNexTools.clearMapping(cells1);
    mapper.computeMapping(cells1, cells2);

    // Only the first expectedNexts.length cells of the frame are checked.
    for (int i = 0; i < expectedNexts.length; ++i) {
      assertSame(mapper.getClass().getSimpleName() + " " + i, expectedNexts[i], cells1.get(i).getNext());
    }
  }

  /**
   * @param frames Per frame, squares { x, y, side }
   * @return A sequence with initialized features, its border distances taken from the shipped mask
   */
  private static final Sequence newSequence(final int[][]... frames) {
    final Sequence sequence = new Project().addSequence("1");

    for (int i = 0; i < frames.length; ++i) {
      final Frame frame = sequence.addFrame("" + i);

      for (final int[] square : frames[i]) {
        final int x = square[0], y = square[1], side = square[2];

        frame.addCell(new Polygon(new int[] { x, x + side, x + side, x }, new int[] { y, y, y + side, y + side }, 4));
      }
    }

    // initializeFeatures reads border distances from the mask named under maskPath; it is resolved
    // from the working directory.
    sequence.getData().put("maskPath", "Stress_and_cell_cycle-pos31-mask.png");
    RalsaNexTools.initializeFeatures(sequence);

    return sequence;
  }

}
