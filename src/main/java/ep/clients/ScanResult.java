package ep.clients;

/**
 * The result of a scan: the first page's file name (ending in "_0", without extension), the extension
 * and the number of pages.
 */
public class ScanResult {
	String m_filename;
	String m_fileext;
	int m_num;
	
	/**
	 * filename is the first page's name, and the other pages differ only in the number after the
	 * last "_".
	 */
	public ScanResult(String filename, String fileext, int num) {
		m_filename = filename;
		m_fileext = fileext;
		m_num = num;
	}

	public String getFilename() {
		return m_filename;
	}

	public String getFileext() {
		return m_fileext;
	}

	public int getNum() {
		return m_num;
	}
}
