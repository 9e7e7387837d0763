/*
 * Builds one of four Swing button strips for the scanner UI, chosen by the panel type passed to
 * the constructor: a single Done button, a single Cancel button, a Browse button, or the image
 * tool bar. Each button is given a name constant as its component name, so later calls find it by
 * that name and enable, disable or select it. Icons are loaded from the classpath by createIcon,
 * and any button whose icon cannot be loaded shows its name as text instead. Plain buttons report
 * clicks through the ActionListener with a command string, while the Crop toggle reports through
 * the ItemListener.
 */
package ep.clients;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

public class ButtonsPanel extends javax.swing.JPanel
{
	/**
	 * Action command strings set on the plain buttons, so the shared ActionListener can tell which
	 * button fired by reading the event's action command.
	 */
	public static final String COMMAND_FLIPX ="command_flipx";
	public static final String COMMAND_FLIPY ="command_flipy";
	public static final String COMMAND_ROTATE90 ="command_rotate90";
	public static final String COMMAND_ROTATE270 ="command_rotate270";
	public static final String COMMAND_INVERT ="command_invert";
	public static final String COMMAND_DELETE = "command_delete";
	public static final String COMMAND_SCAN = "command_scan";
	public static final String COMMAND_DONE = "command_done";
	public static final String COMMAND_CANCEL = "command_cancel";
	public static final String COMMAND_UNCROP = "command_uncrop";
	public static final String COMMAND_RESET = "command_reset";
	public static final String COMMAND_SAVE = "command_save";
	public static final String COMMAND_PROPS = "command_props";
	public static final String COMMAND_BROWSE = "command_browse";

	/**
	 * Each name is both the text shown when no icon loads and the component name that enableButton
	 * and setToggleState match against.
	 */
	public static final String NAME_FLIPX = "Flip X";
	public static final String NAME_FLIPY = "Flip Y";
	public static final String NAME_ROTATE90 = "Rotate Right";
	public static final String NAME_ROTATE270 = "Rotate Left";
	public static final String NAME_INVERT = "Invert";
	public static final String NAME_DELETE = "Delete";
	public static final String NAME_DONE = "Done";
	public static final String NAME_CANCEL = "Cancel";
	public static final String NAME_RESET = "Reset";
	public static final String NAME_CROP = "Crop";
	public static final String NAME_SCAN = "Scan More Images";
	public static final String NAME_UNCROP = "Uncrop";
	public static final String NAME_SAVE = "Save";
	public static final String NAME_PROPERTY = "Show Properties";
	/**
	 * This is a lookup key rather than display text, so the Browse button's component name is the
	 * localized string returned for it, not this constant.
	 */
	public static final String NAME_BROWSE = "SCANNER_APPLET_BROWSE"; //localized String will be set during button creation

	/**
	 * Values accepted as panelType; any other value, including TYPE_TOP and null, builds the tool
	 * bar.
	 */
	public static final String TYPE_TOP = "top";
	public static final String TYPE_TOP_UPLOAD = "topupload";
	public static final String TYPE_DONE = "done";
	public static final String TYPE_CANCEL = "cancel";

	public static final int BOTTOM_YSIZE = 50;
	private static final long serialVersionUID = -6607776305190041303L;

	//~ Constructors -------------------------------------------------------------------------------------------------------------------

