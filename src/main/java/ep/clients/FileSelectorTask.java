/*
 * Shows a JFileChooser inside a SwingWorker, so the caller learns the chosen file or directory
 * through get and a DONE state event. The constructor only stores the chooser settings.
 * doInBackground re-runs itself on the event dispatch thread and blocks until the dialog closes,
 * then returns the selected files, or null when the choice was not approved.
 */
package ep.clients;

import java.io.File;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

public class FileSelectorTask extends SwingWorker<File[], Void> {
	//parameters for FileChooser
	int m_mode; // selection mode: FILES_ONLY or DIRECTORIES_ONLY
	String m_proposedName; // suggested name
	String m_dialogTitle;
	String m_approveButtonText;
	String m_approveButtonToolTip;
	boolean m_isMultipleEnabled;
	FileFilter m_fileFilter;
	// file with a saved dir name if any
	String m_saveDirFile; 
	boolean m_isAllFilesFilterEnabled;

	FileSelectorTask(int mode, String proposedName, String dialogTitle,
			String approveButtonText, String approveButtonToolTip,
			boolean isMultipleEnabled, FileFilter fileFilter, String saveDirFile,
			boolean isAllFilesFilterEnabled) {
		m_mode = mode;
		m_proposedName = proposedName;
		m_dialogTitle = dialogTitle;
		m_approveButtonText = approveButtonText;
		m_approveButtonToolTip = approveButtonToolTip;
		m_isMultipleEnabled = isMultipleEnabled;
		m_fileFilter = fileFilter;
		m_saveDirFile = saveDirFile;
		m_isAllFilesFilterEnabled = isAllFilesFilterEnabled;
	}

	/*
	 * Main task. The background thread waits while this code builds and shows the chooser on the
	 * event dispatch thread.
	 * @see javax.swing.SwingWorker#doInBackground()
	 */
	@Override
	protected File[] doInBackground() throws Exception {
		// Swing components belong on the event dispatch thread, so off it the method wraps itself
		// in a FutureTask, runs that with invokeAndWait and returns its result. The nested call
		// then passes this check.
		if (!SwingUtilities.isEventDispatchThread()) {
			FutureTask<File[]> onEventThread = new FutureTask<File[]>(this::doInBackground);
			SwingUtilities.invokeAndWait(onEventThread);
			return onEventThread.get();
		}
		String curDir = null;
		// When set, the text of the saved directory file becomes the chooser's starting directory.
		if (m_saveDirFile != null)
			curDir = Helper.readTextFile(m_saveDirFile);
		JFileChooser fc = new JFileChooser(curDir);
		fc.setDialogType(JFileChooser.SAVE_DIALOG);
		fc.setFileSelectionMode(m_mode);
		fc.setMultiSelectionEnabled(m_isMultipleEnabled);
		fc.setAcceptAllFileFilterUsed(m_isAllFilesFilterEnabled);
		if (m_dialogTitle != null)
			fc.setDialogTitle(m_dialogTitle);
		if (m_proposedName != null)
			fc.setSelectedFile(new File(m_proposedName));
		if (m_approveButtonText != null)
			fc.setApproveButtonText(m_approveButtonText);
		if (m_approveButtonToolTip != null)
			fc.setApproveButtonToolTipText(m_approveButtonToolTip);
		if (m_fileFilter != null)
			fc.setFileFilter(m_fileFilter);

		// Displays the file selection dialog
		int returnVal = (m_approveButtonText == null ?
			fc.showSaveDialog(null) : fc.showDialog(null, null));
		File[] files = null;
		// A canceled or failed dialog returns null. Single selection still returns a one-element
		// array.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			if (m_isMultipleEnabled)
				files = fc.getSelectedFiles();
			else
				files = new File[] { fc.getSelectedFile() };
		}
		return files;
	}
}
