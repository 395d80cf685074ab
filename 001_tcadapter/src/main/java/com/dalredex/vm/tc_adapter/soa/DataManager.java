/*
 * Wraps Teamcenter SOA service calls into static helpers for BOM windows, structure edits,
 * relations, forms, datasets, items, revisions, saved queries and check-out. A static map keeps
 * one BOMWindow per top revision: getBOMWindow creates and caches a window, getTopBOMLine,
 * saveBOMWindow and applyRule reuse it, and closeBOM or closeBOMAll closes it and drops it from
 * the map. Structure edits are batched through modifyStructure, where INIT clears a static child
 * list, each ADDCHILD appends to it, and SAVE writes the whole list under a parent revision while
 * its BOM view is checked out. copyReplaceChildren and replaceComponent drive that INIT,
 * ADDCHILD…, SAVE sequence. The cache and the child list are static, so all callers share them,
 * and an INIT from one sequence discards children queued by another.
 */
package com.dalredex.vm.tc_adapter.soa;

import com.dalredex.vm.tc_adapter.helpers.Arr;
import com.dalredex.vm.tc_adapter.helpers.Structure;
import com.teamcenter.services.loose.core._2006_03.FileManagement;
import com.teamcenter.services.loose.core._2006_03.FileManagement.DatasetFileInfo;
import com.teamcenter.services.loose.core._2006_03.FileManagement.GetDatasetWriteTicketsInputData;
import com.teamcenter.services.strong.cad.StructureManagementService;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.AttributesInfo;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateBOMWindowsInfo;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateBOMWindowsResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateOrUpdateRelativeStructureResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.RelOccInfo;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.RelativeStructureChildInfo;
import com.teamcenter.services.strong.cad._2007_12.StructureManagement.CreateOrUpdateRelativeStructureInfo2;
import com.teamcenter.services.strong.cad._2007_12.StructureManagement.CreateOrUpdateRelativeStructurePref2;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsInfo;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsOutput;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsPref;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsResponse;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSData;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelPref;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelResponse;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ReconfigureBOMWindowsInfo;
import com.teamcenter.services.strong.core.ReservationService;
import com.teamcenter.services.strong.core._2006_03.DataManagement.CreateDatasetsResponse;
import com.teamcenter.services.strong.core._2006_03.DataManagement.DatasetProperties;
import com.teamcenter.services.strong.core._2006_03.DataManagement.GenerateRevisionIdsProperties;
import com.teamcenter.services.strong.core._2006_03.DataManagement.GenerateRevisionIdsResponse;
import com.teamcenter.services.strong.core._2006_03.DataManagement.Relationship;
import com.teamcenter.services.strong.core._2006_03.DataManagement.RevisionIds;
import com.teamcenter.services.strong.core._2007_01.DataManagement;
import com.teamcenter.services.strong.core._2007_01.DataManagement.CreateOrUpdateFormsResponse;
import com.teamcenter.services.strong.core._2007_01.DataManagement.FormInfo;
import com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdPref;
import com.teamcenter.services.strong.core._2007_01.DataManagement.VecStruct;
import com.teamcenter.services.strong.core._2007_01.DataManagement.WhereReferencedResponse;
import com.teamcenter.services.strong.core._2008_06.DataManagement.CreateOrUpdateRelationsInfo;
import com.teamcenter.services.strong.core._2008_06.DataManagement.CreateOrUpdateRelationsOutput;
import com.teamcenter.services.strong.core._2008_06.DataManagement.CreateOrUpdateRelationsResponse;
import com.teamcenter.services.strong.core._2008_06.DataManagement.ReviseInfo;
import com.teamcenter.services.strong.core._2008_06.DataManagement.ReviseOutput;
import com.teamcenter.services.strong.core._2008_06.DataManagement.ReviseResponse2;
import com.teamcenter.services.strong.core._2008_06.DataManagement.SaveAsNewItemInfo;
import com.teamcenter.services.strong.core._2008_06.DataManagement.SaveAsNewItemOutput2;
import com.teamcenter.services.strong.core._2008_06.DataManagement.SaveAsNewItemResponse2;
import com.teamcenter.services.strong.core._2008_06.DataManagement.SecondaryData;
import com.teamcenter.services.strong.query.SavedQueryService;
import com.teamcenter.services.strong.query._2006_03.SavedQuery;
import com.teamcenter.services.strong.query._2006_03.SavedQuery.GetSavedQueriesResponse;
import com.teamcenter.services.strong.query._2006_03.SavedQuery.SavedQueryObject;
import com.teamcenter.soa.client.FileManagementUtility;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.BOMWindow;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ImanQuery;
import com.teamcenter.soa.client.model.strong.ImanRelation;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.PSBOMViewRevision;
import com.teamcenter.soa.client.model.strong.VariantRule;
import com.teamcenter.soa.client.model.strong.WorkspaceObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * All members are static, and the only mutable state is the BOMwins cache and the vChildInfo list.
 */
public class DataManager {
	/**
	 * Operation keywords for modifyStructure. A SAVE may carry a suffix such as ":PRECISE=false",
	 * because the option string is split on both ':' and '='.
	 */
	public static final String KW_ADDCHILD = "ADDCHILD";
	public static final String KW_INIT     = "INIT";
	public static final String KW_SAVE     = "SAVE";
	public static final String KW_PRECISE  = "PRECISE";
	
	/**
	 * Read once when the class loads, so later changes to the system property have no effect.
	 * getItem uses it to split an "item id + separator + revision id" string.
	 */
	public static final String REV_SEPARATOR = System.getProperty("Preferences.Output.REV_SEPARATOR");
	
	/**
	 * Comma-separated BOMLine property names whose display values are copied onto each new
	 * occurrence. When the property is unset, both callers use an empty name list and set no
	 * attributes.
	 */
	private static final String   PROP_REPLC_BLPROPS    =  // Attribute names separted by ','
			System.getProperty("Preferences.ReplaceComponent.BL_Properties");
	
	/**
	 * With the default "" the split yields a one-element list holding an empty string, so
	 * contains() matches only an empty type name and no document handling is triggered.
	 */
	public static final List<String>  PROP_REPLC_DOCTYPESSTR = Arrays.asList(System.getProperty(
			"Preferences.ReplaceComponent.DocumentTypesSTR",  "").split(","));
	/**
	 * Relation type names that count as document relations in copyReplaceChildren; the empty
	 * default behaves as above and matches no real relation type.
	 */
	public static final List<String>  PROP_REPLC_DOCRELS     = Arrays.asList(System.getProperty(
			"Preferences.ReplaceComponent.DocumentRelations", "").split(","));
	
