// Part of a small replacement for Java Advanced Imaging, written for this project's calls;
// the work is done with javax.imageio and java.awt.geom / java.awt.image.
// The kinds of the "transpose" operation of JAI.create.
package javax.media.jai.operator;

public class TransposeDescriptor
{
	public static final int FLIP_VERTICAL = 0;   // top and bottom change places
	public static final int FLIP_HORIZONTAL = 1; // left and right change places
	public static final int ROTATE_90 = 4;       // a quarter turn clockwise
	public static final int ROTATE_270 = 6;      // a quarter turn anticlockwise

	private TransposeDescriptor()
	{
	}
}
