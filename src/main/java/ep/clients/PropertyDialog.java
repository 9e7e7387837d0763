package ep.clients;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The modal properties dialog of an Image document type. OK checks the fields: when they pass
 * they are filled in and the dialog closes with isOK() true, otherwise it stays open with the
 * wrong field cleared.
 */
public class PropertyDialog extends JDialog
{
	private static final long serialVersionUID = -1690428315927303815L;
	private PropertyHandler m_handler;
	private boolean m_isOK = false;

	// time is hhmmss format
	public PropertyDialog(DoctypeData docTypedata, String scheduledDate, String scheduledTime, boolean isOrder)
	{
		// Because the dialog is modal, the caller's setVisible(true) returns only once OK has
		// passed or the window is closed.
		setModal(true);
		setTitle("Properties");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		m_handler = new PropertyHandler(docTypedata, scheduledDate, scheduledTime, isOrder);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Properties"));
		setContentPane(panel);
		m_handler.createGUI(panel, true, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// After a failed check the dialog stays open. Closing it instead leaves isOK()
				// false.
				if (m_handler.check())
				{
					// fill runs before m_isOK turns true, so the getters return filled values
					// whenever isOK() is true.
					m_handler.fill();
					m_isOK = true;
					dispose();
				}
			}
		});
		pack();
	}

	public boolean isOK()
	{
		return m_isOK;
	}

	public String getModality()
	{
		return m_handler.getModality();
	}
	public String getHub()
	{
		return m_handler.getHub();
	}
	public String getStudyDate()
	{
		return m_handler.getStudyDate();
	}
	public String getStudyTime()
	{
		return m_handler.getStudyTime();
	}
}