	// Map to store loaded BOMWindows initiated by itemrevision
	private static HashMap<Object,BOMWindow>  BOMwins = new HashMap<Object,BOMWindow>();
	
    /**
     * Security manager that prevents VM termination by disallowing any exit call
     */
    static final SecurityManager mx_SecMan = new SecurityManager(){
        // Returns for every permission, so this manager refuses nothing other than exit.
        @Override
        public void checkPermission(Permission permission) {
         // allow anything.
        }
        @Override
        public void checkExit(int status) {
            // When this manager is installed, System.exit throws this exception in the calling
            // thread instead of stopping the JVM.
            throw new SecurityException("- Exit VM disallowed!");
        }
    };
    
    /**
     * A null window is ignored, so callers may pass the result of a cache lookup directly.
     */
    public static void saveBOMWindow(BOMWindow win) throws Exception {
    	if(win == null)
    		return;
    	Session.chkServiceData(Session.get_SM_Service().saveBOMWindows(new BOMWindow[]{win}).serviceData);
    }
    
	
    /**
     * Looks up only the cached window and never creates one: with nothing cached for top the
     * lookup gives null and nothing is saved.
     */
    public static void saveBOMWindow(ItemRevision top) throws Exception {
    	saveBOMWindow(BOMwins.get(top));
	}
	
    // unlock = release control of already opened BOMWindow
	public static void closeBOM(final ItemRevision top, boolean save) throws Exception {
		// Saving happens before closing because the window is unusable once closed. The map entry
		// is removed only after the close result passes the check, so if the check throws, the
		// entry stays cached.
		if(top == null) return;
		BOMWindow win = BOMwins.get(top);
		if(win == null) return;
		if(save)   // Save all changes
			saveBOMWindow(win);
		Session.chkServiceData(Session.get_SM_Service().closeBOMWindows(new BOMWindow[]{win}).serviceData);
		BOMwins.remove(top);
	}
	// Get rid of all opened BOMwindows
	public static void closeBOMAll() throws Exception {
		// Keys are copied to an array first because closeBOM removes entries while the loop runs,
		// and iterating the live key set would throw ConcurrentModificationException. Every window
		// is closed with save=false, so pending edits are not saved by this call.
		Object[] bt = BOMwins.keySet().toArray();
		for(int i=0; i<bt.length; i++)
			closeBOM((ItemRevision)bt[i], false);
	}
	
	/**
	 * Uses its own temporary window that never enters BOMwins, so a window cached for the same
	 * revision is untouched. Only direct children are returned, one per child line, and a revision
	 * used on several lines appears several times.
	 */
	public static ItemRevision[] getAllChildren(ItemRevision top) throws Exception {
		final CreateBOMWindowsInfo[] ni = new CreateBOMWindowsInfo[1];
		ni[0] = new CreateBOMWindowsInfo();
		ni[0].itemRev = top;
		CreateBOMWindowsResponse info = Session.get_SM_Service().createBOMWindows(ni);

		Session.chkServiceData(info.serviceData);
		BOMWindow win = info.output[0].bomWindow;
		ArrayList<ItemRevision>  achilds = new ArrayList<ItemRevision>();
		try {
			BOMLine   bl = (BOMLine)win.get_top_line();
			// Expands the top line one level so its child lines are available before
			// bl_all_child_lines is read.
			DataManager.expandOneLevel(bl);
			
			ModelObject[]  ca = bl.get_bl_all_child_lines();
			for(ModelObject o : ca)
				achilds.add((ItemRevision)((BOMLine)o).get_bl_revision());
		} finally {
			// Runs even when reading the children throws, so the temporary window is always
			// closed.
			Session.chkServiceData(Session.get_SM_Service().closeBOMWindows(new BOMWindow[]{win}).serviceData);
		}
		return achilds.toArray(new ItemRevision[0]);
	}
	
	/**
	 * The first call for a revision creates and caches a window; later calls return the same one
	 * until closeBOM removes it, so each window opened here stays open until it is closed
	 * explicitly.
	 */
	public static BOMWindow getBOMWindow(ItemRevision top) throws Exception {
		BOMWindow win = BOMwins.get(top);
		if(win == null) {
			CreateBOMWindowsInfo[] ni = new CreateBOMWindowsInfo[1];
			ni[0] = new CreateBOMWindowsInfo();
			ni[0].itemRev = top;
			CreateBOMWindowsResponse info = Session.get_SM_Service().createBOMWindows(ni);

			Session.chkServiceData(info.serviceData);
			BOMwins.put(top, win = info.output[0].bomWindow);
		}
		return win;
	}
	public static BOMLine getTopBOMLine(ItemRevision top) throws Exception {
		return (BOMLine)getBOMWindow(top).get_top_line();
	}
	
	
	/**
	 * Asks for one level of referencers. A null role keeps every referencer; otherwise an entry is
	 * kept when role equals either its relation name or the referencer's type name, so role
	 * "ItemRevision" keeps ItemRevision referencers whatever the relation. A referencer found
	 * through several entries is added once per entry.
	 */
	public static ModelObject[] whereReferenced(WorkspaceObject[] source, String role) throws Exception {
		int levels = 1;
		DataManagement.WhereReferencedResponse response =
					Session.get_DM_Service().whereReferenced(source, levels);
		Session.chkServiceData(response.serviceData);

        // Process a response from server
		Vector<ModelObject> towhereused = new Vector<ModelObject>();
		for(DataManagement.WhereReferencedOutput output : response.output) {
			DataManagement.WhereReferencedInfo[] info = output.info;

			for(int j=0; j< info.length; j++) {
				if(role == null || role.equals(info[j].relation) ||
				   role.equals(info[j].referencer.getTypeObject().getName()) ) {
					towhereused.add(info[j].referencer);
				}
			}
		}
		return towhereused.toArray(new ModelObject[towhereused.size()]);
	}
	
