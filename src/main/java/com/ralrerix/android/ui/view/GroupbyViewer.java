/*
 * A RelativeLayout viewer that holds a group-by controller and a manipulate delegate. The
 * two-argument constructor stores the same controller object in both fields, and the setters later
 * change each field on its own. It has no resources to release.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GroupbyViewerController;

public class GroupbyViewer extends RelativeLayout implements IViewer
{
	GroupbyViewerController groupbyViewerController;
	Commander.GroupByManipulateDelegate delegate;
	
	public GroupbyViewer(Context context)
	{
		this(context, null);
	}
	
	public GroupbyViewer(Context context, GroupbyViewerController controller)
	{
		super(context);
		
		groupbyViewerController = controller;
		// Passes the controller in as the delegate too, which compiles only because
		// GroupbyViewerController is a Commander.GroupByManipulateDelegate. With the one-argument
		// constructor both fields stay null.
		setManipulateDelegate(controller);
		
        setContentDescription("GroupbyViewer");
	}

	@Override
	public void destroyViewer()
	{
	}

	public GroupbyViewerController getGroupbyViewerController() 
    {
		return groupbyViewerController;
	}

	public void setGroupbyViewerController(
			GroupbyViewerController groupbyViewerController)
	{
		// Replaces only the controller; the delegate keeps its earlier value, so after this call
		// the two fields can refer to different objects.
		this.groupbyViewerController = groupbyViewerController;
	}

	//manipulate delegate
	public void setManipulateDelegate(Commander.GroupByManipulateDelegate del)
	{
		delegate = del;
	}
	
	public Commander.GroupByManipulateDelegate getManipulateDelegate()
	{
		return delegate;
	}
}
