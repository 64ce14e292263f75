/*
 * Shows the selected frame of a sequence and the frame after it side by side, draws each frame's
 * cell contours, labels, warnings and tool overlays over the images, and offers a frame selector
 * below them. The sequence and the display settings are read from the shared Context under string
 * keys, and the viewer registers itself there as well. FrameSelector holds the frame index: each
 * change reloads the two images through updateCurrentImage, and each ImageComponent paints the
 * image at its offset. While painting, each component also fills an off-screen buffer that mouse
 * moves use to find the cell under the pointer. update must run after the sequence changes, so
 * that the selector's range and the loaded images match the new frame list.
 */
package ralsanex.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.swing.SwingTools;
import net.sourceforge.aprog.tools.Tools;

import ralsanex.Cell;
import ralsanex.Feature;
import ralsanex.Frame;
import ralsanex.Project;
import ralsanex.Sequence;
import ralsanex.RalsaNexTools;

/**
 * Owns the two image panes, the frame selector and the two loaded images they share. Slot 0 holds
 * the selected frame and slot 1 the frame after it.
 */
public final class SequenceViewer extends JPanel
{

  /**
   * Constructor for SequenceViewer.
   * @param context
   */
  public SequenceViewer(Context context)
  {
    super(new BorderLayout());

    this.context = context;
    // The offset given here is added to the selected frame index. The left pane therefore shows
    // the selected frame and the right pane shows the next one.
    this.imageComponent = new ImageComponent(context, 0);
    this.nextImageComponent = new ImageComponent(context, 1);
    this.imageComponentScrollPane = SwingTools.scrollable(this.getImageComponent());
    this.nextImageComponentScrollPane = SwingTools.scrollable(this.getNextImageComponent());
    this.frameSelector = new FrameSelector();
    // Indexed by the same offsets, 0 and 1, that the two image components use.
    this.images = new BufferedImage[2];

    // Publishes this viewer in the context so that other code can reach it by the SEQUENCE_VIEWER
    // key.
    context.set(SequenceViewer.SEQUENCE_VIEWER, this);

    final JSplitPane splitPane = new JSplitPane(
          JSplitPane.HORIZONTAL_SPLIT, 
          this.imageComponentScrollPane, 
          this.nextImageComponentScrollPane);
    splitPane.setOneTouchExpandable(true);
    splitPane.setResizeWeight(0.5);
    this.add(splitPane, BorderLayout.CENTER);
    this.add(this.frameSelector, BorderLayout.SOUTH);
    // Hands the SEQUENCE key and the method name "update" to RalsaNexTools.onChange, linking the
    // sequence entry in the context to this viewer's update method.
    RalsaNexTools.onChange(context, SequenceViewer.SEQUENCE, this, "update");
  }

  private final ImageComponent imageComponent;
  private final ImageComponent nextImageComponent;

  /**
   * @return an ImageComponent.
   */
  public final ImageComponent getImageComponent()
  {
    return this.imageComponent;
  }

  /**
   * @return an ImageComponent.
   */
  public final ImageComponent getNextImageComponent()
  {
    return this.nextImageComponent;
  }

  /**
   * JScrollPane imageComponentScrollPane.
   */
  private final JScrollPane imageComponentScrollPane;

  /**
   * JScrollPane nextImageComponentScrollPane.
   */
  private final JScrollPane nextImageComponentScrollPane;

  private final FrameSelector frameSelector;

  /**
   * Returns FrameSelector.
   * @return a FrameSelector.
   */
  public final FrameSelector getFrameSelector()
  {
    return this.frameSelector;
  }

  private final Context context;

  /**
   * Returns the context.
   * @return the Context context.
   */
  public final Context getContext()
  {
    return this.context;
  }

  /**
   * Returns the frame at index + frameSelector.getFrameIndex() in the sequence.
   * @param index the offset from the selected frame.
   * @return the frame, or null if there is none.
   */
  public final Frame getCurrentFrame(int index)
  {
    // The sequence is read from the context on each call, so the result always reflects the latest
    // sequence set there.
    final Sequence sequence = (Sequence) this.getContext().get(SequenceViewer.SEQUENCE);
    // Returns null when the target index falls past the end of the list. For example, with 5
    // frames, a selected index of 4 and an offset of 1, the target is 5, which is not below 5, so
    // the last frame has no next frame.
    return sequence != null && this.getFrameSelector().getFrameIndex() + index < sequence.getFrames().size() ? //
    sequence.getFrames().get(this.getFrameSelector().getFrameIndex() + index) : null;
  }

