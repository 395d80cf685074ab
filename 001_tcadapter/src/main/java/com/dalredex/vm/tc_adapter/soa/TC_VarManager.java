/*
 * Manages classic variant options, the variant conditions on BOM lines and variant rules through
 * the StructureManagement SOA service. Linking a component creates an option named "_$VLC$_" plus
 * the occurrence id on the parent line, adds a value to it and attaches a "!= 0" condition to the
 * child; unlinking removes that value and drops the conditions once only the two base values
 * remain. Variant rules are built up in static fields by setRule calls that must run INIT, then
 * NEW and its OPTION calls for each rule, then SUBMIT; createVR and renewVRs drive that order, so
 * one sequence must finish before another begins. renewVRs deletes the rules tagged with a PTK id,
 * collects VC strings per revision from the BOM, turns them into option values with computeVRD and
 * submits the new rules in one batch.
 */
package com.dalredex.vm.tc_adapter.soa;

import static com.dalredex.vm.tc_adapter.uface.Main.L;

import com.dalredex.vm.tc_adapter.helpers.Arr;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.GetVariantRulesResponse;
import com.teamcenter.services.strong.cad._2007_06.StructureManagement.ClassicOptionInfo;
import com.teamcenter.services.strong.cad._2007_06.StructureManagement.CreateUpdateClassicOptionsInput;
import com.teamcenter.services.strong.cad._2007_06.StructureManagement.DelClassicOptionsInput;
import com.teamcenter.services.strong.cad._2007_06.StructureManagement.DeleteVariantCondInput;
import com.teamcenter.services.strong.cad._2007_09.StructureManagement.CreateOrUpdateVariantCondInput;
import com.teamcenter.services.strong.cad._2007_09.StructureManagement.VariantCondInfo;
import com.teamcenter.services.strong.cad._2007_12.StructureManagement.ClassicOptionData;
import com.teamcenter.services.strong.cad._2007_12.StructureManagement.ClassicOptionsResponse;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.CreateVariantRulesInfo;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.CreateVariantRulesResponse;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.OptionsInfo;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.BOMWindow;
import com.teamcenter.soa.client.model.strong.EPMTask;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.VariantExpression;
import com.teamcenter.soa.client.model.strong.VariantRule;
import com.teamcenter.soa.client.model.strong.WorkspaceObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

public class TC_VarManager{

	/**
	 * Both values are read once when the class loads, so later changes to these system properties
	 * are not seen; getRelatedVCRoot and isPTKReferencedBy use them.
	 */
	private static String ptk_relname = System.getProperty("Preferences.PTK_RelName");
	private static String ptk_typename = System.getProperty("Preferences.PTK_TypeName");
	/**
	 * Rules waiting to be sent; NEW appends to it, and INIT and SUBMIT clear it.
	 */
	private static Vector<StructureManagement.CreateVariantRulesInfo> vr_inputs 
			= new Vector<CreateVariantRulesInfo>();
	/**
	 * Options for the rule being built; the next NEW or SUBMIT copies them into vr_input and
	 * empties the buffer.
	 */
	private static Vector<StructureManagement.OptionsInfo> vr_options
			= new Vector<OptionsInfo>();
	/**
	 * The rule currently being filled; it is also the last element of vr_inputs after a NEW, so
	 * options stored into it later reach the submitted batch.
	 */
	private static StructureManagement.CreateVariantRulesInfo vr_input
			= new CreateVariantRulesInfo();

	/**
	 *
	 * Link objects to VC_Option
	 */
	public static void linkComponent(ItemRevision item,
			String _option, String opt_value) throws Exception{

		// Expands only the first level under the item's top line, so only direct children can be
		// linked.
		BOMLine bomline = DataManager.getTopBOMLine(item);
		DataManager.expandOneLevel(bomline);
		ModelObject[] children = bomline.get_bl_child_lines();
		for(int i = 0, n = children.length; i < n; i++){
			BOMLine bline = (BOMLine) children[i];
			// Suffix match: _option carries the "_$VLC$_" prefix and the occurrence id at its end,
			// so "_$VLC$_ABC" matches a child with id "ABC" and also one whose id is just "BC".
			if(_option.endsWith(TC_StrManager.Occurrence.getUnpreciseId(bline))){
				linkComponent(bline, opt_value);
			}
		}
	}