	ButtonsPanel(final java.awt.event.ActionListener al, final java.awt.event.ItemListener il, final boolean saveOption, final String panelType) {
		// The first three branches each add one component, and the final branch adds the whole
		// tool bar.
		super();

		// Constant-first equals keeps a null panelType from throwing; null falls through to the
		// tool bar branch.
		if (TYPE_DONE.equals(panelType)) {
			//constructing the components for Done
			//GridLayout(int rows, int cols, int hgap, int vgap)
			setLayout(new GridLayout(1, 1, 5, 5));
			// Done starts disabled and Cancel (below) starts enabled, so the caller must enable
			// Done later through enableButton(NAME_DONE, true).
			addButton(al, NAME_DONE, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_SUBMIT"), COMMAND_DONE, false, "done.png");
			setBorder(BorderFactory.createEmptyBorder());
		} else if (TYPE_CANCEL.equals(panelType)) {
			//constructing the components for Cancel
			//GridLayout(int rows, int cols, int hgap, int vgap)
			setLayout(new GridLayout(1, 1, 5, 5));
			addButton(al, NAME_CANCEL, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_CANCEL"), COMMAND_CANCEL, true, "cancel.png");
			setBorder(BorderFactory.createEmptyBorder());
		} else if (TYPE_TOP_UPLOAD.equals(panelType)) {
			//constructing the components for Browse
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			addButton(al, LocalizedHandler.getSimpleMessage(NAME_BROWSE), LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_UPLOAD"), COMMAND_BROWSE, true, null);
		} else {
			//constructing the components for TOP panel
			setLayout(new GridLayout(1, 11, 5, 5));
			setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLS")));

			addButton(al, NAME_FLIPX, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_FLIPX"), COMMAND_FLIPX, false, "flipvertical.png");
			addButton(al, NAME_FLIPY, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_FLIPY"), COMMAND_FLIPY, false, "fliphoriztonal.png");
			addButton(al, NAME_ROTATE90, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_ROTATE90"), COMMAND_ROTATE90, false, "rotateright.png");
			addButton(al, NAME_ROTATE270, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_ROTATE270"), COMMAND_ROTATE270, false, "rotateleft.png");
			addButton(al, NAME_INVERT, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_INVERT"), COMMAND_INVERT, false, "invert.png");
			addToggleButton(il, NAME_CROP, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_CROP"), false, "crop.png");
			addButton(al, NAME_UNCROP, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_UNCROP"), COMMAND_UNCROP, false, "undocrop.png");
			addButton(al, NAME_RESET, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_RESET"), COMMAND_RESET, false, "resetscan.png");
			addButton(al, NAME_DELETE, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_DELETE"), COMMAND_DELETE, false, "deletescan.png");
			addButton(al, NAME_SCAN, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_SCAN"), COMMAND_SCAN, false, "addscan.png");
			// Without saveOption no Save component exists, and later enableButton(NAME_SAVE, ...)
			// calls match nothing and do nothing.
			if (saveOption) {addButton(al, NAME_SAVE, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_SAVE"), COMMAND_SAVE, false, "savescan.png");}
			addButton(al, NAME_PROPERTY, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_PROPERTY"), COMMAND_PROPS, false, "edit.png");
		}
	}

	//~ Methods ------------------------------------------------------------------------------------------------------------------------

	/*
	 * enables or disables the buttons that act on a scanned image
	 * (delete, save, flip, invert, reset, rotate and crop)
	 * @param aBol
	 */
	public void enableImageButtons(final boolean aBol) {
		// Scan, Uncrop, Properties, Done, Cancel and Browse are left unchanged; every tool bar
		// button starts disabled, so those must be enabled separately by name.
		enableButton(NAME_DELETE, aBol);
		enableButton(NAME_SAVE, aBol);
		enableButton(NAME_FLIPX, aBol);
		enableButton(NAME_FLIPY, aBol);
		enableButton(NAME_INVERT, aBol);
		enableButton(NAME_RESET, aBol);
		enableButton(NAME_ROTATE90, aBol);
		enableButton(NAME_ROTATE270, aBol);
		enableButton(NAME_CROP, aBol);
	}

	/*
	 * enables or disables every component with the given name
	 */
	public void enableButton(final String aName, final boolean aBol) {
		// Every component whose name matches is changed, so duplicates are all affected, and
		// components with no name are skipped. A null aName throws NullPointerException.
		Component[] tmpComps = getComponents();
		for (int i=0; i<tmpComps.length; i++)
			if (aName.equals(tmpComps[i].getName()))
				tmpComps[i].setEnabled(aBol);
	}

	/**
	 * add Button instead of the toggle button
	 */
	public void addButton(java.awt.event.ActionListener al, String name, String tooltip, String command)
	{
		addButton(al, name, tooltip, command, true, null);
	}

	/**
	 * Loads "/ep/images/" plus aName from the classpath. It returns null for a null name without
	 * logging, and logs then returns null when the resource is absent, reading throws, or
	 * ImageIO.read finds no reader for the data.
	 */
	public ImageIcon createIcon(String aName)
	{
	ImageIcon tmpImageIcon = null;
	if (aName != null) {
			BufferedImage bimg = null;
			java.net.URL url = getClass().getResource("/ep/images/"+aName);
			if (url == null) {
				Scanner.m_debugFrame.append("Created image URL for button is NULL!!! - name:"+aName);
				return null;
			}
			try {
				bimg = ImageIO.read(url);
			} catch(IOException ie) {
				Scanner.m_debugFrame.append("Exception in image creation:"+Helper.throwable2String(ie));
				return null;
			}
			if (bimg == null) {
				Scanner.m_debugFrame.append("Created image for button is NULL!!! - name:"+aName);
				return null;
			}
			tmpImageIcon = new ImageIcon(bimg);
		}
		return tmpImageIcon;
	}

	/**
	 * add button with icon and command, (de)activate it
	 */
	public void addButton(java.awt.event.ActionListener al, String name, String tooltip, String command, boolean active, String iconName)
	{
		// A null icon name or a failed load leaves the icon null, which selects the text label
		// below.
		ImageIcon tmpImageIcon = null;
		if (iconName != null) {
			tmpImageIcon = createIcon(iconName);
		}

		JButton tmpButton;
		if (tmpImageIcon != null)
			tmpButton = new JButton(tmpImageIcon);
		else
			tmpButton = new JButton(name);

		tmpButton.setName(name);
		tmpButton.setToolTipText(tooltip);
		// The action command, not the name, is what the ActionListener receives for this button.
		tmpButton.setActionCommand(command);
		tmpButton.addActionListener(al);
		// Listeners are attached even to disabled buttons, so enabling one later needs no further
		// setup.
		tmpButton.setEnabled(active);
		add(tmpButton);
	}

	/**
	 * add toggle button instead of the normal button with ItemListener
	 */
	void addToggleButton(java.awt.event.ItemListener il, String name, String tooltip, boolean active, String iconName)
	{
		// createIcon handles a null iconName itself, so no null check is needed here.
		ImageIcon tmpImageIcon = createIcon(iconName);

		JToggleButton tmpToggle;
		if (tmpImageIcon != null)
			tmpToggle = new JToggleButton(tmpImageIcon);
		else
			tmpToggle = new JToggleButton(name);

		tmpToggle.setName(name);
		tmpToggle.setToolTipText(tooltip);
		// A toggle has no action command; its state changes reach the ItemListener as
		// selected/deselected events.
		tmpToggle.addItemListener(il);
		tmpToggle.setEnabled(active);
		add(tmpToggle);
	}

	/**
	 * Casts every component with a matching name to JToggleButton, so aName must name only toggle
	 * buttons, or a ClassCastException is thrown. setSelected also fires the toggle's ItemListener
	 * when the state changes.
	 */
	void setToggleState(String aName, boolean paintSelected)
	{
		Component[] tmpComps = getComponents();
		for (int i=0; i<tmpComps.length; i++)
			if (aName.equals(tmpComps[i].getName()))
				((JToggleButton)tmpComps[i]).setSelected(paintSelected);
	}
}
