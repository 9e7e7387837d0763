/*
 * Drives the Scanner window as a user would, clicking buttons found by name, text or action
 * command, sending mouse events straight to named components and filling dialogs, then checks page
 * pixels, upload fields and redirects. start() clears the pages folder, uploads and temp scans,
 * writes pages whose top left quarter has shade 0, 100, 200 and so on, serves a document-type list
 * and launches the applet, waiting until every page is loaded. quarters() and pagesAndThumbnails()
 * reduce the window's state to a short string so that one assertion checks it all. fields() reads
 * the properties stored beside each upload, and get() joins chosen values for comparison.
 */
package ep.clients;

import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.InputEvent.BUTTON3_DOWN_MASK;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.*;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Scanner's window as a user drives it: buttons, mouse on the named components, the dialogs.
 */
class ScannerWindowTest
{
	static final File PAGES = new File(System.getenv("SCANNER_PAGES"));
	static final File TMP = new File(System.getProperty("java.io.tmpdir"));
	/**
	 * Reading www() during class initialisation copies the served folder and starts the server
	 * before any test runs.
	 */
	static final File UPLOADS = new File(AppletHarness.www(), "uploads");
	/**
	 * Two document types, Letter in category Document and Photo in category Image; only Photo
	 * carries the modality, study date and target HUB settings, which make the property dialog
	 * appear for it.
	 */
	static final String DOCTYPES = "Doctype=Letter\nCategory=Document\nDoctype=Photo\nCategory=Image\nModalityEdit=yes\nModalityDefault=OT\n"
		+ "StudyDateEdit=yes\nStudyDateDefault=Current Date\nTargetHUBEdit=yes\nTargetHUBDefault=HUB2\n";
	Scanner m_scanner = new Scanner();
	AppletHarness m_harness;

	@AfterEach
	void stop()
	{
		if (m_harness != null)
			m_harness.stop();
	}

