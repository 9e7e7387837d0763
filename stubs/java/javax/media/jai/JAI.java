// Part of a small replacement for Java Advanced Imaging, written for this project's calls;
// the work is done with javax.imageio and java.awt.geom / java.awt.image.
// The operations the applets ask for by name; each makes its result at once.
package javax.media.jai;

import com.sun.media.jai.codec.JPEGEncodeParam;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.operator.TransposeDescriptor;

public class JAI
{
	private JAI()
	{
	}

	// "scale", "translate", "transpose", "invert" and "crop" of the source in pb
	public static RenderedOp create(String op, ParameterBlock pb)
	{
		PlanarImage src = PlanarImage.wrapRenderedImage((RenderedImage) pb.getSource(0));
		BufferedImage img = src.m_image;
		int w = img.getWidth();
		int h = img.getHeight();
		if ("scale".equals(op))
		{
			// xScale, yScale, xTrans, yTrans: a pixel at x goes to x * xScale + xTrans
			float sx = pb.getFloatParameter(0);
			float sy = pb.getFloatParameter(1);
			float tx = src.m_minX * sx + pb.getFloatParameter(2);
			float ty = src.m_minY * sy + pb.getFloatParameter(3);
			int x = Math.round(tx);
			int y = Math.round(ty);
			return draw(img, Math.max(1, Math.round(w * sx)), Math.max(1, Math.round(h * sy)),
					new AffineTransform(sx, 0, 0, sy, tx - x, ty - y), x, y);
		}
		if ("translate".equals(op))
			return new RenderedOp(img, Math.round(src.m_minX + pb.getFloatParameter(0)), Math.round(src.m_minY + pb.getFloatParameter(1)));
		if ("transpose".equals(op))
		{
			switch (pb.getIntParameter(0))
			{
			case TransposeDescriptor.FLIP_VERTICAL:
				return draw(img, w, h, new AffineTransform(1, 0, 0, -1, 0, h), src.m_minX, src.m_minY);
			case TransposeDescriptor.FLIP_HORIZONTAL:
				return draw(img, w, h, new AffineTransform(-1, 0, 0, 1, w, 0), src.m_minX, src.m_minY);
			case TransposeDescriptor.ROTATE_90:
				return draw(img, h, w, new AffineTransform(0, 1, -1, 0, h, 0), src.m_minX, src.m_minY);
			default: // ROTATE_270
				return draw(img, h, w, new AffineTransform(0, -1, 1, 0, 0, w), src.m_minX, src.m_minY);
			}
		}
		if ("invert".equals(op))
		{
			BufferedImage dst = new BufferedImage(w, h, img.getType());
			new RescaleOp(-1f, 255f, null).filter(img, dst);
			return new RenderedOp(dst, src.m_minX, src.m_minY);
		}
		if ("crop".equals(op))
		{
			// x, y, width, height in the image's coordinates; the result keeps its origin at x, y
			float fx = pb.getFloatParameter(0);
			float fy = pb.getFloatParameter(1);
			int x = (int) Math.floor(fx);
			int y = (int) Math.floor(fy);
			int cw = (int) Math.ceil(fx + pb.getFloatParameter(2)) - x;
			int ch = (int) Math.ceil(fy + pb.getFloatParameter(3)) - y;
			BufferedImage dst = new BufferedImage(cw, ch, img.getType());
			dst.getRaster().setPixels(0, 0, cw, ch, img.getRaster().getPixels(x - src.m_minX, y - src.m_minY, cw, ch, (int[]) null));
			return new RenderedOp(dst, x, y);
		}
		throw new IllegalArgumentException(op);
	}

	// "stream": the image decoded from the stream (a SeekableStream)
	public static RenderedOp create(String op, Object stream)
	{
		try
		{
			PlanarImage image = PlanarImage.wrapRenderedImage(ImageIO.read((InputStream) stream));
			return new RenderedOp(image.m_image, image.m_minX, image.m_minY);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	// "encode": writes src to out in format ("BMP", "JPEG"), at the quality of a JPEGEncodeParam when given
	public static RenderedOp create(String op, RenderedImage src, OutputStream out, String format, Object param)
	{
		PlanarImage image = PlanarImage.wrapRenderedImage(src);
		try
		{
			if (param == null)
				ImageIO.write(image.m_image, format, out);
			else
			{
				ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
				ImageWriteParam wp = writer.getDefaultWriteParam();
				wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				wp.setCompressionQuality(((JPEGEncodeParam) param).getQuality());
				ImageOutputStream ios = ImageIO.createImageOutputStream(out);
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image.m_image, null, null), wp);
				ios.close();
				writer.dispose();
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return new RenderedOp(image.m_image, image.m_minX, image.m_minY);
	}

	// img drawn through t, bilinear, into a w x h image of its type whose origin is x, y
	private static RenderedOp draw(BufferedImage img, int w, int h, AffineTransform t, int x, int y)
	{
		BufferedImage dst = new BufferedImage(w, h, img.getType());
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, t, null);
		g.dispose();
		return new RenderedOp(dst, x, y);
	}
}
