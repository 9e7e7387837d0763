/*
 * Shows the PropertyHandler form inside a panel titled "Properties", without an OK button, and
 * forwards the getters, check and fill to the handler.
 */
package ep.clients;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class PropertyPanel  extends JPanel {
	private static final long serialVersionUID = -7522989995112212542L;
	boolean m_isOK = false;
	
	private PropertyHandler m_handler; 
	
	// time is hhmmss format
	public PropertyPanel(DoctypeData docTypedata, String scheduledDate, String scheduledTime, boolean isOrder) {
		m_handler = new PropertyHandler(docTypedata, scheduledDate, scheduledTime, isOrder);
		createGUI();
	}

	private void createGUI() {
		// BorderLayout is set before the handler adds its fields and buttons with BorderLayout
		// constraints.
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createTitledBorder("Properties"));
		// Passing false leaves out the OK button, so Reset is the only button.
		m_handler.createGUI(this, false, null);
	}

	public String getModality()
	{
		return m_handler.getModality();
	}
	public String getHub()
	{
		return m_handler.getHub();
	}
	public String getStudyDate()
	{
		return m_handler.getStudyDate();
	}
	public String getStudyTime()
	{
		return m_handler.getStudyTime();
	}	
	boolean check()
	{
		return m_handler.check();
	}
	
	void fill()
	{
		m_handler.fill();
	}
}
