/*
 * Imports an ASN list from a spreadsheet dataset into a form field for each selected target.
 * handleEvent reads the relation and dataset type names from configuration and calls
 * importFromDataset per target. That method reads the stored ASNs, finds the dataset, copies its
 * single file to TEMP, and gets a space-separated ASN line from getASNFromExcelFile, which runs a
 * bundled VBScript. mergeASNs validates the line and diffs it against the stored set. After user
 * confirmation the result is written back '|'-separated, creating and attaching the form if it is
 * missing.
 */
package com.dalredex.vm;

import com.teamcenter.rac.aif.AIFDesktop;
import com.teamcenter.rac.aif.AbstractAIFUIApplication;
import com.teamcenter.rac.aif.kernel.InterfaceAIFComponent;
import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCComponentDataset;
import com.teamcenter.rac.kernel.TCComponentFormType;
import com.teamcenter.rac.kernel.TCComponentTcFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;

public class ASN_Import {


	private static final String C_XLASN_REL_NAME = "XLASN_RelType";		// PTK-Exceldataset relation type

	private static final String C_XLASN_DS_TYPE = "XLASN_DSType";		// PTK-Exceldataset-Dataset type 

	/**
	 * Held only so getASNFromExcelFile has an object whose getClass() can load the bundled script
	 * resource.
	 */
	private static final ASN_Import inst = new ASN_Import();


	private ASN_Import()
	{
	}
	
	public static void handleEvent() throws Exception
	{
		Utils.ln("*** Import ASN from Excel Dataset ***\n");

		AIFDesktop desktop = AIFDesktop.getActiveDesktop();
		AbstractAIFUIApplication application = desktop.getCurrentApplication();
		InterfaceAIFComponent[] comps = application.getTargetComponents();

		String relType = Utils.P(C_XLASN_REL_NAME);
		String dsType = Utils.P(C_XLASN_DS_TYPE);

		for (Object ptk : comps) 
		{
			// Each target must be a TCComponent; another type throws and stops the loop, leaving
			// targets already handled imported.
			importFromDataset(((TCComponent) ptk).getUnderlyingComponent(), relType, dsType);
		}
	}



	public static void importFromDataset(TCComponent ptkItem, String relType, String dsTypes ) throws Exception
	{
		Utils.ln("\n{ PTK :: " + DM.getDispString(ptkItem) + " } Start ASN Import from Dataset " + relType + "::" + dsTypes);

		String	ptk_asns = "";

		String	asnfRel = Utils.P("ASN_RelType");
		String	asnfType = Utils.P("ASN_FormType");
		String	asnfFld = Utils.P("ASN_FldName");

		Utils.ln("Read ASN Form data ( " + asnfRel + "::" + asnfType + " )");
		// With no form, ptk_asns stays empty, so every imported ASN counts as added and the form
		// is created before saving.
		TCComponent asnForm = DM.getFirstChildComponent(ptkItem, asnfRel, asnfType);
		if(asnForm != null)
		{
			// Checked before any dataset or file work, so a locked form aborts the import with
			// nothing changed.
			if(!asnForm.getLogicalProperty("is_modifiable"))
				throw new Exception("ASN Form is not modifiable");		
			ptk_asns = DM.getDispString(asnForm, asnfFld, "");
		}

		TCComponentDataset ds = null;
		// dsTypes may list several types separated by '|'; the first type in that order with a
		// matching child wins, e.g. "A|B" tries A before B.
		for(String dsType : dsTypes.split("\\|")){
			ds = (TCComponentDataset) DM.getFirstChildComponent(ptkItem, relType, dsType);
			if(ds != null){
				break;
			}
		}
		if(ds == null)
			throw new Exception("\nNo datasets found for import ...\n");

		TCComponentTcFile files[] = ds.getTcFiles();
		// Exactly one attached file is required, since only files[0] is read.
		if(files == null || files.length != 1)
			throw new Exception("\nThere is no or more than 1 attached files ...\n");


		/*
		 * Recieve file from TC and read ASN set
		 */
		Utils.ln("Found dataset file: " + files[0]);
		Utils.ln("Recieve file from TC ... ");
		File xlsFile = files[0].getFile(System.getenv("TEMP"));
		String	new_asns = getASNFromExcelFile(xlsFile);
		// An empty import returns before validation, prompts or any write.
		if(new_asns.length() == 0)
		{
			Utils.ln("\nNew ASN list is empty ...");
			return;
		}


		// res[0] is the merged list, res[1] the ASNs to remove, res[2] the ASNs to add.
		Vector<String> res[] = mergeASNs(ptk_asns, new_asns, ptkItem);


		Utils.ln("\nSet of ASN to be removed: [" + res[1].size() + "]");
		for(String s : res[1])
			Utils.ln("  " + s);
		Utils.ln("\nSet of ASN to be added: [" + res[2].size() + "]");
		for(String s : res[2])
			Utils.ln("  " + s);

		// The confirmation is only shown when something is removed or added.
		if(res[1].size() + res[2].size() != 0)
		{
			if(!MessageDialog.openConfirm(TC_VM_Handler.wbWindow.getShell(), "ASN Import", "Continue with ASN import?"))
			{
				Utils.ln("\nASN import cancelled by user ...");
				return;
			}
		}

		if(ptk_asns.length() > 0)
		{
			// Yes keeps new_asns in file order; No stores res[0], the kept stored ASNs in their
			// old order followed by additions. Example: stored "A|B|C", file "C B D" gives "C|B|D"
			// on Yes and "B|C|D" on No. With nothing stored, file order is used without asking.
			if(!MessageDialog.openQuestion(TC_VM_Handler.wbWindow.getShell(), "ASN Import", "Restore original PTK ASN sort order from file?"))
			{
				// With no changes, a Yes still rewrites the field in file order, while No has
				// nothing to write.
				if(res[1].size() + res[2].size() == 0)
				{
					Utils.ln("\nThere is nothing to do ...");
					return;
				}

				new_asns = "";
				for(String s : res[0])
					new_asns += " " + s;
				new_asns = new_asns.trim();

			}
		}

		if(asnForm == null)
		{
			Utils.ln("\nASN Form does not exist, create a new one ...");
			TCComponentFormType formType = (TCComponentFormType) ptkItem.getSession().getTypeComponent(asnfType);
			asnForm = formType.create(Utils.P("ASN_FormName"), "", asnfType);
			ptkItem.add(asnfRel, asnForm);
		}

		// The form field holds '|'-separated values, while the script returns space-separated
		// ones.
		new_asns = new_asns.replace(' ', '|');
		Utils.ln("\nSave new ASN set: { " + new_asns.replace("|", " | ") + " }");
		asnForm.setProperty(asnfFld, new_asns);

		Utils.ln("\nDone!");
	}