	/**
	 *
	 * Link objects to VC_Option
	 */
	public static void linkComponent(BOMLine bomline, String opt_value)
			throws Exception{

		// The option is defined on the parent line, and its name is derived from the child's
		// occurrence id, so each child occurrence gets its own option.
		String option = "_$VLC$_" + TC_StrManager.Occurrence.getUnpreciseId(bomline);
		BOMLine vpbline = (BOMLine) bomline.get_bl_parent();
		ServiceData sd, serviceData[] = null;

		// 1. create if not exist
		sd = optionCreate(option, vpbline, "0|1");
		// The create call above always runs, with values "0" and "1" from splitting "0|1" in
		// setOption; its result is checked with the listed code passed to chkServiceData.
		Session.chkServiceData(sd, new int [] {46041});

		// 2. set value
		serviceData = optionUpdate(option, vpbline, null, opt_value);
		// With rval null the RemoveValue half of optionUpdate sends nothing and returns null, so
		// only opt_value is added, and index 0 of the array is null.
		Session.chkServiceData(serviceData, new int [] {46028});

		// 3. link
		CreateOrUpdateVariantCondInput input[] 
				= new CreateOrUpdateVariantCondInput[1];
		input[0] = new CreateOrUpdateVariantCondInput();
		input[0].bomLine = bomline;
		input[0].operation = "Create";
		input[0].clientId = "VM";
		input[0].variantCondInfo
				= new VariantCondInfo[1];

		// create condition
		input[0].variantCondInfo[0] = new VariantCondInfo();
		// The condition is stored against the parent's item id, the same line that owns the
		// option.
		input[0].variantCondInfo[0].itemId = vpbline.get_bl_item_item_id();
		// NEQ with value "0" keeps the child configured for any option value other than 0, for
		// example "1" or an added server id.
		input[0].variantCondInfo[0].compOperator = "NEQ";
		input[0].variantCondInfo[0].joinOperator = "AND";
		input[0].variantCondInfo[0].optionName = option;
		input[0].variantCondInfo[0].value = "0";
		System.out.println("Link component:    "
				+ input[0].variantCondInfo[0].itemId + " -> "
				+ TC_StrManager.Occurrence.getUnpreciseId(bomline));
		System.out.println("Variant Condition: ["
				+ input[0].variantCondInfo[0].itemId + "]"
				+ option + " != " + "0");

		// The single ServiceData is wrapped in an array so it can go through the same check and
		// print helpers as optionUpdate's result.
		serviceData = new ServiceData[]{
			Session.get_SM_Service().createOrUpdateVariantConditions2(input)};
		Session.chkServiceData(serviceData);
		Session.printServiceDataObject(serviceData);

		System.out.println("{ Workaround } Delete persistent 'VariantExpression' objects");
		Vector vexp = new Vector();
		// Counts down from sizeOfCreatedObjects()-1 to 0, since the test i-- > 0 decrements after
		// comparing; only VariantExpression objects the call created are collected and then
		// deleted with the false flag.
		for (int i = serviceData[0].sizeOfCreatedObjects(); i-- > 0;)
			if(serviceData[0].getCreatedObject(i) instanceof VariantExpression)
				vexp.add(serviceData[0].getCreatedObject(i));
		Session.printServiceDataObject(DataManager.deleteObjects(
				(ModelObject[]) vexp.toArray(new ModelObject[vexp.size()]),
				false
		));
	}

	/**
	 *
	 * Unlink objects from VC_Option
	 */
	public static void unlinkComponent(BOMLine[] vpbline, String opt_value)
			throws Exception{
		// A null or empty array returns without any service call.
		if(vpbline == null || vpbline.length < 1) return;

		// Option name and parent are taken from the first line only, so every line passed must
		// share that occurrence id and parent.
		String option = "_$VLC$_" + TC_StrManager.Occurrence.getUnpreciseId(vpbline[0]);
		BOMLine parent = (BOMLine) vpbline[0].get_bl_parent();
		ServiceData serviceData[] = null;

		System.out.println("  - Remove PTK reference '" + opt_value
				+ "' from Variant Option '" + option);
		// Only the removal half runs here because aval is null.
		serviceData = optionUpdate(option, parent, opt_value, null);

		// Re-queries the parent revision's options after the removal; only the first returned
		// entry is inspected.
		TC_VariantOptions voptions[] = getOption((ItemRevision) parent.get_bl_revision());
		if(voptions.length > 0){
			// A null index makes get_option_value return the option's whole values array.
			Object vopt[] = (Object[]) TC_VariantOptions.get_option_value(voptions[0],option,null);
			// The first two values are the "0" and "1" set at creation; fewer than 3 means no
			// other reference remains, e.g. [0,1,SRV] minus SRV leaves [0,1] and the conditions
			// are deleted.
			if(vopt.length < 3){
				System.out.println("  - Remove Variant " + vpbline.length + " Condition(s)");
				DeleteVariantCondInput input[] 
						= new DeleteVariantCondInput[vpbline.length];
				for (int i = 0; i < vpbline.length; i++) {
					input[i] = new DeleteVariantCondInput();
					input[i].bomLine = vpbline[i];
					input[i].clientId = "VM";
				}
				serviceData = new ServiceData[]{
					Session.get_SM_Service().deleteVariantConditions(input)};
				// The result is checked with code 0 in the accepted list.
				Session.chkServiceData(serviceData, new int[]{0});
				Session.printServiceDataObject(serviceData);

			} else {
				String vstr = "";
				// Joins the remaining references: values [0,1,A,B] give " A B", printed as "A,B";
				// a value containing a space would also be split by the replace.
				for (int i = 2; i < vopt.length; i++) vstr += " " + vopt[i];
				System.out.println("  - Variant condition "
						+ option + " is also used in: "
						+ vstr.trim().replace(' ', ','));
			}
		}
	}

