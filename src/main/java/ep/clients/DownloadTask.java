package ep.clients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.SwingWorker;

/**
 * Reads a URL into a new temporary file and returns that file; progress 0..100 follows the content
 * length. cancel(true) stops it and deletes the partial file.
 */
public class DownloadTask extends SwingWorker<File, Void>
{
	String m_url;
	String m_suffix;
	String m_prefix;

	public DownloadTask(String url, String suffix)
	{
		this(url, suffix, "download");
	}

	/**
	 * suffix and prefix name the temporary file as in File.createTempFile (null suffix: ".tmp").
	 */
	public DownloadTask(String url, String suffix, String prefix)
	{
		m_url = url;
		m_suffix = suffix;
		m_prefix = prefix;
	}

	@Override
	protected File doInBackground() throws Exception
	{
		setProgress(0);
		URLConnection conn = new URL(m_url).openConnection();
		InputStream in = conn.getInputStream();
		// This is -1 when the server sends no length, and then progress stays 0 until the final
		// 100.
		long length = conn.getContentLengthLong();
		File file = File.createTempFile(m_prefix, m_suffix);
		// Naming in here also closes the connection's stream when writing fails.
		try (in; OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			long done = 0;
			int n;
			// Cancellation is checked before every read, and a read of 0 or -1 ends the copy.
			while (!isCancelled() && (n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
				done += n;
				// Multiplying before dividing gives whole percents, for example 4096 of 16384
				// bytes gives 25.
				if (length > 0)
					setProgress((int) (done * 100 / length));
			}
		}
		if (isCancelled())
		{
			file.delete();
			return null;
		}
		setProgress(100);
		return file;
	}
}