  private final BufferedImage images[];

  public final void updateCurrentImage()
  {
    // Both slots are cleared first, so a slot whose frame is missing ends up null rather than
    // keeping the image of an earlier frame.
    Arrays.fill(this.images, null);

    try
    {
      // If reading frame 0 fails, frame 1 is never read. The handler below then fills the slots
      // left empty, keeping an image already read.
      for (int i = 0; i < 2; i++)
      {
        final Frame frame = this.getCurrentFrame(i);
        if (frame != null)
        {
          // The frame's image id is used directly as a file path.
          this.images[i] = ImageIO.read(new File(frame.getImageId()));
          // A file that no reader decodes gives null; it is handled as an unreadable file.
          if (this.images[i] == null)
          {
            throw new IOException("No reader decodes " + frame.getImageId());
          }
        }
      }
    }
    catch (IOException exception)
    {
      // The failure is only printed, and the viewer keeps working with the placeholder images
      // built below.
      exception.printStackTrace();

      for (int i = 0; i < 2; i++)
      {
        if (this.getCurrentFrame(i) != null && this.images[i] == null)
        {
          // A blank binary image reaching the far corner of the sequence's cell bounds lets
          // contours still be drawn over it; without cells it is one pixel.
          Rectangle bounds = RalsaNexTools.getBounds(this.getCurrentFrame(i).getSequence().getCells());
          this.images[i] = new BufferedImage(Math.max(1, bounds.x + bounds.width), Math.max(1, bounds.y + bounds.height), BufferedImage.TYPE_BYTE_BINARY);
        }
      }
    }

    // Repaints so both panes draw the newly loaded pair.
    this.repaint();
  }

  public final BufferedImage getCurrentImage(int index)
  {
    // Valid indexes are 0 and 1. Any other index throws ArrayIndexOutOfBoundsException. A slot is
    // null when it has no frame.
    return this.images[index];
  }

  public final void update()
  {
    // The body runs only when SwingTools.canInvokeLaterThisMethodInAWT returns true. Otherwise the
    // method ends here.
    if (!SwingTools.canInvokeLaterThisMethodInAWT(this)) return;

    final Sequence sequence = (Sequence) this.context.get(SequenceViewer.SEQUENCE);

    BufferedImage image, nextImage;

    if (sequence != null && !sequence.getFrames().isEmpty())
    {
      // The maximum is the frame count, which is at least 1 in this branch. The selector's
      // setMaximum clamps the current index to count - 1 before the images are loaded.
      this.getFrameSelector().setMaximum(Math.max(0, sequence.getFrames().size()));

      this.updateCurrentImage();
      image = this.getCurrentImage(0);
      nextImage = this.getCurrentImage(1);

      // The sequence's width and height are taken from the image of the selected frame.
      sequence.setWidthAndHeight(image.getWidth(), image.getHeight());

      // The preferred size only grows. For example, a preferred size of 800x600 combined with a
      // 640x480 image stays 800x600, while a 1024x480 image makes it 1024x600.
      this.getImageComponent().setPreferredSize(
            new Dimension(//
            Math.max(this.getImageComponent().getPreferredSize().width, image.getWidth()), //
            Math.max(this.getImageComponent().getPreferredSize().height, image.getHeight())));

      // The next image is null when the selected frame is the last one. The right pane then keeps
      // its previous preferred size.
      if (nextImage != null)
      {
        this.getNextImageComponent().setPreferredSize(
              new Dimension(
                    Math.max(this.getNextImageComponent().getPreferredSize().width, nextImage.getWidth()),
                    Math.max(this.getNextImageComponent().getPreferredSize().height, nextImage.getHeight())));
      }
    }
    else
    {
      // With no frames, the range collapses and updateCurrentImage empties both slots, because
      // getCurrentFrame returns null.
      this.getFrameSelector().setMaximum(0);
      this.updateCurrentImage();
      this.getImageComponent().setPreferredSize(new Dimension(0, 0));
      this.getNextImageComponent().setPreferredSize(new Dimension(0, 0));
    }
    // Marks both components as needing layout, so their scroll panes pick up the changed preferred
    // sizes.
    this.getImageComponent().invalidate();
    this.getNextImageComponent().invalidate();

    this.repaint();
  }

