/*
 * Runs the upload on a SwingWorker thread and logs each step to the debug frame. The body is
 * written straight to the connection stream. After that, the response code decides whether the
 * reply is read as UTF-8. Progress only moves from 0 to 100 on success.
 */
package ep.clients;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingWorker;

/**
 * Posts a file as multipart/form-data, the params as form fields and the file under fieldName.
 * Returns the server's reply, or null when the upload failed (connection error or error status).
 */
public class UploadTask extends SwingWorker<String, Void>
{
	String m_url;
	String m_filePath;
	DebugFrame m_debugFrame;
	String m_fieldName;
	Properties m_params;

	public UploadTask(String url, String filePath, DebugFrame debugFrame, String fieldName, Properties params)
	{
		m_url = url;
		m_filePath = filePath;
		m_debugFrame = debugFrame;
		m_fieldName = fieldName;
		m_params = params;
	}

	@Override
	protected String doInBackground() throws Exception
	{
		setProgress(0);
		File file = new File(m_filePath);
		// The hex nanoTime suffix makes the boundary differ from one upload to the next.
		String boundary = "----UploadBoundary" + Long.toHexString(System.nanoTime());
		m_debugFrame.append("uploading " + m_filePath + " to " + m_url);
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(m_url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream out = conn.getOutputStream())
			{
				// Each param becomes a text part of its own, written before the file part.
				for (String name : m_params.stringPropertyNames())
				{
					write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
						+ m_params.getProperty(name) + "\r\n");
				}
				// The file part comes last, using the file's own name as filename and a generic
				// binary content type.
				write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + m_fieldName + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				// Streams the file's bytes to the connection without holding the whole file in
				// memory.
				Files.copy(file.toPath(), out);
				// The closing boundary carries two trailing dashes, which end the multipart body.
				write(out, "\r\n--" + boundary + "--\r\n");
			}
			int status = conn.getResponseCode();
			m_debugFrame.append("upload status:" + status);
			// A 4xx or 5xx status returns null without reading the reply;
			// HttpURLConnection.getInputStream would throw for these statuses.
			if (status >= 400)
				return null;
			String reply;
			try (InputStream in = conn.getInputStream())
			{
				reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			m_debugFrame.append("upload reply:" + reply);
			setProgress(100);
			return reply;
		}
		catch (IOException e)
		{
			// Only IOExceptions are caught here; any other exception propagates and surfaces
			// through get().
			m_debugFrame.append("upload failed:" + Helper.throwable2String(e));
			return null;
		}
	}

	private static void write(OutputStream out, String text) throws IOException
	{
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