	/**
	 * Gets the display values of a type key property
	 */
	public static String[] getVCProperty(Object ir, String propname)
			throws Exception{
		// The property name is mapped through the system property
		// "Preferences.TypeKey.TK_AttrName_"+propname; a null name or a missing mapping throws
		// before any lookup.
		if(propname == null)
			throw new Exception("Property name not defined");

		String propkey = "Preferences.TypeKey.TK_AttrName_" + propname;
		String attrname = System.getProperty(propkey);
		if(attrname == null)
			throw new Exception("Property '" + propkey + "' not defined");

		Vector values = new Vector();
		String value;
		// ir may be a single object or several; each is read as a WorkspaceObject and null display
		// values are skipped, so the result can be shorter than the input.
		WorkspaceObject wso[] = Arr.toArray(ir, WorkspaceObject.class);
		for (int i = 0; i < wso.length; i++) {
			value = TC_Object.getProp(wso[i], attrname).getDisplayValue();
			if(value != null) values.add(value);
		}

		return (String[]) values.toArray(new String[values.size()]);
	}

	public static ModelObject getRelatedVCRoot(ItemRevision ir,
			String ident) throws Exception{
		// Throws if no related object exists; with ident null the first related object is returned
		// without any further check.
		ModelObject rel[] = DataManager.getRelatedObjects(ir, ptk_relname, ptk_typename);
		if(rel == null || rel.length == 0) throw new Exception("No related PTK Items found");
		if(ident == null) return rel[0];
		ItemRevision item = DataManager.getItemRevision(ident);
		String related = "";
		// Each related object's description is added with a leading ", " so the error message can
		// list them all; rel is non-empty here, so substring(2) only strips the first separator.
		for(int i = 0, n = rel.length; i < n; i++){
			related += ", " + TC_Object.getShortDescr(rel[i]);
			if(rel[i].equals(item)) return rel[i];
		}
		throw new Exception("Not expected PTK Item '" + ident
				+ "' ( Related PTK Items:  " + related.substring(2) + " )");
	}


	/** Classic Options :
	 * *******************************************************/
	public static class TC_VariantOptions {
		/**
		 * Pairs a revision with the classic options returned for it.
		 */
		public ItemRevision ir;
		public ClassicOptionInfo options[];
		public TC_VariantOptions(ItemRevision item, ClassicOptionInfo opt[]){
			this.ir = item;
			this.options = opt;
		}

		/**
		 * Returns a flat array: "_$REV$_" plus the revision string first, then each option name
		 * followed by its values array when it has values, e.g. A[0,1] and B[] give ["_$REV$_r",
		 * "A", [0,1], "B"]; no options give an empty array.
		 */
		public Object get_options() throws Exception{
			Vector opt = new Vector();
			Vector vls = new Vector();
			for(int i = 0; i < options.length; i++){
				opt.add(options[i].optionName);
				vls.clear();
				for(int c = 0; c < options[i].values.length; c++)
					vls.add(options[i].values[c]);
				if(vls.size() > 0)
					opt.add(vls.toArray());
			}
			if(opt.size() > 0) opt.add(0, "_$REV$_" + ir.get_object_string());
			return opt.toArray();
		}

		/**
		 * With idx null the whole values array of the first option named key is returned;
		 * otherwise idx is parsed as a decimal string index, an index past the end moves on to
		 * later options of the same name, and no match returns null.
		 */
		public static Object get_option_value(
				TC_VariantOptions own, Object key, Object idx) throws Exception{
			int inx;
			for(int i = 0; i < own.options.length; i++){
				if(own.options[i].optionName.equals(key)){
					if(idx == null) return own.options[i].values;
					inx = Integer.parseInt((String) idx);
					if(inx < own.options[i].values.length) return own.options[i].values[inx];
				}
			}
			return null;
		}
	}

	/**
	 * Queries all given revisions in one call and wraps each returned entry.
	 */
	public static TC_VariantOptions [] getOption(Object item) throws Exception{
		Vector result = new Vector();
		ItemRevision ir[] = Arr.toArray(item, ItemRevision.class);
		ClassicOptionsResponse response = Session.get_SM_Service().queryClassicOptions(ir);
		for(int i = 0; i < response.itemRevisionOptionData.length; i++)
			result.add(new TC_VariantOptions(response.itemRevisionOptionData[i].itemRevision,
					response.itemRevisionOptionData[i].optionData));
		return (TC_VariantOptions[]) result.toArray(new TC_VariantOptions[result.size()]);
	}

