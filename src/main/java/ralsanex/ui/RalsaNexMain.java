/*
 * Builds and runs the Swing application for viewing cell image sequences and linking each cell to
 * a cell in a later frame. main sets the look and feel and the locale, then builds a main frame on
 * the event thread. The frame's shared Context holds the state under string keys: the project, the
 * current sequence, display options, the selected cell, the active mouse Tool, per-sequence good
 * mappings and mapper weights. Menu items call the static methods here by name with that context,
 * and change listeners on keys such as project, sequence and selectedCell chain the follow-up
 * work, so setting a key is how most actions trigger one another. Automatic tracking, manual
 * remapping and the mapping data viewer all work on frame-to-frame links read through
 * Cell.getNext.
 */
package ralsanex.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import net.sourceforge.aprog.af.AFMainFrame;
import net.sourceforge.aprog.af.AFTools;
import net.sourceforge.aprog.af.AbstractAFAction;
import net.sourceforge.aprog.af.MacOSXTools;
import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.events.AtomicVariable;
import net.sourceforge.aprog.i18n.Messages;
import net.sourceforge.aprog.i18n.Translator;
import net.sourceforge.aprog.swing.SwingTools;
import net.sourceforge.aprog.tools.IllegalInstantiationException;
import net.sourceforge.aprog.tools.Tools;

import ralsanex.Cell;
import ralsanex.Feature;
import ralsanex.Frame;
import ralsanex.GreedyMapper;
import ralsanex.Mapper;
import ralsanex.Project;
import ralsanex.Sequence;
import ralsanex.RalsaNexTools;

/**
 * Static holder for the application's entry point, its menu actions and the mouse tools; it is
 * never instantiated.
 */
public final class RalsaNexMain
{

  private RalsaNexMain()
  {
    // Throwing here keeps even reflective construction from producing an instance.
    throw new IllegalInstantiationException();
  }

  /**
   * Initializes look and feel.
   */
  public static final void setupLAF()
  {
    // Screen menu bar and application name are set before any Swing component exists, because they
    // must be in place before the first frame is built.
    MacOSXTools.useScreenMenuBar();
    MacOSXTools.setApplicationName("RalsaNex");

    SwingTools.useSystemLookAndFeel();

    // Popups become heavyweight windows instead of being painted inside the frame's own layers.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
  }

  /**
   * Initializes internationalization.
   */
  public static final void setupI18N()
  {
    // Prefixing with an empty string turns an unset property into the text "null", so the test
    // never meets a null and only a configured factory whose name ends in
    // DisabledPreferencesFactory is cleared.
    if(("" + System.getProperty(PreferencesFactory.class.getName())).endsWith("DisabledPreferencesFactory"))
    {
      Tools.debugPrint("Disabling", System.getProperty("java.util.prefs.PreferencesFactory"));
      // Clearing the property lets Preferences fall back to its default factory, so the LOCALE
      // read below and the later writes use real storage.
      System.clearProperty(PreferencesFactory.class.getName());
    }

    // The message bundle base must be set before anything is translated.
    Messages.setMessagesBase(Tools.getThisPackagePath() + "Messages");

    final Preferences preferences = Preferences.userNodeForPackage(RalsaNexTools.getCurrentClass());
    final Translator t = Translator.getDefaultTranslator();
    // A stored LOCALE value written by updateLocalePreferences wins; otherwise the system's
    // language code is used.
    t.setLocale(new Locale(preferences.get("LOCALE", Locale.getDefault().getLanguage())));
  }

  /**
   * Main method.
   *
   * @param arguments Program arguments.
   */
  public static final void main(final String[] arguments)
  {
    // Look and feel and i18n are set up on the calling thread before any window is created, so the
    // first components already use them.
    setupLAF();
    setupI18N();

    SwingUtilities.invokeLater(
      new Runnable()
      {
        @Override
        public final void run()
        {
          // The frame is built and shown on the event thread; the empty project is created only
          // after the frame and its context listeners exist, so the project change reaches
          // setupProject and the title update.
          final AFMainFrame mainFrame = newMainFrame();
          mainFrame.setVisible(true);
          newProject(mainFrame.getContext());
        }
      });
  }

  /**
   * Creates a new context.
   *
   * @return A new context object.
   */
  public static final Context newContext()
  {
    // Every key the rest of this class reads is created here, so a missing key can only come from
    // code that never runs this method.
    final Context result = AFTools.newContext();

    result.set("project", null);
    result.set("sequence", null);
    result.set("channel", null);
    result.set("display.image", "yes");
    result.set("display.cells", "yes");
    result.set("display.label", "smartId");
    // The sublabel setting holds an array of field names rather than a single string;
    // displayOptions joins and splits it on spaces.
    result.set(DISPLAY_SUBLABEL, Tools.array("reliability"));
    result.set("display.predictedContours", "yes");
    result.set("cellUnderMouse", null);
    result.set("selectedCell", null);
    result.set("cellToRemap", null);
    // The active tool is kept as an atomic variable of type Tool, starting with plain selection;
    // menu radio items replace it through the context's "set".
    result.putVariable(new AtomicVariable<Tool>(Tool.class, "tool", Tool.SELECT_CELL));

    // Good mappings are keyed weakly by sequence, so a sequence that is no longer strongly
    // referenced elsewhere can drop out of this map.
    result.set("goodMappings", new WeakHashMap<Sequence, Map<Cell, Cell>>());
    // Smart ids are cached per cell and rebuilt in full by updateSmartIds.
    result.set("smartIds", new WeakHashMap<Cell, String>());

    // changeCount is a long counter; segmentAndTrack increments it and the mapping data viewer
    // listens to it to refresh its table.
    result.set("changeCount", 0L);

    result.set("mapper.weights", new double[] {0.6029757992908794, 0.9233098148952181, 0.7812795476470743, 0.017751952997410503, 0.13936957722523857, 0.08419220487464552, 0.4973481656054033, 0.00031466119072794184});
    result.set("mapper.weights", new double[] {0.7934598220734528, 0.7886784883747515, 0.8736516495902074, 0.01821161771621327, 0.25362790266895474, 0.21556760373761863, 0.6739417893919943, 0.0005669347906244687});
    result.set("mapper.weights", new double[] {0.7757324577290117, 0.599683237788143, 0.7130881642512829, 0.033094175493378564, 0.2832443859955338, 0.01717195836354568, 0.20375895486192774, 0.0005589766723016113});
    result.set("mapper.weights", new double[] {0.3283325381194878, 0.7421261946057514, 0.9199662489931507, 0.017783391394130543, 0.3043302683035112, 0.4320573566907364, 0.4174641707789253, 0.0008134781565292561});
    result.set("mapper.weights", new double[] {0.17645459861203994, 0.6094170117762345, 0.8895211277743607, 0.08208259570508292, 0.06156806932604819, 0.15463215718667722, 0.49203609991483055, 0.00047111970003889305});
    result.set("mapper.weights", new double[] {0.6802044439278007, 0.788233447641502, 0.7269704112367341, 0.04027364386061585, 0.19820109222165994, 0.000569409004264597});
    result.set("mapper.weights", new double[] {0.2456014375852913, 0.267678648846056, 0.8345695584273161, 0.003675008468260881});

    // Constructing the action registers it in the context under "actions.quit", which the quit
    // menu item built in addMenus looks up.
    new AbstractAFAction(result, "actions.quit")
    {
      @Override
      public final void perform()
      {
        // The main frame is read from the context at quit time rather than captured, since it does
        // not exist yet when this action is made.
        final Window mainFrame = (Window)result.get("mainFrame");
        mainFrame.dispose();

        Tools.debugPrint("Bye!");
      }
    };

    return result;
  }

