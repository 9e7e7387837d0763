package ep.clients;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The applets' texts in the session's language, asked from the server:
 * GET server/messages?sessionid=ID&keys=K1,K2,... answered with KEY=text lines (UTF-8).
 */
public class LocalizedHandler
{
	/**
	 * The map is volatile and only ever replaced as a whole, so other threads see the old map or
	 * the new one complete.
	 */
	private static volatile Map<String, String> m_messages = new HashMap<String, String>();

	/**
	 * Loads the texts of the keys (replacing those loaded before) and returns a short result for the
	 * debug log.
	 */
	public static String load(String server, String sessionid, String[] keys)
	{
		Map<String, String> messages = new HashMap<String, String>();
		// It is emptied first, so after a failed load every text falls back to its key.
		m_messages = new HashMap<String, String>();
		if (server == null)
			return "no server given, the texts are their keys";
		// Both values are URL-encoded, the keys as one comma-joined value, and a null session id
		// is sent as "".
		String url = server + "/messages?sessionid=" + URLEncoder.encode(sessionid == null ? "" : sessionid, StandardCharsets.UTF_8)
			+ "&keys=" + URLEncoder.encode(String.join(",", keys), StandardCharsets.UTF_8);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				int eq = line.indexOf('=');
				// The split is at the first '=', so a text may itself contain '='. Lines with no
				// key before an '=' are skipped, and a repeated key keeps its last text.
				if (eq > 0)
					messages.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		catch (IOException e)
		{
			return "no texts from " + server + ": " + e;
		}
		m_messages = messages;
		return messages.size() + " of " + keys.length + " texts loaded";
	}

	/**
	 * The loaded text, or the key itself when the server gave none.
	 */
	public static String getSimpleMessage(String key)
	{
		String text = m_messages.get(key);
		return text == null ? key : text;
	}

	/**
	 * The text with {0}... filled from args; a null format keeps the default one.
	 */
	public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean flag)
	{
		// The text is a MessageFormat pattern, so a literal apostrophe has to be doubled in it.
		MessageFormat mf = new MessageFormat(getSimpleMessage(key));
		for (int i = 0; i < formats.length; i++)
		{
			if (formats[i] != null)
				mf.setFormatByArgumentIndex(i, formats[i]);
		}
		return mf.format(args);
	}
}
