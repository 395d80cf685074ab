package com.dalredex.vm.tc_adapter.soa;

import com.dalredex.vm.tc_adapter.uface.Main;
import com.teamcenter.services.strong.workflow.WorkflowService;
import com.teamcenter.services.strong.workflow._2008_06.Workflow;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.EPMTask;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.VariantRule;
import com.teamcenter.soa.client.model.strong.WorkspaceObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Every public method is static, and all state lives in the static REFRESHED_IRS cache, which is
 * shared by every call in the same JVM.
 */
public class TC_Clone {

  /**
   * The preference fields are read once, when the class loads. Later System.setProperty calls are
   * not seen, and an unset property leaves its field null.
   */
  private final static String PROP_PROC_BTRAV = System
      .getProperty("Preferences.Clone.Batch.RO_VI_TraverseMode");

  private final static String PROP_PROC_GTRAV = System
      .getProperty("Preferences.Clone.GUI.RO_VI_TraverseMode");

  private final static String PROP_PROC_IGNRELSTA = System
      .getProperty("Preferences.Clone.IgnoreReleaseStatus");

  private final static String PROP_PROC_NAME = System
      .getProperty("Preferences.Clone.Batch.ProcessName");

  private final static String PROP_RNWVRS_SEPPROC = System
      .getProperty("Preferences.Clone.RenewVRs.SeparateProcess");

  private final static String PROP_PTK_TYPE_NAME = System
      .getProperty("Preferences.PTK_TypeName");

  private final static String PROP_VM_SKIP_FLD_NAME = System
      .getProperty("Clone.VM_skip.FieldName");

  private final static String PROP_VM_SKIP_FLD_VALUE = System
      .getProperty("Clone.VM_skip.FieldValue");

  // EPM Attachment Types
  public final static int EPM_target_attachment = 1;
  public final static int EPM_reference_attachment = 3;
  public final static int EPM_signoff_attachment = 4;
  public final static int EPM_release_status_attachment = 5;
  public final static int EPM_comment_attachment = 6;
  public final static int EPM_instruction_attachment = 7;
  public final static int EPM_interprocess_task_attachment = 8;
  public final static int EPM_project_task_attachment = 9;
  public final static int EPM_user_attachment = 1000;

  // Name of BLANK Prt File (resources folder)
  public static final String BLANK_NX_PRT_FILE_NAME = "blank.prt";

  /**
   * Cache map of refreshed ItemRevisions and their corresponding VRs (keys
   * names).
   */
  private static HashMap<ItemRevision, Map<String, VariantRule>> REFRESHED_IRS = //
  new HashMap<ItemRevision, Map<String, VariantRule>>();