	/** a white 40x60 page whose top left quarter has the given shade */
	static void page(File file, int shade) throws Exception
	{
		// A 40x60 page whose top left 20x30 block is shaded and the rest white.
		BufferedImage img = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, 60);
		g.setColor(new Color(shade, shade, shade));
		g.fillRect(0, 0, 20, 30);
		file.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", file);
	}

	/** pages of shade 0, 100, 200... from the driver stand-in (normal) or left in the temp folder (test) */
	void start(String mode, int pages, String... more) throws Exception
	{
		// Unlike ScannerDeviceTest the pages folder is emptied but kept, and every earlier upload
		// is removed.
		for (File dir : new File[] {PAGES, TMP, UPLOADS})
			for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles())
				if (dir != TMP || f.getName().startsWith("eRadScanTest_"))
					f.delete();
		for (int i = 0; i < pages; i++)
			page("test".equals(mode) ? new File(TMP, "eRadScanTest_" + i + ".JPG") : new File(PAGES, "page" + i + ".jpg"), i * 100);
		String base = AppletHarness.base();
		// Written on each start so that the doctypeURL parameter always finds the list.
		Files.writeString(new File(AppletHarness.www(), "window-doctypes.txt").toPath(), DOCTYPES);
		List<String> params = new ArrayList<String>(List.of("scanmode=" + mode, "dllurl=" + base + "/scanner.dll", "server=" + base,
			"UploadURL=" + base + "/upload", "ImageUploadURL=" + base + "/imageupload", "redirURL=" + base + "/done?a=1",
			"closeURL=" + base + "/closed", "redirectAtEnd=true", "doctypeURL=" + base + "/window-doctypes.txt"));
		// Extra pairs come last and override fixed ones with the same key.
		params.addAll(List.of(more));
		m_harness = AppletHarness.start(m_scanner, params.toArray(new String[0]));
		// With no pages nothing is awaited, since the upload-only mode starts with a file chooser
		// instead.
		if (pages > 0)
			AppletHarness.await(pages + " pages", () -> m_scanner.m_images != null && m_scanner.m_images.length == pages);
	}

	/** presses a button found by name, text or command, once it is there and enabled, in a window of that type */
	static void click(Class<? extends Window> in, String name)
	{
		AppletHarness.await(name, () -> button(in, name) != null);
		AbstractButton b = button(in, name);
		// invokeLater is used because a click that opens a modal dialog would not return, and
		// edt() would wait for it forever.
		SwingUtilities.invokeLater(b::doClick);
		// The empty task runs once the click has returned, or inside the modal dialog's event
		// loop, so in both cases the click has been handled up to any dialog it opened.
		AppletHarness.edt(() -> {}); // done, or a modal dialog is open
	}

	static void click(String name)
	{
		click(JFrame.class, name);
	}

	static AbstractButton button(Class<? extends Window> in, String name)
	{
		// The window type keeps a dialog's "Cancel" or "OK" apart from a main window button with
		// the same text; disabled buttons never match.
		return AppletHarness.find(AbstractButton.class, b -> b.isEnabled() && in.isInstance(SwingUtilities.getWindowAncestor(b))
			&& (name.equals(b.getName()) || name.equals(b.getText()) || name.equals(b.getActionCommand())));
	}

	static <T extends Window> T awaitWindow(Class<T> type)
	{
		AppletHarness.await(type.getSimpleName(), () -> AppletHarness.find(type, w -> true) != null);
		return AppletHarness.find(type, w -> true);
	}

	/**
	 * Unlike find, this walk also takes components that are not showing, in depth-first order,
	 * which fixes the indexes tests use for fields and boxes.
	 */
	static <T> List<T> all(Container root, Class<T> type)
	{
		List<T> list = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				list.add(type.cast(c));
			if (c instanceof Container)
				list.addAll(all((Container)c, type));
		}
		return list;
	}

	static void mouse(Component c, int id, int mods, int x, int y, int button)
	{
		// Dispatched on the event dispatch thread, so the component's listeners have run when this
		// returns; click count 1, no popup trigger.
		AppletHarness.edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, button)));
	}

	static Component named(String name)
	{
		return AppletHarness.find(Component.class, c -> name.equals(c.getName()));
	}

	static int shade(BufferedImage b, int x, int y)
	{
		// Rounds the blue channel to the nearest 100 to absorb JPEG error: a value of 203 gives
		// 2.03, which rounds to 2 and returns 200.
		return (int)Math.round((b.getRGB(x, y) & 0xff) / 100.0) * 100;
	}

	/** D(ark) or L(ight) at the middle of each quarter of the page (top left, top right, bottom left, bottom right), and its size */
	String quarters()
	{
		// The page is converted on the event dispatch thread, while the window cannot change it.
		BufferedImage b = AppletHarness.edt(() -> m_scanner.m_images[0].getAsBufferedImage());
		String s = "";
		for (int q = 0; q < 4; q++)
			s += (b.getRGB(b.getWidth() * (1 + q % 2 * 2) / 4, b.getHeight() * (1 + q / 2 * 2) / 4) & 0xff) < 128 ? "D" : "L";
		return s + b.getWidth() + "x" + b.getHeight();
	}

	static Properties fields(String name) throws Exception
	{
		Properties p = new Properties();
		try (FileReader in = new FileReader(new File(UPLOADS, name + ".fields")))
		{
			p.load(in);
		}
		return p;
	}

	static String get(Properties p, String... keys)
	{
		String s = "";
		for (String k : keys)
			s += p.getProperty(k) + " ";
		return s.trim();
	}

	void awaitShown(String path)
	{
		AppletHarness.await("showDocument " + path, () -> m_harness.shown.contains(AppletHarness.base() + path));
	}

	void awaitLabel(String text)
	{
		// contains, because the label may show more than the awaited text.
		AppletHarness.await(text, () -> m_scanner.m_progressPanel.m_label.getText().contains(text));
	}

	@Test
	void editingChangesThePixelsAndResetRestores() throws Exception
	{
		start("test", 1);
		assertEquals("DLLL40x60", quarters());
		// Pairs of button text and the expected quarters after pressing it; the edits add up, so
		// Rotate Right also swaps the size to 60x40, and Reset returns to the page as loaded.
		String[] steps = {"Flip X", "LDLL40x60", "Flip Y", "LLLD40x60", "Rotate Right", "LLDL60x40", "Rotate Left", "LLLD40x60",
			"Invert", "DDDL40x60", "Reset", "DLLL40x60"};
		for (int i = 0; i < steps.length; i += 2)
		{
			click(steps[i]);
			assertEquals(steps[i + 1], quarters(), steps[i]);
		}
	}

	String pagesAndThumbnails()
	{
		return AppletHarness.edt(() ->
		{
			String s = "";
			for (int i = 0; i < m_scanner.m_images.length; i++)
			{
				ThumbnailsPanel.Thumbnail t = m_scanner.m_thumbnailsPanel.thumbnail(i);
				// Each page gives "page shade/thumbnail shade", with '*' when its thumbnail is
				// selected, so three fresh pages give "0/0* 100/100 200/200" followed by the
				// thumbnail count 3 and the current page 0.
				s += shade(m_scanner.m_images[i].getAsBufferedImage(), 5, 5) + "/" + shade(t.m_small, 3, 3) + (t.m_selected ? "* " : " ");
			}
			return s + m_scanner.m_thumbnailsPanel.getComponentCount() + " " + m_scanner.m_actImageNum;
		});
	}

	@Test
	void draggingAThumbnailReordersAndDeleteMovesTheSelection() throws Exception
	{
		start("test", 3);
		assertEquals("0/0* 100/100 200/200 3 0", pagesAndThumbnails());
		// Pressing on thumbnail 0, entering thumbnail 2 with the button held and releasing moves
		// page 0 to the end, keeps it selected and makes it the current page 2.
		mouse(named("ThumbnailComponent0"), MOUSE_PRESSED, BUTTON1_DOWN_MASK, 5, 5, BUTTON1);
		mouse(named("ThumbnailComponent2"), MOUSE_ENTERED, BUTTON1_DOWN_MASK, 5, 5, NOBUTTON);
		mouse(named("ThumbnailComponent0"), MOUSE_RELEASED, 0, 5, 5, BUTTON1);
		assertEquals("100/100 200/200 0/0* 3 2", pagesAndThumbnails());
		mouse(named("ThumbnailComponent1"), MOUSE_ENTERED, 0, 5, 5, NOBUTTON); // no longer dragging
		click("Delete");
		// Deleting the last page moves the selection to the new last page, index 1.
		assertEquals("100/100 200/200* 2 1", pagesAndThumbnails());
	}

	@Test
	void dragPansAndBothButtonsZoom() throws Exception
	{
		start("test", 1);
		ImagePanel p = m_scanner.m_imagePanel;
		Insets in = p.getInsets();
		// w is the source's width before any drag, used to check that panning keeps it and zooming
		// scales it.
		int w = p.getSource().getWidth();
		mouse(p, MOUSE_PRESSED, BUTTON1_DOWN_MASK, in.left + 10, in.top + 10, BUTTON1);
		mouse(p, MOUSE_DRAGGED, BUTTON1_DOWN_MASK, in.left + 40, in.top + 30, NOBUTTON);
		mouse(p, MOUSE_RELEASED, 0, in.left + 40, in.top + 30, BUTTON1);
		// Dragging 30 right and 20 down with the left button moves the source's origin to (30, 20)
		// without changing its width.
		assertEquals("30 20 " + w, p.getSource().getMinX() + " " + p.getSource().getMinY() + " " + p.getSource().getWidth());
		// With both buttons held, a vertical drag zooms; the 1.5 tolerance absorbs rounding.
		int both = BUTTON1_DOWN_MASK | BUTTON3_DOWN_MASK;
		mouse(p, MOUSE_PRESSED, both, in.left + 50, in.top + 250, BUTTON3);
		mouse(p, MOUSE_DRAGGED, both, in.left + 50, in.top + 150, NOBUTTON); // 100 up: 1.5 times
		assertEquals(w * 1.5, p.getSource().getWidth(), 1.5);
		mouse(p, MOUSE_DRAGGED, both, in.left + 50, in.top + 350, NOBUTTON); // 100 down: 1/1.5 times
		mouse(p, MOUSE_RELEASED, BUTTON1_DOWN_MASK, in.left + 50, in.top + 350, BUTTON3);
		assertEquals(w / 1.5, p.getSource().getWidth(), 1.5);
		assertEquals("DLLL40x60", quarters()); // the page itself is unchanged
	}

	@Test
	void cropTakesTheDraggedAreaAtFullSizeAndUncropUndoes() throws Exception
	{
		start("test", 1);
		ImagePanel p = m_scanner.m_imagePanel;
		Insets in = p.getInsets();
		int w = p.getSource().getWidth(), h = p.getSource().getHeight();
		click("Crop");
		// dragged up and left: from the middle of the right half to the top of the left half
		mouse(p, MOUSE_PRESSED, BUTTON1_DOWN_MASK, in.left + w * 3 / 4, in.top + h / 2, BUTTON1);
		mouse(p, MOUSE_DRAGGED, BUTTON1_DOWN_MASK, in.left + w / 4, in.top, NOBUTTON);
		mouse(p, MOUSE_RELEASED, 0, in.left + w / 4, in.top, BUTTON1);
		// The drag spans the middle half across and the top half down, so the left half of the
		// result is the dark quarter in both rows: "DLDL" at width 40.
		assertTrue(quarters().startsWith("DLDL40x"), quarters());
		// The Crop toggle is released after one crop.
		assertFalse(AppletHarness.edt(() -> ((JToggleButton)named("Crop")).isSelected()));
		click("Uncrop");
		assertEquals("DLLL40x60", quarters());
	}

	@ParameterizedTest
	@ValueSource(strings = {"normal", "test"})
	void doneUploadsEveryPageThenRedirects(String mode) throws Exception
	{
		// The series UID given here reaches each page's fields with ".1" appended, and "PDF" adds
		// cPDF=true to the redirect.
		start(mode, 2, "cSeriesUID=1.2.3", "jpgcompression=50");
		click("PDF");
		click("Done");
		awaitShown("/done?a=1&cPDF=true");
		for (int i = 0; i < 2; i++)
		{
			assertEquals("/upload 2 Letter true 1.2.3.1", get(fields("eRadScanTest_" + i + ".JPG"), "_path", "numpages", "cDocType", "cPDF", "cSeriesUID"));
			// Pages are uploaded in order, so upload i has shade i * 100.
			assertEquals(i * 100, shade(ImageIO.read(new File(UPLOADS, "eRadScanTest_" + i + ".JPG")), 5, 5));
		}
	}

	@Test
	void nameDialogChecksTheNameAndOffersOverwrite() throws Exception
	{
		start("normal", 2, "nameNeeded=yes", "checkexistURL=" + AppletHarness.base() + "/exists?id=1");
		click("Done");
		// Cancelling the name dialog saves nothing, and the label says so.
		click(FilenameDialog.class, "Cancel");
		awaitLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_FILE_NO_SAVE"));
		UPLOADS.mkdirs();
		// An existing report.jpg makes the typed name taken.
		Files.writeString(new File(UPLOADS, "report.jpg").toPath(), "old");
		click("Done");
		FilenameDialog d = awaitWindow(FilenameDialog.class);
		AppletHarness.edt(() -> d.m_filenameField.setText("report"));
		click(FilenameDialog.class, "OK");
		// A second FilenameDialog, not d, proves the name was checked and asked for again, and it
		// keeps the typed name.
		AppletHarness.await("asked again", () -> AppletHarness.find(FilenameDialog.class, x -> x != d) != null); // the name is taken
		assertEquals("report", AppletHarness.find(FilenameDialog.class, x -> x != d).getFilename());
		click(FilenameDialog.class, "Overwrite");
		awaitShown("/done?a=1");
		// After Overwrite the first page is saved as report.jpg and carries the page count 2.
		assertEquals("report.jpg 2", get(fields("report.jpg"), "savename", "numpages"));
		assertEquals(0, shade(ImageIO.read(new File(UPLOADS, "report.jpg")), 5, 5));
		assertEquals("report.jpg 2", get(fields("report.jpg.2"), "savename", "numpages")); // the server keeps every page
		assertEquals(100, shade(ImageIO.read(new File(UPLOADS, "report.jpg.2")), 5, 5));
	}

	@ParameterizedTest
	@ValueSource(strings = {"normal", "test"})
	void saveUploadsAndGoesOnWithAnEmptyPageList(String mode) throws Exception
	{
		// With a save button the pages are uploaded without leaving the window.
		start(mode, 2, "saveButton=yes", "ModalityList=OT");
		click("Photo");
		// Clicking Photo opens the property dialog, and OK accepts its defaults.
		click(PropertyDialog.class, "OK");
		click("Save");
		// After saving, the page list and thumbnails are empty while Scan More Images and Done
		// stay enabled.
		AppletHarness.await("emptied", () -> m_scanner.m_images == null && m_scanner.m_thumbnailsPanel.getComponentCount() == 0
			&& button(JFrame.class, "Scan More Images") != null && button(JFrame.class, "Done") != null);
		// The Photo pages went to the image upload with cIsImage, and nothing was redirected.
		assertEquals("/imageupload true", get(fields("eRadScanTest_1.JPG"), "_path", "cIsImage"));
		assertEquals(List.of(), m_harness.shown);
		// a document type's pages after that go to the plain upload without the image fields
		click("Letter");
		click("Scan More Images");
		AppletHarness.await("2 pages again", () -> m_scanner.m_images != null && m_scanner.m_images.length == 2);
		click("Done");
		awaitShown("/done?a=1");
		for (String page : new String[] {"eRadScanTest_0.JPG", "eRadScanTest_1.JPG"}) // each page once again
			assertEquals("/upload null null", get(fields(page), "_path", "cIsImage", "cModality"));
	}

	@Test
	void imagePropertiesGoToTheImageUpload() throws Exception
	{
		// %0A separates list entries, giving modalities OT and XC and hubs HUB1 and HUB2; the
		// Photo defaults are OT and HUB2.
		start("normal", 1, "ModalityList=OT%0AXC", "HUBList=HUB1%0AHUB2", "cUploadRedirect=yes", "cObjType=order");
		click("Photo");
		for (int round = 0; round < 2; round++)
		{
			PropertyDialog d = awaitWindow(PropertyDialog.class);
			List<JComboBox> boxes = all(d.getContentPane(), JComboBox.class);
			List<JTextField> f = all(d.getContentPane(), JTextField.class); // date, hour, minute, second
			// Box 0 is the modality and box 2 the hub; the first round shows the defaults, the
			// second the values chosen in the first.
			assertEquals(round == 0 ? "OT HUB2" : "XC HUB1", boxes.get(0).getSelectedItem() + " " + boxes.get(2).getSelectedItem());
			AppletHarness.edt(() ->
			{
				boxes.get(0).setSelectedItem("XC");
				boxes.get(2).setSelectedItem("HUB1");
				f.get(0).setText("2024-03-06");
				// Hour 25 is out of range, so OK refuses it, clears the hour and keeps the dialog
				// open.
				f.get(1).setText("25");
				f.get(2).setText("15");
				f.get(3).setText("00");
			});
			click(PropertyDialog.class, "OK");
			assertEquals("", AppletHarness.edt(() -> f.get(1).getText())); // refused, cleared
			assertTrue(d.isShowing());
			AppletHarness.edt(() -> f.get(1).setText("10"));
			click(PropertyDialog.class, "OK");
			// Show Properties reopens the dialog for the second round.
			if (round == 0)
				click("Show Properties");
		}
		click("Done");
		awaitShown("/done?a=1");
		// The date 2024-03-06 is sent as 20240306 and 10:15:00 as 101500.
		assertEquals("/imageupload true XC 20240306 101500 HUB1 Photo", get(fields("eRadScanTest_0.JPG"), "_path", "cIsImage", "cModality", "cStudyDate", "cStudyTime", "cTargetHUB", "cDocType"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"normal", "test"})
	void cancelGoesToCloseURL(String mode) throws Exception
	{
		start(mode, 1);
		click("Cancel");
		awaitShown("/closed");
		// the driver is released only where it was loaded
		assertEquals(!"test".equals(mode), AppletHarness.edt(() -> Scanner.m_debugFrame.m_textArea.getText().contains("global release ok")));
	}

	@Test
	void uploadOnlyUploadsTheChosenFiles() throws Exception
	{
		// a.jpg is a dark-cornered page and b.pdf a tiny PDF header, so both an image and a
		// non-image are uploaded.
		File dir = new File(TMP, "chosen").getAbsoluteFile(), a = new File(dir, "a.jpg"), b = new File(dir, "b.pdf");
		page(a, 0);
		Files.writeString(b.toPath(), "%PDF-1.4");
		// Zero pages: in upload-only mode the applet opens a multi-select file chooser instead of
		// scanning.
		start("normal", 0, "cUploadOnly=true", "ModalityList=OT");
		JFileChooser c = AppletHarness.awaitChooser();
		AppletHarness.edt(() ->
		{
			c.setSelectedFiles(new File[] {a, b});
			c.approveSelection();
		});
		JTextField field = m_scanner.m_fileField;
		// The chosen paths appear in the field separated by ';'.
		AppletHarness.await("file names", () -> (a + ";" + b).equals(field.getText()));
		// A path that does not exist is added to test the failure report.
		AppletHarness.edt(() -> field.setText(field.getText() + ";" + dir + "/missing.jpg"));
		click("Photo");
		click("Done");
		awaitLabel(dir + "/missing.jpg"); // reported after the others are uploaded
		assertEquals("a.jpg /imageupload true", get(fields("a.jpg"), "savename", "_path", "cIsImage"));
		assertEquals("b.pdf", fields("b.pdf").getProperty("savename"));
		// An empty field makes Done report that there is nothing to upload.
		AppletHarness.edt(() -> field.setText(""));
		click("Done");
		awaitLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_FILE_TO_UPLOAD"));
		click("command_browse");
		JFileChooser c2 = AppletHarness.awaitChooser();
		assertEquals(dir, c2.getCurrentDirectory()); // the last folder
		AppletHarness.edt(() ->
		{
			c2.setSelectedFiles(new File[] {a});
			c2.approveSelection();
		});
		AppletHarness.await("file name", () -> a.getPath().equals(field.getText()));
		click("Letter"); // another type after the failed try
		click("Done");
		awaitShown("/done?a=1");
		// Only the second, successful Done redirected.
		assertEquals(List.of(AppletHarness.base() + "/done?a=1"), m_harness.shown);
		// a.jpg uploaded again as Letter went to the plain upload, without cIsImage.
		assertEquals("/upload null", get(fields("a.jpg"), "_path", "cIsImage"));
	}

	@Test
	void propertyCheckAndTheTwoMends() throws Exception
	{
		// PropertyHandler and Scanner are used here without starting an applet, so a debug frame
		// is created when no earlier test left one.
		if (Scanner.m_debugFrame == null)
			Scanner.m_debugFrame = new DebugFrame();
		// TargetHUBEdit=yes without a HUB list: fill() leaves the HUB unset
		DoctypeData d = new DoctypeData("Photo", new String[] {"OT"}, null);
		d.setStudyDateEditable("yes");
		d.setStudyDateDefault(PropertyHandler.STUDYDATE_SCHEDULED_COMMON);
		d.setHubEditable("yes");
		// Scheduled date 20240305 and time 101500 are given to the handler.
		PropertyHandler h = new PropertyHandler(d, "20240305", "101500", false);
		JPanel panel = new JPanel(new BorderLayout());
		h.createGUI(panel, true, null);
		List<JTextField> f = all(panel, JTextField.class);
		f.get(1).setText("25");
		assertFalse(h.check());
		// Hour 25 is refused and only the hour is cleared; minute and second keep 15 and 00 from
		// 101500.
		assertEquals(" 15 00", f.get(1).getText() + " " + f.get(2).getText() + " " + f.get(3).getText());
		f.get(1).setText("9");
		assertTrue(h.check());
		// Hour "9" is filled out as 09, giving 091500, and the hub is still unset.
		h.fill();
		assertEquals("null 20240305 091500", h.getHub() + " " + h.getStudyDate() + " " + h.getStudyTime());
		// StudyDateDefault under PropertyHandler's names as well as the keys
		Scanner s = new Scanner();
		String today = Helper.calcDayStr(new GregorianCalendar());
		// "Current Date" gives today, the scheduled name or its key gives the given date or time,
		// and "Empty" gives an empty string, which is why the expected text ends with a space.
		assertEquals(today + " 20240305 101500 20240305 ", s.getStudyDateValue("Current Date", "x") + " "
			+ s.getStudyDateValue("Scheduled Procedure Date/Study Date", "20240305") + " " + s.getStudyTimeValue("Scheduled Procedure Date/Study Date", "101500")
			+ " " + s.getStudyDateValue("SCANNER_APPLET_STUDYDATE_SCHEDULED_ORDER", "20240305") + " " + s.getStudyDateValue("Empty", "x"));
		// The current time is six digits, hours, minutes and seconds.
		assertEquals(6, s.getStudyTimeValue("Current Date", "x").length());
		// labels in another language (here their keys): the default still fills the date
		LocalizedHandler.load(null, null, null);
		// The options are rebuilt from the labels just loaded.
		PropertyHandler.fillOptions();
		DoctypeData current = new DoctypeData("Photo", new String[] {"OT"}, null);
		current.setStudyDateEditable("yes");
		current.setStudyDateDefault(PropertyHandler.STUDYDATE_CURRENT_ORIGINAL);
		PropertyHandler c = new PropertyHandler(current, "", "", false);
		c.createGUI(new JPanel(new BorderLayout()), true, null);
		// OPTIONS is static and shared, so the key-labelled options are cleared before later tests
		// use them.
		PropertyHandler.OPTIONS = null;
		assertEquals(today, c.getStudyDate());
	}
}
