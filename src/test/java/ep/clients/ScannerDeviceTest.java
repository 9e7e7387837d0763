/*
 * Runs Scanner jobs end to end through AppletHarness; the scanned pages are JPEG files the tests
 * write into the folder named by the SCANNER_PAGES environment variable. Before each test clean()
 * empties that folder and deletes it, and removes leftover eRadScanTest_ and DLL temp files from
 * the system temp folder and earlier uploads, so a test that writes no pages finds no folder at
 * all. start() passes the scan mode and the DLL, upload, redirect and close URLs under the served
 * base, followed by extra name=value pairs. Tests then wait for a showDocument URL, a red problem
 * label or a number of loaded images.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Scanner's jobs through the driver stand-in, whose pages are in SCANNER_PAGES (set by surefire).
 */
class ScannerDeviceTest
{
	/**
	 * SCANNER_PAGES must be set; with a null path File's constructor throws and the class cannot
	 * load.
	 */
	static final File PAGES = new File(System.getenv("SCANNER_PAGES"));
	static final File TMP = new File(System.getProperty("java.io.tmpdir"));
	Scanner m_scanner = new Scanner();
	AppletHarness m_harness;

	@BeforeEach
	void clean()
	{
		// listFiles returns null for a missing folder, which counts as empty here.
		for (File dir : new File[] {PAGES, TMP, new File(AppletHarness.www(), "uploads")})
			for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles())
				if (dir == PAGES || f.getName().startsWith("eRadScanTest_") || f.getName().startsWith(Scanner.DLL_TEMPFILE_PREFIX))
					f.delete();
		// With its files gone the folder itself can be deleted; pages() creates it again when a
		// test wants pages.
		PAGES.delete();
	}

	@AfterEach
	void stop()
	{
		if (m_harness != null)
			m_harness.stop();
	}

	static void jpg(File file, int width) throws Exception
	{
		file.getParentFile().mkdirs();
		// Every page is a blank 85-pixel-high JPEG, so pages are told apart by width alone.
		ImageIO.write(new BufferedImage(width, 85, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	static void pages(int n) throws Exception
	{
		PAGES.mkdirs();
		for (int i = 0; i < n; i++)
			jpg(new File(PAGES, "page" + i + (i % 2 == 0 ? ".jpg" : ".JPG")), 60 + i);
	}

	void start(String mode, String... more)
	{
		String base = AppletHarness.base();
		String[] params = {"scanmode=" + mode, "dllurl=" + base + "/scanner.dll", "UploadURL=" + base + "/upload",
			"redirURL=" + base + "/done", "closeURL=" + base + "/closed", "redirectAtEnd=true", "server=" + base};
		// The extra pairs go after the fixed ones, and a later pair replaces an earlier one with
		// the same key, so "server=" overrides the served base.
		String[] all = java.util.Arrays.copyOf(params, params.length + more.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		m_harness = AppletHarness.start(m_scanner, all);
	}

	void awaitShown(String path)
	{
		// Compared against the full URL under the served base, as the applet passes it to
		// showDocument.
		AppletHarness.await("showDocument " + path, () -> m_harness.shown.contains(AppletHarness.base() + path));
	}

	void awaitProblem(String key)
	{
		String text = LocalizedHandler.getSimpleMessage(key);
		// Both the text and a red foreground must match, so the same text shown in another colour
		// does not count.
		AppletHarness.await(key + " in red", () -> AppletHarness.find(JLabel.class, l -> text.equals(l.getText()) && Color.RED.equals(l.getForeground())) != null);
	}

	void awaitImages(int n)
	{
		// m_images stays null until pages have been loaded.
		AppletHarness.await(n + " pages", () -> m_scanner.m_images != null && m_scanner.m_images.length == n);
	}

	@Test
	void fastScanUploadsEveryPageThenRedirects() throws Exception
	{
		pages(2);
		start("fast", "mytype=report", "id=42");
		awaitShown("/done");
		AppletHarness.edt(() -> m_scanner.resize(800, 600)); // the page resizes the applet
		for (int i = 0; i < 2; i++)
		{
			// Each upload is stored as eRadScanTest_i.JPG, whatever the case of the source page's
			// extension; the source name repeats the .jpg/.JPG pattern from pages().
			File up = new File(AppletHarness.www(), "uploads/eRadScanTest_" + i + ".JPG");
			assertArrayEquals(Files.readAllBytes(new File(PAGES, "page" + i + (i == 0 ? ".jpg" : ".JPG")).toPath()), Files.readAllBytes(up.toPath()));
			// The fields of each upload's request are stored beside it as a properties file; _path
			// is the request path.
			Properties fields = new Properties();
			try (FileReader in = new FileReader(up.getPath() + ".fields"))
			{
				fields.load(in);
			}
			assertEquals("report", fields.getProperty("type"));
			assertEquals("42", fields.getProperty("id"));
			assertEquals("2", fields.getProperty("numpages"));
			assertEquals("/upload", fields.getProperty("_path"));
		}
	}

	@Test
	void noScannerShowsProblemThenCloses()
	{
		// clean() deleted the pages folder and nothing recreates it, so there is no scanner.
		start("fast");
		awaitProblem("SCANNER_APPLET_NO_SCANNER");
		awaitShown("/closed");
	}

	@Test
	void noPaperShowsProblemThenCloses() throws Exception
	{
		// pages(0) creates the folder but writes no page into it.
		pages(0);
		start("fast");
		awaitProblem("SCANNER_APPLET_NO_IMAGE");
		awaitShown("/closed");
	}

	@ParameterizedTest
	@ValueSource(strings = {"source", "defaults"})
	void dialogThenCloses(String mode) throws Exception
	{
		pages(1);
		start(mode);
		awaitShown("/closed");
		// A dialog mode closes without ever reaching the redirect URL.
		assertFalse(m_harness.shown.contains(AppletHarness.base() + "/done"));
	}

	@Test
	void normalShowsScannedPagesAndScansMore() throws Exception
	{
		pages(2);
		start("normal", "server="); // no texts: the labels are their keys, not the English words
		awaitImages(2);
		// Page 1 is 61 pixels wide, which shows the pages were loaded in order.
		assertEquals(61, m_scanner.m_images[1].getWidth());
		AbstractButton show = AppletHarness.find(AbstractButton.class, b -> "SETTINGS_SCANNER_APPLET_SHOW".equals(b.getActionCommand()));
		AppletHarness.edt(() -> show.doClick());
		// The scan button is looked up only once it is enabled again after the first scan.
		AbstractButton scan = AppletHarness.find(AbstractButton.class, b -> "command_scan".equals(b.getActionCommand()) && b.isEnabled());
		AppletHarness.edt(() -> scan.doClick());
		// Scanning again appends the same two pages, so index 3 holds page 1 once more, 61 wide.
		awaitImages(4);
		assertTrue(m_scanner.m_interfaceVisible);
		assertEquals(61, m_scanner.m_images[3].getWidth());
	}

	@Test
	void testModeLoadsPagesWithoutDriver() throws Exception
	{
		// Test mode reads eRadScanTest_ files straight from the temp folder; widths 70 and 71
		// identify them.
		jpg(new File(TMP, "eRadScanTest_0.JPG"), 70);
		jpg(new File(TMP, "eRadScanTest_1.JPG"), 71);
		start("test");
		awaitImages(2);
		assertEquals(71, m_scanner.m_images[1].getWidth());
		// Test mode must leave no DLL temp file behind.
		assertEquals(0, TMP.list((d, name) -> name.startsWith(Scanner.DLL_TEMPFILE_PREFIX)).length);
	}

	@Test
	void loadImagesTaskNamesPagesAfterLastUnderscore() throws Exception
	{
		// The folder's own name contains an underscore, so only the last underscore in "…/x_0" may
		// count when naming the pages.
		File dir = Files.createTempDirectory(TMP.toPath(), "load_1").toFile();
		for (int i = 0; i < 4; i++)
			jpg(new File(dir, "x_" + i + ".jpeg"), 10 + i);
		// run() is called directly rather than execute(); four files exist but three pages are
		// asked for, so x_3 must be left out.
		LoadImagesTask task = new LoadImagesTask(new DebugFrame(), false, dir + "/x_0", "jpeg", 3);
		task.run();
		javax.media.jai.PlanarImage[] images = task.get();
		assertEquals(3, images.length);
		for (int i = 0; i < 3; i++)
			assertEquals(10 + i, images[i].getWidth());
	}
}