  /**
   * Looks up the assigned EPMTask (optionally the one referenced by the EPMJob
   * with the given UID) and the PTK Item among its root targets.
   * 
   * @param adpObj -
   *            The current ItemRevision
   * @param jobUID -
   *            The UID of the current EPM Job, or null to use the first
   *            EPMTask found.
   * @return { PTK Item, EPMTask }
   */
  public static ModelObject[] getPTKFromJob(ItemRevision adpObj, String jobUID)
      throws Exception {

    System.out
        .println("- Looking up for assigned WFL process with name: '"
            + PROP_PROC_NAME + "'");

    ModelObject[] processtargets = DataManager.getRelatedObjects(adpObj,
        "process_stage_list", PROP_PROC_NAME);

    if (processtargets.length == 0) {
      // The all_tasks lookup runs only when process_stage_list gave nothing. Its exceptions are
      // swallowed, so a failure there ends in the "No assigned EPMTask" exception below.
      try {
        processtargets = DataManager.getRelatedObjects(adpObj, "all_tasks",
            PROP_PROC_NAME);
      } catch (Exception e) {
        // nothing to do ..
      }
    }
    if (processtargets.length == 0) {
      throw new Exception("No assigned EPMTask '" + PROP_PROC_NAME + "' found");
    }
    System.out.println("- Found " + processtargets.length
        + " assigned EPMTask(s) ");

    EPMTask process = null;

    if (jobUID == null) {
      System.out
          .println("- jobUID is not defined, use first EPMTask from the list");
      process = (EPMTask) processtargets[0];
    } else {
      // there is minimum one EPMTask to be analyzed
      System.out
          .println("- jobUID parameter is defined ("
              + jobUID
              + "), looking up for an EPMTask which is referenced by an EPMJob with this UID");
      // The outer loop stops once a task is found. The inner break only leaves the loop over
      // referencing objects.
      for (int i = 0; i < processtargets.length && process == null; i++) {
        ModelObject[] referencingobjects = DataManager.whereReferenced(
            new WorkspaceObject[] { (WorkspaceObject) processtargets[i] }, null);

        System.out.println("- EPMTask:" + processtargets[i].getUid()
            + " - found " + referencingobjects.length + " referencing objects");

        for (ModelObject job : referencingobjects) {

          System.out.println("  EPMJob:" + job.getUid());

          // The job matches by UID prefix, so a shortened jobUID still selects the first task it
          // starts.
          if (job.getUid().startsWith(jobUID)) {
            System.out.println("- EPMJob : "
                + TC_Object.getProp(job, "object_string").getStringValue());
            process = (EPMTask) processtargets[i];
            break;
          }
        }
      }
    }

    if (process == null) {
      throw new Exception("No EPMTask having a referencing EPMJob with UID='"
          + jobUID + "'");
    }

    System.out.println("- EPMTask : "
        + TC_Object.getProp(process, "object_string").getStringValue());

    // ================================================================================

    System.out
        .println("- Looking up for assigned PTK Item in the list of process targets");

    ModelObject[] items = DataManager.getRelatedObjects(process,
        "root_target_attachments", PROP_PTK_TYPE_NAME);

    if (items.length != 1) {
      throw new Exception(
          "No or more than 1 assigned PTK Items found in the list of process targets");
    }
    System.out.println("- Found assigned PTK: "
        + TC_Object.getProp(items[0], "object_string").getStringValue());

    // Callers depend on this order: index 0 is the PTK Item and index 1 is the EPMTask.
    return new ModelObject[] { items[0], process };
  }

  /**
   * Loop Batch Clone for each ASN of the PTK assigned to the current job.
   * 
   * @param adpObj -
   *            The current ItemRevision
   * @param jobUID -
   *            The UID of the current EPM Job.
   * @return The Vector of all processed VI (virtual items).
   */
  public static Object doWFLBatchClone(ItemRevision adpObj, String jobUID)
      throws Exception {
    ModelObject[] ptkAndTask = getPTKFromJob(adpObj, jobUID);
    return doWFLBatchClone(adpObj, ptkAndTask[0], (EPMTask) ptkAndTask[1]);
  }

