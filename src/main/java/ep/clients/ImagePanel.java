/*
 * Keeps a PlanarImage, a BufferedImage copy of it for painting, and an optional crop rectangle in
 * panel coordinates. Mouse events go to the listeners passed in. Those listeners can test
 * isOnTheImage, call drawRect while dragging, and read getRelCropRect, which converts the
 * rectangle to image-relative coordinates; stopRect clears it.
 */
package ep.clients;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.media.jai.PlanarImage;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The panel right of the controls showing the current page at A4 proportion. The image is drawn
 * inside the insets at its own origin, so a translated image is panned and a scaled one zoomed.
 */
public class ImagePanel extends JPanel
{
	private static final long serialVersionUID = 4622306853342427470L;
	int             m_compWidth;
	PlanarImage     m_image = null;
	BufferedImage   m_drawn = null;
	Rectangle       m_rect = null; // the crop rectangle being dragged, in the panel's coordinates

	public ImagePanel(MouseListener ml, MouseMotionListener mml, int appletWidth, int appletHeight)
	{
		setName("ImageComponent");
		setBorder(BorderFactory.createEtchedBorder());
		setBackground(Color.GRAY);
		setAlignmentY(0.0f);
		addMouseListener(ml);
		addMouseMotionListener(mml);
		calcSize(appletWidth, appletHeight);
	}

	public void calcSize(int appletWidth, int appletHeight)
	{
		Insets in = getInsets();
		// The width follows from the height: the inner height divided by Scanner.ASPECT_RATIO,
		// plus the side insets. Minimum, preferred and maximum sizes are all pinned to it so
		// layouts cannot resize the panel. With height 600, insets of 2 and a ratio of 1.5, the
		// width is (int)(596/1.5)+4 = 401.
		m_compWidth = (int)((appletHeight - in.top - in.bottom) / Scanner.ASPECT_RATIO) + in.left + in.right;
		Dimension d = new Dimension(m_compWidth, appletHeight);
		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);
		revalidate();
	}

	public int getCompWidth()
	{
		return m_compWidth;
	}

	public void setImage(PlanarImage img)
	{
		m_image = img;
		m_drawn = img.getAsBufferedImage();
		repaint();
	}

	public PlanarImage getSource()
	{
		return m_image;
	}

	Rectangle imageBounds()
	{
		Insets in = getInsets();
		// The image's minX and minY offset it inside the insets, matching where paintComponent
		// draws it; m_image must be set.
		return new Rectangle(in.left + m_image.getMinX(), in.top + m_image.getMinY(), m_image.getWidth(), m_image.getHeight());
	}

	public boolean isOnTheImage(int x, int y)
	{
		return m_image != null && imageBounds().contains(x, y);
	}

	public void drawRect(Rectangle rect)
	{
		m_rect = rect;
		repaint();
	}

	Rectangle normalizedRect()
	{
		Rectangle r = new Rectangle(m_rect.x, m_rect.y, 0, 0);
		// Adding the opposite corner turns a rectangle dragged up or left, with a negative width
		// or height, into one with a positive size: x=50, width=-20 becomes x=30, width=20.
		r.add(m_rect.x + m_rect.width, m_rect.y + m_rect.height);
		return r;
	}

	public Rectangle getRelCropRect()
	{
		Rectangle r = normalizedRect();
		Rectangle b = imageBounds();
		// Shifts by the image's origin on the panel, so a drag starting 10 pixels right of the
		// image's left edge gives x=10.
		r.translate(-b.x, -b.y);
		return r;
	}

	public void stopRect()
	{
		m_rect = null;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Insets in = getInsets();
		if (m_drawn != null)
		{
			// This graphics is translated and clipped to the inside of the border, so the image
			// cannot paint over the border.
			Graphics inner = g.create(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
			inner.drawImage(m_drawn, m_image.getMinX(), m_image.getMinY(), null);
			inner.dispose();
		}
		if (m_rect != null)
		{
			Rectangle r = normalizedRect();
			g.setColor(Color.RED);
			g.drawRect(r.x, r.y, r.width, r.height);
		}
	}
}
