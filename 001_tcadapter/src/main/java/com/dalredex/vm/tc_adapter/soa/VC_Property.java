package com.dalredex.vm.tc_adapter.soa;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.WorkspaceObject;

import java.util.Vector;

/**
 * VC property specification <br>
 * <br>
 * Property values are kept in workspace objects related to the owning object.
 * The relation, the fields and the workspace object type of a property are read
 * from the system properties <b>Preferences.VC.Property.Relation</b>,
 * <b>Preferences.VC.Property.Field</b> and <b>Preferences.VC.Property.WSO_Type</b>,
 * each suffixed with "." and the property name.
 */
public class VC_Property {

  /**
   * Lookup order is "<class>.<ATTRIBUTE>", then "<class>.<text before the first ':'>", then
   * "<class>" alone. For "Weight:kg" that is "X.Weight:kg", "X.Weight", "X". The fallbacks apply
   * only when the exact key is unset, so a blank exact value throws.
   */
  public static String getPreference(String propertyClass, String ATTRIBUTE) throws Exception {
    String specific = System.getProperty(propertyClass + "." + ATTRIBUTE);
    if (specific == null) {
      String attribute = ATTRIBUTE.split(":")[0].trim();
      specific = System.getProperty(propertyClass + "." + attribute, System.getProperty(propertyClass));
    }
    specific = specific != null ? specific.trim() : null;
    if (specific != null && specific.length() != 0) {
      return specific;
    } else {
      throw new Exception("Expected preference '" + propertyClass + "' not defined or empty");
    }
  }

  /**
   *
   *
   * @param property_name Property name
   * @param WSO_ref Object holding the property
   * @param use_prop_names Prefix each value with the name of its workspace object
   * @return Returned values; null if there is no object or no related workspace object
   * @throws Exception Exception
   */
  public static String[] getItemValue(ModelObject WSO_ref, String property_name, boolean use_prop_names) throws Exception {
    if (WSO_ref == null) {
      return null;
    }
    ModelObject[] child_wso = getItemRelatedWSO(WSO_ref, property_name, 0, null);
    if (child_wso != null) {
      // Fields are listed separated by "|", and their display values are joined with "|" in the
      // same order.
      String[] properties = getPreference("Preferences.VC.Property.Field", property_name).split("\\|");
      String[] ret = new String[child_wso.length];
      for (int i = 0; i < child_wso.length; i++) {
        ret[i] = "";
        if (use_prop_names) {
          // With names, a value reads "<object_name>=<fields>". It gets a "<property>@" prefix
          // when the object name does not start with the property name, e.g. "Color@Paint=red".
          ret[i] = TC_Object.getProp(child_wso[i], "object_name").getDisplayValue() + "=";
          if (!ret[i].startsWith(property_name)) {
            ret[i] = property_name + "@" + ret[i];
          }
        }
        for (int j = 0; j < properties.length; j++) {
          ret[i] += (j > 0 ? "|" : "") + TC_Object.getProp(child_wso[i], properties[j]).getDisplayValue();
        }
      }
      return ret;
    } else {
      return null;
    }
  }

  /**
   *
   * @param WSO_ref Workspace object holding the jproperty
   * @param spec Property name and property value for modedule specific processing
   * @param actor
   * Module name to preffere when selecting validator
   * @return Related wrspace object for just set property
   * @throws Exception Exception
   */
  public static ModelObject[] setItemValue(WorkspaceObject WSO_ref, String spec, String actor) throws Exception {
    if (WSO_ref == null) {
      return null;
    }
    // Spec is "name=value". Without "=" the value is empty, which deletes the related objects.
    String[] specs = spec.split("=", 2);
    String property_name = specs[0].trim();
    String property_value = specs.length < 2 ? "" : specs[1].trim();
    String custom_property = getPreference("Preferences.VC.Property.Field", property_name);
    // The value length serves as the mode: an empty value only looks up (0), and any other value
    // creates the object when missing.
    ModelObject[] child_wso = getItemRelatedWSO(WSO_ref, property_name, property_value.length(), actor);
    // The field is written before an empty value leads to deletion.
    DataManager.setObjectProperty(child_wso, custom_property, property_value);
    if (property_value.length() == 0) {
      ServiceData[] sd = DataManager.deleteObjects(child_wso, true);
      Session.chkServiceData(sd);
      Session.printServiceDataObject(sd);
    } else if (child_wso == null) {
      throw new Exception("Failed to get expected WSO object for property: " + property_name);
    }
    return child_wso;
  }

  /**
   *
   * @param WSO_ref Workspace object holding the jproperty
   * @param property_name Property name
   * @param mode -1 - checking; 0 - geting; 1 - creation
   * @param actor Module name to preffere when selecting validator
   * @return Related wrspace object if mode=0; null on error; otherwise created or existing object
   *
   * @throws Exception Exception
   */
  public static ModelObject[] getItemRelatedWSO(ModelObject WSO_ref, String property_name, int mode, String actor) throws Exception {
    // The relation preference is "relation[!name]", where the part after "!" is the object name to
    // match and create. An empty name after "!" lets any related object match.
    String[] specs = getPreference("Preferences.VC.Property.Relation", property_name).split("!");
    String relation = specs[0].trim();
    String form_name = specs.length > 1 ? specs[1].trim() : null;
    if ("".equals(form_name)) {
      form_name = "*";
    }
    // "<root>", in any letter case, keeps the values on the object itself. Check mode then yields
    // null.
    if ("<root>".equals(relation.toLowerCase())) {
      return mode < 0 ? null : new ModelObject[]{WSO_ref};
    }
    ModelObject[] child_wso = TC_Object.getProp(WSO_ref, relation).getModelObjectArrayValue();

    Vector<ModelObject> match = new Vector<ModelObject>();
    for (int i = 0; i < child_wso.length; i++) {
      WorkspaceObject ref = (WorkspaceObject) child_wso[i];
      String other_name = TC_Object.getProp(ref, "object_name").getDisplayValue();
      // Matches any object under "*", or one whose name equals the configured name or the property
      // name, or starts with the property name and ":".
      if ("*".equals(form_name) || other_name.equals(form_name) || other_name.equals(property_name) || other_name.startsWith(property_name + ":")) {
        // Check mode returns null as soon as one object matches. With no match it goes on to
        // creation, like mode 1.
        if (mode < 0) {
          return null;
        } else {
          match.add(ref);
        }
      }
    }
    if (match.size() > 0) {      // Return existing form
      return match.toArray(new WorkspaceObject[match.size()]);
    }
    // Nothing found and no creation requested
    if (mode == 0) {
      return null;
    }

    // Create new form
    String[] WSO_ref_type_plus_value = getPreference("Preferences.VC.Property.WSO_Type", property_name).split(":", 2);
    // Without "!" in the relation, the new form is named after the property. A "*" from an empty
    // name is passed on as it is.
    if (form_name == null || form_name.length() == 0) {
      form_name = property_name.trim();
    }
    if ("Form".equals(WSO_ref_type_plus_value[0].trim())) {
      return new WorkspaceObject[]{(WorkspaceObject) DataManager.createForm(WSO_ref, WSO_ref_type_plus_value[1].trim(),
        form_name, relation, actor)};
    } else {
      throw new Exception("Unsupported property WSO class '" + WSO_ref_type_plus_value[0] + "'");
    }
  }
}
