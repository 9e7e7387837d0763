// Part of a small replacement for Java Advanced Imaging, written for this project's calls;
// the work is done with javax.imageio and java.awt.geom / java.awt.image.
// The quality of a JPEG that JAI.create("encode", ...) writes.
package com.sun.media.jai.codec;

public class JPEGEncodeParam
{
	float m_quality = 0.75f;

	public JPEGEncodeParam()
	{
	}

	// 0 (smallest file) to 1 (best picture)
	public void setQuality(float quality)
	{
		m_quality = quality;
	}

	public float getQuality()
	{
		return m_quality;
	}
}