	public static ServiceData setOption(String option,
			String operation, BOMLine bline, String value) throws Exception{

		// The identity comparison matches the "DeleteOption" literal that optionDelete passes,
		// since equal string literals share one instance.
		if(operation == "DeleteOption"){
			DelClassicOptionsInput input[] = new DelClassicOptionsInput[1];
			input[0] = new DelClassicOptionsInput();
			input[0].bomLine = bline;
			input[0].optionNames = new String[1];
			input[0].optionNames[0] = option;
			return Session.get_SM_Service().deleteClassicOptions(input);

		} else if (value == null) {
			return null;
		}

		CreateUpdateClassicOptionsInput input[] 
				= new CreateUpdateClassicOptionsInput[1];
		input[0] = new CreateUpdateClassicOptionsInput();
		input[0].bomLine = bline;
		input[0].operation = operation;
		input[0].options = new ClassicOptionInfo[1];
		input[0].options[0] = new ClassicOptionInfo();
		input[0].options[0].optionName = option;
		// Values are split on '|', so "0|1" becomes two values and a string without '|' becomes
		// one.
		input[0].options[0].values = value.split("\\|");
		return Session.get_SM_Service().createOrUpdateClassicOptions(input);
	}

	/**
	 * Always returns two elements, removal first and addition second; either is null when its
	 * value is null.
	 */
	public static ServiceData[] optionUpdate(String option, BOMLine bline,
			String rval, String aval) throws Exception{
		return new ServiceData[]{
			setOption(option, "RemoveValue", bline, rval),
			setOption(option, "AddValue", bline, aval)
		};
	}

	public static ServiceData optionCreate(String option, BOMLine bline,
			String value) throws Exception{
		return setOption(option, "CreateOption", bline, value);
	}

	public static ServiceData optionDelete(String option, BOMLine bline) throws Exception{
		return setOption(option, "DeleteOption", bline, null);
	}


	/** Variant Rules :
	 * *******************************************************/
	public static class TC_VariantRule extends TC_Object{

		/**
		 * Wraps a variant rule through TC_Object; the accessors read rule properties by name.
		 */
		public TC_VariantRule(Object var){
			super(var);
		}

		public Object get_ir() throws Exception{
			return this.getPropertyObject("item_revision");
		}

		public String get_content() throws Exception{
			return this.getProperty("contents");
		}

		@Override
		public String get_description() throws Exception{
			return this.getProperty("object_desc");
		}

	}

	/**
	 * Flattens the revision-to-rules map into one array; rule order follows the map's key
	 * iteration.
	 */
	public static TC_VariantRule[] getRules(Object item) throws Exception{
		Vector result = new Vector();
		ItemRevision ir[] = Arr.toArray(item, ItemRevision.class);
		GetVariantRulesResponse response = Session.get_SM_Service().getVariantRules(ir);
		Iterator itr = response.inputItemRevToVarRules.keySet().iterator();
		while(itr.hasNext()){
			Object var[] = (Object[]) response.inputItemRevToVarRules.get(itr.next());
			for(int i = 0; i < var.length; i++)
				result.add(new TC_VariantRule(var[i]));
		}
		return (TC_VariantRule[]) result.toArray(new TC_VariantRule[result.size()]);
	}

	/**
	 * Returns the first rule whose name equals name exactly, or null if none does.
	 */
	public static TC_VariantRule getRule(ItemRevision ir, String name) throws Exception{
		TC_VariantRule rl[] = getRules(ir);
		for(int i = 0; i < rl.length; i++)
			if(name.equals(rl[i].get_name()))
				return rl[i];
		return null;
	}

	/**
	 * Steps of the setRule protocol: INIT, then NEW and OPTION for each rule, then SUBMIT.
	 */
	public static enum RuleOption {
		INIT, NEW, OPTION, SUBMIT
	}

