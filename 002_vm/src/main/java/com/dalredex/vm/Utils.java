/*
 * Shared helpers for the VM plugin: property lookup, checks of Teamcenter ServiceData results,
 * logging, an SWT info dialog and file copying. Properties come from a bundled resource plus
 * manifest attributes, loaded once by prop() on the first P, _P or getFmtMsg call and then kept in
 * _prop. l and ln always write to standard output, and also to the dialog's text area once
 * openInfoDialog has created it. The dialog's close button is static state that
 * setInfoDialogCloseEnabled controls, either directly or through a countdown thread.
 */
package com.dalredex.vm;

import com.teamcenter.rac.kernel.ServiceData;
import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCException;
import com.teamcenter.soa.client.model.ErrorStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Utils {
	
	/**
	 * Path of the start script; VMExport finds its VM-Export folder next to this file.
	 */
	public static String DALREDEX_VM_START_SCRIPT;
	/**
	 * Used by prop() to reach the class for loading the resource.
	 */
	private static Utils me = new Utils();
	static {
		// The environment variable takes precedence. Otherwise the value comes from the property
		// com.dalredex.vm.application, and any failure leaves it null.
		DALREDEX_VM_START_SCRIPT = System.getenv("DALREDEX_VM_START_SCRIPT");
		try {
			if (DALREDEX_VM_START_SCRIPT == null) DALREDEX_VM_START_SCRIPT = P("application");
		} catch (Exception e) {}
	}
	
	private static final String P_FQN_PFX = "com.dalredex.vm."; 
	/**
	 * Null until the first prop() call; after that every lookup reads this same object.
	 */
	private static Properties _prop = null;
	/**
	 * _prop is assigned before loading, so if the resource fails to load, later calls return the
	 * partly filled object and do not retry.
	 */
	static private Properties prop() throws Exception {
		if (_prop == null) {
			_prop = new Properties();
			try (InputStream is = me.getClass().getResourceAsStream("/dalredex_vm.properties")) {
				_prop.load(is);
			}
			loadManifestInfo(_prop);
		}
		return _prop;
	}
	
	/**
	 * The key gets the com.dalredex.vm. prefix, so P("application", d) reads
	 * com.dalredex.vm.application and returns d when it is absent.
	 */
	static String P(String key, String defaultValue) throws Exception {
		return prop().getProperty(P_FQN_PFX+key, defaultValue);
	}
	
	/**
	 * Strict lookup: a missing key throws instead of returning null.
	 */
	static String P(String key) throws Exception {
		String ret = prop().getProperty(P_FQN_PFX+key);
		if (ret == null)
			throw new Exception("Property '"+P_FQN_PFX+key+"' not defined");
		return ret;
	}
	
	/**
	 * Never throws: a missing key or a failure while loading the properties both yield defv.
	 */
	static String _P(String key, String defv) {
		try {
			return P(key, defv);
		} catch (Exception e) {
			return defv;
		}
	}

	/**
	 * Reads each MANIFEST.MF visible to the context class loader and copies name, version and
	 * vendor under APP_ keys; an unreadable manifest is skipped.
	 */
	private static void loadManifestInfo(Properties prop) {
		try {
			Enumeration<URL> resEnum = Thread.currentThread().getContextClassLoader().getResources("META-INF/MANIFEST.MF");
			while (resEnum.hasMoreElements()) {
				URL url = resEnum.nextElement();
				try (InputStream is = url.openStream()) {
					if (is != null) {
						Manifest manifest = new Manifest(is);
						Attributes mainAttribs = manifest.getMainAttributes();
						String sn = mainAttribs.getValue("Bundle-SymbolicName"); 
						// The first manifest whose symbolic name starts with com.dalredex.vm wins. A
						// missing Name, Version or Vendor attribute makes setProperty throw, and
						// the outer catch swallows that, ending the scan.
						if (sn != null && sn.startsWith("com.dalredex.vm")) {
							prop.setProperty(P_FQN_PFX+"APP_Name", mainAttribs.getValue("Bundle-Name"));
							prop.setProperty(P_FQN_PFX+"APP_Version", mainAttribs.getValue("Bundle-Version"));
							prop.setProperty(P_FQN_PFX+"APP_Vendor", mainAttribs.getValue("Bundle-Vendor"));
							break;
						}
					}
				}
				catch (IOException e) {
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * A msgID with no "] " is split into itself, so its first character is dropped to form the
	 * key; an empty msgID makes substring throw.
	 */
	static String getFmtMsg(String msgID) throws Exception {
		// For a message like "[X12] Not found", the key looked up is com.dalredex.vm.msg.X12. When
		// no such property exists, the whole message text is returned unchanged.
		return prop().getProperty(P_FQN_PFX+"msg."+msgID.split("] ")[0].substring(1), msgID);
	}

	/**
	 * Prints created, updated and deleted objects in reverse index order; deleted entries show
	 * only their UID.
	 */
	static void printServiceDataObject(ServiceData svcData) throws Exception {
		if (svcData == null) return;
		for (int i=svcData.sizeOfCreatedObjects(); i-- > 0;) {
			System.out.println("  [SD:CREATED] "+i+". "+svcData.getCreatedObject(i)+", UID="+svcData.getCreatedObject(i).getUid());
		}
		for (int i=svcData.sizeOfUpdatedObjects(); i-- > 0;) {
			System.out.println("  [SD:UPDATED] "+i+". "+svcData.getUpdatedObject(i)+", UID="+svcData.getUpdatedObject(i).getUid());
		}
		for (int i=svcData.sizeOfDeletedObjects(); i-- > 0;) {
			System.out.println("  [SD:DELETED] "+i+". "+"UID="+svcData.getDeletedObject(i));
		}
	}
	
	/**
	 * Throws with every non-ignored partial-error message joined; otherwise returns the code of
	 * the last ignored message, or 0. An ignore entry of 0 matches any code. Example: codes
	 * {515001, 214000} with ignore {214000} throws on 515001; with ignore {0} both are skipped,
	 * 214000 is returned and a warning is printed.
	 */
	static int chkServiceData(ServiceData svcData, int[] ignoreErrCodes) throws Exception {
		if( svcData == null ) return 0;
		int ret = 0; 
		String errorMessage = "";
		String wngMessage = "";
		int noPartErrors = svcData.sizeOfPartialErrors();
		if(noPartErrors > 0) {
			for( int i = 0; i < noPartErrors; i++ )
			{
				ErrorStack errorStack = svcData.getPartialError(i);
				String[] messages = errorStack.getMessages();
				int[] codes = errorStack.getCodes();
				for( int j = 0; messages != null && j < messages.length; j++ ) {
					boolean skip = false;
					if (ignoreErrCodes != null)
						for (int jj=0; jj<ignoreErrCodes.length; ++jj) {
							if (ignoreErrCodes[jj] == 0 || ignoreErrCodes[jj] == codes[j]) {
								ret = codes[j];
								skip = true;
								break;
							}
						}
					if (!skip)
						errorMessage += messages[j]+"("+codes[j]+") \\\\ ";
					// Every message, ignored or not, goes into the warning text, so a warning
					// appears only when all messages were ignored.
					wngMessage += messages[j]+"("+codes[j]+") \\\\ ";
				}
			}
		}
		if( errorMessage != "" )
		{
			throw new Exception(errorMessage);
		} else if (wngMessage != "") {
			System.out.println("[ WARNING ] : "+wngMessage);
		} else {
			// Objects are listed only when there were no partial errors at all.
			printServiceDataObject(svcData);
		}
		return ret;
	}
	
	/**
	 * No ignore list, so any partial error throws.
	 */
	public static void chkServiceData(ServiceData svcData) throws Exception {
		chkServiceData(svcData, null);
	}
	
	/**
	 * Builds one line per component from object_string, adding addPropName's value in brackets
	 * when given; an empty list returns headMsg alone.
	 */
	static public String reportList(List<TCComponent> objList, String headMsg, String addPropName) throws TCException {
		String ret = headMsg;
		for (TCComponent c : objList) {
			ret += "\n  - "+c.getProperty("object_string")+(addPropName != null ? (" [ "+c.getProperty(addPropName)+" ]") : "");
		}
		return ret;
	}
	
	/**
	 * Set by openInfoDialog; l() skips it once disposed, so logging after the dialog closes still
	 * reaches standard output.
	 */
	private static Text infoText = null;
	public static void l(String msg) {
		if (infoText != null && !infoText.isDisposed()) infoText.append(msg);
		System.out.print(msg);
	}
	public static void ln(String msg) {
		Utils.l(msg + "\n");
	}
	/**
	 * Returns msg without the prefix so a caller can log it and reuse the text.
	 */
	public static String ln(String msgType, String msg) {
		Utils.ln("[ "+msgType+" ] " + msg);
		return msg;
	}

	/**
	 * Button of the most recent dialog; the dialog's close listener reads it.
	 */
	static Button btnClose = null;
	/**
	 * -1 disables closing, 0 enables it, and a positive value enables it and starts a countdown.
	 * Example: 5000 stores 5, the label shows 5 down to 1 once a second, then "Close" and a
	 * selection event closes the dialog. Values below 1000 store 0, so the dialog closes on the
	 * first tick.
	 */
	static void setInfoDialogCloseEnabled(int autoCloseAfter_ms) throws Exception {
		if (btnClose != null)
			btnClose.setEnabled((autoCloseAfter_ms > -1));
			
		if (autoCloseAfter_ms > 0) {
			btnClose.setData(new Integer(autoCloseAfter_ms/1000));
			new Thread() {
				// Read once when the thread object is built, in the calling thread.
				Integer wait_s = (Integer)btnClose.getData();
				int cnt = 0;
				public void run() {
					Runnable r = new Runnable() {
						public void run() {
							if (wait_s > 0) {
								btnClose.setText("Close in " + (wait_s--) + "s.");
							} else {
								btnClose.setText("Close");
								btnClose.notifyListeners(SWT.Selection, new Event());
							}
							// Lays out the parent after the first label change so the longer text
							// fits.
							if (cnt++ == 0) btnClose.getParent().layout();
						}
					};
					// Posts one update per second to the UI thread until the button is disposed
					// with its dialog.
					while (!btnClose.isDisposed()) {
						btnClose.getDisplay().asyncExec(r);
						try {sleep(1000);} catch (Exception e) {}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Opens a modal dialog and replaces the static infoText and btnClose, so later log output and
	 * close control go to this dialog.
	 */
	static Shell openInfoDialog(Shell shell, boolean closeEnabled) throws Exception {
		final Shell infoDialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		System.out.println("Created new InfoDialog : "+infoDialog.toString());
		infoDialog.setText("Information");

		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.center = true;
		layout.wrap = false;
		layout.fill = false;
		layout.justify = false;
		infoDialog.setLayout(layout);

		infoText = new Text(infoDialog, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		RowData data = new RowData();
		data.height = 400;
		data.width = 600;
		infoText.setLayoutData(data);
		Point loc = shell.getLocation();
		Point siz = shell.getSize();
		// Centers on the parent using the fixed 600x400 text size, not the packed dialog size.
		infoDialog.setLocation(loc.x + (siz.x - data.width) / 2, loc.y + (siz.y - data.height) / 2);
		// Closing from the title bar is refused while the close button is disabled.
		infoDialog.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
			   event.doit = btnClose.getEnabled();
			}
		});
		btnClose = new Button(infoDialog, SWT.PUSH);
		btnClose.setText("Close");
		btnClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				infoDialog.close();
			}
		});
		// closeEnabled false passes -1, which disables closing; true passes 0, which enables it
		// with no countdown.
		setInfoDialogCloseEnabled(closeEnabled ? 0 : -1);
		infoDialog.pack();
		infoDialog.open();
		return infoDialog;
	}
	
	final static String C_VR_REL_NAME = "VR_RelType";
	final static String C_ASN_REL_NAME = "ASN_RelType";
	final static String C_ASN_FRM_TYPE = "ASN_FormType";
	final static String C_ASN_FRM_NAME = "ASN_FormName";
	final static String C_ASN_FLD_NAME = "ASN_FldName";
	final static String C_VM_INFO_REL_NAME = "VM_INFO_RelType";
	final static String C_VM_INFO_FRM_TYPE = "VM_INFO_FormType";
	final static String C_VM_INFO_FRM_NAME = "VM_INFO_FormName";
	final static String C_VM_INFO_FLD_NAME = "VM_INFO_FldName";
	final static String C_VO_PREFIX = "_$VLC$_";
	final static String C_VC_REL_NAME = "VC_RelType";
	final static String C_VC_FLD_NAME = "VC_FldName";
	final static String C_VC_PREFIX = "VC:"; 	
	final static String C_VILIST_REL_NAME = "VILIST_RelType";
	final static String C_VILIST_FLD_NAME = "VILIST_FldName";
	final static String C_ASN2VI_REL_NAME = "ASN2VI_RelType";
	final static String C_ASN2VI_FLD_NAME = "ASN2VI_FldName";

	/**
	 * Copies in 4096-byte chunks and overwrites destination.
	 */
	public static void CopyFile (InputStream source, File destination) throws Exception {
	    byte[] buffer = new byte[4096];
	    int length;
	    // Closes the source stream as well, also when the copy fails.
	    try (source; OutputStream os = new FileOutputStream(destination)) {
	    	while ((length = source.read(buffer)) > 0) {
	    		os.write(buffer, 0, length);
	    	}
	    }
	}
		
}
