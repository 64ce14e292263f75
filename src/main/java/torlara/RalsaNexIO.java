/*
 * Gives two static helpers for running the program by hand. One reads a single Java-serialized
 * object from a file. The other shows a Swing component in its own window.
 */
package torlara;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.sourceforge.aprog.swing.SwingTools;
import net.sourceforge.aprog.tools.Tools;

public final class RalsaNexIO
{

	public static final <T> T readObject(String filePath)
	{
		try
		{
			FileInputStream fis = new FileInputStream(filePath);

			try
			{
				// The cast to T is unchecked, so a type mismatch only surfaces where the caller
				// uses the result. The finally block closes the file on both success and failure.
				// Tools.unchecked turns every failure into an exception that is thrown.
				return (T) new ObjectInputStream(fis).readObject();
			}
			finally
			{
				fis.close();
			}
		}
		catch (Exception exception)
		{
			throw Tools.unchecked(exception);
		}
	}

	public static final void show(final Component component, final String title)
	{
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public final void run()
			{
				// Runs on the Swing event thread through invokeLater. The window is disposed when
				// it is closed.
				JFrame frame = new JFrame();

				frame.setTitle(title);
				frame.add(component, BorderLayout.CENTER);
				frame.add(new JLabel(" "), BorderLayout.SOUTH);
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

				SwingTools.packAndCenter(frame).setVisible(true);
			}

		});
	}

}
