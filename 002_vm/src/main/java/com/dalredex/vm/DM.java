/*
 * Static helpers over Teamcenter components for the Variant Manager commands: reading displayable
 * property values, following reference properties to related objects, reading form fields,
 * deleting objects along with the relations pointing at them, and gathering per-revision
 * configuration into VMCfgData. Form reads run getFormPropertyValue → getFirstChildComponent →
 * getRelatedObjectsOfType → getDispString, with relation, form and field names looked up through
 * Utils.P.
 */
package com.dalredex.vm;

import com.teamcenter.rac.kernel.TCComponent;
import com.teamcenter.rac.kernel.TCProperty;
import com.teamcenter.services.rac.core.DataManagementService;
import com.teamcenter.services.rac.core._2006_03.DataManagement.Relationship;
import com.teamcenter.services.rac.core._2007_01.DataManagement;

import java.util.ArrayList;
import java.util.Vector;

public class DM {

	final private static String ERR_PropEmpty = "[ERR_PropEmpty] Property '%s' is empty";

	static String getDispString( TCComponent obj ) throws Exception {
		return getDispString( obj, "object_string", "" );
	}

	/**
	 * Yields defVal both when the object lacks the property and when its displayable value is
	 * null, so a caller passing null as defVal can still get null.
	 */
	static String getDispString( TCComponent obj, String propName, String defVal ) throws Exception {
		String ret = null;
		if ( obj.isValidPropertyName( propName ) )
			ret = obj.getTCProperty( propName ).getDisplayableValue();

		return ( ret != null ? ret : defVal );
	}

	/**
	 * A null or empty array returns before any service call; the first object's session serves the
	 * whole batch.
	 */
	static void deleteObjects( TCComponent[] objects ) throws Exception {
		if ( objects == null || objects.length < 1 )
			return;

		DataManagementService svc = DataManagementService.getService( objects[0].getSession() );

		DataManagement.WhereReferencedResponse resp = svc.whereReferenced( objects, 1 );
		Utils.chkServiceData( resp.serviceData );
		DataManagement.WhereReferencedOutput[] wro = resp.output;
		Vector<Relationship> v = new Vector<>();
		for ( int i = 0; i < wro.length; i++ )
			for ( int j = 0; j < wro[i].info.length; j++ ) {
				Relationship r = new Relationship();
				r.primaryObject = wro[i].info[j].referencer;
				r.relationType = wro[i].info[j].relation;
				r.secondaryObject = wro[i].inputObject;
				v.add( r );
			}

		// Referencing relations go first, so none of the level-1 relations found above still point
		// at the objects when they are deleted; the call is skipped when there are none.
		if ( v.size() > 0 )
			Utils.chkServiceData( svc.deleteRelations( v.toArray( new Relationship[v.size()] ) ) );

		Utils.chkServiceData( svc.deleteObjects( objects ) );
	}

	/**
	 * Keeps each component of the reference property whose type equals ofType, or all when ofType
	 * is null; a null property gives an empty vector. Property names are printed to standard
	 * output on every call.
	 */
	static Vector<TCComponent> getRelatedObjectsOfType( TCComponent owner, String relType, String ofType )
			throws Exception {
		Vector<TCComponent> ret = new Vector<>();

		String[] pns = owner.getPropertyNames();
		System.out.println( "PROPS:" );
		for ( String n : pns )
			System.out.println( n );

		TCProperty p = owner.getTCProperty( relType );
		if ( p != null )
			for ( TCComponent c : p.getReferenceValueArray() )
				if ( ofType == null || ofType.equals( c.getType() ) )
					ret.add( c );

		return ret;
	}

	static TCComponent getFirstChildComponent( TCComponent parent, String relType, String compName ) throws Exception {
		for ( TCComponent c : getRelatedObjectsOfType( parent, relType, null ) ) {
			String objName = getDispString( c, "object_name", "" );
			// First match in property order wins: "*" takes any child, otherwise object_name or
			// type name must equal compName.
			if ( "*".equals( compName ) || objName.equals( compName ) || c.getType().equals( compName ) )
				return c;
		}

		return null;
	}