  /**
   * Creates a new main frame.
   *
   * @return A new main frame object.
   */
  public static final AFMainFrame newMainFrame()
  {
    // The frame owns the context made by newContext, and every later component and listener is
    // wired to that same context.
    final AFMainFrame result = AFMainFrame.newMainFrame(newContext());
    final Context context = result.getContext();

    final JLabel statusBar = new JLabel(" ");
    context.set("statusBar", statusBar);

    // The viewer is built from the context; the methods here read it back under "sequenceViewer".
    result.add(new SequenceViewer(context), BorderLayout.CENTER);
    result.add(statusBar, BorderLayout.SOUTH);

    addMenus(result);
    // Listener order matters on a project change: setupProject runs before the title update, and
    // setupProject itself sets "sequence", which fires sequenceChanged and another title update.
    RalsaNexTools.onChange(context, "project", RalsaNexMain.class, "setupProject", context);
    RalsaNexTools.onChange(context, "sequence", RalsaNexMain.class, "sequenceChanged", context);
    RalsaNexTools.onChange(context, "project", RalsaNexMain.class, "updateMainFrameTitle", context);
    RalsaNexTools.onChange(context, "sequence", RalsaNexMain.class, "updateMainFrameTitle", context);
    // Locale changes refresh the translated parts of the title and persist the new locale.
    RalsaNexTools.onLocaleChange(RalsaNexMain.class, "updateMainFrameTitle", context);
    RalsaNexTools.onLocaleChange(RalsaNexMain.class, "updateLocalePreferences");
    // Every change of the selected cell passes through selectedCellChanged, which is where manual
    // remapping happens for the mapping tools.
    RalsaNexTools.onChange(context, "selectedCell", RalsaNexMain.class, "selectedCellChanged", context);

    return SwingTools.packAndCenter(result);
  }

  /**
   * Adds the menus.
   *
   * @param mainFrame The main frame of the context where the menus are added.
   */
  static public final void addMenus(final AFMainFrame mainFrame)
  {
    final Context context = mainFrame.getContext();

    final JMenuBar menuBar = new JMenuBar();
    final JMenuItem aboutItem = AFTools.newAboutItem(context);
    final JMenuItem preferencesItem = AFTools.newPreferencesItem(context);
    final JMenuItem quitItem = AFTools.newQuitItem(context);

    // The application menu (about, preferences, quit) is added to the bar only when the Mac screen
    // menu bar is not in use.
    if(!MacOSXTools.MAC_OS_X || !MacOSXTools.getUseScreenMenuBar())
    {
      menuBar.add(SwingTools.I18N.menu("APPLICATION", aboutItem, null, preferencesItem, null, quitItem));
    }

    // Each item names a static method of this class that is invoked with the given context when
    // chosen; META stands for the platform's menu shortcut modifier.
    menuBar.add(
      SwingTools.I18N.menu(
        "Project",
          SwingTools.I18N.item(
            "New...",
            KeyStroke.getKeyStroke(SwingTools.META + " N"),
            RalsaNexMain.class,
            "newProject",
            context),
          SwingTools.I18N.item(
            "Open...",
            KeyStroke.getKeyStroke(SwingTools.META + " O"),
            RalsaNexMain.class,
            "openProject",
            context),
          SwingTools.I18N.item(
            "Save...",
            KeyStroke.getKeyStroke(SwingTools.META + " S"),
            RalsaNexMain.class,
            "saveProject",
            context),
          SwingTools.I18N.item(
            "Rename...",
            RalsaNexMain.class,
            "renameProject",
            context)));

    menuBar.add(
      SwingTools.I18N.menu(
        "Sequence",
          SwingTools.I18N.item(
            "Add...",
            RalsaNexMain.class,
            "addSequence",
            context),
          SwingTools.I18N.item(
            "Select...",
            RalsaNexMain.class,
            "selectSequence",
            context),
          SwingTools.I18N.item(
            "Rename...",
            RalsaNexMain.class,
            "renameSequence",
            context),
          SwingTools.I18N.item(
            "Remove",
            RalsaNexMain.class,
            "removeSequence",
            context),
          null,
          SwingTools.I18N.menu(
            "Processing",
            SwingTools.I18N.item(
              "Clear mapping",
              RalsaNexMain.class,
              "clearMapping",
              context),
            SwingTools.I18N.item(
              "Segment and Track...",
              RalsaNexMain.class,
              "segmentAndTrack",
              context)),
          null,
          SwingTools.I18N.item(
            "Define good mapping",
            RalsaNexMain.class,
            "defineGoodMapping",
            context),
          SwingTools.I18N.item(
            "Apply good mapping",
            RalsaNexMain.class,
            "applyGoodMapping",
            context),
          SwingTools.I18N.item(
            "Export collinearities",
            RalsaNexMain.class,
            "exportCollinearities",
            context)));

    // The tool items share this radio group, so at most one tool shows as checked; choosing one
    // calls the context's set with the "tool" key and that Tool value.
    final RadioMenuItems tools = new RadioMenuItems();

    menuBar.add(
      SwingTools.I18N.menu(
        "Cell",
          tools.item(
            "Select",
            context,
            "set",
            "tool",
            Tool.SELECT_CELL),
          tools.item(
            "Map multiple",
            context,
            "set",
            "tool",
            Tool.MAP_CELL_ONCE),
          tools.item(
            "Map one",
            context,
            "set",
            "tool",
            Tool.MAP_CELL_REPEATEDLY),
          null,
          tools.item(
            "Add",
            context,
            "set",
            "tool",
            Tool.ADD_CELL),
          SwingTools.I18N.item(
            "Remove",
            KeyStroke.getKeyStroke("DELETE"),
            RalsaNexMain.class,
            "removeSelectedCell",
            context)));

    // The two error items call the same method and differ only in direction, 1 for forward and -1
    // for backward.
    menuBar.add(
      SwingTools.I18N.menu(
        "Display",
          SwingTools.I18N.item(
            "Options...",
            RalsaNexMain.class,
            "displayOptions",
            context),
          null,
          SwingTools.I18N.item(
            "Next error",
            KeyStroke.getKeyStroke(SwingTools.META + " E"),
            RalsaNexMain.class,
            "gotoNextError",
            context,
            1),
          SwingTools.I18N.item(
            "Previous error",
            KeyStroke.getKeyStroke(SwingTools.META + " shift E"),
            RalsaNexMain.class,
            "gotoNextError",
            context,
            -1),
          null,
          SwingTools.I18N.item(
            "Mapping data viewer",
            KeyStroke.getKeyStroke(SwingTools.META + " D"),
            RalsaNexMain.class,
            "showMappingDataViewer",
            context)));

    // The bar is installed only after all menus are added.
    mainFrame.setJMenuBar(menuBar);
  }

