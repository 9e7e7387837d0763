package ep.clients;

import javax.swing.SwingWorker;

/**
 * Waits the given milliseconds and ends; its listener acts on the end.
 */
public class WaitTask extends SwingWorker<Void, Void>
{
	int m_milliseconds;

	public WaitTask(int milliseconds)
	{
		m_milliseconds = milliseconds;
	}

	@Override
	protected Void doInBackground() throws Exception
	{
		// Runs on a SwingWorker thread; cancel(true) interrupts the sleep and ends the task early.
		Thread.sleep(m_milliseconds);
		return null;
	}
}
