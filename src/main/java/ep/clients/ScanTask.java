/*
 * Runs a scan in a background SwingWorker: it shows or hides the scanner's own interface, starts
 * the scan, polls the status until it reads 0, and returns a ScanResult with the first page's temp
 * path, "JPG" and the page count.
 */
package ep.clients;

import javax.swing.SwingWorker;

public class ScanTask extends SwingWorker<ScanResult, Void> {
	static final String FIRST_PAGE = "eRadScanTest_0"; // the scanned pages' temp file name, without extension
	boolean m_interfaceVisible;
	DebugFrame m_debugFrame;
	
	public ScanTask(boolean interfaceVisible, DebugFrame debugFrame) {
		m_interfaceVisible = interfaceVisible;
		m_debugFrame = debugFrame;
		
	}

	@Override
	protected ScanResult doInBackground() throws Exception {
		setProgress(0);
		
		if (m_interfaceVisible)
		{
			m_debugFrame.append("interface visible");
			ScannerInterface.showInterface();
		}
		else
		{
			m_debugFrame.append("interface NOT visible");
			ScannerInterface.hideInterface();
		}
		
		ScannerInterface.scanStart();
		m_debugFrame.append("scan start ok");
		setProgress(10);
		int state = -1; 
		do {
			// Waits a second before each status read, including the first; there is no timeout, so
			// the loop runs until the status reads 0.
			Thread.sleep(1000);
			state = ScannerInterface.getStatus();
			m_debugFrame.append("Status:" + state);
		}  while (state != 0);
		setProgress(100);
		m_debugFrame.append("scan finished");
		int numOfPages = ScannerInterface.getNumOfPages();
		m_debugFrame.append("Number of pages:" + numOfPages);
		String tempdir = System.getProperties().getProperty("java.io.tmpdir");
		m_debugFrame.append("tempdir:" + tempdir);
		// Puts the file in java.io.tmpdir; the name ends in "_0", the form SaveImagesTask expects
		// when it replaces the text after the last underscore.
		String filename = new java.io.File(tempdir, FIRST_PAGE).getPath();
		ScanResult result = new ScanResult(filename, "JPG", numOfPages);
		return result;		
	}
}
