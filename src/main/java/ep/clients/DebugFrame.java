package ep.clients;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The applets' debug log: a window with a scrolling text area; every line also goes to System.out,
 * the Java console.
 */
public class DebugFrame extends JFrame
{
	private static final long serialVersionUID = 1L;
	JTextArea m_textArea;

	public DebugFrame()
	{
		super("Debug");
		m_textArea = new JTextArea();
		m_textArea.setEditable(false);
		add(new JScrollPane(m_textArea));
		setSize(600, 400);
	}

	/**
	 * Adds one line; may be called from any thread.
	 */
	public void append(String line)
	{
		System.out.println(line);
		// JTextArea may only be changed on the event thread, so the console gets the line at once
		// and the window a little later.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_textArea.append(line + "\n");
			}
		});
	}
}
