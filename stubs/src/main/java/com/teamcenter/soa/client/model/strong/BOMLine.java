package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a BOMLine object of the stand-in store. */
public class BOMLine extends ModelObject {
	public BOMLine(Rec r) {
		super(r);
	}

	/**
	 * These getters never throw here, as the store is read regardless of policy; the library
	 * throws NotLoadedException for unloaded properties.
	 */
	public BOMLine[] get_bl_child_lines() throws NotLoadedException { return a("bl_child_lines", BOMLine.class); }
	public BOMLine[] get_bl_all_child_lines() throws NotLoadedException { return a("bl_all_child_lines", BOMLine.class); }
	public ModelObject get_bl_revision() throws NotLoadedException { return o("bl_revision"); }
	public ModelObject get_bl_item() throws NotLoadedException { return o("bl_item"); }
	public ModelObject get_bl_parent() throws NotLoadedException { return o("bl_parent"); }
	public String get_bl_sequence_no() throws NotLoadedException { return s("bl_sequence_no"); }
	public String get_bl_item_item_id() throws NotLoadedException { return s("bl_item_item_id"); }
	public boolean get_bl_is_precise() throws NotLoadedException { return Boolean.parseBoolean(s("bl_is_precise")); }
	public boolean get_bl_has_children() throws NotLoadedException { return Boolean.parseBoolean(s("bl_has_children")); }
}