	/**
	 * Returns three vectors: merged result, deleted and added ASNs; the raw array creation needs
	 * the suppressed warnings.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Vector<String>[] mergeASNs(String curASNs, String newASNs, TCComponent ptkItem) throws Exception
	{
		Vector<String> vResultAsnS = new Vector<String>();
		Vector<String> vDelAsnS = new Vector<String>();
		Vector<String> vNewAsnS = new Vector<String>();

		for(String s : curASNs.split("\\|"))
		{
			s = s.trim();
			if(s.length() > 0)
			{
				// Remove-then-add keeps only the last occurrence of a duplicate, e.g. "A|B|A"
				// becomes [B, A].
				vResultAsnS.remove(s);
				vResultAsnS.add(s);
			}
		}

		/*
		 * Check ASN string validity
		 */
		Utils.ln("\nCheck ASNs ... \n");
		String[] aLOV = VR_Manager.getLOVs(ptkItem, false, false);

		String errASNs = "";
		Utils.ln("");
		// Every imported ASN is checked before throwing, so the exception lists all invalid ones;
		// an ASN passes only when the computeVRD result has "1" after its first '='.
		for(String s : newASNs.split(" "))
		{
			Utils.l("ASN '" + s + "' :  ");

			s = s.trim();
			String t[] = VR_Manager.computeVRD(s, "", aLOV).split("=");
			if(t.length >= 2 && t[1].equals("1"))
			{
				Utils.ln("OK!");
			}else
			{
				Utils.ln("ERROR! ( ASN does not match PTK LOVs pattern )");
				errASNs += " " + s;
			}
		}

		if(errASNs.length() > 0)
			throw new Exception("Found invalid ASN(s): " + errASNs);


		for(String s : newASNs.split(" "))
		{
			// Empty pieces from repeated spaces are skipped.
			if(s.length() > 0)
			{
				vNewAsnS.remove(s);
				vNewAsnS.add(s);
			}
		}

		Utils.ln("\nCurrently defined ASN set [" + vResultAsnS.size() + "]: { " + curASNs.replace("|", " | ") + " }");
		Utils.ln("\nImported ASN set [" + vNewAsnS.size() + "]: { " + newASNs.replace(" ", " | ") + " }");


		//Find and remove ASNs which are not in the imported list
		for(String s : vResultAsnS)
		{
			if(!vNewAsnS.remove(s))
				vDelAsnS.add(s);
		}

		vResultAsnS.removeAll(vDelAsnS);
		vResultAsnS.addAll(vNewAsnS);

		return new Vector[]{vResultAsnS, vDelAsnS, vNewAsnS};
	}



	/**
	 * Copies the bundled script to TEMP/asn_import.vbs, overwriting it on each call, runs it with
	 * cscript on the given file and returns the value of its "ASN=" output line.
	 */
	static String getASNFromExcelFile(File xlsFile) throws Exception
	{
		Utils.ln("Generate corresponded import script file ... ");
		File vbsFile = new File(System.getenv("TEMP") + "/" + "asn_import.vbs");

		InputStream is = inst.getClass().getResourceAsStream("/res/asn_import_msexcel.vbs");		
		if(is == null)
			throw new Exception("WSH script not found");

		Utils.CopyFile(is, vbsFile);


		Utils.ln("Read data from local file using WSH script ... ");

		String cmd = "cscript //nologo \"" + vbsFile.getAbsolutePath() + "\" \"" + xlsFile.getAbsolutePath() + "\" 2>&1";

		// the command is split as Runtime.exec(String) does; "2>&1": errors come with the output
		Process p = new ProcessBuilder(cmd.split("\\s+")).redirectErrorStream(true).start();
		BufferedReader stdOutput = new BufferedReader(new InputStreamReader(p.getInputStream()));

		String s = null;
		String asn = null;

		StringBuffer buf = new StringBuffer();
		// All output is read to the end before waitFor so the process cannot block on a full pipe;
		// if several lines start with "ASN=", the last one wins.
		while ((s = stdOutput.readLine()) != null)
		{
			buf.append(s);
			buf.append("\n");
			if(s.startsWith("ASN="))
				asn = s.substring(4).trim();
		}
		stdOutput.close();
		p.waitFor();


		// Without an "ASN=" line the exit code and the full captured output are logged before
		// throwing.
		if(asn == null)
		{
			s = "Failed to read ASN data from file: " + xlsFile.getName();
			Utils.ln("\n" + s + "\nError: ( " + p.exitValue() + " ) " + buf.toString());

			throw new Exception(s);
		}

		return asn;
	}

}