  /**
   * Loop Batch Clone for each ASN of current PTK.
   * <p>
   * All the processed Virtual Manufacturing items (VI) are added to the given
   * EPMTask as <b>reference attachments</b>.
   * 
   * @param adpObj -
   *            The current ItemRevision
   * @param aPTK_Item -
   *            The PTK Item
   * @param process -
   *            The EPMTask receiving the VIs as reference attachments.
   * @return The Vector of all processed VI (virtual items).
   */
  public static Object doWFLBatchClone(ItemRevision adpObj,
      ModelObject aPTK_Item, EPMTask process) throws Exception {

    System.out.println("> Start WFL Batch Clone for ItemRevison: "
        + adpObj.get_object_string());

    Vector<ItemRevision> lAssignedVIs = new Vector<ItemRevision>();

    String ptk = TC_Object.getProp(aPTK_Item, "item_id").getStringValue();

    System.out.println("- PTK REF ID: " + ptk);

    // ================================================================================

    System.out.println("- Get list of PTK ASNs");

    String[] asnData = VC_Property
        .getItemValue(aPTK_Item, "ASN", false);

    if (asnData == null || asnData.length != 1) {
      throw new Exception(
          "No or more than 1 ASN definitions found under current PTK");
    }

    System.out.println("- Found PTK ASN definition: " + asnData[0]);
    System.out.println("- Get TOP VRs ... ");

    Set<String> vrNames = getVRs(adpObj, aPTK_Item, false).keySet();

    System.out.println("- Found " + vrNames.size() + " VRs");

    System.out.println("- Do/Loop CLONE for each ASN ... ");

    // Each VR name found under adpObj for this PTK is cloned as an ASN. The one ASN value read
    // above is only checked for count.
    for (String asnfull : vrNames) {
      System.out.println("- Processing ASN: " + asnfull);

      // The same vector is passed through every ASN. A VI updated under one ASN is then skipped
      // under later ones by the contains check in processNode.
      lAssignedVIs = cloneASN(adpObj, asnfull, aPTK_Item, false,
          lAssignedVIs, PROP_PROC_BTRAV, false);
    }

    System.out.println("- List of processed VI Items:");
    for (ItemRevision virevision : lAssignedVIs) {
      System.out.println("  " + TC_Object.getID(virevision));
    }

    // ================================================================================

    if (lAssignedVIs.size() > 0) {
      // attach the VIs to the EPMTask
      System.out.println("- Add " + lAssignedVIs.size()
          + " VI Items as EPMTask reference attachments");

      WorkflowService workflowservice = WorkflowService.getService(Session
          .getConnection());

      Workflow.AttachmentInfo attachmentinfo = new Workflow.AttachmentInfo();

      attachmentinfo.attachment = lAssignedVIs
          .toArray(new ModelObject[lAssignedVIs.size()]);

      // addAttachments takes two parallel arrays, so attachmentType must have one entry per
      // attachment.
      attachmentinfo.attachmentType = new int[lAssignedVIs.size()];

      for (int c = 0; c < attachmentinfo.attachmentType.length; c++) {
        attachmentinfo.attachmentType[c] = EPM_reference_attachment;
      }
      Session.chkServiceData(workflowservice.addAttachments(process,
          attachmentinfo));
    }

    System.out.println("> End WFL Batch Clone");
    return lAssignedVIs;
  }

  /**
   * Copy the BOM structure corresponding to a given ASN (which is a valid VR
   * name).
   * 
   * @param adpObj
   * @param asn
   * @param aPTK_Item
   * @param createVIs -
   *            define the mode, EXP_BOM or EXP_INST
   * @param alreadyAssignedVIs
   * @param travMode -
   *            traverse mode for read-only VIs. <br/>
   *            A <i>null</i> value uses
   *            <b>Preferences.Clone.GUI.RO_VI_TraverseMode</b>.
   * @param renewVrs
   *            renew flat definition of VRs.
   * @return the Vector of the processed Virtual Manufacturing Items.
   */
  public static Vector<ItemRevision> cloneASN(
      ItemRevision adpObj,
      String asn, ModelObject aPTK_Item,
      boolean createVIs,
      Vector<ItemRevision> alreadyAssignedVIs,
      String travMode,
      boolean renewVrs
      ) throws Exception {

    // Use default GUI value
    if (travMode == null) {
      travMode = PROP_PROC_GTRAV;
    }

    System.out.println("> Start Clone for ItemRevison: "
        + adpObj.get_object_string());

    System.out.println();
    System.out.println("****************************************");
    System.out.println();
    System.out.println("- ASN:         " + asn);
    System.out.println("- PTK:         "
        + aPTK_Item.getPropertyObject("item_id").getDisplayValue());
    System.out.println("- MODE:        "
        + (createVIs ? "EXP_BOM" : "EXP_INST"));
    System.out.println("- TRAV_MODE:   " + travMode);
    System.out.println("- RENEW_VRS:   " + renewVrs);
    System.out.println();
    System.out.println("****************************************");
    System.out.println();

    if (alreadyAssignedVIs == null) {
      alreadyAssignedVIs = new Vector<ItemRevision>();
    }

    Object line = adpObj;

    // when createVIs is TRUE, it means that we are expanding BOM (EXP_BOM)
    if (createVIs) {

      // The VR is looked up by the ASN as its exact key. When renewVrs is true, the flat VR
      // definitions are renewed first, unless this revision is already cached.
      VariantRule vrRule = getVRs(adpObj, aPTK_Item, renewVrs).get(asn);

      if (vrRule == null) {
        throw new Exception("{ " + TC_Object.getID(adpObj)
            + " } Expected VR '" + asn + "' not found");
      }

      line = DataManager.applyRule(adpObj, vrRule);

      DataManager.expandOneLevel((BOMLine) line);
    }

    // treatedVIs is new for each ASN, so VMs are visited again for the next ASN. Only
    // alreadyAssignedVIs carries over between ASNs.
    HashMap<ItemRevision, ItemRevision> treatedVIs = new HashMap<ItemRevision, ItemRevision>();
    processNode(new Object[] { line },
        asn, aPTK_Item, 0, treatedVIs, alreadyAssignedVIs, travMode,
        renewVrs);

    System.out.println("> End Clone");

    return alreadyAssignedVIs;
  }

