/*
 * BOM window, structure, option and variant calls here write straight to the shared in-memory
 * store reached through st(), so each change is visible at once and failures are gathered per
 * input by each(). Unlike the real service, this stub ignores several arguments that the library
 * acts on, as noted at each method.
 */
package com.teamcenter.services.strong.cad;

import com.teamcenter.services.strong.cad._2007_01.StructureManagement.AttributesInfo;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateBOMWindowsInfo;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateBOMWindowsOutput;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateBOMWindowsResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.CreateOrUpdateRelativeStructureResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.GetVariantRulesResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.RelativeStructureChildInfo;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.WindowsResponse;
import com.teamcenter.services.strong.cad._2007_06.StructureManagement.ClassicOptionInfo;
import com.teamcenter.services.strong.cad._2007_06.StructureManagement.CreateUpdateClassicOptionsInput;
import com.teamcenter.services.strong.cad._2007_06.StructureManagement.DelClassicOptionsInput;
import com.teamcenter.services.strong.cad._2007_06.StructureManagement.DeleteVariantCondInput;
import com.teamcenter.services.strong.cad._2007_09.StructureManagement.CreateOrUpdateVariantCondInput;
import com.teamcenter.services.strong.cad._2007_09.StructureManagement.VariantCondInfo;
import com.teamcenter.services.strong.cad._2007_12.StructureManagement.ClassicOptionData;
import com.teamcenter.services.strong.cad._2007_12.StructureManagement.ClassicOptionsResponse;
import com.teamcenter.services.strong.cad._2007_12.StructureManagement.CreateOrUpdateRelativeStructureInfo2;
import com.teamcenter.services.strong.cad._2007_12.StructureManagement.CreateOrUpdateRelativeStructurePref2;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.CreateVariantRulesInfo;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.CreateVariantRulesOutput;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.CreateVariantRulesResponse;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsInfo;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsOutput;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsPref;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsResponse;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSData;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelInfo;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelOutput;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelPref;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelResponse2;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.OptionsInfo;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ReconfigureBOMWindowsInfo;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.BOMWindow;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.VariantRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Rec;
import standin.Service;
import standin.Store;

/** Stand-in for the SOA client library (see README): BOM windows, structure, classic options and variant rules. */
public class StructureManagementService extends Service {
	private StructureManagementService(Connection conn) {
		super(conn);
	}

	public static StructureManagementService getService(Connection conn) {
		return new StructureManagementService(conn);
	}

	/**
	 * Only each input's item revision is read. The library's input also carries revision rule and
	 * configuration settings, and its output also returns the window's top line; this stub does
	 * neither.
	 */
	public CreateBOMWindowsResponse createBOMWindows(CreateBOMWindowsInfo[] infos) {
		CreateBOMWindowsResponse resp = new CreateBOMWindowsResponse();
		resp.serviceData = sd();
		resp.output = new CreateBOMWindowsOutput[infos.length];
		for (int i = 0; i < infos.length; i++) {
			CreateBOMWindowsOutput o = resp.output[i] = new CreateBOMWindowsOutput();
			CreateBOMWindowsInfo in = infos[i];
			each(resp.serviceData, () -> o.bomWindow = (BOMWindow) m(st().window(r(in.itemRev))));
		}
		return resp;
	}

	private ExpandPSData data(Rec line) {
		ExpandPSData d = new ExpandPSData();
		d.bomLine = (BOMLine) m(line);
		return d;
	}

