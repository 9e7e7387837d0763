package ep.clients;

import java.io.File;

import javax.imageio.ImageIO;
import javax.media.jai.PlanarImage;
import javax.swing.SwingWorker;

/**
 * Loads the scanned pages: filename with the number after its last "_" set to 0..numPages-1, plus "." + ext.
 * In test mode (no scanner) it loads the pages under that name, from page 0 on, while they exist.
 */
public class LoadImagesTask extends SwingWorker<PlanarImage[], Void> {
	DebugFrame m_debugFrame;
	boolean m_test;
	String m_filename;
	String m_fileext;
	int m_numPages;
	
	public LoadImagesTask(DebugFrame debugFrame, boolean test, String filename, String fileext, int numPages) {
		m_debugFrame = debugFrame;
		m_test = test;
		m_filename = filename;
		m_fileext = fileext;
		m_numPages = numPages;
	}

	@Override
	protected PlanarImage[] doInBackground() throws Exception {
		setProgress(0);
		if (m_test)
		{
			// Test mode ignores the given count and counts existing pages from 0 up to the first
			// gap.
			m_numPages = 0;
			while (new File(pageName(m_numPages)).exists())
				m_numPages++;
		}
		PlanarImage[] images = new PlanarImage[m_numPages];
		for (int i = 0; i < m_numPages; i++)
		{
			m_debugFrame.append("loading page:" + pageName(i));
			images[i] = PlanarImage.wrapRenderedImage(ImageIO.read(new File(pageName(i))));
			// Progress is set after each page, so 3 pages give 33, 66 and then 100.
			setProgress(100 * (i + 1) / m_numPages);
		}
		return images;
	}

	String pageName(int page) {
		// Everything up to and including the last "_" is kept, so "scan_0" with "tif" gives
		// "scan_2.tif" for page 2. With no "_", only the page number and extension remain.
		return m_filename.substring(0, m_filename.lastIndexOf("_") + 1) + page + "." + m_fileext;
	}
}
