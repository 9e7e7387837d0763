/*
 * Hosts an applet in a JFrame for tests, acting as its stub and context, and serves a temporary
 * copy of target/www over a local web server started once per JVM. base() makes the copy and
 * starts the server lazily, and www() returns the copied folder so tests can read served files and
 * uploads. start() parses name=value parameters, shows the frame on the event dispatch thread,
 * then calls init and start on the caller's thread. edt() runs work on the event dispatch thread
 * and waits for it, await() polls a condition there, and find() searches the showing windows;
 * showDocument only records URLs in shown.
 */
package ep.clients;

import static org.junit.jupiter.api.Assertions.fail;

import java.applet.*;
import java.awt.*;
import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.*;
import java.util.stream.Stream;
import javax.swing.*;

/** Hosts an applet as stubs.AppletHost does, against the server replacement. */
final class AppletHarness implements AppletStub, AppletContext
{
	private static String s_base;
	private static File s_www;
	/**
	 * Synchronized because the applet may call showDocument from its own threads while a test
	 * polls this list.
	 */
	final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> m_params = new HashMap<String, String>();
	private Applet m_applet;
	private JFrame m_frame;

	/**
	 * Synchronized so that two first callers cannot copy the folder twice or start two servers.
	 */
	static synchronized String base()
	{
		if (s_base == null)
		{
			try
			{
				Path src = Paths.get("target", "www");
				Path dst = Files.createTempDirectory("www");
				try (Stream<Path> s = Files.walk(src))
				{
					// Files.walk visits a directory before its contents, so each folder is created
					// before files are copied into it; the source root is skipped because the temp
					// directory already exists.
					for (Path p : (Iterable<Path>)s::iterator)
						if (!p.equals(src))
							Files.copy(p, dst.resolve(src.relativize(p).toString()));
				}
				s_www = dst.toFile();
				// Port 0 lets the server take any free port; the real port is read back from the
				// started server.
				s_base = "http://localhost:" + stubs.WebServer.start(0, s_www).getAddress().getPort();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return s_base;
	}

	static File www()
	{
		// Makes sure the copy exists before s_www is returned.
		base();
		return s_www;
	}

	static AppletHarness start(Applet applet, String... params)
	{
		AppletHarness h = new AppletHarness();
		for (String p : params)
			h.m_params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		h.m_applet = applet;
		// The stub must be set before init so that getParameter works inside init.
		applet.setStub(h);
		applet.setSize(1000, 700);
		applet.setPreferredSize(new Dimension(1000, 700));
		// edt() blocks until the frame is packed and visible, so the applet is showing before init
		// runs.
		edt(() ->
		{
			h.m_frame = new JFrame();
			h.m_frame.add(applet);
			h.m_frame.pack();
			h.m_frame.setVisible(true);
		});
		applet.init();
		applet.start();
		return h;
	}

	static void await(String what, BooleanSupplier cond)
	{
		// Gives up after 30 seconds; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 30000;
		// The condition is evaluated on the event dispatch thread, and the loop sleeps 100 ms
		// between checks.
		while (!edt(cond::getAsBoolean))
		{
			if (System.currentTimeMillis() > end)
				fail(what);
			LockSupport.parkNanos(100000000L);
		}
	}

	static <T> T edt(Callable<T> task)
	{
		FutureTask<T> f = new FutureTask<T>(task);
		// On the event dispatch thread the task runs inline, because waiting there for a task
		// queued with invokeLater would never return.
		if (SwingUtilities.isEventDispatchThread())
			f.run();
		else
			SwingUtilities.invokeLater(f);
		try
		{
			return f.get();
		}
		catch (Exception e)
		{
			// ExecutionException is unwrapped so that an assertion error or runtime exception
			// thrown inside the task reaches the test unchanged; checked causes are wrapped in
			// RuntimeException.
			Throwable c = e instanceof ExecutionException ? e.getCause() : e;
			if (c instanceof Error)
				throw (Error)c;
			throw c instanceof RuntimeException ? (RuntimeException)c : new RuntimeException(c);
		}
	}

	static void edt(Runnable task)
	{
		edt(Executors.callable(task));
	}

	static <T extends Component> T find(Class<T> type, Predicate<T> match)
	{
		return edt(() -> search(Window.getWindows(), type, match));
	}

	/**
	 * Depth-first search in window order that returns the first showing component of the type that
	 * matches; a component that is not showing is skipped together with all its children.
	 */
	private static <T extends Component> T search(Component[] components, Class<T> type, Predicate<T> match)
	{
		for (Component c : components)
		{
			if (!c.isShowing())
				continue;
			if (type.isInstance(c) && match.test(type.cast(c)))
				return type.cast(c);
			T t = c instanceof Container ? search(((Container)c).getComponents(), type, match) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	static JFileChooser awaitChooser()
	{
		// The chooser is looked up again after the wait because the condition cannot hand back
		// what it found.
		await("no file chooser", () -> find(JFileChooser.class, c -> true) != null);
		return find(JFileChooser.class, c -> true);
	}

	void stop()
	{
		// The applet is stopped and destroyed before its frame is disposed.
		m_applet.stop();
		m_applet.destroy();
		edt(m_frame::dispose);
	}

	public boolean isActive() {return true;}
	public URL getDocumentBase() {return null;}
	public URL getCodeBase() {return null;}
	public String getParameter(String name) {return m_params.get(name);}
	public AppletContext getAppletContext() {return this;}
	public void appletResize(int width, int height) {}
	/**
	 * The URL string is recorded so that tests can wait for redirects; the two-argument form
	 * ignores the target.
	 */
	public void showDocument(URL url) {shown.add(url.toString());}
	public void showDocument(URL url, String target) {showDocument(url);}
	public AudioClip getAudioClip(URL url) {return null;}
	public Image getImage(URL url) {return null;}
	public Applet getApplet(String name) {return null;}
	public Enumeration<Applet> getApplets() {return null;}
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) {return null;}
	public Iterator<String> getStreamKeys() {return null;}
}
