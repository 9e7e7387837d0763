// Stands in for the browser's Java Plug-in: loads one applet with the parameters of a name=value
// file, shows it in a window and prints each address the browser would open on standard output.
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub, AppletContext
{
	private final Properties m_params = new Properties();
	private URL m_base;
	private Applet m_applet;
	private boolean m_active = false;

	// usage: AppletHost <applet class> <width> <height> <param file>
	public static void main(String[] args) throws Exception
	{
		AppletHost host = new AppletHost();
		File paramFile = new File(args[3]).getAbsoluteFile();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(paramFile), StandardCharsets.UTF_8))
		{
			host.m_params.load(in);
		}
		host.m_base = paramFile.getParentFile().toURI().toURL();
		Applet applet = (Applet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
		host.m_applet = applet;
		applet.setStub(host);
		Dimension size = new Dimension(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		applet.setSize(size);
		applet.setPreferredSize(size);
		SwingUtilities.invokeAndWait(() ->
		{
			JFrame frame = new JFrame(args[0]);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					host.m_active = false;
					applet.stop();
					applet.destroy();
				}
			});
			frame.add(applet);
			frame.pack();
			frame.setVisible(true);
		});
		// init on this thread, not the event thread, as the plug-in does
		applet.init();
		host.m_active = true;
		applet.start();
	}

	public boolean isActive()
	{
		return m_active;
	}

	public URL getDocumentBase()
	{
		return m_base;
	}

	public URL getCodeBase()
	{
		return m_base;
	}

	public String getParameter(String name)
	{
		return m_params.getProperty(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
	}

	public void showDocument(URL url)
	{
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target)
	{
		showDocument(url);
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(Collections.singletonList(m_applet));
	}

	public void showStatus(String status)
	{
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.emptyIterator();
	}
}
