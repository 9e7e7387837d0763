// Part of a small replacement for Java Advanced Imaging, written for this project's calls;
// the work is done with javax.imageio and java.awt.geom / java.awt.image.
// A stream that JAI.create("stream", ...) decodes with javax.imageio.
package com.sun.media.jai.codec;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SeekableStream extends FilterInputStream
{
	private SeekableStream(InputStream in)
	{
		super(in);
	}

	// javax.imageio buffers what it reads back itself, so canSeekBackwards needs nothing here.
	public static SeekableStream wrapInputStream(InputStream in, boolean canSeekBackwards)
	{
		return new SeekableStream(in);
	}
}