  public final void autoResize()
  {
    if (!SwingTools.canInvokeLaterThisMethodInAWT(this)) return;

    // Runs update first so the frame range and the images match the current sequence before
    // seeking.
    this.update();
    this.seekFirstFrameWithCells();
    final Project project = (Project) this.context.get("project");
    // The cell bounds come from the project stored under the "project" key, not from the displayed
    // sequence.
    final Rectangle bounds = RalsaNexTools.getCellsBounds(project);

    // The pane is sized to fit the cell bounds plus the scroll bars' thickness, so the cells fit
    // without scrolling.
    this.imageComponentScrollPane.setPreferredSize(new Dimension(//
          bounds.width + this.imageComponentScrollPane.getVerticalScrollBar().getWidth(),//
          bounds.height + this.imageComponentScrollPane.getHorizontalScrollBar().getHeight()));
    this.getImageComponent().scrollRectToVisible(bounds);

    // The right pane gets the same preferred size as the left one, computed from the left pane's
    // scroll bars.
    this.nextImageComponentScrollPane.setPreferredSize(new Dimension(//
          bounds.width + this.imageComponentScrollPane.getVerticalScrollBar().getWidth(),//
          bounds.height + this.imageComponentScrollPane.getHorizontalScrollBar().getHeight()));
    this.getNextImageComponent().scrollRectToVisible(bounds);

    // When Tools.cast yields a window, the window is packed around the new preferred sizes and
    // centred.
    final Window window = Tools.cast(Window.class, this.getRootPane().getParent());
    if (window != null)
    {
      SwingTools.packAndCenter(window);
    }
  }

  public final void seekFirstFrameWithCells()
  {
    final Sequence sequence = (Sequence) this.context.get(SequenceViewer.SEQUENCE);
    if (sequence != null && !sequence.getCells().isEmpty())
    {
      // Picks the frame of whichever cell the sequence's cell collection yields first.
      // setFrameIndex ignores the request if that index lies outside the selector's range.
      this.getFrameSelector().setFrameIndex(sequence.getCells().iterator().next().getFrame().getIndex());
    }
  }

  /**
   * Base for overlays that a tool paints over an image component after the cells are drawn.
   */
  public abstract static class ToolPainter
  {

    /**
     * Constructor for ToolPainter.
     * @param imageComponent the image component.
     * @param reasonToExist the reason to exist.
     */
    protected ToolPainter(ImageComponent imageComponent, Object reasonToExist)
    {
      super();
      // Registers under reasonToExist in a WeakHashMap. The painter therefore stays registered
      // only while something else holds a strong reference to that key, and a second painter
      // registered with an equal key replaces the first.
      imageComponent.registerToolPainter(reasonToExist, this);
    }

    /**
     * @param graphics the graphics.
     */
    public abstract void paint(Graphics graphics);

  }

  public final class ImageComponent extends JComponent
  {

    /**
     * Constructor for ImageComponent.
     * @param context the context.
     * @param index the index.
     */
    ImageComponent(final Context context, int index)
    {
      super();

      this.context = context;
      this.frameOffset = index;
      this.toolPainters = new WeakHashMap<Object, ToolPainter>();
      // Only the left pane takes focus, so the Escape handling below reaches a tool only through
      // the left pane.
      this.setFocusable(index == 0);

      final MouseAdapter mouseAdapter = new MouseAdapter()
      {
        @Override
        public final void mousePressed(MouseEvent event)
        {
          // Focus is requested first so that a later Escape reaches this component.
          ImageComponent.this.requestFocus();
          final RalsaNexMain.Tool tool = (RalsaNexMain.Tool) context.get("tool");
          // Presses go to whichever tool is stored under "tool" in the context.
          tool.mousePressed(context, event);
          // The whole viewer is repainted, so both panes show the tool's effect.
          SequenceViewer.this.repaint();
        }

        @Override
        public final void mouseMoved(MouseEvent event)
        {
          // Keeps the latest move event for callers of getLastMouseEvent.
          ImageComponent.this.setLastMouseEvent(event);
          // The hit test reads the segmentation buffer from the last paint. The result is shared
          // through the context, so the other pane highlights the same cell object if it draws it.
          context.set("cellUnderMouse", ImageComponent.this.getCell(event.getX(), event.getY()));
          SequenceViewer.this.repaint();
        }
      };
      this.addMouseListener(mouseAdapter);
      this.addMouseMotionListener(mouseAdapter);
      this.addKeyListener(new KeyAdapter()
      {
        @Override
        public final void keyPressed(KeyEvent event)
        {
          if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
          {
            final RalsaNexMain.Tool tool = (RalsaNexMain.Tool) context.get("tool");
            if (tool != null)
            {
              // Escape cancels the current tool, if any, and repaints this pane.
              tool.cancel(context);
              ImageComponent.this.repaint();
            }
          }
        }
      });
      this.setBackground(Color.BLACK);
    }