	public static ImanRelation[]  createRelations(ModelObject primary,
			ModelObject[] secondary, String relationmode) throws Exception {
		// Returns null rather than an empty array on missing input or an empty secondary list, so
		// callers must handle null.
		if(primary == null || secondary == null || relationmode == null || secondary.length == 0)
			return null;
		
		// All secondaries go into one input record under the same primary and relation type, so
		// the server is called once for the whole list.
		CreateOrUpdateRelationsInfo[] inputs = new CreateOrUpdateRelationsInfo[1];
		inputs[0] = new CreateOrUpdateRelationsInfo();
		inputs[0].clientId  = "VM";
		inputs[0].primaryObject  = primary;
		inputs[0].relationType   = relationmode;
		inputs[0].secondaryData  = new SecondaryData[secondary.length];
		for(int i=0; i<secondary.length; i++) {
			inputs[0].secondaryData[i] = new SecondaryData();
			inputs[0].secondaryData[i].secondary = secondary[i];
			
			System.out.println("- Create relation '"+ relationmode +"' ([" + TC_Object.getDescr(primary) + "] -> ["+ 
			                   TC_Object.getDescr(secondary[i]) +"])");
		}
		// false keeps the primary's existing relations of this type and only adds or updates the
		// given ones.
		boolean deleteExisting = false;
		CreateOrUpdateRelationsResponse response =
				Session.get_DM_Service().createOrUpdateRelations(inputs, deleteExisting);

        Session.chkServiceData(response.serviceData);
        Vector<ImanRelation> vi = new Vector<ImanRelation>();
        // Flattens the relations of every output into one array in server order.
        for(CreateOrUpdateRelationsOutput output : response.output) {
			ImanRelation[] relation = output.relations;	
			for(ImanRelation r : relation) {
				vi.add(r);
			}
        }
        return vi.toArray(new ImanRelation[vi.size()]);
	}

	
	
	/**
	 * The relation type is also read as a property of the primary through getRelatedObjects, so it
	 * must be a property name there. One Relationship is built per related object; when none are
	 * found, the delete call receives an empty array.
	 */
	public static void deleteRelations(ModelObject primary,  String relationmode) throws Exception {
		if(primary == null || relationmode == null)
			return;
		System.out.println("- Remove relations of type '"+ relationmode +"' from "+ TC_Object.getDescr(primary));
        ModelObject[]    secondary = getRelatedObjects(primary, relationmode, null);
        Relationship[]   rsh =  new Relationship[secondary.length];
        
		System.out.println("- Found " + secondary.length +" relation(s)");
        
        for(int i=0; i<secondary.length; i++) {
        	rsh[i] =  new Relationship();
        	rsh[i].clientId = "VM";
        	rsh[i].primaryObject = primary;
        	rsh[i].relationType  = relationmode;
        	rsh[i].secondaryObject = secondary[i];

			System.out.println("- Delete relation '"+ relationmode +"' ([" + TC_Object.getDescr(primary) + "] -> ["+ 
								TC_Object.getDescr(secondary[i])+"])");
        }
	    Session.chkServiceData(Session.get_DM_Service().deleteRelations(rsh));
	}
	
	
    /**
     * Creates one form attached to owner through the named relation and returns the form of the
     * first output.
     */
    public static ModelObject createForm(ModelObject owner,  
    		String type, String name, String relation, String descr)
    								throws Exception {
    	final FormInfo  form  = new DataManagement.FormInfo();
	    form.clientId = "VM";
	    form.formType = type;
	    form.name = name;
	    form.parentObject = owner;
	    form.relationName = relation;
	    form.saveDB = true;   // Boolean = true must be passed for form to be saved
	    form.description = descr;
	    CreateOrUpdateFormsResponse response =
	    		Session.get_DM_Service().createOrUpdateForms(new FormInfo[]{form});

	    // The whole response is passed to the check, not just its serviceData field.
	    Session.chkServiceData(response);
	    return response.outputs[0].form;
    }
    
    
    
    /**
     * Creates one dataset in the owner revision under the given relation type and returns the
     * first created dataset.
     */
    public static Dataset createDataset(final ItemRevision owner, 
    		String type, String name, String relation)
    								throws Exception {
    	System.out.println("> Create dataset '"+ name +"' for '"+ TC_Object.getID(owner) +"'");
    	final DatasetProperties dp = new DatasetProperties();
    	dp.clientId = "VM";
    	dp.container = owner;
    	dp.type = type;
    	dp.name = name;
    	dp.relationType = relation;
	    
	    CreateDatasetsResponse response = Session.get_DM_Service().createDatasets(new DatasetProperties[]{dp});
	    Session.chkServiceData(response, new int[]{0});
	    
	    System.out.println("- Created " + Integer.toString(response.output.length) + " dataset(s)");
	    System.out.println("- Done!");
	    return response.output[0].dataset;
	}

    
    
    /**
     * Uploads one local file as the dataset's "UGPART" named reference, replacing an existing file
     * and not creating a new version. Failures are only printed: a nonzero check result and any
     * exception are logged, so the caller cannot tell from the call whether the upload worked.
     */
    public static void uploadNXFile(ItemRevision itemrev, Dataset dataset, File file)  throws Exception {
	    System.out.println("\n  Upload NX file: '" + file + "'");
	    
        DatasetFileInfo dsfile = new DatasetFileInfo();
        	dsfile.allowReplace = true;
        	dsfile.clientId = "VC";
        	dsfile.fileName = file.getAbsolutePath();
        	dsfile.isText = false;
        	dsfile.namedReferencedName = "UGPART";
	    final GetDatasetWriteTicketsInputData  inputTickets = new FileManagement.GetDatasetWriteTicketsInputData();
        	inputTickets.createNewVersion = false;
        	inputTickets.dataset = dataset;
        	inputTickets.datasetFileInfos = new FileManagement.DatasetFileInfo[]{dsfile};
	    
	    // The utility is built on the session connection and released with term() in the finally
	    // block even when putFiles throws.
	    FileManagementUtility util = new FileManagementUtility(Session.getConnection());
	    try {
		    ServiceData sd = util.putFiles(new FileManagement.GetDatasetWriteTicketsInputData[]{inputTickets});
		    if (Session.chkServiceData(sd, new int[]{0})!=0)
			    System.out.println("- Failed to upload NX file!");
	    } catch(Exception e) {
	    	System.out.println("[WARNING] : " + e.getMessage());
	    } finally {
	    	util.term();
	    }
        util.term();
        System.out.println("- Done!");
	}
    
    
    
