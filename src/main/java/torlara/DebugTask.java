package torlara;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.tools.Tools;

/**
 * A temporary class for debugging purposes.
 * 
 */
public final class DebugTask implements ContextServer.Task<String>
{
  private static final long serialVersionUID = 5179044558624103766L;
  
  /**
   * @see torlara.ContextServer.Task#execute(net.sourceforge.aprog.context.Context)
   */
  @Override
  public final String execute(Context context) {
    Sequence sequence = (Sequence)context.get("sequence");
    CellLabeler cellLabeler = (CellLabeler)context.get("cellLabeler");
    cellLabeler.setLabelKeys("id");
    cellLabeler.setSubLabelKeys("nextId");
    cellLabeler.relabelAllCells();
    context.set("sequence.timestamp", System.currentTimeMillis());
    return getCellPropertyKeys(sequence).toString();
  }
  
  /**
   * @param sequence
   * @return The list of keys of all cell properties of {@code sequence}
   */
  public final static List<String> getCellPropertyKeys(Sequence sequence) {
    List<String> result = new ArrayList<String>();
    for (Sequence.Frame.Cell.Property<?> property : sequence.getCellProperties()) {
      result.add(property.getKey());
    }
    return result;
  }
  
  /**
   * [Entry point] Main method; executes this task on the local server.
   * 
   * @param arguments
   */
  public final static void main(String[] arguments) {
    Tools.debugPrint(ContextServer.execute("localhost", 2338, DebugTask.class));
  }
  
}
