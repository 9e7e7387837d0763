package ep.clients;

/**
 * Splits a text at a delimiter; unlike java.util.StringTokenizer an empty field between two
 * delimiters is a token, so fields keep their positions.
 */
public class IMStringTokenizer
{
	String m_text;
	char m_delimiter;
	int m_pos = 0;

	public IMStringTokenizer(String text, char delimiter)
	{
		m_text = text;
		m_delimiter = delimiter;
	}

	public boolean hasMoreTokens()
	{
		// The <= means a trailing delimiter gives a last empty token, so "a,,b," yields a, "", b,
		// "", and empty text yields one "".
		return m_pos <= m_text.length();
	}

	public String nextToken()
	{
		int end = m_text.indexOf(m_delimiter, m_pos);
		if (end < 0)
			end = m_text.length();
		String token = m_text.substring(m_pos, end);
		m_pos = end + 1;
		return token;
	}
}
