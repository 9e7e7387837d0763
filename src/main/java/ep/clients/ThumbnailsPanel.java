/*
 * Lays thumbnails out left to right. Component order in the panel is the page index every method
 * uses, so callers must keep that order matching their own page list. Each Thumbnail keeps a
 * scaled RGB copy of its page, painted centred, and a selected flag drawn as a two-pixel red
 * frame.
 */
package ep.clients;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.media.jai.PlanarImage;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A row of small pages. Each thumbnail is named "ThumbnailComponent" + its index and reports its
 * mouse events to the Scanner; the selected one is framed.
 */
public class ThumbnailsPanel extends JPanel
{
	private static final long serialVersionUID = -2741307394629317420L;
	public static final int THUMBHEIGHT = 70;
	/**
	 * The width follows the height by the scanner page ratio, so a page fills the box.
	 */
	public static final int THUMBWIDTH = (int)(THUMBHEIGHT / Scanner.ASPECT_RATIO);
	MouseListener       m_mouseListener;
	MouseMotionListener m_mouseMotionListener;

	public ThumbnailsPanel(MouseListener ml, MouseMotionListener mml)
	{
		m_mouseListener = ml;
		m_mouseMotionListener = mml;
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
	}

	class Thumbnail extends JComponent
	{
		private static final long serialVersionUID = 1L;
		BufferedImage   m_small;
		boolean         m_selected;

		Thumbnail(int index)
		{
			setName("ThumbnailComponent" + index);
			// Adds three pixels on each side, leaving room around the picture for the two-pixel
			// frame.
			setPreferredSize(new Dimension(THUMBWIDTH + 6, THUMBHEIGHT + 6));
			addMouseListener(m_mouseListener);
			addMouseMotionListener(m_mouseMotionListener);
		}

		void setImage(PlanarImage img)
		{
			BufferedImage src = img.getAsBufferedImage();
			// The smaller of the two factors fits the page inside the box and keeps its ratio. A
			// 1000x2000 page scales by 70/2000 = 0.035 to 35x70 whenever the width factor is
			// larger.
			float scale = Math.min((float)THUMBWIDTH / src.getWidth(), (float)THUMBHEIGHT / src.getHeight());
			// Each side is at least one pixel, so a very thin page still yields a valid image.
			m_small = new BufferedImage(Math.max(1, Math.round(src.getWidth() * scale)), Math.max(1, Math.round(src.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = m_small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, m_small.getWidth(), m_small.getHeight(), null);
			g.dispose();
			repaint();
		}

		void setSelected(boolean selected)
		{
			m_selected = selected;
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// The picture is centred, so a narrower page leaves equal gaps left and right.
			if (m_small != null)
				g.drawImage(m_small, (getWidth() - m_small.getWidth()) / 2, (getHeight() - m_small.getHeight()) / 2, null);
			if (m_selected)
			{
				g.setColor(Color.RED);
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
			}
		}
	}

	@Override
	public Dimension getPreferredSize()
	{
		// one row of thumbnails high, with or without thumbnails
		Dimension d = super.getPreferredSize();
		// The height is fixed at one row, even when the panel is empty and FlowLayout would give
		// only its gaps.
		d.height = getInsets().top + getInsets().bottom + THUMBHEIGHT + 10;
		return d;
	}

	Thumbnail thumbnail(int index)
	{
		// Throws when index is outside 0..count-1; the cast holds because only Thumbnails are
		// added to this panel.
		return (Thumbnail)getComponent(index);
	}

	public void initImages(PlanarImage[] images, int firstIndex, int selected)
	{
		for (int i = 0; i < images.length; i++)
		{
			// firstIndex lets a batch of pages be appended after existing ones, with names and the
			// selection test using their overall index.
			Thumbnail t = new Thumbnail(firstIndex + i);
			t.setImage(images[i]);
			t.setSelected(firstIndex + i == selected);
			add(t);
		}
		revalidate();
		repaint();
	}

	public void changeImage(PlanarImage img, int index, boolean selected)
	{
		// Replaces the picture of an existing thumbnail without changing its position in the row.
		thumbnail(index).setImage(img);
		thumbnail(index).setSelected(selected);
	}

	public void changeSelection(int oldIndex, int newIndex)
	{
		thumbnail(oldIndex).setSelected(false);
		thumbnail(newIndex).setSelected(true);
	}

	public void setSelection(int index, boolean selected)
	{
		thumbnail(index).setSelected(selected);
	}

	public void deleteImage(int index)
	{
		// Later thumbnails move up one position, so their indices for the other methods drop by
		// one.
		remove(index);
		revalidate();
		repaint();
	}

	public void deleteAllImages()
	{
		removeAll();
		revalidate();
		repaint();
	}
}
