/*
 * Routes text commands that a dispatcher sends under the key "tc" to session, data, query,
 * structure, property and variant operations in helper classes such as Session, DataManager,
 * TC_StrManager, TC_VarManager, VC_Property and TC_Clone. Register builds an enclosing instance
 * and binds a new H_TC_Handler to it, and the handler's Do reads the service name from the "-svc"
 * argument and then reads each later argument by flag and position. The handler keeps login
 * details, the last subcommand and an object property policy in fields between calls, so "policy
 * use" installs whatever earlier "policy set" calls built, and "policy restore" relies on an
 * earlier "use" having saved the original policy name. handleRet gathers the partial error
 * messages of ServiceData results into one exception. H_TC_VO reads classic options through the
 * structure management service.
 */
package com.dalredex.vm.tc_adapter.soa;

import com.dalredex.vm.tc_adapter.helpers.Arr;
import com.dalredex.vm.tc_adapter.uface.Dispatcher;
import com.dalredex.vm.tc_adapter.uface.M_Base;
import com.teamcenter.services.strong.cad.StructureManagementService;
import com.teamcenter.services.strong.cad._2007_12.StructureManagement;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.WorkspaceObject;
import com.teamcenter.soa.common.ObjectPropertyPolicy;

import java.util.HashMap;
import java.util.Vector;

/**
 * Has no fields of its own; its handler classes are non-static inner classes, so an instance is
 * needed only as their enclosing object.
 */
public class M_TC_SOA {
    
    
    
    /**
     * Creates an enclosing instance and binds a new H_TC_Handler to it with the p.new syntax
     * before adding it under "tc"; each call to Register makes a fresh handler with its own login
     * and policy state.
     */
    static public void Register(Dispatcher dispatcher) {
        M_TC_SOA p = new M_TC_SOA();
        dispatcher.AddHandler("tc", p.new H_TC_Handler());
    }
    
    /**
     * *************************************** 
     * Inner class H_TC_VO
     * 
     */
    public class H_TC_VO extends M_Base {
        /**
         * The field initializer runs during construction, so the service is bound to the
         * connection Session returns at that moment, and nothing here reassigns it when a later
         * connect or login happens.
         */
        private StructureManagementService smService = StructureManagementService.getService(Session.getConnection());
        
        public H_TC_VO() throws Exception {
            
        }
        
        /**
         * Sends all given revisions in one queryClassicOptions call and hands back only the
         * itemRevisionOptionData array of the response.
         */
        public StructureManagement.ClassicOptionData[] ReadOptions(ItemRevision[] rev) {
            return smService.queryClassicOptions(rev).itemRevisionOptionData;
        }
        
        /**
         * Answers every command with null, so dispatching to this class has no effect; its work is
         * reached by calling ReadOptions directly.
         */
        @Override
        public Object Do(String cmd, Dispatcher dispatcher) {
            return null;
        }
    }

    /**
     * *************************************** 
     * Inner class H_TC_Handler
     * 
     */
    public class H_TC_Handler implements Dispatcher.CmdHandler {
        /**
         * Connection and login values from the last connect or login; each is handed back to
         * dispatcher.Input as the third argument on the next call, so the field carries the value
         * across commands.
         */
        private String user = null;
        private String pass = null;
        private String host = null;
        /**
         * Starts as an empty string rather than null, so the first login passes "" as the group
         * when none was stored before.
         */
        private String group = "";
        /**
         * Holds the subcommand that a branch of Do reads, usually at position 2; as a field it
         * keeps the last value between calls and is overwritten by each branch that reads one.
         */
        private Object type = null;
        /**
         * Built up one type at a time by "policy set" and installed on the connection only by
         * "policy use"; each handler starts with an empty policy.
         */
        private ObjectPropertyPolicy my_policy = new ObjectPropertyPolicy();
        /**
         * Name of the connection's policy from before the first "policy use"; it is set once and
         * not cleared here, so "restore" always returns to that first policy.
         */
        private String ori_policy = null;  

