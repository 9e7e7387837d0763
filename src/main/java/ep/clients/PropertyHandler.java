/*
 * Builds a Swing form for editing a document type's modality, study date and time, and target hub,
 * and writes the choices back into the shared DoctypeData. The constructor stores the scheduled
 * date and time and loads the static localized OPTIONS labels. createGUI adds only the sections
 * whose editable flag on DoctypeData is "yes", seeding them from a saved StudyDateFieldsDescriptor
 * or from the defaults. Choosing a study-date option fills the date and time fields through
 * setDateTimeSelected. check validates the typed time, and fill copies every selection back into
 * DoctypeData; createGUI must run before resetToDefault, check, fill or getStudyDate/getStudyTime
 * touch the widgets.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.GregorianCalendar;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PropertyHandler {
	/**
	 * Keys passed to LocalizedHandler.getSimpleMessage for the combo labels; the *_ORIGINAL
	 * strings are untranslated values matched against DoctypeData's study date default.
	 */
	public static final String STUDYDATE_EMPTY = "SCANNER_APPLET_STUDYDATE_EMPTY";
	public static final String STUDYDATE_CURRENT = "SCANNER_APPLET_STUDYDATE_CURRENT";
	public static final String STUDYDATE_SCHEDULED = "SCANNER_APPLET_STUDYDATE_SCHEDULED";
	public static final String STUDYDATE_SCHEDULED_ORDER = "SCANNER_APPLET_STUDYDATE_SCHEDULED_ORDER";
	public static final String STUDYDATE_EMPTY_ORIGINAL = "Empty";
	public static final String STUDYDATE_CURRENT_ORIGINAL = "Current Date";
	public static final String STUDYDATE_SCHEDULED_COMMON = "Scheduled Procedure Date/Study Date";
	/**
	 * Localized labels shared by every instance, filled lazily; entries are in the same order as
	 * OPTIONSORIGINAL (empty, scheduled, current), so an index found in one array selects the
	 * matching entry in the other.
	 */
	public static String[] OPTIONS = null;
	public static String[] OPTIONSORIGINAL = {STUDYDATE_EMPTY_ORIGINAL,STUDYDATE_SCHEDULED_COMMON, STUDYDATE_CURRENT_ORIGINAL};
	
	/**
	 * Rebuilds all three labels in that fixed order; entry 1 may be replaced later by createGUI
	 * with the order variant.
	 */
	static public void fillOptions()
	{

		OPTIONS = new String[3];
		OPTIONS[0] = LocalizedHandler.getSimpleMessage(STUDYDATE_EMPTY);
		OPTIONS[1] = LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED);
		OPTIONS[2] = LocalizedHandler.getSimpleMessage(STUDYDATE_CURRENT);
	}
	
	private DoctypeData m_docTypedata = null;

	private JComboBox m_modalityBox = null;
	private JCalendarField m_calendarField = null;
	
	private String m_modalityDefault = null;
	private String m_modalityCurrent = null;
	
	private String m_scheduledDate = "";
	private String m_scheduledTime = "";

	/**
	 * Package-private so the anonymous selection listener in createGUI can read the chosen label.
	 */
	JComboBox m_studyDateBox = null;
	private JTextField m_hourField = null;
	private JTextField m_minField = null;
	private JTextField m_secField = null;
	
	private JComboBox m_hubBox = null;
	private String m_hubDefault = null;
	private String m_hubCurrent = null;
	private boolean m_isOrder = false;

	/**
	 * Only added to the form when createGUI is called with offerCancel true.
	 */
	JButton m_okButton = new JButton("OK");
	JButton m_resetButton = new JButton("Reset");
		
	// time is hhmmss format
	public PropertyHandler(DoctypeData docTypedata, String scheduledDate, String scheduledTime, boolean isOrder) {
		// The localized labels are looked up once per class load; later instances reuse the same
		// array.
		if (OPTIONS == null)
			fillOptions();
		m_docTypedata = docTypedata;
		m_scheduledDate = scheduledDate;
		m_scheduledTime = scheduledTime;
		m_isOrder = isOrder;
	}

	/**
	 * Adds with BorderLayout constraints, so the parent is expected to use BorderLayout. The
	 * fields panel stacks one row per editable section vertically.
	 */
	public void createGUI(JPanel parent, boolean offerCancel, ActionListener okListener) {
		JPanel fieldsPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		parent.add(fieldsPanel, BorderLayout.CENTER);
		parent.add(buttonPanel, BorderLayout.SOUTH);
		fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.Y_AXIS));
		if ("yes".equals(m_docTypedata.getModalityEditable())) {
			m_modalityDefault = m_docTypedata.getModalityDefault();
			m_modalityCurrent = m_docTypedata.getModalityCurrent();
			JPanel modalityPanel = new JPanel();
			modalityPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			fieldsPanel.add(modalityPanel);
			modalityPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			JLabel modalityLabel = new JLabel("Modality:");
			modalityPanel.add(modalityLabel);
			String[] modalities = m_docTypedata.getModalities();
			m_modalityBox = new JComboBox(modalities);
			// Falls back to the first modality when the current value is null or not in the list.
			int index = 0;
			for (int i = 0; i < modalities.length; i++)
			{
				if (modalities[i].equals(m_modalityCurrent))
				{
					index = i;
					break;
				}
			}
			m_modalityBox.setSelectedIndex(index);
			modalityPanel.add(m_modalityBox);
		}
		//Date of Study
		if ("yes".equals(m_docTypedata.getStudyDateEditable())) {
			JPanel studyDatePanel = new JPanel();
			studyDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			studyDatePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			fieldsPanel.add(studyDatePanel);
			JLabel studyDateLabel = new JLabel("Study Date:");
			studyDatePanel.add(studyDateLabel);
			// Because OPTIONS is static, the label written here stays in the shared array for any
			// combo built afterwards until another call overwrites it.
			if (m_isOrder)
				OPTIONS[1] = LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED_ORDER);
			else
				OPTIONS[1] = LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED);
			m_studyDateBox = new JComboBox(OPTIONS);
			// Refills the date and time fields whenever the study-date selection changes.
			m_studyDateBox.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent arg0) {
					setDateTimeSelected(m_studyDateBox.getSelectedItem().toString());
				}
				
				
			});
			studyDatePanel.add(m_studyDateBox);
		
			JPanel dateTimePanel = new JPanel();
			dateTimePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			dateTimePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			fieldsPanel.add(dateTimePanel);
			
			JLabel emptyLabel = new JLabel("   ");
			dateTimePanel.add(emptyLabel);
			
			// The calendar and the three time fields must exist before the combo selection is
			// changed below, since the listener writes into them.
			m_calendarField = new JCalendarField();
			dateTimePanel.add(m_calendarField);
			
			JLabel emptyLabel2 = new JLabel("  ");
			dateTimePanel.add(emptyLabel2);
			
			m_hourField = new JTextField(2);
			dateTimePanel.add(m_hourField);
			
			JLabel colon1Label = new JLabel(":");
			dateTimePanel.add(colon1Label);
			
			m_minField = new JTextField(2);
			dateTimePanel.add(m_minField);
			
			JLabel colon2Label = new JLabel(":");
			dateTimePanel.add(colon2Label);
			
			m_secField = new JTextField(2);
			dateTimePanel.add(m_secField);
			// A descriptor left by an earlier fill() restores the last entries; the saved type is
			// selected first, so the saved date and time written next override whatever the
			// listener filled in.
			StudyDateFieldsDescriptor descr = m_docTypedata.getStudyDateFieldsDescriptor();
			if (descr != null)
			{
				m_studyDateBox.setSelectedIndex(descr.m_dtType);
				m_calendarField.setValue(descr.m_dtDate);
				m_hourField.setText(descr.m_dtHour);
				m_minField.setText(descr.m_dtMin);
				m_secField.setText(descr.m_dtSec);
			}
			else
			{
				// Only the study date needs resetting here; modality and hub were already seeded
				// from their current values.
				resetToDefault(true, false, false);
			}
		}
		if ("yes".equals(m_docTypedata.getHubEditable())) {
			String hubs[] = m_docTypedata.getHubs();
			// With no hub list the HUB box is never created even though the flag says editable;
			// fill() then leaves the HUB unset.
			if (hubs != null) {
			
				m_hubDefault = m_docTypedata.getHubDefault();
				m_hubCurrent = m_docTypedata.getHubCurrent();
				
				JPanel hubPanel = new JPanel();
				hubPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
				fieldsPanel.add(hubPanel);
				hubPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				JLabel hubLabel = new JLabel("Target HUB:");
				hubPanel.add(hubLabel);
				m_hubBox = new JComboBox(hubs);
				int index = 0;
				// Falls back to the first hub when the current hub is missing from the list.
				for (int i = 0; i < hubs.length; i++)
				{
					if (hubs[i].equals(m_hubCurrent))
					{
						index = i;
						break;
					}
				}
				m_hubBox.setSelectedIndex(index);
				
				hubPanel.add(m_hubBox);
			} else {
				Scanner.m_debugFrame.append("PROBLEM: hubs is NULL in PropertyDialog");
			}
		}
		
		
		// The OK button and its listener appear only when offerCancel is true; a null listener
		// leaves the button without a handler.
		if (offerCancel) {
			buttonPanel.add(m_okButton);
			
			if (okListener != null){
				m_okButton.addActionListener(okListener);
			}
		}

		buttonPanel.add(m_resetButton);
		// Reset restores all three sections to the defaults held in DoctypeData.
		m_resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetToDefault(true, true, true);
			}
		});
		
	}
	
	/**
	 * Each flag takes effect only when its section is editable. The study date default is looked
	 * up in OPTIONSORIGINAL, e.g. "Current Date" gives index 2, and the localized entry at the
	 * same index is selected; an unmatched default selects index 0, the empty option. Modality and
	 * hub fall back to the first entry when their default is absent.
	 */
	public void resetToDefault(boolean resetStudyDate, boolean resetModality, boolean resetHub)
	{
		if (resetStudyDate == true && "yes".equals(m_docTypedata.getStudyDateEditable()))
		{
			int index = 0;
			for (int i = 0; i < OPTIONSORIGINAL.length; i++)
			{
				if (OPTIONSORIGINAL[i].equals(m_docTypedata.getStudyDateDefault()))
				{
					index = i;
					break;
				}

			}
			m_studyDateBox.setSelectedIndex(index);
			
			// Fills the date and time for the label now selected.
			setDateTimeSelected(m_studyDateBox.getSelectedItem().toString());
		}
		if (resetModality == true && "yes".equals(m_docTypedata.getModalityEditable()))
		{
			String[] modalities = m_docTypedata.getModalities();
			int index = 0;
			for (int i = 0; i < modalities.length; i++)
			{
				if (modalities[i].equals(m_modalityDefault))
				{
					index = i;
					break;
				}
			}
			m_modalityBox.setSelectedIndex(index);
		}
		if (resetHub == true && "yes".equals(m_docTypedata.getHubEditable()))
		{
			String[] hubs = m_docTypedata.getHubs();
			if (hubs != null) {
				
					int index = 0;
					for (int i = 0; i < hubs.length; i++)
					{
						if (hubs[i].equals(m_hubDefault))
						{
							index = i;
							break;
						}
					}
					m_hubBox.setSelectedIndex(index);				
			}
		}
		
	}
	
	/**
	 * Returns true when there is no DoctypeData or the study date is not editable. Each of hour,
	 * minute and second is checked independently so one pass clears every bad field: empty text is
	 * accepted, while non-numeric or out-of-range text, e.g. hour "24" or minute "ab", is cleared
	 * and makes the result false; hour "7" passes.
	 */
	boolean check()
	{
		if (m_docTypedata == null)

			return true;
		if ("yes".equals(m_docTypedata.getStudyDateEditable()))
		{
			boolean ok = true;
			String hourText = m_hourField.getText();
			// Null text fails the check without clearing the field.
			if (hourText == null)
			{
				ok = false;
			}
			else if ("".equals(hourText))
			{
			}
			else
			{
				try
				{
					int hour = Integer.parseInt(hourText);
					if (hour < 0 || hour > 23)
					{
						m_hourField.setText("");
						ok = false;
					}
				}
				catch (Exception e)
				{
					m_hourField.setText("");
					ok = false;
				}
			}
			String minText = m_minField.getText();
			if (minText == null)
			{
				ok = false;
			}
			else if ("".equals(minText))
			{
			}
			else
			{
				try
				{
					int min = Integer.parseInt(minText);
					if (min < 0 || min > 59)
					{
						m_minField.setText("");
						ok = false;
					}
				}
				catch (Exception e)
				{
					m_minField.setText("");
					ok = false;
				}
			}
			String secText = m_secField.getText();
			if (secText == null)
			{
				ok = false;
			}
			else if ("".equals(secText))
			{
			}
			else
			{
				try
				{
					int sec = Integer.parseInt(secText);
					if (sec < 0 || sec > 59)
					{
						m_secField.setText("");
						ok = false;
					}
				}
				catch (Exception e)
				{
					m_secField.setText("");
					ok = false;
				}
			}
			return ok;
		}
		return true;
	}

	/**
	 * Copies the current selections into DoctypeData so later readers and a later createGUI see
	 * them. The hub is copied only if its combo was built; the study date is stored as the combo
	 * index, the calendar's internal date and the raw time texts, the same shape createGUI
	 * restores.
	 */
	void fill()
	{
		if (m_docTypedata != null)
		{
			if ("yes".equals(m_docTypedata.getModalityEditable()))
			{
				// Also updates m_modalityCurrent, which getModality returns.
				m_modalityCurrent = (String)m_modalityBox.getSelectedItem();
				m_docTypedata.setModalityCurrent(m_modalityCurrent);
				Scanner.m_debugFrame.append("Final modality is:" + m_modalityCurrent);
			}
			if ("yes".equals(m_docTypedata.getHubEditable()) && m_hubBox != null)
			{
				m_hubCurrent = (String)m_hubBox.getSelectedItem();
				m_docTypedata.setHubCurrent(m_hubCurrent);
				Scanner.m_debugFrame.append("Final hub is:" + m_hubCurrent);
			}
			if ("yes".equals(m_docTypedata.getStudyDateEditable()))
			{		
				m_docTypedata.setStudyDateFieldsDescriptor(new StudyDateFieldsDescriptor(
						m_studyDateBox.getSelectedIndex(), m_calendarField.getInternalDate(), 
						m_hourField.getText(), m_minField.getText(), m_secField.getText()));
			}
		}
	}
	public String getModality()
	{
		return m_modalityCurrent;
	}
	public String getHub()
	{
		return m_hubCurrent;
	}
	/**
	 * Returns the calendar field's internal date string as is.
	 */
	public String getStudyDate()
	{
		return m_calendarField.getInternalDate();
	}
	/**
	 * Joins the three fields, each passed through Helper.fillToLength2, into one hhmmss-style
	 * string; returns "" when any field is null or all three are empty. No range check happens
	 * here, check() does that.
	 */
	public String getStudyTime()
	{
		String hourText = m_hourField.getText();
		String minText = m_minField.getText();
		String secText = m_secField.getText();
		if (hourText == null || minText == null || secText == null)
			return "";
		if ("".equals(hourText) && "".equals(minText) && "".equals(secText))
			return "";
		return Helper.fillToLength2(hourText) + Helper.fillToLength2(minText) + Helper.fillToLength2(secText);
	}

	/**
	 * Chooses by comparing the selected text with each localized label. Current fills today's date
	 * and the present time; any of the three scheduled labels uses the scheduled values from the
	 * constructor; anything else clears the calendar and all time fields.
	 */
	void setDateTimeSelected(String selected) {
		
		if (selected.equals(LocalizedHandler.getSimpleMessage(STUDYDATE_CURRENT)))
		{
            GregorianCalendar gc = new GregorianCalendar();
            // GregorianCalendar.MONTH is zero-based and is passed to setValue unchanged.
            m_calendarField.setValue(gc.get(GregorianCalendar.YEAR), gc.get(GregorianCalendar.MONTH), gc.get(GregorianCalendar.DATE));
            m_hourField.setText(Helper.fillToLength2(gc.get(GregorianCalendar.HOUR_OF_DAY)));
            m_minField.setText(Helper.fillToLength2(gc.get(GregorianCalendar.MINUTE)));
            m_secField.setText(Helper.fillToLength2(gc.get(GregorianCalendar.SECOND)));
		}
		else if (selected.equals(LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED)) || 
				selected.equals(LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED_ORDER)) ||
				selected.equals(LocalizedHandler.getSimpleMessage(STUDYDATE_SCHEDULED_COMMON)))
		{
			// An empty scheduled date clears the calendar instead of setting a value.
			if ("".equals(m_scheduledDate))
				m_calendarField.setEmpty();
			else
				m_calendarField.setValue(m_scheduledDate);
			if ("".equals(m_scheduledTime))
			{
				m_hourField.setText("");
				m_minField.setText("");
				m_secField.setText("");
			}
			else
			{
				// Slices the hhmmss string, e.g. "143005" gives "14", "30" and "05". A shorter
				// string such as "1430" sets hour and minute, then throws on the seconds; the
				// exception is logged and the seconds field keeps its earlier text.
				try
				{
	            	m_hourField.setText(m_scheduledTime.substring(0, 2));
		            m_minField.setText(m_scheduledTime.substring(2, 4));
		            m_secField.setText(m_scheduledTime.substring(4, 6));
				}
				catch (Exception e)
				{
					Scanner.m_debugFrame.append("EXCEPTION in setting hour/min/sec, time is:" + m_scheduledTime + " eception:" + Helper.throwable2String(e));
				}
			}
		}
		else
		{
			m_calendarField.setEmpty();
            m_hourField.setText("");
            m_minField.setText("");
            m_secField.setText("");
		}
	}

	/**
	 * Immutable snapshot of the study date section written by fill() and read back by createGUI;
	 * m_dtType is the combo index in OPTIONS order (0 empty, 1 scheduled, 2 current). As an inner
	 * class, each instance belongs to a handler.
	 */
	class StudyDateFieldsDescriptor
	{
		public final int m_dtType;
		public final String m_dtDate;
		public final String m_dtHour;
		public final String m_dtMin;
		public final String m_dtSec;

		StudyDateFieldsDescriptor(int dtType, String dtDate, String dtHour, String dtMin, String dtSec)
		{
			m_dtType = dtType;
			m_dtDate = dtDate; 
			m_dtHour = dtHour;
			m_dtMin = dtMin;
			m_dtSec = dtSec;
		}
	}
}
