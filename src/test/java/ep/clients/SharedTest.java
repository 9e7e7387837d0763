package ep.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class SharedTest
{
	static final String START = "APPLET_DICOM_EXPORT_BUTTON_START";

	@Test
	void textsComeFromTheServerElseTheKey() throws Exception
	{
		Properties texts = new Properties();
		texts.load(new InputStreamReader(SharedTest.class.getResourceAsStream("/stubs/messages.properties"), StandardCharsets.UTF_8));
		assertNotEquals(START, texts.getProperty(START));
		awaitStartButton(texts.getProperty(START), "server=" + AppletHarness.base(), "sessionid=s 1");
		assertTrue(LocalizedHandler.getCompoundMessage("APPLET_DICOM_EXPORT_RESULT_SAVEFILE", new Format[] {null},
			new Object[] {"x.zip"}, false).contains("x.zip"));
		assertEquals("1 of 2 texts loaded", LocalizedHandler.load(AppletHarness.base(), "s", new String[] {"SCANNER_APPLET_SHOW", "NO_SUCH_KEY"}));
		assertEquals("Show", LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SHOW"));
		assertEquals("NO_SUCH_KEY", LocalizedHandler.getSimpleMessage("NO_SUCH_KEY"));
		// with the server unreachable, or without it, the texts are their keys
		assertTrue(LocalizedHandler.load("http://localhost:1", "s", new String[] {"SCANNER_APPLET_SHOW"}).startsWith("no texts"));
		assertEquals("SCANNER_APPLET_SHOW", LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SHOW"));
		awaitStartButton(START);
	}

	// starts FileDownloader and waits for its start button showing that text
	void awaitStartButton(String text, String... params) throws Exception
	{
		AppletHarness harness = AppletHarness.start(new FileDownloader(), params);
		try
		{
			AppletHarness.await("start button " + text, () -> AppletHarness.find(JButton.class, b -> text.equals(b.getText())) != null);
		}
		finally
		{
			harness.stop();
		}
	}

	@Test
	void tokenizerKeepsEmptyFields()
	{
		IMStringTokenizer ist = new IMStringTokenizer("Name\t\tID\t", '\t');
		List<String> tokens = new ArrayList<String>();
		while (ist.hasMoreTokens())
			tokens.add(ist.nextToken());
		assertEquals(List.of("Name", "", "ID", ""), tokens);
	}

	@Test
	void uploadReachesTheServerWithItsFields() throws Exception
	{
		File page = File.createTempFile("page", ".JPG");
		Files.write(page.toPath(), new byte[] {1, 2, 3, 4});
		Properties params = new Properties();
		params.setProperty("savename", "shared-page.JPG");
		params.setProperty("cDocType", "Letter");
		DebugFrame debug = AppletHarness.edt(() -> new DebugFrame());
		UploadTask task = new UploadTask(AppletHarness.base() + "/upload", page.getPath(), debug, "userfile", params);
		task.execute();
		assertEquals("OK", task.get().trim());
		File stored = new File(AppletHarness.www(), "uploads/shared-page.JPG");
		assertEquals(4, stored.length());
		Properties fields = new Properties();
		fields.load(new StringReader(Files.readString(new File(stored.getPath() + ".fields").toPath())));
		assertEquals("Letter", fields.getProperty("cDocType"));
		assertEquals("/upload", fields.getProperty("_path"));
		UploadTask failed = new UploadTask("http://localhost:1/upload", page.getPath(), debug, "userfile", params);
		failed.execute();
		assertNull(failed.get());
	}

	@Test
	void downloadLandsInATempFileWithThePrefix() throws Exception
	{
		Files.writeString(new File(AppletHarness.www(), "shared.bin").toPath(), "driver bytes");
		DownloadTask task = new DownloadTask(AppletHarness.base() + "/shared.bin", null, Scanner.DLL_TEMPFILE_PREFIX);
		task.execute();
		File file = task.get();
		assertTrue(file.getName().startsWith(Scanner.DLL_TEMPFILE_PREFIX));
		assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), file.getParentFile().getCanonicalFile());
		assertEquals("driver bytes", Files.readString(file.toPath()));
		assertEquals("driver bytes", Helper.readFromURL(new URL(AppletHarness.base() + "/shared.bin")));
		Helper.deleteFiles(file.getParent(), Scanner.DLL_TEMPFILE_PREFIX);
		assertFalse(file.exists());
	}

	@Test
	void readFromURLGivesNullWhenUnreachable() throws Exception
	{
		assertNull(Helper.readFromURL(new URL("http://localhost:1/doctypes.txt")));
		assertNull(Helper.readFromURL(new URL(AppletHarness.base() + "/no-such-file.txt")));
	}
}
