/*
 * Opens the scanner's source-selection dialog in a background SwingWorker, polling
 * ScannerInterface.getStatus once a second and logging each value until it reads 0, then reports
 * 100% progress and returns null.
 */
package ep.clients;

import javax.swing.SwingWorker;

public class ScanSourceTask extends SwingWorker<String, Void> {
	DebugFrame m_debugFrame;
	
	public ScanSourceTask(DebugFrame debugFrame) {
		m_debugFrame = debugFrame;
		
	}

	@Override
	protected String doInBackground() throws Exception {
		setProgress(0);
		
		ScannerInterface.sourceDlg();
		int state = -1;
		do {
			state = ScannerInterface.getStatus();
			m_debugFrame.append("Status:" + state);
			Thread.sleep(1000);
		}  while (state != 0);
		setProgress(100);	
		m_debugFrame.append("scan source finished");
		return null;		
	}
}