    /**
     * Reads the property named by relation from owner, then filters the objects. A null or "*"
     * type_name keeps all of them; otherwise an object is kept when its type name equals type_name
     * or, failing that, when its object_name does. For example, type_name "UGMASTER" keeps
     * datasets of that type and any object named "UGMASTER".
     */
    public static ModelObject[] getRelatedObjects(ModelObject owner, String relation, String type_name) throws Exception {
    	if(type_name == null) type_name = "*";
    	System.out.println("- Get relations for: " + 
    				owner + " -> " + relation +"."+ type_name);
    	
    	ModelObject[] related = TC_Object.getProp(owner, relation).getModelObjectArrayValue();
		if(type_name != null && related != null) {
			Vector<ModelObject> vlist = new Vector<ModelObject>();
			for(int i=0; i < related.length; i++) {
				if("*".equals(type_name) || type_name.equals(related[i].getTypeObject().getName())) {
					vlist.add(related[i]);
				}
				else try {
					// Not matched by type: match by 'object_name' instead
					if(type_name.equals(related[i].getPropertyObject("object_name").getStringValue())) {
						vlist.add(related[i]);
						continue;
					}
				} catch(NotLoadedException nle) {   // possibly property not fetched
					System.out.println("[WNG] Property 'object_name' not loaded for "+ related[i].getClass().getSimpleName()
							+ ", check policy configuration");
					// Load the missing property and check again
					String[] props_to_load = {"object_name"};
					// Loads object_name for the whole related array in one call, so later
					// iterations find the property loaded instead of throwing again.
					Session.get_DM_Service().getProperties(related, props_to_load);
					if(type_name.equals(related[i].getPropertyObject("object_name").getStringValue()))
						vlist.add(related[i]);
				} catch(Exception e) { }
			}
			related = vlist.toArray(new ModelObject[vlist.size()]);
		}
		System.out.println("- Found ("+ Integer.toString(related.length) +") relation(s)");
		return related;
    }
    
    
    
    /**
     * Return array of relation data structures(Relationship) satisfying parameter conditions.
     * @param referenced objects whose referencers are looked up
     * @param allow_types referencing objects to accept; empty accepts all
     * @return RS[]
     * @throws Exception
     */
    public static Relationship[] getWhereRefRS(ModelObject[] referenced, ModelObject ...allow_types) throws Exception {
    	// Each Relationship gets the referencer as primary, the queried object as secondary and
    	// the relation name as type, ready to pass to deleteRelations. allow_types holds objects
    	// compared by equals with each referencer, so passing a revision keeps only relations
    	// coming from that revision.
    	WorkspaceObject[] wor = Arr.toArray(referenced, WorkspaceObject.class);
    	int      levels = 1;
		WhereReferencedResponse response =
				Session.get_DM_Service().whereReferenced(wor, levels);

		Session.chkServiceData(response.serviceData);
//		Process a response from server
		DataManagement.WhereReferencedOutput[] output  = response.output;
		Vector<Relationship> vi = new Vector<Relationship>();
		List<ModelObject> types = Arrays.asList(allow_types);
		for(int i=0; i<output.length; i++) {
			for(int j=0; j<output[i].info.length; j++) {
				if(types.size()==0 || types.contains(output[i].info[j].referencer)) {  // allowed types list is empty -> collect all
					Relationship rs = new Relationship();
					rs.primaryObject   = output[i].info[j].referencer;
					rs.relationType    = output[i].info[j].relation;
					rs.secondaryObject = output[i].inputObject;
					
					vi.add(rs);
				}
			}
		}
		return vi.toArray(new Relationship[vi.size()]);
    }
    
    
    
	/**
	 * A null array returns an empty result. When references are to be removed, relations pointing
	 * at the objects are deleted first, then the objects; r[0] always holds the object deletion
	 * result and r[1], when present, the relation deletion result. Neither result is checked here.
	 */
	public static ServiceData[]  deleteObjects(ModelObject[] objs, boolean removeWhereReferenced)
																throws Exception {
		if(objs == null) return new ServiceData[0];
		ServiceData[] r = new ServiceData[1];

		if(removeWhereReferenced) {
			r = new ServiceData[2];
			r[1] = Session.get_DM_Service().deleteRelations(getWhereRefRS(objs));
		}
		r[0] = Session.get_DM_Service().deleteObjects(objs);
		return r;
	}

	
	
	
    /**
     * Returns every plain object in the load response, in the order the ServiceData lists them.
     */
    public static ModelObject[] getItemFromUID(String[] uid_str)   throws Exception {
    	ServiceData info = Session.get_DM_Service().loadObjects(uid_str);
    	Session.chkServiceData(info);
    	
    	ArrayList<ModelObject> achilds = new ArrayList<ModelObject>();
    	for(int i=0; i<info.sizeOfPlainObjects(); i++)
    		achilds.add(info.getPlainObject(i));
    	return achilds.toArray(new ModelObject[achilds.size()]);
    }

    
    
	/**
	 * Asks for the item with at most one revision. When the full string matches no item, it
	 * retries with the text before the last separator as item id and the text after it as revision
	 * id; with a separator of "/", "A100/B" becomes item "A100", revision "B". A separator absent
	 * or at index 0 repeats the same query unchanged.
	 */
	public static DataManagement.GetItemFromIdItemOutput getItem(Object id) throws Exception {
		String item_id = (String)id;

		final DataManagement.GetItemFromIdInfo[] getItemIdInfo = new DataManagement.GetItemFromIdInfo[1];  // get latest revision
		getItemIdInfo[0] = new DataManagement.GetItemFromIdInfo();
		getItemIdInfo[0].itemId = item_id;

		DataManagement.GetItemFromIdResponse info =
			Session.get_DM_Service().getItemFromId(getItemIdInfo, 1, new GetItemFromIdPref());
		
		if(info.output.length == 0) {   // retry with the revision part split off
			int pos_sep = item_id.lastIndexOf(REV_SEPARATOR);
			if(pos_sep > 0) {
				getItemIdInfo[0].itemId = item_id.substring(0, pos_sep);
				getItemIdInfo[0].revIds = new String[]{item_id.substring(pos_sep+REV_SEPARATOR.length())};
			}
			info = Session.get_DM_Service().getItemFromId(getItemIdInfo, 1, new GetItemFromIdPref());
		}
		// null when neither lookup found an item.
		return info.output.length == 0? null : info.output[0];
	}

	
	
	/**
	 * Returns the first revision in the item output, or null when no item or no revision was
	 * found.
	 */
	public static ItemRevision getItemRevision(String itemrev_name) throws Exception {
		DataManagement.GetItemFromIdItemOutput io = DataManager.getItem(itemrev_name);
    	return io ==null || io.itemRevOutput.length ==0? null : io.itemRevOutput[0].itemRevision;
	}

	
	
