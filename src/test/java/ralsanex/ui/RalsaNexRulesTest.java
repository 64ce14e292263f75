/*
 * Checks the model and window rules on small sequences built in code: base-36 smart ids for chain
 * roots, counting mapping errors against a reference mapping, ellipse and polygon geometry, cell
 * ids that stay contiguous across frames, id changes with their events, and import from XML. Most
 * tests lay out 10 by 10 squares with square, link cells with setNext and read results through
 * RalsaNexMain, RalsaNexTools or the model getters. Each test builds its own Project, so no state
 * passes between tests; only the import test writes a file, in the temporary folder.
 */
package ralsanex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sourceforge.aprog.context.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralsanex.Cell;
import ralsanex.Frame;
import ralsanex.Project;
import ralsanex.RalsaNexTools;
import ralsanex.Sequence;

/**
 * The rules that the window's jobs rest on.
 */
public final class RalsaNexRulesTest
{

  /**
   * JUnit makes a fresh folder before each test and deletes it afterwards, so the imported p.xml
   * never outlives its test.
   */
  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  @Test
  public final void testSmartIdsNumberRootsInBase36() throws Exception
  {
    final Sequence sequence = new Project().addSequence("s");
    final Frame frame0 = sequence.addFrame("f0");
    // With 37 roots the count passes one base-36 digit: roots 1 to 35 get 1 to Z, the 36th gets
    // "10" and the 37th "11".
    for(int i = 0; i < 37; ++i)
    {
      square(frame0, 10 * i, 0);
    }
    // The f1 cell gets a predecessor here, so it is not a root and gets no smart id.
    final Cell linked = square(sequence.addFrame("f1"), 0, 0);
    frame0.getCells().get(0).setNext(linked);
    final Context context = RalsaNexMain.newContext();
    context.set("sequence", sequence);
    // The map is fetched once before updating and read again after each update, so updateSmartIds
    // must refill this same instance rather than install a new map.
    final Map<Cell, String> smartIds = (Map<Cell, String>)context.get("smartIds");

    RalsaNexMain.updateSmartIds(context);

    assertEquals(37, smartIds.size());
    assertEquals("1", smartIds.get(frame0.getCells().get(0)));
    // Index 9 is the 10th root, which is "A" in base 36; index 35, the 36th root, gives "10".
    assertEquals("A", smartIds.get(frame0.getCells().get(9)));
    assertEquals("10", smartIds.get(frame0.getCells().get(35)));
    assertNull(smartIds.get(linked));

    frame0.getCells().get(0).setNext(null);
    frame0.removeCell(frame0.getCells().get(1));
    RalsaNexMain.updateSmartIds(context);

    // Unlinking makes the f1 cell a root and frame0 keeps 36 roots, so the f1 cell is root 37,
    // "11" in base 36 (36 + 1); a size of 37 also shows the removed cell's entry is gone.
    assertEquals(37, smartIds.size());
    assertEquals("11", smartIds.get(linked));
  }

  @Test
  public final void testCountMappingErrorsGivesTotalAndFrameMaximum() throws Exception
  {
    final Sequence sequence = new Project().addSequence("s");
    final List<List<Cell>> cells = new ArrayList<List<Cell>>();
    for(int f = 0; f < 4; ++f)
    {
      final Frame frame = sequence.addFrame("f" + f);
      cells.add(Arrays.asList(square(frame, 0, 0), square(frame, 20, 0), square(frame, 40, 0)));
      for(int i = 0; 0 < f && i < 3; ++i)
      {
        cells.get(f - 1).get(i).setNext(cells.get(f).get(i));
      }
    }
    // Taken while each cell of frames 0 to 2 points to the cell at the same place in the next
    // frame; the later links are compared with this reference.
    final Map<Cell, Cell> goodMapping = RalsaNexTools.extractMapping(sequence);
    assertEquals(0, RalsaNexMain.countMappingErrors(sequence, goodMapping)[0]);

    // 2 errors in frame 0 (a stolen successor leaves its former predecessor unlinked), 3 in frame 2
    cells.get(0).get(0).setNext(cells.get(1).get(1));
    // These two links chain: [2][0] takes [3][1] from [2][1], which then takes [3][2] from [2][2],
    // so all three cells of frame 2 differ from the reference.
    cells.get(2).get(0).setNext(cells.get(3).get(1));
    cells.get(2).get(1).setNext(cells.get(3).get(2));
    // A cell unknown to the good mapping and without successor is no error
    square(sequence.getFrames().get(1), 60, 0);

    final int[] errors = RalsaNexMain.countMappingErrors(sequence, goodMapping);
    // errors[0] is the total over all frames, 2 + 3 = 5, and errors[1] the largest count in a
    // single frame, 3.
    assertEquals(List.of(5, 3), Arrays.asList(errors[0], errors[1]));
  }

