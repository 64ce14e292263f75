/*
 * Drives the torlara tasks on tiny synthetic data through one shared Context: load turns
 * rectangles into contours, SequenceLoader builds a Sequence from them and CellFeatureLoader adds
 * centroid and area properties, after which the labeler, greedy mapper, image loader and painters
 * run on that sequence. Tasks exchange inputs and results through context keys such as
 * "segmentation.contours", "sequence", "cellLabeler", "mapper" and "frameIndex", so each test
 * loads before running later tasks. Image tests write small PNG files into a temporary folder and
 * check pixels of the painted viewer.
 */
package torlara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.events.Variable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public final class TasksTest
{
  
  /**
   * A fresh folder per test; newImageLoader writes its PNG files there.
   */
  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();
  
  /**
   * JUnit creates a new instance for each test method, so each test starts with an empty Context
   * that all its tasks share.
   */
  private final Context context = new Context();
  
  /**
   * @return The corners of a rectangle as row-major pixel indices {@code y * width + x}
   */
  private static int[] rectangle(int width, int x0, int y0, int x1, int y1) {
    // Corner order (x0, y0), (x0, y1), (x1, y1), (x1, y0); with width 100, (2, 2, 4, 4) gives 202,
    // 402, 404, 204.
    return new int[] { y0 * width + x0, y1 * width + x0, y1 * width + x1, y0 * width + x1 };
  }
  
  /**
   * Runs SequenceLoader and CellFeatureLoader on frames given as x0, y0, x1, y1 of each cell's rectangle.
   */
  private Sequence load(int width, int[]... frames) {
    List<List<int[]>> contours = new ArrayList<List<int[]>>();
    for (int[] frame : frames) {
      contours.add(new ArrayList<int[]>());
      // Each cell takes four numbers, so a frame array of eight gives two cells.
      for (int i = 0; i < frame.length; i += 4) {
        contours.get(contours.size() - 1).add(rectangle(width, frame[i], frame[i + 1], frame[i + 2], frame[i + 3]));
      }
    }
    this.context.set("segmentation.contours", contours);
    this.context.set("segmentation.width", width);
    // Height is width + 1, which testSequenceLoader reads back as 101.
    this.context.set("segmentation.height", width + 1);
    // SequenceLoader answers "OK" and CellFeatureLoader "Ok"; any other answer stops the test
    // here.
    assertEquals("OK", new SequenceLoader().execute(this.context));
    assertEquals("Ok", new CellFeatureLoader().execute(this.context));
    return (Sequence)this.context.get("sequence");
  }
  
  @Test
  public final void testSequenceLoader() {
    // Cells are numbered across frames: frame 0 gives cells 0 and 1, frame 1 gives cell 2.
    Sequence sequence = load(100, new int[] { 1, 1, 3, 3, 5, 5, 9, 9 }, new int[] { 2, 2, 4, 4 });
    assertEquals(2, sequence.getFrameCount());
    assertEquals(3, sequence.getCellCount());
    assertEquals(101, sequence.getHeight());
    assertEquals(2, sequence.getCell(2).getIndexInSequence());
    assertSame(sequence.getFrame(1), sequence.getCell(2).getFrame());
    assertArrayEquals(rectangle(100, 2, 2, 4, 4), sequence.getCell(2).getContour());
    Variable<Sequence> variable = this.context.getVariable("sequence");
    load(100, new int[] { 1, 1, 3, 3 });
    // A second load keeps the same Variable and only changes its value, so whatever listens to
    // "sequence" stays attached.
    assertSame(variable, this.context.getVariable("sequence"));
    assertEquals(1, variable.getValue().getCellCount());
  }
  
  @Test
  public final void testCellFeatureLoader() {
    // With width 10 the rectangle spans x 1 to 5 and y 2 to 8, giving contour indices 21, 81, 85,
    // 25.
    Sequence.Frame.Cell cell = load(10, new int[] { 1, 2, 5, 8 }).getCell(0);
    Sequence sequence = cell.getFrame().getSequence();
    // Row mean first, then column mean
    assertArrayEquals(new double[] { 5, 3 }, (double[])sequence.getCellProperty("centroid").getObject(cell), 0);
    // The corners' rows 2, 8, 8, 2 average 5 and their columns 1, 1, 5, 5 average 3; centroid.x
    // reads the first value, centroid.y the second.
    assertEquals(5, sequence.getCellProperty("centroid.x").getValue(cell), 0);
    assertEquals(3, sequence.getCellProperty("centroid.y").getValue(cell), 0);
    // The sum of the cross products along the contour: twice the enclosed 4 x 6 pixels
    assertEquals(48, sequence.getCellProperty("area").getValue(cell), 0);
  }
  
  @Test
  public final void testCellLabeler() {
    // Frame 0 holds cells 0 and 1, frame 1 cell 2 and frame 2 cell 3.
    Sequence sequence = load(100, new int[] { 1, 1, 3, 3, 10, 10, 12, 12 }, new int[] { 1, 1, 3, 3 },
      new int[] { 1, 1, 3, 3 });
    Map<Sequence.Frame.Cell, Sequence.Frame.Cell> mapping = new LinkedHashMap<Sequence.Frame.Cell, Sequence.Frame.Cell>();
    mapping.put(sequence.getCell(0), sequence.getCell(2));
    mapping.put(sequence.getCell(2), sequence.getCell(3));
    // The mapping chains 0 to 2 to 3; cell 1 has no entry.
    sequence.getData().put("mapping", mapping);
    assertEquals("Ok", new CellLabeler.Task().execute(this.context));
    // Each label value is followed by a space: the default label is cell 3's id, and the sub-label
    // is empty.
    assertEquals("3 ", sequence.getCell(3).getData().get("label"));
    assertEquals("", sequence.getCell(3).getData().get("subLabel"));
    CellLabeler cellLabeler = (CellLabeler)this.context.get("cellLabeler");
    cellLabeler.setLabelKeys("smartId", "id");
    cellLabeler.setSubLabelKeys("nextId", "centroid.x");
    // The relabelled values below are read after this change of "sequence.timestamp", to which the
    // labeler listens.
    this.context.set("sequence.timestamp", 1L);
    // Cell 3 ends the chain rooted at cell 0, so its smart id is 0 and its id 3; cell 1, alone,
    // gets smart id 1.
    assertEquals("0 3 ", sequence.getCell(3).getData().get("label"));
    assertEquals("1 1 ", sequence.getCell(1).getData().get("label"));
    // Cell 0 maps to cell 2, and its corners at x 1 and 3 give centroid.x 2.0.
    assertEquals("2 2.0 ", sequence.getCell(0).getData().get("subLabel"));
    // Running the task again replaces the labeler, keeping its keys and a single listener
    new CellLabeler.Task().execute(this.context);
    assertNotSame(cellLabeler, this.context.get("cellLabeler"));
    assertArrayEquals(new String[] { "smartId", "id" }, ((CellLabeler)this.context.get("cellLabeler")).getLabelKeys());
    int listenerCount = 0;
    // Counts only CellLabeler listeners on the timestamp variable.
    for (Object listener : this.context.<Long>getVariable("sequence.timestamp").getListeners()) {
      listenerCount += listener instanceof CellLabeler ? 1 : 0;
    }
    assertEquals(1, listenerCount);
  }
  
  @Test
  public final void testCellMapperGreedy() {
    // The cells of the second frame come in the other order; B moves further than A for its size
    Sequence sequence = load(100, new int[] { 8, 8, 12, 12, 46, 46, 54, 54 },
      new int[] { 52, 46, 60, 54, 9, 8, 13, 12 });
    Sequence.Frame.Cell a = sequence.getCell(0), b = sequence.getCell(1);
    assertEquals("OK", new CellMapper.Greedy.Task().execute(this.context));
    Object mapper = this.context.get("mapper");
    assertTrue(mapper instanceof CellMapper);
    @SuppressWarnings("unchecked")
    Map<Sequence.Frame.Cell, Sequence.Frame.Cell> mapping = (Map<Sequence.Frame.Cell, Sequence.Frame.Cell>)sequence
      .getData().get("mapping");
    assertSame(sequence.getCell(3), mapping.get(a));
    assertSame(sequence.getCell(2), mapping.get(b));
    // Cell 2 lies in the last frame and is kept as a key with a null value.
    assertTrue(mapping.containsKey(sequence.getCell(2)) && mapping.get(sequence.getCell(2)) == null);
    assertEquals("OK", new CellMapper.Greedy.Task().execute(this.context));
    assertNotSame(mapper, this.context.get("mapper"));
    // Costs: A 1 / 32, B 36 / 128
    CellMapper greedy = new CellMapper.Greedy();
    greedy.setSequence(sequence);
    // A's cost of 0.03125 passes this limit while B's 0.28125 does not, so b is left mapped to
    // null below.
    greedy.getParameters().get("maximumAssociationCost").setBounds(0, 0.2).setNormalizedValue(1);
    assertEquals(0, greedy.evaluate(), 0);
    mapping = greedy.updateMapping(new HashMap<Sequence.Frame.Cell, Sequence.Frame.Cell>());
    assertSame(sequence.getCell(3), mapping.get(a));
    assertTrue(mapping.containsKey(b) && mapping.get(b) == null);
  }
  
  private ImageLoader newImageLoader() throws Exception {
    // Writes f-001.png and f-002.png, 30 by 20, with pixel (0, 0) set to 0x404040 and 0x808080.
    for (int i = 1; i <= 2; ++i) {
      BufferedImage image = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
      image.setRGB(0, 0, 0x404040 * i);
      ImageIO.write(image, "png", new File(this.folder.getRoot(), "f-00" + i + ".png"));
    }
    // The file prefix, then the first and last numbers of the series.
    return new ImageLoader.DefaultImplementation(this.folder.getRoot() + "/f-", 1, 2);
  }
  
  @Test
  public final void testImageLoader() throws Exception {
    ImageLoader imageLoader = newImageLoader();
    imageLoader.run();
    BufferedImage image = imageLoader.getImage(1);
    // Index 1 is the second file: its 0x808080 pixel reads back as the gray sample 0x80.
    assertEquals(BufferedImage.TYPE_BYTE_GRAY, image.getType());
    assertEquals(Arrays.asList(30, 20, 0x80), Arrays.asList(image.getWidth(), image.getHeight(),
      image.getRaster().getSample(0, 0, 0)));
    // The loaded image is cached, so a second call returns the same instance.
    assertSame(image, imageLoader.getImage(1));
  }
  
  @Test
  public final void testPainters() throws Exception {
    this.context.set("imageLoader", newImageLoader());
    // Frame 0 has a cell at (2, 2) to (6, 6), frame 1 one at (20, 4) to (28, 16); its corners'
    // rows 4 and 16 and columns 20 and 28 put its centroid at (24, 10).
    load(30, new int[] { 2, 2, 6, 6 }, new int[] { 20, 4, 28, 16 });
    new CellLabeler.Task().execute(this.context);
    ImageViewer imageViewer = new ImageViewer.DefaultImplementation(this.context);
    this.context.set("imageViewer", imageViewer);
    assertEquals("OK", new ContourPainter.Task().execute(this.context));
    assertEquals("OK", new LabelPainter.Task().execute(this.context));
    // Selecting image 1 also sets "frameIndex", and only frame 1's cell gets painted.
    imageViewer.setImageIndex(1);
    assertEquals(1, ((Integer)this.context.get("frameIndex")).intValue());
    BufferedImage shown = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
    ((Component)imageViewer.getImageComponent()).paint(shown.getGraphics());
    // Masking drops the alpha byte so plain RGB values are compared.
    int yellow = Color.YELLOW.getRGB() & 0xFFFFFF;
    // Contour corners of frame 1 only, at (x, y) = (20, 4) and (28, 16)
    assertEquals(yellow, shown.getRGB(20, 4) & 0xFFFFFF);
    assertEquals(yellow, shown.getRGB(28, 16) & 0xFFFFFF);
    // (2, 2) is frame 0's corner and stays black.
    assertEquals(0, shown.getRGB(2, 2) & 0xFFFFFF);
    // The label "1 " of the cell drawn around its centroid (24, 10)
    int labelPixelCount = 0;
    // The window's rows 5 to 15 leave out rows 4 and 16 of the corners checked above; more than
    // two yellow pixels show the label was drawn.
    for (int x = 16; x < 30; ++x) {
      for (int y = 5; y < 16; ++y) {
        labelPixelCount += (shown.getRGB(x, y) & 0xFFFFFF) == yellow ? 1 : 0;
      }
    }
    assertTrue(labelPixelCount > 2);
  }
  
}