	/**
	 * Asks the server for the next revision id of one item; with one input the result map holds
	 * that item's entry, and its newRevId is returned.
	 */
	public static String getNextRevID(Item item) throws Exception {
		GenerateRevisionIdsProperties[] p = new GenerateRevisionIdsProperties[]{
												new GenerateRevisionIdsProperties()
											};
		p[0].item  = item;
		GenerateRevisionIdsResponse r = Session.get_DM_Service().generateRevisionIds(p);
		Session.chkServiceData(r.serviceData);
		
		Collection<RevisionIds> ri = r.outputRevisionIds.values();
		RevisionIds revid = ri.iterator().next();
		return revid==null? null :  revid.newRevId;
	}
	
	
	
	/**
	 * Every property is sent as a string vector: a single value is wrapped, so "x" becomes ["x"],
	 * and an array value must be a String[]. A value of any other non-array type fails the String
	 * cast.
	 */
	public static void setObjectProperties(ModelObject[] o, Map<String, Object> propmap) throws Exception {
		if(o == null || propmap == null) return;
		Map<String, DataManagement.VecStruct> attributes = new HashMap<String, VecStruct>();
		String[] pn = propmap.keySet().toArray(new String[propmap.size()]);
		for(int i=0; i<pn.length; i++) {
			DataManagement.VecStruct vs = new DataManagement.VecStruct();
			Object pv = propmap.get(pn[i]);
			if(!pv.getClass().isArray()) pv = new String[]{(String)pv};
			vs.stringVec = (String[])pv;
			attributes.put(pn[i], vs);
		}
		Session.chkServiceData(Session.get_DM_Service().setProperties(o, attributes));
	}
	
	/**
	 * Null arguments make this a silent no-op; otherwise the single value goes through
	 * setObjectProperties.
	 */
	public static void setObjectProperty(ModelObject[] o, String property, Object value) throws Exception {
		if(o == null || property == null || value == null) return;
		Map<String, Object> propmap = new HashMap<String,Object>();
		propmap.put(property, value);
		setObjectProperties(o, propmap );
	}

	/**
	 * The new name is everything after the first '-' of object_string, so "P100/A-Bracket-Left"
	 * gives "Bracket-Left", and "-" when there is no dash. itemrev_saveas_ids "NEWID//B" sets item
	 * id NEWID and revision B; without "//" only the item id is set; null leaves both for the
	 * server to choose.
	 */
	public static ItemRevision  saveItemAs(ItemRevision origItemRev, String itemrev_saveas_ids) throws Exception {
	    String[] nm = origItemRev.get_object_string().split("-", 2);
	    SaveAsNewItemInfo[] in = new SaveAsNewItemInfo[1];
	    in[0] = new SaveAsNewItemInfo();
	    in[0].baseItemRevision = origItemRev;
	    in[0].clientId = "VM";
	    in[0].name = nm.length>1 ? nm[1] : "-";
	    if(itemrev_saveas_ids != null) {
	    	String[] nid = itemrev_saveas_ids.split("//");
	    	in[0].newItemId = nid[0];
	    	if(nid.length > 1) in[0].newRevId = nid[1];
	    }
	    SaveAsNewItemResponse2 r = Session.get_DM_Service().saveAsNewItem2(in);
	    // The output map is keyed by the clientId set above, so both values must stay "VM"
	    // together.
	    SaveAsNewItemOutput2 out = (SaveAsNewItemOutput2) r.saveAsOutputMap.get("VM");
	    // When no output came back, the service data is checked, which may throw, and null is
	    // returned otherwise.
	    if(out == null) {
	    	Session.chkServiceData(r.serviceData);
	    	return null;
	    }
	    return out.newItemRev;
	}

