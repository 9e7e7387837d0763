/*
 * Runs a document scanning and upload applet in one of several modes chosen by applet parameters.
 * In normal and test modes it builds an editing screen with thumbnails, a large image view,
 * document type and format choices and buttons; the other modes show only a progress panel. Work
 * runs in background SwingWorker tasks: DLL download, scan, image loading, saving, upload, file
 * selection and timed waits. Each task reports back through propertyChange, which, on completion,
 * picks the next step from the task's class and the shared mode fields. Edits on the current
 * image, such as flip, rotate, invert, crop, zoom and pan, go through JAI and change the shared
 * m_images array.
 */
package ep.clients;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

/**
 * The applet listens for its own buttons, mouse events on the image and thumbnails, the crop
 * toggle and every background task's property changes, so all state lives in the fields below;
 * SwingWorker delivers its property changes on the event-dispatch thread, where the GUI handlers
 * also run.
 */
public class Scanner extends JApplet implements PropertyChangeListener, 	ActionListener, MouseListener, MouseMotionListener, ItemListener
{
	private static final long serialVersionUID = -8313955890823292441L;
	/**
	 * Values of the scanmode parameter: normal and test build the full editing screen (test reads
	 * a page from the temp dir instead of scanning), while any other value, null included, gets
	 * the progress-only card layout; fast uploads right after scanning, defaults and source open
	 * the driver's settings or source dialogs.
	 */
	public static final String	MODE_FAST				= "fast";
	public static final String	MODE_NORMAL				= "normal";
	public static final String	MODE_SOURCE				= "source";
	public static final String	MODE_DEFAULTS			= "defaults";
	public static final String  MODE_TEST               = "test";
	/**
	 * Extension given to the page that test mode loads from the temp directory.
	 */
	public static final String  EXTENSION_TEMP			= "JPG";
	/**
	 * Joins the selected paths in the file field; the Done handler splits the field on the same
	 * character again.
	 */
	public static final String  FILENAME_SEPARATOR		= ";";
	/**
	 * Prefix of the downloaded driver library's temp files; files with this prefix are deleted
	 * from the temp dir before each new download.
	 */
	public static final String 	DLL_TEMPFILE_PREFIX 	= "temp_eRadScanDLL_twain";
	public static final String	LOCATION_FILE_NAME		= "eRadScanLocation.txt";
	/**
	 * calcImageSize divides the panel height by this to get the width, e.g. a height of 1000 gives
	 * a width of 707.
	 */
	public static final float   ASPECT_RATIO = 1.4142135f; // 1/ (ASPECT_RATIO * ASPECT_RATIO) = 0.5 -> our page is A4
	public static final int		MINLEFTSIZE = 350;
	public static final int     MINIMAGEWIDTH = 200;
	/**
	 * Zoom change per screen pixel of vertical drag: a 100 pixel drag gives a factor of 1 + 100 *
	 * 0.005 = 1.5.
	 */
	public static final float   ZOOMFACTOR  = 0.005f;
    /**
     * These two strings are both the format radio button commands and the values stored in
     * m_imageMode.
     */
    private static final String IMAGEMODE_JPG = "JPG";
    private static final String IMAGEMODE_PDF = "PDF";
    /**
     * Prefixes of the radio button action commands; actionPerformed strips them to get the chosen
     * document type name or the settings label.
     */
    private static final String DOCUMENT_TYPES = "DOCUMENT_TYPES_";
    private static final String SETTINGS = "SETTINGS_";
    
    /**
     * Static because the static zoomImageToSize also logs through it; it is created in
     * initGUIAndDownloadDLL, so no image scaling may run before that.
     */
    public static DebugFrame m_debugFrame = null;

    ProgressPanel   m_progressPanel;
    CardLayout      m_cardLayout;
    GridBagLayout   m_gridbagLayout;        
    boolean         m_debug;
    String          m_dllurl;
    boolean         m_interfaceVisible;
    boolean         m_redirectEnabled = false;
    DownloadTask    m_downloadTask = null;
    File            m_tempFile;
    ScanTask        m_scanTask = null;
    /**
     * Form fields sent with every upload; the same object is reused across uploads, so
     * startUploadTask sets or removes the keys that change from one upload to the next.
     */
    Properties      m_uploadParams = new Properties();
    UploadTask      m_uploadTask = null;
    String          m_uploadURL;
    String          m_imageUploadURL;   // upload URL used for image document types
    String          m_redirURL;
    String          m_closeURL;
    String          m_docTypeURL;
    String          m_demogURL;    
    /**
     * Path of the scanned or saved file without its extension; for multi-page uploads the part
     * after the last underscore is replaced with the page number.
     */
    String          m_scannedFileName;
    String          m_scannedFileExt;
    /**
     * Page count of the current upload batch, compared with m_actPageNum to decide whether another
     * page must be uploaded.
     */
    int             m_numPages;
    int             m_actPageNum;
    boolean         m_redirAtEnd;
    ScanDefaultsTask m_scanDefaultsTask = null;
    ScanSourceTask  m_scanSourceTask = null;
    LoadImagesTask  m_loadImagesTask = null;
    SaveImagesTask  m_saveImagesTask = null;
    String          m_scanmode = MODE_FAST;
    String[]        m_modalities = null;
    String[]        m_hubs  = null;
    JPanel          m_demographicsPanel;
    ButtonsPanel    m_buttonsPanel;
    ButtonsPanel    m_buttonsDonePanel;
    ButtonsPanel    m_buttonsCancelPanel;
    ThumbnailsPanel m_thumbnailsPanel;
    ThumbnailsScrollPane m_thumbnailsScrollPane;
    ImagePanel      m_imagePanel; 
    JPanel          m_valuesPanel;
    JPanel          m_modePanel;
    JPanel          m_doctypePanel;
    JPanel          m_scannerSettingsPanel;
    JPanel          m_bottomPanel;
    /**
     * m_images holds the edited pages and m_origImages the pages as loaded, index for index with
     * the same length; both are null when there are no pages, and reset copies from the second
     * into the first.
     */
    PlanarImage[]   m_images = null;
    PlanarImage[]   m_origImages = null;
    /**
     * One level of crop undo: the image before the last crop and the index it belongs to, -1 when
     * there is nothing to undo; changeOrder and delete keep the index in step with moves.
     */
    PlanarImage	    m_uncroppedImage = null;
    int				m_uncroppedIndex = -1;
    /**
     * Index of the page shown in the large view, -1 while there are no pages.
     */
    int             m_actImageNum = -1;
    int             m_imageXSize = 1; // non-zero to avoid division by zero before the first size calculation
    int             m_imageYSize = 1; // non-zero to avoid division by zero before the first size calculation
    public String	m_imageMode = IMAGEMODE_JPG; 
    boolean			m_cropMode = false;
    boolean         m_zoomMode = false;  // for zooming with right and left mouse button
    boolean         m_panMode = false;
    /**
     * Crop rectangle in image panel coordinates, from the press point to the current drag point;
     * null when no crop drag is active.
     */
    Rectangle       m_cropRect = null;    
    int             m_appletWidth = 1;
    int             m_appletHeight = 1;
    /**
     * Zoom state set on the press of both buttons: screen Y of the press, the press point inside
     * the panel insets, and a copy of the displayed image that every drag step scales anew.
     */
    int				m_zoomClickedY = 0;
    float           m_zoomStartX = 0.0f;
    float           m_zoomStartY = 0.0f;
    RenderedImage   m_zoomSourceImage = null;
    RenderedImage   m_panSourceImage = null;
    /**
     * Index into m_doctypeData of the selected document type; 0 when nothing matches the default
     * name.
     */
    int				m_docType = 0;
    DoctypeData[]   m_doctypeData = null;
    String          m_doctypeDefaultName = null;
    boolean         m_editableProperty = false;
    /**
     * True while images load or before any have loaded; the mouse and crop toggle handlers ignore
     * input while it is set.
     */
    boolean         m_noButtons = true;
    boolean         m_dragMode = false;
    /**
     * Thumbnail index where the dragged page currently sits, updated after each reorder step.
     */
    int				m_lastDragIndex = -1;
    int             m_panX = 0;
    int             m_panY = 0;
    /**
     * Set by Save and cleared by Done; when the last page has been uploaded, true clears the pages
     * and keeps the applet open, false releases the driver and redirects.
     */
    boolean         m_savePressed = false;
    boolean			m_isNameNeeded = false;
    boolean			m_isSaveButton = false;
    String          m_checkExistURL = null;
    boolean			m_uploadProblem = false;
    JPanel			m_bigMainPanel = new JPanel();
    boolean         m_GUIInited = false;
    String			m_tempdir = null;
    boolean			m_isImage = false;
    String			m_modality = null;
    String			m_studyDate = null;
    String			m_studyTime = null;
    String			m_hub = null;
    String			m_scheduledDate = "";
    String			m_scheduledTime = "";
    boolean			m_imagesDisabled = false;
    boolean			m_isPACSOrder = false;    
    String 			m_objType = "";
    String          m_seriesUID = "";
    int             m_seriesUIDpost; // appended to the series UID, incremented for every upload
    /**
     * JPEG quality handed to the driver's export setting and to SaveImagesTask; stays 75 unless
     * the jpgcompression parameter parses as an integer.
     */
    int				m_compression = 75;
    boolean			m_uploadOnly = false;
    FileSelectorTask m_fileSelectorTask;
    File[]			m_filesToUpload = null;
    /**
     * Index of the file being uploaded in upload-only mode; reset to 0 after the last file.
     */
    int             m_actFileNum = 0;    
    JPanel			m_filePanel;
    JTextField		m_fileField;
    String          m_delayedProblem = null; // shown after the uploads in upload-only mode, when some files did not exist
    PropertyPanel	m_propertyPanel = null;
	
	@Override
	public void init()
	{
		// Flag parameters are compared with "true" or "yes", so a missing or differently spelled
		// value leaves the flag false.
		m_dllurl = getParameter("dllurl");
		m_debug = "true".equals(getParameter("debug"));
		m_interfaceVisible = "true".equals(getParameter("ScanInterfaceVisible"));
		m_uploadURL = getParameter("UploadURL");
		m_redirURL = getParameter("redirURL");
		m_closeURL = getParameter("closeURL");
		m_actPageNum = 0;
		m_redirAtEnd = "true".equals(getParameter("redirectAtEnd"));
		// May be null when the parameter is missing, which sends initGUIAndDownloadDLL into the
		// progress-only layout.
		m_scanmode = getParameter("scanmode");
		// The lists arrive URL-encoded with one entry per line; each is decoded before splitting,
		// and they feed the choices of every DoctypeData.
		if (getParameter("ModalityList") != null)
			m_modalities = Helper.URLDecode(getParameter("ModalityList")).split("\n");
		if (getParameter("HUBList") != null)
			m_hubs = Helper.URLDecode(getParameter("HUBList")).split("\n");
		m_docTypeURL = getParameter("doctypeURL");
        m_demogURL = getParameter("demogURL");
        m_checkExistURL = getParameter("checkexistURL");
        m_imageUploadURL = getParameter("ImageUploadURL");            
        // Missing scheduled date and time become empty strings, which the study date defaults then
        // hand on unchanged.
        m_scheduledDate = getParameter("cScheduledDate");
        if (m_scheduledDate == null)
        	m_scheduledDate = "";
        m_scheduledTime = getParameter("cScheduledTime");
        if (m_scheduledTime == null)
        	m_scheduledTime = "";
        if ("true".equals(getParameter("cPDF")))
        	m_imageMode = IMAGEMODE_PDF;
		m_isNameNeeded = "yes".equals(getParameter("nameNeeded"));
        m_isSaveButton = "yes".equals(getParameter("saveButton"));
        m_imagesDisabled = "true".equals(getParameter("cImagesDisabled"));
        m_doctypeDefaultName = getParameter("cDoctypeDefault");
        m_isPACSOrder = "true".equals(getParameter("PACSorder"));
        m_redirectEnabled = "yes".equals(getParameter("cUploadRedirect"));
        m_objType = getParameter("cObjType");
        m_seriesUID = getParameter("cSeriesUID");
        // Incremented before each upload batch, so the first batch sends the series UID with the
        // suffix .1.
        m_seriesUIDpost = 0;
        m_uploadOnly = "true".equals(getParameter("cUploadOnly"));
		String compStr = getParameter("jpgcompression");
		if (compStr != null)
		{
			try
			{
				m_compression = Integer.parseInt(compStr);		
			}
			catch (Exception e)
			{
				// invalid value, the default compression stays
			}
		}
        // invokeAndWait makes init wait until the GUI is built; failures go to standard error
        // because the debug frame may not exist yet.
        try 
        {
            // the GUI is created on the event-dispatching thread
            SwingUtilities.invokeAndWait(new Runnable() 
            {
                public void run() 
                { 
                	initGUIAndDownloadDLL();
                }
            });
        } 
        catch (Exception e) 
        {
            System.err.println("initGUIAndDownloadDLL didn't successfully complete:"+Helper.throwable2String(e));
        }
	}
	
