/*
 * Downloads a file from a page-supplied URL in a browser applet and then, according to the mode
 * parameter, opens it with the desktop, moves it to a file the user picks, or extracts it into a
 * directory the user picks. A card layout switches the applet between a start button, a progress
 * bar and a result panel. Pressing start runs the download on a two-thread pool, and in SAVE or
 * EXTRACT mode it runs the file chooser beside it. Each task reports back through property change
 * events, and two completion flags let checkAndStartExtract act only once both tasks have
 * finished. Every outcome ends in done, which shows the result card and may call the page function
 * named by donecallback.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Format;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;

/**
 * Generic file downloader applet. Depending on the mode this applet will
 * 1. Download file from the given URL and ask user where to save it.
 * 2. Extract downloaded file and ask user where to put extracted content.
 * 3. Try to open downloaded file.
 */
public class FileDownloader extends JApplet
	implements PropertyChangeListener, ActionListener {
	private static final long serialVersionUID = -512311102808769747L;

	/**
	 * Decides what checkAndStartExtract does with the finished download: OPEN hands it to the
	 * desktop, SAVE moves it to the chosen file, and EXTRACT unpacks it into the chosen directory.
	 */
	enum Mode {
		OPEN,
		SAVE,
		EXTRACT,
	}

	/**
	 * Message keys preloaded by LocalizedHandler.load in init. Index 0, the start button text, is
	 * also the fallback label when no stlabel parameter is given, so its position matters.
	 */
	private static final String[] RESOURCE_NAMES = {
		"APPLET_DICOM_EXPORT_BUTTON_START", "APPLET_DICOM_EXPORT_BUTTON_RESTART", 
		"APPLET_DICOM_EXPORT_BUTTON_SAVE", "APPLET_DICOM_EXPORT_BUTTON_DETAILS", 
		"APPLET_DICOM_EXPORT_BUTTON_HIDE_DETAILS", "APPLET_DICOM_EXPORT_FS_ZIP_TITLE",
		"APPLET_DICOM_EXPORT_FS_ZIP_BUTTON", "APPLET_DICOM_EXPORT_FS_ZIP_BUTTON_TOOLTIP",
		"APPLET_DICOM_EXPORT_FS_ISO_TITLE","APPLET_DICOM_EXPORT_FS_ISO_BUTTON",
		"APPLET_DICOM_EXPORT_FS_ISO_BUTTON_TOOLTIP", "APPLET_DICOM_EXPORT_PROGRESS_DOWNLOADING",
		"APPLET_DICOM_EXPORT_PROGRESS_EXTRACTING", "APPLET_DICOM_EXPORT_RESULT_ERROR",
		"APPLET_DICOM_EXPORT_RESULT_CANCELED", "APPLET_DICOM_EXPORT_RESULT_SAVED",
		"APPLET_DICOM_EXPORT_RESULT_SAVEFILE", "APPLET_DICOM_EXPORT_RESULT_COMPLETED",
		"APPLET_DICOM_EXPORT_RESULT_OPENING", "APPLET_DICOM_EXPORT_RESULT_EXTRACT_FAILED"};


	//called by the browser when the applet is loaded
	@Override
	public void init() {
		//two threads so that file selection and download can run in parallel
		m_threadPool = new ScheduledThreadPoolExecutor(2);
		// Loads the message keys before the label fallback below looks one up.
		LocalizedHandler.load(getParameter("server"), getParameter("sessionid"),
			RESOURCE_NAMES);
		m_url = getParameter("fileurl");
		m_fileName = getParameter("filename");
		// A missing mode parameter, or any value other than SAVE or EXTRACT, gives OPEN.
		String mode = getParameter("mode");
		if ("SAVE".equals(mode))
			m_mode = Mode.SAVE;
		else if ("EXTRACT".equals(mode))
			m_mode = Mode.EXTRACT;
		else
			m_mode = Mode.OPEN;

		m_label = getParameter("stlabel");
		if (m_label == null)
			m_label = LocalizedHandler.getSimpleMessage(RESOURCE_NAMES[0]);
		m_buttonUrl = getParameter("buttonurl");
		m_doneCallBack = getParameter("donecallback");
		
		// Only the exact string true turns debug on. The debug frame is still built and written to
		// either way.
		m_debug = "true".equals(getParameter("debug"));
    	//Execute a job on the event-dispatching thread:
    	//creating this applet's GUI.
		try {
			// Builds the components on the event dispatch thread and waits for it, so the cards
			// exist before init returns. A bad button image URL is only printed, while other
			// failures land in the catch below.
			javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						createGUI();
					} catch (MalformedURLException mfe) {
						mfe.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			System.err.println("createGUI didn't successfully complete");
			System.err.println(Helper.throwable2String(e));
		}
	}

	@Override
	public void stop() {
		//nothing
	}

	@Override
	public void destroy() {
		// Attempts to stop the download and any file selector still running in the pool when the
		// browser discards the applet.
		m_threadPool.shutdownNow();
	}
	
	//Create the GUI. 
	void createGUI() throws MalformedURLException {
		// Colours come from the page. Cyan and blue are used when the page gives none.
		Map<String, Color> param = Helper.getPageColors(this, null);
		Color bg = param.get("bgcolor");
		Color fg = param.get("fgcolor");
		if (bg == null) {
			bg = Color.CYAN;
		}
		if (fg == null) {
			fg = Color.BLUE;
		}

		// The three cards BUTTON, PROGRESS and RESULT share one area, and actionPerformed and done
		// switch between them by name.
		m_cardLayout = new CardLayout();
		setLayout(m_cardLayout);
		JComponent contentPane = (JComponent)getContentPane();
		contentPane.setBackground(bg);
		contentPane.setForeground(fg);
		contentPane.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

		JButton startButton;
		//Create a button with text or icon 
		if (m_buttonUrl == null) {
			startButton = new JButton(m_label);
		}
		else {
			// A buttonurl parameter turns the start button into an image. A malformed value throws
			// here and stops the rest of createGUI.
			ImageIcon buttonIcon = new ImageIcon(new URL(m_buttonUrl));
			startButton = new JButton(buttonIcon);
		}
		startButton.addActionListener(this);
		startButton.setActionCommand("start");
		startButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Image buttons are painted opaque in the page background colour.
		if (m_buttonUrl != null) {
			startButton.setOpaque(true);
			startButton.setBackground(bg);
		}
		startButton.setBorderPainted(false);
		ButtonPanel buttonPanel = new ButtonPanel(startButton);
		//add buttonPanel container into applets content pane
		add(buttonPanel, BUTTON);

		//Create the progress panel
		m_progressPanel = new ProgressPanel("Progress panel", 0, 100);
		m_progressPanel.setBackground(bg);
		m_progressPanel.setForeground(fg);
		//add progressBar container into applets content pane
		add(m_progressPanel, PROGRESS);

		//add result label into applets content pane
		m_resultPanel = new ResultPanel();
		m_resultPanel.setBackground(bg);
		m_resultPanel.setForeground(fg);
		add(m_resultPanel, RESULT);

		// debug frame
		m_debugFrame = new DebugFrame();
		// The frame is created whatever the debug setting, so append calls always have a target;
		// debug only decides whether it starts visible.
		if (m_debug)
			m_debugFrame.setVisible(true);
		
		m_debugFrame.append("Initialized");
		m_debugFrame.append("Button: " + m_buttonUrl);
	}

	/**
	 * Dispatches on the action command. restart and start launch the tasks, save asks for a file
	 * after opening failed, and details and hide toggle the debug frame from a result button.
	 */
	public void actionPerformed(ActionEvent e) {
		// get some info of image-button or restart from result label
		String buttonName = e.getActionCommand();
		String statusMsg = null;

		// Clears the previous run's flags and files so that checkAndStartExtract waits for the new
		// tasks, then falls through to the start branch.
		if ("restart".equals(buttonName)) {
			m_debugFrame.append("Restart button has been clicked");
			m_isFileSelectionFinished = false;
			m_isDownloadFinished = false;
			m_isExtractFinished = false;
			m_tempFile = null;
			m_targetFile = null;
			// continue to start business logic
			buttonName = "start";
		}

		// Shows the progress card and starts the tasks. In OPEN mode no file selector is created
		// here, and checkAndStartExtract relies on that to open the file as soon as the download
		// ends.
		if ("start".equals(buttonName)) {
			m_debugFrame.append("Start button has been clicked");
			m_cardLayout.show(getContentPane(), PROGRESS);
			if (m_mode == Mode.SAVE) {
				m_fileSelectorTask = new FileSelectorTask(
					JFileChooser.FILES_ONLY, m_fileName, null, 
					null, null, false, null, null, true);
			}
			else if (m_mode == Mode.EXTRACT) {
				String dialogTitle = 
					LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_FS_ZIP_TITLE");
				String approveButtonText =
					LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_FS_ZIP_BUTTON");
				String approveButtonToolTip =
					LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_FS_ZIP_BUTTON_TOOLTIP");
				m_fileSelectorTask = new FileSelectorTask(JFileChooser.DIRECTORIES_ONLY, 
					null, dialogTitle, approveButtonText, approveButtonToolTip,
					false, null, null, true);
			}
			if (m_fileSelectorTask != null) {
				m_fileSelectorTask.addPropertyChangeListener(this);
				m_threadPool.execute(m_fileSelectorTask);
				m_debugFrame.append("File Selector Task started");
			}
			statusMsg = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_PROGRESS_DOWNLOADING");
			m_progressPanel.setLabel(statusMsg);

			// The download runs beside the file chooser on the pool's second thread. Its result is
			// the temp file read in onDownloadTaskCompleted.
			m_downloadTask = new DownloadTask(m_url, null);
			m_downloadTask.addPropertyChangeListener(this);
			m_threadPool.execute(m_downloadTask);
			m_debugFrame.append("Download Task started");
		}

		// Switching to SAVE makes checkAndStartExtract move the already downloaded temp file once
		// the selector finishes, because the download flag is already set by then.
		if ("save".equals(buttonName)) {
			// triggered when the downloaded file could not be opened
			m_mode = Mode.SAVE;
			String dialogTitle =
					LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_FS_ISO_TITLE");
			String approveButtonText =
					LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_FS_ISO_BUTTON");
			String approveButtonToolTip =
					LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_FS_ISO_BUTTON_TOOLTIP");
			m_fileSelectorTask = new FileSelectorTask(JFileChooser.FILES_ONLY, m_fileName, 
				dialogTitle, approveButtonText, approveButtonToolTip,
				false, null, null, true);
			m_fileSelectorTask.addPropertyChangeListener(this);
			m_threadPool.execute(m_fileSelectorTask);
			m_debugFrame.append("File Selector Task has been started for save");
		}
		else if ("details".equals(buttonName)) {
			// details and hide swap the same button's command and text, so one result button
			// toggles the debug frame visible and hidden.
			statusMsg = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_BUTTON_HIDE_DETAILS");
			//details are shown in the debug frame
			m_debugFrame.setVisible(true);
			JButton button = (JButton)e.getSource();
			buttonName = "hide";
			button.setActionCommand(buttonName);
			button.setText(statusMsg);
		}
		else if ("hide".equals(buttonName)) {
			statusMsg = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_BUTTON_DETAILS");
			m_debugFrame.setVisible(false);
			JButton button = (JButton)e.getSource();
			buttonName = "details";
			button.setActionCommand(buttonName);
			button.setText(statusMsg);
		}

	}

	// called from propertyChange when download task is finished
	void onDownloadTaskCompleted()
		throws InterruptedException, ExecutionException, IOException {
		m_debugFrame.append("Download finished");
		// A canceled SwingWorker's get throws CancellationException, so a canceled download leaves
		// the temp file null instead.
		m_tempFile = m_downloadTask.isCancelled() ? null : m_downloadTask.get();
		m_isDownloadFinished = true;
		checkAndStartExtract();
	}

	// called from propertyChange when file selector task is finished
	void onFileSelectorTaskCompleted()
		throws InterruptedException, ExecutionException, IOException {
		File[] files = m_fileSelectorTask.get();
		if (files == null)
			m_debugFrame.append("onFileSelectorTaskCompleted:: files is null");
		else
			m_debugFrame.append("onFileSelectorTaskCompleted:: files length is " + files.length);
		// A dialog that was not approved yields a null array, and only the first file is kept. A
		// null target therefore stands for cancellation.
		m_targetFile = (files != null && files.length > 0) ?
			files[0] : null;
		m_isFileSelectionFinished = true;
		// Canceling the chooser also interrupts a download still in progress, whose DONE event
		// then completes the pair.
		if (m_targetFile == null) {// canceled by user
			m_debugFrame.append("File selection canceled");
			if (m_downloadTask != null && !m_downloadTask.isDone()) {
				m_debugFrame.append("Cancel Download Task");
				m_downloadTask.cancel(true);
			}
		}
		else {
			m_debugFrame.append("File selected: " +
				m_targetFile.getAbsolutePath());
		}
		checkAndStartExtract();
	}

	//called when the File Selector Task or the Download Task has completed
	void checkAndStartExtract()
		throws InterruptedException, ExecutionException, IOException {
		m_debugFrame.append("checkAndStartExtract: " +
			m_isDownloadFinished + " | " + m_isFileSelectionFinished + " "
			+ m_mode);

		// Acts only after both tasks have finished, in whichever order their DONE events arrive.
		// The first arrival just logs what is still pending.
		if (m_isDownloadFinished && m_isFileSelectionFinished) {
			if (m_targetFile == null) {
				m_debugFrame.append("No directory was selected");
				// no directory selected
				String statusMsg = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_BUTTON_RESTART");
				String msg = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_RESULT_CANCELED");
				JButton restartButton = new JButton(statusMsg);
				restartButton.addActionListener(this);
				restartButton.setActionCommand("restart");
				restartButton.setAlignmentX(Component.CENTER_ALIGNMENT);
				done(msg, new JButton[] { restartButton }, false);
				// we still need to delete the temp file
				m_tempFile = m_downloadTask.isCancelled() ? null : m_downloadTask.get();
				if (m_tempFile != null)
					m_tempFile.deleteOnExit();
				return;
			}
			// begin extracting of downloaded file
			if (m_mode == Mode.EXTRACT) {
				m_debugFrame.append("Mode: EXTRACT");
				String msg = LocalizedHandler.getCompoundMessage("APPLET_DICOM_EXPORT_PROGRESS_EXTRACTING",
						new Format[] {null}, new Object[] { m_fileName },
						false);
				m_progressPanel.setLabel(msg);
				m_progressPanel.setProgress(0);
				m_extractTask = new ExtractTask(m_tempFile, m_targetFile);
				m_extractTask.addPropertyChangeListener(this);
				// execute uses SwingWorker's own executor, not the two-thread pool.
				m_extractTask.execute();
				m_debugFrame.append("Extract Task started");
			}
			else if (m_mode == Mode.SAVE) {
				m_debugFrame.append("Mode: SAVE");
				// Overwrites an existing target. An IOException here propagates to propertyChange,
				// which shows the error result.
				Files.move(m_tempFile.toPath(), m_targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				m_debugFrame.append("Save DONE");
				String simpleMessage =  LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_RESULT_SAVED");
				done(simpleMessage,	null, true);
			}
			else {
				m_debugFrame.append("Mode: ???");
			}
		}
		else {
			// return if one of the task is still in process
			if (m_fileSelectorTask == null) { // not needed, so trying to open directly
				// With no file selector the selection flag stays false, so this branch runs when
				// the download's DONE event arrives. In OPEN mode the temp file is then handed
				// straight to the system.
				if (m_mode == Mode.OPEN) {
					m_debugFrame.append("Opening " + m_fileName);
					// 1st way: Desktop API
					try {
						// Desktop.open launches the application the system associates with the
						// file. On IOException a shell command is tried next.
						Desktop desktop = Desktop.getDesktop();
						desktop.open(m_tempFile);
					} catch (IOException ioe) {
						m_debugFrame.append("EXCEPTION: " + ioe.toString());
						m_debugFrame.append(Helper.throwable2String(ioe));
						// 2nd way: Shell Execute API
						m_debugFrame.append("Trying shell execute");
						try {
							// Second attempt through a Windows shell command. Only if starting it
							// throws does the applet fall back to saving.
							Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL \"" +
								m_tempFile.getAbsolutePath() + "\"");
						} catch (Exception e) {
							m_debugFrame.append("EXCEPTION: " + e.toString());
							m_debugFrame.append(Helper.throwable2String(e));
							// warn user and let them save file
							String statusMsg = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_BUTTON_SAVE");
							
							String msg = LocalizedHandler.getCompoundMessage("APPLET_DICOM_EXPORT_RESULT_SAVEFILE",
								new Format[] {null}, new Object[] { m_fileName }, false);
							JButton okButton = new JButton(statusMsg);
							okButton.addActionListener(this);
							okButton.setActionCommand("save");
							okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
							done(msg, new JButton[] { okButton }, false);
							// The programmatic click goes through actionPerformed's save branch,
							// which switches to SAVE and opens the chooser at once.
							okButton.doClick();
							return;
						}
					}
					// The opened file is left for the viewer and removed only when the JVM exits.
					m_tempFile.deleteOnExit();
					done(LocalizedHandler.getCompoundMessage("APPLET_DICOM_EXPORT_RESULT_OPENING",
							new Format[] {null}, new Object[] { m_fileName }, false), null, true);
				}
			}
			else { 
				if (!m_isDownloadFinished )
					m_debugFrame.append("Waiting for download task");
				if (!m_isFileSelectionFinished )
					m_debugFrame.append("Waiting for File Selection task");
			}
		}
	}

	//called from propertyChange when extract task is finished
	void onExtractTaskCompleted()
		throws InterruptedException, ExecutionException {
		m_debugFrame.append("Extracting " + m_fileName + " finished");
		// get returns at once because the task is DONE. The temp archive is deleted whatever the
		// outcome.
		Boolean res = m_extractTask.get();
		m_tempFile.delete();
		String statusMsg = null;
		// On failure the task's own debug text is added to the debug frame first, so the details
		// button reveals it.
		if (res) {
			statusMsg = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_RESULT_COMPLETED");
			done(statusMsg, null, true);
		}
		else {
			statusMsg = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_BUTTON_DETAILS");
			String msg = LocalizedHandler.getCompoundMessage("APPLET_DICOM_EXPORT_RESULT_EXTRACT_FAILED",
				new Format[] {null}, new Object[] { m_fileName }, false);
			JButton detailsButton = new JButton(statusMsg);
			detailsButton.addActionListener(this);
			detailsButton.setActionCommand("details");
			detailsButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			m_debugFrame.append("Extract error:\n" +
				m_extractTask.getDebug());
			done(msg, new JButton[] { detailsButton }, false);
		}
	}

	// shows the result panel and, if requested, calls the JS done callback
	void done(String msg, JButton[] buttons, boolean doneCallBack) {
		// Success paths pass true and so trigger the page callback. Canceled, failed and
		// save-prompt results pass false.
		m_resultPanel.setResult(msg, buttons);
		m_cardLayout.show(getContentPane(), RESULT);
		if (doneCallBack && m_doneCallBack != null)
			Helper.callJSFunc(this, m_doneCallBack, null);
	}

	//called when a Task changed one of its properties
	public void propertyChange(PropertyChangeEvent evt) {
		m_debugFrame.append("Property Changed: " +
			evt.getPropertyName());
		// Progress events from the download and extract tasks drive the progress bar. SwingWorker
		// delivers these events on the event dispatch thread, the same thread as actionPerformed,
		// so the flags and fields change there.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer)evt.getNewValue();
			m_debugFrame.append("    Progress: " + progress);
			m_progressPanel.setProgress(progress);
		}
		else if ("state" == evt.getPropertyName()) {
			// Only the DONE state leads anywhere; other states are ignored.
			if (evt.getNewValue() != SwingWorker.StateValue.DONE)
				return;
			Object source = evt.getSource();
			String statusMsg = null;
			try {
				// The event source tells which task finished. Any exception from get, the move or
				// a handler ends in a generic error result with a details button.
				if (source instanceof DownloadTask) {
					m_debugFrame.append("Download Task finished");
					onDownloadTaskCompleted();
				}
				else if (source instanceof FileSelectorTask) {
					m_debugFrame.append("File Selector Task finished");
					onFileSelectorTaskCompleted();
				}
				else if (source instanceof ExtractTask) {
					m_debugFrame.append("Extract Task finished");
					onExtractTaskCompleted();
				}
			} catch (Exception e) {
				m_debugFrame.append("EXCEPTION: " + e.toString());
				m_debugFrame.append(Helper.throwable2String(e));
				statusMsg = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_BUTTON_DETAILS");
				String msg = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_RESULT_ERROR");
				JButton detailsButton = new JButton(statusMsg);
				detailsButton.addActionListener(this);
				detailsButton.setActionCommand("details");
				detailsButton.setAlignmentX(Component.CENTER_ALIGNMENT);
				done(msg, new JButton[] { detailsButton }, false);
			}
			return;
		}
	}

	/** Show text in applet info */
	@Override
	public String getAppletInfo() {
		return "Northwind Imaging FileDownloader v1.0\n";
	}

	/** Describes the parameters for this applet */
	@Override
	public String[][] getParameterInfo() {
		// Names, types and descriptions of the parameters read in init.
		String[][] info = {
				{"fileurl", "string", "URL to the file to be downloaded"},
				{"filename", "string", "Name of the file to be downloaded"},
				{"mode", "string", "Save mode: SAVE, EXTRACT, OPEN"},
				{"stlabel", "string", "Label for the start button"},
				{"buttonurl", "string", "URL to the button image"},
				{"donecallback", "string", "name of the js function to be called when download completes"},
				{"debug", "string", "Debug mode: show debug info in debug frame"},
		};
		return info;
	}

	DebugFrame m_debugFrame;
	ButtonPanel m_buttonPanel;
	ProgressPanel m_progressPanel;
	ResultPanel m_resultPanel;

	CardLayout m_cardLayout;

	/**
	 * Latest task of each kind, read by the completion handlers to fetch results or to cancel.
	 */
	DownloadTask m_downloadTask;
	FileSelectorTask m_fileSelectorTask;
	ExtractTask m_extractTask;

	//parameters received from the browser
	String m_url;
	String m_fileName;
	String m_label;
	String m_buttonUrl;
	String m_doneCallBack;
	/**
	 * Can change from OPEN to SAVE when opening fails and the save branch runs.
	 */
	Mode m_mode;

	//temp file where the url is saved
	File m_tempFile;
	//file or directory selected by the user
	File m_targetFile;

	//some flags
	boolean m_isFileSelectionFinished;
	/**
	 * Set by the completion handlers and cleared on restart. checkAndStartExtract proceeds only
	 * when both are true.
	 */
	boolean m_isDownloadFinished; 
	boolean m_isExtractFinished;
	boolean m_debug;

	/**
	 * Two threads, so the download and the blocked file selector can run together.
	 */
	ScheduledThreadPoolExecutor m_threadPool;

	/**
	 * Card names used with m_cardLayout.
	 */
	static final String BUTTON = "BUTTON";
	static final String PROGRESS = "PROGRESS";
	static final String RESULT = "RESULT";
}