	/**
	 * Revises under the same name rule as saveItemAs. The result is either the new ItemRevision
	 * or, when no output came back, the unchecked ServiceData, so callers must test the returned
	 * type.
	 */
	public static Object reviseItem(ItemRevision origItemRev) throws Exception {
	    String[] nm = origItemRev.get_object_string().split("-", 2);
		ReviseInfo[] rin = new ReviseInfo[1];
		rin[0] = new ReviseInfo();
		rin[0].baseItemRevision = origItemRev;
		rin[0].clientId = "VM";
		rin[0].name = nm.length>1 ? nm[1] : "-";
		
		ReviseResponse2 r = Session.get_DM_Service().revise2(rin);
		ReviseOutput out = (ReviseOutput) r.reviseOutputMap.get("VM");
		return out != null ? out.newItemRev : r.serviceData;
	}
	
	
	/**
	 * Rebuilds under targetTop one occurrence per original child line, using the revision
	 * replaceMap maps it to. Revisions whose type is listed in PROP_REPLC_DOCTYPESSTR and that the
	 * original parent already references through a relation in PROP_REPLC_DOCRELS are attached to
	 * targetTop by that relation instead of as BOM lines. All queued lines are written at the end
	 * with a single SAVE carrying mainParent's precise flag.
	 */
	public static void copyReplaceChildren(BOMLine mainParent, BOMLine[] origChildren,
			ItemRevision targetTop, HashMap<ItemRevision,ItemRevision> replaceMap) throws Exception {
		String[] propns = PROP_REPLC_BLPROPS!=null? PROP_REPLC_BLPROPS.split(",") : new String[0];
		String[] prop = new String[propns.length];
		System.out.println("- Prepare new substructure data: num="+ origChildren.length);
		// INIT clears the shared child list; it must come before the ADDCHILD calls below.
		DataManager.modifyStructure(KW_INIT, null, null, null,null,null);
		
		ItemRevision  lastRev=null, origChildRev, childrev=null;
		
		// Relation type used per document revision (null = document is a BOM item)
		HashMap<ItemRevision, String>  relByDoc = new HashMap<ItemRevision, String>();
		
		for(int ii=0; ii<origChildren.length; ii++) {
			origChildRev = (ItemRevision) origChildren[ii].get_bl_revision();
			// The replaceMap lookup is skipped when this line's revision equals the previous
			// replacement, and childrev is then reused. Lines whose revision has no entry in
			// replaceMap are left out of the new substructure; without a map every line is kept.
			if(!origChildRev.equals(lastRev)) {
				childrev  = replaceMap != null ? replaceMap.get(origChildRev) : origChildRev;
			}
			if(childrev != null) {
				// Print only when the replacement changes
				if(childrev != lastRev) {
					System.out.println((ii+1) + (!origChildRev.equals(childrev)?". [vi]"
							: ". [vm]") + " : "+
					TC_Object.getProp(origChildren[ii], "bl_sequence_no").getDisplayValue() +
					" : "+ TC_Object.getProp(childrev, "object_string").getDisplayValue() + " { "+ childrev.get_object_type() + " }");
				}
				// Only limits attribute logging to lines whose replacement differs from the
				// previous line's; consecutive lines with the same revision still each get their
				// own ADDCHILD.
				boolean changed = childrev != lastRev;
				lastRev = childrev;
				
				String usrel = null;   // relation type if the document is attached by relation
				// The relation decision per document is cached in relByDoc, so a document met on
				// several lines is looked up and related once; later lines with a cached relation
				// add neither a relation nor a BOM line.
				if(PROP_REPLC_DOCTYPESSTR.contains(childrev.get_object_type())) {
					if(relByDoc.containsKey(childrev))
						 usrel = relByDoc.get(childrev);
					else try {
						// Only relations coming from the original line's parent revision are
						// considered.
						ItemRevision pv = (ItemRevision) ((BOMLine)origChildren[ii].get_bl_parent()).get_bl_revision();
						Relationship[] rs = getWhereRefRS(new ModelObject[]{childrev}, pv);
						
						// The first relation whose type is a configured document relation wins.
						for(Relationship r : rs) {
							if(PROP_REPLC_DOCRELS.contains(r.relationType)) {
								usrel = r.relationType;
								System.out.println(String.format("  Use existing relation: %s", usrel));
								break;
							}
						}
						// A null result is cached as well, so a document without such a relation
						// is treated as a BOM item on every later line without another lookup.
						relByDoc.put(childrev, usrel);
						
						if(usrel == null)
							System.out.println("  No document relation found, document is a BOM item ..." );
						else {
							// The relation is recreated on targetTop with the same type, so the
							// document stays attached to the new structure without a BOM line.
							ImanRelation[] rel = createRelations(targetTop, new ModelObject[]{childrev}, usrel);
							System.out.println("  (REL:"+ rel[0].getUid() +")");
						}
					} catch(Exception e) {
						System.out.println("  ERROR: "+ e.getClass().getSimpleName() +" - "+ e.getMessage());
					}
				}
				
				if(usrel == null) {
					System.out.println("  Copy attributes:");
					for(int oi=0; oi<propns.length; oi++) {
						// Sequence numbers along the path are prepended and joined, so a child
						// numbered 30 under a line numbered 20 directly below mainParent gives "20
						// 30 " then "20:30".
						if("bl_sequence_no".equals(propns[oi])) {
							// Join sequence numbers of the path up to the main parent with ':'
							prop[oi] = "";
							BOMLine c2top = origChildren[ii];
							while(!c2top.equals(mainParent) && c2top != null) {
								prop[oi] = TC_Object.getProp(c2top, propns[oi]).getDisplayValue() +" "+ prop[oi];
								c2top = (BOMLine) c2top.get_bl_parent();
							}
							prop[oi] = prop[oi].trim().replaceAll(" ", ":");
						} else
							prop[oi] = TC_Object.getProp(origChildren[ii], propns[oi]).getDisplayValue();
						
						if(changed)
							System.out.println("    "+ propns[oi] +" = "+ prop[oi]);
					}
					// top, child, propnames, propvalues
					DataManager.modifyStructure(KW_ADDCHILD, targetTop, childrev, propns, prop, null);
				}
			}
		}
		// Builds e.g. "PRECISE=true", so the SAVE option becomes "SAVE:PRECISE=true" and
		// modifyStructure reads the flag after the PRECISE token.
		String precise_option= KW_PRECISE +"="+
				 mainParent.get_bl_is_precise();

		System.out.println("- Save new substructure data [" + precise_option + "] ...");
		DataManager.modifyStructure(KW_SAVE+":"+ precise_option, targetTop, null, null, null, null);  // Commit all
		System.out.println("- Done!");
	}
	
	
	