  /**
   * Recursive method used to parse all BOM children of current NODE.
   * 
   * @param node -
   *            a NODE which can be:
   *            <p>
   *            <b>a VM (for EXP_INST): </b><br>
   *            NODE[0] = ItemRevision. <br>
   *            NODE[1] = boolean -- indicates if current instance is a VM_skip
   *            node.<br>
   *            <p>
   *            <b>a BOMLine (for EXP_BOM): </b><br>
   *            NODE[0] = BOMLine. <br>
   *            NODE[1] = boolean -- indicates if current instance is a VM_skip
   *            node.<br>
   *            NODE[1] is optional (false when missing).
   * @param asn -
   *            ASN which is a VR name
   * @param aPTK_Item
   * @param depth -
   *            tree depth (debug purpose)
   * @param processedVMs
   *            Map of all already processed VMs (key:IR, value:VI, or the VM
   *            itself when it has no VI).
   * @param assignedVIs
   *            Vector of all VIs.
   * @param travMode -
   *            traverse mode for read-only VIs.
   * @param renewVrs
   *            renew flat definition of VRs.
   */
  private static void processNode(
      Object[] node,
      String asn, ModelObject aPTK_Item,
      int depth,
      HashMap<ItemRevision, ItemRevision> processedVMs,
      Vector<ItemRevision> assignedVIs,
      String travMode,
      boolean renewVrs
      ) throws Exception {

    String aPTK_ItemID = aPTK_Item.getPropertyObject("item_id").getDisplayValue();

    // The node type fixes the mode for the whole subtree. A BOMLine means EXP_BOM, with children
    // reached in the same window. An ItemRevision means EXP_INST, where each VM opens its own BOM
    // through its VR.
    boolean expandBOM = (node[0] instanceof BOMLine);

    ItemRevision vm = (ItemRevision) (expandBOM
        ? ((BOMLine) node[0]).get_bl_revision() : node[0]);

    BOMLine line = expandBOM ? (BOMLine) node[0] : null;

    String aName = vm.get_item_id();

    // node[1] must be a Boolean when present. A missing entry counts as not VM_skip.
    boolean isVmSkip = node.length > 1 ? ((Boolean) node[1]).booleanValue()
        : false;

    // Process node if it was not already processed

    if (!processedVMs.containsKey(vm)) {

      System.out.println("> (" + depth + ") " + aName);

      ItemRevision vi = null;

      try {
        vi = lookUpForVI(vm, aPTK_ItemID, asn);
      }
      catch (Exception e) {
        // a missing VI is only accepted if VM_skip is TRUE
        if (!isVmSkip) {
          // Without VM_skip, any failure to resolve the VI stops the whole clone. With VM_skip,
          // the VM is treated as if it had no VI.
          throw e;
        }
        else {
          System.out
              .println("- Missing corresponding VI but VM_skip is TRUE, continue job ...");
        }
      }

      // The VM is recorded before its children are visited, so a VM reached again through another
      // parent or a cycle is skipped. A VM without a VI maps to itself, which copyReplaceChildren
      // later receives through processedVMs.
      processedVMs.put(vm, vi != null ? vi : vm);

      // update virtual parts
      update:
      if (vi != null || isVmSkip) {

        Boolean VI_noModifications = null;

        if (vi != null) {

          // if the current VI was already processed,
          // its VM substructure is not traversed again
          if (assignedVIs.contains(vi)) {
            System.out
                .println("- Current VI already processed, skip traversing of current VM substructure ...");
            // Leaving the labelled block skips both the substructure and the update. The VM stays
            // marked as processed.
            break update;
          }

          String releaseStatus = TC_Object.getProp(vi, "release_status_list")
              .getDisplayValue();

          // Any non-empty release_status_list display value marks the VI as read-only.
          VI_noModifications = (releaseStatus != null && releaseStatus
              .length() != 0);

          // We accept this only if IgnoreReleaseStatus in TRUE
          if (VI_noModifications) {

            // IgnoreReleaseStatus "y" (any case) clears the read-only flag, so the VI is updated
            // anyway. Otherwise a STEP-OVER traverse mode prunes the subtree. Any other mode still
            // traverses it but leaves the VI untouched below.
            if ("y".equalsIgnoreCase(PROP_PROC_IGNRELSTA)) {
              System.out
                  .println("- [ WARNING ] VI is read only (having a status) but will be processed due to configuration ...");
              VI_noModifications = false;
            }
            else if (travMode.indexOf("STEP-OVER") > -1) {
              // Read-only VI found : if travMode is STEP-OVER,
              // then we stop tree traversing
              System.out
                  .println("- VI is read only (having a status), stop traversing current VM substructure ...");
              break update;
            }
          }
        }

        if (!expandBOM) {

          // get BOMLine
          VariantRule vrRule = getVRs(vm, aPTK_Item, renewVrs).get(asn);

          if (vrRule == null) {
            throw new Exception("{ " + TC_Object.getID(vm) + " } Expected VR '"
                + asn + "' not found");
          }

          // In EXP_INST mode the line comes from this VM's own VR window. That window is closed
          // below once the children are done.
          line = DataManager.applyRule(vm, vrRule);
        }

        // the window of an EXP_INST VM, configured by its VR, is closed below even when this fails
        try {
        DataManager.expandOneLevel(line);

        System.out.println("> Processing substructure: " + aName);

        ModelObject[] children = line.get_bl_child_lines();

        for (int j = 0, len = children.length; j < len; j++) {
          // create a new NODE
          BOMLine child = (BOMLine) children[j];
          // In EXP_BOM the child BOMLine itself is passed. In EXP_INST only its revision is
          // passed, so the child opens its own window. VM_skip is always read from the child line.
          processNode( //
              new Object[] { //
                expandBOM ? child : child.get_bl_revision(), //
                    has_VM_skip(child) //
              }, //
              asn, aPTK_Item, //
              depth + 1, //
              processedVMs, //
              assignedVIs, //
              travMode, //
              renewVrs);
        }

        System.out.println("< Done processing substructure: " + aName);

        // process children rules - copy related & item parts
        // only if VI is not readonly ...
        if (vi != null && !renewVrs) {

          if (VI_noModifications) {
            System.out
                .println("- VI is read only, do nothing ...");
          }
          else {
            // This runs after all children are processed, so their VIs are already in processedVMs
            // when the structure is copied.
            updateVIItem(line, vi, processedVMs, (ItemRevision) aPTK_Item);
            // Only VIs that were actually updated are recorded. Read-only ones are neither
            // attached nor guarded against reprocessing by the contains check.
            assignedVIs.add(vi);
          }

        } // end if

        } finally {
        // make cleanup
        if (!expandBOM) {
          DataManager.closeBOM(vm, false);
        }
        }

      } // end if
      System.out.println("< (" + depth + ") " + aName);
    } // end if
  }

