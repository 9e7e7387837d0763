// Part of a small replacement for Java Advanced Imaging, written for this project's calls;
// the work is done with javax.imageio and java.awt.geom / java.awt.image.
// An image with its own origin (minX, minY), backed by a BufferedImage.
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

public class PlanarImage implements RenderedImage
{
	BufferedImage m_image;
	int m_minX;
	int m_minY;

	PlanarImage(BufferedImage image, int minX, int minY)
	{
		m_image = image;
		m_minX = minX;
		m_minY = minY;
	}

	// The image as a PlanarImage with the same origin; pixels kept as grey (one colour component) or RGB without alpha.
	public static PlanarImage wrapRenderedImage(RenderedImage image)
	{
		if (image instanceof PlanarImage)
			return (PlanarImage) image;
		ColorModel cm = image.getColorModel();
		BufferedImage bi;
		if (image instanceof BufferedImage)
			bi = (BufferedImage) image;
		else
		{
			WritableRaster r = cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
			image.copyData(r.createWritableTranslatedChild(image.getMinX(), image.getMinY()));
			bi = new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null);
		}
		int type = bi.getType();
		if (type != BufferedImage.TYPE_BYTE_GRAY && type != BufferedImage.TYPE_3BYTE_BGR && type != BufferedImage.TYPE_INT_RGB)
		{
			BufferedImage plain = new BufferedImage(bi.getWidth(), bi.getHeight(),
					cm.getNumColorComponents() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = plain.createGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			bi = plain;
		}
		return new PlanarImage(bi, image.getMinX(), image.getMinY());
	}

	// The pixels, width x height, to be drawn at getMinX(), getMinY().
	public BufferedImage getAsBufferedImage()
	{
		return m_image;
	}

	public int getMinX()
	{
		return m_minX;
	}

	public int getMinY()
	{
		return m_minY;
	}

	public int getWidth()
	{
		return m_image.getWidth();
	}

	public int getHeight()
	{
		return m_image.getHeight();
	}

	public ColorModel getColorModel()
	{
		return m_image.getColorModel();
	}

	public SampleModel getSampleModel()
	{
		return m_image.getSampleModel();
	}

	public Vector<RenderedImage> getSources()
	{
		return null;
	}

	public Object getProperty(String name)
	{
		return Image.UndefinedProperty;
	}

	public String[] getPropertyNames()
	{
		return null;
	}

	// one tile: the whole image
	public int getNumXTiles()
	{
		return 1;
	}

	public int getNumYTiles()
	{
		return 1;
	}

	public int getMinTileX()
	{
		return 0;
	}

	public int getMinTileY()
	{
		return 0;
	}

	public int getTileWidth()
	{
		return getWidth();
	}

	public int getTileHeight()
	{
		return getHeight();
	}

	public int getTileGridXOffset()
	{
		return m_minX;
	}

	public int getTileGridYOffset()
	{
		return m_minY;
	}

	public Raster getTile(int tileX, int tileY)
	{
		return m_image.getRaster().createTranslatedChild(m_minX, m_minY);
	}

	public Raster getData()
	{
		return copyData(null);
	}

	public Raster getData(Rectangle rect)
	{
		return copyData(getTile(0, 0).createCompatibleWritableRaster(rect));
	}

	public WritableRaster copyData(WritableRaster raster)
	{
		if (raster == null)
			raster = getTile(0, 0).createCompatibleWritableRaster(m_minX, m_minY, getWidth(), getHeight());
		// the part of this image inside raster, copied as pixel values
		Rectangle r = raster.getBounds().intersection(new Rectangle(m_minX, m_minY, getWidth(), getHeight()));
		if (!r.isEmpty())
			raster.setPixels(r.x, r.y, r.width, r.height, getTile(0, 0).getPixels(r.x, r.y, r.width, r.height, (int[]) null));
		return raster;
	}
}
