package ralsanex.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;

import net.sourceforge.aprog.af.AFMainFrame;
import net.sourceforge.aprog.context.Context;

import org.junit.Test;

import ralsanex.Project;

public final class RalsaNexMainTest
{

  @Test
  public final void testStartWindow()
  {
    final AFMainFrame mainFrame = RalsaNexMain.newMainFrame();
    final Context context = mainFrame.getContext();

    try
    {
      RalsaNexMain.newProject(context);

      final Project project = (Project)context.get("project");
      assertEquals("[" + project.getId() + "][no sequence]", mainFrame.getTitle());

      final JMenuBar menuBar = mainFrame.getJMenuBar();
      final List<String> menus = new ArrayList<String>();
      for(int i = 0; i < menuBar.getMenuCount(); ++i)
      {
        menus.add(menuBar.getMenu(i).getText());
      }
      assertEquals(List.of("APPLICATION", "Project", "Sequence", "Cell", "Display"), menus);
    }
    finally
    {
      mainFrame.dispose();
    }
  }

}
