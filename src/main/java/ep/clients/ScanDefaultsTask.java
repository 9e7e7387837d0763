package ep.clients;

import javax.swing.SwingWorker;

/**
 * Opens the driver's defaults dialog and polls once per second until the status reads 0.
 * Never times out.
 */
public class ScanDefaultsTask extends SwingWorker<String, Void> {
	DebugFrame m_debugFrame;
	
	public ScanDefaultsTask(DebugFrame debugFrame) {
		m_debugFrame = debugFrame;
		
	}

	@Override
	protected String doInBackground() throws Exception {
		setProgress(0);
		
		ScannerInterface.defaultsDlg();
		int state = -1;
		do {
			state = ScannerInterface.getStatus();
			m_debugFrame.append("Status:" + state);
			// Only status 0 ends the wait. The sleep follows every poll, so the wait lasts at
			// least one second.
			Thread.sleep(1000);
		}  while (state != 0);
		setProgress(100);	
		m_debugFrame.append("scan defaults finished");
		return null;		
	}
}
