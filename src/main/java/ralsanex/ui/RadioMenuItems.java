package ralsanex.ui;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import net.sourceforge.aprog.i18n.Messages;
import net.sourceforge.aprog.swing.SwingTools;

/**
 * Keeps radio menu items in one ButtonGroup, so at most one is selected at a time. The first item
 * added starts selected.
 */
public final class RadioMenuItems
{

  /**
   * Constructor for RadioMenuItems.
   */
  public RadioMenuItems()
  {
    super();
  }

  /**
   * ButtonGroup group.
   */
  private final ButtonGroup group = new ButtonGroup();

  /**
   * Returns the button group.
   * @return a ButtonGroup.
   */
  public final ButtonGroup getGroup()
  {
    return this.group;
  }

  /**
   * Returns a JRadioButtonMenuItem item.
   * @param name the name string of {@link net.sourceforge.aprog.swing.SwingTools#action()}.
   * @param objectOrClass the object or class of {@link net.sourceforge.aprog.swing.SwingTools#action()}.
   * @param methodName the method name of {@link net.sourceforge.aprog.swing.SwingTools#action()}.
   * @param args the arguments of {@link net.sourceforge.aprog.swing.SwingTools#action()}.
   * @return a JRadioButtonMenuItem.
   */
  public final JRadioButtonMenuItem item(String name, Object objectOrClass, String methodName, Object... args)
  {
    // The action gets its name before Messages.translate sees the item.
    return add(Messages.translate(new JRadioButtonMenuItem(SwingTools.action(objectOrClass, methodName, args).setName(name))));
  }

  /**
   * Returns a JMenuItem item.
   * @param name the name string of {@link net.sourceforge.aprog.swing.SwingTools#action()}.
   * @param keyStroke the keybinding of {@link net.sourceforge.aprog.swing.SwingTools#action()}.
   * @param objectOrClass the object or class of {@link net.sourceforge.aprog.swing.SwingTools#action()}.
   * @param methodName the method name of {@link net.sourceforge.aprog.swing.SwingTools#action()}.
   * @param args the arguments of {@link net.sourceforge.aprog.swing.SwingTools#action()}.
   * @return a JMenuItem.
   */
  public final JMenuItem item(String name, KeyStroke keyStroke, Object objectOrClass, String methodName, Object... args)
  {
    // Declared as JMenuItem, but this still builds a radio item and joins it to the group. The
    // shortcut is set on the action.
    return add(Messages.translate(new JRadioButtonMenuItem(SwingTools.action(objectOrClass, methodName, args).setName(name).setShortcut(keyStroke))));
  }

  /**
   * Returns the added button. If this is the first item to be added to the button group, associates it with selected property sets to true.
   * @param radioButtonMenuItem a radio menu item.
   * @return the added button.
   */
  public final JRadioButtonMenuItem add(JRadioButtonMenuItem radioButtonMenuItem)
  {
    this.getGroup().add(radioButtonMenuItem);

    // By default the first button in the group is selected.
    if (this.getGroup().getButtonCount() == 1)
    {
      radioButtonMenuItem.setSelected(true);
    }

    return radioButtonMenuItem;
  }

}
