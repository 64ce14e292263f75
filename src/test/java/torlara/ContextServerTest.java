package torlara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.Socket;

import net.sourceforge.aprog.context.Context;

import org.junit.Test;

public final class ContextServerTest
{
  
  /**
   * Counts its executions in its own class: 1 each time when the server reloads it for each request.
   */
  public final static class Probe implements ContextServer.Task<String>
  {
    private static final long serialVersionUID = 1L;
    
    static int executionCount;
    
    @Override
    public final String execute(Context context) {
      Object previous = context.get("probe");
      context.set("probe", new Sequence.DefaultImplementation(1, 1));
      return ++executionCount + " " + loaderName(this.getClass()) + " " + loaderName(Sequence.class) + " "
        + loaderName(Sequence.DefaultImplementation.class) + " " + (previous instanceof Sequence);
    }
    
    private static String loaderName(Class<?> cls) {
      return cls.getClassLoader().getClass().getSimpleName();
    }
    
  }
  
  @Test(timeout = 20000)
  public final void testRoundTrip() throws Exception {
    Thread server = new Thread() {
      @Override
      public void run() {
        ContextServer.main(new String[0]);
      }
    };
    server.setDaemon(true);
    server.start();
    String first = Launcher.executeWhenListening(Probe.class);
    // Task classes are reloaded per request, interfaces come from the class path's loader, the context is shared
    assertEquals("1 CustomClassLoader AppClassLoader CustomClassLoader false", first);
    // A client that leaves before sending its request doesn't stop the server
    new Socket("localhost", 2338).close();
    assertEquals("1 CustomClassLoader AppClassLoader CustomClassLoader true",
      ContextServer.execute("localhost", 2338, Probe.class));
    assertEquals(0, Probe.executionCount);
    // A task that fails on the server ends the request instead of leaving the client waiting
    try {
      ContextServer.execute("localhost", 2338, SequenceLoader.class);
      fail();
    } catch (RuntimeException expected) {
      // Deliberately left empty
    }
  }
  
}