  @Test
  public final void testEllipseAndPolygon()
  {
    final Shape ellipse = RalsaNexMain.Tool.newEllipse(new Point(0, 0), new Point(10, 0), new Point(5, 3));
    // The axis from (0, 0) to (10, 0) gives the width 10, and (5, 3), lying 3 from the axis, gives
    // half the height, so y runs from -3 to 3.
    assertEquals(new Rectangle(0, -3, 10, 6), ellipse.getBounds());

    // p1 to p2 sets the axis direction: a vertical axis gives a tall ellipse
    final Shape tall = RalsaNexMain.Tool.newEllipse(new Point(0, 0), new Point(0, 10), new Point(3, 5));
    assertEquals(new Rectangle(-3, 0, 6, 10), tall.getBounds());

    // Line ends only, truncated toward zero; the last one is the starting point (10, 0)
    final Polygon polygon = RalsaNexMain.Tool.toPolygon(ellipse, 1);
    // Eight vertices: y is positive on the first half, the far axis end (0, 0) comes at index 3,
    // and the walk returns through negative y.
    assertEquals("[8, 5, 1, 0, 1, 5, 8, 10]", Arrays.toString(Arrays.copyOf(polygon.xpoints, polygon.npoints)));
    assertEquals("[2, 3, 2, 0, -2, -3, -2, 0]", Arrays.toString(Arrays.copyOf(polygon.ypoints, polygon.npoints)));
  }

  @Test
  public final void testFrameCellIdsAndOffsets() throws Exception
  {
    final Sequence sequence = new Project().addSequence("s");
    final Frame frame0 = sequence.addFrame("f0");
    final Frame frame1 = sequence.addFrame("f1");
    final Cell a = square(frame0, 0, 0);
    final Cell b = square(frame0, 20, 0);
    final Cell c = square(frame1, 0, 0);
    final Cell d = square(frame1, 20, 0);
    // Ids run across frames in sequence order, starting at 0.
    assertEquals(List.of(0, 1, 2, 3), ids(sequence));

    final Cell e = square(frame0, 40, 0);
    // Adding e to frame0 moves frame1's first id from 2 to 3, renumbering c and d to 3 and 4, so
    // ids stay contiguous with cells ordered frame by frame.
    assertEquals(3, frame1.getCellIdOffset());
    assertEquals(List.of(a, b, e, c, d), sequence.getCells());
    assertEquals(List.of(0, 1, 2, 3, 4), ids(sequence));

    a.setNext(c);
    b.setNext(d);
    frame0.removeCell(a);
    // Removing a cell also clears its successor's back link.
    assertNull(c.getPrevious());
    assertEquals(List.of(b, e, c, d), sequence.getCells());
    assertEquals(List.of(0, 1, 2, 3), ids(sequence));
    // With a gone, b moves to the first place of frame0.
    assertEquals(0, b.getIndexInFrame());

    frame1.removeCell(d);
    // Removing a successor likewise clears its predecessor's forward link.
    assertNull(b.getNext());
    assertEquals(List.of(0, 1, 2), ids(sequence));
  }

