/*
 * Wraps a Teamcenter ModelObject and offers static helpers that read a property after refreshing
 * the object from the server, so callers see current values; the instance getters apply the same
 * lookup to the wrapped object.
 */
package com.dalredex.vm.tc_adapter.soa;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.Property;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.exceptions.NotLoadedException;

/**
 * This class represents a wrapper to any TC ModelObject
 */

public class TC_Object {

  public ModelObject tc_item = null;

  public TC_Object( Object obj ) {
    tc_item = (ModelObject)obj;
  }

  /**
   * Refreshes the single object, then reads the property; if it is still not loaded, fetches just
   * that property and reads again. The name is cast to String, so other types fail.
   */
  public static Property getProp( ModelObject aIR, Object aPropName)
      throws Exception {

    Property lReturnValue = null;
    ModelObject[] lIRlist = {aIR};

    try {
      Session.get_DM_Service().refreshObjects(lIRlist);
      lReturnValue = lIRlist[0].getPropertyObject((String) aPropName);
    } catch (NotLoadedException e) {
      String[] propNames = {(String) aPropName};
      Session.get_DM_Service().getProperties(lIRlist, propNames);
      lReturnValue = lIRlist[0].getPropertyObject(propNames[0]);
    }

    return lReturnValue;
  }

  public static String getShortDescr(ModelObject ir) throws Exception
      {
    // A null object yields the placeholder " -- " instead of an exception.
    return (ir!=null) ? getProp(ir, "object_string").getDisplayValue() : " -- ";
  }

  public static String getDescr(ModelObject ir) throws Exception
      {
    return (ir!=null) ? getProp(ir, "object_type").getDisplayValue()+"::"+TC_Object.getShortDescr(ir) : " -- ";
  }

  /**
   * Joins item ID and revision ID with DataManager.REV_SEPARATOR; returns null for null, and a
   * non-ItemRevision fails the cast.
   */
  public static String getID(ModelObject ir) throws Exception
      {
    return (ir!=null) ? ((ItemRevision)ir).get_item_id()+DataManager.REV_SEPARATOR+((ItemRevision)ir).get_item_revision_id() : null;
  }

  /**
   * Returns the model object value of the given property
   */
  public Object getPropertyObject(Object propname) throws Exception{
    return getProp(tc_item, propname).getModelObjectValue();
  }

  public String getProperty(Object propname) throws Exception {
    return getProp(tc_item,propname).getDisplayValue();
  }

  public String get_name() throws Exception {
    return getProperty("object_string");
  }

  public String get_description() throws Exception {
    return getProperty("object_desc");
  }
}