    private final Context context;

    /**
     * 0 for the selected frame and 1 for the next frame. It is used to pick both the frame and the
     * image slot.
     */
    private final int frameOffset;

    /**
     * Painters keyed by their reason to exist. Entries disappear once a key is no longer strongly
     * reachable elsewhere.
     */
    private final WeakHashMap<Object, ToolPainter> toolPainters;

    /**
     * BufferedImage segmentationBuffer.
     */
    private BufferedImage segmentationBuffer;

    /**
     * Graphics segmentationBufferGraphics.
     */
    private Graphics segmentationBufferGraphics;

    /**
     * Frame currentFrame.
     */
    private Frame currentFrame;

    /**
     * @return MouseEvent lastMouseEvent.
     */
    public final MouseEvent getLastMouseEvent()
    {
      return this.lastMouseEvent;
    }

    /**
     * @param mouseEvent the mouse event.
     */
    final void setLastMouseEvent(MouseEvent mouseEvent)
    {
      this.lastMouseEvent = mouseEvent;
    }

    /**
     * MouseEvent lastMouseEvent.
     */
    private MouseEvent lastMouseEvent;

    /**
     * @param xPosition the x position.
     * @param yPosition the y position.
     * @return the cell.
     */
    public final Cell getCell(int xPosition, int yPosition)
    {
      // The buffer and frame come from the most recent paint, so hits reflect what was last drawn.
      if (this.currentFrame == null || this.segmentationBuffer == null)
      {
        return null;
      }
      else if (xPosition < 0 || xPosition >= this.segmentationBuffer.getWidth() || yPosition < 0 || yPosition >= this.segmentationBuffer.getHeight())
      {
        return null;
      }
      else
      {
        // Drops the alpha byte and subtracts one from the RGB value, which reverses the encoding
        // in updateSegmentationBuffer(Cell). For example, the cell at index 4 is drawn with
        // Color(5), reads back as 5 and decodes to index 4.
        int cellIndex = (0x00FFFFFF & this.segmentationBuffer.getRGB(xPosition, yPosition)) - 1;
        // Negative results are treated as having no cell under the pointer.
        return cellIndex >= 0 ? this.currentFrame.getCells().get(cellIndex) : null;
      }
    }