	public static VariantRule[] setRule(TC_VarManager.RuleOption
			option, ItemRevision rev, String name, String desc) throws Exception{
		// INIT only empties the pending rule list; vr_options and vr_input keep their contents.
		if(option == RuleOption.INIT){
			vr_inputs.clear();
        } else if (option == RuleOption.NEW){
			// Before starting a new rule, the buffered options are sealed into the previous
			// vr_input.
			vr_input.options = vr_options.toArray(
					new OptionsInfo[vr_options.size()]);
			vr_options.clear();

			// new rule
			vr_input = new CreateVariantRulesInfo();
			// The rule is added to vr_inputs at once, so the options sealed later reach the batch
			// through this same object.
			vr_input.parent = null;
			vr_input.relation = System.getProperty("Preferences.VR.RelationType");
			vr_input.rev = rev;
			vr_input.vruleDescription
					= (desc != null ? desc.trim() : "");
			vr_input.vruleName = name;
            vr_inputs.add(vr_input);
			L("Add new rule: " + vr_input.vruleName + "  [ "
					+ vr_inputs.size() + " ]");

		} else if (option == RuleOption.OPTION){
			// add options
			OptionsInfo _option = new OptionsInfo();
			// For OPTION, name is the option name, desc the value and rev the revision it belongs
			// to; nothing is sent until SUBMIT.
			_option.assocRev = rev;
			_option.optionName = name;
			_option.optionValue = desc;
			vr_options.add(_option);

		} else if (option == RuleOption.SUBMIT) {
			// Update last/commit rule options 
            vr_input.options
					= vr_options.toArray(
							new OptionsInfo[vr_options.size()]);

            // The last rule's options were sealed just above; vr_inputs is cleared before the
            // result is checked, so a failing check still drops the batch.
            L("Submitting " + vr_inputs.size() + " rule(s) ... ");
			CreateVariantRulesResponse response
					= Session.get_SM_Service().createVariantRules(
							vr_inputs.toArray(
									new CreateVariantRulesInfo[vr_inputs.size()]));
			vr_inputs.clear();
			Session.chkServiceData(response.serviceData);
			// One VariantRule per output entry, in the order of the response.
			VariantRule vr[] = new VariantRule[response.output.length];
			for(int i = 0; i < vr.length; i++)
				vr[i] = response.output[i].vrule;
			return vr;

		} else {
			// A null option also ends here.
			throw new Exception("Unknown option '" + option + "'");
		}
		// INIT, NEW and OPTION return null; only SUBMIT returns rules.
		return null;
	}

	/**
	 * Deletes every rule that getRulesByPattern matches, passing true to deleteObjects.
	 */
	public static ServiceData[ ] deleteRules(ItemRevision ir, String _filter) throws Exception{
		Collection vr = getRulesByPattern(ir, _filter).values();
		return DataManager.deleteObjects((VariantRule[])
				vr.toArray(new VariantRule[vr.size()]), true);
	}

	/**
	 * Finds Variant rules matching a name or description pattern
	 */
	public static Map<String, VariantRule> getRulesByPattern(
			ItemRevision ir, String _pattern) throws Exception{

		// A rule matches if the pattern is "*", equals its name, or occurs literally in its
		// description followed by '|' or the end: "|PTK=P1" matches "001|PTK=P1|ASN=X" but not
		// "001|PTK=P12".
		Object rules[] = getRules(ir);
		Vector vrefs = new Vector();
		for (int i = 0; i < rules.length; i++)
			if("*".equals(_pattern)
			|| ((TC_VariantRule) rules[i]).get_name().equals(_pattern)
			|| ((TC_VariantRule) rules[i]).get_description().matches(".*"
					+ Pattern.quote(_pattern) + "(\\|.*|$)"))
				vrefs.add(((TC_VariantRule) rules[i]).tc_item);

		// create rules map:
		Map<String, VariantRule> vr = new HashMap<String, VariantRule>();
		// Keyed by the object_string display value, so rules with equal display strings collapse
		// and the last one kept wins.
		for(ModelObject rule : (Vector<ModelObject>) vrefs)
			vr.put(TC_Object.getProp(rule, "object_string").getDisplayValue(),
					(VariantRule) rule);

		return vr;
	}

	/**
	 * Adds a new Variant Rule with its options to the pending rule inputs
	 */
	public static void addVR(ItemRevision ir, String name, String desc,
			Map<ItemRevision, String> rmap, String serverId) throws Exception{
		
		// Must run between setRule INIT and SUBMIT, as createVR and renewVRs call it.
		L("--START--");
		L("MasterIR: " + TC_Object.getID(ir));
		L("Rule name: " + name);
		L("Description: " + desc);
		// remove older rules
		deleteRules(ir, name);

		// deleteRules just above removes rules on ir whose name equals name or whose description
		// contains it as a '|'-terminated piece, so a rerun replaces them.
		setRule(RuleOption.NEW, ir, name, desc);

		String asn[], ar[];
		for(ItemRevision item : rmap.keySet()){
			// Each map value is a comma-separated spec; pieces without '=' are skipped, so the
			// leading rule name that computeVRD puts first produces no option.
			asn = rmap.get(item).split(",");

			// check for existing Options for this Revision (list. item.options)
			ClassicOptionsResponse response
					= Session.get_SM_Service().queryClassicOptions(
							new ItemRevision[]{item});
			Session.chkServiceData(response.serviceData);
			Vector opx = new Vector();
			for(ClassicOptionData optdata : response.itemRevisionOptionData)
				for(ClassicOptionInfo option : optdata.optionData)
					opx.add(option.optionName);

			// set Options
			for(String ref : asn){
				if(ref.indexOf('=') >= 0){
					ar = ref.split("=");
					String k = "_$VLC$_" + ar[0].trim(),
							v = ar[1].trim();
					// opx is queried once per revision before the loop; a key missing there is
					// first created and linked with serverId as the value.
					if(!opx.contains(k)){
						L("Detected reference to non existing Variant Option '"
								+ k + "' -> do LinkComponent ...");
						linkComponent(item, k, serverId);
					}
					// Option names get the "_$VLC$_" prefix so they match the names linkComponent
					// creates.
					setRule(RuleOption.OPTION, item, k, v);
				}
			}
		}
		L("--END--");
	}

