/*
 * Drives the RalsaNex main window through its static handlers and its menu items. Each test then
 * checks the shared context entries, the window title, the frame the viewer shows and the cell hit
 * at a point. setUp gives every test a new window and an empty project. A handler that opens a
 * modal dialog blocks its caller, so the test calls answer first: that starts a background task
 * which waits for the dialog, fills it on the event thread and waits for it to close. The test
 * then joins the returned future. flush lets queued event-thread work finish before an assertion,
 * and cellDrawnAt paints before hit-testing so layout is current.
 */
package ralsanex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Polygon;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.sourceforge.aprog.af.AFMainFrame;
import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.i18n.Translator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import ralsanex.Cell;
import ralsanex.Frame;
import ralsanex.Project;
import ralsanex.Sequence;

/**
 * One test per job of the window, through the handlers of RalsaNexMain on the context of
 * newMainFrame(); modal dialogs are answered from another thread.
 */
public final class RalsaNexMainTest
{

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  /** A dialog left unanswered would block its handler for good. */
  @Rule
  public final Timeout timeout = Timeout.seconds(60L);

  private AFMainFrame mainFrame;

  /**
   * The state the handlers share: entries such as project, sequence, selectedCell, smartIds,
   * goodMappings and the display options are read from and written to it.
   */
  private Context context;

  private SequenceViewer viewer;

  @Before
  public final void setUp()
  {
    this.mainFrame = RalsaNexMain.newMainFrame();
    this.context = this.mainFrame.getContext();
    this.viewer = (SequenceViewer)this.context.get("sequenceViewer");
    // Starts every test from a new project with no sequence selected.
    RalsaNexMain.newProject(this.context);
  }

  @After
  public final void tearDown()
  {
    // Disposes the window so the next test's window does not pile up on top of it.
    this.mainFrame.dispose();
  }

  @Test
  public final void testStartWindow()
  {
    // The title reads [project id][sequence id], with "no sequence" shown when none is selected.
    assertEquals("[" + project().getId() + "][no sequence]", this.mainFrame.getTitle());

    final JMenuBar menuBar = this.mainFrame.getJMenuBar();
    final List<String> menus = new ArrayList<String>();
    for(int i = 0; i < menuBar.getMenuCount(); ++i)
    {
      menus.add(menuBar.getMenu(i).getText());
    }
    // Later tests reach items by menu index in this order: 0 APPLICATION, 3 Cell, 4 Display.
    assertEquals(List.of("APPLICATION", "Project", "Sequence", "Cell", "Display"), menus);
  }

  @Test
  public final void testNewProject() throws Exception
  {
    addSequence(project(), "s", 50, 50);
    final Project old = project();

    RalsaNexMain.newProject(this.context);

    // newProject replaces the project object rather than emptying it, and it clears the selected
    // sequence.
    assertFalse(old == project());
    assertNull(this.context.get("sequence"));
    assertEquals("[" + project().getId() + "][no sequence]", this.mainFrame.getTitle());
  }

  @Test
  public final void testOpenProjectShowsContours() throws Exception
  {
    final File xml = this.folder.newFile("p.xml");
    Files.writeString(xml.toPath(), "<project><sequence><id>s1</id><frame><id>f1</id>"
      + "<cell><id>1</id><x>40 60 60 40</x><y>40 40 60 60</y><next>0</next></cell></frame></sequence></project>");
    // The image is written next to p.xml; the frame's image id resolves to that file's absolute
    // path in the project folder.
    ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", this.folder.newFile("f1.png"));

    openProject(xml);

    assertEquals("[p][s1]", this.mainFrame.getTitle());
    final Frame frame = this.viewer.getCurrentFrame(0);
    assertEquals(new File(this.folder.getRoot(), "f1.png").getAbsolutePath(), frame.getImageId());
    assertEquals(100, this.viewer.getCurrentImage(0).getWidth());
    // The square from 40 to 60 covers (50, 50), while (20, 20) lies outside every cell.
    assertSame(frame.getCells().get(0), cellDrawnAt(50, 50));
    assertNull(cellDrawnAt(20, 20));
  }

