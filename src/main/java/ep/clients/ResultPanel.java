package ep.clients;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The RESULT card of FileDownloader: a message and, under it, buttons.
 */
public class ResultPanel extends JPanel {
	private static final long serialVersionUID = -3390257614470531985L;

	public ResultPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	// shows msg and the buttons (null: none) instead of the former result
	public void setResult(String msg, JButton[] buttons) {
		removeAll();
		add(Box.createVerticalGlue());
		JLabel label = new JLabel(msg);
		// The label takes the panel's foreground at the time of this call, so a later
		// setForeground does not reach it.
		label.setForeground(getForeground());
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		add(label);
		if (buttons != null) {
			for (JButton button : buttons) {
				add(Box.createVerticalStrut(5));
				add(button);
			}
		}
		add(Box.createVerticalGlue());
		// After removeAll and add on a panel that is showing, the layout and the painting have to
		// be redone.
		revalidate();
		repaint();
	}
}
