package ep.clients;

import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * The scroll pane around the thumbnails row; it scrolls sideways only and keeps the row's height
 * even when the window is squeezed.
 */
public class ThumbnailsScrollPane extends JScrollPane
{
	private static final long serialVersionUID = 6310417305326843219L;

	public ThumbnailsScrollPane(ThumbnailsPanel panel)
	{
		super(panel, VERTICAL_SCROLLBAR_NEVER, HORIZONTAL_SCROLLBAR_ALWAYS);
	}

	@Override
	public Dimension getMinimumSize()
	{
		// The minimum height is the preferred height, so the row and its scrollbar are never
		// squeezed.
		return new Dimension(super.getMinimumSize().width, getPreferredSize().height);
	}
}
