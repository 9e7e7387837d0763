package ep.clients;

/**
 * The binding to the scanner driver library, which Scanner downloads and loads with System.load.
 */
public class ScannerInterface {
	/**
	 * Any call before the library is loaded throws UnsatisfiedLinkError.
	 */
	public static native void globalInit();
	public static native void globalRelease();
	public static native int isDriverValid();
	public static native void setExportFileType(String type, int compression);
	public static native void showInterface();
	public static native void hideInterface();
	public static native void scanStart();
	public static native int getStatus();
	public static native int getNumOfPages();
	public static native void sourceDlg();
	public static native void defaultsDlg();
}
