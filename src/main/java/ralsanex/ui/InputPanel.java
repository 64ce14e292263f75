package ralsanex.ui;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.sourceforge.aprog.i18n.Messages;

public final class InputPanel extends JPanel
{

  /**
   * Constructor for InputPanel.
   */
  public InputPanel()
  {
    super();

    // Zero rows means any number of rows; each input takes one row, with its label in the first
    // column and its component in the second.
    setLayout(new GridLayout(0, 2));
  }

  /**
   * Input components.
   */
  private final Map<String, Component> inputComponents = new LinkedHashMap<String, Component>();

  /**
   * Returns the value of the key.
   * @param key the key.
   * @return an Object.
   */
  public final Object get(String key)
  {
    // An unknown key yields null, as does a component that is neither a text component nor a combo
    // box.
    final Component inputComponent = this.inputComponents.get(key);
    if (inputComponent instanceof JTextComponent)
    {
      return ((JTextComponent) inputComponent).getText();
    }
    else if (inputComponent instanceof JComboBox)
    {
      return ((JComboBox) inputComponent).getSelectedItem();
    }
    else
    {
      return null;
    }
  }

  /**
   * @param key the key.
   * @param def the default value of the key.
   */
  public final void addTextInput(String key, String def)
  {
    addInputComponent(key, new JTextField(def));
  }

  /**
   * @param key the key.
   * @param index the index.
   * @param objs the object array.
   */
  public final void addChoice(String key, int index, Object... objs)
  {
    final JComboBox component = new JComboBox(objs);
    component.setSelectedIndex(index);
    addInputComponent(key, component);
  }

  /**
   * @param key the key.
   * @param component the component.
   */
  public final void addInputComponent(String key, JComponent component)
  {
    // A key ending in a newline is shown as it is and not translated. The raw key is also the map
    // key, so reusing a key adds a second row but only the latest component can be read back.
    this.add(new JLabel(key.endsWith("\n") ? key : Messages.translate(key)));
    this.add(component);
    this.inputComponents.put(key, component);
  }

  /**
   * @param title
   * @return an int.
   */
  public final int showOptionDialog(String title)
  {
    // Returns JOptionPane.OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION when the dialog is closed.
    return JOptionPane.showConfirmDialog(null, this, Messages.translate(title), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
  }
  /** Automatically generated identifier */
  private static final long serialVersionUID = 7707757288647065358L;

}
