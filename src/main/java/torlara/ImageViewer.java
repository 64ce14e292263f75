/*
 * Swing viewer that shows one frame at a time from the "imageLoader" context entry, stepping by a
 * scrollbar or the left and right keys. Both routes go through setImageIndex, which updates the
 * label and the "frameIndex" entry and calls refresh; refresh hands the frame to the image
 * component, which copies it into its own colour buffer and runs every registered painter over
 * that copy. The Task builds the viewer on the Swing thread and ties a "sequence.timestamp"
 * variable to refresh, so a change to that value redraws frame and overlays.
 */
package torlara;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.events.AtomicVariable;
import net.sourceforge.aprog.events.Variable;
import net.sourceforge.aprog.swing.SwingTools;
import net.sourceforge.aprog.tools.Tools;

/**
 * A viewer of sequences of images based on a {@link Context}.
 * 
 */
public interface ImageViewer
{
  
  public final static class Task implements ContextServer.Task<String>
  {
    
    /**
     * Everything here touches Swing components, so it runs only through invokeAndWait below.
     */
    public final static class ImageViewerRunnable implements Runnable
    {
      private final Context context;
      
      public ImageViewerRunnable(Context context) {
        this.context = context;
      }
      
      @Override
      public final void run() {
        // The old viewer entry is cleared before the new panel is built.
        this.context.set("imageViewer", null);
        final ImageViewer imageViewer = new DefaultImplementation(this.context);
        this.context.set("imageViewer", imageViewer);
        // Each value change of this variable refreshes the viewer, redrawing overlays that depend
        // on sequence data.
        final Variable<Long> timestampVariable = new AtomicVariable<Long>(Long.class, "sequence.timestamp",
          System.currentTimeMillis());
        this.context.putVariable(timestampVariable);
        timestampVariable.addListener(new Variable.Listener<Long>() {
          @Override
          public final void valueChanged(Variable.ValueChangedEvent<Long, ?> valueChangedEvent) {
            imageViewer.refresh();
          }
        });
        RalsaNexIO.show((Component)imageViewer, "RalsaNex v20120816");
      }
    }
    
    /**
     * @see Task#execute(Context)
     */
    @Override
    public final String execute(Context context) {
      try {
        // invokeAndWait blocks until the viewer is built and stored in the context, so tasks run
        // after this one can read "imageViewer"; a failure inside is rethrown unchecked.
        SwingUtilities.invokeAndWait(new ImageViewerRunnable(context));
      } catch (Exception exception) {
        throw Tools.unchecked(exception);
      }
      return "OK";
    }
    
    /**
     * [Entry point] Simply calls {@link #execute(Context)}.
     * 
     * @param arguments
     */
    public final static void main(String[] arguments) {
      Tools.debugPrint(ContextServer.execute("localhost", 2338, Task.class));
    }
    
    private static final long serialVersionUID = 7923333068968798321L;
    
  }
  
  public final class DefaultImplementation extends JPanel implements ImageViewer
  {
    private final Context context;
    private final ImageComponent imageComponent;
    private final JLabel imageIndexLabel;
    private final Scrollbar imageSelector;
    private int imageIndex;
    
