/*
 * Stacks a centred label above a JProgressBar that paints its value as text; min and max set the
 * bar's range, and setProgress moves it.
 */
package ep.clients;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A label over a progress bar. The label takes the panel's foreground unless given a colour.
 */
public class ProgressPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	JLabel m_label;
	JProgressBar m_progressBar;

	public ProgressPanel(String label, int min, int max)
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		m_label = new JLabel();
		m_label.setAlignmentX(Component.CENTER_ALIGNMENT);
		setLabel(label);
		add(m_label);
		m_progressBar = new JProgressBar(min, max);
		m_progressBar.setStringPainted(true);
		add(m_progressBar);
	}

	public void setLabel(String label)
	{
		setLabel(label, null);
	}

	public void setLabel(String label, Color color)
	{
		m_label.setText(label);
		// A null colour makes the label inherit its parent's foreground again, so setLabel(String)
		// undoes an earlier colour.
		m_label.setForeground(color);
	}

	public void setProgress(int progress)
	{
		m_progressBar.setValue(progress);
	}
}