	/**
	 * Builds the screen for the current mode, then starts the first background task: the file
	 * selector in upload-only mode, image loading in test mode and otherwise the driver download.
	 * Failures while building are only logged, so the upload parameters are still collected
	 * afterwards.
	 */
	void initGUIAndDownloadDLL()
	{
		// All localized texts are loaded here before any getSimpleMessage call below; the result
		// string is only logged.
		String lres =
			LocalizedHandler.load(getParameter("server"), 
			                      getParameter("sessionid"),
			                      new String[] {"SCANNER_APPLET_FILE",
			                      				"SCANNER_APPLET_TOOLTIP_SUBMIT",
			                      				"SCANNER_APPLET_TOOLTIP_CANCEL",
			                      				"SCANNER_APPLET_TOOLTIP_UPLOAD",
			                      				"SCANNER_APPLET_TOOLTIP_FLIPX",
			                      				"SCANNER_APPLET_TOOLTIP_FLIPY",
			                      				"SCANNER_APPLET_TOOLTIP_ROTATE90",
			                      				"SCANNER_APPLET_TOOLTIP_ROTATE270",
			                      				"SCANNER_APPLET_TOOLTIP_INVERT",
			                      				"SCANNER_APPLET_TOOLTIP_CROP",
			                      				"SCANNER_APPLET_TOOLTIP_UNCROP",
			                      				"SCANNER_APPLET_TOOLTIP_RESET",
			                      				"SCANNER_APPLET_TOOLTIP_DELETE",
			                      				"SCANNER_APPLET_TOOLTIP_SCAN",
			                      				"SCANNER_APPLET_TOOLTIP_SAVE",
			                      				"SCANNER_APPLET_TOOLTIP_PROPERTY",
			                      				"SCANNER_APPLET_TOOLS",			                      				
			                      				"SCANNER_APPLET_UPLOADING_FILE",
			                      				"SCANNER_APPLET_THUMBNAILS",
			                      				"SCANNER_APPLET_DEMOGRAPHICS",
			                      				"SCANNER_APPLET_SETTINGS",
			                      				"SCANNER_APPLET_DOCUMENT_TYPE",
			                      				"SCANNER_APPLET_TOOLTIP_DOCUMENT_TYPE",
			                      				"SCANNER_APPLET_IMAGE_FORMAT",
			                      				"SCANNER_APPLET_TOOLTIP_JPG",
			                      				"SCANNER_APPLET_TOOLTIP_PDF",
			                      				"SCANNER_APPLET_SETTINGS",
			                      				"SCANNER_APPLET_SHOW",
			                      				"SCANNER_APPLET_HIDE",
			                      				"SCANNER_APPLET_TOOLTIP_SHOW",
			                      				"SCANNER_APPLET_TOOLTIP_HIDE",
			                      				"SCANNER_APPLET_SELETING_FILES",
			                      				"SCANNER_APPLET_DOWNLOAD_DLL",
			                      				"SCANNER_APPLET_STATUS",
			                      				"SCANNER_APPLET_LOADING_IMAGES",
			                      				"SCANNER_APPLET_SCANNING",
			                      				"SCANNER_APPLET_NO_SAVING",
			                      				"SCANNER_APPLET_NO_FILE_NO_SAVE",
			                      				"SCANNER_APPLET_COMPRESSING",
			                      				"SCANNER_APPLET_SET_DEFAULTS",
			                      				"SCANNER_APPLET_SET_SOURCE",
			                      				"SCANNER_APPLET_UPLOADING",
			                      				"SCANNER_APPLET_UPLOADING_PAGE",
			                      				"SCANNER_APPLET_READY",
			                      				"SCANNER_APPLET_NO_SELECT",
			                      				"SCANNER_APPLET_FILE_NULL",
			                      				"SCANNER_APPLET_FILE_NOT_EXIST",
			                      				"SCANNER_APPLET_NO_SCANNER",
			                      				"SCANNER_APPLET_NO_IMAGE",
			                      				"SCANNER_APPLET_NOT_SAVED",
			                      				"SCANNER_APPLET_NO_IMAGE_NO_UPLOAD",
			                      				"SCANNER_APPLET_PROPERTY_SYNTAX",
			                      				"SCANNER_APPLET_NO_FILE_TO_UPLOAD",
			                      				"SCANNER_APPLET_IMAGE",
			                      				"SCANNER_APPLET_JPG_OR_PDF",
			                      				"SCANNER_APPLET_SELECT_FILES",
			                      				"ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN",
			                      				"ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP",
                                                "SCANNER_APPLET_BROWSE",
                                                "SCANNER_APPLET_STUDYDATE_EMPTY",
                                                "SCANNER_APPLET_STUDYDATE_CURRENT",
                                                "SCANNER_APPLET_STUDYDATE_SCHEDULED",
                                                "SCANNER_APPLET_STUDYDATE_SCHEDULED_ORDER"});
		// Created after localization and before everything else that logs; it stays hidden unless
		// the debug parameter is true.
		m_debugFrame=new DebugFrame();
		if (m_debug)
			m_debugFrame.setVisible(true);
		m_debugFrame.append("VERSION: " + "5");
		m_debugFrame.append("MODE:" + m_scanmode);
		if (m_uploadOnly)
			m_debugFrame.append("UPLOAD ONLY");
		m_debugFrame.append("Localize result:" + lres);
		m_debugFrame.append("redirect enabled:" + m_redirectEnabled);
		m_debugFrame.append("Scheduled date:" + m_scheduledDate + " time:" + m_scheduledTime);
		if (m_doctypeDefaultName != null)
			m_debugFrame.append("Default doctype:" + m_doctypeDefaultName);
		m_tempdir = System.getProperties().getProperty("java.io.tmpdir"); 
		m_debugFrame.append("tempdir:" + m_tempdir);
		m_debugFrame.append("COMP:" + m_compression);
		// The applet size read here sizes the file, progress and image panels; resize updates
		// these fields later.
		m_appletWidth = this.getSize().width;
        m_appletHeight = this.getSize().height;
        m_debugFrame.append("applet width:" + m_appletWidth + " height:" + m_appletHeight);
		try
		{
			if (MODE_NORMAL.equals(m_scanmode) || MODE_TEST.equals(m_scanmode))
			{
				// Without a document type URL the string stays empty, no DoctypeData is parsed and
				// m_doctypeData remains null.
				String doctypes = "";
				if (m_docTypeURL != null)
				{
					m_debugFrame.append("document types url:" + m_docTypeURL);
					doctypes = Helper.readFromURL(new URL(m_docTypeURL));
					m_debugFrame.append("document type data read:" + doctypes);
				}
				// The content pane lays out horizontally: the main panel on the left and, later,
				// the image panel added by createImagePanel on the right.
				BoxLayout box = new BoxLayout(getContentPane(), BoxLayout.X_AXIS);
				getContentPane().setLayout(box);				
				m_gridbagLayout = new GridBagLayout();
				GridBagConstraints gridbagConst = new GridBagConstraints();				
				setFont(new Font("Helvetica", Font.PLAIN, 14));
				m_bigMainPanel.setLayout(m_gridbagLayout);
				m_bigMainPanel.setAlignmentY(0.0f);
				getContentPane().add(m_bigMainPanel);
				gridbagConst.fill = GridBagConstraints.BOTH;
				// Row counter for the grid bag: each panel added to the main panel takes the next
				// row, so upload-only mode uses just three rows (file, settings, bottom).
				int i = 0;
				
				if (m_uploadOnly)
				{
					gridbagConst.gridy = i++;
					gridbagConst.weightx = 1.0;
					gridbagConst.weighty = 0.0; 	
					m_filePanel = new JPanel();
					m_filePanel.setLayout(new BoxLayout(m_filePanel, BoxLayout.X_AXIS));
					m_gridbagLayout.setConstraints(m_filePanel, gridbagConst);
					m_filePanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_FILE")));
					m_fileField = new JTextField(20);
					m_fileField.setEditable(true);
					// The text field is narrower than the applet by 80 pixels to leave room for
					// the buttons added next to it.
					m_fileField.setMaximumSize(new Dimension(m_appletWidth - 80, 50));
					m_filePanel.add(m_fileField);
					m_filePanel.setMaximumSize(new Dimension(m_appletWidth, 50));
					m_filePanel.setPreferredSize(m_filePanel.getMaximumSize());
					m_filePanel.setMinimumSize(m_filePanel.getMaximumSize());
					m_buttonsPanel = new ButtonsPanel(this, this, false, "topupload");
					m_filePanel.add(m_buttonsPanel);
					m_bigMainPanel.add(m_filePanel);
				}
				
				if (!m_uploadOnly)
				{
					gridbagConst.gridy = i++;
					gridbagConst.weightx = 1.0;
					gridbagConst.weighty = 0.06;
					m_buttonsPanel = new ButtonsPanel(this, this, m_isSaveButton, "top");
					m_gridbagLayout.setConstraints(m_buttonsPanel, gridbagConst);
					m_bigMainPanel.add(m_buttonsPanel);
				}
				
				if (!m_uploadOnly)
				{
					gridbagConst.gridy = i++;
					gridbagConst.weighty = 0.1;
					m_thumbnailsPanel = new ThumbnailsPanel(this, this);
					m_thumbnailsPanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_THUMBNAILS")));
					m_thumbnailsScrollPane = new ThumbnailsScrollPane(m_thumbnailsPanel);
					m_gridbagLayout.setConstraints(m_thumbnailsScrollPane, gridbagConst);				
					m_bigMainPanel.add(m_thumbnailsScrollPane);
				}
				
				if (!m_uploadOnly)
				{				
					gridbagConst.gridy = i++;
					gridbagConst.weighty = 1.0;
					m_demographicsPanel = new JPanel();
					m_demographicsPanel.setLayout(new BoxLayout(m_demographicsPanel, BoxLayout.Y_AXIS));
					m_demographicsPanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_DEMOGRAPHICS")));
					m_gridbagLayout.setConstraints(m_demographicsPanel, gridbagConst);				
					m_bigMainPanel.add(m_demographicsPanel);
					
					// The demographics text has one line starting "#Labels:" and one starting
					// "#Values:", each tab separated; entries pair up by position, e.g. labels
					// "A\tB" with values "1\t2" give the rows "A:" 1 and "B:" 2. Surplus entries
					// on either side are dropped and empty labels are skipped.
					if (m_demogURL != null)				
					{
						m_debugFrame.append("Demog URL:" + m_demogURL);
						String demogDefs = Helper.readFromURL(new URL(m_demogURL));
						if (demogDefs == null)
							m_debugFrame.append("ERROR: demographics read is null!");
						else
						{
							String subStr;
							StringTokenizer st = new StringTokenizer(demogDefs, "\n");
							List<String> labels = new ArrayList<String>();
							List<String> vals = new ArrayList<String>();
							IMStringTokenizer ist;
							while (st.hasMoreTokens())
							{
								String token = st.nextToken();
								if (!"".equals(token))
								{
									if (token.startsWith("#Labels:"))
									{
										subStr = token.substring("#Labels:".length());
										ist = new IMStringTokenizer(subStr, '\t');
										while (ist.hasMoreTokens())
											labels.add(ist.nextToken());
									}
									else if (token.startsWith("#Values:"))
									{
										subStr = token.substring("#Values:".length());
										ist = new IMStringTokenizer(subStr, '\t');
										while (ist.hasMoreTokens())
											vals.add(ist.nextToken());
									}
								}
							}
							if (labels != null & vals != null)
							{
								for (int iii=0; iii<labels.size() && iii<vals.size(); iii++)
								{
									if (!"".equals(labels.get(iii)))
									{
										DemographicsTextPanel dtp = new DemographicsTextPanel(labels.get(iii) + ":", vals.get(iii));
										m_demographicsPanel.add(dtp);
									}
								}
							}
						}
					}
				}
				
				// The settings row holds the document type choice and, outside upload-only mode,
				// the format and scanner settings choices side by side.
				gridbagConst.gridy = i++;
				gridbagConst.weighty = 0.4;
				m_valuesPanel = new JPanel();
				if (m_uploadOnly)
					m_valuesPanel.setLayout(new BoxLayout(m_valuesPanel, BoxLayout.X_AXIS));
				else
					m_valuesPanel.setLayout(new GridLayout(1, 0, 5, 0));
				m_valuesPanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SETTINGS")));
				m_gridbagLayout.setConstraints(m_valuesPanel, gridbagConst);				
				m_bigMainPanel.add(m_valuesPanel);

				m_doctypePanel = new JPanel();
				m_doctypePanel.setLayout(new GridLayout(0, 1, 5, 0));
				
				m_doctypePanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_DOCUMENT_TYPE")));
				List<DoctypeData> ttDoctypeData = new ArrayList<DoctypeData>();
				
				DoctypeData dtd = null;
				// Each "Doctype=" line starts a new record and the key lines after it fill that
				// record until the next "Doctype="; key lines before the first "Doctype=" are
				// ignored because no record exists yet.
				StringTokenizer st = new StringTokenizer(doctypes, "\n");
				while (st.hasMoreTokens())
				{
					String token = st.nextToken().trim(); // trimmed to drop trailing carriage returns
					if (!"".equals(token))
					{
						if (token.startsWith("Doctype="))
						{
							if (dtd != null)
								ttDoctypeData.add(dtd);
							String docname = token.substring("Doctype=".length());
							dtd = new DoctypeData(docname, m_modalities, m_hubs);
						}
						else if (token.startsWith("Category="))
						{
							if (dtd != null)
								dtd.setBehavior(token.substring("Category=".length()));
						}
						else if (token.startsWith("ModalityEdit="))
						{
							if (dtd != null)
							{
								String me = token.substring("ModalityEdit=".length());
								dtd.setModalityEditable(me);
								if ("yes".equals(me))
									dtd.setAnyEditable(true);
							}
						}
						else if (token.startsWith("ModalityDefault="))
						{
							if (dtd != null)
								dtd.setModalityDefault(token.substring("ModalityDefault=".length()));
						}
						else if (token.startsWith("StudyDateEdit="))
						{
							if (dtd != null)
							{
								String me = token.substring("StudyDateEdit=".length());
								dtd.setStudyDateEditable(me);
								if ("yes".equals(me))
									dtd.setAnyEditable(true);
							}
						}
						else if (token.startsWith("StudyDateDefault="))
						{
							if (dtd != null)
								dtd.setStudyDateDefault(token.substring("StudyDateDefault=".length()));
						}
						else if (token.startsWith("TargetHUBEdit="))
						{
							if (dtd != null)
							{
								String me = token.substring("TargetHUBEdit=".length());
								// Hub editing is forced off unless upload redirect is enabled and
								// the object type is order or PACSorder; startUploadTask applies
								// the same rule when it sends the target hub.
								if (!m_redirectEnabled || (!"PACSorder".equals(m_objType) && !"order".equals(m_objType)))
									me = "no";
								dtd.setHubEditable(me);
								if ("yes".equals(me))
									dtd.setAnyEditable(true);
							}
						}
						else if (token.startsWith("TargetHUBDefault="))
						{
							if (dtd != null)
								dtd.setHubDefault(token.substring("TargetHUBDefault=".length()));
						}
					}
				}
				// The last record has no following "Doctype=" line to push it, so it is added
				// after the loop.
				if (dtd != null)
					ttDoctypeData.add(dtd);
				
				// The default selection is index 0 unless a name equals cDoctypeDefault; document
				// types with Image behavior are shown but disabled when images are disabled by
				// parameter.
				if (!ttDoctypeData.isEmpty())
				{
					m_docType = 0; // default value
					m_doctypeData = ttDoctypeData.toArray(new DoctypeData[0]);
					String[] labels = new String[m_doctypeData.length];
					String[] commands = new String[m_doctypeData.length];
					boolean[] enabled = new boolean[m_doctypeData.length];
					for (int ii=0; ii<m_doctypeData.length; ii++)
					{
						commands[ii] = m_doctypeData[ii].getName();
						if (m_doctypeDefaultName != null && m_doctypeDefaultName.equals(commands[ii]))
							m_docType = ii;
						labels[ii] = LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_DOCUMENT_TYPE") + " " + m_doctypeData[ii].getName();
						enabled[ii] = true;
						if ("Image".equals(m_doctypeData[ii].getBehavior()) && m_imagesDisabled)
							enabled[ii] = false;
					}
					Helper.addRadioButtons(m_doctypePanel, this, commands, DOCUMENT_TYPES, labels, m_doctypeData[m_docType].getName(), enabled);
				}
				m_valuesPanel.add(m_doctypePanel);

				// initializeImageData uses m_buttonsPanel, which exists in both the upload-only
				// and the normal layout by this point.
				if (m_doctypeData != null && "Image".equals(m_doctypeData[m_docType].getBehavior()))
				{
					m_isImage = true;
					initializeImageData();
				}
				
				// In upload-only mode the image properties are edited in a panel inside the
				// settings row rather than in a dialog.
				if (m_uploadOnly)
				{
					m_doctypePanel.setMinimumSize(new Dimension(160, 140));
					m_doctypePanel.setPreferredSize(m_doctypePanel.getMinimumSize());
					m_doctypePanel.validate();
					if (m_isImage && m_doctypeData[m_docType].isAnyEditable())
					{
						m_propertyPanel = new PropertyPanel(m_doctypeData[m_docType], m_scheduledDate, m_scheduledTime, 
				                		("order".equals(m_objType) || "PACSorder".equals(m_objType)));
				        m_valuesPanel.add(m_propertyPanel);
					}
				}
				
				if (!m_uploadOnly)
				{
					m_modePanel = new JPanel();
					m_modePanel.setLayout(new GridLayout(0, 1, 5, 0));
					
					m_modePanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_IMAGE_FORMAT")));
					// The JPG and PDF commands are passed without a prefix, so actionPerformed
					// matches them directly against the image mode constants.
					Helper.addRadioButtons(m_modePanel, this, new String[] {IMAGEMODE_JPG, IMAGEMODE_PDF}, "", new String[] {LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_JPG"), LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_PDF")}, m_imageMode, null);
					m_valuesPanel.add(m_modePanel);
					
					m_scannerSettingsPanel = new JPanel();
					m_scannerSettingsPanel.setLayout(new GridLayout(0, 1, 5, 0));
					m_scannerSettingsPanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SETTINGS")));
					// The settings commands are the localized Show and Hide texts with the
					// SETTINGS prefix; actionPerformed compares the stripped text with the
					// localized Show text again.
					Helper.addRadioButtons(m_scannerSettingsPanel, this, new String[] {LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SHOW"), LocalizedHandler.getSimpleMessage("SCANNER_APPLET_HIDE")}, 
							SETTINGS, new String[] {LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_SHOW"), LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_HIDE")}, 
							(m_interfaceVisible ? LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SHOW") : LocalizedHandler.getSimpleMessage("SCANNER_APPLET_HIDE")), null);
					m_valuesPanel.add(m_scannerSettingsPanel);
				}
				// The bottom row gets no extra height, so spare vertical space goes to the rows
				// above it.
				gridbagConst.weighty = 0.0;
				gridbagConst.gridy = i++;

				m_bottomPanel = new JPanel();
				if (m_uploadOnly)
					m_bottomPanel.setLayout(new BoxLayout(m_bottomPanel, BoxLayout.X_AXIS));
				else
					m_bottomPanel.setLayout(new GridLayout(1, 0, 10, 0));
				m_gridbagLayout.setConstraints(m_bottomPanel, gridbagConst);
				m_bigMainPanel.add(m_bottomPanel);
				
				m_buttonsDonePanel = new ButtonsPanel(this, this, false, "done");
				if (m_uploadOnly)
					m_bottomPanel.add(Box.createRigidArea(new Dimension(5, 0)));
				m_bottomPanel.add(m_buttonsDonePanel);
				if (m_uploadOnly)
				{
					// Upload-only mode can upload as soon as a file path is entered, so Done
					// starts enabled; the fixed 100 by 33 size keeps both buttons from stretching
					// in the box layout.
					m_buttonsDonePanel.enableButton("Done", true);
					m_buttonsDonePanel.setMinimumSize(new Dimension(100,33));
					m_buttonsDonePanel.setPreferredSize(new Dimension(100,33));
					m_buttonsDonePanel.setMaximumSize(new Dimension(100,33));
					m_bottomPanel.add(Box.createRigidArea(new Dimension(5, 0)));
				}
				m_buttonsCancelPanel = new ButtonsPanel(this, this, false, "cancel");
				m_bottomPanel.add(m_buttonsCancelPanel);
				if (m_uploadOnly)
				{
					m_buttonsCancelPanel.setMinimumSize(new Dimension(100,33));
					m_buttonsCancelPanel.setPreferredSize(new Dimension(100,33));
					m_buttonsCancelPanel.setMaximumSize(new Dimension(100,33));
					m_bottomPanel.add(Box.createRigidArea(new Dimension(5, 0)));
				}
				String dls = m_uploadOnly ? LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SELETING_FILES") : LocalizedHandler.getSimpleMessage("SCANNER_APPLET_DOWNLOAD_DLL");
				m_progressPanel = new ProgressPanel(dls, 0, 100);
				m_progressPanel.setBorder(BorderFactory.createTitledBorder(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_STATUS")));
				m_bottomPanel.add(m_progressPanel);
				if (m_uploadOnly)
				{
					// The progress panel fills the width left beside the two buttons and stays
					// hidden until Done is pressed.
					m_progressPanel.setMaximumSize(new Dimension(m_appletWidth - 210, 55));
					m_progressPanel.setVisible(false);
				}

				if (!m_uploadOnly)
				{
					// The image panel must exist before calcBigMainPanel, which subtracts its
					// width from the applet width.
					createImagePanel();

					calcBigMainPanel();
				}
			}
			else
			{
				// All other modes show only a progress panel as a single card, since they need no
				// editing.
				m_cardLayout = new CardLayout();
				setLayout(m_cardLayout);
				m_progressPanel = new ProgressPanel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_DOWNLOAD_DLL"), 0, 100);
				add(m_progressPanel, "PROGRESS");
				getRootPane().setBorder(new LineBorder(Color.BLACK, 1));
			}
		}
		catch (Throwable t1)
		{
			m_debugFrame.append("Exception in initializing:"+Helper.throwable2String(t1));
		}		
		// Lets resize act from now on; before this the panels it uses may not exist.
		m_GUIInited = true;
		// Each non-empty parameter is copied into the upload fields; the array element is renamed
		// only after getParameter has read it, so the lookup still uses the original name.
		String[] upparams = {"mytype", "id", "name", "savename", "cAdmin", "cStudyIUID", "cPDF", "PACSorder", "isUID", "cObjType", "cUploadOnly"}; // mytype is changed to type
		String tp;
		for (int jj=0; jj<upparams.length; jj++)
		{
			tp = upparams[jj];
			if ((tp = getParameter(tp))!= null && tp.length() > 0)
			{
				if ("mytype".equals(upparams[jj]))
					upparams[jj] = "type";
				m_uploadParams.setProperty(upparams[jj], tp);					
				m_debugFrame.append("upload param:" + upparams[jj] + " value:" + tp);
			}			
		}
		try
		{
			if (m_uploadOnly)
				startSelectingFiles();
			else
			{
				if (MODE_TEST.equals(m_scanmode))
					startLoadingImages();
				else
				{
					// Temp files from earlier downloads are removed first, since each run
					// downloads a new copy.
					if (m_tempdir != null)
					{
						m_debugFrame.append("deleting old dlls from tempdir:" + m_tempdir);
						Helper.deleteFiles(m_tempdir, DLL_TEMPFILE_PREFIX);
					}
					m_debugFrame.append("DLL url:" + m_dllurl);
					String bitstr = System.getProperty("sun.arch.data.model");
					m_debugFrame.append("BITS:" + bitstr);
					// A 64-bit JVM needs the 64-bit library, so ".dll" in the URL becomes
					// "x64.dll", e.g. "twain.dll" turns into "twainx64.dll".
					if ("64".equals(bitstr))
					{
						m_dllurl = m_dllurl.replace(".dll", "x64.dll");
						m_debugFrame.append("DLL url changed:" + m_dllurl);
					}
					
					m_debugFrame.append("DLL download started");
					// The download finishes in propertyChange, which loads the library and
					// initializes the driver.
					m_downloadTask = new DownloadTask(m_dllurl, null, DLL_TEMPFILE_PREFIX);
					m_downloadTask.addPropertyChangeListener(this);
					m_downloadTask.execute();
				}
			}
		}
		catch (Exception ex)
		{
			m_debugFrame.append("Exception in downloading:"+Helper.throwable2String(ex));
		}
	}
	
	/**
	 * Opens the file selector in the background; propertyChange writes the chosen paths into the
	 * file field when it finishes.
	 */
	public void startSelectingFiles()
	{
		FileFilter fileFilter = new FileFilter ()
        {
		    @Override
		    public String getDescription()
		    {
		        return LocalizedHandler.getSimpleMessage("SCANNER_APPLET_JPG_OR_PDF");
		    }
		
		    @Override
		    public boolean accept(File file)
		    {
		        // Directories are accepted so the user can navigate; files pass only with a JPG or
		        // PDF extension, matched on the upper-cased name so letter case does not matter.
		        if (file.isDirectory())
		        {
		            return true;
		        }
		        else 
		        {
		            String ext = Helper.getExtensionFromFileName(file.getName().toUpperCase());
		            if (IMAGEMODE_JPG.equals(ext) || IMAGEMODE_PDF.equals(ext))
		                return true;
		        }
		        return false;
		  }
		};
				
		// The last used directory is kept in a text file in the temp dir; propertyChange writes
		// the same path after a selection.
		String lastdirfile = null;
		if (m_tempdir != null)
			lastdirfile = m_tempdir+"/"+"eRad-FileUpload-LastDir.txt";		
		m_fileSelectorTask = new FileSelectorTask(JFileChooser.FILES_ONLY, null, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SELECT_FILES"), LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN"), LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP"), true, fileFilter, lastdirfile, false);            
        m_fileSelectorTask.addPropertyChangeListener(this);
        m_fileSelectorTask.execute();			
	}

	/**
	 * Gives the main panel the applet width left over beside the image panel, e.g. 1200 - 500 =
	 * 700, as maximum, preferred and actual size, then revalidates so the layout uses it.
	 */
	public void calcBigMainPanel()
	{
		int w = m_appletWidth - m_imagePanel.getCompWidth();
		m_bigMainPanel.setMaximumSize(new Dimension(w, m_appletHeight));
		m_bigMainPanel.setPreferredSize(new Dimension(w, m_appletHeight));
		m_bigMainPanel.setSize(new Dimension(w, m_appletHeight));
		m_bigMainPanel.revalidate();
	}
	
	public PlanarImage zoomImageToPanel(PlanarImage img)  throws Exception
	{
		return zoomImageToSize(img, m_imageXSize, m_imageYSize);
	}
	
	/**
	 * Scales the image uniformly by the smaller of the two ratios so it fits inside the box with
	 * its aspect kept. For a 2480 x 3508 page in a 500 x 707 box the ratios are 0.2016 and 0.2015,
	 * so 0.2015 is used and the result is about 500 x 707. Zero sizes are rejected before
	 * dividing.
	 */
	public static PlanarImage zoomImageToSize(PlanarImage img, int xsize, int ysize) throws Exception
	{		
		int x = img.getWidth();
		int y = img.getHeight();
		if (x == 0 || y == 0)
		{
			throw(new Exception("original x or y size is 0!"));			
		}
		Interpolation interpolation = Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
		ParameterBlock par = new ParameterBlock();
		par.addSource(img);
		float scaleX = (float) xsize / x;
		float scaleY = (float) ysize / y;
		m_debugFrame.append("scale x:" + scaleX + " y:" + scaleY);
		float scale = Math.min(scaleX, scaleY); 
		par.add(scale);
		par.add(scale);
		par.add(0.0f);
		par.add(0.0f);
		par.add(interpolation);
		return JAI.create("scale", par);		
	}

	/**
	 * Makes a new image by encoding the source to BMP bytes and decoding them, so the result is
	 * built from those bytes rather than from the source's chain of JAI operations.
	 */
	public PlanarImage cloneImage(RenderedImage src)
	{
		// The decoded image starts at 0,0, so the source's origin is kept here and restored by the
		// translate below, e.g. a panned image at -30,10 stays there.
		float moveX = src.getMinX();
		float moveY = src.getMinY();
		// the image is copied by encoding it to BMP and reading it back, then moved to its original origin
		ByteArrayOutputStream os= new ByteArrayOutputStream();
		JAI.create("encode", src, os,"BMP", null);
		SeekableStream stream = SeekableStream.wrapInputStream(new ByteArrayInputStream(os.toByteArray()), true);
		RenderedOp s = JAI.create("stream", stream);        
		ParameterBlock params = new ParameterBlock();
		params.addSource(s);
		params.add(moveX);
		params.add(moveY);
		PlanarImage pil = JAI.create("translate", params);
		return pil;
	}
	
	/**
	 * Callers that replace the panel remove the old one first; added after the main panel, it
	 * lands on the right of the horizontal box.
	 */
	public void createImagePanel()
    {
        m_imagePanel = new ImagePanel(this, this, m_appletWidth, m_appletHeight);
        getContentPane().add(m_imagePanel);
        validate();
    }
	
	/**
	 * Disables editing and Done while loading; the LoadImagesTask branch of propertyChange enables
	 * them again and appends the new pages to any existing ones.
	 */
	public void startLoadingImages()
	{
		m_noButtons = true;
		m_buttonsPanel.enableImageButtons(false);
		m_buttonsDonePanel.enableButton("Done", false);
		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_LOADING_IMAGES"));
		// Test mode has no scan result, so it reads the task's first page file from the temp dir
		// with the JPG extension.
		if (MODE_TEST.equals(m_scanmode))
		{
			m_scannedFileName = new File(m_tempdir, ScanTask.FIRST_PAGE).getPath();
			m_scannedFileExt = EXTENSION_TEMP;
		}
		m_loadImagesTask = new LoadImagesTask(m_debugFrame, MODE_TEST.equals(m_scanmode), m_scannedFileName, m_scannedFileExt, m_numPages);
		m_loadImagesTask.addPropertyChangeListener(this);
		m_loadImagesTask.execute();		
	}
	
	/**
	 * Uploads one file: in upload-only mode the selected file at m_actFileNum, otherwise the
	 * current page of the scanned or saved file. The completion branch for UploadTask in
	 * propertyChange calls this again for the next file or page.
	 */
	private void startUploadTask()
	{
		try
		{
			if (IMAGEMODE_PDF.equals(m_imageMode))
			    m_uploadParams.setProperty("cPDF", "true");
			else
		    	m_uploadParams.setProperty("cPDF", "false");			
			if (m_seriesUID != null)
				m_uploadParams.setProperty("cSeriesUID", m_seriesUID+"."+m_seriesUIDpost);
			if (m_doctypeData != null)
				m_uploadParams.setProperty("cDocType", m_doctypeData[m_docType].getName());
			String uploadURL = m_uploadURL;
			for (String key : new String[] {"cIsImage", "cModality", "cStudyDate", "cStudyTime", "cTargetHUB"})
				m_uploadParams.remove(key); // an earlier image type's fields
			// Image document types go to the image upload URL with their properties, except when
			// the object type is test, which keeps the normal URL and sends none of them.
			if (m_isImage && !"test".equals(m_objType))
			{
				uploadURL = m_imageUploadURL;
				m_uploadParams.setProperty("cIsImage", "true");
				if (m_modality != null)
					m_uploadParams.setProperty("cModality", m_modality);
				if (m_studyDate != null)
					m_uploadParams.setProperty("cStudyDate", m_studyDate);
				if (m_studyTime != null)
					m_uploadParams.setProperty("cStudyTime", m_studyTime);
				// Same rule as the TargetHUBEdit parsing: a target hub is sent only with redirect
				// enabled and an order or PACSorder object.
				if (m_hub != null && m_redirectEnabled && ("PACSorder".equals(m_objType) || "order".equals(m_objType)))
					m_uploadParams.setProperty("cTargetHUB", m_hub);
			}
			m_uploadProblem = false;
			if (m_uploadOnly)
			{
				// These problems are shown with time 0, so no WaitTask starts and the applet stays
				// open.
				if (m_filesToUpload == null)
					showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_SELECT"), 0);
				else if (m_filesToUpload[m_actFileNum] == null)
					showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_FILE_NULL") + " (" + m_actFileNum + ")", 0);
				else if (!m_filesToUpload[m_actFileNum].exists())
					showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_FILE_NOT_EXIST") + m_filesToUpload[m_actFileNum].getAbsolutePath(), 0);
				else
				{
					m_buttonsDonePanel.enableButton("Done", false);
					m_buttonsCancelPanel.enableButton("Cancel", false);
					// The first file shows no number and later files show their one-based
					// position, e.g. the third file shows 3.
					m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_UPLOADING_FILE") + " " + (m_actFileNum == 0 ? "" : "" + (m_actFileNum + 1)));
					m_debugFrame.append("starting upload task file:" + m_filesToUpload[m_actFileNum].getAbsolutePath());
					// The server is told the selected file's own name for each file in turn.
					m_uploadParams.setProperty("savename", m_filesToUpload[m_actFileNum].getName());
					m_uploadTask = new UploadTask(uploadURL, m_filesToUpload[m_actFileNum].getAbsolutePath(), m_debugFrame, "userfile", m_uploadParams);
					m_uploadTask.addPropertyChangeListener(this);
					m_uploadTask.execute();				
				}
			}
			else
			{
				// The scanned or saved page is always uploaded from its ".JPG" path; the cPDF
				// field set above carries the chosen format.
				m_debugFrame.append("starting upload task file:" + m_scannedFileName + ".JPG");
				m_uploadTask = new UploadTask(uploadURL, m_scannedFileName + ".JPG", m_debugFrame, "userfile", m_uploadParams);
				m_uploadTask.addPropertyChangeListener(this);
				m_uploadTask.execute();
			}
		}
		catch (Exception ex)
		{
			m_debugFrame.append("Exception in uploading:"+Helper.throwable2String(ex));
		}		
	}
	
	/**
	 * Releases the scanner driver; test mode never loaded one, so there is nothing to release.
	 */
	private void endOfScanning()
	{
		if (MODE_TEST.equals(m_scanmode)) // no driver was loaded
			return;
		ScannerInterface.globalRelease();
		m_debugFrame.append("global release ok");
	}
	
	/**
	 * Ends the session without uploading by releasing the driver (not used in upload-only mode)
	 * and sending the browser to the close URL; PACS image orders add cIsImage=yes to it.
	 */
	private void cancelScanning() throws MalformedURLException
	{
		if (!m_uploadOnly)
			endOfScanning();
		if (m_isPACSOrder && m_isImage)
			m_closeURL = m_closeURL + "&cIsImage=yes";
		m_debugFrame.append("redirecting to close (abnormal):" + m_closeURL);
		getAppletContext().showDocument(new URL(m_closeURL));
	}
	
	/**
	 * The scan result is handled by the ScanTask branch of propertyChange, which loads the pages
	 * in normal mode or uploads them at once otherwise.
	 */
	private void startScanning()
	{
		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SCANNING"));
		try
		{
			m_scanTask = new ScanTask(m_interfaceVisible, m_debugFrame);
			m_scanTask.addPropertyChangeListener(this);
			m_scanTask.execute();		
		}
		catch (Exception ex)
		{
			m_debugFrame.append("Exception in scanning:"+Helper.throwable2String(ex));
		}		
	}
	
	/**
	 * Shows the text in red on the progress panel; a positive time starts a WaitTask, and when it
	 * ends propertyChange closes the applet in fast or upload-only mode, e.g. 4000 for a missing
	 * scanner.
	 */
	public void showProblem(String problem, int time)
	{
		m_progressPanel.setLabel(problem, Color.RED);
		m_debugFrame.append(problem);
		if (time > 0)
		{
			WaitTask wTask = new WaitTask(time);
			wTask.addPropertyChangeListener(this);
			wTask.execute();		
		}		
	}
	
	public void changeActualImage(PlanarImage vis) throws Exception
	{
		changeActualImage(vis, true);
	}
	
	/**
	 * Stores the new image for the current page, by default as a BMP-based copy so it no longer
	 * depends on the previous image's operation chain, then shows it scaled to the panel and
	 * updates its thumbnail as selected.
	 */
	public void changeActualImage(PlanarImage vis, boolean clone) throws Exception
	{
		if (clone)
			m_images[m_actImageNum] = cloneImage(vis);
		else
			m_images[m_actImageNum] = vis;
		m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
		m_thumbnailsPanel.changeImage(m_images[m_actImageNum], m_actImageNum, true);
	}

	/**
	 * Only the large view changes; callers update the thumbnail selection themselves.
	 */
	public void changeActualImageSelection(int newpos) throws Exception
	{
		m_actImageNum = newpos;
		m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
	}
	
	/**
	 * Drops the single crop undo and disables Uncrop; does nothing when there is no undo.
	 */
	public void endUncrop()
	{
		if (m_uncroppedImage != null)
		{
			m_uncroppedImage = null;
			m_uncroppedIndex = -1;
			m_buttonsPanel.enableButton("Uncrop", false);
		}
	}
	
	public void endPan()
	{
		m_panMode = false;
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Moves one page from oldNum to newNum, shifting the pages in between one step toward oldNum,
	 * e.g. moving 0 to 2 turns A,B,C,D into B,C,A,D. The uncrop index follows its page: with that
	 * move an uncrop index of 1 (B) becomes 0 and an index of 0 becomes 2.
	 */
	public void changeOrder(int oldNum, int newNum) throws Exception
	{
		PlanarImage oldimg = m_images[oldNum];
		PlanarImage oldorigimg = m_origImages[oldNum];
		int increment = newNum > oldNum ? 1 : -1;		
		// now we also renumber the uncropped image
		if (m_uncroppedIndex == oldNum)
			m_uncroppedIndex = newNum;
		else if (increment > 0 && m_uncroppedIndex > oldNum && m_uncroppedIndex <= newNum)
			m_uncroppedIndex--;
		else if (increment < 0 && m_uncroppedIndex < oldNum && m_uncroppedIndex >= newNum)		
			m_uncroppedIndex++;
		// Each step copies the neighbour in the direction of travel, which leaves newNum free for
		// the moved page; the moved page's thumbnail is the one marked selected.
		for (int i = oldNum; i != newNum; i += increment)
		{
			m_images[i] = m_images[i+increment];
			m_origImages[i] = m_origImages[i+increment];
			m_thumbnailsPanel.changeImage(m_images[i], i, false);
		}
		m_images[newNum] = oldimg;
		m_origImages[newNum] = oldorigimg;
		m_thumbnailsPanel.changeImage(m_images[newNum], newNum, true);
		m_actImageNum = newNum;
	}
	
	/**
	 * Loads the cursor picture from /ep/images/ on the classpath; if it is missing or unreadable
	 * the current cursor stays and only a log line is written.
	 */
	public void setImageCursor(String fileName, int hotSpotX, int hotSpotY) throws IOException
	{
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		URL imgURL = getClass().getResource("/ep/images/" + fileName);
		if (imgURL == null)
		{
			m_debugFrame.append("Created image URL for cursor is NULL!!! - name:"+fileName);
			return;
		}
		BufferedImage image = ImageIO.read(imgURL);
		if (image == null)
		{
			m_debugFrame.append("Created image cursor is NULL!!! - name:"+fileName);
			return;
		}
		setCursor(toolkit.createCustomCursor(image, new Point(hotSpotX, hotSpotY), fileName));
	}
	
	public boolean leftAndRightMouseIsOn(MouseEvent e)
	{
		// Masks the extended modifiers down to these two button bits, so both must be down and
		// other held keys or buttons do not matter.
		return (e.getModifiersEx() & (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK)) == (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK); 
	}
	
	/**
	 * Asks the server whether a file with this save name exists; only an answer that starts with
	 * "YES" after trimming counts as existing, while a null answer or a bad URL or encoding counts
	 * as not existing.
	 */
	private boolean checkIfExists(String filename)
	{
		try
		{
			String urls = m_checkExistURL + "&savename=" + URLEncoder.encode(filename, "UTF-8");
			String result = Helper.readFromURL(new URL(urls));
			m_debugFrame.append("exist resp:[" + result + "]");
			if (result != null && result.trim().startsWith("YES"))
				return true;
			else
				return false;
		}
		catch (MalformedURLException ex)
		{
			m_debugFrame.append("ERROR: incorrect check exist URL:" + m_checkExistURL);
			return false;
		}		
		catch (UnsupportedEncodingException ex)
		{
			m_debugFrame.append("ERROR: cannot encode file name:" + filename);
			return false;
		}
	}
	
	/**
	 * Compresses the pages and starts the upload. For non-image document types with nameNeeded, a
	 * save name is asked for first and checked on the server until it is free, overwrite is
	 * confirmed or the user cancels.
	 */
	private void startSaving()
	{
		if (m_isNameNeeded && !m_isImage)
		{
			m_debugFrame.append("Name is needed!");
			FilenameDialog fdialog = new FilenameDialog(false, null);
			fdialog.setLocationRelativeTo(this);
        	fdialog.pack();
			fdialog.setVisible(true);
			if (!fdialog.m_success)
			{
				m_debugFrame.append("No filename, no saving!");
				m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_FILE_NO_SAVE"));
				return;
			}
			String filename = fdialog.getFilename();
			boolean result = true;
			// Each pass adds the format extension to the bare name, e.g. "report" in PDF mode is
			// checked as "report.pdf"; if that exists, the dialog offers "report" again and a new
			// entry such as "report2" is checked as "report2.pdf".
			while (result)
			{
				String previousname = filename; // offered as default in the dialog if the name already exists
				if (IMAGEMODE_PDF.equals(m_imageMode))
					filename+=".pdf";
				else if (IMAGEMODE_JPG.equals(m_imageMode))
					filename+=".jpg";
				m_debugFrame.append("savename:"+filename);
				m_uploadParams.setProperty("savename", filename);
				result = checkIfExists(filename);
				m_debugFrame.append("exists result:"+(result ? "YES" : "NO"));
				if (result)
				{
					fdialog = new FilenameDialog(true, previousname);
					fdialog.setLocationRelativeTo(this);
		        	fdialog.pack();
		        	fdialog.m_saveAsPanel.requestFocusInWindow();
		        	fdialog.m_filenameField.requestFocusInWindow();
					fdialog.setVisible(true);
					if (!fdialog.m_success)
						break;
					else
					{
						if (fdialog.m_overwrite)
						{
							result = false; // overwrite confirmed
							break;
						}
						filename = fdialog.getFilename();
					}
				}				
			}
			// result is still true only when the overwrite dialog was cancelled while the name
			// still existed.
			if (result) // the dialog was cancelled while the name still exists
			{
				m_debugFrame.append("No saving");
				m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_SAVING"));
				return;
			}
		}
		// The page count saved here becomes the numpages field when the SaveImagesTask branch of
		// propertyChange starts the upload.
		m_numPages = m_images.length;
		m_buttonsPanel.enableImageButtons(false);
		m_buttonsPanel.enableButton("Scan More Images", false);
		m_buttonsDonePanel.enableButton("Done", false);		
		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_COMPRESSING"));
		// Pages are always written as JPG with the configured quality, whatever format is chosen;
		// the completion branch then uploads them.
		m_saveImagesTask = new SaveImagesTask(m_debugFrame, m_scannedFileName, "JPG", m_images, m_compression);
		m_saveImagesTask.addPropertyChangeListener(this);
		m_saveImagesTask.execute();
	}

	/**
	 * The drawing height is the panel height inside its insets and the width follows from the A4
	 * ratio, e.g. 1000 high gives 707 wide; zoomImageToPanel fits pages into this box.
	 */
	public void calcImageSize()
	{
		m_imageYSize = m_imagePanel.getHeight() - m_imagePanel.getInsets().top - m_imagePanel.getInsets().bottom;
		m_imageXSize = (int)(m_imageYSize / ASPECT_RATIO);
		
		m_debugFrame.append("calculated image X:" + m_imageXSize + " y:" + m_imageYSize);
	}
	
	/**
	 * Turns a study date default into a value: the current kinds give today's date, the scheduled
	 * kinds give the scheduled date passed in, and anything else, null included, gives an empty
	 * string.
	 */
	public String getStudyDateValue(String dc, String schedDate)
	{
		if ("SCANNER_APPLET_STUDYDATE_CURRENT".equals(dc) || PropertyHandler.STUDYDATE_CURRENT_ORIGINAL.equals(dc))
			return Helper.calcDayStr(new GregorianCalendar());
		else if ("SCANNER_APPLET_STUDYDATE_SCHEDULED".equals(dc) || "SCANNER_APPLET_STUDYDATE_SCHEDULED_ORDER".equals(dc) || PropertyHandler.STUDYDATE_SCHEDULED_COMMON.equals(dc))
			return schedDate;
		else
			return "";
	}
	
	/**
	 * Same choice as getStudyDateValue, but for the time: now, the scheduled time or an empty
	 * string.
	 */
	public String getStudyTimeValue(String dc, String schedTime)
	{
		if ("SCANNER_APPLET_STUDYDATE_CURRENT".equals(dc) || PropertyHandler.STUDYDATE_CURRENT_ORIGINAL.equals(dc))
			return Helper.calcTimeStr(new GregorianCalendar());
		else if ("SCANNER_APPLET_STUDYDATE_SCHEDULED".equals(dc) || "SCANNER_APPLET_STUDYDATE_SCHEDULED_ORDER".equals(dc) || PropertyHandler.STUDYDATE_SCHEDULED_COMMON.equals(dc))
			return schedTime;
		else
			return "";
	}
	
	/**
	 * Opens the property dialog for the selected document type and reads its values after
	 * setVisible returns; only the fields marked editable are taken, the others keep the defaults
	 * from initializeImageData.
	 */
	public void editProperties()
	{
		PropertyDialog pdialog = new PropertyDialog(m_doctypeData[m_docType], m_scheduledDate, m_scheduledTime, ("order".equals(m_objType) || "PACSorder".equals(m_objType)));
		pdialog.setLocationRelativeTo(this);
		pdialog.pack();
		pdialog.setVisible(true);		
		if (pdialog.isOK())
		{
			if ("yes".equals(m_doctypeData[m_docType].getModalityEditable()))
			{
				m_modality = pdialog.getModality();
				m_debugFrame.append("Modality read:" + m_modality);
			}
			if ("yes".equals(m_doctypeData[m_docType].getHubEditable()))
			{
				m_hub = pdialog.getHub();
				m_debugFrame.append("HUB read:" + m_hub);
			}
			if ("yes".equals(m_doctypeData[m_docType].getStudyDateEditable()))
			{
				m_studyDate = pdialog.getStudyDate();
				m_debugFrame.append("Study date read:" + m_studyDate);
				m_studyTime = pdialog.getStudyTime();
				m_debugFrame.append("Study time read:" + m_studyTime);
			}			
		}
	}
	
	/**
	 * Forwards progress values to the progress panel and, when a task finishes, continues the
	 * workflow according to the task's class.
	 */
	public void propertyChange(PropertyChangeEvent evt) 
	{
		m_debugFrame.append("Property Changed: "+evt.getPropertyName());
		if ("progress" == evt.getPropertyName()) 
		{
			int progress = (Integer) evt.getNewValue();
			m_debugFrame.append("    Progress: "+progress);
			m_progressPanel.setProgress(progress);		
		}
		else if ("state" == evt.getPropertyName()) 
		{
			// Only completion matters; earlier state changes such as STARTED are ignored.
			if (evt.getNewValue() != SwingWorker.StateValue.DONE) return;
	        Object source = evt.getSource();
	        try
	        {
		        // The downloaded file is loaded as a native library before any driver call; an
		        // invalid driver shows a problem for 4 seconds, after which the WaitTask closes
		        // the applet in fast mode.
		        if (source instanceof DownloadTask)
		        {
		        	m_debugFrame.append("download task finished");
		        	m_tempFile = m_downloadTask.get();
		        	m_debugFrame.append("temp file name:"+m_tempFile.getAbsolutePath());
		        	System.load(m_tempFile.getAbsolutePath());		        		        		        	
		        	m_debugFrame.append("dll loaded");
		        	ScannerInterface.globalInit();
			        m_debugFrame.append("global init ok");
			        if (ScannerInterface.isDriverValid()==0)
			        {
				        m_debugFrame.append("driver not valid!!!");
		        		showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_SCANNER"), 4000);
			        }
		        	else
		        	{
		        		// A failure to set the JPG export type is only logged, and scanning still
		        		// starts.
		        		try
		        		{		        		
		        			ScannerInterface.setExportFileType(IMAGEMODE_JPG, m_compression);
		        			m_debugFrame.append("Export File type set, type:"+IMAGEMODE_JPG + " comp:" + m_compression);
		        		}
		        		catch (Exception ex)
		        		{
		        			m_debugFrame.append("Exception in setExportFileType:" + Helper.throwable2String(ex));
		        		}
		        		if (MODE_DEFAULTS.equals(m_scanmode))
		        		{
		        			m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SET_DEFAULTS"));
				        	try
				        	{
			        			m_scanDefaultsTask = new ScanDefaultsTask(m_debugFrame);
					        	m_scanDefaultsTask.addPropertyChangeListener(this);
			        			m_scanDefaultsTask.execute();						        			
				        	}
				        	catch (Exception ex)
				        	{
				        		m_debugFrame.append("Exception in scan defaults:"+Helper.throwable2String(ex));
				        	}			        			
		        		}
		        		else if (MODE_SOURCE.equals(m_scanmode))
		        		{
		        			m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SET_SOURCE"));
				        	try
				        	{
			        			m_scanSourceTask = new ScanSourceTask(m_debugFrame);
					        	m_scanSourceTask.addPropertyChangeListener(this);
			        			m_scanSourceTask.execute();						        			
				        	}
				        	catch (Exception ex)
				        	{
				        		m_debugFrame.append("Exception in scan source:"+Helper.throwable2String(ex));
				        	}			        			
		        		}
		        		else
		        			startScanning();	
		        	}
		        }
		        else if (source instanceof ScanTask)
		        {
		        	m_debugFrame.append("scan task finished");
		        	ScanResult scanResult = m_scanTask.get();
		        	m_scannedFileName = scanResult.getFilename();
		        	m_scannedFileExt = scanResult.getFileext();
		        	m_numPages = scanResult.getNum();
		        	m_debugFrame.append("Filename saved:"+scanResult.getFilename()+"."+scanResult.getFileext());
		        	m_debugFrame.append("Number of pages (2):"+scanResult.getNum());
		        	if (MODE_NORMAL.equals(m_scanmode))
		        	{
		        		startLoadingImages();
		        	}
		        	else if (m_numPages==0)
		        	{
		        		showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_IMAGE"), 4000);
		        		m_buttonsPanel.enableButton("Scan More Images", true);		        		
		        		m_buttonsDonePanel.enableButton("Done", true);
		        	}
		        	else
		        	{
			        	m_uploadParams.setProperty("numpages", "" + scanResult.getNum());
				        m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_UPLOADING"));
				  	    // Incremented once per batch, so every page of the batch carries the same
				  	    // series suffix.
				  	    m_seriesUIDpost++;
			        	startUploadTask();
		        	}		        	
		        }
		        else if (source instanceof UploadTask)
		        {
		        	m_debugFrame.append("upload task finished");
		        	// A null upload result marks the batch as failed; the flag is checked after
		        	// the last file or page.
		        	if (m_uploadTask.get()==null)
		        		m_uploadProblem = true;
		        	if (m_uploadOnly)
		        	{
		        		// Uploads the next file until all are done; at the end a problem
		        		// re-enables Done and Cancel instead of leaving the page, and the redirect
		        		// or close happens only with redirectAtEnd.
		        		m_actFileNum++;
		        		if (m_filesToUpload.length > m_actFileNum)
		        			startUploadTask();
		        		else
		        		{
		        			m_actFileNum = 0;
		        			if (m_uploadProblem)
		        			{
		        				showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NOT_SAVED"), 0);
		        				m_buttonsDonePanel.enableButton("Done", true);
		        				m_buttonsCancelPanel.enableButton("Cancel", true);
		        			}
		        			else if (m_delayedProblem != null)
		        			{
		        				showProblem(m_delayedProblem, 0);
		        				m_delayedProblem = null;
		        				m_buttonsDonePanel.enableButton("Done", true);
		        				m_buttonsCancelPanel.enableButton("Cancel", true);		        				
		        			}
		        			else if (m_redirAtEnd)
		        			{
		        				if (m_redirURL != null && m_redirURL.length() > 0)
		        				{
		        					m_debugFrame.append("redirecting to:" + m_redirURL);
		        					getAppletContext().showDocument(new URL(m_redirURL));
		        				}
			        			else if (m_closeURL != null && m_closeURL.length() > 0)
			        			{
			        				if (m_isPACSOrder && m_isImage)
			        					m_closeURL = m_closeURL + "&cIsImage=yes";
			        				m_debugFrame.append("redirecting to close:" + m_closeURL);
			        				getAppletContext().showDocument(new URL(m_closeURL));
			        			}
		        			}
		        		}			        		
		        	}
		        	else
		        	{
				        // The page number replaces everything after the last underscore, e.g.
				        // ".../scan_0" becomes ".../scan_1" for the second page; startUploadTask
				        // then adds ".JPG".
				        m_actPageNum++;
				  	    if (m_numPages > m_actPageNum)
				  	    {
				  	    	int posUnderscore = m_scannedFileName.lastIndexOf("_");
				  	    	if (posUnderscore != -1)
				  	    	{
				  	    		m_scannedFileName = m_scannedFileName.substring(0, posUnderscore+1) + m_actPageNum;
				  	    		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_UPLOADING_PAGE")+" " + (m_actPageNum+1));
				  	    		startUploadTask();
				  	    	}
				  	    	else
				  	    		m_debugFrame.append("PROBLEM: no _ found in scanned file name:" + m_scannedFileName);
				  	    }
				  	    else
				  	    {
				  	    	// All pages are uploaded: after a failure editing is re-enabled, after
				  	    	// Save the pages are cleared for new scans, and after Done the driver
				  	    	// is released and the browser redirected.
				  	    	m_actPageNum = 0;
				  	    	if (m_uploadProblem)
				  	    	{
				  	    		showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NOT_SAVED"), 0);
				  	    		m_buttonsPanel.enableImageButtons(true);
				  	    		m_buttonsPanel.enableButton("Scan More Images", true);
				  	    		m_buttonsDonePanel.enableButton("Done", true);
				  	    	}
				  	    	else if (m_savePressed)
				        	{				  	    		
				  	    		remove(m_imagePanel);
					            createImagePanel();
					            repaint();
					            m_actImageNum = -1;
					            m_images = null;
					            m_origImages = null;
					            endUncrop();
					            m_thumbnailsPanel.deleteAllImages();
					    		m_buttonsPanel.enableButton("Scan More Images", true);
					        	m_buttonsDonePanel.enableButton("Done", true);					        	
				        	}
				        	else
				        	{
				        		endOfScanning();
				        		if (m_redirAtEnd)
				        		{
				        			if (m_redirURL != null && m_redirURL.length() > 0)
				        			{
				        				// PDF mode tells the redirect target with cPDF=true,
				        				// joined with "&" if the URL already has a query, e.g.
				        				// "page?id=5" becomes "page?id=5&cPDF=true", otherwise
				        				// with "?".
				        				if (IMAGEMODE_PDF.equals(m_imageMode))
				        				{
			        						if (m_redirURL.indexOf('?') != -1)
			        							m_redirURL = m_redirURL + "&";
			        						else
			        							m_redirURL = m_redirURL + "?";
			        						m_redirURL = m_redirURL + "cPDF=true";
				        				}
				        				m_debugFrame.append("redirecting to:"+m_redirURL);
				        				getAppletContext().showDocument(new URL(m_redirURL));						        				
				        			}
				        			else if (m_closeURL != null && m_closeURL.length() > 0)
				        			{
				        				if (m_isPACSOrder && m_isImage)
				        					m_closeURL = m_closeURL + "&cIsImage=yes";
				        				m_debugFrame.append("redirecting to close:"+m_closeURL);
				        				getAppletContext().showDocument(new URL(m_closeURL));
				        			}				        			
				        		}				        			
				        	}
				        }
		        	}
		        }
		        else if (source instanceof WaitTask)
		        {
		        	if (MODE_FAST.equals(m_scanmode) || m_uploadOnly)
		        		cancelScanning();
		        }
		        else if (source instanceof ScanDefaultsTask || source instanceof ScanSourceTask)
		        {
		        	m_debugFrame.append("scan defaults/source task ok");
		        	if (m_redirAtEnd)
		        	{
		        		if (m_closeURL != null && m_closeURL.length() > 0)
        				{
        					m_debugFrame.append("redirecting to close:"+m_closeURL);
        					getAppletContext().showDocument(new URL(m_closeURL));
        				}
		        	}
		        }
		        else if (source instanceof LoadImagesTask)
		        {
		        	m_debugFrame.append("load images task finished");
		        	m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_READY"));
			        m_progressPanel.setProgress(0);
			      	// Editing is enabled again before the result is checked, so an empty load
			      	// still unlocks the buttons.
			      	m_noButtons = false;
			        m_buttonsPanel.enableImageButtons(true);
			        m_buttonsPanel.enableButton("Scan More Images", true);
		        	m_buttonsDonePanel.enableButton("Done", true);
		        	PlanarImage[] newimages = m_loadImagesTask.get();
		        	if (newimages == null || newimages.length == 0)
		        		m_debugFrame.append("new images is null or empty!!!");
		        	else
		        	{
		        		// The first load sets the originals to the same images and shows page 0;
		        		// later loads append to both arrays, add thumbnails from the old length on
		        		// and keep the current page.
		        		if (m_images == null)
		        		{
		        			m_images = newimages;
		        			m_origImages = new PlanarImage[newimages.length];
		        			for (int i=0; i<newimages.length; i++)
		        				m_origImages[i] = newimages[i];		        			
		        			m_actImageNum = 0;
		        			m_thumbnailsPanel.initImages(m_images, 0, 0);
		        			calcImageSize();
		        			m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
		        		}		        		
		        		else
		        		{
		        			PlanarImage[] imgs = new PlanarImage[m_images.length+newimages.length];
		        			PlanarImage[] origimgs = new PlanarImage[m_images.length+newimages.length];
		        			for (int i=0; i<m_images.length; i++)
		        			{
		        				imgs[i] = m_images[i];
		        				origimgs[i] = m_origImages[i];
		        			}
		        			for (int i=0; i<newimages.length; i++)
		        			{
		        				imgs[m_images.length+i] = newimages[i];
		        				origimgs[m_images.length+i] = newimages[i];
		        			}
		        			m_thumbnailsPanel.initImages(newimages, m_images.length, 0);
		        			m_images = imgs;
		        			m_origImages = origimgs;
		        		}		        		
		        	}
		        }
		        else if (source instanceof SaveImagesTask)
		        {
		        	m_debugFrame.append("save images task finished");		        	
		        	// Zero saved pages show a problem and upload nothing; otherwise the upload
		        	// starts from the current m_scannedFileName.
		        	if (m_saveImagesTask.get().intValue() == 0)
		        	{
		        		m_debugFrame.append("no images saved");
		        		showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_IMAGE_NO_UPLOAD"), 4000);
		        	}
		        	else
		        	{
			        	m_uploadParams.setProperty("numpages", "" + m_numPages);
				        m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_UPLOADING"));
				  	    m_seriesUIDpost++;
			        	startUploadTask();
		        	}
		        }
		        else if (source instanceof FileSelectorTask)
		        {
		        	m_debugFrame.append("FileSelectorTask task finished");
		        	m_buttonsCancelPanel.enableButton("Cancel", true);
		        	m_filesToUpload = m_fileSelectorTask.get();
		        	// A null result leaves the field unchanged; existing files are joined with the
		        	// separator, e.g. "C:\a.jpg;C:\b.pdf". The Done handler re-reads the field, so
		        	// the field decides what is uploaded.
		        	if (m_filesToUpload != null)
		        	{
		        		String path = "";
		        		int ii = 0;
		        		for (int i=0; i<m_filesToUpload.length; i++)
		        			if (m_filesToUpload[i] != null && m_filesToUpload[i].exists())
		        			{
		        				m_debugFrame.append("file read:" + m_filesToUpload[i].getAbsolutePath());
		        				// The directory of the first existing file is written to the
		        				// last-directory file so the next selector opens there.
		        				if (ii==0)
		        				{
		        					// the directory of the first file is remembered for the next selection
		        					if (m_tempdir != null)
		        						Helper.writeTextFile(m_tempdir+"/"+"eRad-FileUpload-LastDir.txt", m_filesToUpload[i].getParent());
		        					ii++;
		        				}
		        				else
		        					path += FILENAME_SEPARATOR;
				        		path += m_filesToUpload[i].getAbsolutePath();
		        			}
		        		m_fileField.setText(path);
		        	}
		        }
	        }
	        catch(Exception ex)
	        {
	        	m_debugFrame.append("EXCEPTION: " + ex.toString());
	        }
		}
	}
	
	/**
	 * Resets modality, hub and study date and time to the selected document type's defaults,
	 * discarding earlier edits, and enables Properties only when some field is editable.
	 */
	public void initializeImageData()
	{
		m_buttonsPanel.enableButton("Show Properties", m_doctypeData[m_docType].isAnyEditable());
		m_modality = m_doctypeData[m_docType].getModalityDefault();
    	m_hub = m_doctypeData[m_docType].getHubDefault();
    	m_debugFrame.append("HUB:" + m_hub);
        m_studyDate = getStudyDateValue(m_doctypeData[m_docType].getStudyDateDefault(), m_scheduledDate);
    	m_studyTime = getStudyTimeValue(m_doctypeData[m_docType].getStudyDateDefault(), m_scheduledTime);
	}

	public void displayFilenames()
	{
	}
	
	/**
	 * Dispatches on the button's action command; any exception from a handler is caught at the end
	 * and only logged.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try{
		if ("command_flipx".equals(e.getActionCommand()))
		{
			m_debugFrame.append("flip x command");
			if (m_images != null)
			{ 
				// Builds a JAI transpose on the current page; changeActualImage then copies the
				// result, shows it and updates its thumbnail. The following commands work the same
				// way.
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_images[m_actImageNum]);
				params.add(TransposeDescriptor.FLIP_HORIZONTAL);
				changeActualImage(JAI.create("transpose", params));
			}
		}
		else if ("command_flipy".equals(e.getActionCommand()))
		{
			m_debugFrame.append("flip y command");
			if (m_images != null)
			{
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_images[m_actImageNum]);
				params.add(TransposeDescriptor.FLIP_VERTICAL);
				changeActualImage(JAI.create("transpose", params));
			}
		}
		else if ("command_rotate90".equals(e.getActionCommand()))
		{
			m_debugFrame.append("rotate 90 command");
			if (m_images != null)
			{
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_images[m_actImageNum]);
				params.add(TransposeDescriptor.ROTATE_90);
				changeActualImage(JAI.create("transpose", params));
			}
		}
		else if ("command_rotate270".equals(e.getActionCommand()))
		{
			m_debugFrame.append("rotate 270 command");
			if (m_images != null)
			{
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_images[m_actImageNum]);
				params.add(TransposeDescriptor.ROTATE_270);
				changeActualImage(JAI.create("transpose", params));
			}
		}
		else if ("command_invert".equals(e.getActionCommand()))
		{
			m_debugFrame.append("invert command");
			if (m_images != null)
			{
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_images[m_actImageNum]);
				changeActualImage(JAI.create("invert", params));
			}
		}
		else if ("command_delete".equals(e.getActionCommand()))
		{
			// Removes the current page. Deleting the last remaining page replaces the image panel
			// with an empty one; otherwise the same index stays selected, or the one before it
			// when the last page was deleted, e.g. deleting index 2 of 3 selects 1.
			m_debugFrame.append("delete command");
				if (m_images == null)
					return;
				int newlength = m_images.length-1;
				if (newlength == 0)
				{
					remove(m_imagePanel);
					createImagePanel();
					repaint();
					m_actImageNum = -1;
					m_images = null;
					m_origImages = null;
					endUncrop();
				}
				else
				{				
					// The crop undo goes away with its page, and an undo for a later page moves
					// down one index with it.
					if (this.m_actImageNum == m_uncroppedIndex)
						endUncrop();
					else if (m_uncroppedIndex > m_actImageNum)
						m_uncroppedIndex--;
					PlanarImage[] ttImages = new PlanarImage[newlength];
					PlanarImage[] ttOrigImages = new PlanarImage[newlength];
					int newpos = m_actImageNum;
					if (newpos == newlength)
						newpos--;
					for (int ii = 0; ii < newlength; ii++)
					{
						if (ii < m_actImageNum) // m_actImageNum is still the index before the deletion
						{
							ttImages[ii] = m_images[ii];
							ttOrigImages[ii] = m_origImages[ii];
							if (ii == newpos)
								m_thumbnailsPanel.setSelection(ii, true);
						}
						else
						{
							ttImages[ii] = m_images[ii+1];
							ttOrigImages[ii] = m_origImages[ii+1];
							m_thumbnailsPanel.changeImage(ttImages[ii], ii, ii == newpos);
						}
					}
					m_images = ttImages;
					m_origImages = ttOrigImages;
					changeActualImageSelection(newpos);
				}
				// After shifting, one thumbnail too many remains at the end, at index newlength,
				// and is removed.
				m_thumbnailsPanel.deleteImage(newlength);
		}
		else if ("command_scan".equals(e.getActionCommand()))
		{
			m_debugFrame.append("scan command");
			// Scan More and Done stay disabled until the loading or scan task completes.
			m_buttonsPanel.enableButton("Scan More Images", false);
			m_buttonsDonePanel.enableButton("Done", false);
			if (MODE_TEST.equals(m_scanmode))
			{
				startLoadingImages();
			}
			else
				startScanning();
		}
		else if ("command_cancel".equals(e.getActionCommand()))
		{
			m_debugFrame.append("cancel command");
			cancelScanning();
		}
		else if ("command_uncrop".equals(e.getActionCommand()))
		{
			m_debugFrame.append("uncrop command");
			if (!m_noButtons)
			{
				// Restores the image from before the last crop if its index is still in range; the
				// current page is redisplayed through changeActualImage, another page only gets
				// its thumbnail updated.
				if (m_uncroppedImage != null && m_uncroppedIndex != -1 && m_uncroppedIndex < m_images.length)
				{
					if (m_uncroppedIndex == m_actImageNum)
						changeActualImage(m_uncroppedImage);
					else
					{
						m_images[m_uncroppedIndex] = m_uncroppedImage;
						m_thumbnailsPanel.changeImage(m_images[m_uncroppedIndex], m_uncroppedIndex, false);
					}
					endUncrop();
				}
			}
			else
				m_debugFrame.append("this button is not allowed during loading");				
		}
		else if ("command_done".equals(e.getActionCommand()))
		{
			m_debugFrame.append("done command");
			{
				// Upload-only Done checks and copies the inline properties, rebuilds the file list
				// from the field and uploads the files that exist; a missing file becomes the
				// delayed problem (the last one wins), shown at once when nothing is left or after
				// the uploads otherwise.
				if (m_uploadOnly)
				{
					m_progressPanel.setVisible(true);
					m_progressPanel.validate();
					int faultyPropertyFound = 0;
					if (m_isImage && m_doctypeData[m_docType].isAnyEditable())
					{
						if (m_propertyPanel.check())
						{
							m_propertyPanel.fill();
							if ("yes".equals(m_doctypeData[m_docType].getModalityEditable()))
							{
								m_modality = m_propertyPanel.getModality();
								m_debugFrame.append("Modality read:" + m_modality);
							}
							if ("yes".equals(m_doctypeData[m_docType].getHubEditable()))
							{
								m_hub = m_propertyPanel.getHub();
								m_debugFrame.append("HUB read:" + m_hub);
							}
							if ("yes".equals(m_doctypeData[m_docType].getStudyDateEditable()))
							{
								m_studyDate = m_propertyPanel.getStudyDate();
								m_debugFrame.append("Study date read:" + m_studyDate);
								m_studyTime = m_propertyPanel.getStudyTime();
								m_debugFrame.append("Study time read:" + m_studyTime);
							}
						}
						else
						{
							showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_PROPERTY_SYNTAX"), 0);
							faultyPropertyFound = 1;
						}
					}
					if (faultyPropertyFound == 0)
					{
						m_filesToUpload = null;
						List<File> existingFiles = new ArrayList<File>();
						String filestring = m_fileField.getText();
						if (filestring != null)
						{
							StringTokenizer st = new StringTokenizer(filestring, FILENAME_SEPARATOR);
							while (st.hasMoreTokens())
							{
								String ftok = st.nextToken();
								if ((new File(ftok)).exists())
									existingFiles.add(new File(ftok));
								else
								{
									m_debugFrame.append("File not exists:" + ftok);
									m_delayedProblem = LocalizedHandler.getSimpleMessage("SCANNER_APPLET_FILE_NOT_EXIST") + ftok; 
								}
							}
							m_filesToUpload = existingFiles.toArray(new File[0]);
						}
						if (m_filesToUpload == null || m_filesToUpload.length == 0)
						{
							if (m_delayedProblem != null)
							{
								showProblem(m_delayedProblem, 0);
								m_delayedProblem = null;
							}
							else
								showProblem(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_NO_FILE_TO_UPLOAD"), 0);
							m_debugFrame.append("THERE'S NO FILE TO UPLOAD!");
						}
						else
						{
						    m_seriesUIDpost++;
							startUploadTask();
						}
					}
				}
				else
				{
					m_savePressed = false;
					// Done with no pages closes like Cancel; with pages it saves and uploads, then
					// releases the driver and redirects.
					if (m_images == null)
						cancelScanning();
					else
					{
						try
						{
							startSaving();
						}
						catch (Exception ex)
						{
							m_debugFrame.append("PROBLEM in Save Images:"+Helper.throwable2String(ex));
		    				showProblem(Helper.throwable2String(ex), 5000);						
						}
					}
				}
			}
		}
		else if ("command_save".equals(e.getActionCommand()))
		{
			m_debugFrame.append("save command");
			// Marks the save so that, after the upload, the pages are cleared and the applet stays
			// open for further scans.
			m_savePressed = true;
			{
				if (m_images != null)
				{
					try
					{
						startSaving();
					}
					catch (Exception ex)
					{
						m_debugFrame.append("PROBLEM in Save Images:"+Helper.throwable2String(ex));
	    				showProblem(Helper.throwable2String(ex), 5000);						
					}
				}
			}
		}
		else if ("command_props".equals(e.getActionCommand()))
		{
			m_debugFrame.append("edit props command");
			editProperties();
		}		
		else if (IMAGEMODE_JPG.equals(e.getActionCommand()))
		{
			m_debugFrame.append("JPG selected");
			m_imageMode = IMAGEMODE_JPG;
		}
		else if (IMAGEMODE_PDF.equals(e.getActionCommand()))
		{
			m_debugFrame.append("PDF selected");
			m_imageMode = IMAGEMODE_PDF;
		}
		else if ("command_reset".equals(e.getActionCommand()))
		{
			m_debugFrame.append("reset command");
			// Replaces the current page with its loaded version, discarding all edits on it, crops
			// included.
			if (m_images != null)
				changeActualImage(m_origImages[m_actImageNum]);
		}
		else if ("command_browse".equals(e.getActionCommand()))
		{
			m_debugFrame.append("browse command");
			startSelectingFiles();
		}
		else if (e.getActionCommand() != null && e.getActionCommand().startsWith(DOCUMENT_TYPES))
		{
			String dt = e.getActionCommand().substring(DOCUMENT_TYPES.length());
			if (m_doctypeData != null)
			{
				for (int ii=0; ii<m_doctypeData.length; ii++)
				{
					if (dt.equals(m_doctypeData[ii].getName()))
					{
						m_docType = ii;
						break;
					}
				}
			}
			m_debugFrame.append("document type changed to:" + dt);
			m_debugFrame.append("behavior:" + m_doctypeData[m_docType].getBehavior());
			m_debugFrame.append("mod def:" + m_doctypeData[m_docType].getModalityDefault());
			m_debugFrame.append("mod edit:" + m_doctypeData[m_docType].getModalityEditable());
			m_debugFrame.append("date def:" + m_doctypeData[m_docType].getStudyDateDefault());
			m_debugFrame.append("date edit:" + m_doctypeData[m_docType].getStudyDateEditable());
			m_isImage = "Image".equals(m_doctypeData[m_docType].getBehavior());
			if (m_isImage)
			{
				initializeImageData();
				if (m_doctypeData[m_docType].isAnyEditable())
				{
					if (m_uploadOnly)
					{
						if (m_propertyPanel != null)
							m_valuesPanel.remove(m_propertyPanel);
						m_propertyPanel = new PropertyPanel(m_doctypeData[m_docType], m_scheduledDate, m_scheduledTime, ("order".equals(m_objType) || "PACSorder".equals(m_objType)));
				        m_propertyPanel.validate();
				        m_valuesPanel.add(m_propertyPanel);
				        m_valuesPanel.validate();
					}
					else
						editProperties();
				}
				else if (m_uploadOnly && m_propertyPanel != null)
				{
					m_valuesPanel.remove(m_propertyPanel);
					m_valuesPanel.validate();
					m_propertyPanel = null;
				}
			}
			else
			{
				if (m_uploadOnly && m_propertyPanel != null)
				{
					m_valuesPanel.remove(m_propertyPanel);
					m_valuesPanel.validate();
					m_propertyPanel = null;
				}			
				m_buttonsPanel.enableButton("Show Properties", false);
			}
		}
		else if (e.getActionCommand() != null && e.getActionCommand().startsWith(SETTINGS))
		{
			String dt = e.getActionCommand().substring(SETTINGS.length());
			m_debugFrame.append("settings changed to:" + dt);
			// The scanner interface is shown only when the chosen text equals the localized Show
			// label.
			m_interfaceVisible = LocalizedHandler.getSimpleMessage("SCANNER_APPLET_SHOW").equals(dt);
		}		
		}
		catch (Exception ex)
		{
			m_debugFrame.append("Exception in action handling:"+Helper.throwable2String(ex));
		}
	}

	public void mouseClicked(MouseEvent e) 
	{
	}

	/**
	 * While a thumbnail is dragged, entering another thumbnail moves the dragged page to that
	 * position; the index comes from the component name, e.g. "ThumbnailComponent3" gives 3.
	 */
	public void mouseEntered(MouseEvent e) 
	{
		if (m_dragMode)
		{
			Component dragComp = e.getComponent();
			if (dragComp != null)
			{
				String compName = dragComp.getName();
				m_debugFrame.append("Entering comp name:" + compName);
				if (compName != null && compName.startsWith("ThumbnailComponent"))
				{
					String numstr = compName.substring("ThumbnailComponent".length());
					try
					{
						int num = Integer.parseInt(numstr);
						m_debugFrame.append("Dragging found:" + num);			
					 	if (num != m_lastDragIndex)
					 	{
					 		m_debugFrame.append("Change from:" + m_lastDragIndex + " to:" + num);					 		
					 		changeOrder(m_lastDragIndex, num);
					 		m_lastDragIndex = num;
					 	}
				 	}
				 	catch (Exception ex)
				 	{
				 		m_debugFrame.append("EXCEPTION in mouseEntered (dragging):"+Helper.throwable2String(ex));
				 	}
				}
			}
		}
	}

	public void mouseExited(MouseEvent e) 
	{
	}

	/**
	 * Ignored while pages load. On the image a left press starts a crop in crop mode; otherwise
	 * both buttons start zoom and a left press starts pan; on a thumbnail a left press selects it
	 * and starts dragging.
	 */
	public void mousePressed(MouseEvent e) 
	{
		if (m_noButtons)
		{
			m_debugFrame.append("button presses not allowed (loading)");
			return;
		}
		String compName = e.getComponent().getName();
		m_debugFrame.append("component name:" + compName);
		if (m_images != null && "ImageComponent".equals(compName) && (m_imagePanel.isOnTheImage(e.getX(), e.getY())))
		{
			if (m_cropMode && e.getButton() == MouseEvent.BUTTON1)
			{
				m_cropRect = new Rectangle(e.getX(), e.getY(), 0, 0);				
				m_debugFrame.append("croprect started, X0:"+e.getX()+" Y0:"+e.getY());
				m_imagePanel.drawRect(m_cropRect);
			}
			else if (!m_cropMode && leftAndRightMouseIsOn(e))
			{
				endPan();
				m_debugFrame.append("zooming started, X0:"+e.getX()+" Y0:"+e.getY());
				try
				{
					setImageCursor("zoom.gif", 8, 8);
				}
				catch (IOException ex)
				{
					m_debugFrame.append("EXCEPTION in zoom cursor:"+Helper.throwable2String(ex));
				}
				m_zoomMode = true;
				// now mouse movement during right-left mouse down means zooming
				m_zoomClickedY = e.getYOnScreen();
				// The press point is taken relative to the panel insets, the origin that the scale
				// operation uses in mouseDragged.
				m_zoomStartX = e.getX() - m_imagePanel.getInsets().left;
				m_zoomStartY = e.getY() - m_imagePanel.getInsets().top;
				m_zoomSourceImage = cloneImage(m_imagePanel.getSource()); // the displayed image is cloned at the beginning of zooming
			}
			else if (!m_cropMode && e.getButton() == MouseEvent.BUTTON1)
			{
				m_panMode = true;
				m_panX = e.getX();
				m_panY = e.getY();
				// Pan moves a copy of the displayed image only; the stored page is not changed.
				m_panSourceImage = cloneImage(m_imagePanel.getSource());
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)); 
			}
		}
		else if (compName != null && compName.startsWith("ThumbnailComponent"))
		{
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				String numstr = compName.substring("ThumbnailComponent".length());
				try
				{
					int num = Integer.parseInt(numstr);
					m_debugFrame.append("Component num:"+num+" Dragging started!");			
					m_thumbnailsPanel.changeSelection(m_actImageNum, num);
					changeActualImageSelection(num);
					m_lastDragIndex = num;
					m_dragMode = true;
					setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)); 
				}
				catch (Exception ex)
				{
					m_debugFrame.append("Exception in mousePressed:"+Helper.throwable2String(ex));
				}
			}
		}
	}

	/**
	 * Ends whichever mode is active, checked in the order drag, pan, zoom, crop; finishing a crop
	 * replaces the current page with the cropped area.
	 */
	public void mouseReleased(final MouseEvent e) 
	{
		if (m_dragMode && e.getButton() == MouseEvent.BUTTON1)
		{
			m_dragMode = false;
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else if (m_panMode && e.getButton() == MouseEvent.BUTTON1)
			endPan();
		else if (m_zoomMode && (e.getButton() == MouseEvent.BUTTON1 || e.getButton() == MouseEvent.BUTTON3)) // mouse buttons of the mouse are released in any order!
		{
			m_zoomMode = false;
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));			
		}
		else if (m_cropMode && m_cropRect != null && e.getButton() == MouseEvent.BUTTON1)
		{
			ParameterBlock params = new ParameterBlock();
			params.addSource(m_images[m_actImageNum]);
    		Rectangle realcrop = m_imagePanel.getRelCropRect();
    		if (realcrop.width == 0 || realcrop.height == 0)
    			m_debugFrame.append("width or height is 0 in crop, we will not crop!");
    		else
    		{    	        	
    			endUncrop();
    			m_uncroppedImage = m_images[m_actImageNum];
    			m_uncroppedIndex = m_actImageNum;
		       	// Panel distances become image pixels by the ratio of the stored width to the
		       	// displayed width, used for both axes since the display keeps the aspect, e.g.
		       	// 2480 / 500 = 4.96, so a panel x of 100 becomes 496.
		       	float xrat = (float)m_images[m_actImageNum].getWidth() / m_imagePanel.getSource().getWidth();
		       	float x0, y0, width, height;
		       	x0 = realcrop.x * xrat;
		       	y0 = realcrop.y * xrat;
		       	width = realcrop.width * xrat;
		       	height = realcrop.height * xrat;
		        // The area is clamped to the image, whose last pixel is width - 1, keeping at
		        // least 0.01 so crop never gets a zero size.
		        if (x0 < 0)
		        	x0 = 0;
		        if (y0 < 0)
		        	y0 = 0;
		        float ximax = m_images[m_actImageNum].getWidth()-1;
		        float yimax = m_images[m_actImageNum].getHeight()-1;
		        if (x0 + width > ximax) 
		        {
		        	width = ximax - x0;
		        	if (width < 0.01f)
		        	{
		        		width = 0.01f;
		               	x0 = ximax - width;
		        	}
		        }
		        if (y0 + height > yimax) 
		        {
		        	height = yimax - y0;
		        	if (height < 0.01f)
		        	{
		        		height = 0.01f;
		               	y0 = yimax - height;
		        	}
		        }
		        params.add(x0);
		        params.add(y0);
		        params.add(width);
		        params.add(height);
		        m_debugFrame.append("cropping occurs, x:" + x0 + " y:" + y0 + " x+w:" + (x0+width) + " y+h:" + (y0+height));
		        m_debugFrame.append("image xmax:"+ximax + " ymax:"+yimax);
				try 
				{
					PlanarImage pi = JAI.create("crop",params);
					
					// making image start from zero zero
					ParameterBlock translateParams = new ParameterBlock();
					translateParams.addSource(pi);					
					translateParams.add((float)-pi.getMinX());
					translateParams.add((float)-pi.getMinY());
					pi = JAI.create("translate", translateParams);

					// The cropped area is scaled to fit the page's former size, so a 1240 x 1754
					// crop of a 2480 x 3508 page is enlarged twofold.
					changeActualImage(zoomImageToSize(pi, (int)ximax+1, (int)yimax+1), true);
				} 
				catch (Exception e1) 
				{
					m_debugFrame.append("EXCEPTION in cropping:"+Helper.throwable2String(e1));
				}					
    		}
    		// Crop mode ends after every release, whether or not a crop was made.
    		m_imagePanel.stopRect();
    		m_cropMode = false; // we turn off crop mode by default after crop action
			m_buttonsPanel.setToggleState("Crop", false);
			m_buttonsPanel.enableButton("Uncrop", true);
			m_cropRect = null;
		}
	}

	/**
	 * Only the Crop toggle is handled here; while pages load the change is ignored.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if (m_noButtons)
		{
			m_debugFrame.append("button presses not allowed (loading)");
			return;
		}
		JComponent item = (JComponent) e.getItem();
		if (item != null)
		{
			m_debugFrame.append("item change, name:" + item.getName() + " state:" + e.getStateChange());
			if ("Crop".equals(item.getName()))
			{				
	            if (e.getStateChange() == ItemEvent.SELECTED)
	            {
	            	// With no pages loaded crop mode is not entered and the toggle is switched
	            	// back off.
	            	if (m_images != null)
	            		// no crop mode while there are no images
	            	{
	            		m_cropMode = true;
	            		m_debugFrame.append("crop mode started");
	            		try 
	            		{
							setImageCursor("crop.gif", 8, 10);
						} 
	            		catch (IOException ex) 
						{
							m_debugFrame.append("Exception in custom cursor creation:"+Helper.throwable2String(ex));
						}
	            		item.setToolTipText("Stop crop mode");
	            	}
	            	else
	            	{
	            		m_buttonsPanel.setToggleState("Crop", false);
	            	}
	            }
	            else if (e.getStateChange() == ItemEvent.DESELECTED) 
	            {
	            	m_cropMode = false;
	        		m_debugFrame.append("crop mode ended");
            		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	        		item.setToolTipText("Start crop mode");
	            }
			}
		}
	}

	/**
	 * Applies the active mode: pan and zoom redraw from the copy made on the press, so offsets and
	 * factors are measured from the press point rather than added up step by step.
	 */
	public void mouseDragged(MouseEvent e) 
	{
		if (m_panMode)
		{
			try
			{
				float xFloat = e.getX() - m_panX;
				float yFloat = e.getY() - m_panY;
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_panSourceImage);
				params.add(xFloat);
				params.add(yFloat);
				RenderedOp translated = JAI.create("translate", params);
				m_imagePanel.setImage(translated);
			}
			catch (Exception ex)
			{
				m_debugFrame.append("EXCEPTION in mouseDragged (pan):" + Helper.throwable2String(ex));
			}
		}
		else if (m_cropMode && m_cropRect != null)
		{
			// Width and height run from the press point to the pointer and are negative when
			// dragging left or up.
			m_cropRect.setSize(e.getX()-m_cropRect.x, e.getY()-m_cropRect.y);
			m_debugFrame.append("crop rect dragged, size X:"+m_cropRect.width+" Y:"+m_cropRect.height);
			m_imagePanel.drawRect(m_cropRect);			
		}
		else if (m_zoomMode)
		{
			int actualY = e.getYOnScreen();
			ParameterBlock params = new ParameterBlock();
			params.addSource(m_zoomSourceImage);
			// dragging up zooms in, dragging down zooms out
			float zoomFact = Math.abs(m_zoomClickedY - actualY) * ZOOMFACTOR + 1;
			if (m_zoomClickedY < actualY)
				zoomFact = 1 / zoomFact;
			params.add(zoomFact);
			params.add(zoomFact);
			// Offsets of start * (1 - factor) keep the press point fixed, since start * factor +
			// start * (1 - factor) = start.
			params.add(m_zoomStartX *(1-zoomFact));
			params.add(m_zoomStartY *(1-zoomFact));
			params.add(Interpolation.getInstance(Interpolation.INTERP_BILINEAR));			
			RenderedOp scaled = JAI.create("scale",params);
			m_imagePanel.setImage(scaled);
		}
	}

	public void mouseMoved(MouseEvent e) 
	{
	}
	
	/**
	 * Recomputes the image box for the new applet size and rescales the current page only when the
	 * box actually changed; the superclass is resized in every case.
	 */
	@Override
	public void resize(int appletWidth, int appletHeight)
	{
		if (m_GUIInited && m_imagePanel != null) // no image panel in the upload only and fast modes
		{
			// An unchanged size needs no work, so the method returns before the superclass call.
			if (this.getSize().width == appletWidth && this.getSize().height == appletHeight)
				return;
			m_debugFrame.append("resizedXY, applet W:" + appletWidth + " H:" + appletHeight);
			m_appletHeight = appletHeight;
			m_appletWidth = appletWidth;
			m_imagePanel.calcSize(m_appletWidth, m_appletHeight);
			int oldxsize = m_imageXSize;
			int oldysize = m_imageYSize;
			calcImageSize();
			if (m_images != null && m_actImageNum >= 0) // without images zoomImageToPanel would fail
			{
				if (m_imageXSize != oldxsize || m_imageYSize != oldysize)
				{
					try 
					{						
						m_debugFrame.append("!!! --- !!! resize zooming");
						m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
					}
						catch (Exception e) 
					{
						m_debugFrame.append("Resize exception:"+Helper.throwable2String(e));
					}				
				}
			}			
			calcBigMainPanel();
		}
		super.resize(appletWidth, appletHeight);
	}
}