  /**
   * Exports collinearities.
   * @param context Context.
   */
  public static final void exportCollinearities(final Context context)
  {
    // The good arrays are stored by defineGoodMapping, and each array is read at every frame
    // index, so all four must hold at least one value per frame.
    final double[] goodCollinearities = (double[])context.get("goodCollinearities");
    final double[] goodAngleCollinearities =  (double[])context.get("goodAngleCollinearities");
    final Sequence sequence = (Sequence)context.get("sequence");
    final double[] collinearities = RalsaNexTools.computeCollinearities(sequence.getFrames());
    final double[] angleCollinearities = RalsaNexTools.computeAngleCollinearities(sequence.getFrames());

    // The output is closed even when a line fails.
    try(final PrintStream output = new PrintStream("collinearities.txt"))
    {
      output.println("frame goodCollinearity goodAngleCollinearity collinearity angleCollinearity");
      for(int i = 0; i < sequence.getFrames().size(); ++i)
      {
        // One line per frame in space-separated columns, e.g. "3 0.91 0.88 0.95 0.90" for frame
        // index 3.
        output.println(i + " " + goodCollinearities[i] + " " + goodAngleCollinearities[i] + " " + collinearities[i] + " " + angleCollinearities[i]);
      }
    }
    catch(final FileNotFoundException exception)
    {
      exception.printStackTrace();
      JOptionPane.showMessageDialog(
        null,
        exception.getMessage(),
        Messages.translate("Export collinearities"),
        JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Extracts cell ids.
   * @param cells The cells.
   * @return The cell ids.
   */
  public static final String[] getCellIds(final List<Cell> cells)
  {
    // The ids keep the order of the given list, so index i in the result names cells.get(i).
    final String[] result = new String[cells.size()];

    for(int i = 0; i < result.length; ++i)
    {
      result[i] = "" + cells.get(i).getId();
    }

    return result;
  }

  /**
   * Shows/updates the mapping data viewer.
   * @param context Context.
   */
  public static final void showMappingDataViewer(final Context context)
  {
    // Opens a new dialog on each call; every opened viewer keeps its own listeners.
    final AFMainFrame mainFrame = (AFMainFrame)context.get("mainFrame");
    final SequenceViewer sequenceViewer = (SequenceViewer)context.get("sequenceViewer");
    final SequenceViewer.FrameSelector frameSelector = sequenceViewer.getFrameSelector();

    final JPanel viewerPanel = new JPanel(new BorderLayout());
    // The selector lists the mapper's distance names plus a trailing "Cost" entry; "Cost" has no
    // matching distance, which makes updateTable fall back to the full association cost.
    final JComboBox selector = new JComboBox(Tools.append(newMapper(context).getDistances().keySet().toArray(), "Cost"));
    final JTable table = new JTable();

    viewerPanel.add(selector, BorderLayout.NORTH);
    viewerPanel.add(SwingTools.scrollable(table), BorderLayout.CENTER);

    selector.addItemListener(
      new ItemListener()
      {
        @Override
        public final void itemStateChanged(final ItemEvent event)
        {
          updateTable(context, selector, table);
        }
      });

    // The listener's instance initializer fills the table once as soon as it is created, before
    // any scrollbar event happens.
    frameSelector.addAdjustmentListener(
      new AdjustmentListener()
      {
        {
          updateTable(context, selector, table);
        }

        @Override
        public final void adjustmentValueChanged(final AdjustmentEvent event)
        {
          // Events fired while the frame scrollbar is still being dragged are skipped; the table
          // is rebuilt only once the value settles.
          if(event.getValueIsAdjusting())
          {
            return;
          }

          updateTable(context, selector, table);
        }
      });

    table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getSelectionModel().addListSelectionListener(
      new ListSelectionListener()
      {
        @Override
        public final void valueChanged(final ListSelectionEvent event)
        {
          if(!event.getValueIsAdjusting())
          {
            final Sequence sequence = (Sequence)context.get("sequence");
            // Row numbers map straight to cell indices because updateTable builds one row per cell
            // in frame.getCells() order.
            final Frame frame = sequence.getFrames().get(frameSelector.getFrameIndex());
            final int cellIndexInFrame = table.getSelectedRow();
            // Clearing the row selection gives a negative row and sets the selected cell to null.
            context.set("selectedCell", cellIndexInFrame < 0 ? null : frame.getCells().get(cellIndexInFrame));
            repaintSequenceViewer(context);
          }
        }
      });

    // Both registrations are made per opened viewer, so the table follows later selection changes
    // and tracking runs.
    RalsaNexTools.onChange(context, "selectedCell", RalsaNexMain.class, "selectSelectedCellRow", context, table);
    RalsaNexTools.onChange(context, "changeCount", RalsaNexMain.class, "updateTable", context, selector, table);

    final JDialog frame = Messages.translate(new JDialog(mainFrame, "Mapping data viewer"));
    frame.add(viewerPanel);
    SwingTools.packAndCenter(frame).setVisible(true);
  }

  /**
   * Selects the row of the selected cell in the mapping data table.
   * @param context Application context.
   * @param table Mapping data table.
   */
  public static final void selectSelectedCellRow(final Context context, final JTable table)
  {
    final Cell cell = (Cell)context.get("selectedCell");
    final SequenceViewer sequenceViewer = (SequenceViewer)context.get("sequenceViewer");
    final int currentFrameIndex = sequenceViewer.getFrameSelector().getFrameIndex();

    // A row is selected only when the selected cell belongs to the frame the table currently
    // shows; otherwise the table has no matching row.
    if(cell != null && currentFrameIndex == cell.getFrame().getIndex())
    {
      // In single-selection mode Swing keeps only the second index, so this selects just the row
      // at the cell's index in its frame.
      table.getSelectionModel().setSelectionInterval(0, cell.getIndexInFrame());
    }
    else
    {
      table.clearSelection();
    }

    repaintSequenceViewer(context);
  }

  /**
   * Updates mapping data table.
   * @param context Application context.
   * @param selector Mapping data combo box.
   * @param table Mapping data table.
   */
  public static final void updateTable(final Context context, final JComboBox selector, final JTable table)
  {
    // The body below runs only when the helper returns null; a non-null result ends this call at
    // once.
    if(RalsaNexTools.startInNewThreadIfEDT(RalsaNexTools.getCurrentClass(), RalsaNexTools.getCurrentMethodName(), context, selector, table) != null)
    {
      return;
    }

    final Sequence sequence = (Sequence)context.get("sequence");
    final SequenceViewer sequenceViewer = (SequenceViewer)context.get("sequenceViewer");
    final int frameIndex = sequenceViewer.getFrameSelector().getFrameIndex();

    // Frame pairs are compared with the next frame, so the last frame, or an empty sequence where
    // size minus one is -1, has nothing to show and the table is left as it was.
    if(sequence == null || frameIndex >= sequence.getFrames().size() - 1)
    {
      return;
    }

    // Features are initialized before any distance or cost is computed, since those read cell
    // features.
    RalsaNexTools.initializeFeatures(sequence);

    final Mapper mapper = newMapper(context);
    final Frame frame = sequence.getFrames().get(frameIndex);
    final Frame nextFrame = sequence.getFrames().get(frameIndex + 1);
    final Object[][] data;
    final Object[] columnNames;

    // When either frame has no cells the table becomes empty with no column names.
    if(frame.getCells().isEmpty() || nextFrame.getCells().isEmpty())
    {
      data = new Object[0][];
      columnNames = null;
    }
    else
    {
      // One row per cell of the current frame and one column per cell of the next frame, plus a
      // first column for the row's cell id.
      data = new Object[frame.getCells().size()][nextFrame.getCells().size() + 1];
      columnNames = Tools.append(Tools.array(""), getCellIds(nextFrame.getCells()));

      // The lookup returns null for the appended "Cost" entry, which selects the association cost
      // below.
      final Feature.Distance<Cell> distance = mapper.getDistances().get(selector.getSelectedItem());

      for(int i = 0; i < frame.getCells().size(); ++i)
      {
        final Cell cell1 = frame.getCells().get(i);
        data[i][0] = cell1.getId();

        for(int j = 0; j < nextFrame.getCells().size(); ++j)
        {
          final Cell cell2 = nextFrame.getCells().get(j);
          // Values use two-digit scientific notation, e.g. 1234.5 becomes "1.23E+03".
          data[i][j + 1] = String.format(
            "%.2E",
            distance != null ? distance.computeDistance(cell1, cell2) : mapper.new Association(cell1, cell2).getCost());
        }
      }
    }

    // The new data is pushed into the table model on the event thread.
    SwingUtilities.invokeLater(
      new Runnable()
      {
        @Override
        public final void run()
        {
          ((DefaultTableModel)table.getModel()).setDataVector(data, columnNames);
          // Marks the table for a fresh layout now that its columns may have changed.
          table.invalidate();
        }
      });
  }

  /**
   * Removes selected cell.
   * @param context Context.
   */
  public static final void removeSelectedCell(final Context context)
  {
    // Nothing happens when no cell is selected.
    final Cell cell = (Cell)context.get("selectedCell");

    if(cell != null)
    {
      // Smart ids are rebuilt after the removal because the removed cell may have been a root that
      // held one.
      cell.getFrame().removeCell(cell);
      updateSmartIds(context);
      repaintSequenceViewer(context);
    }
  }

  /**
   * Repaints {@link SequenceViewer}.
   * @param context Application context.
   */
  public static final void repaintSequenceViewer(final Context context)
  {
    final SequenceViewer sequenceViewer = (SequenceViewer)context.get("sequenceViewer");
    sequenceViewer.repaint();
  }

  /**
   * Update smart cell ids.
   * @param context Context.
   */
  public static final void updateSmartIds(final Context context)
  {
    // Nothing is done without a current sequence, leaving the old ids in place.
    final Sequence sequence = (Sequence)context.get("sequence");

    if(sequence != null)
    {
      final Map<Cell, String> smartIds = (Map<Cell, String>)context.get("smartIds");

      // The whole map is rebuilt, so cells that are no longer roots lose their ids.
      smartIds.clear();

      for(final Cell cell: sequence.getCells())
      {
        // Only cells with no previous cell, the roots of tracks, get an id; ids are numbered in
        // the order sequence.getCells() returns them.
        if(cell.getPrevious() == null)
        {
          // Ids count from 1 in upper-case base 36: the first root gets "1", the tenth "A" and the
          // thirty-sixth "10".
          smartIds.put(cell, Integer.toString(smartIds.size() + 1, 36).toUpperCase());
        }
      }
    }
  }

  /**
   * Goes to the frame with the bad mapping.
   * @param context Context.
   * @param direction 1 for next error, -1 for previous error.
   */
  public static final void gotoNextError(
    final Context context,
    final int direction)
  {
    final Map<Sequence, Map<Cell, Cell>> goodMappings = (Map<Sequence, Map<Cell, Cell>>)context.get("goodMappings");
    final Sequence sequence = (Sequence)context.get("sequence");
    final Map<Cell, Cell> goodMapping = goodMappings.get(sequence);

    // Without a good mapping for the current sequence there is nothing to compare and the frame
    // stays where it is.
    if(goodMapping != null)
    {
      final SequenceViewer sequenceViewer = (SequenceViewer)context.get("sequenceViewer");
      final int currentFrameIndex = sequenceViewer.getFrameSelector().getFrameIndex();

      // The search starts one frame away from the current one in the given direction and stops at
      // either end of the sequence.
      for(int i = currentFrameIndex + direction;
          i >= 0 && i < sequence.getFrames().size();
          i += direction)
      {
        for(final Cell cell : sequence.getFrames().get(i).getCells())
        {
          // Links are compared by identity; a cell missing from the good mapping counts as
          // expecting no next cell. The first frame holding any difference becomes current, and if
          // none is found the frame does not change.
          if(cell.getNext() != goodMapping.get(cell))
          {
            sequenceViewer.getFrameSelector().setFrameIndex(i);
            return;
          }
        }
      }
    }
  }

  /**
   * Defines a good mapping to be compared with future mappings.
   * @param context Context.
   */
  public static final void defineGoodMapping(final Context context)
  {
    final Sequence sequence = (Sequence)context.get("sequence");

    if(sequence != null)
    {
      final Map<Sequence, Map<Cell, Cell>> goodMappings =
        (Map<Sequence, Map<Cell, Cell>>)context.get("goodMappings");

      // The snapshot of the current links becomes the reference for this sequence, replacing any
      // earlier one; the collinearity arrays saved beside it feed exportCollinearities.
      goodMappings.put(sequence, RalsaNexTools.extractMapping(sequence));
      context.set("goodCollinearities", RalsaNexTools.computeCollinearities(sequence.getFrames()));
      context.set("goodAngleCollinearities", RalsaNexTools.computeAngleCollinearities(sequence.getFrames()));
    }
  }

  /**
   * Applies the good mapping.
   * @param context Context.
   */
  public static final void applyGoodMapping(final Context context)
  {
    final Map<Sequence, Map<Cell, Cell>> goodMappings =
      (Map<Sequence, Map<Cell, Cell>>)context.get("goodMappings");

    final Sequence sequence = (Sequence)context.get("sequence");
    final Map<Cell, Cell> goodMapping = goodMappings.get(sequence);

    if(goodMapping != null)
    {
      // Every cell gets its link from the snapshot, so a cell absent from it ends with no next
      // cell; reliability is reset to NaN for each cell.
      for(final Cell cell : sequence.getCells())
      {
        cell.setNext(goodMapping.get(cell));
        cell.setMappingReliability(Double.NaN);
      }

      // Smart ids depend on which cells have a previous cell, so they are rebuilt after the links
      // change.
      updateSmartIds(context);
      repaintSequenceViewer(context);
    }
  }

  /**
   * Handles manual remapping when the selected cell changes.
   * @param context Context.
   */
  public static final void selectedCellChanged(final Context context)
  {
    final Tool tool = (Tool)context.get("tool");
    final Cell cellToRemap = (Cell)context.get("cellToRemap");
    final Cell selectedCell = (Cell)context.get("selectedCell");
    final SequenceViewer sequenceViewer = (SequenceViewer)context.get("sequenceViewer");

    Tools.debugPrint(context.get("selectedCell"));

    // With the select tool a selection is only a selection and no link changes.
    if(Tool.SELECT_CELL.equals(tool))
    {
      // Do nothing
    }
    else if(cellToRemap != null)
    {
      // A second click must land on a later frame than the waiting cell; clicking the same or an
      // earlier frame shows an error and keeps the waiting cell for another try.
      if(selectedCell != null && selectedCell.getFrame().getIndex() <= cellToRemap.getFrame().getIndex())
      {
        JOptionPane.showMessageDialog(
          null,
          Messages.translate("Mapping must be to a subsequent frame"),
          Messages.translate("Mapping error"),
          JOptionPane.ERROR_MESSAGE);
      }
      else
      {
        // A null selection, such as a click on empty space, sets the waiting cell's next link to
        // null.
        cellToRemap.setNext(selectedCell);
        context.set("cellToRemap", null);
        updateSmartIds(context);

        // MAP_CELL_ONCE returns to the source cell's frame; any other mapping tool moves to the
        // frame after the target, e.g. a target in frame 4 shows frame 5.
        if(Tool.MAP_CELL_ONCE.equals(tool))
        {
          sequenceViewer.getFrameSelector().setFrameIndex(cellToRemap.getFrame().getIndex());
        }
        else if(selectedCell != null)
        {
          sequenceViewer.getFrameSelector().setFrameIndex(selectedCell.getFrame().getIndex() + 1);
        }
      }
    }
    else
    {
      // First click of a mapping: the selected cell starts waiting for its target and the view
      // moves one frame ahead, where the target is expected.
      context.set("cellToRemap", selectedCell);

      if(selectedCell != null)
      {
        sequenceViewer.getFrameSelector().setFrameIndex(selectedCell.getFrame().getIndex() + 1);
      }
    }
  }

  /**
   * Saves the current locale in the user preferences.
   */
  public static final void updateLocalePreferences()
  {
    final Preferences preferences = Preferences.userNodeForPackage(RalsaNexTools.getCurrentClass());
    // Stored as the locale's text form, which setupI18N reads back under the same LOCALE key.
    preferences.put("LOCALE", Translator.getDefaultTranslator().getLocale().toString());
  }

  /**
   * Prepares tracking for a new sequence.
   * @param context Context.
   */
  public static final void sequenceChanged(final Context context)
  {
    // Smart ids are rebuilt for the new sequence before the viewer updates, so labels drawn during
    // the update use the new ids.
    updateSmartIds(context);

    final SequenceViewer sequenceViewer = (SequenceViewer)context.get("sequenceViewer");
    sequenceViewer.update();
  }

  /**
   * Keeps the current sequence and the title in step with the project it listens to.
   */
  private static final class ProjectListener implements Project.Listener
  {
    private final Context context;

    ProjectListener(final Context context)
    {
      this.context = context;
    }

    @Override
    public final void sequenceRemoved(final Project.SequenceRemovedEvent event)
    {
      // After a removal the first remaining sequence in the project's map order becomes current,
      // or none when the project is empty.
      final Collection<Sequence> sequences = ((Project)event.getSource()).getSequences().values();
      context.set("sequence", sequences.isEmpty() ? null : sequences.iterator().next());
    }

    @Override
    public final void sequenceAdded(final Project.SequenceAddedEvent event)
    {
      final Sequence sequence = event.getSequence();
      // A sequence added after setup gets its rename listener here and becomes current at once.
      sequence.addListener(new SequenceListener(context));
      context.set("sequence", sequence);
    }

    @Override
    public final void idChanged(final Project.IdChangedEvent event)
    {
      updateMainFrameTitle(context);
    }
  }

  /**
   * Ensures project listeners are set and selects the first sequence.
   * @param context Context.
   */
  public static final void setupProject(final Context context)
  {
    // The body below runs only when the helper returns null; a non-null result ends this call at
    // once.
    if(RalsaNexTools.startInNewThreadIfEDT(RalsaNexTools.getCurrentClass(), RalsaNexTools.getCurrentMethodName(), context) != null)
    {
      return;
    }

    final Project project = (Project)context.get("project");
    // A new listener is added each time a project is set; the project in the context must not be
    // null here.
    project.addListener(new ProjectListener(context));
    // Sequences read from a file came before the project listener, so they get their title
    // listener here.
    for(final Sequence sequence : project.getSequences().values())
    {
      sequence.addListener(new SequenceListener(context));
    }
    // The first sequence in the project's map order becomes current, or null for an empty project;
    // this fires sequenceChanged and the title update.
    context.set(
      "sequence",
      project.getSequences().isEmpty() ? null : project.getSequences().values().iterator().next());
    final SequenceViewer sequenceViewer = (SequenceViewer)context.get("sequenceViewer");
    sequenceViewer.autoResize();
  }

  /**
   * Refreshes the main frame title when the sequence it is attached to is renamed.
   */
  private static final class SequenceListener implements Sequence.Listener
  {
    private final Context context;

    SequenceListener(final Context context)
    {
      this.context = context;
    }

    @Override
    public final void idChanged(final Sequence.IdChangedEvent event)
    {
      updateMainFrameTitle(context);
    }
  }

  /**
   * Updates main frame's title according to current project and sequence names.
   * @param context Context
   */
  public static final void updateMainFrameTitle(final Context context)
  {
    final AFMainFrame mainFrame = (AFMainFrame)context.get("mainFrame");
    final Project project = (Project)context.get("project");
    final Sequence sequence = (Sequence)context.get("sequence");
    final StringBuilder titleBuilder = new StringBuilder();
    // Each part is shown in brackets, with translated placeholders for missing parts, e.g.
    // "[proj1][no sequence]".
    titleBuilder.append('[').append(project != null ? project.getId() : Messages.translate("no project")).append(']');
    titleBuilder.append('[').append(sequence != null ? sequence.getId() : Messages.translate("no sequence")).append(']');
    mainFrame.setTitle(titleBuilder.toString());
  }

  /**
   * Creates a new project.
   * @param context Context
   */
  public static final void newProject(final Context context)
  {
    // The body below runs only when the helper returns null; a non-null result ends this call at
    // once.
    if(RalsaNexTools.startInNewThreadIfEDT(RalsaNexTools.getCurrentClass(), RalsaNexTools.getCurrentMethodName(), context) != null)
    {
      return;
    }

    final Project project = new Project();
    // Setting the key fires setupProject and the title update registered in newMainFrame.
    context.set("project", project);
  }

  /**
   * Opens an existing project.
   * @param context Context.
   */
  public static final void openProject(final Context context)
  {
    // The body below runs only when the helper returns null; a non-null result ends this call at
    // once.
    if(RalsaNexTools.startInNewThreadIfEDT(RalsaNexTools.getCurrentClass(), RalsaNexTools.getCurrentMethodName(), context) != null)
    {
      return;
    }

    final Preferences preferences = Preferences.userNodeForPackage(RalsaNexMain.class);
    final JFileChooser fileChooser = new JFileChooser(preferences.get("LAST_DIRECTORY", ""));

    // The last directory used is remembered in user preferences and offered again by later open,
    // save and add dialogs.
    if(fileChooser.showOpenDialog(fileChooser) == JFileChooser.APPROVE_OPTION)
    {
      preferences.put("LAST_DIRECTORY", fileChooser.getCurrentDirectory().toString());

      final Project project = new Project();
      final File xmlFile = fileChooser.getSelectedFile();
      // The project id is taken from the chosen file's name; sequences are imported before the
      // project is put in the context, so setupProject sees them all at once.
      project.setId(RalsaNexTools.removeExtension(xmlFile.getName()));
      RalsaNexTools.importSequences(project, xmlFile);
      context.set("project", project);
    }
  }

  /**
   * Saves the current project as an XML file in a user-specified directory.
   * @param context Context.
   */
  public static final void saveProject(final Context context)
  {
    // The body below runs only when the helper returns null; a non-null result ends this call at
    // once.
    if(RalsaNexTools.startInNewThreadIfEDT(RalsaNexTools.getCurrentClass(), RalsaNexTools.getCurrentMethodName(), context) != null)
    {
      return;
    }

    final Preferences preferences = Preferences.userNodeForPackage(RalsaNexMain.class);
    final JFileChooser fileChooser = new JFileChooser(preferences.get("LAST_DIRECTORY", ""));
    final Project project = (Project)context.get("project");
    // The dialog suggests the project id with an ".xml" suffix as the file name.
    fileChooser.setSelectedFile(new File(project.getId() + ".xml"));

    if(fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
    {
      preferences.put("LAST_DIRECTORY", fileChooser.getCurrentDirectory().toString());

      try
      {
        RalsaNexTools.save(project, new PrintStream(fileChooser.getSelectedFile()));
      }
      catch(final FileNotFoundException exception)
      {
        // A file that cannot be opened is only logged as a warning; no dialog is shown.
        Tools.getLoggerForThisMethod().log(
          Level.WARNING,
          "Project " + project.getId() + " was not saved properly",
          exception);
      }
    }
  }

  /**
   * Renames the current project.
   * @param context Context.
   */
  public static final void renameProject(final Context context)
  {
    final Project project = (Project)context.get("project");
    final InputPanel inputPanel = new InputPanel();

    inputPanel.addTextInput("Name", project.getId());

    // The id changes only when the dialog is confirmed.
    if(inputPanel.showOptionDialog("Rename project") == JOptionPane.OK_OPTION)
    {
      project.setId(inputPanel.get("Name").toString());
    }
  }

  /**
   * Selects the current sequence in the current project.
   * @param context Context.
   */
  public static final void selectSequence(final Context context)
  {
    final Project project = (Project)context.get("project");
    final Object[] sequenceIds = project.getSequences().keySet().toArray();

    // With no sequences in the project no dialog is shown.
    if(sequenceIds.length > 0)
    {
      final InputPanel inputPanel = new InputPanel();
      final Sequence sequence = (Sequence)context.get("sequence");

      // The current sequence's id is preselected; with no current sequence the first id is.
      inputPanel.addChoice(
        "Name",
        sequence == null ? 0 : Arrays.asList(sequenceIds).indexOf(sequence.getId()),
        sequenceIds);

      if(inputPanel.showOptionDialog("Select sequence") == JOptionPane.OK_OPTION)
      {
        // The chosen entry is an id used to look the sequence up in the project; setting it fires
        // sequenceChanged and the title update.
        context.set("sequence", project.getSequences().get(inputPanel.get("Name")));
      }
    }
  }

  /**
   * Renames the current sequence.
   * @param context Context.
   */
  public static final void renameSequence(final Context context)
  {
    final Sequence sequence = (Sequence)context.get("sequence");

    if(sequence != null)
    {
      final InputPanel inputPanel = new InputPanel();

      inputPanel.addTextInput("Name", sequence.getId());

      if(inputPanel.showOptionDialog("Rename sequence") == JOptionPane.OK_OPTION)
      {
        sequence.setId(inputPanel.get("Name").toString());
      }
    }
  }

  /**
   * Removes sequence from project.
   * @param context Context.
   */
  public static final void removeSequence(final Context context)
  {
    final Sequence sequence = (Sequence)context.get("sequence");

    // JOptionPane's YES_OPTION and OK_OPTION share the value 0, so answering Yes confirms the
    // removal.
    if(sequence != null &&
       JOptionPane.showConfirmDialog(null, Messages.translate("Remove sequence?")) ==
       JOptionPane.OK_OPTION)
    {
      // The project's renameSequence is called with a null new id to take the sequence out.
      sequence.getProject().renameSequence(sequence.getId(), null);
    }
  }

  /**
   * Resets the current mapping.
   * @param context Context.
   */
  public static final void clearMapping(final Context context)
  {
    final Sequence sequence = (Sequence)context.get("sequence");

    // Without a current sequence nothing is cleared.
    if(sequence == null)
    {
      return;
    }

    // After the links are reset, smart ids are rebuilt and the viewer repainted so labels match
    // the cleared mapping.
    RalsaNexTools.clearMapping(sequence.getCells());
    updateSmartIds(context);
    repaintSequenceViewer(context);
  }

  /**
   * Interactively configure the mapper.
   * @param mapper Mapper.
   * @return <code>true</code> if configuration is completed.
   */
  public static final boolean guiConfigure(final Mapper mapper)
  {
    final InputPanel inputPanel = new InputPanel();

    // One text field per distance, labeled with its name plus a newline; that same label is needed
    // to read the value back below.
    for(final Map.Entry<String, Feature.Distance<Cell>> entry : mapper.getDistances().entrySet())
    {
      inputPanel.addTextInput(entry.getKey() + "\n", entry.getValue().getWeight() + "");
    }

    inputPanel.addTextInput("Cost threshold", mapper.getCostThreshold() + "");

    // Weights and threshold change only on OK; a cancel returns false and leaves the mapper as it
    // was. A field that is not a number makes parseDouble throw.
    if(inputPanel.showOptionDialog("Mapper weights") == JOptionPane.OK_OPTION)
    {
      for(final Map.Entry<String, Feature.Distance<Cell>> entry : mapper.getDistances().entrySet())
      {
         entry.getValue().setWeight(
           Double.parseDouble(inputPanel.get(entry.getKey() + "\n").toString()));
      }

      mapper.setCostThreshold(
        Double.parseDouble(inputPanel.get("Cost threshold").toString()));

      return true;
    }

    return false;
  }

  /**
   * Automatically segments cells and track them.
   * @param context Context.
   */
  public static final void segmentAndTrack(final Context context)
  {
    // The body below runs only when the helper returns null; a non-null result ends this call at
    // once.
    if(RalsaNexTools.startInNewThreadIfEDT(RalsaNexTools.getCurrentClass(), RalsaNexTools.getCurrentMethodName(), context) != null)
    {
      return;
    }

    final Sequence sequence = (Sequence)context.get("sequence");

    if(sequence == null)
    {
      return;
    }

    final List<Cell> cells = sequence.getCells();
    final List<Frame> frames = sequence.getFrames();

    final Mapper mapper = newMapper(context);

    // Tracking runs only when the weights dialog is confirmed.
    if(guiConfigure(mapper))
    {
      // A copy of the accepted weights goes into the context, so later calls to newMapper start
      // from them.
      context.set("mapper.weights", mapper.getDistanceWeightsAndThreshold().clone());
      // The reported time covers feature setup, clearing the old links and tracking, but not the
      // dialog.
      final long t0 = System.currentTimeMillis();

      RalsaNexTools.initializeFeatures(sequence);
      RalsaNexTools.clearMapping(cells);
      // Old links are cleared first so tracking starts from unlinked cells.
      RalsaNexTools.trackCells(frames, mapper);

      final long t = System.currentTimeMillis() - t0;
      final StringBuilder message = new StringBuilder();
      message.append(
        Messages.translate("Mapping completed in") + " " + t + " ms");

      final Map<Sequence, Map<Cell, Cell>> goodMappings = (Map<Sequence, Map<Cell, Cell>>)context.get("goodMappings");
      final Map<Cell, Cell> goodMapping = goodMappings.get(sequence);

      // When a good mapping exists for this sequence the message also reports how far the new
      // links differ from it.
      if(goodMapping != null)
      {
        final int[] errors = countMappingErrors(sequence, goodMapping);
        message.
          append('\n').append(Messages.translate("Total error count: ")).append(errors[0]).
          append('\n').append(Messages.translate("Maximum error count per frame: ")).append(errors[1]);
      }

      JOptionPane.showMessageDialog(null, message);
      // Raising the change counter fires the mapping data viewer's table refresh.
      context.set("changeCount", 1L + (Long)context.get("changeCount"));
      updateSmartIds(context);
      repaintSequenceViewer(context);
    }
  }

  /**
   * Computes error count.
   * @param sequence The sequence.
   * @param goodMapping True mapping.
   * @return Sequence error count, maximum frame error count.
   */
  public static final int[] countMappingErrors(
    final Sequence sequence,
    final Map<Cell, Cell> goodMapping)
  {
    // Slot 0 holds the total number of differing links and slot 1 the largest count found in any
    // single frame.
    final int[] result = new int[2];

    for(final Frame frame : sequence.getFrames())
    {
      int errorsInFrame = 0;

      for(final Cell cell : frame.getCells())
      {
        // Links are compared by identity, and a cell absent from the good mapping counts as
        // expecting no next cell. E.g. frames with 1, 3 and 0 differences give {4, 3}.
        if(goodMapping.get(cell) != cell.getNext())
        {
          ++errorsInFrame;
        }
      }

      result[0] += errorsInFrame;
      result[1] = Math.max(result[1], errorsInFrame);
    }

    return result;
  }

  /**
   * Creates a new mapper.
   * @param context Context.
   * @return A new greedy mapper using the configuration from contexts "mapper.weights".
   */
  public static final Mapper newMapper(final Context context)
  {
    // Each call gives a new greedy mapper whose distance weights and cost threshold come from the
    // "mapper.weights" array in the context.
    final Mapper result = new GreedyMapper();
    result.setDistanceWeightsAndThreshold((double[])context.get("mapper.weights"));

    return result;
  }

  /**
   * Joins strings with a given separator.
   * @param separator The separator.
   * @param strings A list of strings.
   * @return The strings, separated by the given separator.
   */
  public static final String join(final String separator, final String... strings)
  {
    final StringBuilder resultBuilder = new StringBuilder();

    // No strings give an empty result; e.g. separator " " with "a" and "b" gives "a b".
    if(strings.length > 0)
    {
      resultBuilder.append(strings[0]);

      for(int i = 1; i < strings.length; ++i)
      {
        resultBuilder.append(separator).append(strings[i]);
      }
    }

    return resultBuilder.toString();
  }

  /**
   * Chooses display options.
   * @param context Context.
   */
  public static final void displayOptions(final Context context)
  {
    final InputPanel inputPanel = new InputPanel();
    // Each choice preselects the value now stored under its key.
    addChoice(context, "display.image", inputPanel, "Image", "yes", "no");
    addChoice(context, "display.cells", inputPanel, "Cells", "yes", "no");
    addChoice(context, "display.predictedContours", inputPanel, "Predicted contours", "yes", "no");
    addChoice(context, "display.label", inputPanel, "Label", "id", "rootId", "smartId");
    // Sublabel field names are shown joined by single spaces and read back by splitting on single
    // spaces, e.g. "reliability area" becomes {"reliability", "area"}.
    inputPanel.addTextInput("Sublabel", join(" ", (String[])context.get(DISPLAY_SUBLABEL)));

    // Settings change only on OK, then the viewer repaints with them.
    if(inputPanel.showOptionDialog("Display options") == JOptionPane.OK_OPTION)
    {
      context.set("display.image", inputPanel.get("Image"));
      context.set("display.cells", inputPanel.get("Cells"));
      context.set("display.label", inputPanel.get("Label"));
      context.set("display.predictedContours", inputPanel.get("Predicted contours"));
      context.set(DISPLAY_SUBLABEL, inputPanel.get("Sublabel").toString().split(" "));
      repaintSequenceViewer(context);
    }
  }

  /**
   * Context key for the array of sublabel field names, shared with other readers of the display
   * settings.
   */
  public static final String DISPLAY_SUBLABEL = "display.sublabel";

  /**
   * Adds a choice to command panel. The preferred option is inferred from a shared value.
   * @param context Context.
   * @param key The shared value's key in the context.
   * @param inputPanel Contains the options.
   * @param caption The name of the shown selector.
   * @param options Possible choices.
   */
  public static final void addChoice(
    final Context context,
    final String key,
    final InputPanel inputPanel,
    final String caption,
    final Object... options)
  {
    // The stored value picks the first option equal to it, e.g. "smartId" among id, rootId,
    // smartId gives index 2; a value matching no option leaves the first one selected.
    final Object defaultChoice = context.get(key);

    for(int i = 0; i < options.length; ++i)
    {
      if(Tools.equals(options[i], defaultChoice))
      {
        inputPanel.addChoice(caption, i, options);
        return;
      }
    }

    inputPanel.addChoice(caption, 0, options);
  }

  /**
   * Adds a new sequence to the current project.
   * @param context Context.
   */
  public static final void addSequence(final Context context)
  {
    // The body below runs only when the helper returns null; a non-null result ends this call at
    // once.
    if(RalsaNexTools.startInNewThreadIfEDT(RalsaNexTools.getCurrentClass(), RalsaNexTools.getCurrentMethodName(), context) != null)
    {
      return;
    }

    final Preferences preferences = Preferences.userNodeForPackage(RalsaNexMain.class);
    final JFileChooser fileChooser = new JFileChooser(preferences.get("LAST_DIRECTORY", ""));
    // Files and folders can be chosen together, several at once; the image files are collected
    // from all of them.
    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fileChooser.setMultiSelectionEnabled(true);

    if(fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
    {
      preferences.put("LAST_DIRECTORY", fileChooser.getCurrentDirectory().toString());
      final List<File> imageFiles = new ArrayList<File>();
      RalsaNexTools.collectImageFiles(RalsaNexTools.collectFiles(fileChooser), imageFiles);
      // Frames follow the file names: a folder lists its files in no set order.
      Collections.sort(imageFiles);

      // When no image file is found, a message is shown and nothing is added.
      if(imageFiles.isEmpty())
      {
        JOptionPane.showMessageDialog(
          null,
          Messages.translate("No readable image found"),
          Messages.translate("Add frames"),
          JOptionPane.INFORMATION_MESSAGE);
      }
      else
      {
        try
        {
          final InputPanel inputPanel = new InputPanel();
          final Project project = (Project)context.get("project");
          // The suggested name is one more than the current number of sequences, e.g. "3" when the
          // project holds two.
          inputPanel.addTextInput("Name", "" + (project.getSequences().size() + 1));
          inputPanel.addTextInput("Skip", "0");
          inputPanel.addTextInput("Load", "" + imageFiles.size());

          if(inputPanel.showOptionDialog("Add frames") == JOptionPane.OK_OPTION)
          {
            // The first Skip images are left out, then at most Load images are added.
            final int skip = Integer.parseInt(inputPanel.get("Skip").toString());
            // Skip and Load must be whole numbers; e.g. with 10 images, Skip 2 and Load 5 keep
            // images 2 through 6 in sorted order.
            final int load = Integer.parseInt(inputPanel.get("Load").toString());
            // A Skip larger than the number of images, or a non-number, throws; the exception is
            // caught below and only logged.
            final List<File> frameFiles = imageFiles.subList(skip, Math.min(imageFiles.size(), skip + load));
            // Adding the sequence to the project fires the project listener, which makes it
            // current before its frames are added.
            final Sequence sequence = project.addSequence(inputPanel.get("Name").toString());
            RalsaNexTools.addFrames(sequence, frameFiles);
          }

          // Runs whether the dialog was confirmed or not, rebuilding smart ids and updating the
          // viewer.
          sequenceChanged(context);
        }
        catch (final Exception exception)
        {
          Tools.getLoggerForThisMethod().log(Level.WARNING, "Failed to properly add frames", exception);
        }
      }
    }
  }

  /**
   * Mouse tools of the sequence viewer.
   */
  public static enum Tool
  {
    /**
     * Select cells.
     */
    SELECT_CELL
    {
      // The clicked point is resolved to a cell by the image component that received the event;
      // setting it fires selectedCellChanged.
      @Override
      public final void mousePressed(final Context context, final MouseEvent event)
      {
        context.set(
          "selectedCell",
          ((SequenceViewer.ImageComponent)event.getSource()).getCell(event.getX(), event.getY()));
      }

      @Override
      public final void cancel(final Context context)
      {
        Tools.ignore(context);
      }
    },

    /**
     * Manually maps one cell to another.
     */
    MAP_CELL_ONCE
    {
      // Only selects; the remapping itself happens in selectedCellChanged, which reads the tool to
      // decide where to go next.
      @Override
      public final void mousePressed(final Context context, final MouseEvent event)
      {
        SELECT_CELL.mousePressed(context, event);
      }

      @Override
      public final void cancel(final Context context)
      {
        Tools.ignore(context);
      }
    },

    /**
     * Manually maps cells frame after frame.
     */
    MAP_CELL_REPEATEDLY
    {
      // Only selects; selectedCellChanged reads this tool and moves one frame past each target.
      @Override
      public final void mousePressed(final Context context, final MouseEvent event)
      {
        SELECT_CELL.mousePressed(context, event);
      }

      @Override
      public final void cancel(final Context context)
      {
        Tools.ignore(context);
      }
    },

    /**
     * Adds a cell shaped as an ellipse by three clicks: the first sets one end of the main axis,
     * the second the other end, the third accepts the shape the painter last drew.
     */
    ADD_CELL
    {
      @Override
      public final void mousePressed(final Context context, final MouseEvent event)
      {
        final Point p = event.getPoint();

        // The first click stores p1 and attaches a painter that draws the preview as the mouse
        // moves.
        if(context.get("addCell.p1") == null)
        {
          final SequenceViewer sequenceViewer = (SequenceViewer)context.get("sequenceViewer");
          context.set("addCell.p1", p);
          new Painter(context, sequenceViewer.getImageComponent(), p);
        }
        else if(context.get("addCell.p2") == null)
        {
          context.set("addCell.p2", p);
        }
        else
        {
          // The third click's own point is not used; the ellipse stored by the painter is what
          // gets added.
          addCell(context);
        }
      }

      @Override
      public final void cancel(final Context context)
      {
        // Clearing all three keys returns the tool to waiting for a first click.
        context.set("addCell.p1", null);
        context.set("addCell.p2", null);
        context.set("addCell.ellipse", null);
      }

      private final void addCell(final Context context)
      {
        final SequenceViewer sequenceViewer = (SequenceViewer)context.get("sequenceViewer");
        // The ellipse must already be stored by Painter.paint, which happens only once a paint has
        // run with both points set.
        final Shape ellipse = (Shape)context.get("addCell.ellipse");

        // The state is cleared before adding, so the next click starts a new cell whatever happens
        // below.
        context.set("addCell.p1", null);
        context.set("addCell.p2", null);
        context.set("addCell.ellipse", null);

        // The ellipse is flattened into a polygon with flatness 1 and added to the viewer's
        // current frame; smart ids are rebuilt because the new cell has no previous cell and is a
        // root.
        sequenceViewer.getCurrentFrame(0).addCell(toPolygon(ellipse, 1));
        RalsaNexMain.updateSmartIds(context);
      }

      // Draws the preview that follows the mouse and stores the ellipse that addCell will use.
      final class Painter extends SequenceViewer.ToolPainter
      {
        private final Context context;
        private final SequenceViewer.ImageComponent imageComponent;

        Painter(final Context context, final SequenceViewer.ImageComponent imageComponent, final Object reasonToExist)
        {
          super(imageComponent, reasonToExist);
          this.context = context;
          this.imageComponent = imageComponent;
        }

        @Override
        public final void paint(final Graphics g)
        {
          final Point p1 = (Point)this.context.get("addCell.p1");
          final Point p2 = (Point)this.context.get("addCell.p2");
          // The current mouse position drives the preview: before the second click it sets the
          // circle, after it the ellipse's half height.
          final Point p = imageComponent.getLastMouseEvent().getPoint();

          if(p1 != null)
          {
            g.setColor(Color.CYAN);

            if(p2 == null)
            {
              drawControlPointsAndCircle(g, p1, p);
            }
            else
            {
              final Shape ellipse = newEllipse(p1, p2, p);
              // The stored shape is replaced on every paint, so the ellipse added is the one last
              // drawn.
              this.context.set("addCell.ellipse", ellipse);
              drawControlPointsAndShape(g, p1, p2, ellipse);
            }
          }
        }
      }
    };

    public static final void drawControlPointsAndShape(final Graphics g, final Point p1, final Point p2, final Shape shape)
    {
      // Control points are marked by small 2-pixel squares at their top-left corners.
      g.drawRect(p1.x, p1.y, 2, 2);
      g.drawRect(p2.x, p2.y, 2, 2);
      ((Graphics2D)g).draw(shape);
    }

    public static final Shape newEllipse(final Point p1, final Point p2, final Point p)
    {
      // The ellipse is centered between p1 and p2, its width is their distance and its half height
      // is the distance from that center to p, all truncated to whole pixels.
      final Point middle = new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
      final int w = (int)p1.distance(p2);
      final int h = (int)middle.distance(p);
      final AffineTransform transform = new AffineTransform();
      transform.translate(middle.x, middle.y);
      // Rotation by the angle of p2 minus p1 aligns the ellipse's width with the p1 to p2 line.
      // E.g. p1 (0,0), p2 (10,0), p (5,4) give center (5,0), width 10, height 8 and no rotation.
      transform.rotate(Math.atan2(p2.y - p1.y, p2.x - p1.x));
      return transform.createTransformedShape(new Ellipse2D.Double(-w / 2, -h, w, 2 * h));
    }

    public static final void drawControlPointsAndCircle(final Graphics g, final Point p1, final Point p)
    {
      // The circle's diameter is the distance from p1 to p, and it is centered between them; e.g.
      // p1 (0,0), p (6,8) give diameter 10 with its box at (-2,-1).
      final int side = (int)p.distance(p1);
      g.drawRect(p1.x, p1.y, 2, 2);
      g.drawOval((p1.x + p.x - side) / 2, (p1.y + p.y - side) / 2, side, side);
      g.drawRect(p.x, p.y, 2, 2);
    }

    public static final Polygon toPolygon(final Shape shape, final int flatness)
    {
      final double[] segment = new double[6];
      final List<int[]> vertices = new LinkedList<int[]>();

      // Flattening with the given tolerance yields only straight segments; only line-to end points
      // are kept, truncated to whole pixels, and move-to and close segments add nothing.
      for(final PathIterator i = shape.getPathIterator(null, flatness); !i.isDone(); i.next())
      {
        if(i.currentSegment(segment) == PathIterator.SEG_LINETO)
        {
          vertices.add(new int[] {(int)segment[0], (int)segment[1]});
        }
      }

      final int n = vertices.size();
      int[] x = new int[n];
      int[] y = new int[n];

      // The polygon starts with zero points and addPoint appends the vertices in path order.
      final Polygon result = new Polygon(x, y, 0);

      for(final int[] vertex : vertices)
      {
        result.addPoint(vertex[0], vertex[1]);
      }

      return result;
    }

    /**
     * Executes an action on the mouse click.
     * @param context Context.
     * @param event The mouse event.
     */
    public abstract void mousePressed(final Context context, final MouseEvent event);

    /**
     * Cancels the last operation.
     * @param context Context.
     */
    public abstract void cancel(final Context context);
  }
}
