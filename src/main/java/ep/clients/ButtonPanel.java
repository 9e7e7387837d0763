package ep.clients;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The BUTTON card of FileDownloader: the start button, centred.
 * Not opaque, so the applet's background shows around the button.
 */
public class ButtonPanel extends JPanel {
	private static final long serialVersionUID = 4781620392547810203L;

	public ButtonPanel(JButton startButton) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		// Glue above and below splits the spare height evenly, so the button sits in the vertical
		// centre.
		add(Box.createVerticalGlue());
		add(startButton);
		add(Box.createVerticalGlue());
	}
}
