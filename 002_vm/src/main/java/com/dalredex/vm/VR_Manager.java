/*
 * Rebuilds the variant rules that one PTK component owns on a top BOM line's item revision. It
 * loads the PTK's LOV list into shared static state. It then checks and deletes the old rules
 * tagged with the PTK id, along with the configuration contexts that reference them. Next it
 * gathers variant-condition strings from the BOM and saves one new rule for each ASN that both the
 * PTK and BG lists name. Each rule's option values come from computeVRD, which tests the ASN
 * against regex patterns built from the conditions and LOVs. createRule reads _ptkLOVs, so
 * createASNRules must fill that list before calling it.
 */
package com.dalredex.vm;

import com.teamcenter.rac.aif.kernel.AIFComponentContext;
import com.teamcenter.rac.aif.kernel.InterfaceAIFComponent;
import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCComponentBOMLine;
import com.teamcenter.rac.kernel.TCComponentConfigurationContext;
import com.teamcenter.rac.kernel.TCComponentItemRevision;
import com.teamcenter.rac.kernel.TCComponentVariantRule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class VR_Manager {

	/**
	 * Written by createASNRules and read by createRule; it stays empty until createASNRules has
	 * run.
	 */
	private static String[] _ptkLOVs = new String[0];

	/**
	 * Returns the first entry whose first comma-separated field, once trimmed, equals asn, still
	 * split on commas and untrimmed. For example, "A1, x=1" with asn "A1" gives ["A1"," x=1"].
	 * Returns null for a null array or when no entry matches.
	 */
	static String[] getVRDArray(final String[] vrda,final String asn) {
		if (vrda == null)
			return null;
		for (String s: vrda) {
			String[] ret = s.split(",");
			if (ret.length>0 && ret[0].trim().equals(asn)) {
				return ret;
			}
		}
		return null;
	}

	/**
	 * Read once, when the class loads; it defaults to "n".
	 */
	private static boolean verbose = "y".equalsIgnoreCase(Utils._P("Verbose","n"));
	private static void createRule(final TCComponentBOMLine topBL,String rule_name,String rule_desc,Map<TCComponentItemRevision,String> vcs) throws Exception
	{
		// Works on a copy of the window's current rule, so the window's own rule is left
		// untouched; the finally block destroys the copy even when saving fails.
		TCComponentVariantRule vr = topBL.window().askVariantRule().copy();
		try {
		vr.clearOptionValues();
		for (TCComponentItemRevision assocRev: vcs.keySet()) {
			if (verbose) Utils.ln("createRule","\n{"+DM.getDispString(assocRev)+"} Set VariantOption values:");
			String sVC = vcs.get(assocRev);
			if (verbose) Utils.ln("createRule","  VC string: "+sVC);
			// The rule name is used as the ASN that computeVRD tests against the patterns.
			String sVRD = computeVRD(rule_name,sVC,_ptkLOVs);
			if (verbose) Utils.ln("createRule","  Calculated VRD string: "+sVRD);
			// computeVRD puts the ASN first and then name=0/1 entries; only elements containing
			// '=' set an option.
			String[] vrd = sVRD.split(",");
			for (int idx=0;idx<vrd.length;idx++) {
				if (vrd[idx].indexOf('=')>=0) {
					String[] pair = vrd[idx].split("=");
					// The option name is the condition name with the "_$VLC$_" prefix, and it must
					// belong to an item with the same item_id as this revision.
					String oName = "_$VLC$_"+pair[0].trim(),oValue=pair[1].trim();
					TCComponentVariantRule.OptionAndRev match = null;
					String iid = assocRev.getProperty("item_id");
					// All options are scanned for every entry, and the first match wins; if none
					// matches, the whole rule fails.
					for (TCComponentVariantRule.OptionAndRev optionAndRev:vr.askOptions()) {
						if (optionAndRev.option.getItemID().equals(iid)
								&& optionAndRev.option.askName().equals(oName)) {
							match = optionAndRev;
							break;
						}
					}
					if (match == null)
						throw new Exception("Missing expected VariantOption: '"+iid+"::"+oName+"'");
					if (verbose) Utils.ln("createRule","  VO: "+match.option.getItemID()+"::"+match.option.askName()+" = "+oValue);
					vr.setOptionValue(match.option,oValue);
				}
			}
		}
		// Attaching the rule through VR_RelType with the tagged description is what lets
		// getRulesByPattern find it on the next run.
		vr.saveNewRule(rule_name,rule_desc,null,topBL.getItemRevision(),Utils.P("VR_RelType"));
		} finally {
		vr.destroy();
		}
	}

	/**
	 * Walks the BOM depth-first. ignoreIRs makes sure each revision is read only once, even if it
	 * appears under several lines. When oneLevelOnly is true, only the given line is read and no
	 * children are visited.
	 */
	static Map<TCComponentItemRevision,String> collectVCs(TCComponentBOMLine bl,TCComponent ptk,boolean oneLevelOnly,Map<TCComponentItemRevision,String> collectedVCs,Vector<TCComponentItemRevision> ignoreIRs) throws Exception {
		TCComponentItemRevision ir = bl.getItemRevision();
		if (ignoreIRs.contains(ir)) return collectedVCs;
		ignoreIRs.add(ir);
		// The size test is true at 7, 15, 23, and so on, so one progress dot is printed for every
		// eight new revisions.
		if ((ignoreIRs.size() & 7) == 7) Utils.l(".");
		// In the string value, the Java literal "\\\\" is two backslash characters placed between
		// the PTK item id and the revision item id.
		String vcs = DM.getFormPropertyValue(ir,Utils.P("VC_RelType"),"VC:"+ptk.getProperty("item_id")+"\\\\"+ir.getProperty("item_id"),Utils.P("VC_FldName"),false,false,null);
		if (vcs != null) {
			// A condition counts only when the revision relates to this PTK; otherwise the run
			// either aborts or warns and skips, depending on the property.
			if (DM.getAllRelatedPTKComponents(ir).contains(ptk))
				collectedVCs.put(ir,vcs);
			else {
				String msg = "Found 150% Item without PTK reference :  "+DM.getDispString(ir);
				if ("y".equalsIgnoreCase(Utils._P("RenewVR.AbortOnMissingPTKRef","n")))
					throw new Exception(msg);
				Utils.ln("\n+++ WARNING : "+msg+"  -- [SKIPPED]\n");
			}
		}
		if (!oneLevelOnly)
			for (AIFComponentContext chc:bl.getChildren())
				collectVCs((TCComponentBOMLine) chc.getComponent(),ptk,oneLevelOnly,collectedVCs,ignoreIRs);
		return collectedVCs;
	}

	static Vector<TCComponent> getRulesByPattern(TCComponent parent,String pattern) throws Exception {
		Vector<TCComponent> rules = new Vector<TCComponent>();
		for (TCComponent c: DM.getRelatedObjectsOfType(parent,Utils.P("VR_RelType"),null)) {
			// "*" returns every VariantRule. Otherwise a rule matches on an exact object_string,
			// or when its description contains the pattern followed by '|' or the end of the text.
			// For example, "|PTK=P1" matches "001|PTK=P1|ASN=X" but not "001|PTK=P12|ASN=X".
			if ("VariantRule".equals(c.getType()) && ("*".equals(pattern) || c.getProperty("object_string").equals(pattern) || c.getProperty("object_desc").matches(".*"+Pattern.quote(pattern)+"(\\|.*|$)")))
				rules.add(c);
		}
		return rules;		
	}

	static String[] getLOVs(TCComponent ptkItem,boolean rawData,boolean noLog) throws Exception {
		String relName = Utils.P("LOV_RelType"),
				   fldName = Utils.P("LOV_FieldName");
		TCComponent form = DM.getFirstChildComponent(ptkItem,relName,"*");
		if (form == null)
			throw new Exception("PTK LOVs not found ...");
		int index = 0;
		Vector<String> vs = new Vector<String>();
		// Reads the fields fldName_1, fldName_2, and so on, stopping at the first empty field or
		// after index 99.
		while (++index<100) {
			String fld = DM.getDispString(form,fldName+"_"+index,"");
			if (fld.length() == 0) break;
			// Keeps the text before the first space-plus-quote and removes all spaces, so 'A, B
			// "note"' becomes "A,B".
			if (!rawData) fld = fld.split(" \"")[0].replace(" ", "");
			if (!noLog) Utils.ln("[ LOG ] "+fldName+"_"+index+"="+fld);
			vs.add(fld);
		}
		return vs.toArray(new String[vs.size()]);
	}

	static void createASNRules(final TCComponentBOMLine topBL,final TCComponent ptk,boolean singleLevelOnly) throws Exception {
		TCComponentItemRevision topIR = topBL.getItemRevision();
		_ptkLOVs = getLOVs(ptk,false,false);
		if (_ptkLOVs.length==0)
			throw new Exception ("PTK LOVs list is empty ...");
		// Keeps the text after the first '=' of the PTK ASN string.
		String ptk_asns = DM.getPTKASN(ptk).split("=",2)[1].trim();
		String bg_asns = DM.getFormPropertyValue(
						topIR,
						Utils.P("ASN_RelType"),
						Utils.P("ASN_FormType"),
						Utils.P("ASN_FldName"),
						false,
						false,
						null);
		Utils.ln("Start refreshing Variant Rules ...");
		Utils.ln("\nIR:       "+DM.getDispString(topIR));
		Utils.ln("PTK:      "+ptk.getProperty("item_id"));
		Utils.ln("PTK_ASN:  "+ptk_asns);
		if (bg_asns != null)
			Utils.ln("BG_ASN:   "+bg_asns);

		// remove old rules first
		String ptkInfo = "|PTK="+ptk.getProperty("item_id");
		Vector<TCComponent> rules = getRulesByPattern(topIR,ptkInfo);
		Utils.ln("\nFound "+rules.size()+" old PTK rule(s) ["+ptkInfo+"]");

		if (rules.size()>0) {

			Utils.ln("\nRemove old rule(s)");
			Utils.l("\nCheck accessibility ... ");
			boolean acc_den_fired = false;

			// check write access
			for (TCComponent c:rules) {
				String acc = c.getProperty("protection");
				if (!acc.startsWith("RWD")) {
					acc_den_fired = true;
					Utils.l("\n  - "+c.getProperty("object_string")+" : Access denied!  {"+acc.substring(0,4)+"}");
				}
			}

			if (acc_den_fired)
				throw new Exception("One or more rules can not be deleted -> Access denied!");

			// delete rules
			Utils.ln("OK!");
			Utils.ln("\nRemoving rules ...\n");
			for (TCComponent c:rules) {
				Utils.ln("  [X]  "+c.getProperty("object_string")+" [ "+c.getProperty("object_desc")+" ]");
				// destroy referencing ConfigurationContext first
				for (AIFComponentContext cchc:c.whereReferenced()) {
					InterfaceAIFComponent ccObj = cchc.getComponent();
					if (ccObj instanceof TCComponentConfigurationContext) {
						Utils.ln("    - destroy referencing ConfigurationContext [ "+c.getUid()+" ] ...");
						// delete objects referencing the context first
						for (AIFComponentContext vehc:((TCComponent)ccObj).whereReferenced()) {
							((TCComponent)vehc.getComponent()).delete();
						}
						((TCComponentConfigurationContext)ccObj).delete();
					}
				}
				// finally remove the rule from the top IR and destroy it
				c.removeAndDestroy(Utils.P("VR_RelType"),topIR);
 			}
			Utils.ln("\nOld rules removed successfully!");
		}

		rules = getRulesByPattern(topIR,ptkInfo);
		Utils.ln("\nItem is now containing "+rules.size()+" PTK rule(s):");

		// collect variant conditions
		Utils.l("\nCollecting VC data , please wait .");
		Map<TCComponentItemRevision,String> vcs = collectVCs(topBL,ptk,singleLevelOnly,new HashMap<TCComponentItemRevision,String>(),new Vector<TCComponentItemRevision>());
		Utils.ln(". found "+vcs.size()+" VC object(s)");

		// Each list is split on '|' when it contains one, otherwise on commas.
		if (vcs.size()>0 && ptk_asns.length()>0) {

			// split ptk list
			String[] arr = ptk_asns.split(ptk_asns.indexOf('|')<0 ? "," : "\\|");
			for (int i=0;i<arr.length;i++)
				arr[i] = arr[i].trim();
			List<String> lPtkAsns = Arrays.asList(arr);

			// split BG list
			if (bg_asns != null)
				arr = bg_asns.split(bg_asns.indexOf('|')<0 ? "," : "\\|");

			Utils.ln("\nCreating new rules ("+arr.length+") ...");
			int cnt = 0;
			for (String asn:arr) {
				asn =asn.trim();
				if (!lPtkAsns.contains(asn)) {
					Utils.ln("[Warning] BG_ASN '"+asn+"' not found in the list of PTK ASNs -> ignore ...");
					continue;
				}
				Utils.l("  "+(++cnt)+". "+asn+" ... ");
				// This produces descriptions such as "001|PTK=P1|ASN=X". The counter counts only
				// rules that were created, and the PTK tag is what the removal step searches for.
				String
					vrDescr =
						String.format("%03d",cnt)+ptkInfo+"|ASN="+asn;
				createRule(topBL,asn,vrDescr,vcs);
				Utils.ln("done!");
			}
			topIR.refresh();
		}
		// final report
		rules = getRulesByPattern(topIR,ptkInfo);
		Utils.ln(
			Utils.reportList(
				rules,
				"\nItem is now containing "+rules.size()+" PTK rule(s):",
				"object_desc"));
		Utils.ln("\nDone!");
	}

	/**
	 * Runs computeVRD on a fixed sample so the result can be checked by hand.
	 */
	static String test() throws Exception {
		String[] lov = new String[]{"V","P","F","4,5","3",".","50,65,80,100,125,150","F","16,25,24,35,45,70,90,110,135,160,200","$,F"};
		return computeVRD("VPF43.150F160F", "20_7173100038=:::::::::!F",lov);
	}

	/**
	 * sCompMtxDefs holds "name=matrix" entries separated by '|'. Each matrix has alternatives
	 * separated by '°', and each alternative has ':'-separated positions that line up with aLOV. A
	 * position that is empty or missing falls back to its LOV entry. For example, with aLOV
	 * {"A,B","1,2"}, "o=B:" builds ((B)(1|2)), so ASN "B2" gives o=1 and "A2" gives o=0.
	 */
	static String computeVRD(String sASN,String sCompMtxDefs,String[] aLOV) throws Exception {
		String ret = sASN;
		for (String sCompMtxDef: sCompMtxDefs.split("\\|")) {
			String pattern = "";
			String[] aCompMtx = sCompMtxDef.split("=");
			for (String mtxDef: (aCompMtx.length>1 ? aCompMtx[1] : "").split("°")) {
				if (pattern != "")
					pattern += "|";
				String[] aMtx = mtxDef.split(":");
				for (int j=0;j<aLOV.length;j++) {
					String patt_elem = (j<aMtx.length && aMtx[j].length()>0 ? aMtx[j] : aLOV[j]);
					// "!x" adds a negative lookahead for x at this position, and the position then
					// accepts any value from that position's LOV; every '!' is removed from x.
					if (patt_elem.startsWith("!")) {
						// negative lookahead for the given element, then match any LOV value
						pattern += "(?!"+patt_elem.replace("!","")+")";
						patt_elem = aLOV[j];
					}
					pattern += "("+patt_elem+")";
				}
			}
			// Spaces are dropped, commas become alternatives, and dots are escaped so they match
			// only a literal dot. matches requires the whole ASN to fit the pattern.
			pattern = "("+pattern.replace(" ", "").replace(",", "|").replace(".", "\\.")+")";
			ret += ","+aCompMtx[0]+"="+(sASN.matches(pattern) ? 1 : 0);
		}
		return ret;
	}

}
