// Part of a small replacement for Java Advanced Imaging, written for this project's calls;
// the work is done with javax.imageio and java.awt.geom / java.awt.image.
// Only bilinear interpolation is asked for, and JAI's "scale" always uses it.
package javax.media.jai;

public class Interpolation
{
	public static final int INTERP_BILINEAR = 1;

	private Interpolation()
	{
	}

	public static Interpolation getInstance(int type)
	{
		return new Interpolation();
	}
}
