package ep.clients;

import java.applet.Applet;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Static helpers shared by the applets: text and file utilities, radio button groups, page colours
 * and the call into the page's JavaScript.
 */
public class Helper
{
	/**
	 * The full stack trace, causes included, as text for the debug log.
	 */
	public static String throwable2String(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String URLDecode(String text)
	{
		// A '+' becomes a space, and a malformed %-sequence throws IllegalArgumentException.
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/**
	 * The whole body as UTF-8 text, or null when it cannot be read.
	 */
	public static String readFromURL(URL url)
	{
		// The whole body is held in memory at once.
		try (InputStream in = url.openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * One radio button a command, all in one group; the action command is prefix + command.
	 * enabled null means all enabled.
	 */
	public static void addRadioButtons(JPanel panel, ActionListener listener, String[] commands, String prefix,
			String[] tooltips, String selected, boolean[] enabled)
	{
		// tooltips, and enabled when it is not null, need one entry per command. A selected that
		// matches no command leaves every button unselected.
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < commands.length; i++)
		{
			JRadioButton button = new JRadioButton(commands[i]);
			button.setActionCommand(prefix + commands[i]);
			button.setToolTipText(tooltips[i]);
			button.setSelected(commands[i].equals(selected));
			button.setEnabled(enabled == null || enabled[i]);
			button.addActionListener(listener);
			group.add(button);
			panel.add(button);
		}
	}

	/**
	 * A missing or unreadable dir does nothing. Failed deletes, such as a non-empty folder, are
	 * ignored, and an empty prefix matches every entry.
	 */
	public static void deleteFiles(String dir, String prefix)
	{
		File[] files = new File(dir).listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.getName().startsWith(prefix))
				file.delete();
		}
	}

	public static String getExtensionFromFileName(String name)
	{
		// Only the last dot counts, so "a.tar.gz" gives "gz", while "a" and "a." both give "".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * yyyyMMdd
	 */
	public static String calcDayStr(GregorianCalendar gc)
	{
		// MONTH is zero-based, hence the + 1, so month index 2 gives "03". The year is not padded.
		return gc.get(GregorianCalendar.YEAR) + fillToLength2(gc.get(GregorianCalendar.MONTH) + 1)
			+ fillToLength2(gc.get(GregorianCalendar.DAY_OF_MONTH));
	}

	/**
	 * HHmmss
	 */
	public static String calcTimeStr(GregorianCalendar gc)
	{
		return fillToLength2(gc.get(GregorianCalendar.HOUR_OF_DAY)) + fillToLength2(gc.get(GregorianCalendar.MINUTE))
			+ fillToLength2(gc.get(GregorianCalendar.SECOND));
	}

	/**
	 * Zeros are added on the left up to two characters, and longer text is left as it is: "7"
	 * gives "07", and "123" stays "123".
	 */
	public static String fillToLength2(String text)
	{
		while (text.length() < 2)
			text = "0" + text;
		return text;
	}

	public static String fillToLength2(int value)
	{
		return fillToLength2(String.valueOf(value));
	}

	/**
	 * The file's text without its line end, or null when there is no such file.
	 */
	public static String readTextFile(String path) throws IOException
	{
		File file = new File(path);
		if (!file.isFile())
			return null;
		// stripTrailing removes all trailing whitespace, not only the line end that writeTextFile
		// adds.
		return Files.readString(file.toPath(), StandardCharsets.UTF_8).stripTrailing();
	}

	public static void writeTextFile(String path, String text) throws IOException
	{
		// The file is created, or truncated when it already exists.
		Files.writeString(new File(path).toPath(), text + System.lineSeparator(), StandardCharsets.UTF_8);
	}

	/**
	 * "bgcolor" and "fgcolor" from the applet's parameters of those names ("#RRGGBB"), over the given
	 * defaults (null: none); a colour given by neither is left out.
	 */
	public static Map<String, Color> getPageColors(Applet applet, Map<String, Color> defaults)
	{
		Map<String, Color> colors = new HashMap<String, Color>();
		if (defaults != null)
			colors.putAll(defaults);
		for (String name : new String[] {"bgcolor", "fgcolor"})
		{
			String value = applet.getParameter(name);
			// Color.decode throws NumberFormatException when the value is not a number.
			if (value != null)
				colors.put(name, Color.decode(value));
		}
		return colors;
	}

	/**
	 * Calls the page's JavaScript function through LiveConnect, reached by reflection.
	 */
	public static void callJSFunc(Applet applet, String function, Object[] args)
	{
		try
		{
			// Looking the class up by name keeps Helper loadable where netscape.javascript is
			// absent, and in that case the catch only logs.
			Class<?> jsObject = Class.forName("netscape.javascript.JSObject");
			Object window = jsObject.getMethod("getWindow", Applet.class).invoke(null, applet);
			Method call = jsObject.getMethod("call", String.class, Object[].class);
			call.invoke(window, function, args);
		}
		catch (Exception e)
		{
			System.err.println("No browser provides JavaScript here, " + function + " not called: " + e);
		}
	}
}
