package torlara;

import java.io.Serializable;
import java.net.ConnectException;
import java.util.concurrent.locks.LockSupport;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.tools.Tools;

/**
 * Launches a {@link ContextServer} and runs a task on it that loads everything and sets up the viewer.
 * 
 */
public final class Launcher
{
  
  public final static class Task implements ContextServer.Task<String>
  {
    private static final long serialVersionUID = 537931522102000394L;
    
    /**
     * @see torlara.ContextServer.Task#execute(net.sourceforge.aprog.context.Context)
     */
    @Override
    public final String execute(Context context) {
      try {
        Tools.debugPrint(new ImageLoader.Task().execute(context));
        Tools.debugPrint(new ImageViewer.Task().execute(context));
        Tools.debugPrint(new SegmentationLoader().execute(context));
        Tools.debugPrint(new ContourPainter.Task().execute(context));
        Tools.debugPrint(new SequenceLoader().execute(context));
        Tools.debugPrint(new CellFeatureLoader().execute(context));
        Tools.debugPrint(new CellLabeler.Task().execute(context));
        Tools.debugPrint(new LabelPainter.Task().execute(context));
        Tools.debugPrint(new CellMapper.Greedy.Task().execute(context));
        return "OK";
      } catch (Exception exception) {
        exception.printStackTrace();
        return "KO";
      }
    }
    
  }
  
  /**
   * [Entry point] Main method. Launches a {@link ContextServer} and runs {@link Task}.
   * 
   * @param arguments - ignored
   */
  public final static void main(final String[] arguments) {
    new Thread() {
      @Override
      public void run() {
        ContextServer.main(arguments);
      }
    }.start();
    executeWhenListening(Task.class);
  }
  
  /**
   * Runs <code>taskClass</code> on the local server, retrying while the server thread is not
   * listening yet.
   */
  static final <T extends Serializable> T executeWhenListening(Class<? extends ContextServer.Task<T>> taskClass) {
    for (int attempt = 1;; ++attempt) {
      try {
        return ContextServer.execute("localhost", 2338, taskClass);
      } catch (RuntimeException exception) {
        // The server thread may not be listening yet
        if (!(exception.getCause() instanceof ConnectException) || attempt == 50) {
          throw exception;
        }
        LockSupport.parkNanos(100000000L);
      }
    }
  }
  
}
