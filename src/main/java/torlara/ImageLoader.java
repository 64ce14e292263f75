/*
 * Loads a numbered run of PNG frames as grayscale images, caching each one on first access, and
 * publishes the loader in the shared context under "imageLoader". The Task drops any previous
 * loader, builds a DefaultImplementation and starts its run on a new thread, then stores it at
 * once. run walks every slot through getImage, while viewers may call getImage concurrently; that
 * method is synchronized, so the background pass and on-demand reads never load the same slot
 * twice.
 */
package torlara;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ProgressMonitor;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.tools.Tools;

public interface ImageLoader extends Runnable
{
  
  final static class Task implements ContextServer.Task<String>
  {
    private static final long serialVersionUID = -5298098672657723856L;
    
    /**
     * @see torlara.ContextServer.Task#execute(net.sourceforge.aprog.context.Context)
     */
    @Override
    public final String execute(Context context) {
      // Clearing the entry first removes the context's reference to the previous loader and its
      // cached images, so the following gc call can reclaim them before new frames are read.
      context.set("imageLoader", null);
      System.gc();
      final String base = "/Users/user/Desktop/data/stage_201205221537/Stress_and_cell_cycle-pos31/Stress_and_cell_cycle-pos31-ch1--/Stress_and_cell_cycle-pos31-ch1---";
      // Start 1 and count 100 select the files whose suffixes run from 001 to 100.
      ImageLoader imageLoader = new DefaultImplementation(base, 1, 100);
      new Thread(imageLoader).start();
      context.set("imageLoader", imageLoader);
      return "OK";
    }
    
    /**
     * [Entry point] Simply calls {@link #execute(Context)}.
     * 
     * @param arguments - ignored
     */
    public final static void main(String[] arguments) {
      Tools.debugPrint(ContextServer.execute("localhost", 2338, Task.class));
    }
    
  }
  
  public final static class DefaultImplementation implements ImageLoader
  {
    private final String base;
    private final int start;
    private final BufferedImage[] images;
    /**
     * Next slot for run to load; only the background thread advances it.
     */
    private int index;
    
    public DefaultImplementation(String base, int start, int count) {
      this.base = base;
      this.start = start;
      this.images = new BufferedImage[count];
    }
    
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
      final long t0 = System.currentTimeMillis();
      ProgressMonitor progressMonitor = new ProgressMonitor(null, "Loading images", null, 0, this.getImageCount());
      while (this.index < this.getImageCount()) {
        this.getImage(this.index++);
        // Progress counts loaded slots: after slot 0 is read, index is 1.
        progressMonitor.setProgress(index);
      }
      progressMonitor.close();
      Tools.debugPrint("Loaded", this.images.length, "images in", System.currentTimeMillis() - t0, "ms");
    }
    
    /**
     * @see torlara.ImageLoader#getStart()
     */
    @Override
    public final int getStart() {
      return this.start;
    }
    
    /**
     * @see torlara.ImageLoader#getImageCount()
     */
    @Override
    public final int getImageCount() {
      return this.images.length;
    }
    
    /**
     * @see torlara.ImageLoader#getImage(int)
     */
    @Override
    public final synchronized BufferedImage getImage(int index) {
      BufferedImage result = this.images[index];
      if (result == null) {
        try {
          // The file suffix is start plus index padded to three digits, e.g. start 1 and index 4
          // give "005"; an out-of-range index fails on the array access above.
          BufferedImage tmp = ImageIO.read(new File(this.base + String.format("%03d", getStart() + index) + ".png"));
          // Redrawing into a TYPE_BYTE_GRAY image converts whatever format ImageIO returned into
          // 8-bit gray before caching.
          result = this.images[index] = new BufferedImage(tmp.getWidth(), tmp.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
          result.createGraphics().drawImage(tmp, 0, 0, null);
        } catch (IOException ioException) {
          throw Tools.unchecked(ioException);
        }
      }
      return result;
    }
    
  }
  
  public int getStart();
  
  public int getImageCount();
  
  public BufferedImage getImage(int index);
  
}
