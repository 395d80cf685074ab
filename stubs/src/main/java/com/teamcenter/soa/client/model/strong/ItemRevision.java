package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.exceptions.NotLoadedException;

import standin.Rec;

/** Stand-in for the SOA client library (see README): a ItemRevision object of the stand-in store. */
public class ItemRevision extends WorkspaceObject {
	public ItemRevision(Rec r) {
		super(r);
	}

	public String get_item_id() throws NotLoadedException { return s("item_id"); }
	public String get_item_revision_id() throws NotLoadedException { return s("item_revision_id"); }
	public Item get_items_tag() throws NotLoadedException { return (Item) o("items_tag"); }
	public PSBOMViewRevision[] get_structure_revisions() throws NotLoadedException { return a("structure_revisions", PSBOMViewRevision.class); }
}