    /**
     * Display the current selected frame's image, cells, segmentations, labels, etc. 
     */
    @Override
    public final void paintComponent(Graphics graphics)
    {
      // The frame is stored so that later getCell calls decode against the same frame that was
      // painted.
      this.currentFrame = SequenceViewer.this.getCurrentFrame(this.frameOffset);
      if (this.currentFrame == null) return;

      final BufferedImage image = SequenceViewer.this.getCurrentImage(this.frameOffset);

      // Sizes the hit-test buffer to this image and clears it before the cells are encoded into
      // it.
      this.updateSegmentationBuffer(image);

      final String displayImage = (String) this.context.get("display.image");
      if ("yes".equals(displayImage))
      {
        // Drawn at its own size, as the contours and the hit-test buffer are: the preferred size
        // only grows, so it can exceed the image.
        graphics.drawImage(image, 0, 0, null);
      }
      else
      {
        // With the image hidden, the component is filled with its black background so the contours
        // still have a backdrop.
        graphics.setColor(this.getBackground());
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

      final String displayCells = (String) this.context.get("display.cells");
      if ("yes".equals(displayCells))
      {
        for (final Cell cell : this.currentFrame.getCells())
        {
          // Encodes the cell into the hit-test buffer. Cells are filled in list order, so where
          // contours overlap, the later cell wins.
          this.updateSegmentationBuffer(cell);

          this.maybeDrawPredictedContour((Graphics2D) graphics, cell);
          this.maybeDrawBadMappingWarning((Graphics2D) graphics, cell);

          double reliability = cell.getMappingReliability();
          // Remaps the reliability through an odd ninth power centred on 0.5. This keeps 0, 0.5
          // and 1 fixed and pulls other values toward 0.5. For example, 0.75 becomes about 0.501
          // and 0.95 becomes about 0.694, so only extreme reliabilities move far from yellow.
          reliability = (Math.pow(2.0 * reliability - 1.0, 9.0) + 1.0) / 2.0;

          // interpolate between red, yellow and green
          graphics.setColor(SequenceViewer.interpolate(reliability, Color.RED, Color.YELLOW, Color.GREEN));

          // drawShape may override this colour for the selected cell or cells associated with it.
          // The label is then drawn in whatever colour is left.
          this.drawShape((Graphics2D) graphics, cell);

          this.drawLabel(graphics, cell);
        }
      }

      // Tool overlays are painted last, above the image and all cells.
      for (final ToolPainter toolPainter : this.toolPainters.values())
      {
        toolPainter.paint(graphics);
      }
    }

    /**
     * @param graphics the graphics.
     * @param cell the cell.
     */
    public final void maybeDrawPredictedContour(Graphics2D graphics, Cell cell)
    {
      final Cell previous = cell.getPrevious();

      if (previous != null)
      {
        final String displayPredictedContours = (String) this.context.get("display.predictedContours");
        // The predicted contour is read from the previous cell's data and drawn on the current
        // cell's frame.
        final Polygon contour = (Polygon) previous.getData().get("predictedContour");
        if ("yes".equals(displayPredictedContours) && contour != null)
        {
          graphics.setColor(Color.GRAY);
          graphics.drawPolygon(contour);
        }
      }
    }

    /**
     * @param graphics the graphics.
     * @param cell the cell.
     */
    @SuppressWarnings("unchecked")
    public final void maybeDrawBadMappingWarning(Graphics2D graphics, Cell cell)
    {
      final Sequence sequence = (Sequence) this.context.get(SequenceViewer.SEQUENCE);
      final Map<Sequence, Map<Cell, Cell>> goodMappings = (Map<Sequence, Map<Cell, Cell>>) this.context.get("goodMappings");
      // Each sequence has its own map from a cell to the cell it should map to. A sequence with no
      // entry in this map gets no warnings.
      final Map<Cell, Cell> goodMappingsOfSequence = goodMappings.get(sequence);

      // Compares by identity. A cell with no recorded mapping, whose next cell is also null, gets
      // no warning.
      if (goodMappingsOfSequence != null && goodMappingsOfSequence.get(cell) != cell.getNext())
      {
        int centerX = (int) RalsaNexTools.getCenterX(cell.getContour());
        int centerY = (int) RalsaNexTools.getCenterY(cell.getContour());

        // r sets the triangle's size. With r = 20, x is 20 * cos(60°) = 10, so the vertices are
        // the centre offset by (0, -13), (-10, +6) and (+10, +6) after truncation. Before
        // truncation their vertical offsets average to zero, so the triangle's centroid sits on
        // the cell's centre.
        int r = 20;

        // warning triangle centered on the cell
        double x = r * Math.cos(Math.PI / 3);

        graphics.setColor(Color.RED);
        graphics.drawPolygon(new int[]
        {//
                    centerX, //
                    (int) (centerX - x), //
                    (int) (centerX + x)//
                }, //
              new int[]
              {//
                    (int) (centerY - 2.0 * r / 3),//
                    (int) (centerY + r / 3.0),//
                    (int) (centerY + r / 3.0)//
                }, //
              3);
      }
    }

    /**
     * @param graphics the 2D graphics.
     * @param cell the cell.
     */
    public final void drawShape(Graphics2D graphics, Cell cell)
    {
      final Cell selectedCell = (Cell) this.context.get("selectedCell");
      // The selected cell is drawn cyan and cells linked to it along the next chain are drawn
      // blue. Any other cell keeps the colour the caller set.
      if (selectedCell == cell)
      {
        graphics.setColor(Color.CYAN);
      }
      else if (SequenceViewer.areAssociated(selectedCell, cell))
      {
        graphics.setColor(Color.BLUE);
      }

      final Cell cellUnderMouse = (Cell) this.context.get("cellUnderMouse");
      if (cellUnderMouse == cell)
      {
        // The cell under the mouse is filled at half opacity. Full opacity is then restored so the
        // outline and the later drawing are not faded.
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        graphics.fillPolygon(cell.getContour());
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
      }
      graphics.drawPolygon(cell.getContour());
    }

    /**
     * @param graphics the graphics.
     * @param cell the cell.
     */
    public void drawLabel(Graphics graphics, Cell cell)
    {
      // deriveFont with a float sets an absolute size, so repeated calls do not compound the
      // sizes.
      graphics.setFont(graphics.getFont().deriveFont(18f));
      Polygon contour = cell.getContour();
      String label = this.getLabel(cell);

      // draw centered text
      Rectangle2D rectangle = graphics.getFontMetrics().getStringBounds(label, graphics);
      // The string bounds are measured from the baseline origin. Subtracting their centre from the
      // contour centre places the middle of the text on the middle of the cell.
      int x = (int) (RalsaNexTools.getCenterX(contour) - rectangle.getCenterX());
      int y = (int) (RalsaNexTools.getCenterY(contour) - rectangle.getCenterY());
      graphics.drawString(label, x, y);

      // draw the sublabel just below
      graphics.setColor(Color.CYAN);
      graphics.setFont(graphics.getFont().deriveFont(10f));
      String sublabel = this.getSublabel(cell);
      Rectangle2D sublabelRectangle = graphics.getFontMetrics().getStringBounds(sublabel, graphics);
      // The sublabel is centred under the label. For example, a 40x20 label and a 20x12 sublabel
      // give an offset of (40 - 20) / 2 = 10 to the right and (20 + 12) / 2 = 16 down.
      graphics.drawString(sublabel,//
            x + (int) ((rectangle.getWidth() - sublabelRectangle.getWidth()) / 2),//
            y + (int) ((rectangle.getHeight() + sublabelRectangle.getHeight()) / 2));
    }

    /**
     * @param reasonToExist
     * @param toolPainter
     */
    final void registerToolPainter(Object reasonToExist, ToolPainter toolPainter)
    {
      this.toolPainters.put(reasonToExist, toolPainter);
    }

    /**
     * @param cell
     * @return
     */
    private final String getLabel(Cell cell)
    {
      // "id" shows the cell's own id, "rootId" and "smartId" look up the root cell, and any other
      // value shows no label.
      final Object displayLabel = SequenceViewer.this.getContext().get("display.label");
      if ("id".equals(displayLabel))
      {
        return "" + cell.getId();
      }
      else if ("rootId".equals(displayLabel))
      {
        return "" + RalsaNexTools.getRoot(cell).getId();
      }
      else if ("smartId".equals(displayLabel))
      {
        final Map<Cell, String> smartIds = (Map<Cell, String>) this.context.get("smartIds");
        final String smartId = smartIds.get(RalsaNexTools.getRoot(cell));
        // Roots without a smart id show "?".
        return smartId != null ? smartId : "?";
      }
      else return "";
    }

    /**
     * @param cell
     * @return
     */
    private final String getSublabel(Cell cell)
    {
      // Each entry names either "reliability" or a feature id, optionally followed by
      // ".denormalized".
      final String displaySubLabels[] = (String[]) SequenceViewer.this.getContext().get("display.sublabel");
      final StringBuilder builder = new StringBuilder();
      boolean nonEmpty = false;

      for (final String displaySubLabel : displaySubLabels)
      {
        String featureValue = null;

        if ("reliability".equals(displaySubLabel))
        {
          featureValue = "" + RalsaNexTools.round(cell.getMappingReliability(), 3.0);
        }
        else
        {
          // Everything from the last ".denormalized" onward is removed to get the feature id. The
          // suffix selects the denormalized value instead of the plain value.
          final int denormalizedIndex = displaySubLabel.lastIndexOf(".denormalized");
          final String featureId = denormalizedIndex < 0 ? displaySubLabel : displaySubLabel.substring(0, denormalizedIndex);
          final Feature<Cell> feature = cell.getFeatureManager().getFeature(featureId);

          // Names with no matching feature are skipped silently.
          if (feature != null)
          {
            featureValue = "" + RalsaNexTools.round(
                  denormalizedIndex < 0 ? //
                        feature.getValue(cell) : //
                        feature.getDenormalizedValue(cell), //
                  3.0);
          }
        }

        if (featureValue != null)
        {
          // Separates values by single spaces, with no leading or trailing space. For example,
          // "reliability" followed by an unknown name gives a single value.
          if (nonEmpty)
          {
            builder.append(" ");
          }

          builder.append(featureValue);
          nonEmpty = true;
        }
      }

      return builder.toString();
    }

    /**
     * @param image the buffered image.
     */
    private final void updateSegmentationBuffer(BufferedImage image)
    {
      // Without an image, the buffer is dropped, so getCell reports no cell.
      if (image == null)
      {
        this.segmentationBuffer = null;
        this.segmentationBufferGraphics = null;
      }
      else
      {
        // The buffer is reallocated only when the image size changes. Otherwise the same buffer is
        // reused and cleared.
        if (this.segmentationBuffer == null || this.segmentationBuffer.getWidth() != image.getWidth() || this.segmentationBuffer.getHeight() != image.getHeight())
        {
          this.segmentationBuffer = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
          this.segmentationBufferGraphics = this.segmentationBuffer.createGraphics();
        }

        this.segmentationBufferGraphics.clearRect(0, 0, this.segmentationBuffer.getWidth(), this.segmentationBuffer.getHeight());
      }
    }

    /**
     * Paints the cell into the segmentation buffer, encoded as its index in the frame plus one.
     * @param cell
     */
    private final void updateSegmentationBuffer(Cell cell)
    {
      // The index comes from the cell's own frame, while getCell decodes against the painted
      // frame's list. The two lists must be the same for hits to resolve.
      final int cellIndex = cell.getFrame().getCells().indexOf(cell);
      // Stores index + 1 in the RGB bits, so that zero stays free for pixels outside all cells.
      this.segmentationBufferGraphics.setColor(new Color(cellIndex + 1));
      this.segmentationBufferGraphics.fillPolygon(cell.getContour());
    }
    /** Automatically generated identifier */
    private static final long serialVersionUID = 2059046958228981469L;

  }