  /**
   * Retrieves (and caches per ItemRevision) the VRs of the given ItemRevision
   * matching the PTK ID.
   */
  private static Map<String, VariantRule> getVRs(ItemRevision adpObj,
      ModelObject aPTK_Item, boolean renewVrs) throws Exception {

    // A cached revision returns its first result. Later calls with renewVrs true renew nothing for
    // it, and the map returned is the cached instance itself.
    if (REFRESHED_IRS.containsKey(adpObj)) {
      return REFRESHED_IRS.get(adpObj);
    }

    String aPTK_ID = aPTK_Item.getPropertyObject("item_id").getDisplayValue();

    System.out.println("> Start looking up for VRs under ItemRevison: "
        + TC_Object.getID(adpObj)
        + (renewVrs ? " (with renew option)" : ""));

    if (renewVrs) {
      if ("y".equalsIgnoreCase(PROP_RNWVRS_SEPPROC)) {
        Session.logout();
      }

      TC_VarManager.renewVRs(adpObj, aPTK_Item, false);

      if ("y".equalsIgnoreCase(PROP_RNWVRS_SEPPROC)) {
        Session.logout();
      }
    }

    Map<String, VariantRule> lRules = TC_VarManager.getRulesByPattern(adpObj,
        aPTK_ID);

    System.out.println("- Number of VRs: " + lRules.keySet().size());

    REFRESHED_IRS.put(adpObj, lRules);

    System.out.println("> End getting VRs");

    return lRules;
  }

