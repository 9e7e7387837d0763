/*
 * JPEG-encodes each PlanarImage with JAI in a background SwingWorker and writes each image to its
 * own file, updating progress after every page. File names come from m_filename with the text
 * after its last underscore replaced by the page index. Returns the number of pages written, or 0
 * for no images, a name without an underscore, or any exception, whose text goes to the debug
 * frame.
 */
package ep.clients;

import com.sun.media.jai.codec.JPEGEncodeParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.swing.SwingWorker;

public class SaveImagesTask extends SwingWorker<Integer, Void> {
	DebugFrame m_debugFrame;
	String m_filename;
	String m_fileext;
	int m_numPages;
	PlanarImage[] m_images;
	int m_compression;
	
	public SaveImagesTask(DebugFrame debugFrame, String filename, String fileext, 
			PlanarImage[] images, int compression) {
		m_debugFrame = debugFrame;
		m_filename = filename;
		m_fileext = fileext;
		m_images = images;
		m_numPages = m_images.length;
		// Clamps the compression to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
		m_compression = compression;
		if (m_compression < 0)
			m_compression = 0;
		else if (m_compression > 100)
			m_compression = 100;
	}

	@Override
	protected Integer doInBackground() throws Exception {
		setProgress(0);
		try {
			
			if (m_numPages==0)
			{
				m_debugFrame.append("SaveImages: No images to upload!");
				return 0;
			}
			for (int i = 0; i < m_numPages; i++)
			{
				// replace the page number after the last "_"
				int lastIndex = m_filename.lastIndexOf("_");
				if (lastIndex != -1)
					m_filename = m_filename.substring(0, lastIndex + 1) + i;
				else
				{
					m_debugFrame.append("SaveImages: no _ in filename:" + m_filename);
					return 0;
				}

				ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
				JPEGEncodeParam jep = new JPEGEncodeParam();
				// Maps compression to a JPEG quality between 0.0 and 1.0, e.g. 75 gives 0.75.
				float comp = m_compression / 100.0f;
				m_debugFrame.append("comp float:" + comp);
				jep.setQuality(comp);
	            JAI.create("encode", m_images[i], tempStream, "JPEG", jep);
	            
	            byte[] b = new byte[4096];
	            int len;
	            ByteArrayInputStream bais = new ByteArrayInputStream(tempStream.toByteArray());
	            File out = new File(m_filename + "." + m_fileext);
	            // Copies the encoded bytes to the file in 4096-byte chunks; try-with-resources
	            // closes the file even when writing fails.
	            try (FileOutputStream fos=  new FileOutputStream(out)) {
	                while ((len = bais.read(b, 0, b.length)) != -1) {
	                    fos.write(b, 0, len);
	                }
	                fos.flush();
	            }
	            bais.close();
			    
			    // E.g. 3 pages report 33, 66 and then 100.
			    setProgress( 100 * (i + 1) / m_numPages);
			}	
		} catch (Exception e) {  //catch exceptions and write them to output
			// Pages written before the failure stay on disk even though 0 is returned.
			m_debugFrame.append("EXCEPTION in SaveImages:" + Helper.throwable2String(e));
			return 0;
		}
		return m_numPages;
	
	}
}