  @Test
  public final void testOpenProjectWithoutImagesHitsCellsAwayFromOrigin() throws Exception
  {
    final File xml = this.folder.newFile("p.xml");
    Files.writeString(xml.toPath(), "<project><sequence><id>s1</id><frame><id>f1</id>"
      + "<cell><id>1</id><x>110 130 130 110</x><y>110 110 130 130</y><next>0</next></cell>"
      + "<cell><id>2</id><x>160 180 180 160</x><y>160 160 180 180</y><next>0</next></cell></frame></sequence></project>");

    openProject(xml);

    final List<Cell> cells = this.viewer.getCurrentFrame(0).getCells();
    // No image file exists here, yet cells between 110 and 180 are still hit, so hit-testing does
    // not depend on an image size.
    assertSame(cells.get(0), cellDrawnAt(120, 120));
    assertSame(cells.get(1), cellDrawnAt(170, 170));
  }

  @Test
  public final void testSmallerOrUnreadableImagesKeepCellsInPlace() throws Exception
  {
    // addSequence first writes the shared 200x200 frame.png that every frame points to.
    addSequence(project(), "large", 50, 50);
    final File image = new File(this.folder.getRoot(), "frame.png");
    final BufferedImage small = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    small.getGraphics().fillRect(0, 0, 100, 100);
    // Overwrites that same file with a white 100x100 image before any sequence from it is shown.
    ImageIO.write(small, "png", image);
    // The sequence belongs to another project, so the test sets it in the context directly instead
    // of through addSequence's notification.
    this.context.set("sequence", addSequence(new Project(), "small", 50, 50));
    flush();
    final BufferedImage painted = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(() -> {
      this.mainFrame.validate();
      this.viewer.getImageComponent().paint(painted.getGraphics());
    });
    // The 200x200 paint is white inside the 100x100 image and black beyond it.
    assertEquals(0xFFFFFF, painted.getRGB(99, 99) & 0xFFFFFF);
    assertEquals(0, painted.getRGB(150, 150) & 0xFFFFFF);

    // The image file becomes unreadable text; a sequence with no cells still gets an image from
    // the viewer, and a cell of a later sequence is still hit at its centre.
    Files.writeString(image.toPath(), "not an image");
    addSequence(project(), "no cells");
    assertNotNull(this.viewer.getCurrentImage(0));
    final Sequence sequence = addSequence(project(), "unreadable", 50, 50);
    assertSame(sequence.getCells().get(0), cellDrawnAt(50, 50));
  }

  @Test
  public final void testSaveThenOpenKeepsSequencesCellsAndLinks() throws Exception
  {
    // s1 has frame 0 at (10,10) and (50,10), and frame 1 at (12,12) and (52,12). The rank links
    // are 0 to 2 and 1 to 3; cell 1 is then relinked to cell 2.
    final Sequence s1 = addSequence(project(), "s1", 10, 10, 50, 10, -1, 12, 12, 52, 12);
    // In s2, (22,22) links from (20,20) and on to (24,24). (80,80) has rank 1, but frame 0 holds
    // only one cell, so no link reaches it.
    addSequence(project(), "s2", 20, 20, -1, 22, 22, 80, 80, -1, 24, 24);
    s1.getCells().get(1).setNext(s1.getCells().get(2));
    final File xml = new File(this.folder.getRoot(), "saved.xml");

    // The answer task starts before saveProject, which blocks on its file chooser until the task
    // approves the file.
    final Future<List<Object>> answers = answer(choose(xml));
    RalsaNexMain.saveProject(this.context);
    answers.get();
    final Project saved = project();
    openProject(xml);

    assertFalse(saved == project());
    assertEquals(saved.getSequences().keySet(), project().getSequences().keySet());
    for(final Sequence sequence : saved.getSequences().values())
    {
      // Equal descriptions mean every cell matches on frame, id, link and contour points after the
      // round trip.
      assertEquals(describe(sequence), describe(project().getSequences().get(sequence.getId())));
    }
  }

  @Test
  public final void testRenameProject() throws Exception
  {
    // Fills the input labelled Name and confirms.
    final Future<List<Object>> answers = answer(ok("Name", "renamed"));
    RalsaNexMain.renameProject(this.context);
    answers.get();

    assertEquals("renamed", project().getId());
    assertEquals("[renamed][no sequence]", this.mainFrame.getTitle());
  }

