/*
 * Hosts one viewer at a time and lets the user switch layouts through an action-bar list. The
 * constructor stores the controller, uses the same controller as its layout delegate, and
 * registers this view as the list's selection listener. addViewer replaces all children with the
 * new viewer and moves the list selection to the current layout. onItemSelected turns a user's
 * pick into a delegate layout change unless the controller's ignore flag is set. setLoadingView
 * overlays a progress indicator sized to the document area.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.LayoutContainerViewerController;

public class LayoutContainerViewer extends SimpleRelativeLayout implements IViewerContainer,
        AdapterView.OnItemSelectedListener {
	Commander.LayoutManipulateDelegate delegate;
	boolean hasLayoutSpinner;

	public LayoutContainerViewer(Context context) {
		this(context, null);
	}

	public LayoutContainerViewer(Context context,
										LayoutContainerViewerController flexibleResultsController) {
		super(context);
        // The controller must be assigned first, because the two calls below both reach it.
        layoutContainerViewerController = flexibleResultsController;

		// The controller also acts as the delegate that updateCurrentLayout notifies.
		setManipulateDelegete(layoutContainerViewerController);

		setActionBarListCallback();
		this.setContentDescription("LayoutContainerViewer");
	}

	@Override
	public void destroyViewer() {

	}

	@Override
    public void addViewer(IViewer iViewer) {
    	// A null result leaves the viewer's own layout params in place.
    	ViewGroup.LayoutParams params = Utils.getLayoutParamsForViewer(iViewer, this, getLayoutContainerViewerController());
    	View view = null;
        if (iViewer instanceof View) {
        	view = (View) iViewer;
        }

        if (params != null) {
        	view.setLayoutParams(params);
        }

        // Clearing first keeps exactly one viewer as the child, and it also removes a loading
        // overlay added by setLoadingView.
        removeAllViews();
        addView(view);

        // This keeps the action-bar list in step with the layout index the controller reports for
        // the current orientation.
        getLayoutContainerViewerController().setActionBarListSelectedIndex(getLayoutContainerViewerController().getCurrentLayoutIndexBasedOnOrientation());
    }


	LayoutContainerViewerController layoutContainerViewerController;

	//Getters and setters
	public LayoutContainerViewerController getLayoutContainerViewerController() {
		return layoutContainerViewerController;
	}

	public void setLayoutContainerViewerController(
            LayoutContainerViewerController flexibleResultsController) {
		this.layoutContainerViewerController = flexibleResultsController;
	}

	public void setManipulateDelegete(Commander.LayoutManipulateDelegate del) {
		this.delegate = del;
	}

	public Commander.LayoutManipulateDelegate getManipulateDelegate() {
		return delegate;
	}

	public void updateCurrentLayout(int index) {
		int currentItemIndex = getLayoutContainerViewerController()
				.getIndexToBeDisplayedBasedOnOrientation();

		// Only a pick that differs from the index displayed for the current orientation reaches
		// the delegate. The index serves both to look up the layout and, as a string, as the
		// second argument.
		if (index != currentItemIndex) {
            LayoutContainerViewerController flexibleResultsController = getLayoutContainerViewerController();
			delegate.onLayoutChanged(flexibleResultsController
					.getLayoutViaIndexBasedOnOrientation(index), Integer.toString(index), -1);
		}
	}

	public void setActionBarListCallback() {
        getLayoutContainerViewerController()
				.setActionBarListListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// A pick is acted on only when the ignore flag is off and a row view exists. Otherwise the
		// flag is reset, so one skipped selection clears it for the next one.
		if (!getLayoutContainerViewerController().isIgnoreNavigationSelection() && view != null) {
			updateCurrentLayout(position);
		} else {
			getLayoutContainerViewerController().setIgnoreNavigationSelection(false);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	LinearLayout loadingView;

	public void setLoadingView(){
		// The overlay is built once and reused, so later calls only resize it and attach it again.
		if (loadingView == null) {
			loadingView = new LinearLayout(getContext());
			loadingView.setOrientation( LinearLayout.VERTICAL);
			loadingView.setGravity(Gravity.CENTER);
			loadingView.setBackgroundColor(Color.TRANSPARENT);

			ProgressBar proBar = new ProgressBar(getContext());
			// The spinner is fixed at 40 by 40 pixels.
			loadingView.addView(proBar, new LinearLayout.LayoutParams(40,40));

			TextView txt = new TextView(getContext());
			txt.setTextColor(Color.GRAY);
			txt.setTextSize(12f);
			txt.setGravity(Gravity.CENTER_HORIZONTAL);
			txt.setText("Loading");
			loadingView.addView(txt);
			proBar.setVisibility(View.VISIBLE);
		}
		
		DocumentViewerActivity documentActivity = getLayoutContainerViewerController().getCommander().getDocumentViewerActivity();
    	// The size is recomputed on every call so the overlay matches the current available
    	// document area.
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.getDocumentAvailableWidth(documentActivity), Utils.getDocumentAvailableHeight(documentActivity, true));
    	loadingView.setLayoutParams(lp);
		
		// This detach step is required because addView throws if the view still has a parent.
		if(loadingView.getParent() != null) {
			((ViewGroup)loadingView.getParent()).removeView(loadingView);
		}
		addView(loadingView);
	}

	public void updateLoadingViewLayout(){
		// The resize happens only while the overlay is a child of this view, since
		// updateViewLayout rejects a view that is not its child.
		if (loadingView != null && loadingView.getParent() == this) {
			DocumentViewerActivity documentActivity = getLayoutContainerViewerController().getCommander().getDocumentViewerActivity();
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.getDocumentAvailableWidth(documentActivity), Utils.getDocumentAvailableHeight(documentActivity, true));
	        updateViewLayout(loadingView, lp);
		}
		
	}
}