	/**
	 * Create Variant Rule
	 */
	public static VariantRule createVR(ItemRevision ir, String name,
			String desc, Map<ItemRevision, String> rm, String serverId)
			throws Exception{

		// Runs the whole protocol for a single rule and returns the first created rule, or null if
		// none came back.
		setRule(RuleOption.INIT, null, null, null);
		addVR(ir, name, desc, rm, serverId);
		VariantRule vr[] = setRule(RuleOption.SUBMIT, null, null, null);
		return vr.length > 0 ? vr[0] : null;
	}

	/**
	 * With a job name the PTK item read from the job replaces vrt and is later used for batch
	 * cloning.
	 */
	static void renewAllVRs(ItemRevision ir, ModelObject vrt, String jobName) throws Exception{
		ModelObject jva[] = null;
        if(jobName != null){
			jva = TC_Clone.getPTKFromJob(ir, jobName);
			vrt = jva[0]; // read PTK item
		}
        
		// The BOM is expanded fully and closed in finally, even if collecting fails.
		BOMWindow bwin = DataManager.getBOMWindow(ir);
		Map vcx;
		try {
			BOMLine bline = (BOMLine) bwin.get_top_line();
			DataManager.expandStr(bline);
			vcx = collectVCs(bline, vrt.getPropertyObject("item_id").getStringValue(), vrt,
					false, new HashMap<ItemRevision, String>(), new Vector<ItemRevision>());
		} finally {
			DataManager.closeBOM(ir, false);
		}

		// UIDs are collected first because each pass logs out and reloads both objects by UID
		// before refreshing them.
		ArrayList ulst = new ArrayList();
		for(ItemRevision rev : (Set<ItemRevision>) vcx.keySet())
			ulst.add(rev.getUid());

		String uid = vrt.getUid();
		for(String rm : (ArrayList<String>) ulst){
			Session.logout();
			ModelObject obj[] = DataManager.getItemFromUID(new String[]{rm, uid});
			Session.get_DM_Service().refreshObjects(obj);
			// Each revision holding a VC string gets its rules rebuilt in single mode, covering
			// only its own top line.
			renewVRs((ItemRevision)obj[0], obj[1], false);
		}
		Session.logout();

		// Launch WF-background cloning
        if(jobName != null)
            TC_Clone.doWFLBatchClone(ir, jva[0], (EPMTask)jva[1]);
	}