        /**
         * Turns the partial errors of a service result into one exception. A single ServiceData is
         * wrapped into a one-element array, an Object[] is scanned as it is, and any other value,
         * including null, returns at once. Every message of every partial error is appended with a
         * trailing newline, e.g. one error with message "A" and one with "B" and "C" give
         * "A\nB\nC\n".
         */
        public void handleRet(String svc, Object ret, Dispatcher dispatcher) throws Exception {
            Object[] obj = null;
            if (ret instanceof Object[]) {
                obj = (Object[]) ret;
            }
            if (ret instanceof ServiceData) {
                obj = new Object[]{ret};
            }
            if (obj == null) {
                return;
            }
            String err = "";
            for (int i = 0; i < obj.length; i++) {
                // Array elements that are not ServiceData are skipped, so mixed result arrays are
                // allowed.
                if (obj[i] instanceof ServiceData) {
                    ServiceData sd = (ServiceData)obj[i];
                    int no_errs = sd.sizeOfPartialErrors();
                    if (no_errs > 0) {
                        for (int j = 0; j < no_errs; j++) {
                            String[] msgs = sd.getPartialError(j).getMessages();
                            // The null check lets a partial error without a message list add
                            // nothing instead of failing.
                            for (int k = 0; msgs != null && k < msgs.length; k++) {
                                err = err + msgs[k] + "\n";
                            }
                        }
                    }
                }
            }
            if (err != "") {
                throw new Exception(err);
            }
        }
        