  @Test
  public final void testSequenceAndProjectRenamesAndEvents()
  {
    final Project project = new Project();
    final List<String> events = new ArrayList<String>();
    project.addListener(new Project.Listener()
    {
      @Override
      public final void idChanged(final Project.IdChangedEvent event)
      {
        events.add("project " + event.getOldId() + ">" + event.getSource().getId());
      }

      @Override
      public final void sequenceAdded(final Project.SequenceAddedEvent event)
      {
        events.add("added " + event.getSequence().getId());
      }

      @Override
      public final void sequenceRemoved(final Project.SequenceRemovedEvent event)
      {
        events.add("removed " + event.getSequence().getId());
      }
    });
    final String oldId = project.getId();

    project.setId("p");
    // Setting an unchanged id fires nothing: the expected list holds a single project event.
    project.setId("p");
    final Sequence a = project.addSequence("a");
    // Registered only on a, so the rename of a is the only sequence event logged.
    a.addListener(event -> events.add("sequence " + event.getOldId() + ">" + event.getSource().getId()));
    project.addSequence("c");
    a.setId("b");
    try
    {
      a.setId("c");
      fail();
    }
    catch(final Sequence.InvalidSequenceIdException expected)
    {
      // A sequence id is unique in its project
    }
    try
    {
      project.addSequence("b");
      fail();
    }
    catch(final IllegalArgumentException expected)
    {
      // Same rule when adding
    }
    // A null new id removes the sequence and fires sequenceRemoved.
    project.renameSequence("c", null);

    // The two rejected calls left no events between "sequence a>b" and "removed c".
    assertEquals(List.of("project " + oldId + ">p", "added a", "added c", "sequence a>b", "removed c"), events);
    // Sequences are keyed by their current id, so after the rename a is found under "b".
    assertEquals(List.of("b"), new ArrayList<String>(project.getSequences().keySet()));
    assertSame(a, project.getSequences().get("b"));
  }

  @Test
  public final void testImportLinksEachSequenceByItsOwnNumbers() throws Exception
  {
    // The four corners of a 10 by 10 square, x and y given as separate lists.
    final String square = "<x>0 10 10 0</x><y>0 0 10 10</y>";
    final File xml = this.folder.newFile("p.xml");
    // A next of 0 marks a cell without successor, and cell numbers are resolved within their own
    // sequence, so a's next 2 and b's next 3 each name a cell of that sequence.
    Files.writeString(xml.toPath(), "<project>"
      + "<sequence><id>a</id><frame><id>f1</id><cell><id>1</id>" + square + "<next>2</next></cell></frame>"
      + "<frame><id>f2</id><cell><id>2</id>" + square + "<next>0</next></cell></frame></sequence>"
      // Cell 2 has too few points to be a cell, yet it keeps its number
      + "<sequence><id>b</id><frame><id>g1</id><cell><id>1</id>" + square + "<next>3</next></cell>"
      + "<cell><id>2</id><x>1 2</x><y>1 2</y><next>0</next></cell></frame>"
      + "<frame><id>g2</id><cell><id>3</id>" + square + "<next>0</next></cell></frame></sequence></project>");

    final Project project = RalsaNexTools.importSequences(new Project(), xml);

    final Sequence a = project.getSequences().get("a");
    final Sequence b = project.getSequences().get("b");
    // Identity checks that print no cell: a cell linked to itself has no root to print
    assertTrue(a.getCells().get(1) == a.getCells().get(0).getNext());
    // b's two-point cell is dropped, leaving one cell in each frame.
    assertEquals(List.of(1, 1), List.of(b.getFrames().get(0).getCells().size(), b.getFrames().get(1).getCells().size()));
    // b's link by number 3 still reaches the g2 cell after cell 2 was dropped.
    assertTrue(b.getCells().get(1) == b.getCells().get(0).getNext());
    // The next of 0 leaves a's second cell without successor.
    assertTrue(a.getCells().get(1).getNext() == null);
  }

  private static final Cell square(final Frame frame, final int x, final int y)
  {
    // Corners (x, y), (x + 10, y), (x + 10, y + 10), (x, y + 10); squares placed 10 apart along x
    // share an edge.
    return frame.addCell(new Polygon(new int[] {x, x + 10, x + 10, x}, new int[] {y, y, y + 10, y + 10}, 4));
  }

  private static final List<Integer> ids(final Sequence sequence)
  {
    // Collects each cell's id in the order getCells gives, frame by frame.
    final List<Integer> result = new ArrayList<Integer>();

    for(final Cell cell : sequence.getCells())
    {
      result.add(cell.getId());
    }

    return result;
  }

}
