package com.dalredex.vm.tc_adapter.helpers;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Contains static array processors which are not included in the array libraries.<br>
 * The end of line is pulled from the operating system settings.
 */
public class Arr
{
	/** Platform depenent define of end of line; may be one or several characters depending on platform. */
	public static final String endl = System.getProperty("line.separator");

	/**
	 * Private so no instances are made; all members are static.
	 */
	private Arr()
	{

	}

	
	/***********************************************************************************************
	 * method to convert an any object into an array of a specified class<br>
	 * if the specified object is an array it is converted otherwise a new array with the object as
	 * first element is created.<br>
	 * the methods casts the elements to the requested class.
	 * @param obj object which is a single element or array of elements of any class
	 * @param theClass class of the result array (any object-type)
	 * @return array of generic objects cheched for the requested class
	 */
	public static <T> T[] toArray(Object obj, Class<T> theClass)
	{
		// A null obj throws NullPointerException here; a single non-array value is wrapped in a
		// one-element array.
		if(!obj.getClass().isArray())
			obj = new Object[] { obj };
		int len = Array.getLength(obj);
		// The array is made with theClass as its runtime type so the T[] cast holds; an element of
		// another class makes arraycopy throw ArrayStoreException.
		Object[] res = (Object[])Array.newInstance(theClass, len);
		System.arraycopy(obj, 0, res, 0, len);
		return (T[])res;
	}


	/***********************************************************************************************
	 * Method to convert an array to a list.</br>
	 * The method calls itself to recursively resolve arrays of arrays of arrays....
	 * @param obj Any type object which may be an array or other objects.
	 * @param listSeparator Separator between the elements of the list.
	 * @param arraySeparator Separatot used between arrays and arrays of arrays
	 * @return string representation of the array resp.
	 */
	public static String Array2Str(Object obj, String listSeparator, String arraySeparator)
	{
		String res = "";

		if(obj.getClass().isArray())
		{
			// Only object arrays are handled; a primitive array throws ClassCastException, and a
			// null element fails in the recursive call.
			Object[] objs = (Object[])obj;
			res += "[" + arraySeparator;
			for(int i = 0; i < objs.length; i++)
			{
				if(i > 0)
					res += listSeparator;		// Separator between elements
				res += Array2Str(objs[i], listSeparator, arraySeparator);
			}
			// The built string replaces obj so both paths share one return, e.g. {1, {2, 3}} with
			// ", " and "" gives "[1, [2, 3]]".
			obj = res += arraySeparator + "]";
		}
		return obj.toString();
	}


    /**************************************************************************************************************
     * Unique:<br>
     * This is a generic method to return an array with only unique objects eliminating equal (.equals) objects.
     * @param objs Object which may contain multiple equal objects
     * @return Objects with objects which occure more than once removed
     */

    public static Object[] Unique(Object[] objs)
    {
        Vector<Object> r = new Vector<Object>();

        for(int i = 0; i < objs.length; i++)
        {
            // contains uses equals, so the first occurrence is kept in its position and later
            // equal ones are dropped.
            if(!r.contains(objs[i]))
                r.add(objs[i]);
        }
        return r.toArray();
    }
}