  /**
   * Looks up the VI corresponding to the ASN name.
   * <p>
   * - more than one ASN2VI form = error<br>
   * - ASN2VI form is missing = error<br>
   * - ASN not found in ASN2VI form = error<br>
   * - VI not found in the assigned VI list = error
   * <p>
   * 
   * @param adpObj -
   *            The current ItemRevision
   * @param aPTK_ID -
   *            The ID of the current PTK Item
   * @param asn -
   *            The name of the current ASN
   * @return The ItemRevision of the found VI or NULL if this VM is not a
   *         variant part.
   */
  private static ItemRevision lookUpForVI(ItemRevision adpObj, String aPTK_ID,
      String asn) throws Exception {

    String mess = "{ " + TC_Object.getID(adpObj) + " } - ";
    String suff = " ( ASN2VI:" + aPTK_ID + " )";

    System.out.println(mess + "Looking up for VI assigned to ASN=" + asn + suff);

    // Final returned VIs
    ItemRevision viFound = null;

    ModelObject[] viList = VC_Property
        .getItemRelatedWSO(adpObj, "VI_LIST", 0, null);

    if (viList == null || viList.length == 0) {
      System.out.println(mess
          + "No referenced VIs found, this VM is not a variant part");
      // A null result means the VM is not a variant part. Every ASN2VI problem after this point
      // throws instead.
      return null;
    }

    String[] asn2viValues = VC_Property
        .getItemValue(adpObj, "ASN2VI:" + aPTK_ID, true);

    if (asn2viValues == null || asn2viValues.length == 0) {
      throw new Exception(
          mess + "Missing expected ASN2VI form" + suff);
    }

    if (asn2viValues.length > 1) {
      throw new Exception(mess
          + "Found more than one ASN2VI forms (=" + asn2viValues.length
          + ") for this PTK" + suff);
    }

    System.out.println("- ASN2VI:" + aPTK_ID + " :   " + asn2viValues[0]);

    // extract VI corresponding to given ASN
    int ixasn = asn2viValues[0].indexOf(asn + ":");

    if (ixasn < 0) {
      throw new Exception(mess
          + "Missing ASN2VI assignment for ASN =" + asn + suff);
    }

    // The ASN2VI value holds entries like "A1:VI100/01 | B2:VI200/01". For asn "B2", the text
    // after "B2:" is "VI200/01 ", which is cut at "|" and trimmed to "VI200/01".
    String viName = asn2viValues[0].substring(ixasn + asn.length() + 1)
        .split("\\|")[0].trim();

    // check into the VI_LIST objects using item ID
    for (int c = 0; c < viList.length; c++) {
      try {
        viFound = (ItemRevision) viList[c];

        // viName must equal the form built by TC_Object.getID: item id, separator, revision id.
        if (viName.equals(TC_Object.getID(viFound))) {
          break;
        }
      }
      catch (Exception e) {
        // do nothing
      }
      // The candidate is reset unless it matched. A non-ItemRevision entry, or one whose ID cannot
      // be read, also leaves it null.
      viFound = null;
    }

    if (viFound == null) {
      throw new Exception(mess
          + "Expected ASN2VI ItemRevision '" + viName + "' (ASN=" + asn
          + ") is not referenced by a 150% VM" + suff);
    }

    System.out.println("- VI:   " + TC_Object.getID(viFound));

    // if all ok
    return viFound;
  }

