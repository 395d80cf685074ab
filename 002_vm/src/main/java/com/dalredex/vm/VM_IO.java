/*
 * Writes a bracket-sectioned text data file that describes a BOM tree for one PTK component, and
 * separately exports a BOM tree as semicolon-separated CSV. writeDataFile writes session,
 * configuration and PTK sections, then turns the TreeExpandLevel setting into the static
 * mTreeExpandLvl and mBLSet. writeBOMStr reads those two fields while it recurses, so it relies on
 * writeDataFile having set them first. The item revisions that writeBOMStr collects are then used
 * to write the [VC] section. Export2CSV recurses over BOM children and hands each child its
 * parent's configuration data.
 */
package com.dalredex.vm;

import com.teamcenter.rac.aif.kernel.AIFComponentContext;
import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCComponentBOMLine;
import com.teamcenter.rac.kernel.TCSession;
import com.teamcenter.rac.pse.common.BOMLineNode;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class VM_IO
{
	/**
	 * Shared with writeBOMStr as the depth limit: a value of 0 or more caps the depth, -1 follows
	 * the PSE expansion state, -2 keeps to PTK-relevant lines, and any other negative value
	 * expands everything.
	 */
	private static int mTreeExpandLvl = -1;
	private static final String lf = System.getProperty( "line.separator" );
	/**
	 * Null unless the mode is -2; in that mode it holds the lines whose children writeBOMStr may
	 * descend into.
	 */
	private static ArrayList< TCComponentBOMLine > mBLSet;
	
	static void writeDataFile( String fPath, BOMLineNode boml, TCComponent ptk, String coStr, String info, String usr ) throws Exception
	{
		TCComponentBOMLine topBL = boml.getBOMLine();
		TCSession ses = topBL.getSession();

		// Each required setting must resolve to non-null, otherwise the method throws before the
		// output file is opened.
		String appl = Utils.P( "application", System.getenv( "DALREDEX_VM_START_SCRIPT" ));
		if( appl == null )
			throw new Exception( "Parameter 'DALREDEX_VM_START_SCRIPT' not defined" );

		String url = Utils.P( "websrv_url", System.getenv( "DALREDEX_VM_WEB_URL" ));
		if( url == null )
			throw new Exception( "Parameter 'DALREDEX_VM_WEB_URL' not defined" );
		
		String grp = Utils.P( "group", ses.getCurrentGroup().getGroupName());
		String rle = Utils.P( "role", ses.getCurrentRole().toDisplayString());
		String revRule = topBL.window().getRevisionRule().getProperty( "object_string" );
		String ptkId = ptk.getProperty( "item_id" );
		String ptkIRId = ptk.getProperty( "item_revision_id" );
		String ptkAlias = ptk.getProperty( "object_name" );
		DM.VMCfgData vmData = DM.getVMCfgData( topBL.getItemRevision(), ptk );

		// Only write(String) is overridden: it strips CR and turns each LF into the platform
		// separator, so the "\n" used in every section becomes a native line end.
		FileWriter fw = new FileWriter( fPath )
		{
			@Override
			public void write( String s ) throws IOException
			{ 
				super.write( s.replace( "\r", "" ).replace( "\n", lf )); 
			}
		};
		
		// The finally block closes the file even when a property lookup fails part-way, which
		// leaves a partial file behind.
		try {
		fw.write( "[INFO]\n" + info + "\n[/INFO]\n" );
		fw.write( "[USR]\n" + usr + "\n[/USR]\n" );
		fw.write( "[GRP]\n" + grp + "\n[/GRP]\n" );
		fw.write( "[ROLE]\n" + rle + "\n[/ROLE]\n" );
		// The fixed "~" matches the id~revision separator used in PTK_ID and in the BOM paths.
		fw.write( "[REV_SEP]\n~\n[/REV_SEP]\n" );
		if( coStr != null )
			fw.write( "[CO]\n" + coStr + "\n[/CO]\n" );
		fw.write( "[PTK_ID]\n" + ptkId + "~" + ptkIRId + "\n[/PTK_ID]\n" );
		fw.write( "[PTK_UID]\n" + ptk.getUid() + "\n[/PTK_UID]\n" );
		fw.write( "[PTK_ALIAS]\n" + ptkAlias + "\n[/PTK_ALIAS]\n" );
		String[] lovs = VR_Manager.getLOVs( ptk, true, true );
		fw.write( "[LOV]\n" );
		for( int i = 0; i < lovs.length; i++ )
		{
			// The LOV list stops at the first empty entry, and numbering starts at 1: {"a","","c"}
			// writes only LOV:1=a.
			if( lovs[i].length() < 1 )
				break;
			fw.write( "LOV:" + (i + 1) + "=" + lovs[i] + "\n" );
		}
		fw.write( "[/LOV]\n" );
		
		fw.write( "[PTK_ASN]\n" + vmData.ptk_asns + "\n[/PTK_ASN]\n" );
		if( vmData.bg_asns != null )
			fw.write( "[BG_ASN]\n" + vmData.bg_asns + "\n[/BG_ASN]\n" );
		
		fw.write( "[VI_LIST]\n" );
		for( TCComponent relObj : vmData.vVIs )
		{
			// Each VI object gives one line made of the '|'-separated VILIST_FldName fields, each
			// followed by '|', including the last.
			for( String pn : Utils.P( "VILIST_FldName" ).split( "\\|" ))
				fw.write( DM.getDispString( relObj, pn, "" ) + "|" );
			fw.write( "\n");
		}
		fw.write( "[/VI_LIST]\n" );
		if( vmData.asn2vi != null )
			fw.write( "[ASN2VI]\n" + vmData.asn2vi + "\n[/ASN2VI]\n" );
		
		fw.write( "[REV_RULE]\n" + revRule + "\n[/REV_RULE]\n" );
		fw.write( "[STR]\n" );
		// These 13 columns match the first 13 fields of each writeBOMStr row, and four empty
		// fields follow them.
		fw.write( "I|R|Path|RA|A|Level|Pos|FullName|VC|UG Geo|Desc|Rev Name|PTK_IDX\n" );
		// Symbolic expand modes map to negative levels: ALL = -3, PTK = -2, PSE = -1
		String expLvl = Utils._P( "TreeExpandLevel", "0" );
		if( "ALL".equalsIgnoreCase( expLvl ))
			expLvl = "-3";
		else if( "PTK".equalsIgnoreCase( expLvl ))
			expLvl = "-2";
		else 	if( "PSE".equalsIgnoreCase( expLvl ))
			expLvl = "-1";
		try
		{
			// Any value that does not parse, for example "abc", falls back to -1, the PSE mode.
			mTreeExpandLvl = Integer.parseInt( expLvl );
		}
		catch( NumberFormatException e )
		{
			mTreeExpandLvl = -1;	
		}
		// Reset so that a set from an earlier run cannot limit this run; the log call in the -2
		// branch is what assigns the new set.
		mBLSet = null;
		if( mTreeExpandLvl == -2 )
			Utils.l( "Expand PTK relevant items only (" + (mBLSet = getVCRelevantNodes( ptk, topBL )).size() + ")" );
		else if( mTreeExpandLvl == -1 )
			Utils.l( "Expand using PSE expansion state");
		else if( mTreeExpandLvl < 0 )
			Utils.l( "Expand whole tree" );
		else 
			Utils.l( "Expand max. " + mTreeExpandLvl + " level(s)" );
		
		// In PSE mode the walk starts at the UI node so that only expanded nodes appear; otherwise
		// it starts from the BOM line and visits its children.
		Set< TCComponent > irs = writeBOMStr( fw, ptk, mTreeExpandLvl == -1 ? boml : topBL, "", 0, new HashSet< TCComponent >() );
		fw.write( "[/STR]\n" );

		fw.write( "[VC]\n" );
			{
				int i = 0;
				for( TCComponent irv : irs )
				{
					DM.VMCfgData vmd = DM.getVMCfgData( irv, ptk );
					if( vmd != null )
					if( vmd.mtx != null )
					fw.write( vmd.mtx + "\n" );
					// Prints a progress dot every eighth revision, at i = 7, 15, 23 and so on.
					if(( i++ & 7 ) == 7 )
						Utils.l( "." );
				}
			}
		
		fw.write( "[/VC]\n" );
		
		Utils.ln( " Done!" );
		} finally {
		fw.close();
		}
	}
	
	/**
	 * Replaces '|' with '!' so that free-text properties cannot add columns to a '|'-separated
	 * row.
	 */
	static String N( String str )
	{
		return str.replaceAll( "\\|", "!" );
	}
	
	static Set< TCComponent > writeBOMStr( Writer fw, TCComponent ptk, Object node, String path, 
		int lvl, Set< TCComponent > irs ) throws Exception
	{
		// The dot depends on the size of the de-duplicated set (7, 15, ...), so a revisited
		// revision can print the same dot again.
		if(( irs.size() & 7 ) == 7 )
			Utils.l( "." );
		BOMLineNode blNode = node instanceof BOMLineNode ? (BOMLineNode) node : null;
		TCComponentBOMLine curBL = (TCComponentBOMLine)( blNode == null ? node : blNode.getBOMLine());
		TCComponent ir = curBL.getItemRevision();
		irs.add( ir );
		// Each packed line is written as its own row before curBL, and all of them share curBL's
		// path, level, position and revision protection.
		List< TCComponentBOMLine > bls = new ArrayList< TCComponentBOMLine >( 
				Arrays.asList( curBL.getPackedLines()));
		bls.add( curBL );
		String pos = curBL.getProperty( "bl_sequence_no" );
		// Each level appends a literal double backslash plus pos_id~rev, for example
		// \\10_A~01\\20_B~02.
		path += "\\\\" + pos + "_" + curBL.getProperty( "bl_item_item_id" )
				+ "~" + curBL.getProperty( "bl_rev_item_revision_id" );
		for( TCComponentBOMLine bl : bls )
		{
			StringWriter sw = new StringWriter();
			sw.write( bl.getProperty( "bl_item_item_id" ));
			sw.write( "|" + bl.getProperty( "bl_rev_item_revision_id" ));
			sw.write( "|" + path );
			sw.write( "|" + ir.getProperty( "protection" ));
			sw.write( "|" );
			if( curBL.parent() != null )
			sw.write( curBL.parent().getItemRevision().getProperty( "protection" ));
			sw.write( "|" + lvl );
			sw.write( "|" + pos );
			sw.write( "|" + N( bl.getProperty( "bl_rev_object_string" )));
			sw.write( "|" + ("Y".equals( bl.getProperty( "bl_is_variant" )) ? "true" : "false" ));
			sw.write( "|" + bl.getProperty( "UG_GEOMETRY" ));
			sw.write( "|" + N( bl.getProperty( "bl_rev_object_desc" )));
			sw.write( "|" + N( bl.getProperty( "bl_rev_object_name" )));
			sw.write( "|" + (DM.getAllRelatedPTKComponents( ir ).contains( ptk ) ? 1 : 0 ));
			sw.write( "||||" );
			// CR and LF inside any value become '/', which keeps each BOM line on one row.
			fw.write( sw.toString().replaceAll( "(\\r|\\n)", "/" ) + "\n" );
		}
		Vector< Object > children = new Vector< Object >();
		// A plain BOM line contributes all of its children; a UI node contributes children only
		// while it is expanded, in display order.
		if( blNode == null )
			for(AIFComponentContext c : curBL.getChildren() )
				children.add( c.getComponent());
		else if( blNode.isNodeExpanded() )
			for( int i = 0; i < blNode.getChildCount(); i++ )
				children.add( blNode.getChildAt( i ));
		// With a limit of 2, levels 0 to 2 are written but nothing below them; in PTK mode a line
		// whose parent is not in mBLSet is written, but its children are not.
		if( mTreeExpandLvl - lvl == 0 || 
				( mBLSet != null && curBL.parent() != null && !mBLSet.contains( curBL.parent())))
			return irs;
		for( Object c : children )
			writeBOMStr( fw, ptk, c, path, lvl + 1, irs );
		return irs;
	}
	
	/**
	 * Level 0 writes the header and the PTK row; every row starts with "\n", so the output has no
	 * trailing line break.
	 */
	public static Writer Export2CSV( Writer fw, TCComponent ptkIR, TCComponentBOMLine curBL, DM.VMCfgData vmData, int lvl ) throws Exception
	{
		if( lvl == 0 )
		{
			fw.write( "HEADER;P-ID;Level;Pos;I-ID;R-ID;R-Name;Qty;MTX" );
			fw.write( "\nPTK;;-1;;" + ptkIR.getProperty( "item_id" ));
			fw.write( ";" + ptkIR.getProperty( "item_revision_id" ) + ";" + ptkIR.getProperty( "object_name" ));
			String[] lovs = VR_Manager.getLOVs( ptkIR, true, true );
			fw.write( ";;" );
			for( int i = 0; i < lovs.length; i++ )
			{
				if( i > 0 )
					fw.write( ':' );
				fw.write( lovs[i] );
			}
		}
		Utils.l( "." );
		String pid = lvl > 0 ? curBL.parent().getProperty( "bl_item_item_id" ) : "";
		String pos = curBL.getProperty( "bl_sequence_no" );
		String iid = curBL.getProperty( "bl_item_item_id" );
		fw.write( (lvl == 0 ? "\nBG;" : "\nBL;" ) + pid + ";" + lvl + ";" + pos + ";" + iid );
		fw.write( ";" + curBL.getProperty( "bl_rev_item_revision_id" ));
		fw.write( ";" + curBL.getProperty( "bl_rev_object_name" ));
		// The quantity counts the packed lines plus curBL itself.
		fw.write( ";" + (curBL.getPackedLines().length + 1));
		if(( vmData != null ) && ( vmData.mtx != null ))
		{
			fw.write( ";" );
			pos += "_" + iid + "=";
			// The part of mtx after the first '=' is split on '|', and the entry starting with
			// pos_iid= supplies the value: for "X=10_A=foo|20_B=bar", pos 20 and item B give
			// "bar".
			for( String s : vmData.mtx.split( "=", 2 )[1].split( "\\|" ))
				if( s.startsWith( pos ))
				{
					// Each degree sign in the value is written as " // ".
					fw.write( s.substring( pos.length()).replaceAll( "\u00b0", " // " ));
					break;
				}
		}
		// Children are given this line's configuration, so each child row reads its own entry from
		// its parent's matrix.
		vmData = DM.getVMCfgData( curBL.getItemRevision(), ptkIR );
		AIFComponentContext[] cc = curBL.getChildren();
		for( int i = 0; i < cc.length; i++ )
			Export2CSV( fw, ptkIR, (TCComponentBOMLine) cc[i].getComponent(), vmData, lvl + 1 );
		return fw;
	}
	/**
	 * Collects every line breadth-first, keeps those whose revision relates to ptk, then appends
	 * the parents of the kept lines; because the loop runs over the growing list, ancestors up to
	 * the root are added too, and some may appear more than once.
	 */
	private static ArrayList< TCComponentBOMLine > getVCRelevantNodes( TCComponent ptk, TCComponentBOMLine bln ) throws Exception
	{
		ArrayList< TCComponentBOMLine > al = new ArrayList< TCComponentBOMLine >();
		al.add( bln );
		for( int i = 0; i < al.size(); i++ )
		for( AIFComponentContext c : al.get( i ).getChildren())
			al.add(( TCComponentBOMLine )( c.getComponent()));
		int i = al.size();
		// The loop walks backwards so that removing an element does not shift indices still to be
		// checked.
		while( i --> 0 )
			if( !DM.getAllRelatedPTKComponents( al.get( i ).getItemRevision()).contains( ptk ))
				al.remove( i );
		for( int j = 0; j < al.size(); j++ )
		{
			TCComponentBOMLine p = al.get( j ).parent();
			if( p != null )
				al.add( p );
		}
		return al;
	}
}