	static Map<String, VariantRule> renewVRs(
			ItemRevision master, ModelObject tlo, boolean singleMode) throws Exception{

		// The PTK item id tags every rule this method creates and deletes.
		String ptk_id = tlo.getPropertyObject("item_id").getDisplayValue();
		L("Start refreshing Variant Rules ...");
		int idx = 0;
		String lov[], lovs[];
		Vector lvx = new Vector();
        // idx starts at 0 and is incremented before the test, so "LOV:1" to "LOV:99" are read,
        // stopping at the first missing or empty value.
        for(;++idx < 100;){
        	lov = VC_Property.getItemValue(tlo, "LOV:"+idx, false);
			if(lov == null || lov.length == 0 || lov[0].length() == 0) break;
			// Keeps the text before the first space-quote pair and drops spaces, e.g. 'A, B
			// "label"' becomes "A,B".
			lov[0] = lov[0].split(" \"")[0].replace(" ", "");
			L("LOV:" + idx + "=" + lov[0]);
			lvx.add(lov[0]);
        }
		lovs = (String[]) lvx.toArray(new String[lvx.size()]);
		if(lovs.length == 0) throw new Exception("PTK LOVs list is empty ...");

		String ptk_asn[] = VC_Property.getItemValue(tlo, "ASN", false)
				, loc_asn[];
		// The PTK's ASN list is required, while the master's own ASN list is optional.
		if(ptk_asn == null || ptk_asn.length < 1)
			throw new Exception("PTK ASNs not found");

		loc_asn = VC_Property.getItemValue(master, "ASN", false);
		L("IR:       " + TC_Object.getID(master));
		L("PTK:      " + ptk_id);
		L("PTK_ASN:  " + ptk_asn[0]);
		if(loc_asn != null && loc_asn.length > 0)
			L("BG_ASN:   " + loc_asn[0]);

		// Remove old rules
		String vr_name = "|PTK=" + ptk_id;
		Collection<VariantRule> rules = getRulesByPattern(master, vr_name).values();
		L("Found " + rules.size() + " old PTK rule(s) [" + vr_name + "]");
		if(rules.size() > 0){
			L("Remove old rule(s)");
			L("Check access rights ... ");
			
			boolean fa = false;
			for(ModelObject rule : rules){
				String prot = TC_Object.getProp(rule, "protection").getStringValue();
				// Every old rule must have protection starting with "RWD"; if any lacks it,
				// nothing is deleted and the method throws.
				if(!prot.startsWith("RWD")){
					fa = true;
					L("  - "
						+ rule.getPropertyObject("object_string") + " : Access denied!"
						+ "  {" + prot.substring(0, 4) + '}');
				}
			}
			if(fa) throw new Exception("One or more rules can not be deleted -> Access denied!");
	        else L("OK!");

	        L("Removing old rules ...");
			for(ModelObject rule : rules)
				L("  [X]  "
					+ TC_Object.getProp(rule, "object_string").getDisplayValue()
					+ " [ " + TC_Object.getProp(rule, "object_desc").getDisplayValue() + " ]");
			
			VariantRule[] okrules = rules.toArray(new VariantRule[rules.size()]);
			// Deletion runs in order: objects referencing the ConfigurationContexts, the contexts,
			// then the rules, so each object is deleted after whatever refers to it.
			ModelObject refc[] = DataManager.whereReferenced(okrules, "ConfigurationContext");
			if(refc.length > 0){
				L("  - Remove " + refc.length + " referencing ConfigurationContext element(s)");
				Session.chkServiceData(DataManager.deleteObjects(
						DataManager.whereReferenced(Arr.toArray(refc, WorkspaceObject.class), null), true));
				Session.chkServiceData(DataManager.deleteObjects(refc, true));
			}
			Session.chkServiceData(DataManager.deleteObjects(okrules, true));

	        L("Old rules removed successfully!");
		}

		// Queried again only to report what remains.
		rules = getRulesByPattern(master, vr_name).values();
		L(reportList(rules, "Item has now " + rules.size() + " PTK rule(s):", "object_desc"));

		// Collect VC-Conditions
		Map<ItemRevision, String> rmap;
		Map<String, VariantRule> vrmap;
		// browse BOM lines
		BOMWindow bwin = DataManager.getBOMWindow(master);
		// the window is closed at the end even when collecting or creating the rules fails
		try {
		BOMLine bline = (BOMLine) bwin.get_top_line();
		// In single mode only the top line is expanded, and collectVCs does not recurse.
		if(singleMode){
			// SINGLE ==============================================================================
			L("STR-Mode: SINGLE, expand one level only ...");
			DataManager.expandOneLevel(bline);
		} else {
			// MULTI ===============================================================================
			L("STR-Mode: MULTI, expand assembly ...");
			DataManager.expandStr(bline);
		}
		L("Collecting VC data ...");
		rmap = collectVCs(bline, tlo.getPropertyObject("item_id").getStringValue(), tlo,
				singleMode, new HashMap<ItemRevision, String>(), new Vector<ItemRevision>());
		L(". found " + rmap.size() + " VC object(s)");

		// Without VC objects no rules are created, yet the old rules are still removed.
		vrmap = new HashMap<String, VariantRule>();
		if(rmap.size() > 0){
			String sfx, vr_split[];
			List<String> ptk_list;

			// compute rule names
			vr_split = ptk_asn[0].split((ptk_asn[0].indexOf('|') < 0) ? "," : "\\|");
			for(int i = 0; i < vr_split.length; i++)
				vr_split[i] = vr_split[i].trim();
			ptk_list = Arrays.asList(vr_split);

			// background
			if(loc_asn != null && loc_asn.length > 0){
				vr_split = loc_asn[0].split((loc_asn[0].indexOf('|') < 0) ? "," : "\\|");
				for(int i = 0; i < vr_split.length; i++)
					vr_split[i] = vr_split[i].trim();
			}

			L("Creating new rules ...");
			int cnt = 0;
			Map<ItemRevision,String> ref = new HashMap<ItemRevision,String>();
			VariantRule vxl[];

			// All rules go into one batch: INIT here, one NEW per accepted name in addVR, and one
			// SUBMIT after the loop.
			setRule(RuleOption.INIT, null, null, null);
			for(String lw : vr_split){
				if(!ptk_list.contains(lw)){
					L("[Warning] Rule '" + lw
							+ "' not found in the list of PTK ASNs -> ignore ...");
				} else {
					L("  " + (++cnt) + ". " + lw + " ... ");
					// For the second accepted name X and PTK P1 this gives "002|PTK=P1|ASN=X",
					// which the vr_name pattern matches on the next run.
					sfx = String.format("%03d", cnt) + "|PTK=" + ptk_id + "|ASN=" + lw;
					// ref is reused for each rule; addVR reads it fully before the next pass
					// clears it.
					ref.clear();
					for(ItemRevision rev : rmap.keySet()){
						ref.put(rev, computeVRD(lw, rmap.get(rev), lovs));
					}
					// sfx becomes the description, and ptk_id is the value linkComponent adds for
					// options that are missing.
					addVR(master, lw, sfx, ref, ptk_id);
				}
			}
			L("Submitting VR changes ...");
			vxl = setRule(RuleOption.SUBMIT, null, null, null);
			L("Created " + vxl.length + " new Variant Rules ...");
			// Keyed by object name, so duplicate names keep the last rule.
			for(VariantRule vx : vxl)
				vrmap.put(vx.get_object_name(), vx);
		}

		// check rules
		rules = getRulesByPattern(master, vr_name).values();
		L(reportList(rules, "Item < " + TC_Object.getID(master)
				+ " > has now " + rules.size() + " PTK rule(s):", "object_desc"));


		} finally {
		DataManager.closeBOM(master, false);
		}
		L("--END--");
		return vrmap;
	}