    public DefaultImplementation(final Context context) {
      super(new BorderLayout());
      this.context = context;
      this.imageComponent = new ImageComponent.DefaultImplementation();
      this.imageIndexLabel = new JLabel();
      // Starting at -1 makes the setImageIndex(0) call below pass the "changed" check, so the
      // label, context entry and display get their first values.
      this.imageIndex = -1;
      this.add(new JScrollPane((Component)this.imageComponent), BorderLayout.CENTER);
      // The scrollbar is 1-based: with visible amount 1 its values run from 1 to the image count,
      // so value v shows index v - 1. An "imageLoader" entry must already be in the context here.
      this.imageSelector = new Scrollbar(Scrollbar.HORIZONTAL, 1, 1, 1, 1 + this.getImageLoader().getImageCount());
      this.add(SwingTools.horizontalBox(this.imageIndexLabel, this.imageSelector), BorderLayout.SOUTH);
      this.imageSelector.addAdjustmentListener(new AdjustmentListener() {
        /**
         * {@inheritDoc}
         * 
         * @see AdjustmentListener#adjustmentValueChanged(AdjustmentEvent)
         */
        @Override
        public final void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
          // Converts the 1-based scrollbar value back to a 0-based index.
          setImageIndex(getImageSelector().getValue() - 1);
        }
      });
      this.setImageIndex(0);
      this.setFocusable(true);
      this.setFocusTraversalKeysEnabled(false);
      this.addKeyListener(new KeyAdapter() {
        @Override
        public final void keyPressed(KeyEvent e) {
          // Each key steps by one; stepping past the first or last frame is ignored by the range
          // check in setImageIndex, so it never wraps.
          switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT:
              setImageIndex(getImageIndex() - 1);
            break;
            case KeyEvent.VK_RIGHT:
              setImageIndex(getImageIndex() + 1);
            break;
            default:
            break;
          }
        }
      });
    }
    
    /**
     * @return The image selector
     */
    @Override
    public final Scrollbar getImageSelector() {
      return this.imageSelector;
    }
    
    /**
     * @see torlara.ImageViewer#getImageLoader()
     */
    @Override
    public final ImageLoader getImageLoader() {
      return (ImageLoader)this.context.get("imageLoader");
    }
    
    /**
     * @see torlara.ImageViewer#getImageIndex()
     */
    @Override
    public final int getImageIndex() {
      return this.imageIndex;
    }
    
    /**
     * @see torlara.ImageViewer#getImageComponent()
     */
    @Override
    public final ImageComponent getImageComponent() {
      return this.imageComponent;
    }
    
    /**
     * @see torlara.ImageViewer#setImageIndex(int)
     */
    @Override
    public final void setImageIndex(int imageIndex) {
      // Rejects indexes outside 0 to count - 1 and calls that would not change the index, so
      // nothing is redrawn needlessly.
      if (imageIndex >= 0 && imageIndex < this.getImageLoader().getImageCount() && imageIndex != this.getImageIndex()) {
        this.getImageSelector().setValue(imageIndex + 1);
        this.imageIndex = imageIndex;
        // The label shows the file number, not the slot: start 1 and index 0 show "1".
        this.imageIndexLabel.setText("" + (this.getImageLoader().getStart() + imageIndex));
        this.context.set("frameIndex", this.getImageIndex());
        this.refresh();
      }
    }
    
    /**
     * @see torlara.ImageViewer#refresh()
     */
    @Override
    public final void refresh() {
      // refresh reads the frame from the scrollbar value, which setImageIndex keeps equal to index
      // + 1, and also reruns the painters, so a newly added painter shows up after a refresh.
      this.getImageComponent().setImage(this.getImageLoader().getImage(this.getImageSelector().getValue() - 1));
      ((Component)this.getImageComponent()).invalidate();
      this.repaint();
    }
    
  }
  
  public Scrollbar getImageSelector();
  
  public interface ImageComponent
  {
    /**
     * The given image is drawn into the component's own buffer, not kept.
     */
    public void setImage(BufferedImage image);
    
    public void setPainter(Object key, ImageComponent.Painter painter);
    
    public void removePainter(Object key);
    
    public final static class DefaultImplementation extends JComponent implements ImageComponent
    {
      /**
	     * {@inheritDoc}
	     * 
	     * @see ImageComponent#setImage(BufferedImage)
	     */
      @Override
      public final void setImage(BufferedImage image) {
        // The buffer is reallocated only when the frame size changes; otherwise the new frame is
        // drawn over it, covering the previous frame and overlays.
        if (this.image == null || this.image.getWidth() != image.getWidth()
          || this.image.getHeight() != image.getHeight()) {
          if (this.imageGraphics != null) {
            this.imageGraphics.dispose();
          }
          // A colour buffer lets coloured overlays show on gray frames.
          this.image = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
          this.imageGraphics = this.image.createGraphics();
          this.setSize(image.getWidth(), image.getHeight());
          this.setPreferredSize(this.getSize());
        }
        this.imageGraphics.drawImage(image, 0, 0, null);
        // Iterating a synchronized map's values needs a lock on the map itself, or a concurrent
        // setPainter could break the loop.
        synchronized (this.painters) {
          for (ImageComponent.Painter painter : this.painters.values()) {
            painter.paint(this.imageGraphics);
          }
        }
      }
      
      /**
	     * {@inheritDoc}
	     * 
	     * @see ImageComponent#setPainter(Object, Painter)
	     */
      @Override
      public final void setPainter(Object key, Painter painter) {
        this.painters.put(key, painter);
      }
      
      /**
       * {@inheritDoc}
       * 
       * @see ImageComponent#removePainter(Object)
       */
      @Override
      public final void removePainter(Object key) {
        this.painters.remove(key);
      }
      
      /**
	     * {@inheritDoc}
	     * 
	     * @see JComponent#paintComponent(Graphics)
	     */
      @Override
      public final void paintComponent(Graphics graphics) {
        // Overlays are already baked into the buffer, so painting only copies it; painters run
        // again only on the next setImage.
        graphics.drawImage(this.image, 0, 0, null);
      }
      
      /**
       * Insertion order fixes the drawing order, so later painters draw on top; putting an
       * existing key replaces its painter but keeps its position.
       */
      private final Map<Object, Painter> painters = Collections.synchronizedMap(new LinkedHashMap<Object, ImageComponent.Painter>());
      private BufferedImage image;
      private Graphics imageGraphics;
      
    }
    
    /**
     * Receives the graphics of the component's buffer, so it draws in image pixel coordinates.
     */
    public interface Painter
    {
      public void paint(Graphics graphics);
    }
    
  }
  
  public ImageLoader getImageLoader();
  
  public int getImageIndex();
  
  public ImageComponent getImageComponent();
  
  /**
   * Changes the index of the currently displayed image.
   * 
   * @param imageIndex
   */
  public void setImageIndex(int imageIndex);
  
  /**
   * Ensures the {@link ImageComponent} of this {@link ImageViewer} is using the current version of its
   * {@link ImageLoader}.
   */
  public void refresh();
  
}
