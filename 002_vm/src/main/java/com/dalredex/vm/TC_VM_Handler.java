/*
 * Eclipse command handler behind the Variant Manager menu commands, branching on the command id.
 * After opening an info dialog it runs the spreadsheet ASN import on its own; every other command
 * works from the selected BOM line, picks a PTK item related to its revision, then exports, renews
 * variant rules, runs a clone pre-check, writes CSV, or starts the external Variant Manager
 * through a start script. Before a CLIENT launch without the SOA interface, a VM_INFO form is
 * checked out as a lock. Errors are logged and shown in an error box, and the finally block
 * restores cursors and hands the auto-close delay to Utils.setInfoDialogCloseEnabled.
 */
package com.dalredex.vm;

import com.teamcenter.rac.aif.AIFDesktop;
import com.teamcenter.rac.aif.AbstractAIFUIApplication;
import com.teamcenter.rac.aif.kernel.InterfaceAIFComponent;
import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCComponentBOMLine;
import com.teamcenter.rac.kernel.TCComponentFormType;
import com.teamcenter.rac.kernel.TCException;
import com.teamcenter.rac.kernel.TCSession;
import com.teamcenter.rac.pse.common.BOMLineNode;
import com.teamcenter.services.rac.core.ReservationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class TC_VM_Handler extends AbstractHandler {

	private final String ERR_GetIRFailed = "[ERR_GetIRFailed] Failed to get the ItemRevision object";

	private final String ERR_NoTKRelation = "[ERR_NoTKRelation] Missing Type Key relation";

	public final String C_IIR_Delim = "/";

	/**
	 * Set on each execute call and read again in the finally block to restore the main window's
	 * cursor; being static, it is shared by all handler instances.
	 */
	public static IWorkbenchWindow wbWindow = null;

	@Override
	public Object execute( ExecutionEvent event ) throws ExecutionException {
		String cmdl = null;
		wbWindow = HandlerUtil.getActiveWorkbenchWindowChecked( event );
		Cursor oldCur = wbWindow.getShell().getCursor();
		Cursor waitCur = null;
		Shell shell = null;
		String cmdId = event.getCommand().getId();
		// Stays 0 unless VMExport or a Variant Manager launch completes; the finally block passes
		// it on in every case.
		int autoCloseAfter_ms = 0;
		try {
			String info = Utils.P("APP_Name", "Variant Manager Plug-In") + "  v."
					+ Utils.P("APP_Version", "-") + "  ( "
					+ Utils.P("APP_Vendor", "http://www.vendor.example") + " )";

			// Assumes a structured selection; its first element is cast to BOMLineNode for every
			// command except the ASN import.
			Object selNode = ( (StructuredSelection) HandlerUtil.getCurrentSelection( event ) ).getFirstElement();

			shell = Utils.openInfoDialog( wbWindow.getShell(), false );
			Utils.ln( "\n" + info + "\n" );

			// The ASN import needs no BOM selection and returns before any of the checks below.
			if ( "com.dalredex.vm.commands.variantManager.asn_import_msexcel".equals(cmdId ) ) {
				Utils.setInfoDialogCloseEnabled( 0 );
				Utils.ln( "\nINFO: Testing of threading ability" );

				AIFDesktop desktop = AIFDesktop.getActiveDesktop();
				Utils.ln( "\nINFO: AIFDesktop.getActiveDesktop(): " + desktop );
				AbstractAIFUIApplication app = desktop.getCurrentApplication();
				Utils.ln( "\nINFO: .getCurrentApplication(): " + app );
				InterfaceAIFComponent[] comps = app.getTargetComponents();
				Utils.ln( "\nINFO: .getActiveDesktop(): " + Arrays.toString( comps ) );

				ASN_Import.handleEvent();

				return null;
			}

			BOMLineNode boml = (BOMLineNode) selNode;

			TCComponentBOMLine topBL = boml.getBOMLine();

			// Every command except vr_renew requires the selected node to have no BOMLineNode
			// parent.
			if( ! "com.dalredex.vm.commands.variantManager.vr_renew".equals( cmdId ) ) // support taking parameters from highlighted node
				if( boml.getParent() instanceof BOMLineNode ) // all other commands only via top node
					throw new Exception( "This action is supported only for top node" );
				
			TCSession ses = topBL.getSession();

			Utils.ln( "[ENV] DALREDEX_VM_START_SCRIPT=" + Utils.DALREDEX_VM_START_SCRIPT );
			if ( Utils.DALREDEX_VM_START_SCRIPT == null )
				throw new Exception( "Parameter 'DALREDEX_VM_START_SCRIPT' not defined" );

			// The environment variable wins over the websrv_url property; only when both are
			// missing does the command stop.
			String url = System.getenv( "DALREDEX_VM_WEB_URL" );
			Utils.ln( "[ENV] DALREDEX_VM_WEB_URL=" + url );
			if ( url == null )
				url = Utils.P("websrv_url");
			if ( url == null )
				throw new Exception( "Parameter 'DALREDEX_VM_WEB_URL' not defined" );

			// Property values take precedence over session credentials; a blank user triggers a
			// second lookup with a different default, and a blank password falls back to the plain
			// password property.
			String usr = Utils.P("user", ses.getCredentials().getUserName());
			if( usr == null || usr.trim().isEmpty() )
				usr = Utils.P("user", "infodba");
			
			String pwd = Utils.P("password", ses.getCredentials().getPassword());
			if( pwd == null || pwd.trim().isEmpty() )
				pwd = Utils.P("password");
			
			String grp = Utils.P("group", ses.getCurrentGroup().getGroupName());
			String rle = Utils.P("role", ses.getCurrentRole().toDisplayString());

			Utils.ln( "USER:  " + usr );
			Utils.ln( "GROUP: " + grp );
			Utils.ln( "ROLE:  " + rle );

			TCComponent ir = topBL.getItemRevision();

			if ( ir == null )
				throw new Exception( Utils.getFmtMsg(ERR_GetIRFailed) );

			// With several PTK candidates the user chooses one; none related, or a cancelled
			// dialog, ends in ERR_NoTKRelation.
			TCComponent ptkItem = Dlg.selectItem( shell, "Available PTK Items", DM.getAllRelatedPTKComponents(ir) );
			
			if ( ptkItem == null )
				throw new Exception( Utils.getFmtMsg(ERR_NoTKRelation) );

			String ptkId = ptkItem.getProperty( "item_id" );
			String ptkIRId = ptkItem.getProperty( "item_revision_id" );

			String itmId = boml.getProperty("bl_item_item_id");
			String itmIRId = boml.getProperty("bl_rev_item_revision_id");

			String revRule = topBL.window().getRevisionRule().getProperty( "object_string" );
			
			Utils.ln( "\nINFO: PTK Item: " + ptkId + "/" + ptkIRId + " (" + ptkItem.getUid() + ")" );

			waitCur = new Cursor( shell.getDisplay(), SWT.CURSOR_WAIT );

			// execute action without VMI connection
			if ( "VMExport".equals( cmdId ) ) {
				// VMExport returns before the owning-group check, so any group may run it.
				VMExport.do_it(shell, ptkItem, topBL);
				autoCloseAfter_ms = 5000;
				return null;
			} else if( cmdId.endsWith(".view") ) {
				// nothing special yet ...
			} else  { // other commands: user's group must be the item's owning group
				// Reached by all commands except VMExport and ids ending in ".view"; the current
				// group name must equal the revision's owning_group text.
				String ir_og = ir.getProperty( "owning_group" );
				String my_grp = ses.getCurrentGroup().getGroupName();
				if( ! my_grp.equals( ir_og ) )
					throw new Exception( "The currently selected user's group ("+ my_grp + ") differs from item's owning group (" + ir_og + ")" );
			}
			
			// execute recognized action locally
			if( "com.dalredex.vm.commands.variantManager.vr_renew".equals( cmdId ) ) {
				// Only vr_renew shows the wait cursor; the finally block resets it.
				shell.setCursor(waitCur );
				VR_Manager.createASNRules(topBL, ptkItem, false);
			} else if( "com.dalredex.vm.commands.variantManager.clone_pre_check".equals( cmdId ) ) {
				Utils.ln( "\nProcessing VI-Clone pre check ..." );
				new ClonePreCheck().checkASN2VI(ptkItem, topBL);
			} else if( "Export2Csv".equals( cmdId ) ) {
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
			    fd.setText("CSV Export File");
			    fd.setFilterExtensions(new String[] {"*.csv"});
			    String f = fd.open();
			    // A cancelled save dialog writes nothing; try-with-resources closes the writer
			    // before the file size is logged.
			    if( f != null ) {
			    	Utils.ln( "\nProcessing CSV export to  " + f );
			    	try( FileWriter fw = new FileWriter( f ) ) {
			    		VM_IO.Export2CSV(fw, ptkItem, topBL, null, 0);
			    	}
			    	Utils.ln( "\nWriten " + new File(f).length() + " byte(s)" );
			    }
			    Utils.ln( "Done" );
			} else {
				// import data to the Variant Manager
				String dataFile = null;
				
				// Only the exact view command id gives VIEW mode, which skips the VM_INFO lock;
				// every other launch runs as CLIENT.
				final String mode = "com.dalredex.vm.commands.variantManager.view".equals(cmdId) ? "VIEW" : "CLIENT";

				// With UseSOAInterface set to y in any case, dataFile stays null and no
				// --vm_DataFile argument is passed.
				if( "y".equalsIgnoreCase( Utils.P("UseSOAInterface") ) ) { // SOA interface: no data file is written
					// nothing to do here
				} else { // standard import file read by the Variant Manager
				   String coStr = null;
				   if ( ! "VIEW".equals(mode) ) {
						String vmifName = Utils.P("VM_INFO_FormName"), vmifRel = Utils.P("VM_INFO_RelType");
						// The form is found by name or type under the configured relation, and
						// created and attached to the PTK item when absent, so the checkout always
						// has a target.
						TCComponent vmiForm = DM.getFirstChildComponent( ptkItem, vmifRel, vmifName );
						if( vmiForm == null ) {
							Utils.ln( "\nPTK VM_INFO Form does not exist, create a new one ..." );
							String vmifType = Utils.P("VM_INFO_FormType");
							TCComponentFormType formTypeMgr = (TCComponentFormType)ptkItem.getSession().getTypeComponent( vmifType );
							vmiForm = formTypeMgr.create(vmifName, "", vmifType );
							ptkItem.add(vmifRel, vmiForm );
						}

						// get checkout state
						ptkItem.refresh();
						vmiForm.refresh(); // reload it from database
						coStr = vmiForm.getProperty("checked_out");
						System.out.println("[DEBUG] checked_out = '"+coStr+"'");
						// An empty checked_out value means no lock yet, so the form is checked out
						// for editing and both objects are refreshed to read the new state.
						if( coStr == null || coStr.trim().isEmpty() ) {
							Utils.ln( "\nApplying lock status to the PTK Item -> checking out VM_INFO Form ..." );
							// try to lock
							ReservationService svc = ReservationService.getService( ptkItem.getSession() );
							Utils.chkServiceData( svc.checkout( new TCComponent[] {vmiForm}, "EDIT", "VarMan" ) );
							ptkItem.refresh();
							vmiForm.refresh();
						}
						
						// get checkout data
						coStr = vmiForm.getProperty("checked_out");
						System.out.println("[DEBUG] checked_out = '"+coStr+"'");
						// Still empty after the attempt means the lock could neither be set nor
						// read.
						if( coStr == null || coStr.trim().isEmpty() )
							throw new Exception( "Can't recognize or change the lock status to the PTK Item (VM_INFO Form) ["+ptkId+"/"+ptkIRId+"], unknown error" );
						
						String coUsr = vmiForm.getProperty("checked_out_user");
						String coDate= vmiForm.getProperty("checked_out_date");
						String coUid = vmiForm.getUid();
						Utils.ln( "\nINFO: PTK Item was locked by '" + coUsr + "' at " + coDate + "  (FormUID: "+coUid+")" );
						Utils.ln( "INFO: Current user is: " + usr );
						// The lock holder must contain the current user in parentheses, compared
						// case-insensitively: holder "Some Name (u1)" passes for user "U1"; any
						// other holder aborts.
						if( coUsr.toLowerCase().indexOf("(" + usr.toLowerCase() + ")") < 0 )
							throw new Exception( "PTK Item (VM_INFO Form) ["+ptkId+"/"+ptkIRId+"] already locked by another user: " + coUsr );
						
						// The lock string passed to the data file joins checked_out, user, date
						// and form UID with "::"; in VIEW mode it stays null.
						coStr += "::" + coUsr + "::" + coDate + "::" + coUid; 
				    }
				   dataFile = System.getenv("TEMP") + "\\" + usr + "_" + itmId + "~" + itmIRId + ".vimp";
				   Utils.ln( "\nReading Variant Configuration data ..." );
				   VM_IO.writeDataFile( dataFile, boml, ptkItem, coStr, info, usr ); // prepare & write data file for import to VarMan 
				}

				Utils.ln( "\n\n Starting Variant Manager (" + Utils.DALREDEX_VM_START_SCRIPT + ") ..." );

				// Used only in the error message, quoted and with the password masked; the process
				// gets the separate argument list below.
				cmdl = "\"" + Utils.DALREDEX_VM_START_SCRIPT.replace('\\', '/') + "\"" + // start script path with forward slashes
						" --vm_TCUrl=" + url + 
						" --vm_TCUsr=" + usr + 
						" --vm_TCPwd=****" + 
						" --vm_TCGrp=\"" + grp + "\"" + 
						" --vm_TCRle=\"" + rle + "\"" + 
						" --vm_TCRevRule=\"" + revRule + "\"" +
						( dataFile != null? " --vm_DataFile=\"" + dataFile + "\"" : "" ) + 
						" --vm_TCItem=\"" + itmId + "/" + itmIRId + "\"" +
						" --vm_PTKItem=\"" + ptkId + "/" + ptkIRId + "\"" +
						" --vm_TCMode=" + mode;
				
				// for command arguments split it
				Vector<String> cmda = new Vector<>();
				// Each argument is its own list element, so values with spaces need no quoting.
				cmda.add( Utils.DALREDEX_VM_START_SCRIPT.replace('\\', '/') );
				cmda.add( "--vm_TCUrl=" + url );
				cmda.add( "--vm_TCUsr=" + usr );
				// the password is handed on in the start script's environment, not on its command line
				cmda.add( "--vm_TCGrp=" + grp );
				cmda.add( "--vm_TCRle=" + rle );
				cmda.add( "--vm_TCRevRule=" + revRule );
				if( dataFile != null )
					cmda.add( "--vm_DataFile=" + dataFile );
				cmda.add( "--vm_TCItem=" + itmId + "/" + itmIRId);
				cmda.add( "--vm_PTKItem=" + ptkId + "/" + ptkIRId);
				cmda.add( "--vm_TCMode=" + mode);
				
				// Standard error is merged into standard output so the single reader thread below
				// drains both.
				ProcessBuilder pb = new ProcessBuilder( cmda ).redirectErrorStream( true );
				pb.environment().put( "DALREDEX_VM_TCPWD", pwd );
				Process p = pb.start();
				
				// drain the process output and errors with a lightweight thread
				new Thread(null, new Runnable() {
					@Override
					public void run() {
						// Lines are read and discarded until end of stream so the child never
						// blocks on a full output pipe; a read error ends the thread silently.
						BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
						try {
							while ( reader.readLine() != null ) {
							}
						}
						catch (IOException e) {
						}
					}
				}, "Buffered IS Reader").start();

				// it's OK, close after 5 sec...
				autoCloseAfter_ms = 5000;
			}

		} catch ( Throwable e ) {
			e.printStackTrace();
			String emsg = "";
			// For Teamcenter exceptions each server error string goes on its own line; other
			// throwables contribute only their message.
			if ( e instanceof TCException ) {
				TCException tce = (TCException) e;
				for ( String s : tce.errorStrings )
					emsg += s + "\n";
			} else
				emsg = e.getMessage() + "\n";

			Utils.ln( "\n\n" );
			Utils.ln( "ERROR", emsg + "  in: " + e.getStackTrace()[0] );

			// set error box
			MessageDialog.openError( shell, // the info dialog's shell, not the main window's
					"Variant Manager",
					emsg + ( cmdl != null ? "( CMDL= " + cmdl + " )" : "" ) );

		} finally {
			try {
				// Wrapped so a failure here cannot skip the cursor restore and disposal that
				// follow.
				Utils.setInfoDialogCloseEnabled( autoCloseAfter_ms );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			// The wait cursor is an SWT resource, so it is disposed only after both windows stop
			// using it.
			wbWindow.getShell().setCursor( oldCur );
			if ( shell != null && ! shell.isDisposed() )
				shell.setCursor( null ); // the wait cursor is set on the info dialog
			if ( waitCur != null )
				waitCur.dispose();
		}

		return null;
	}

}