  @Test
  public final void testAddSequenceSkipsAndLoads() throws Exception
  {
    final File images = this.folder.newFolder("images");
    // The names are written in reverse order, and a text file sorts before all of them. Skip 1 and
    // Load 2 then give i2 and i3, so images are taken in name order and the text file is not
    // counted.
    for(final String name : Arrays.asList("i5", "i4", "i3", "i2", "i1"))
    {
      ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(images, name + ".png"));
    }
    Files.writeString(new File(images, "a.txt").toPath(), "not an image");

    final Future<List<Object>> answers = answer(choose(images), ok("Name", "added", "Skip", "1", "Load", "2"));
    RalsaNexMain.addSequence(this.context);
    answers.get();

    final Sequence sequence = (Sequence)this.context.get("sequence");
    assertEquals("added", sequence.getId());
    assertEquals(2, sequence.getFrames().size());
    assertTrue(sequence.getFrames().get(0).getImageId().endsWith("i2.png"));
    assertTrue(sequence.getFrames().get(1).getImageId().endsWith("i3.png"));
    assertTrue(this.mainFrame.getTitle().endsWith("[added]"));
  }

  @Test
  public final void testSelectSequence() throws Exception
  {
    final Sequence a = addSequence(project(), "a", 50, 50, -1, 50, 50, -1, 50, 50);
    addSequence(project(), "b", 50, 50, -1, 50, 50, -1, 50, 50, -1, 50, 50);
    // Only b has a fourth frame, index 3; a has three, and after selecting a the viewer ends on
    // a's last frame, index 2.
    this.viewer.getFrameSelector().setFrameIndex(3);

    final Future<List<Object>> answers = answer(ok("Name", "a"));
    RalsaNexMain.selectSequence(this.context);
    answers.get();
    flush();

    assertSame(a, this.context.get("sequence"));
    assertTrue(this.mainFrame.getTitle().endsWith("[a]"));
    assertSame(a.getFrames().get(2), this.viewer.getCurrentFrame(0));
  }

  @Test
  public final void testRenameSequenceOfOpenedProject() throws Exception
  {
    // As openProject does: the sequences exist before the project is set.
    final Project opened = new Project();
    addSequence(opened, "a", 50, 50);
    // The project is set in the context only after its sequence exists, as opening a file does.
    this.context.set("project", opened);

    final Future<List<Object>> answers = answer(ok("Name", "b"));
    RalsaNexMain.renameSequence(this.context);
    answers.get();

    // The project's key is renamed along with the sequence.
    assertEquals(List.of("b"), new ArrayList<String>(opened.getSequences().keySet()));
    assertTrue(this.mainFrame.getTitle().endsWith("[b]"));
  }

  @Test
  public final void testRemoveSequence() throws Exception
  {
    addSequence(project(), "a", 50, 50);
    addSequence(project(), "b", 50, 50);

    final Future<List<Object>> answers = answer(ok());
    RalsaNexMain.removeSequence(this.context);
    answers.get();

    // The confirmed removal drops b and leaves a selected.
    assertEquals(List.of("a"), new ArrayList<String>(project().getSequences().keySet()));
    assertSame(project().getSequences().get("a"), this.context.get("sequence"));
    assertTrue(this.mainFrame.getTitle().endsWith("[a]"));
  }

  @Test
  public final void testClearMapping() throws Exception
  {
    final Sequence sequence = addSequence(project(), "s", 50, 50, -1, 52, 52);

    RalsaNexMain.clearMapping(this.context);

    assertNull(sequence.getCells().get(0).getNext());
    // smartIds still keeps an entry for each of the two cells after the links go.
    assertEquals(2, smartIds().size());
  }

  @Test
  public final void testSegmentAndTrack() throws Exception
  {
    // Some cells lie past x = 1000, as in images wider than 1000 pixels
    final Sequence sequence = addSequence(project(), "s", 50, 50, 1150, 60, 100, 150, -1, 55, 52, 1152, 63, 104, 148,
      -1, 60, 54, 1154, 66, 108, 146);
    // The rank links are recorded as the reference before clearMapping removes them, so
    // segmentAndTrack's report can be checked against countMappingErrors on that reference.
    RalsaNexMain.defineGoodMapping(this.context);
    RalsaNexMain.clearMapping(this.context);

    final Future<List<Object>> answers = answer(ok(), ok());
    RalsaNexMain.segmentAndTrack(this.context);
    // The second dialog holds the report; ok returns its message, whose text is matched.
    final String report = answers.get().get(1).toString();

    assertTrue(sequence.getCells().stream().anyMatch(cell -> cell.getNext() != null));
    final int[] errors = RalsaNexMain.countMappingErrors(sequence, goodMapping(sequence));
    assertTrue(report, report.matches("Mapping completed in \\d+ ms\nTotal error count: " + errors[0]
      + "\nMaximum error count per frame: " + errors[1]));
  }

  @Test
  public final void testDefineAndApplyGoodMapping() throws Exception
  {
    final Sequence sequence = addSequence(project(), "s", 50, 50, 100, 50, -1, 52, 52, 102, 52);
    final List<Cell> cells = sequence.getCells();

    RalsaNexMain.defineGoodMapping(this.context);
    cells.get(0).setNext(cells.get(3));
    // The reference links are 0 to 2 and 1 to 3; applying it undoes the manual link from 0 to 3
    // and restores both.
    RalsaNexMain.applyGoodMapping(this.context);

    assertSame(cells.get(2), cells.get(0).getNext());
    assertSame(cells.get(3), cells.get(1).getNext());
  }

  @Test
  public final void testNextAndPreviousError() throws Exception
  {
    final Sequence sequence = addSequence(project(), "s", 50, 50, -1, 52, 52, -1, 54, 54, -1, 56, 56);
    RalsaNexMain.defineGoodMapping(this.context);
    // Four frames of one cell each are chained; cutting the link of cell 2 leaves the only error
    // in frame 2.
    sequence.getCells().get(2).setNext(null);

    // Display item 2 jumps to the frame with the error. A second click finds no later error and
    // stays; item 3, started from frame 3, goes back to it.
    this.mainFrame.getJMenuBar().getMenu(4).getItem(2).doClick();
    assertEquals(2, this.viewer.getFrameSelector().getFrameIndex());
    this.mainFrame.getJMenuBar().getMenu(4).getItem(2).doClick();
    assertEquals(2, this.viewer.getFrameSelector().getFrameIndex());
    this.viewer.getFrameSelector().setFrameIndex(3);
    this.mainFrame.getJMenuBar().getMenu(4).getItem(3).doClick();
    assertEquals(2, this.viewer.getFrameSelector().getFrameIndex());
  }

  @Test
  public final void testMappingDataViewerFollowsFrameSelector() throws Exception
  {
    final Sequence sequence = addSequence(project(), "s", 50, 50, 100, 50, -1, 52, 52, 102, 52, 70, 90, -1, 54, 54);

    RalsaNexMain.showMappingDataViewer(this.context);
    flush();
    // The viewer opens as a dialog with this title, and its table is searched for inside it.
    final JTable table = find(dialog("Mapping data viewer"), JTable.class);

    // There is one row per cell of the shown frame and one column per cell of the next frame: 2 by
    // 3 for frame 0, then 3 by 1 for frame 1.
    assertEquals(2, table.getRowCount());
    assertEquals(List.of("", "2", "3", "4"), columnNames(table));
    // Values show in scientific notation with two decimals, with a dot or a comma as the locale
    // decides.
    assertTrue(table.getValueAt(0, 1).toString().matches("\\d[.,]\\d\\dE[-+]\\d+"));

    this.viewer.getFrameSelector().setFrameIndex(1);
    flush();
    assertEquals(3, table.getRowCount());
    assertEquals(List.of("", "5"), columnNames(table));

    table.getSelectionModel().setSelectionInterval(1, 1);
    // Selecting a row also selects that cell in the context.
    assertSame(sequence.getFrames().get(1).getCells().get(1), this.context.get("selectedCell"));
  }

  @Test
  public final void testAddCellDrawsEllipse() throws Exception
  {
    final Sequence sequence = addSequence(project(), "s", 20, 20);
    // ADD_CELL takes three presses. The first two are the ends of one axis, here x from 100 to 140
    // at y 100. The third, 10 pixels below, gives the other half-axis, so the bounds run from y 90
    // to 110.
    this.context.set("tool", RalsaNexMain.Tool.ADD_CELL);

    press(100, 100);
    press(140, 100);
    press(120, 110);

    final Frame frame = sequence.getFrames().get(0);
    assertEquals(2, frame.getCells().size());
    final Cell cell = frame.getCells().get(1);
    assertEquals(1, cell.getId());
    assertEquals(new java.awt.Rectangle(100, 90, 40, 20), cell.getContour().getBounds());
    assertEquals("2", smartIds().get(cell));
    // The stored first point is cleared once the cell is added, ready for the next ellipse.
    assertNull(this.context.get("addCell.p1"));
  }

  @Test
  public final void testRemoveSelectedCell() throws Exception
  {
    final Sequence sequence = addSequence(project(), "s", 50, 50, 100, 50, -1, 52, 52, 102, 52);
    final Cell first = sequence.getCells().get(0);
    final Cell removed = sequence.getCells().get(1);
    this.context.set("selectedCell", removed);

    // Cell menu item 5 removes the selected cell.
    this.mainFrame.getJMenuBar().getMenu(3).getItem(5).doClick();

    assertEquals(List.of(first), sequence.getFrames().get(0).getCells());
    assertNull(removed.getNext());
    // Ids close the gap, so the last of the three remaining cells has id 2; its link from the
    // removed cell is gone too.
    assertEquals(2, sequence.getCells().get(2).getId());
    assertEquals(2, smartIds().size());
  }

  @Test
  public final void testMappingToolsRelinkAndRefuseEarlierFrames() throws Exception
  {
    // Cells 0 and 1 are in frame 0, cells 2 and 3 in frame 1, and cell 4 in frame 2.
    final Sequence sequence = addSequence(project(), "s", 50, 50, 150, 50, -1, 52, 52, 152, 52, -1, 54, 54);
    final List<Cell> cells = sequence.getCells();

    // Map multiple: link, then back to the source frame
    this.mainFrame.getJMenuBar().getMenu(3).getItem(1).doClick();
    press(50, 50);
    // Pressing the source in map-multiple mode moves the viewer to the next frame.
    assertEquals(1, this.viewer.getFrameSelector().getFrameIndex());
    press(152, 52);
    assertSame(cells.get(3), cells.get(0).getNext());
    // After linking, the viewer goes back to the source frame.
    assertEquals(0, this.viewer.getFrameSelector().getFrameIndex());

    press(50, 50);
    this.viewer.getFrameSelector().setFrameIndex(0);
    final Future<List<Object>> answers = answer(ok());
    // A target in the source's own frame is refused with a message, and the existing link stays.
    press(150, 50);
    assertEquals("Mapping must be to a subsequent frame", answers.get().get(0));
    assertSame(cells.get(3), cells.get(0).getNext());

    // Map one: link, then on to the frame after the target
    this.mainFrame.getJMenuBar().getMenu(3).getItem(2).doClick();
    // The source is still cell 0 here; the target is picked in frame 1.
    this.viewer.getFrameSelector().setFrameIndex(1);
    press(52, 52);
    assertSame(cells.get(2), cells.get(0).getNext());
    // In map-one mode the viewer moves on to the frame after the target.
    assertEquals(2, this.viewer.getFrameSelector().getFrameIndex());
  }

  @Test
  public final void testDisplayOptions() throws Exception
  {
    final Sequence sequence = addSequence(project(), "s", 50, 50);
    assertSame(sequence.getCells().get(0), cellDrawnAt(50, 50));

    // Hides both the image and the cells; the sublabel text is split at spaces into an array.
    final Future<List<Object>> answers = answer(ok("Image", "no", "Cells", "no", "Label", "id", "Sublabel", "reliability area"));
    RalsaNexMain.displayOptions(this.context);
    answers.get();

    assertEquals("no", this.context.get("display.image"));
    assertEquals("id", this.context.get("display.label"));
    assertEquals(List.of("reliability", "area"), Arrays.asList((String[])this.context.get(RalsaNexMain.DISPLAY_SUBLABEL)));
    // With cells hidden, nothing is hit at the cell's centre.
    assertNull(cellDrawnAt(50, 50));
  }

  @Test
  public final void testExportCollinearities() throws Exception
  {
    addSequence(project(), "s", 50, 50, 100, 50, -1, 52, 52, 102, 52, -1, 54, 54, 104, 54);
    // The export writes to the working directory, and the test deletes the file after reading it.
    final File output = new File("collinearities.txt");

    RalsaNexMain.defineGoodMapping(this.context);
    RalsaNexMain.exportCollinearities(this.context);
    final List<String> lines = Files.readAllLines(output.toPath());
    output.delete();

    assertEquals("frame goodCollinearity goodAngleCollinearity collinearity angleCollinearity", lines.get(0));
    // The output has a header, then one row per frame of the three, the last for frame 2.
    assertEquals(4, lines.size());
    assertTrue(lines.get(3), lines.get(3).startsWith("2 "));
  }

  @Test
  public final void testAbout() throws Exception
  {
    // Sets up the look and feel before the about dialog opens.
    RalsaNexMain.setupLAF();

    final Future<List<Object>> answers = answer(ok());
    this.mainFrame.getJMenuBar().getMenu(0).getItem(0).doClick();

    assertEquals("RalsaNex", answers.get().get(0));
  }

  @Test
  public final void testPreferencesSetsAndSavesLocale() throws Exception
  {
    final Translator translator = Translator.getDefaultTranslator();
    final Locale oldLocale = translator.getLocale();
    final Preferences preferences = Preferences.userNodeForPackage(RalsaNexMain.class);
    final String oldPreference = preferences.get("LOCALE", null);
    // Picks a locale different from the current one, so the change can be seen.
    final Locale locale = Locale.ITALIAN.equals(oldLocale) ? Locale.GERMAN : Locale.ITALIAN;
    // Clears the title so the check below shows that the locale change rewrote it.
    this.mainFrame.setTitle("");

    try
    {
      // The choice is given by the locale's own display name, then confirmed.
      final Future<List<Object>> answers = answer(pane -> {
        ((JOptionPane)pane).setInputValue(locale.getDisplayName(locale));
        return ok().apply(pane);
      });
      this.mainFrame.getJMenuBar().getMenu(0).getItem(2).doClick();
      answers.get();

      assertEquals(locale, translator.getLocale());
      assertEquals(locale.toString(), preferences.get("LOCALE", null));
      assertEquals("[" + project().getId() + "][no sequence]", this.mainFrame.getTitle());
    }
    finally
    {
      // Restores the translator and the stored preference so that other tests and the user's
      // settings do not keep the new locale.
      translator.setLocale(oldLocale);
      if(oldPreference == null)
      {
        preferences.remove("LOCALE");
      }
      else
      {
        preferences.put("LOCALE", oldPreference);
      }
    }
  }

  @Test
  public final void testQuit()
  {
    // APPLICATION item 4 quits by disposing of the window.
    this.mainFrame.getJMenuBar().getMenu(0).getItem(4).doClick();

    assertFalse(this.mainFrame.isDisplayable());
  }

  private final Project project()
  {
    return (Project)this.context.get("project");
  }

  private final java.util.Map<Cell, String> smartIds()
  {
    // The context hands back Object, so the map types rest on what the handlers stored.
    return (java.util.Map<Cell, String>)this.context.get("smartIds");
  }

  private final java.util.Map<Cell, Cell> goodMapping(final Sequence sequence)
  {
    return ((java.util.Map<Sequence, java.util.Map<Cell, Cell>>)this.context.get("goodMappings")).get(sequence);
  }

  /**
   * Adds to <code>project</code> a sequence whose frames show a 200x200 image; <code>xys</code>
   * gives the cell centres, -1 starting the next frame; each cell is linked to the cell of the same
   * rank in the next frame.
   */
  private final Sequence addSequence(final Project project, final String id, final int... xys) throws Exception
  {
    final File image = new File(this.folder.getRoot(), "frame.png");
    if(!image.exists())
    {
      ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", image);
    }

    final Sequence result = project.addSequence(id);
    // The first frame exists before the loop, so an empty xys still gives one frame with no cells.
    Frame frame = result.addFrame(image.getPath());
    Frame previous = null;

    for(int i = 0; i < xys.length; ++i)
    {
      if(xys[i] < 0)
      {
        previous = frame;
        frame = result.addFrame(image.getPath());
        continue;
      }

      final Polygon contour = new Polygon();
      for(int k = 0; k < 12; ++k)
      {
        // Twelve points on a circle of radius 10 in 30-degree steps, each cast to int.
        contour.addPoint((int)(xys[i] + 10 * Math.cos(k * Math.PI / 6)), (int)(xys[i + 1] + 10 * Math.sin(k * Math.PI / 6)));
      }
      final Cell cell = frame.addCell(contour);
      // Skips the y that was just used.
      ++i;
      // Links to the cell of the same rank in the previous frame, if that frame has one.
      if(previous != null && cell.getIndexInFrame() < previous.getCells().size())
      {
        previous.getCells().get(cell.getIndexInFrame()).setNext(cell);
      }
    }

    // Only the current project's sequences notify the window; callers set other sequences
    // themselves.
    if(project == project())
    {
      RalsaNexMain.sequenceChanged(this.context);
      flush();
    }

    return result;
  }

  /**
   * Project > Open... on <code>xml</code>, then waits for the window to show it.
   */
  private final void openProject(final File xml) throws Exception
  {
    final Future<List<Object>> answers = answer(choose(xml));
    RalsaNexMain.openProject(this.context);
    answers.get();
    flush();
  }

  private static final List<String> describe(final Sequence sequence)
  {
    final List<String> result = new ArrayList<String>();

    for(final Cell cell : sequence.getCells())
    {
      final Polygon contour = cell.getContour();
      // Each cell is written as its frame index, its id, its next as sequence id plus cell id or
      // "-", and its contour points.
      result.add(cell.getFrame().getIndex() + " " + cell.getId() + " " + (cell.getNext() == null ? "-" : cell.getNext().getFrame().getSequence().getId() + cell.getNext().getId())
        + Arrays.toString(Arrays.copyOf(contour.xpoints, contour.npoints)) + Arrays.toString(Arrays.copyOf(contour.ypoints, contour.npoints)));
    }

    return result;
  }

  private static final List<String> columnNames(final JTable table)
  {
    final List<String> result = new ArrayList<String>();

    for(int i = 0; i < table.getColumnCount(); ++i)
    {
      result.add(table.getColumnName(i));
    }

    return result;
  }

  /**
   * Lays out and paints the current frame as the window does, then asks it which cell is drawn at
   * x, y.
   */
  private final Cell cellDrawnAt(final int x, final int y) throws Exception
  {
    final BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    // Painting on the event thread lays out the component as the window would before getCell
    // hit-tests it.
    SwingUtilities.invokeAndWait(() -> {
      this.mainFrame.validate();
      this.viewer.getImageComponent().paint(image.getGraphics());
    });

    return this.viewer.getImageComponent().getCell(x, y);
  }

  private final void press(final int x, final int y) throws Exception
  {
    // A move and a repaint come before the press, as with a real pointer.
    mouse(MouseEvent.MOUSE_MOVED, x, y);
    cellDrawnAt(x, y);
    mouse(MouseEvent.MOUSE_PRESSED, x, y);
  }

  private final void mouse(final int id, final int x, final int y)
  {
    final Component component = this.viewer.getImageComponent();
    // A plain event with no modifiers, time 0, click count 1 and no popup trigger.
    component.dispatchEvent(new MouseEvent(component, id, 0L, 0, x, y, 1, false));
  }

  private static final void flush() throws Exception
  {
    // Each invokeAndWait waits for everything queued before it; three rounds also let tasks queued
    // by those tasks run.
    for(int i = 0; i < 3; ++i)
    {
      SwingUtilities.invokeAndWait(() -> {});
    }
  }

  private static final JDialog dialog(final String title)
  {
    for(final Window window : Window.getWindows())
    {
      // Only a showing dialog with exactly this title counts; null when there is none.
      if(window instanceof JDialog && window.isShowing() && title.equals(((JDialog)window).getTitle()))
      {
        return (JDialog)window;
      }
    }

    return null;
  }

  private static final <T> T find(final Component component, final Class<T> type)
  {
    // Searches depth-first and returns the first match. For JOptionPane only the exact class
    // matches, so its subclasses are skipped.
    if(type.isInstance(component) && (type != JOptionPane.class || component.getClass() == type))
    {
      return type.cast(component);
    }

    if(component instanceof Container)
    {
      for(final Component child : ((Container)component).getComponents())
      {
        final T result = find(child, type);

        if(result != null)
        {
          return result;
        }
      }
    }

    return null;
  }

  /**
   * Answers the next modal dialogs in turn, from another thread: each answer gets the dialog's
   * option pane or file chooser; the future holds what the answers return.
   */
  @SafeVarargs
  private static final Future<List<Object>> answer(final Function<Component, Object>... answers)
  {
    return CompletableFuture.supplyAsync(() -> {
      final List<Object> result = new ArrayList<Object>();

      try
      {
        for(final Function<Component, Object> answer : answers)
        {
          JDialog dialog = null;
          Component pane = null;

          // Polls every 25 ms and fails after 400 tries, about 10 seconds; in each dialog a file
          // chooser is looked for before an option pane.
          for(int i = 0; pane == null; ++i)
          {
            assertTrue("No dialog", i < 400);
            Thread.sleep(25L);

            for(final Window window : Window.getWindows())
            {
              if(pane == null && window instanceof JDialog && window.isShowing())
              {
                dialog = (JDialog)window;
                pane = find(dialog, JFileChooser.class);
                pane = pane != null ? pane : find(dialog, JOptionPane.class);
              }
            }
          }

          // Lets the dialog take its shown event first: a JOptionPane resets its value then
          Thread.sleep(100L);
          final Component finalPane = pane;
          final Object[] answered = new Object[1];
          // Answers on the event thread, since Swing components must be changed there.
          SwingUtilities.invokeAndWait(() -> answered[0] = answer.apply(finalPane));
          result.add(answered[0]);

          // Waits for the dialog to close, so the next answer does not find the same dialog again.
          while(dialog.isShowing())
          {
            Thread.sleep(25L);
          }
        }
      }
      catch(final Exception exception)
      {
        // Wraps checked exceptions so the supplier can throw them; the future then completes with
        // the failure, and get rethrows it in the test.
        throw new RuntimeException(exception);
      }

      return result;
    });
  }

  private static final Function<Component, Object> choose(final File file)
  {
    return pane -> {
      ((JFileChooser)pane).setSelectedFiles(new File[] {file});
      ((JFileChooser)pane).approveSelection();
      return null;
    };
  }

  /**
   * Fills the inputs named by <code>labelsAndValues</code>, then presses OK; gives the message.
   */
  private static final Function<Component, Object> ok(final Object... labelsAndValues)
  {
    return pane -> {
      final JOptionPane optionPane = (JOptionPane)pane;
      final Object message = optionPane.getMessage();

      for(int i = 0; i < labelsAndValues.length; i += 2)
      {
        // The input panel lays out its children as label, input, label, input, so the input
        // follows its matching label.
        final Component[] components = ((InputPanel)message).getComponents();

        for(int j = 0; j < components.length; j += 2)
        {
          if(labelsAndValues[i].equals(((JLabel)components[j]).getText()))
          {
            if(components[j + 1] instanceof JComboBox)
            {
              ((JComboBox<?>)components[j + 1]).setSelectedItem(labelsAndValues[i + 1]);
            }
            else
            {
              ((JTextComponent)components[j + 1]).setText(labelsAndValues[i + 1].toString());
            }
          }
        }
      }

      // Setting the value to OK closes the dialog as the OK button would; the message is returned
      // so report text can be read.
      optionPane.setValue(JOptionPane.OK_OPTION);

      return message;
    };
  }

}