  /**
   * @param xPosition the interpolation factor.
   * @param yPosition1 the value at 0.
   * @param yPosition2 the value at 1.
   * @return the interpolated value.
   */
  public static final int interpolate(double xPosition, int yPosition1, int yPosition2)
  {
    // Linear blend that truncates toward zero. For example, 0.25 between 0 and 255 gives 63.75,
    // which becomes 63.
    return (int) (xPosition * yPosition2 + (1 - xPosition) * yPosition1);
  }

  /**
   * @param xPosition the x position.
   * @param colors the colors.
   * @return the interpolated color.
   */
  public static final Color interpolate(double xPosition, Color... colors)
  {
    // The colours split [0, 1] into colors.length - 1 equal segments, and the first segment
    // containing x is used.
    for (int i = 0; i < colors.length - 1; i++)
    {
      if (i / (double) (colors.length - 1) <= xPosition && xPosition <= (i + 1.) / (colors.length - 1))
      {
        Color color1 = colors[i];
        Color color2 = colors[i + 1];
        // Maps x into the segment's own 0..1 range. For example, with red, yellow and green and x
        // = 0.75, the segment is 1 (0.5 to 1), the local value is 0.5, and the result is (127,
        // 255, 0).
        double alpha = (xPosition - i / (double) (colors.length - 1)) / (1. / (colors.length - 1));
        return new Color(//
              SequenceViewer.interpolate(alpha, color1.getRed(), color2.getRed()),//
              SequenceViewer.interpolate(alpha, color1.getGreen(), color2.getGreen()),//
              SequenceViewer.interpolate(alpha, color1.getBlue(), color2.getBlue()));
      }
    }

    // Reached when x is outside [0, 1] or fewer than two colours are given.
    return Color.WHITE;
  }

