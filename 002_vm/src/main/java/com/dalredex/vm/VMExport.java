/*
 * Exports VM data of a BOM to CSV files in TEMP and passes them to a VBScript that writes
 * VM-Export-out.xls. do_it writes the top revision to out1.csv. If the user picks an earlier
 * revision, do_it also writes it to out2.csv through a duplicated BOM window. It then runs
 * run_vm_export.vbs through runVBS and logs its output, with a wait cursor shown until the end.
 */
package com.dalredex.vm;

import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCComponentBOMLine;
import com.teamcenter.rac.kernel.TCComponentBOMWindow;
import com.teamcenter.rac.kernel.TCComponentItemRevision;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Shell;

public class VMExport {

	static void do_it(Shell shell, TCComponent ptkIR, TCComponentBOMLine topBL) throws Exception {
		TCComponent topIR = topBL.getItemRevision();
		// Copied into an ArrayList because the Arrays.asList view cannot have elements removed.
		ArrayList<TCComponent> allRevs = new ArrayList<TCComponent>(Arrays.asList(topBL.getItem().getReferenceListProperty("revision_list")));
		String s = "List of revisions: " + allRevs;
		// Long text is cut: beyond 200 characters only the first 180 plus "..." are logged.
		Utils.ln((s.length()>200) ? (s.substring(0, 180)+"...") : s);
		// keep only the revisions preceding the top revision
		int i = allRevs.indexOf(topIR);
		while (i < allRevs.size()) allRevs.remove(i);
		// With no earlier revisions no dialog appears and only one CSV is written.
		TCComponentItemRevision otherIR = (allRevs.size() > 0 ? (TCComponentItemRevision)Dlg.selectItem(shell.getShell(), "Select previous Item Revision for VM data comparison", allRevs) : null);
		String f1 = System.getenv("TEMP")+"\\out1.csv";
		String f2 = null;
		Cursor oldCur = shell.getCursor();
		Cursor waitCur = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
		try {
			shell.setCursor(waitCur);
			Utils.ln("\nProcessing CSV export: "+ topIR + " -> " + f1);
			try (FileWriter fw = new FileWriter(f1)) {
				VM_IO.Export2CSV(fw, ptkIR, topBL, null, 0);
			}
			if (otherIR != null) {
				f2 = System.getenv("TEMP")+"\\out2.csv";
				Utils.ln("\nProcessing CSV export: "+ otherIR + " -> " + f2);
				// A duplicate keeps the caller's window unchanged; it is closed in the finally
				// block.
				TCComponentBOMWindow bw = topBL.window().duplicateWindow();
				try {
					bw.setWindowTopLine(otherIR.getItem(), otherIR, null, null);
					ArrayList<TCComponentItemRevision> al = DM.getAllRelatedPTKComponents(otherIR);
					// If the earlier revision is not related to ptkIR, a related revision of the
					// same item is used instead; the last match in the list wins.
					if (!al.contains(ptkIR)) {
						for (TCComponentItemRevision ptk : al) {
							if (((TCComponentItemRevision)ptkIR).getItem().equals(ptk.getItem())) {
								ptkIR = ptk;
							}
						}
					}
					try (FileWriter fw = new FileWriter(f2)) {
						VM_IO.Export2CSV(fw, (TCComponentItemRevision)ptkIR, bw.getTopBOMLine(), null, 0);
					}
				} finally {
					bw.close();
				}
			}
			
			File vbsFile = new File((new File(Utils.DALREDEX_VM_START_SCRIPT)).getParentFile(),
					"/VM-Export/run_vm_export.vbs");
			// f2 stays null without a comparison, and runVBS stops at the first null, so the
			// script then gets two arguments.
			StringBuffer sb = runVBS(vbsFile, System.getenv("TEMP")+"\\VM-Export-out.xls", f1, f2);
			Utils.ln(sb.toString());
			Utils.ln("\nDone");
		} finally {
			shell.setCursor(oldCur);
			waitCur.dispose();
		}
	}

	/**
	 * Builds a cscript command with each argument quoted; arguments after the first null are
	 * dropped.
	 */
	static StringBuffer runVBS(File vbsFile, String... args) throws Exception {
		String cmd = "cscript //nologo \""+vbsFile.getAbsolutePath()+"\"";
		for (String s : args) {
			if (s == null) break;
			cmd += " \"" + s + "\"";
		}
		Utils.ln("\nRun: " + cmd);
		// the command is split as Runtime.exec(String) does; errors come with the output
		Process p = new ProcessBuilder(cmd.split("\\s+")).redirectErrorStream(true).start();
		BufferedReader stdOutput = new BufferedReader(new 
				 InputStreamReader(p.getInputStream()));
		
		StringBuffer buf = new StringBuffer();
		String s;
		// Reads merged output lines until the stream ends, which blocks until the script closes
		// its output.
		while ((s = stdOutput.readLine()) != null) {
			buf.append(s);
			buf.append('\n');
		}
		stdOutput.close();
		return buf;
	}
}