        /**
         * Reads the service name at position 1 under -svc and chooses a branch. connect and login
         * return at once; the other branches return their own result or fall through to the final
         * return of null. Arguments a branch needs are read only inside that branch, so the same
         * position means different things for different services.
         */
        public Object Do(String cmd, Dispatcher dispatcher) throws Exception {        
            Object svc = dispatcher.Input("-svc", 1);
            
            if ("connect".equals(svc)) {
                // The host from an earlier connect is offered as the third argument, so a
                // reconnect can pass it again.
                host = (String) dispatcher.Input("-host", 2, host);
                return Session.connect(host);
            }
            if ("login".equals(svc)) {
                user = (String) dispatcher.Input("-user", 2, user);
                pass = (String) dispatcher.Input("~pass", 3, pass);
                group = (String) dispatcher.Input("-grp", 4, group);
                // Stores the user, password and group in the fields before the login call, so they
                // are kept for the next login even if this one fails.
                return Session.login(user, pass, group);
            }
            if ("logout".equals(svc)) {
                // logout returns nothing of its own and reaches the final return of null.
                Session.logout();
            } else if ("co".equals(svc)) {
                WorkspaceObject wso = (WorkspaceObject) dispatcher.Input("-wso", 2);
                // This local String shadows the type field, so a checkout leaves the stored
                // subcommand unchanged; the -opt value goes straight to checkOutWSO.
                String type = (String) dispatcher.Input("-opt", 3);
                return DataManager.checkOutWSO(wso, type);
            } else if ("ci".equals(svc)) {
                WorkspaceObject wso = (WorkspaceObject) dispatcher.Input("-wso", 2);
                DataManager.checkInWSO(wso);
                return null;
            } else if ("coc".equals(svc)) {
                WorkspaceObject wso = (WorkspaceObject) dispatcher.Input("-wso", 2);
                DataManager.cancelCheckOutWSO(wso);
                return null;
            } else if ("policy".equals(svc)) {
                // Policy subcommands are read at position 2 into the type field; set, get, ret,
                // use, restore and current are handled, and any other value throws.
                type = dispatcher.Input("-cmd", 2);
                if ("set".equals(type)) {
                    String type_name = (String) dispatcher.Input("-type", 3);
                    String prop_list = (String) dispatcher.Input("-list", 4);
                    // Removing an existing entry first makes set replace the type's property list
                    // rather than merge into it, e.g. set Item "a,b" then set Item "c" leaves only
                    // the list from the second call.
                    if (my_policy.getType(type_name) != null) {
                        my_policy.removeType(type_name);
                    }
                    // The list is split on commas with no trimming, so "a, b" gives the property
                    // names "a" and " b" with its leading space.
                    my_policy.addType(type_name, prop_list.split(","));
                    return my_policy;
                }
                if ("get".equals(type)) {
                    String name = (String) dispatcher.Input("-name", 3);
                    // Returns the named policy as the connection reports it, without changing the
                    // policy in use.
                    return Session.getConnection().getObjectPropertyPolicy(name);
                }
                if ("ret".equals(type)) {
                    return my_policy;
                }
                if ("use".equals(type)) {
                    // Only the first use saves the current policy name, so repeated use calls
                    // still restore to the policy that was active before any of them.
                    if (ori_policy == null) {
                        ori_policy = Session.getConnection().getCurrentObjectPropertyPolicy();
                    }
                    // Add the optional modifer withProperies
                    my_policy.setModifier("withProperties", true);
                    // ... and set the new one
                    return Session.get_S_Service().setObjectPropertyPolicy(my_policy);
                }
                // When use never ran, ori_policy is null, nothing is changed on the connection and
                // null is returned.
                if ("restore".equals(type)) {
                    if (ori_policy != null) {
                        Session.getConnection().setObjectPropertyPolicy(ori_policy);
                    }
                    return ori_policy;
                }
                if ("current".equals(type)) {
                    return Session.getConnection().getCurrentObjectPropertyPolicy();
                }
                throw new Exception("Unknonw command: " + type);
            } else if ("saveas".equals(svc)) {
                ItemRevision rev = (ItemRevision) dispatcher.Input("-ir", 2);
                String id = (String) dispatcher.Input("-id", 3);
                // Saves the revision under the new id read at position 3 and returns DataManager's
                // result.
                return DataManager.saveItemAs(rev, id);
            } else if ("close_pse".equals(svc)) {
                // Closes all BOM windows through DataManager and returns null.
                DataManager.closeBOMAll();
                return null;
            } else if ("replace_child".equals(svc)) {
                ItemRevision parent_rev = (ItemRevision) dispatcher.Input("-parent_ir", 2);
                ItemRevision old_rev = (ItemRevision) dispatcher.Input("-old_child_ir", 3);
                ItemRevision new_rev = (ItemRevision) dispatcher.Input("-new_child_ir", 4);
                // All three revisions are read before the call, which replaces the old child under
                // the parent and returns null.
                DataManager.replaceComponent(parent_rev, old_rev, new_rev);
                return null;
            } else if ("add_child".equals(svc)) {
                ItemRevision parent_rev = (ItemRevision) dispatcher.Input("-parent_ir", 2);
                ItemRevision child_rev = (ItemRevision) dispatcher.Input("-child_ir", 3);
                
                // The sequence number is kept as a string and passed as the value of the
                // bl_sequence_no property of the new line.
                String ori_seq_no = (String) dispatcher.Input("-pos", 4);
                // INIT, ADDCHILD and SAVE run in this order. The child is added at the given
                // sequence number, and the save is made on the same parent.
                DataManager.modifyStructure(DataManager.KW_INIT, null, null, null, null, null);
                // The sixteen doubles are the entries of a 4×4 identity matrix written row by row.
                DataManager.modifyStructure(DataManager.KW_ADDCHILD, parent_rev, child_rev, 
                        new String[] {"bl_sequence_no"},
                        new String[] {ori_seq_no}, 
                        new double[] {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1});
                DataManager.modifyStructure(DataManager.KW_SAVE, parent_rev, null, null, null, null);
                return null;
            } else if ("revise".equals(svc)) {
                ItemRevision rev = (ItemRevision) dispatcher.Input("-ir", 2);
                return DataManager.reviseItem(rev);
            } else if ("delete".equals(svc)) {
                WorkspaceObject wso = (WorkspaceObject) dispatcher.Input("-object", 2);
                // The single object is wrapped in a one-element array, and the true flag is passed
                // through to deleteObjects unchanged.
                return DataManager.deleteObjects(new WorkspaceObject[]{wso}, true);
            } else if ("wheref".equals(svc)) {
                WorkspaceObject wso = (WorkspaceObject) dispatcher.Input("-object", 2);
                String prop_name = (String) dispatcher.Input("-rel_type", 3);
                // The -rel_type value is passed as the property name for the where-referenced
                // lookup on a one-element array.
                return DataManager.whereReferenced(new WorkspaceObject[]{wso}, prop_name);
            } else if ("next_rev_id".equals(svc)) {
                Item item = (Item) dispatcher.Input("-item", 2);
                // Returns the next revision id DataManager computes for the given Item.
                return DataManager.getNextRevID(item);
            } else if ("select".equals(svc)) {
                // A type other than item, ir, boml or object reads no more arguments and the
                // method ends with null.
                type = dispatcher.Input("-type", 2);

                // Gets the Item
                if ("item".equals(type)) {
                    String id = (String) dispatcher.Input("-id", 3);
                    // Returns only the item member of the structure that getItem gives back.
                    return DataManager.getItem(id).item;
                }

                // Gets the ItemRevision
                if ("ir".equals(type)) {
                    String id = (String) dispatcher.Input("-id", 3);
                    return DataManager.getItemRevision(id);
                }

                // Gets the top BOMLine of the ItemRevision
                if ("boml".equals(type)) {
                    String id = (String) dispatcher.Input("-id", 3);
                    // The same id is first resolved to a revision, whose top BOM line is then
                    // returned.
                    return DataManager.getTopBOMLine(DataManager.getItemRevision(id));
                }

                // Loads objects by UID
                if ("object".equals(type)) {
                    // Loads one UID and copies every plain object in the returned ServiceData into
                    // an Object[], which is empty when the ServiceData holds no plain objects.
                    String uid = (String) dispatcher.Input("-uid", 3);
                    String[] uids = new String[1];
                    uids[0] = uid;
                    ServiceData sd = Session.get_DM_Service().loadObjects(uids);
                    Vector data = new Vector();
                    for (int i = 0; i < sd.sizeOfPlainObjects(); i++) {
                        data.add(sd.getPlainObject(i));
                    }
                    return data.toArray();
                }
                
            } else if ("qry".equals(svc)) {
                // qry handles run and list; any other subcommand returns null at the end of the
                // method.
                type = dispatcher.Input("-cmd", 2);
                if ("run".equals(type)) {
                    String name = (String) dispatcher.Input("-qry_name", 3);
                    String p = (String) dispatcher.Input("-entries", 4);
                    // split takes a regular expression, so the pipe is escaped. Entries and values
                    // become two arrays passed in order, e.g. "Name|Type" and "A*|Item" give two
                    // names and two values; split drops trailing empty strings, so "A|" yields one
                    // value and the arrays can differ in length.
                    String[] entries = p.split("\\|");
                    p = (String) dispatcher.Input("-values", 5);
                    String[] values = p.split("\\|");
                    
                    return DataManager.queryObjects(name, entries, values);
                }
                if ("list".equals(type)) {
                    return DataManager.getSavedQueries();
                }
            } else if ("get".equals(svc)) {
                // get handles prop and related; any other field returns null at the end of the
                // method.
                type = dispatcher.Input("-field", 2);
                if ("prop".equals(type)) {
                    ModelObject obj = (ModelObject) dispatcher.Input("-obj", 3);
                    Object prop_name = dispatcher.Input("-prop_name", 4);
                    // The property name is passed as an uncast Object, so TC_Object.getProp
                    // receives whatever the dispatcher produced for -prop_name.
                    return TC_Object.getProp(obj, prop_name);
                }
                if ("related".equals(type)) {
                    ModelObject object = (ModelObject) dispatcher.Input("-from", 3);
                    String prop_name = (String) dispatcher.Input("-rel_name", 4);
                    String target_type = (String) dispatcher.Input("-obj_type", 5);
                    return DataManager.getRelatedObjects(object, prop_name, target_type);
                }
            } else if ("set".equals(svc)) {
                // Only the prop field is handled; any other value does nothing.
                type = dispatcher.Input("-field", 2);
                if ("prop".equals(type)) {
                    ModelObject object = (ModelObject) dispatcher.Input("-object", 3);
                    String prop_name = (String) dispatcher.Input("-name", 4);
                    Object prop_value = dispatcher.Input("-value", 5);
                    
                    // The single object is wrapped in a one-element array; this branch does not
                    // return, so set always ends with null.
                    DataManager.setObjectProperty(new ModelObject[]{object}, prop_name, prop_value);
                }
            } else if ("expand".equals(svc)) {
                // Resolves the id to a revision, takes its top BOM line and returns whatever
                // expandStr builds from it.
                ItemRevision top_rev = DataManager.getItemRevision((String) dispatcher.Input("-id", 2));
                BOMLine top_line = DataManager.getTopBOMLine(top_rev);
                return DataManager.expandStr(top_line);
            } else if ("str".equals(svc)) {
                // Each structure subcommand takes a path at position 3, except top, which takes no
                // further argument.
                type = dispatcher.Input("-cmd", 2);
                if ("get_occ".equals(type)) {
                    String path = (String) dispatcher.Input("-path", 3);
                    return TC_StrManager.get_Occurrence(path);
                }
                if ("get_bl".equals(type)) {
                    String path = (String) dispatcher.Input("-path", 3);
                    TC_StrManager.Occurrence occ = TC_StrManager.get_Occurrence(path);
                    // get_bl returns null when the path matches no occurrence, whereas the vm path
                    // commands throw in that case.
                    return occ == null ? null : occ.bl;
                }
                if ("bom".equals(type)) {
                    String path = (String) dispatcher.Input("-path", 3);
                    return TC_StrManager.get_BOM(path);
                }
                if ("top".equals(type)) {
                    return TC_StrManager.get_Assemblies();
                }
                // Any other structure subcommand throws with the subcommand in the message.
                throw new Exception("Unknonw command: " + type);
            } else if ("vc".equals(svc)) {
                type = dispatcher.Input("-cmd", 2);
                if ("pwso".equals(type)) {
                    // Asks for one related object and returns the first element of the result
                    // array.
                    return VC_Property.getItemRelatedWSO((WorkspaceObject) dispatcher.Input("-prnt", 3), 
                            (String) dispatcher.Input("-name", 4), 1, 
                            (String) dispatcher.Input("-desc", 5))[0];
                }
                type = dispatcher.Input("-cmd", 2);
                if ("pset".equals(type)) {
                    return VC_Property.setItemValue((WorkspaceObject) dispatcher.Input("-prnt", 3), 
                            (String) dispatcher.Input("-expr", 4), 
                            (String) dispatcher.Input("-desc", 5));
                }
                if ("pget".equals(type)) {
                    return VC_Property.getItemValue((WorkspaceObject) dispatcher.Input("-prnt", 3), 
                            (String) dispatcher.Input("-name", 4), false);
                }
                if ("pdef".equals(type)) {
                    return VC_Property.getItemValue((WorkspaceObject) dispatcher.Input("-prnt", 3), 
                            (String) dispatcher.Input("-name", 4), true);
                }
                // Collects the values of the named property from each parent in list order into
                // one flat array, using the same true flag as pdef; a parent whose lookup gives
                // null adds nothing. E.g. parents with {"a"} and {"b","c"} give {"a","b","c"}.
                if ("pdlist".equals(type)) {
                    Object[] children = (Object[]) dispatcher.Input("-prnt_list", 3);
                    String name = (String) dispatcher.Input("-name", 4);
                    Vector result = new Vector();
                    for (int i = 0; i < children.length; i++) {
                        // Each element of -prnt_list must be a WorkspaceObject, otherwise the cast
                        // throws and no result is returned.
                        WorkspaceObject prnt = (WorkspaceObject) children[i];
                        String[] values = VC_Property.getItemValue(prnt, name, true);
                        if (values != null) {
                            for (int k = 0; k < values.length; k++) {
                                result.add(values[k]);
                            }
                        }
                    }
                    return result.toArray();
                }
            } else if ("vm".equals(svc)) {
                type = dispatcher.Input("-cmd", 2);
                if ("get_options".equals(type)) {
                    Object obj = dispatcher.Input("-ir", 3);
                    return TC_VarManager.getOption(obj);
                }
                if ("get_vcr".equals(type)) {
                    Object obj = dispatcher.Input("-ir", 3);
                    String ptk = (String) dispatcher.Input("-ptk", 4);
                    return TC_VarManager.getRelatedVCRoot((ItemRevision) obj, ptk);
                }
                if ("get_rules".equals(type)) {
                    Object obj = dispatcher.Input("-ir", 3);
                    return TC_VarManager.getRules(obj);
                }
                if ("get_vc_property".equals(type)) {
                    String name = (String) dispatcher.Input("-prop", 3);
                    WorkspaceObject obj = (WorkspaceObject) dispatcher.Input("-vcroot", 4);
                    return TC_VarManager.getVCProperty(obj, name);
                }

                if ("get_opt_value".equals(type)) {
                    // Only the first options entry is used; an empty array gives null without
                    // reading -optname or -validx.
                    TC_VarManager.TC_VariantOptions[] vars = TC_VarManager.getOption(dispatcher.Input("-ir", 3));
                    if (vars.length < 1) {
                        return null;
                    }
                    // The option name and value index are passed as the raw Objects from the
                    // dispatcher.
                    return TC_VarManager.TC_VariantOptions.get_option_value(
                            vars[0], 
                            dispatcher.Input("-optname", 4), 
                            dispatcher.Input("-validx", 5));
                }
                
                if ("create_option".equals(type)) {
                    String path = (String) dispatcher.Input("-path", 3);
                    // The path must resolve to an occurrence before the name and values are read;
                    // its BOM line is the line the option is created on.
                    TC_StrManager.Occurrence occ = TC_StrManager.get_Occurrence(path);
                    if (occ == null) throw new Exception("Occurrence not found: " + path);
                    String name = (String) dispatcher.Input("-name", 4);
                    String values = (String) dispatcher.Input("-values", 5);
                    return TC_VarManager.optionCreate(name, occ.bl, values);
                }
                
                if ("update_option".equals(type)) {
                    String path = (String) dispatcher.Input("-path", 3);
                    TC_StrManager.Occurrence occ = TC_StrManager.get_Occurrence(path);
                    if (occ == null) throw new Exception("Occurrence not found: " + path);
                    String name = (String) dispatcher.Input("-name", 4);
                    String old_values = (String) dispatcher.Input("-old_values", 5);
                    String new_values = (String) dispatcher.Input("-new_values", 6);
                    // Old and new values are passed as raw strings; any parsing of them happens in
                    // optionUpdate.
                    return TC_VarManager.optionUpdate(name, occ.bl, old_values, new_values);
                }
                
                if ("delete_option".equals(type)) {
                    String path = (String) dispatcher.Input("-path", 3);
                    TC_StrManager.Occurrence occ = TC_StrManager.get_Occurrence(path);
                    // As with create and update, a path with no occurrence throws before anything
                    // is changed.
                    if (occ == null) throw new Exception("Occurrence not found: " + path);
                    String name = (String) dispatcher.Input("-name", 4);
                    return TC_VarManager.optionDelete(name, occ.bl);
                }

                if ("rule_new".equals(type)) {
                    ItemRevision rev = (ItemRevision) dispatcher.Input("-ir", 3);
                    String name = (String) dispatcher.Input("-name", 4);
                    // The description defaults to "-" through the third argument of Input.
                    String desc = (String) dispatcher.Input("-description", 5, "-");
                    // rule_new, rule_add_value and rule_commit call the same setRule with NEW,
                    // OPTION and SUBMIT in turn; rule_commit passes no revision, name or value at
                    // all.
                    return TC_VarManager.setRule(TC_VarManager.RuleOption.NEW, rev, name, desc);
                }
                
                if ("rule_add_value".equals(type)) {
                    ItemRevision rev = (ItemRevision) dispatcher.Input("-ir", 3);
                    String name = (String) dispatcher.Input("-name", 4);
                    String value = (String) dispatcher.Input("-value", 5, "-");
                    return TC_VarManager.setRule(TC_VarManager.RuleOption.OPTION, rev, name, value);
                }
                
                if ("rule_commit".equals(type)) {
                    return TC_VarManager.setRule(TC_VarManager.RuleOption.SUBMIT, null, null, null);
                }
                
                if ("rule_create".equals(type)) {
                    ItemRevision obj = (ItemRevision) dispatcher.Input("-ir", 3);
                    String vr_name = (String) dispatcher.Input("-name", 4);
                    // The definition holds entries separated by "|". In each entry the text before
                    // the first comma, trimmed, is a revision id, and all text after that comma is
                    // its definition, e.g. "P1,a=1|P2,b=2,c=3" maps P1 to "a=1" and P2 to
                    // "b=2,c=3". An entry with no comma gives idx -1, so its whole text is used
                    // both as id and as definition.
                    String p = (String) dispatcher.Input("-definition", 5);
                    String[] entries = p.split("\\|");
                    String description = (String) dispatcher.Input("-description", 6);
                    String ptk = (String) dispatcher.Input("-ptk", 7);
                    
                    HashMap component_defs = new HashMap();
                    ItemRevision component;
                    for (String entry : entries) {
                        int idx = entry.indexOf(",");
                        String[] arr = entry.split(",");
                        component = DataManager.getItemRevision(arr[0].trim());

                        // A missing revision stops the command before createVR is called.
                        if (component == null) {
                            throw new Exception("ItemRevision not found: " + arr[0].trim());
                        }
                        // component_defs is a HashMap, so when two entries give equal revision
                        // keys, the later entry's definition replaces the earlier one.
                        component_defs.put(component, entry.substring(idx + 1));
                    }
                    
                    return TC_VarManager.createVR(obj, vr_name, description, component_defs, ptk);
                }
                
                if ("renew_rules".equals(type)) {
                    ItemRevision obj = (ItemRevision) dispatcher.Input("-ir", 3);
                    ItemRevision ptk_item = null;
                    
                    String ptk = (String) dispatcher.Input("-ptk", 4);
                    // -opts defaults to an empty string, which turns the single option off.
                    String opts = (String) dispatcher.Input("-opts", 5, "");
                    
                    ptk_item = DataManager.getItemRevision(ptk);
                    
                    if (ptk_item == null) {
                        throw new Exception("PTK Item not found: " + ptk);
                    }
                    
                    // The flag is found anywhere in the string, e.g. "-x -single" gives true.
                    boolean single_opt = opts.indexOf("-single") != -1;
                    return TC_VarManager.renewVRs(obj, ptk_item, single_opt);
                }
                
                if ("rule_delete".equals(type)) {
                    ItemRevision obj = (ItemRevision) dispatcher.Input("-ir", 3);
                    String name = (String) dispatcher.Input("-name", 4);
                    return TC_VarManager.deleteRules(obj, name);
                }
                
                if ("clone".equals(type)) {
                    ItemRevision src = (ItemRevision) dispatcher.Input("-ir", 3);
                    String ptk = (String) dispatcher.Input("-ptk", 4);
                    String asn = (String) dispatcher.Input("-asn", 5);
                    // The -ptk id is resolved to the target revision, and the source revision is
                    // returned after the clone.
                    ItemRevision target = DataManager.getItemRevision(ptk);
                    TC_Clone.cloneASN(src, asn, target, true, null, null, false);
                    return src;
                }
                
                if ("clone_batch".equals(type)) {
                    ItemRevision src = (ItemRevision) dispatcher.Input("-ir", 3);
                    String svr_job_uid = (String) dispatcher.Input("-job_uid", 4);
                    String mode = (String) dispatcher.Input("-mode", 5);
                    
                    // m_clone prints a message and returns null, m_renew_vrs renews rules for the
                    // source with the given job uid, and any other mode throws.
                    if ("m_clone".equals(mode)) {
                        System.out.println("Not supported !!!");
                        return null;
                    }
                    if ("m_renew_vrs".equals(mode)) {
                        TC_VarManager.renewAllVRs(src, null, svr_job_uid);
                        return null;
                    }
                    throw new Exception("Mode '" + mode + "' not supported");
                }
                      
                if ("copy_str".equals(type)) {
                    ItemRevision from = (ItemRevision) dispatcher.Input("-ir_from", 3);
                    ItemRevision to = (ItemRevision) dispatcher.Input("-ir_to", 4);

                    // Takes the source's top BOM line, turns its child lines into a BOMLine[]
                    // through Arr.toArray, and copies them under the target revision.
                    BOMLine from_top = DataManager.getTopBOMLine(from);
                    DataManager.copyReplaceChildren(from_top, 
                                    Arr.toArray(from_top.get_bl_child_lines(), BOMLine.class), 
                                    to, null);
                    return null;
                }
                
                if ("link".equals(type)) {
                    String path = (String) dispatcher.Input("-path", 3);
                    String vc_id = (String) dispatcher.Input("-vc_id", 4);
                    TC_StrManager.Occurrence occ = TC_StrManager.get_Occurrence(path);
                    
                    if (occ == null) {
                        throw new Exception("Occurrence path not found: " + path);
                    }

                    // Follows the chain of slave occurrences from the found one and links each BOM
                    // line in turn; a null -vc_id skips the loop, so nothing is linked and no
                    // error is raised.
                    while (occ != null && vc_id != null) {                        
                        TC_VarManager.linkComponent(occ.bl, vc_id);
                        occ = occ.slave_occ;
                    }                
                    return null;
                }
                                
                if ("unlink".equals(type)) {
                    String path = (String) dispatcher.Input("-path", 3);
                    String vc_id = (String) dispatcher.Input("-vc_id", 4);
                    TC_StrManager.Occurrence occ = TC_StrManager.get_Occurrence(path);
                    
                    if (occ == null) {
                        throw new Exception("Occurrence path not found: " + path);
                    }
                    
                    // Gathers the BOM lines of the whole slave chain into one array for a single
                    // unlink call, e.g. an occurrence with two slaves gives three lines.
                    Vector v = new Vector();
                    while (occ != null) {
                        v.add(occ.bl);
                        occ = occ.slave_occ;
                    }                
                    TC_VarManager.unlinkComponent((BOMLine[])v.toArray(new BOMLine[v.size()]), vc_id);
                    return null;
                }
                                
                // Any vm subcommand not matched above throws with the subcommand in the message.
                throw new Exception("Unknonw command: " + type);
            } else {
                // Unknown service: hand the command back unchanged
                return cmd;
            }
            // Reached by logout, set, and by subcommands of select, qry, get and vc that no branch
            // matches.
            return null;
        }
    }

}