	private ExpandPSData[] children(Rec line) {
		List<Rec> l = st().children(line, true);
		ExpandPSData[] ret = new ExpandPSData[l.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = data(l.get(i));
		return ret;
	}

	/**
	 * The exclude filter and the preference are ignored here. The real service uses them to leave
	 * out lines and to return each line's item revision.
	 */
	public ExpandPSOneLevelResponse2 expandPSOneLevel(ExpandPSOneLevelInfo info, ExpandPSOneLevelPref pref) {
		ExpandPSOneLevelResponse2 resp = new ExpandPSOneLevelResponse2();
		resp.serviceData = sd();
		List<ExpandPSOneLevelOutput> out = new ArrayList<>();
		for (BOMLine l : info.parentBomLines)
			each(resp.serviceData, () -> {
				ExpandPSOneLevelOutput o = new ExpandPSOneLevelOutput();
				o.parent = data(r(l));
				o.children = children(r(l));
				out.add(o);
			});
		resp.output = out.toArray(new ExpandPSOneLevelOutput[0]);
		return resp;
	}

	/** One output for each line of the structure, parents before their children. */
	public ExpandPSAllLevelsResponse expandPSAllLevels(ExpandPSAllLevelsInfo info, ExpandPSAllLevelsPref pref) {
		// As in expandPSOneLevel, the filter and the preference are not applied.
		ExpandPSAllLevelsResponse resp = new ExpandPSAllLevelsResponse();
		resp.serviceData = sd();
		List<ExpandPSAllLevelsOutput> out = new ArrayList<>();
		List<Rec> todo = new ArrayList<>();
		for (BOMLine l : info.parentBomLines)
			each(resp.serviceData, () -> todo.add(r(l)));
		while (!todo.isEmpty()) {
			Rec line = todo.remove(0);
			ExpandPSAllLevelsOutput o = new ExpandPSAllLevelsOutput();
			o.parent = data(line);
			o.children = children(line);
			out.add(o);
			todo.addAll(0, st().children(line, true));
		}
		resp.output = out.toArray(new ExpandPSAllLevelsOutput[0]);
		return resp;
	}

	/**
	 * Nothing is saved here, since structure edits such as createOrUpdateRelativeStructure write
	 * straight to the store. Each window is only resolved, so a window that no longer exists
	 * fails, whereas the real call commits the window's pending changes.
	 */
	public WindowsResponse saveBOMWindows(BOMWindow[] windows) {
		WindowsResponse resp = new WindowsResponse();
		resp.serviceData = sd();
		for (BOMWindow w : windows)
			each(resp.serviceData, () -> r(w));
		return resp;
	}

	public WindowsResponse closeBOMWindows(BOMWindow[] windows) {
		WindowsResponse resp = saveBOMWindows(windows);
		for (BOMWindow w : windows)
			each(resp.serviceData, () -> {
				for (Rec l : r(w).lines.values())
					st().objs.remove(l.uid);
				st().objs.remove(w.getUid());
			});
		return resp;
	}

	public WindowsResponse reconfigureBOMWindows(ReconfigureBOMWindowsInfo[] infos) {
		WindowsResponse resp = new WindowsResponse();
		resp.serviceData = sd();
		for (ReconfigureBOMWindowsInfo in : infos)
			each(resp.serviceData, () -> r(in.bomWindow).rule = r(in.objectForConfigure));
		return resp;
	}

	/**
	 * Adds an occurrence for each child; one whose bl_sequence_no matches an existing occurrence
	 * replaces it. The BOM view revision must be checked out by the caller.
	 */
	public CreateOrUpdateRelativeStructureResponse createOrUpdateRelativeStructure(
			CreateOrUpdateRelativeStructureInfo2[] infos, String bomViewType, boolean lastModified,
			CreateOrUpdateRelativeStructurePref2 pref) {
		// bomViewType, lastModified and pref are not read, so a view added for a revision without
		// one does not take the requested view type, as it would in the library.
		CreateOrUpdateRelativeStructureResponse resp = new CreateOrUpdateRelativeStructureResponse();
		resp.serviceData = sd();
		for (CreateOrUpdateRelativeStructureInfo2 in : infos)
			each(resp.serviceData, () -> {
				Rec rev = r(in.parent);
				List<Rec> views = st().refValue(rev, "structure_revisions");
				String uid = "(" + st().text(conn.user(), "user_id") + ")";
				if (!views.isEmpty() && !st().text(views.get(0), "checked_out_user").contains(uid))
					throw new Store.Err(48020, st().text(views.get(0), "object_string") + " is not checked out by " + uid);
				rev.precise = in.precise;
				for (RelativeStructureChildInfo c : in.childInfo) {
					Map<String, String> attrs = new LinkedHashMap<>();
					for (AttributesInfo a : c.occInfo.attrsToSet)
						attrs.put(a.name, a.value);
					Rec.Occ occ = null;
					for (Rec.Occ o : rev.occs)
						if (attrs.get("bl_sequence_no") != null && attrs.get("bl_sequence_no").equals(o.attrs.get("bl_sequence_no")))
							occ = o;
					if (occ == null)
						occ = st().newOcc(rev, r(c.child));
					occ.child = r(c.child);
					occ.attrs.putAll(attrs);
				}
				if (views.isEmpty())
					st().addView(rev);
				resp.serviceData.addUpdated(in.parent);
			});
		return resp;
	}

	private Rec lineItem(BOMLine l) {
		return st().item(st().lineRev(r(l)));
	}

	public ClassicOptionsResponse queryClassicOptions(ItemRevision[] revs) {
		ClassicOptionsResponse resp = new ClassicOptionsResponse();
		resp.serviceData = sd();
		List<ClassicOptionData> out = new ArrayList<>();
		for (ItemRevision rev : revs)
			each(resp.serviceData, () -> {
				ClassicOptionData d = new ClassicOptionData();
				d.itemRevision = rev;
				List<ClassicOptionInfo> l = new ArrayList<>();
				st().item(r(rev)).options.forEach((k, v) -> {
					ClassicOptionInfo i = new ClassicOptionInfo();
					i.optionName = k;
					i.values = v.toArray(new String[0]);
					l.add(i);
				});
				d.optionData = l.toArray(new ClassicOptionInfo[0]);
				out.add(d);
			});
		resp.itemRevisionOptionData = out.toArray(new ClassicOptionData[0]);
		return resp;
	}

	/** Operations CreateOption, AddValue and RemoveValue on the options of the line's item. */
	public ServiceData createOrUpdateClassicOptions(CreateUpdateClassicOptionsInput[] inputs) {
		ServiceData sd = sd();
		for (CreateUpdateClassicOptionsInput in : inputs)
			for (ClassicOptionInfo o : in.options)
				each(sd, () -> {
					Map<String, List<String>> opts = lineItem(in.bomLine).options;
					String on = "Option '" + o.optionName + "' of " + st().text(st().lineRev(r(in.bomLine)), "item_id");
					if ("CreateOption".equals(in.operation)) {
						if (opts.containsKey(o.optionName))
							throw new Store.Err(46041, on + " already exists");
						opts.put(o.optionName, new ArrayList<>(List.of(o.values)));
						return;
					}
					List<String> vals = opts.get(o.optionName);
					if (vals == null)
						throw new Store.Err(46010, on + " does not exist");
					for (String v : o.values)
						each(sd, () -> {
							if ("AddValue".equals(in.operation) && vals.contains(v))
								throw new Store.Err(46028, on + " already has the value '" + v + "'");
							if ("AddValue".equals(in.operation))
								vals.add(v);
							else if (!vals.remove(v))
								throw new Store.Err(46029, on + " has no value '" + v + "'");
						});
				});
		return sd;
	}

	public ServiceData deleteClassicOptions(DelClassicOptionsInput[] inputs) {
		ServiceData sd = sd();
		for (DelClassicOptionsInput in : inputs)
			for (String name : in.optionNames)
				each(sd, () -> {
					if (lineItem(in.bomLine).options.remove(name) == null)
						throw new Store.Err(46010, "Option '" + name + "' does not exist");
				});
		return sd;
	}

	/** The condition is kept on the occurrence; the VariantExpression listed as created may be deleted. */
	public ServiceData createOrUpdateVariantConditions2(CreateOrUpdateVariantCondInput[] inputs) {
		ServiceData sd = sd();
		for (CreateOrUpdateVariantCondInput in : inputs)
			each(sd, () -> {
				Rec line = r(in.bomLine);
				if (line.occ == null)
					throw new Store.Err(46007, "The top line " + in.bomLine + " has no occurrence for a condition");
				List<String[]> cond = new ArrayList<>();
				for (VariantCondInfo c : in.variantCondInfo)
					cond.add(new String[] { c.joinOperator, c.itemId, c.optionName, c.compOperator, c.value });
				line.occ.cond = cond;
				Rec exp = st().create("VariantExpression", "VariantExpression");
				exp.p.put("object_name", cond.size() + " clause(s)");
				sd.addCreated(m(exp));
				sd.addUpdated(in.bomLine);
			});
		return sd;
	}

	public ServiceData deleteVariantConditions(DeleteVariantCondInput[] inputs) {
		ServiceData sd = sd();
		for (DeleteVariantCondInput in : inputs)
			each(sd, () -> {
				Rec line = r(in.bomLine);
				if (line.occ != null)
					line.occ.cond = null;
				sd.addUpdated(in.bomLine);
			});
		return sd;
	}

	public GetVariantRulesResponse getVariantRules(ItemRevision[] revs) {
		GetVariantRulesResponse resp = new GetVariantRulesResponse();
		resp.serviceData = sd();
		resp.inputItemRevToVarRules = new HashMap<>();
		for (ItemRevision rev : revs)
			each(resp.serviceData, () -> {
				List<Rec> l = st().rules(r(rev));
				VariantRule[] a = new VariantRule[l.size()];
				for (int i = 0; i < a.length; i++)
					a[i] = (VariantRule) m(l.get(i));
				resp.inputItemRevToVarRules.put(rev, a);
			});
		return resp;
	}

	public CreateVariantRulesResponse createVariantRules(CreateVariantRulesInfo[] infos) {
		CreateVariantRulesResponse resp = new CreateVariantRulesResponse();
		resp.serviceData = sd();
		List<CreateVariantRulesOutput> out = new ArrayList<>();
		for (CreateVariantRulesInfo in : infos)
			each(resp.serviceData, () -> {
				Map<String, String> values = new LinkedHashMap<>();
				for (OptionsInfo o : in.options == null ? new OptionsInfo[0] : in.options)
					values.put(st().text(st().item(r(o.assocRev)), "item_id") + ":" + o.optionName, o.optionValue);
				CreateVariantRulesOutput o = new CreateVariantRulesOutput();
				o.vrule = (VariantRule) m(st().newRule(r(in.rev), in.vruleName, in.vruleDescription, in.relation, values));
				resp.serviceData.addCreated(o.vrule);
				out.add(o);
			});
		resp.output = out.toArray(new CreateVariantRulesOutput[0]);
		return resp;
	}
}