  /**
   * Process VI updates with the VM structure.
   */
  private static void updateVIItem(BOMLine topLine, ItemRevision viIR,
      HashMap<ItemRevision, ItemRevision> processedVMs, ItemRevision aPTK)
      throws Exception {

    System.out.println("> Start VI Processing: " + TC_Object.getID(viIR));

    // Copy all related (except PTK and configured documents)
    processCopyRules(topLine, viIR, aPTK);

    // if doesn't exist already create UGMASTER dataset
    updateUGMaster(viIR);

    // Copy BOMLines, replacing VM_skip children with their substructure
    copyStructure(topLine, viIR, processedVMs);

    System.out.println("> End VI Processing");
  }

  /**
   * Returns TRUE if the configured VM_skip property of the BOMLine has the
   * configured value, meaning its substructure has to be traversed.
   */
  private static boolean has_VM_skip(BOMLine bomline) throws Exception {
    // The comparison is exact and case-sensitive against the display value of the configured
    // field.
    return PROP_VM_SKIP_FLD_VALUE.equals(bomline
        .getPropertyDisplayableValue(PROP_VM_SKIP_FLD_NAME));
  }

  /**
   * The replacement algorithm for VI substructure. <br>
   * It replaces the VI substructure with the original VM substructure which
   * follows these rules:
   * <p>
   * 1. Children with VM_skip flag set to TRUE are replaced by their own
   * children (recursively).<br>
   * <br>
   * 2. Once the target structure is built, replace all children of current
   * <b>VI</b> substructure with a copy of the expected structure.
   * 
   * @param line -
   *            BOMLine from the original product structure (150% VM BOMs).
   * @param viIR -
   *            current ItemRevision representing a VI Item.
   * @param processedVMs -
   *            the cache map of already traversed <b>VM</b>.
   */
  private static void copyStructure(//
      BOMLine line, //
      ItemRevision viIR, //
      HashMap<ItemRevision, ItemRevision> processedVMs //
      ) throws Exception {

    System.out.println("> Copy substructure to '" + TC_Object.getID(viIR) + "'");

    ArrayList<BOMLine> q = new ArrayList<BOMLine>(Arrays.asList(line
        .get_bl_child_lines()));
    ArrayList<BOMLine> traversed = new ArrayList<BOMLine>();

    // q grows during the loop, and the index loop also visits the appended lines. VM_skip lines
    // are expanded and replaced by their children, breadth first, at any depth. Direct non-skip
    // children come before flattened ones.
    for (int i = 0; i < q.size(); i++) {

      BOMLine curr = q.get(i);

      if (has_VM_skip(curr)) {
        System.out.println("  - " + PROP_VM_SKIP_FLD_VALUE
            + " detected, traversing BOMLine POS=" + curr.get_bl_sequence_no());

        DataManager.expandOneLevel(curr);

        // add target line to be traversed ...
        q.addAll(Arrays.asList(curr.get_bl_child_lines()));
      }
      else {
        traversed.add(curr);
      }
    }

    // Only non-VM_skip lines are passed on. processedVMs lets each VM occurrence be replaced by
    // its VI.
    DataManager.copyReplaceChildren(line,
        traversed.toArray(new BOMLine[0]), viIR, processedVMs);

    System.out.println("> Done copy substructure to '" + TC_Object.getID(viIR)
        + "'");
  }

