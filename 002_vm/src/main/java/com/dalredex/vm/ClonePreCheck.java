/*
 * Scans the BOM below a start line breadth-first and, for each item revision related to the given
 * PTK, checks its ASNs, its ASN2VI mapping and its referenced VIs for consistency. Findings become
 * "id;code;message;params" records and bits in a returned mask. The constructor loads config.ini
 * and then config_cust.ini from the start script's directory, so later keys override earlier ones;
 * these supply the message templates report uses. report writes every record to a CSV in TEMP and
 * prints the non-info ones with a summary.
 */
package com.dalredex.vm;

import com.teamcenter.rac.aif.kernel.AIFComponentContext;
import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCComponentBOMLine;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ClonePreCheck {
	
	/**
	 * Shifted left as each flag below initialises, giving 1, 2, 4, 8, 16, 32 in declaration order;
	 * reordering the fields changes the values and the "W-"/"E-" codes built from them.
	 */
	private static long _f = 1;
	
	public static final long C_UNK_BG_ASN = _f;
	public static final long C_MISSING_ASN2VI = _f <<= 1;
	public static final long C_UNK_ASN = _f <<= 1;
	public static final long C_UNK_VI = _f <<= 1;
	public static final long C_MISS_VI = _f <<= 1;
	public static final long C_UNUSED_VI = _f <<= 1;
	
    /**
     * Any failure, such as a missing config_cust.ini, is only logged; keys loaded before it stay.
     * mProps is initialised before this body runs despite being declared below.
     */
    public ClonePreCheck() {
    	//load plugin property file
		try
		{
			File vmDir = new File(Utils.DALREDEX_VM_START_SCRIPT).getParentFile();
			
			Utils.ln("Try to load properties from: " + vmDir + "/" + "config.ini");
			FileReader fr = new FileReader(vmDir + "/" + "config.ini");
			mProps.load(fr);
			fr.close();
			
			Utils.ln("Try to load properties from: " + vmDir + "/" + "config_cust.ini");
			fr = new FileReader(vmDir + "/" + "config_cust.ini");
			mProps.load(fr);
			fr.close();
		} catch (Exception e)
		{
			Utils.ln("" + e.getClass().getSimpleName() + " - " + e.getMessage());
		}
    }
	
	Properties mProps = new Properties();
	
	/**
	 * Records are expected to have at least two ';' fields. Codes starting "I-" are written to the
	 * file but neither printed nor counted; an "E-" code marks the run failed.
	 */
	private void report(long rc, ArrayList<String> logCSV, TCComponent ptk) throws Exception{
		File f = new File(System.getenv("TEMP") + "\\varman_clone_precheck.csv");
		
		Utils.ln("\n\nLOG-File: " + f);
				
		
		Utils.ln("\n===== SUMMARY =====\n");
		
		Utils.ln("  RC: " + rc);
		
		Utils.ln("  " + DM.getPTKASN(ptk));
		
		FileWriter fw = new FileWriter(f);
		
		String lastId = "";
		int numErrItems = 0;
		int numWngs = 0;
		boolean hasErrors = false;
		
		try {
		for(String l : logCSV)
		{
			fw.write(l + "\n");
			
			
			String ln[] = l.split(";");
			
			//{ id; code; msg; ... [params] }
			
			if(ln[1].startsWith("I-"))
				continue;
			hasErrors |= ln[1].startsWith("E-");

			
			numWngs++;
			// Records of one item are contiguous, so a change of id counts one more affected
			// assembly.
			if(!lastId.equals(ln[0]))
			{
				lastId = ln[0];
				Utils.ln("");
				numErrItems++;
			}
			
			// The template key is the code, e.g. "ClonePreCheck.Msg.E-8"; without one the raw
			// record with " : " separators is printed. The template gets the fields as format
			// arguments, and "/~...~/" segments are then cut out.
			l = mProps.getProperty("ClonePreCheck.Msg." + ln[1], l.replace(";", " : "));
			l = String.format(l, (Object[]) ln);
			l = l.replaceAll("/~[^~]*~/", "");
			Utils.ln("  " + l);
		}
		} finally {
		fw.close();
		}
		
		Utils.ln("");
		if(numWngs == 0)
			Utils.ln("Everything OK!");
		else
		{
			Utils.l(hasErrors ? "Failed" : "OK");
			Utils.ln(" with (" + numWngs + ") Warning(s) at (" + numErrItems + ") Assembly(-ies)");
		}

		
		Utils.ln("\nDone!");
	}
	
	
	/**
	 * Execute consistency check ( ASN & ASN2VI ) in hierarchy below the given start BOMLine 
	 * 
	 * @param ptk	- the root PTK component
	 * @param topBL	- the top BOMLine for scan below
	 * @return	- the bitmask with warning levels
	 * 
	 * @throws Exception
	 */
	public long checkASN2VI(TCComponent ptk, TCComponentBOMLine topBL) throws Exception
	{
		ArrayList<String> logCSV = new ArrayList<String>();
		long errLevel = 0;
		ArrayList<TCComponent> processedIrs = new ArrayList<TCComponent>();
		
		ArrayList<TCComponentBOMLine> bls = new ArrayList<TCComponentBOMLine>();
		bls.add(topBL);
		// bls grows while it is iterated, giving a breadth-first walk. A revision already seen is
		// skipped before its children are queued, so a shared subassembly is scanned once.
		for(int i = 0; i < bls.size(); i++)
		{
			TCComponentBOMLine curBL = bls.get(i);
			
			//don't process parts which were already precessed
			TCComponent ir = curBL.getItemRevision();
			if(processedIrs.contains(ir))
				continue;
			
			processedIrs.add(ir);

			
			/*
			 * If this is our part process it
			 */
			if(DM.getAllRelatedPTKComponents(ir).contains(ptk))
			{
				DM.VMCfgData vmData = DM.getVMCfgData(curBL.getItemRevision(), ptk);
				Utils.ln("\n" + "150% BG: " + vmData.irId + " ...");

				logCSV.add(vmData.irId + ";I-1;VM Item (150% BG)");
				
				String s_ptk_asns[] = vmData.ptk_asns.split("=", 2);
				List<String> ptkASNs = Arrays.asList(s_ptk_asns[1].split("\\|"));
				// Defaults to the PTK ASNs; if bg_asns lacks an '=' value the exception is
				// swallowed and this default stays.
				ArrayList<String> bgASNs = new ArrayList<String>(ptkASNs);
				try
				{
					//check that ASNs on BG are exist in PTK
					String[] ar = vmData.bg_asns.split("=");
					bgASNs = new ArrayList<String>(Arrays.asList(ar[1].split("\\|")));

					logCSV.add(vmData.irId + ";I-2;" + "BG ASN(s);" + bgASNs);
				}catch (Exception e) {}
				
				ArrayList<String> al = new ArrayList<String>(bgASNs);
				al.removeAll(ptkASNs);
				if(al.size() > 0)
				{
					errLevel |= C_UNK_BG_ASN;
					logCSV.add(vmData.irId + ";W-" + C_UNK_BG_ASN + ";Unknown BG ASN(s);" + al);
				}
				
				
				//check ASN2VI 
				ArrayList<String> refVIs = new ArrayList<String>();
				
				for(TCComponent c : vmData.vVIs)
				refVIs.add(c.getProperty("item_id") + "~" +  c.getProperty("item_revision_id"));

				logCSV.add(vmData.irId + ";I-3;" + "Referenced VI(s) [" + refVIs.size() + "];" + refVIs);
				
				if(vmData.asn2vi == null)
				{
					errLevel |= C_MISSING_ASN2VI;
					logCSV.add(vmData.irId + ";E-" + C_MISSING_ASN2VI + ";Missing ASN2VI");
				}
				else
				{
					String[] ar;
					
					//keep only BG ASNs which are known to the PTK
					bgASNs.retainAll(ptkASNs);
					
					// an empty field gives no entries
					List<String> asn2vis = new ArrayList<String>(Arrays.asList(vmData.asn2vi.split("=", 2)[1].split("\\|")));
					asn2vis.remove("");
					logCSV.add(vmData.irId + ";I-4;" + "ASN2VI [" + asn2vis.size() + "];" + vmData.asn2vi);
					
					al = new ArrayList<String>(refVIs);
					
					
					for(String v : asn2vis)
					{
						ar = v.split(":", 2);
						
						// Each mapped ASN consumes one BG ASN, so an ASN mapped twice or not on
						// the BG gives E-4. Example: BG [A,B], VIs [V1~1,V2~1], mapping
						// "A:V1~1|C:V3~1" gives E-4 for C, E-8 for V3~1, E-16 for B and W-32 for
						// V2~1, a mask of 60.
						if(!bgASNs.remove(ar[0]))
						{
							errLevel |= C_UNK_ASN;
							logCSV.add(vmData.irId + ";E-" + C_UNK_ASN + ";Unknown ASN or not unique ASN2VI;" + v);
						}
						
						refVIs.remove(ar[1]);
						
						// al keeps the full VI list, so a VI mapped by several ASNs is still known
						// after refVIs lost it.
						if(!al.contains(ar[1]))
						{
							errLevel |= C_UNK_VI;
							logCSV.add(vmData.irId + ";E-" + C_UNK_VI + ";Unknown VI;" + v);
						}
					}
					
					if(bgASNs.size() > 0)
					{
						errLevel |= C_MISS_VI;
						logCSV.add(vmData.irId + ";E-" + C_MISS_VI + ";Missing VI relation for ASN(s)[" + bgASNs.size() + "];" + bgASNs);
					}
					
					if(refVIs.size() > 0)
					{
						errLevel |= C_UNUSED_VI;
						logCSV.add(vmData.irId + ";W-" + C_UNUSED_VI + ";Unused VI(s)[" + refVIs.size() + "];" + refVIs);
					}
				}
			}
			Utils.l(".");
			

			//add all sub-elements of current assembly for further processing
			for(AIFComponentContext c : curBL.getChildren())
			{
				bls.add((TCComponentBOMLine)c.getComponent());
			}
		}
		
		
		// The summary and CSV are produced once, after the whole structure is scanned.
		report(errLevel, logCSV, ptk);
		
		
		return errLevel;
	}
}