	static boolean isPTKReferencedBy(ModelObject ir, ModelObject ref) throws Exception{
		// Reads the configured relation property and tests plain equality against ref.
		ModelObject ptk[] = ir.getPropertyObject(ptk_relname).getModelObjectArrayValue();
		for(ModelObject pt : ptk)
			if(pt.equals(ref)) return true;
		return false;
	}

	static Map<ItemRevision, String> collectVCs(BOMLine bline, String mname,
			ModelObject ptk, boolean singleMode, Map<ItemRevision, String> rmap,
			Vector<ItemRevision> acc) throws Exception{
		// Leaf lines are skipped, so only assemblies are checked, and a revision already in acc is
		// visited once even when it appears several times.
		if(!bline.get_bl_has_children()) return rmap;
		ItemRevision ir = (ItemRevision) bline.get_bl_revision();
		if(acc.contains(ir)) return rmap;

		// get VC Condition
		acc.add(ir);
		// The key joins mname and the item id with two backslash characters, e.g. "VC:P1" + two
		// backslashes + "A".
		String vc[] = VC_Property.getItemValue(ir, "VC:" + mname
				+ "\\\\" + ir.getPropertyObject("item_id").getStringValue(), false);
		if(vc != null && vc.length > 0){
			// Any revision with a VC string must be related to this PTK, or the whole collection
			// fails.
			if(!isPTKReferencedBy(ir, ptk)){
				throw new Exception("Found 150% Item without PTK relation:  "
						+ TC_Object.getShortDescr(ir));
			}
			// Only the first value is kept.
			rmap.put(ir, vc[0]);
		}

		// Recursion passes the same rmap and acc down, so every level adds to one map.
		if(!singleMode){
			ModelObject chl[] = bline.get_bl_child_lines();
			for(ModelObject cxl : chl)
				collectVCs((BOMLine) cxl, mname, ptk, singleMode, rmap, acc);
        }
		return rmap;
	}

	// Builds "rule,option=1|0,..." by matching the rule name against each option's value patterns
	static String computeVRD(String vrname, String spec, String[] lovs) throws Exception{
		String tva, opt[], val[], vrd = vrname, tmp;
		for(String vr_spec : spec.split("\\|")){
			tva = "";
			opt = vr_spec.split("=");
			for(String el : ((opt.length > 1) ? opt[1] : "").split("\u00b0")){
				if(tva != "") tva += "|";
				val = el.split(":");
				for(int i = 0; i < lovs.length; i++){
					// An empty or missing position uses the LOV's whole value list; a leading '!'
					// adds a negative lookahead and then the full list.
					tmp = (i < val.length && val[i].length() > 0) ? val[i] : lovs[i];
					if(tmp.startsWith("!")){
						tva += "(?!" + tmp.replace("!", "") + ")";
						tmp = lovs[i];
					}
					tva += "(" + tmp + ")";
				}
			}
			// With lovs {"A,B","1,2"}, "X=A:" builds "((A)(1|2))", so rule "A2" gives "A2,X=1" and
			// "B1" gives "B1,X=0"; with "!A" instead, "B1" matches and "A1" does not.
			vrd += "," + opt[0] + "=" + ((vrname.matches("(" + tva.replace(" ","")
					.replace(",", "|").replace(".", "\\.") + ")")) ? 1 : 0);
		}
		return vrd;
	}

	public static String reportList(Collection<VariantRule> vr, String msg, String pname)
			throws Exception{
		// One line per rule after msg, with the pname property in brackets when pname is not null.
		String rpt = msg;
		for(VariantRule rule : vr)
			rpt += "\n  - "
					+ TC_Object.getProp(rule, "object_string").getDisplayValue()
					+ ((pname != null) ? " [ "
							+ TC_Object.getProp(rule, pname).getDisplayValue() + " ]" : "");
		return rpt;
	}

}