  /**
   * Attach all related objects (for the relations of
   * DataManager.PROP_REPLC_DOCRELS) of the current BOMLine revision to the
   * current ItemRevision.
   */
  private static void processCopyRules(BOMLine line, ItemRevision viIR,
      ItemRevision ptkObj) throws Exception {

    int cpOffset = 0;

    ItemRevision childObj = (ItemRevision) line.get_bl_revision();

    System.out.println("> Start CopyRelated Processing");

    // Objects which must not be copied: the PTK and the configured documents
    ArrayList<ModelObject> fObjs = new ArrayList<ModelObject>();

    // The PTK and the children of configured document types are excluded from every copied
    // relation. removeAll compares them with equals.
    fObjs.add(ptkObj);

    System.out
        .println(" ### " + line.get_bl_child_lines().length + " --- " + line
            .get_bl_all_child_lines().length);

    for (ItemRevision cObj : DataManager.getAllChildren(childObj)) {
      if (DataManager.PROP_REPLC_DOCTYPESSTR.contains(cObj.get_object_type())) {
        fObjs.add(cObj);
      }
    }

    System.out.println("- Number of configured documents: " + fObjs.size());

    for (String relName : DataManager.PROP_REPLC_DOCRELS) {

      ArrayList<ModelObject> relObjs;

      // cpOffset only numbers the relations in the log.
      System.out.println("- Processing CopyRelation ("
          + Integer.toString(++cpOffset) + "): " + relName);

      System.out.println("- Remove old relations ...");

      // Old relations are deleted even when the source has none of this type. In that case the VI
      // ends up with no relations of it.
      DataManager.deleteRelations(viIR, relName);

      relObjs = new ArrayList<ModelObject>(Arrays.asList(//
          DataManager.getRelatedObjects(childObj, relName, "*")));

      if (relObjs.size() > 0) {

        System.out
            .println("- Create new relations (ignoring configured objects)");

        relObjs.removeAll(fObjs);

        System.out.println("- Attach " + relObjs.size() + " object(s)");

        DataManager.createRelations(//
            viIR, //
            relObjs.toArray(new ModelObject[0]), //
            relName//
            );
      }

    }
    System.out.println("> End CopyRelated Processing");
  }

  /**
   * Creates a new UGMASTER dataset for this ItemRevision. But only if there
   * are no previous UGMASTER datasets defined.
   * 
   * @param newIR
   *            ItemRevision
   */
  private static void updateUGMaster(ItemRevision newIR) throws Exception {

    System.out.println("> Start UGMASTER Update");

    // Without FMS_HOME, the step is skipped and only a warning is logged.
    if (System.getenv("FMS_HOME") == null) {
      System.out.println("- WARNING: FMS_HOME not set, no UGMASTER update ...");
    }
    else {
      System.out.println("- Looking up for existing UGMASTER");

      ModelObject[] lObjs = DataManager.getRelatedObjects(newIR,
          "IMAN_specification", "UGMASTER");

      if (lObjs.length != 0) {
        // mark, no process
        System.out.println("- Found existing UGMASTER, do nothing ... ");
      }
      else {
        System.out.println("- No existing UGMASTER found, creating new UGMASTER ...");
        try {
          //
          // create a UGMASTER dataset with default name~revision
          // create prt file from resources, upload it
          // to UGMASTER (IMAN_specification relation)
          //
          // get current revision ID
          String rev = (newIR.get_item_id() + "-" + newIR
              .get_item_revision_id());
          //
          // create temporary prt file to be uploaded
          //
          File resfile = new File(System.getenv("TEMP") + "\\"
              + rev.replace('-', '_') + ".prt");

          resfile.deleteOnExit();

          // get blank.prt from resource folder
          Main.Res2File(BLANK_NX_PRT_FILE_NAME, resfile);

          // create the dataset and upload the file
          DataManager.uploadNXFile(newIR, DataManager.createDataset(newIR,
              "UGMASTER", rev, "IMAN_specification"), resfile);
        }
        catch (Exception e) {
          // A failure to create or upload the dataset is logged only and does not stop the clone.
          System.out.println("- WARNING: " + e.getMessage());
        }
      }
    }
    System.out.println("> End UGMASTER Update");
  }

}