  public final class FrameSelector extends JPanel
  {

    /**
     * Constructor for FrameSelector.
     */
    FrameSelector()
    {
      super(new BorderLayout());

      ((SpinnerNumberModel) this.spinner.getModel()).setMinimum(1);
      ((JSpinner.DefaultEditor) this.spinner.getEditor()).getTextField().setColumns(3);
      // The spinner shows 1-based frame numbers and the scroll bar holds the 0-based index that
      // getFrameIndex returns.
      this.add(this.spinner, BorderLayout.WEST);
      this.add(this.scrollBar, BorderLayout.CENTER);
      this.scrollBar.setFocusable(true);

      this.spinner.addChangeListener(new ChangeListener()
      {
        @Override
        public final void stateChanged(ChangeEvent event)
        {
          // Converts the spinner's 1-based number back to a 0-based index.
          FrameSelector.this.setFrameIndex(((Number) ((JSpinner) event.getSource()).getValue()).intValue() - 1);
        }
      });

      this.scrollBar.addAdjustmentListener(new AdjustmentListener()
      {
        @Override
        public final void adjustmentValueChanged(AdjustmentEvent event)
        {
          FrameSelector.this.setFrameIndex(event.getValue());
        }
      });

      this.scrollBar.addKeyListener(new KeyAdapter()
      {
        @Override
        public final void keyPressed(KeyEvent event)
        {
          switch (event.getKeyCode())
          {
          case KeyEvent.VK_RIGHT:
            // Arrow keys step one frame. setFrameIndex ignores a step past either end.
            FrameSelector.this.setFrameIndex(FrameSelector.this.getFrameIndex() + 1);
            break;

          case KeyEvent.VK_LEFT:
            FrameSelector.this.setFrameIndex(FrameSelector.this.getFrameIndex() - 1);
            break;
          }
        }
      });
    }

