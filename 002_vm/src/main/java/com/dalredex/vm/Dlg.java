/*
 * Asks the user to pick one Teamcenter component from a list, skipping the dialog when there is
 * nothing or only one item to choose.
 */
package com.dalredex.vm;

import com.teamcenter.rac.kernel.TCComponent;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

public class Dlg {

	/**
	 * Gives null for an empty list, a cancel or no selection; labels come from each item's
	 * toString.
	 */
	public static TCComponent selectItem( Shell shell, String msg, List<TCComponent> items ) throws Exception {
		if( items.size() == 0 )
			return null;
		if( items.size() == 1 )
			return items.get(0);
		
		ListDialog listDialog = new ListDialog( shell );
		listDialog.setTitle( "Variant Manager - Select One Item" );
		listDialog.setMessage( msg );
		listDialog.setContentProvider( ArrayContentProvider.getInstance() );
		listDialog.setLabelProvider( new LabelProvider() );
		listDialog.setInput( items.toArray() );

		if ( listDialog.open() != Window.OK )
			return null;

		Object[] result = listDialog.getResult();

		if ( result.length < 1 )
			return null;

		return (TCComponent) result[0] ;
	}

}
