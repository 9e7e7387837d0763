/*
 * Holds the settings for one document type: its behavior, the editable flags and default values
 * for modality, hub and study date, a study date field descriptor, and an overall editable flag.
 * For modality and hub, a current value, when set, overrides the default, and the getter falls
 * back to the default otherwise. The name can be changed after construction, but the modality and
 * hub choice arrays are fixed in the constructor.
 */
package ep.clients;

public class DoctypeData
{
	private String m_name;
	/**
	 * Behavior and the editable flags are plain strings with no parsing here; all start null until
	 * a setter runs.
	 */
	private String m_behavior = null;
	private String m_modalityEditable = null;
	private String m_modalityDefault = null;
	/**
	 * Null means no current value has been set, so getModalityCurrent returns m_modalityDefault.
	 */
	private String m_modalityCurrent = null;
	private String m_studyDateEditable = null;
	private String m_studyDateDefault = null;
	private PropertyHandler.StudyDateFieldsDescriptor m_studyDateFieldsDesc = null;
	private String m_hubEditable = null;
	private String m_hubDefault = null;
	private String m_hubCurrent = null;
	/**
	 * Set only through setAnyEditable; it is not derived from the individual editable strings.
	 */
	private boolean m_anyEditable = false;
	
	private final String[] m_modalities;
	private final String[] m_hubs;
	
	public DoctypeData(final String aName, final String[] modalities, final String[] hubs)
	{
		this.m_name = aName;
		// The caller's arrays are stored by reference, so later changes to them are visible
		// through getModalities and getHubs.
		this.m_modalities = modalities;
		this.m_hubs = hubs;
	}
	
	public String getName() {return this.m_name;}
	public void setName(final String aName) {this.m_name = aName;}
	
	public String getBehavior() {return this.m_behavior;}
	public void setBehavior(final String aBehavior) {this.m_behavior = aBehavior;}
	
	public String getModalityEditable() {return this.m_modalityEditable;}
	public void setModalityEditable(final String aModalityEditable) {this.m_modalityEditable = aModalityEditable;}
	
	public String getModalityDefault() {return this.m_modalityDefault;}
	/**
	 * For example, with default "A" and no current value it returns "A"; after
	 * setModalityCurrent("B") it returns "B", and setModalityCurrent(null) restores "A".
	 */
	public String getModalityCurrent() {return (this.m_modalityCurrent==null) ? this.m_modalityDefault : this.m_modalityCurrent;}
	public String[] getModalities() {return this.m_modalities;}
	public void setModalityDefault(final String aModalityDefault) {this.m_modalityDefault = aModalityDefault;}
	public void setModalityCurrent(final String aModalityCurrent) {this.m_modalityCurrent = aModalityCurrent;}
	
	public String getHubEditable() {return this.m_hubEditable;}
	public void setHubEditable(final String aHubEditable) {this.m_hubEditable = aHubEditable;}
	
	public String getHubDefault() {return this.m_hubDefault;}
	public String getHubCurrent() {return (this.m_hubCurrent==null) ? this.m_hubDefault : this.m_hubCurrent;}
	public String[] getHubs() {return this.m_hubs;}
	public void setHubDefault(final String aHubDefault) {this.m_hubDefault = aHubDefault;}
	public void setHubCurrent(final String aHubCurrent) {this.m_hubCurrent = aHubCurrent;}
	
	/**
	 * Study date has editable and default values but no current value, unlike modality and hub.
	 */
	public String getStudyDateEditable() {return m_studyDateEditable;}
	public void setStudyDateEditable(String aStudyDateEditable) {this.m_studyDateEditable = aStudyDateEditable;}
	
	public String getStudyDateDefault() {return m_studyDateDefault;}
	public void setStudyDateDefault(String aStudyDateDefault) {this.m_studyDateDefault = aStudyDateDefault;}
	
	public PropertyHandler.StudyDateFieldsDescriptor getStudyDateFieldsDescriptor() {return m_studyDateFieldsDesc;}
	public void setStudyDateFieldsDescriptor(final PropertyHandler.StudyDateFieldsDescriptor aStudyDateFieldsDescriptor) {m_studyDateFieldsDesc = aStudyDateFieldsDescriptor;}

	public boolean isAnyEditable() {return this.m_anyEditable;}
	public void setAnyEditable(final boolean aEditable) {this.m_anyEditable = aEditable;}
}
