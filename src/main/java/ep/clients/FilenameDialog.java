/*
 * Shows a modal dialog; once it closes, the caller reads m_success, m_overwrite and getFilename().
 * OK and Enter in the field set m_success only for a non-blank name. Overwrite, offered only when
 * exists is true, sets both flags. Cancel and the window's close box leave both false.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name to save under. When the name is taken (exists), it says so, offers the
 * previous name for editing and an Overwrite choice. An empty name is no name.
 */
public class FilenameDialog extends JDialog
{
	private static final long serialVersionUID = 2017534318412296213L;
	public boolean    m_success = false;
	public boolean    m_overwrite = false;
	public JPanel     m_saveAsPanel;
	public JTextField m_filenameField;

	public FilenameDialog(boolean exists, String previousName)
	{
		// Because the dialog is modal, setVisible(true) blocks the caller until one of the buttons
		// disposes it.
		setModal(true);
		setTitle("File name");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		setContentPane(panel);
		if (exists)
			panel.add(new JLabel(previousName + " already exists."), BorderLayout.NORTH);
		m_saveAsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		m_saveAsPanel.add(new JLabel(exists ? "Save as:" : "File name:"));
		// When the name exists, the field starts with it so it can be edited; otherwise the field
		// starts empty.
		m_filenameField = new JTextField(exists ? previousName : "", 20);
		m_saveAsPanel.add(m_filenameField);
		panel.add(m_saveAsPanel, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		panel.add(buttons, BorderLayout.SOUTH);
		ActionListener okListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_success = !"".equals(getFilename());
				dispose();
			}
		};
		JButton okButton = new JButton("OK");
		okButton.addActionListener(okListener);
		// Enter in the field acts like OK through the same listener.
		m_filenameField.addActionListener(okListener);
		buttons.add(okButton);
		if (exists)
		{
			JButton overwriteButton = new JButton("Overwrite");
			overwriteButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Overwrite sets success without checking the field, which still holds
					// whatever was typed.
					m_overwrite = true;
					m_success = true;
					dispose();
				}
			});
			buttons.add(overwriteButton);
		}
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		buttons.add(cancelButton);
		pack();
	}

	public String getFilename()
	{
		// The text is trimmed, so " a.pdf " gives "a.pdf" and a field of only spaces gives an
		// empty name.
		return m_filenameField.getText().trim();
	}
}