	public static String getPTKASN( TCComponent ptkItem ) throws Exception {
		return "ASN="
				+ getFormPropertyValue( ptkItem, Utils.P( "ASN_RelType" ), Utils.P( "ASN_FormType" ),
				Utils.P( "ASN_FldName" ), false, false, "" );
	}

	/**
	 * Reads each '|'-separated field and joins the values with '|': propName "A|B" with values x
	 * and y gives "x|y", or "F=x|y" with fqn and formName F. With no form, mandatory throws,
	 * otherwise defVal is returned.
	 */
	static String getFormPropertyValue( TCComponent parent, String relType, String formName, String propName,
			boolean mandatory, boolean fqn, String defVal ) throws Exception {
		TCComponent form = getFirstChildComponent( parent, relType, formName );
		if ( form != null ) {
			form.refresh();
			String ret = "";
			for ( String pn : propName.split( "\\|" ) )
				ret += "|" + getDispString( form, pn, "" );
			ret = ret.substring( 1 );
			if ( fqn )
				ret = formName + "=" + ret;
			return ret;
		}

		if ( mandatory )
			throw new Exception( "{ " + getDispString( parent, "object_name", "???" )
					+ " } Can not get form property value " + relType + '/' + formName + '.' + propName );

		return defVal;
	}

	public static class VMCfgData {
		public TCComponent ir;
		public TCComponent ptk;
		public String ptkId;
		public String irId;
		public String ptk_asns;
		public String bg_asns;
		public String asn2vi;
		public String mtx;

		public Vector<TCComponent> vVIs;
	}

	/**
	 * Returns null unless ptkIR is among the revision's PTK references. For PTK id P1 the forms
	 * looked for are "ASN:P1" and "ASN2VI:P1"; with fqn set each value is prefixed by that name,
	 * and a missing form leaves the field null.
	 */
	public static VMCfgData getVMCfgData( TCComponent ir, TCComponent ptkIR ) throws Exception {
		if( ! getAllRelatedPTKComponents(ir).contains( ptkIR ) )
			return null;
		
		VMCfgData ret = new VMCfgData();

		ret.ir = ir;
		ret.ptk = ptkIR;
		ret.irId = ir.getProperty( "item_id" );
		ret.ptkId = ptkIR.getProperty( "item_id" );

		// TK
		ret.ptk_asns = getPTKASN( ptkIR );

		ret.bg_asns = getFormPropertyValue( ir, Utils.P("ASN_RelType"), "ASN:" + ret.ptkId, Utils.P("ASN_FldName"),
				false,
				true, null );

		ret.asn2vi = getFormPropertyValue( ir, Utils.P("ASN2VI_RelType"), "ASN2VI:" + ret.ptkId,
				Utils.P("ASN2VI_FldName"),
				false, true, null );

		// The Java literal puts two backslash characters between the PTK and revision item ids.
		ret.mtx = getFormPropertyValue( ir, Utils.P("VC_RelType"), "VC:" + ret.ptkId + "\\\\" + ret.irId,
				Utils.P("VC_FldName"), false, true,
				null );

		ret.vVIs = getRelatedObjectsOfType( ir, Utils.P("VILIST_RelType"), null );

		return ret;
	}

    /**
     * The relation property must exist, or an exception is thrown; a null reference array gives an
     * empty list.
     */
    static <T extends TCComponent> ArrayList<T> getAllRelatedPTKComponents(
            TCComponent ir) throws Exception {

        String ptkRelName = Utils.P("PTK_RelationName"),
        		ptkTypeName = Utils.P("PTK_TypeName");
        		
        TCProperty ptkRel = ir.getTCProperty(ptkRelName);
        if (ptkRel == null) {
            throw new Exception(String.format(Utils.getFmtMsg(ERR_PropEmpty), ptkRelName));
        }

        TCComponent[] aRefs = ptkRel.getReferenceValueArray();
        ArrayList<T> v = new ArrayList<>();

        for (int i=0; aRefs != null && i < aRefs.length; i++) {
            if( ptkTypeName.equals( aRefs[i].getType() ) )
            	v.add((T) aRefs[i]);
        }

        return v;
    }
}