	/**
	 * Scans only the direct child lines of top's cached window, opening one if needed, and queues
	 * newComp once for each line whose item equals origComp's item, copying that line's configured
	 * properties. This method does not remove the matched lines itself; it ends with a plain SAVE.
	 */
	public static void replaceComponent(ItemRevision top, ItemRevision origComp, ItemRevision newComp)
																			throws Exception {
		Item  origItem=origComp.get_items_tag(), compItem=newComp.get_items_tag();
		System.out.println("- Replace component: "+ TC_Object.getID(origComp) +"  ->  "+ TC_Object.getID(newComp));
		
		String[] propns = PROP_REPLC_BLPROPS!=null ? PROP_REPLC_BLPROPS.split(",") : new String[0];
		String[] prop = new String[propns.length];

		DataManager.modifyStructure(KW_INIT, null, null, null,null,null);
		ModelObject[]  chlds=getTopBOMLine(top).get_bl_child_lines();
		for(int i=0; i<chlds.length; i++) {
			BOMLine  topLine = (BOMLine) chlds[i];
			// Matching is by item, so a line using any revision of origComp's item is replaced.
			if(topLine.get_bl_item().equals(origItem)) {
				System.out.println("- Replace BOMLine at POS: "+ topLine.get_bl_sequence_no() +"  ["+ topLine.getUid() + "]");
				
				// Retrieve prop. values
				for(int ii=0; ii<propns.length; ii++)
					prop[ii] = TC_Object.getProp(topLine, propns[ii]).getDisplayValue();

				double xform[] = new double[]{1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
				DataManager.modifyStructure(KW_ADDCHILD, top, newComp, propns, prop, xform);
			}
		}
		System.out.println("- Save new substructure ...");
		// No PRECISE option is given, so modifyStructure writes the structure as precise.
		DataManager.modifyStructure(KW_SAVE, top, null, null, null, null);
		System.out.println("- Done!");
	}
	
	
	/**
	 * Shared between modifyStructure calls: INIT clears it, ADDCHILD appends, and SAVE reads it
	 * without clearing, so a second SAVE without INIT submits the same children again.
	 */
	private static Vector<RelativeStructureChildInfo> vChildInfo = new Vector<RelativeStructureChildInfo>();

	/**
	 * Collect child data (INIT, ADDCHILD) and write it as substructure (SAVE[:PRECISE=value])
	 * @throws Exception
	 */
	public static void modifyStructure(String option, ItemRevision top, ItemRevision child,
			 String[] propnames, String[] propvals, double[] xform) throws Exception {
		// Splits on ':' and '=', so "SAVE:PRECISE=false" gives [SAVE, PRECISE, false] and a plain
		// "INIT" gives [INIT].
		List<String> opt = Arrays.asList(option.split("[=:]"));
		
		String cmd = opt.get(0);  // index 0 is required (operation keyword)
		if(KW_INIT.equals(cmd)) {
			vChildInfo.clear();
		} else if(KW_ADDCHILD.equals(cmd)) {
			// Builds one child record with the occurrence attributes to set; only child, propnames
			// and propvals are used in this branch.
			RelativeStructureChildInfo rsc = new RelativeStructureChildInfo();
			rsc.child = child;
			rsc.occInfo = new RelOccInfo();
			rsc.occInfo.attrsToSet = new AttributesInfo[propnames.length];
			// Names and values are paired by index, so propvals needs at least as many
			// entries as propnames. Each value string is copied into its own AttributesInfo,
			// so a caller may reuse its value array for the next ADDCHILD.
			for(int ii=0; ii<propnames.length; ii++) {
			    AttributesInfo attrsInfo = new AttributesInfo();
			    attrsInfo.name  = propnames[ii];
			    attrsInfo.value = propvals[ii];
			    rsc.occInfo.attrsToSet[ii] = attrsInfo;
			}
			DataManager.vChildInfo.add(rsc);
		} else if (KW_SAVE.equals(cmd)) {
			// indexOf gives -1 when PRECISE is absent, making pi 0; for [SAVE, PRECISE, false] it
			// gives 1, so pi is 2 and points at "false".
			int pi = opt.indexOf(KW_PRECISE) + 1;  // 0 = no precise option given
			// Only the first BOM view revision of top is checked out and in.
			PSBOMViewRevision[] asp = top.get_structure_revisions();
			if(asp.length > 0) {  // BOMView must be checked out for the update
				System.out.println("- Check out BOMView");
			    // The first call checks the view out if nobody holds it; the second throws unless
			    // the view is now checked out by the current user, so the write never runs on a
			    // view held by someone else.
			    checkOutWSO(asp[0], null);           // check out
			    checkOutWSO(asp[0], "ensure_is_co"); // or throw
			}
			CreateOrUpdateRelativeStructurePref2 csp = new CreateOrUpdateRelativeStructurePref2();
		    StructureManagementService  sm = StructureManagementService.getService(Session.getConnection());

			CreateOrUpdateRelativeStructureInfo2[] rsi = new CreateOrUpdateRelativeStructureInfo2[1];
			rsi[0] = new CreateOrUpdateRelativeStructureInfo2();

			rsi[0].parent = top;
			rsi[0].precise =
					pi==0 ? true : Boolean.valueOf(opt.get(pi));
			// All queued children are sent in one request under the single parent top.
			rsi[0].childInfo = DataManager.vChildInfo.toArray(
					new RelativeStructureChildInfo[DataManager.vChildInfo.size()]);
			
			System.out.println("- Write structure data");
			CreateOrUpdateRelativeStructureResponse response;
			try {
				response = sm.createOrUpdateRelativeStructure(rsi,  "", true, csp);
			} finally {
				// Check-in runs before the response is checked, and when the call throws, so errors
				// do not leave the BOMView checked out.
				if(asp.length > 0) {  // check the BOMView back in
					System.out.println("- Check in BOMView");
					checkInWSO(asp[0]);
				}
			}
			// Checked only after check-in; when the service call threw, the exception has already
			// propagated and this line is not reached.
			Session.chkServiceData(response.serviceData);
		}
	}

	
	
	/**
	 * Removes each direct child line of top whose item is not the item of any revision in
	 * components, one service call per line, each checked. Matching by item keeps a line that uses
	 * any revision of a listed item. The window is not saved here.
	 */
	public static void pruneStructure(BOMLine top, Collection<ItemRevision> components) throws Exception {
		System.out.println("- Prune unused components from "+ TC_Object.getID((ItemRevision)top.get_bl_revision()) );
		com.teamcenter.services.strong.bom.StructureManagementService  bsm =
				com.teamcenter.services.strong.bom.StructureManagementService.getService(Session.getConnection());
		ServiceData serv;
		
		Vector<BOMLine> keep = new Vector<BOMLine>();
		ModelObject[] uos = top.get_bl_child_lines();
		Vector<ModelObject> vc = new Vector<ModelObject>();
		for(ItemRevision rev : components)
			vc.add(rev.get_items_tag());
		
		for(int i=0; i<uos.length; i++) {
			if( !vc.contains(((BOMLine)uos[i]).get_bl_item()) ) {
				System.out.println("- Remove component " + 
						TC_Object.getShortDescr(((BOMLine)uos[i]).get_bl_revision()));
				serv = bsm.removeChildrenFromParentLine(new BOMLine[]{(BOMLine)uos[i]}).serviceData;
				Session.chkServiceData(serv);
			} else
				keep.add((BOMLine)uos[i]);
		}
		// keep is used only to count the removed lines.
		System.out.println("- "+ (uos.length - keep.size()) +" line(s) was removed");
	}
	
	
	
	/**
	 * Expands one level below the given line with item revisions expanded, and returns the output
	 * for that single parent.
	 */
	public static com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelOutput  expandOneLevel(BOMLine top) throws Exception {
//		 Prepare the input to call service expandPSOneLevel
		com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelInfo info =
					new com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelInfo();
		info.parentBomLines = new BOMLine[]{top};
		info.excludeFilter = "None2";
		
	    // Populate a pref structure that controls the behavior of this operation.
		ExpandPSOneLevelPref pref = new ExpandPSOneLevelPref();
		pref.expItemRev   = true;   // To expand itemRevisions
	    
//      Call expandPSOneLevel service
		ExpandPSOneLevelResponse response =
				Session.get_SM_Service().expandPSOneLevel(info, pref);
		return response.output[0];
	}
	
	
	
	/**
	 * Expands every level below topLine in one call; the output holds one entry per expanded
	 * parent with its child lines.
	 */
	private static com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsOutput[] expandWholePS(BOMLine topLine)
			throws Exception {

//		 Prepare the input to call service expandPSAllLevels
		ExpandPSAllLevelsInfo info = new ExpandPSAllLevelsInfo();
		info.parentBomLines = new BOMLine[1];
		info.parentBomLines[0] = topLine;
		info.excludeFilter = "None2";

	    // Populate a pref structure that controls the behavior of this operation.
		ExpandPSAllLevelsPref pref = new ExpandPSAllLevelsPref();
		pref.expItemRev = true;        // To expand itemRevisions

	    // Call expandPSAllLevels service
		ExpandPSAllLevelsResponse response =
		Session.get_SM_Service().expandPSAllLevels(info, pref);

		return response.output;
	}

	/**
	 * Each output's parent gets its entry from Structure.getEntry and its child lines added to it.
	 * currentStr ends as the last parent's entry, and getTop on it gives the result; when the
	 * expansion returns no output, null is returned.
	 */
	public static Structure  expandStr(BOMLine top) throws Exception {

		Structure currentStr = null;
		ExpandPSAllLevelsOutput[] output = expandWholePS(top);
		
        for (int i = 0; i < output.length; i++)	{ 
              Structure parentStr = Structure.getEntry(output[i].parent.bomLine);
              currentStr = parentStr;

              ExpandPSData[] children = output[i].children;
              if(children.length > 0)	{
            	  for(int j = 0; j < children.length; j++) {
                      parentStr.addChild(children[j].bomLine);
                  }
              }
        }
        Structure.close();    // Need to clean up static hashmaps for new tree
        return currentStr!=null? currentStr.getTop() : null;
	}
	
	
	
	/**
	 * Fetches all saved queries on each call and takes the first whose name equals query exactly;
	 * with no match, qry stays null and is passed to the execute call as is. entNames and
	 * entValues are paired by index, and at most 300 hits are asked for.
	 */
	public static ModelObject[] queryObjects(String query, String[] entNames, String[] entValues)
															throws Exception {
		ImanQuery qry = null;
		SavedQueryService sss = SavedQueryService.getService(Session.getConnection());
		// Get all saved queries
		SavedQuery.GetSavedQueriesResponse tcResponse = sss.getSavedQueries();
		Session.chkServiceData(tcResponse.serviceData);
			
		SavedQuery.SavedQueryObject[] queries       = tcResponse.queries;

		// Find the query by name
		for(int ii = 0; ii < queries.length; ii++) {
			if(queries[ii].name.equals(query)) {
				qry = queries[ii].query;
				break;
			}
		}

		// Execute the saved query with the given entries
		int  max_hits_wanted = 300;
		final SavedQuery.ExecuteSavedQueryResponse  executeSavedQueryResponse = 
				sss.executeSavedQuery(qry, entNames, entValues, max_hits_wanted);

		Session.chkServiceData(executeSavedQueryResponse.serviceData);
		return executeSavedQueryResponse.objects;
	}
	
	
    /**
     * Returns every saved query visible to the session after checking the response.
     */
    public static SavedQueryObject[] getSavedQueries() throws Exception {
    	SavedQueryService   qservice = SavedQueryService.getService(Session.getConnection());
        GetSavedQueriesResponse response = qservice.getSavedQueries();
        Session.chkServiceData(response.serviceData);
        return response.queries;
    }
    
    /**
     * Get check_out status string: 'Y::[user]::[date]', empty if not checked out
     * @param top: WorkspaceObject
     * @return str
     * @throws Exception
     */
    public static String getCOStr(WorkspaceObject top) throws Exception {
    	// Returns "" unless checked_out displays "Y"; otherwise the user and date display values
    	// are appended, e.g. "Y::Some User (u1)::<date>". checkOutWSO finds the current user by
    	// the "(user id)" text in this string.
    	String rst = "";
    	String chk = TC_Object.getProp(top, "checked_out").getDisplayValue();
    	if("Y".equals(chk)) {
    		rst=chk +"::"+ TC_Object.getProp(top, "checked_out_user").getDisplayValue();
    		rst=rst +"::"+ TC_Object.getProp(top, "checked_out_date").getDisplayValue();
    	}
    	return rst;
    }
    
    
    /**
     * Checks in the single object and checks the service result.
     */
    public static void  checkInWSO(WorkspaceObject top) throws Exception {
    	Session.chkServiceData(ReservationService.getService(Session.getConnection())
    							.checkin(new ModelObject[]{top}));
    }
    /**
     * Cancels the check-out of the single object, discarding it, and checks the service result.
     */
    public static void  cancelCheckOutWSO(WorkspaceObject top) throws Exception {
    	Session.chkServiceData(ReservationService.getService(Session.getConnection())
    							.cancelCheckout(new ModelObject[]{top}));
    }
    
    
    /**
     * // Check out object or return if already CO
     * @param top, ensure: 'state', 'ensure', 'ensure_is_co' or null
     * @return String (Y::chk_out_user::chk_out_date)
     * @throws Exception
     */
    public static String checkOutWSO(WorkspaceObject top, String ensure) throws Exception {
    	// Modes: "state" only reports; "ensure" throws unless the status names the current user;
    	// "ensure_is_co" throws when the object is not checked out or is held by another user,
    	// otherwise returns the status. null or any other value checks the object out when nobody
    	// holds it and otherwise returns the existing status, whoever holds it.
    	String     res = getCOStr(top);
    	
    	if("state".equals(ensure)) return res;
    	
    	if("ensure".equals(ensure)) 
    		if(res.indexOf("("+ Session.getUser().get_user_id() +")") < 0)
    			throw new Exception("Object already locked by another user("+ res +")");
    		else
    			return res;
    	else
    		if("ensure_is_co".equals(ensure)) {
    			if(res.length()==0)
    				throw new Exception("Object not locked");
    			if(res.indexOf("("+ Session.getUser().get_user_id() +")") < 0)
    				throw new Exception("Object already locked by another user("+ res +")");
    		}
    	if(res.length()==0) {
		    // The status is read again after check-out, so the returned string shows the new lock.
		    Session.chkServiceData(ReservationService.getService(Session.getConnection())
								.checkout(new ModelObject[]{top}, "", "VC"), new int[]{48138, 27092});
		    return getCOStr(top);
    	}
    	return res;
    }
    
    
    
	/**
	 * Reconfigures the cached window of itemrev, opening one if needed, with the variant rule, and
	 * returns the window's top line read after the reconfiguration.
	 */
	public static BOMLine applyRule(ItemRevision itemrev,
			VariantRule varRule) throws Exception {
		System.out.println("- [BOM::"+ TC_Object.getShortDescr(itemrev) +"] Applying Variant Rule: "
				+ varRule.get_object_string());
		
		ReconfigureBOMWindowsInfo[]  descr = new ReconfigureBOMWindowsInfo[]{ 
				new ReconfigureBOMWindowsInfo()
			};
		descr[0].bomWindow = DataManager.getBOMWindow(itemrev);
		descr[0].clientID = "VM";
		descr[0].objectForConfigure = varRule;
				
		Session.chkServiceData(Session.get_SM_Service().reconfigureBOMWindows(descr).serviceData);
		return (BOMLine) descr[0].bomWindow.get_top_line();
	}
}
