// Part of a small replacement for Java Advanced Imaging, written for this project's calls;
// the work is done with javax.imageio and java.awt.geom / java.awt.image.
// The result of JAI.create: the image the operation made.
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp extends PlanarImage
{
	RenderedOp(BufferedImage image, int minX, int minY)
	{
		super(image, minX, minY);
	}
}
