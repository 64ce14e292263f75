package torlara;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.tools.Tools;

/**
 * A painter of {@link Sequence.Frame.Cell} labels and sublabels in the image component of an {@link ImageViewer}.
 * 
 */
public final class LabelPainter implements ImageViewer.ImageComponent.Painter
{
  
  /**
   * Creates a new {@link LabelPainter} instance working on given {@code context}.
   * 
   * @param context
   */
  public LabelPainter(Context context) {
    this.context = context;
  }
  
  /**
   * @see torlara.ImageViewer.ImageComponent.Painter#paint(java.awt.Graphics)
   */
  @Override
  public final void paint(Graphics graphics) {
    ImageViewer imageViewer = (ImageViewer)this.context.get("imageViewer");
    int frameIndex = imageViewer.getImageLoader().getStart() + imageViewer.getImageIndex() - 1;
    Sequence sequence = (Sequence)this.context.get("sequence");
    Sequence.Frame frame = sequence.getFrame(frameIndex);
    Sequence.Frame.Cell.Property<double[]> centroidProperty = sequence.getCellProperty("centroid");
    graphics.setColor(Color.YELLOW);
    for (Sequence.Frame.Cell cell : frame.getCells()) {
      double[] centroid = centroidProperty.getObject(cell);
      String label = (String)cell.getData().get("label");
      Rectangle2D labelBounds = drawCentered(graphics, label != null ? label : "" + cell.getIndexInSequence(),
        centroid[1], centroid[0]);
      String sublabel = (String)cell.getData().get("subLabel");
      if (sublabel != null) {
        drawCentered(graphics, sublabel, centroid[1], centroid[0] + labelBounds.getHeight());
      }
    }
  }
  
  public final static Rectangle2D drawCentered(Graphics graphics, String string, double x, double y) {
    Rectangle2D result = graphics.getFontMetrics().getStringBounds(string, graphics);
    graphics.drawString(string, (int)(x - result.getCenterX()), (int)(y - result.getCenterY()));
    return result;
  }
  
  /**
   * A task that creates such a {@link LabelPainter} on the server.
   * 
   */
  public final static class Task implements ContextServer.Task<String>
  {
    private static final long serialVersionUID = -1670790859198931818L;
    
    /**
     * @see torlara.ContextServer.Task#execute(net.sourceforge.aprog.context.Context)
     */
    @Override
    public final String execute(Context context) {
      ImageViewer imageViewer = (ImageViewer)context.get("imageViewer");
      imageViewer.getImageComponent().setPainter("cell labels", new LabelPainter(context));
      imageViewer.refresh();
      return "OK";
    }
    
  }
  
  /**
   * [Entry point] Main method. Calls {@link Task}.
   * 
   * @param arguments - ignored
   */
  public final static void main(String[] arguments) {
    Tools.debugPrint(ContextServer.execute("localhost", 2338, Task.class));
  }
  
  private final Context context;
  
}