    /**
     * JSpinner spinner.
     */
    private final JSpinner spinner = new JSpinner();

    /**
     * JScrollBar scrollBar.
     */
    private final JScrollBar scrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);

    /**
     * @param listener the adjust listener.
     * @see JScrollBar#addAdjustmentListener(AdjustmentListener)
     */
    public final void addAdjustmentListener(AdjustmentListener listener)
    {
      this.scrollBar.addAdjustmentListener(listener);
    }

    /**
     * @param listener the adjust listener.
     * @see JScrollBar#removeAdjustmentListener(AdjustmentListener)
     */
    public final void removeAdjustmentListener(AdjustmentListener listener)
    {
      this.scrollBar.removeAdjustmentListener(listener);
    }

    /**
     * @param index the index.
     */
    public final void setFrameIndex(int index)
    {
      // Indexes outside 0..count-1 are ignored, leaving the selection unchanged.
      if (index >= 0 && index < getMaximum())
      {
        // Setting the scroll bar fires its listener, which re-enters this method with the same
        // index, and the spinner update re-enters it too. Repeated equal values raise no further
        // events, so the nesting ends.
        this.scrollBar.setValue(index);
        this.spinner.setValue(index + 1);
        SequenceViewer.this.updateCurrentImage();
      }
    }

    /**
     * @return a int.
     */
    public final int getFrameIndex()
    {
      // The scroll bar's value is the single source of the selected index.
      return this.scrollBar.getValue();
    }

    /**
     * @param maximum the maximum value.
     */
    public final void setMaximum(int maximum)
    {
      // Both controls get the frame count: the scroll bar's last value is count - 1, and the
      // spinner's last 1-based value is count. A positive count gives the extent 1 back, which a
      // maximum of 0 took, and keeps the value at most count - 1.
      if (maximum > 0)
      {
        this.scrollBar.setValues(Math.min(this.scrollBar.getValue(), maximum - 1), 1, 0, maximum);
      }
      else
      {
        this.scrollBar.setMaximum(maximum);
      }
      ((SpinnerNumberModel) this.spinner.getModel()).setMaximum(maximum);
    }

    /**
     * @return the maximum value.
     */
    public final int getMaximum()
    {
      // Returns the frame count stored by setMaximum, which is also the exclusive upper bound of
      // valid indexes.
      return this.scrollBar.getMaximum();
    }
    /** Automatically generated identifier */
    private static final long serialVersionUID = 8553840691022624163L;

  }

  /** Automatically generated identifier */
  private static final long serialVersionUID = 4202806569020312074L;

  /**
   * static constant `sequence`.
   */
  public static final String SEQUENCE = "sequence";

  /**
   * static constant `sequenceViewer`.
   */
  public static final String SEQUENCE_VIEWER = "sequenceViewer";

  /**
   * @param cell1
   * @param cell2
   * @return a boolean value whether cell1 and cell2 are associated or not.
   */
  public static final boolean areAssociated(Cell cell1, Cell cell2)
  {
    // A null argument always gives false.
    if (cell1 != null && cell2 != null)
    {
      Cell fromCell = null;
      Cell toCell = null;

      // Walks forward from the cell in the earlier frame. For cells in the same frame, the walk
      // starts at cell2.
      if (cell1.getFrame().getIndex() < cell2.getFrame().getIndex())
      {
        fromCell = cell1;
        toCell = cell2;
      }
      else
      {
        fromCell = cell2;
        toCell = cell1;
      }

      while (fromCell != null && fromCell != toCell)
      {
        fromCell = fromCell.getNext();
      }

      // True when the next chain reaches the other cell, including when both arguments are the
      // same cell.
      if (fromCell == toCell)
      {
        return true;
      }
    }
    return false;
  }

}
