package com.dalredex.vm.tc_adapter.helpers;

import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

/******************************************************************************************************
 * The Structure class represents a tree.<br>
 * The object points to one element of the tree which may be a BOMLine element or any other Teamcenter
 * Object which may contain a hierarchy.<br>
 * To create a new element call the getEntry method. The internal list of all Structure elements is
 * searched for an existing entry otherwise a new Structure element for the requested object is created.
 * <br>
 * To create a tree first create the Object representing the root element then traverse the structure
 * and add all the children to the objects in the tree or get the item elements which match an criteria
 * and then run a transverse tree method which returns all children of an item and child elements of
 * the children.<br>
 * A tree may be created from a list of all members and relations.
 */
public class Structure
{
	/**
	 * One shared node per item for all trees, keyed by the item's equals and hashCode; Hashtable
	 * rejects null, so a null item throws.
	 */
	private static Hashtable<Object, Structure> entries = new Hashtable<Object, Structure>();

	/** Object for this node of the tree. */
	public Object item;
	/** Reference to the parent of this node or null if this is the root node. */
	private Structure parent = null;
	/** List of all children of this node. */
	private Vector<Structure> children = null;

	/**
	 * Remove all items from the list of loaded items.
	 */
	public static void close()
	{
		// Only the lookup is emptied; nodes already handed out keep their parent and children
		// links.
		entries.clear();
	}

	/**
	 * This method returns the Structure object for the requested object.
	 * @param item Object for which the structure instance shall be returned
	 * @return Structure instance for the object
	 */
	public static Structure getEntry(Object item)
	{
		Structure ret = entries.get(item);	// Search the object in the list

		if(ret == null)
		{
			// Created on first request; later requests for an equal item return this same node.
			entries.put(item, ret = new Structure(item));
		}
		return ret;
	}

	/**
	 * Returns the Object in the strct instance.
	 * @param theClass The class of the return object.
	 * @return The requested object for this structure.
	 */
	public <T>T getItem(Class<T> theClass)
	{
		// Unchecked cast; a wrong class only fails where the caller stores the result.
		return (T)item;
	}

	/**
	 * Method to retrieve the list of all children or created and empty list if no
	 * children found
	 * @param create Not evaluated; the list is always created if missing
	 * @return list of all attached children
	 */
	private Vector<Structure> getChildren(boolean create)
	{
		if(children == null)
			children = new Vector<Structure>();

		return children;
	}


	/***********************************************************************************************
	 * Create a new entry in the Structure storage for the specified item object
	 * @param item Object which is included in a Structure tree
	 */
	private Structure(Object item)
	{
		this.item = item;
	}

	/***********************************************************************************************
	 * Return an array which includes all elements from this Structure object down the whole tree.<br>
	 * @return Array with this as root and all children of this object including children of children.
	 */

	public Structure[] toArray()
	{
		// Breadth-first: the loop reads res.size() on each pass, so appended children are visited
		// too. The tree must be free of cycles or this never ends.
		Vector<Structure> res = new Vector<Structure>();
		res.add(this);
		for(int i = 0; i < res.size(); i++)
			res.addAll(res.get(i).getChildren(true));

		return res.toArray(new Structure[0]);
	}

	/***********************************************************************************************
	 * Return the level of this entry in the tree.
	 * @return 0 for top element, 1 for all children of the top element ...
	 */
	public int getLevel()
	{
		// Follows the parent links upward, so the result depends on the most recent addChild that
		// attached this node.
		if(parent != null)
			return parent.getLevel() + 1;
		return 0;
	}

	/**
	 * This method adds a Teamcenter item to the list of children of this item.
	 * The children are attached even if a child already items in the list. Existing
	 * children items are handled like normal items including those children.
	 * A running transverse of the tree will return the item twice if it is child below
	 * two parenta and both parents are part of the current tree.
	 * @param child The children to attach to the tree
	 */
	public void addChild(Object child)
	{
		Structure s = getEntry(child);
		// Overwrites any earlier parent: a child added under two parents stays in both children
		// lists but getLevel and getTop follow only the last.
		s.parent = this;
		getChildren(false).add(s);
	}

	/**
	 * Returns the items of all direct children of this item.<br>
	 * The elements are not sorted in any way.
	 * @param theClass Class of the items to retrieve.
	 * @return An array of items with the requested class.
	 */
	public <T> T[] getChildrenItems(Class<T> theClass)
	{
		Vector<T> res = new Vector<T>();

		for(int i = 0; i < getChildren(false).size(); i++)
		{
			res.add((T)getChildren(false).elementAt(i).item);
		}
		// The array is made with theClass as its type, so a child item of another class throws
		// ArrayStoreException.
		return res.toArray((T[])Array.newInstance(theClass, res.size()));

	}

	/***********************************************************************************************
	 * Get the top level item of the tree which includes this object.<br>
	 * If this object is an element below another object the parent it searched and recursively
	 * this object is returned if it has no parent.
	 * @return The object which is the top element for this structure.
	 */
	public Structure getTop()
	{
		if(parent == null)
			return this;

		// Follows the same parent links as getLevel.
		return parent.getTop();
	}
}
