package torlara;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.List;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.tools.Tools;

/**
 * A painter for cell segmentation contours in the image component of an {@link ImageViewer}.
 * 
 */
public final class ContourPainter implements ImageViewer.ImageComponent.Painter
{
  
  /**
   * Creates a new {@link ContourPainter} instance for given {@code imageViewer}.
   * 
   * @param imageViewer
   * @param segmentedPixels
   */
  public ContourPainter(ImageViewer imageViewer, List<List<int[]>> segmentedPixels) {
    this.imageViewer = imageViewer;
    this.contours = segmentedPixels;
  }
  
  /**
   * @see torlara.ImageViewer.ImageComponent.Painter#paint(java.awt.Graphics)
   */
  @Override
  public final void paint(Graphics graphics) {
    int frameIndex = this.imageViewer.getImageLoader().getStart() + this.imageViewer.getImageIndex() - 1;
    BufferedImage image = this.imageViewer.getImageLoader().getImage(frameIndex);
    int width = image.getWidth();
    List<int[]> pixels = this.contours.get(frameIndex);
    graphics.setColor(Color.YELLOW);
    for (int[] pix : pixels) {
      for (int p : pix) {
        final int x = p % width;
        final int y = p / width;
        graphics.drawLine(x, y, x, y);
      }
    }
  }
  
  /**
   * A task that creates such a {@link ContourPainter} on the server.
   * 
   */
  public final static class Task implements ContextServer.Task<String>
  {
    private static final long serialVersionUID = 6126761779454900040L;
    
    /**
     * @see torlara.ContextServer.Task#execute(net.sourceforge.aprog.context.Context)
     */
    @SuppressWarnings("unchecked")
    @Override
    public final String execute(Context context) {
      List<List<int[]>> segmentationContours = (List<List<int[]>>)context.get("segmentation.contours");
      ImageViewer imageViewer = (ImageViewer)context.get("imageViewer");
      imageViewer.getImageComponent().setPainter("cell contours", new ContourPainter(imageViewer, segmentationContours));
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
  
  private final ImageViewer imageViewer;
  private final List<List<int[]>> contours;
  
}
