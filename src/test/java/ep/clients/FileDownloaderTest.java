/*
 * Drives FileDownloader through AppletHarness in each mode and checks the bytes that land on disk
 * and the result text that appears. start() launches the applet with the mode, file URL, file name
 * and server base, then presses the button whose action command is "start". choose() waits for the
 * file chooser and approves a file on the event dispatch thread, and awaitResult() waits for a
 * JLabel that shows the localized text of a result key. Each test gets a fresh temp folder and
 * applet, the harness is stopped after each test, and served() reads the expected bytes from the
 * served copy.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDownloaderTest {
	/**
	 * JUnit creates a new folder for each test and removes it afterwards.
	 */
	@TempDir
	File m_dir;
	AppletHarness m_harness;
	FileDownloader m_applet;

	@AfterEach
	void stop() {
		// Stays null in tests that run a task without starting the applet.
		if (m_harness != null)
			m_harness.stop();
	}

	@Test
	void saveStoresTheDownloadedFile() throws Exception {
		start("SAVE", "report.txt");
		// The chooser is awaited first because a showDialog frame on the event queue thread exists
		// only while the modal chooser is open.
		AppletHarness.awaitChooser();
		// the chooser is shown on the event dispatch thread, not on the task's
		assertTrue(Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getName().startsWith("AWT-EventQueue")
			&& Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("showDialog"))));
		File target = new File(m_dir, "saved.txt");
		// An existing file with other content checks that saving replaces it.
		Files.writeString(target.toPath(), "old");
		choose(target);
		awaitResult("APPLET_DICOM_EXPORT_RESULT_SAVED");
		assertArrayEquals(served("report.txt"), Files.readAllBytes(target.toPath()));
	}

	// the file can't be moved there: the failure text with Details, not "saved"
	@Test
	void saveThatCannotLandShowsTheFailure() throws Exception {
		start("SAVE", "report.txt");
		// The parent folder "missing" does not exist, so the downloaded file cannot be moved
		// there.
		choose(new File(m_dir, "missing/saved.txt"));
		awaitResult("APPLET_DICOM_EXPORT_RESULT_ERROR");
		// press throws when no showing button has the "details" command, so this line checks that
		// the button is offered.
		press("details");
	}

	@Test
	void extractPutsTheZipsFilesInTheFolder() throws Exception {
		start("EXTRACT", "reports.zip");
		choose(m_dir);
		awaitResult("APPLET_DICOM_EXPORT_RESULT_COMPLETED");
		// The expected names and sizes come from the served zip itself; the size check keeps an
		// empty archive from passing the loop trivially.
		try (ZipFile zip = new ZipFile(new File(AppletHarness.www(), "reports.zip"))) {
			assertTrue(zip.size() > 0);
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File file = new File(m_dir, entry.getName());
				assertTrue(file.exists(), entry.getName());
				// Directories are only checked to exist; only files are compared by size.
				if (!entry.isDirectory())
					assertEquals(entry.getSize(), file.length(), entry.getName());
			}
		}
	}

	@Test
	void extractOfNoZipFailsWithDebugText() throws Exception {
		File noZip = new File(m_dir, "no.zip");
		Files.writeString(noZip.toPath(), "no zip");
		// The task runs without any applet; get() blocks until it has finished.
		ExtractTask task = new ExtractTask(noZip, m_dir);
		task.execute();
		assertFalse(task.get());
		// The debug text is passed as the assertion message so a failure shows it.
		assertTrue(task.getDebug().contains("no.zip"), task.getDebug());
	}

	// no desktop can open the file here: the applet offers Save with the save chooser
	@Test
	void openFallsBackToSave() throws Exception {
		start("OPEN", "report.txt");
		File target = new File(m_dir, "opened.txt");
		choose(target);
		awaitResult("APPLET_DICOM_EXPORT_RESULT_SAVED");
		assertArrayEquals(served("report.txt"), Files.readAllBytes(target.toPath()));
	}

	@Test
	void cancelOffersRestartWhichStartsOver() throws Exception {
		start("SAVE", "report.txt");
		JFileChooser chooser = AppletHarness.awaitChooser();
		// Waiting for the download to finish makes this the case of cancelling after the download;
		// cancelDuringDownloadOffersRestart covers cancelling before it ends.
		AppletHarness.await("download", () -> m_applet.m_isDownloadFinished);
		AppletHarness.edt(() -> chooser.cancelSelection());
		awaitResult("APPLET_DICOM_EXPORT_RESULT_CANCELED");
		// Restart must show the chooser again and run a complete save.
		press("restart");
		File target = new File(m_dir, "again.txt");
		choose(target);
		awaitResult("APPLET_DICOM_EXPORT_RESULT_SAVED");
		assertTrue(target.exists());
	}

	// the chooser cancelled while the download still waits for a server that never answers
	@Test
	void cancelDuringDownloadOffersRestart() throws Exception {
		// The socket is bound but nothing ever reads from it or answers, so the download stays
		// waiting until the chooser is cancelled; try-with-resources closes it once the test ends.
		try (ServerSocket silent = new ServerSocket(0)) {
			start("SAVE", "report.txt", "http://localhost:" + silent.getLocalPort() + "/report.txt");
			JFileChooser chooser = AppletHarness.awaitChooser();
			AppletHarness.edt(() -> chooser.cancelSelection());
			awaitResult("APPLET_DICOM_EXPORT_RESULT_CANCELED");
		}
	}

	void start(String mode, String file) {
		// The file is fetched from the served copy under the same name.
		start(mode, file, AppletHarness.base() + "/" + file);
	}

	// starts the applet on a file and presses Start
	void start(String mode, String file, String url) {
		String base = AppletHarness.base();
		m_applet = new FileDownloader();
		// Every parameter's value follows the first '=', so the URL may carry its own query.
		m_harness = AppletHarness.start(m_applet, "mode=" + mode, "fileurl=" + url,
			"filename=" + file, "server=" + base, "sessionid=1", "donecallback=done");
		press("start");
	}

	static void press(String command) {
		// press fails with NullPointerException when no showing button has the command.
		JButton button = AppletHarness.find(JButton.class, b -> command.equals(b.getActionCommand()));
		AppletHarness.edt(() -> button.doClick());
	}

	static void choose(File file) {
		JFileChooser chooser = AppletHarness.awaitChooser();
		AppletHarness.edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	static void awaitResult(String key) {
		// The key is resolved to its text once, before waiting, and labels must match that text
		// exactly.
		String msg = LocalizedHandler.getSimpleMessage(key);
		AppletHarness.await(key, () -> AppletHarness.find(JLabel.class, l -> msg.equals(l.getText())) != null);
	}

	static byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File(AppletHarness.www(), name).toPath());
	}
}
