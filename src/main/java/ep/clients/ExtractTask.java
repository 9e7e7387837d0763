/*
 * Runs on a SwingWorker background thread, walking the zip's entries in order and writing each one
 * under the target folder. Any exception stops the walk, records the paths with a stack trace for
 * getDebug, and makes the result false; files written before the failure stay on disk.
 */
package ep.clients;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingWorker;

/**
 * Extracts every entry of a zip file into a folder, creating sub-folders.
 * Result: true when all was extracted, false otherwise (see getDebug).
 */
public class ExtractTask extends SwingWorker<Boolean, Void> {
	File m_zipFile;
	File m_targetFolder;
	String m_debug = "";

	public ExtractTask(File zipFile, File targetFolder) {
		m_zipFile = zipFile;
		m_targetFolder = targetFolder;
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		setProgress(0);
		try (ZipFile zip = new ZipFile(m_zipFile)) {
			int count = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(m_targetFolder, entry.getName());
				if (entry.isDirectory())
					Files.createDirectories(file.toPath());
				else {
					// Parent folders are made first because a zip need not list a folder entry
					// before the files inside it.
					Files.createDirectories(file.getParentFile().toPath());
					try (InputStream in = zip.getInputStream(entry)) {
						// A file already at that path is overwritten.
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				// Progress counts entries, not bytes: with 4 entries it goes 25, 50, 75, 100.
				setProgress(++count * 100 / zip.size());
			}
		} catch (Exception e) {
			m_debug = "Extracting " + m_zipFile + " into " + m_targetFolder
				+ " failed:\n" + Helper.throwable2String(e);
			return false;
		}
		return true;
	}

	// what went wrong, for the debug frame
	public String getDebug() {
		return m_debug;
	}
}
