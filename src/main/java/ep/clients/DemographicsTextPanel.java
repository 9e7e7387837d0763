/*
 * Builds one row with a bold label followed by its plain value, laid out left to right with
 * 5-pixel gaps between them.
 */
package ep.clients;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One read-only line of the demographics box: the label and its value.
 */
public class DemographicsTextPanel extends JPanel
{
	private static final long serialVersionUID = -5316930487437218731L;

	public DemographicsTextPanel(String label, String value)
	{
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		setAlignmentX(LEFT_ALIGNMENT);
		JLabel labelLabel = new JLabel(label);
		labelLabel.setFont(labelLabel.getFont().deriveFont(Font.BOLD));
		add(labelLabel);
		add(new JLabel(value));
		// Caps the height at the preferred height, so a vertical BoxLayout parent can widen the
		// row but cannot stretch it taller.
		setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
	}
}
