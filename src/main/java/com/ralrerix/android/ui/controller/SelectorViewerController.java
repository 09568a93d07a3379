/*
 * Builds, sizes and drives the on-screen control for one document selector node. The constructor
 * caches the selector model, its definition and the hosting activity. createViewer then picks a
 * viewer for the definition's control style, optionally wraps it in a visualization container and
 * a title bar, and attaches it to the nearest parent container. loadModel and
 * populateViewerContent hand off through a flag so content is added only after a load this
 * controller started. User selections come back through the manipulate delegate as
 * separator-joined indexes, become element IDs, and go to the commander as manipulations; later
 * events refresh the viewer and the title.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.rw.EnumRWControlStyle;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWSelector;
import com.ralrerix.android.model.rw.RWSelectorDef;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.mainpulation.SelectorSelectionManipulation;
import com.ralrerix.android.ui.mainpulation.TransactionActionManipulation;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.RangeSeekBar;
import com.ralrerix.android.ui.view.VisualizationPanelViewer;
import com.ralrerix.android.ui.view.selector.ButtonArraySelectorViewer;
import com.ralrerix.android.ui.view.selector.CheckboxSelectorViewer;
import com.ralrerix.android.ui.view.selector.DropdownSelectorViewer;
import com.ralrerix.android.ui.view.selector.LinkbarSelectorViewer;
import com.ralrerix.android.ui.view.selector.ListSelectorViewer;
import com.ralrerix.android.ui.view.selector.MetricQualificationSelectorViewer;
import com.ralrerix.android.ui.view.selector.MetricSliderSelectorViewer;
import com.ralrerix.android.ui.view.selector.RadioSelectorViewer;
import com.ralrerix.android.ui.view.selector.SearchBoxSelectorViewer;
import com.ralrerix.android.ui.view.selector.SelectorViewer;
import com.ralrerix.android.ui.view.selector.SliderSelectorViewer;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the selector viewer's delegate, so selection and transaction callbacks from the viewer
 * arrive here and are turned into commander manipulations.
 */
public class SelectorViewerController extends ViewerController implements Commander.SelectorManipulateDelegate {

	/**
	 * Splits the incoming selected indexes and joins the outgoing element IDs in
	 * updateCurrentSelectionInternally.
	 */
	public static final String SEPERATOR = "\u001e";

    /**
     * When true, selected indexes are taken from the backend selector object; otherwise they are
     * derived from the front-end selected elements.
     */
	public static boolean isSelectedIndexsFromClientBackend = true;

	/**
	 * Stays null for docked selectors and for control styles getSelectorViewer does not handle, so
	 * every use below checks for null first.
	 */
	SelectorViewer selectorViewer;
	/**
	 * Holds the selected elements as they were just before the latest internal update, refilled on
	 * each call to updateCurrentSelectionInternally.
	 */
	List<Element>  previousSelections = new ArrayList<Element>();
	/**
	 * Set by loadModel only when it starts a data load, and cleared by populateViewerContent once
	 * the content view is added.
	 */
	boolean needPopulateContent = false;

	RWSelector selector;
	RWSelectorDef selectorDef;

	TitleBarViewerController titleBarViewerController;

	/**
	 * The document viewer activity from the commander, used for resources, measuring, toasts and
	 * pixel conversion.
	 */
	Context context;
	SelectorViewerController(Commander iCommander, RWNode iModel) {
		super(iCommander, iModel);
		this.selector = (RWSelector)rwNode;
		this.selectorDef = (RWSelectorDef)(selector.getNodeDef());
		this.context = getCommander().getDocumentViewerActivity();
		if (showTitleBar()) {
			titleBarViewerController = new TitleBarViewerController(iModel, this);
		}
		this.addSelectorTypeToTrackData();
	}

	public TitleBarViewerController getTitleBarViewController() {
		return titleBarViewerController;
	}

	/**
	 * Records one tracking event per stand-alone selector, with a fixed category and a label
	 * chosen from the control style. A style with no matching case keeps the label "none". The
	 * isEventDataAdded check on the same layout key, node key, category and label stops a second
	 * controller for the same selector from adding a duplicate event with count 1.
	 */
	private void addSelectorTypeToTrackData() {
		// Only care stand alone selector
		if (isDocked() || getCommander() == null) {
			return;
		}


		String category = "Stand Alone Selector";
		String label = "none";

		switch (selectorDef.getControlStyle()) {
			case EnumRWControlStyle.COMBO_BOX:
				label = "Drop down"; break;
			case EnumRWControlStyle.SCROLLER:
				label = "Slider"; break;
			case EnumRWControlStyle.LIST_BOX:
				label = "List Box"; break;
			case EnumRWControlStyle.RADIO_BUTTON_ARRAY:
				label = "Radio Button"; break;
			case EnumRWControlStyle.CHECKBOX_ARRAY:
				label = "Check Box"; break;
			case EnumRWControlStyle.BUTTON_ARRAY:
				label = "Button Bar"; break;
			case EnumRWControlStyle.LINK_ARRAY:
				label = "Link Bar"; break;
			case EnumRWControlStyle.METRIC_SLIDER:
				label = "Metric Slider"; break;
			case EnumRWControlStyle.METRIC_QUALIFICATION:
				label = "Metric Qualification"; break;
			case EnumRWControlStyle.SEARCH_BOX:
				label = "Search Box"; break;
		}

		// check if already contains same information
		if (!getCommander().isEventDataAdded(selector.getParentLayoutKey(), selector.getKey(), category, null, label)) {
			// add data to tracker
			getCommander().addTrackEventData(selector.getParentLayoutKey(), selector.getKey(), category, null, label, 1L, false);
		}

	}

	/**
	 * The selector draws its own title bar only outside a VI dashboard. The definition must also
	 * ask for a title bar and the selector must not be docked. isShowVizTitleBar uses the same
	 * definition test but requires a dashboard, so at most one of the two is true.
	 */
	private boolean showTitleBar() {
		return !this.isVIDashboard() && this.hasTitleBarInDef();
	}

	/**
	 * Reads the definition from the node on each call instead of using the cached selectorDef
	 * field, and returns null when there is no node.
	 */
	public RWSelectorDef getSelectorDef(){
		return getRwNode() == null? null: (RWSelectorDef)getRwNode().getNodeDef();
	}

    private boolean hasTitleBarInDef() {
    	RWSelectorDef def = this.getSelectorDef();
    	return def.hasTitlebar() && !def.isDocked();
    }

	@Override
	public boolean isShowVizTitleBar() {
    	return this.isVIDashboard() && this.hasTitleBarInDef();
    }

	/**
	 * Hides the viewer when either the definition or the runtime selector is marked invisible.
	 * INVISIBLE keeps the view's layout space, unlike GONE.
	 */
	public void updateSelectorViewVisibility() {
		if(selectorViewer != null){
		    boolean visible = true;
			if (selectorDef.isVisible() == false || selector.isVisible() == false) {
			    visible = false;
			}
			int visibilityViewState = visible ? View.VISIBLE : View.INVISIBLE;
			this.selectorViewer.setVisibility(visibilityViewState);
		}
	}

	/**
	 * Docked selectors get no viewer of their own; only the elevation step at the end runs for
	 * them. For the rest, the viewer goes inside a visualization container when needVizContainer
	 * says so, and the container becomes this controller's viewer. Otherwise the selector viewer
	 * is attached directly to the nearest parent container.
	 */
	@Override
	public void createViewer() {
		if (!isDocked()) {
			if (needVizContainer()) {
				vizContainer = createVizContainer();
				vizContainer.setNeedScroll(false);
			} else {
				vizContainer = null;
			}
			selectorViewer = getSelectorViewer(this.context, this);

			// A disabled search box still gets a viewer, but a centered short toast is queued on
			// the activity to show once the selector finishes rendering.
			if (selectorDef.isSearchBoxAndDisabled()) {
				commander.getDocumentViewerActivity().setSelectorAfterRenderDelegate(new SelectorViewer.AfterSelectorFinishRenderDelegate() {
					
					@Override
					public void onAfterSelectorFinishRender() {
						Toast toast = Toast.makeText(context, R.string.SEARCH_BOX_SELECTOR_NOT_SUPPORT, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}

			if(selectorViewer != null){

				// The title is set before the delegate is attached and before the title bar is
				// added, so the first render already carries any element count.
				updateTitle();

				//Set delegate after selectorViewer created.
				selectorViewer.setManipulateDelegate(this);

				IViewerContainer lContainer = this.getNearestNonNullParentViewerContainer();
				if (vizContainer != null) {
					this.setViewer(vizContainer);
					vizContainer.addViewer(selectorViewer);
					lContainer.addViewer(vizContainer);
				} else {
					this.setViewer(selectorViewer);
					lContainer.addViewer(selectorViewer);
				}

				// Inserting at index 0 puts the title bar above the selector content in the
				// viewer's layout. Its height is the scaled backend title bar height converted to
				// device pixels.
				if (showTitleBar()) {
					Context context = this.commander.getDocumentViewerActivity();
					// Add the title bar as the first child, using the scaled title bar height.
					int height = FormatUtils.backendPixelsToPixelsInt(this.titleBarViewerController.getTitlebarHeightScaled(), context);
					LinearLayout.LayoutParams titleBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
					selectorViewer.addView(this.titleBarViewerController.getTitleBarViewer() , 0, titleBarLayoutParams);
				}

				// Drop-down and metric slider selectors are always measured.
				if(selectorDef.getFormat().getWidth() == 0||
						selectorDef.getFormat().getHeight() == 0||
						selectorDef.getControlStyle() == EnumRWControlStyle.COMBO_BOX||
						selectorDef.getControlStyle() == EnumRWControlStyle.METRIC_SLIDER){
					// Any missing width or height in the format forces a measure pass. Drop-down
					// and metric slider selectors always take one, because their size comes from
					// measureWhenItIsDrowDownSelector or the slider's own measurement.
					requestMeasure();
				}
			}

			updateSelectorViewVisibility();
		}
		setElevationInLollipop();
	}

	/**
	 * Loads data only when it is not loaded yet. Only a load started here marks the content as
	 * still to be populated.
	 */
	@Override
	public void loadModel() {
		if(!this.rwNode.isDataLoaded()){
			this.rwNode.loadData();
			this.needPopulateContent = true;
		}
	}

	/**
	 * Runs once per load started in loadModel. The content view is added and the frame
	 * re-measured, since the data may change the size. The flag is cleared even without a viewer,
	 * so a later call does nothing.
	 */
	@Override
	public void populateViewerContent() {
		// Add the content view matching the selector type once its data has been loaded.
		if(this.needPopulateContent){

			if(this.selectorViewer != null){
				selectorViewer.addContentView();
				this.requestMeasure();
			}
			this.needPopulateContent = false;
		}
	}

	/**
	 * Before the base class handles rotation, an open drop-down popup is dismissed. On a phone
	 * with the search fragment attached, the action bar is hidden and the top margin is updated.
	 * The base class is called with false, so the completion runnable runs only at the end, after
	 * the layout params are reset for a valid frame.
	 */
	@Override
	public void onDeviceDidRotate(Runnable completionRunnable, boolean shouldRunCompletionRunnable) {

		// Drop-down selector
		if (this.selectorDef.getControlStyle() == EnumRWControlStyle.COMBO_BOX) {
			DropdownSelectorViewer myViewer = (DropdownSelectorViewer) this.selectorViewer;
			if (myViewer != null && myViewer.getListPopUpWindow() != null  && myViewer.getListPopUpWindow().isShowing()) {
					myViewer.getListPopUpWindow().dismiss();
			}
		}

		boolean isTablet = MstrApplication.getInstance().isTablet();
		if(!isTablet && selectorDef.getControlStyle() == EnumRWControlStyle.SEARCH_BOX){

            SearchBoxSelectorViewer myViewer = (SearchBoxSelectorViewer) this.selectorViewer;
            if(myViewer != null && myViewer.getSearchViewFragment() != null && myViewer.getSearchViewFragment().isAdded()){
            	((DocumentViewerActivity) getActivity()).getActionBar().hide();
                ((DocumentViewerActivity) getActivity()).updateDocumentContainerTopMargin(false);
            }
        }

		super.onDeviceDidRotate(completionRunnable, false);

		if (this.selectorViewer != null) {

			boolean isValid = isFrameValid();
			if (isValid) {

				if (this.selectorViewer != null) {
					resetSelectorViewerLayoutParams();
				}
			}
		}

		if (shouldRunCompletionRunnable == true && completionRunnable != null) {
			completionRunnable.run();
		}
	}

	//Re-applies the selector format and the title bar layout params, then requests a new layout.
	public void resetSelectorViewerLayoutParams(){

		if (selectorViewer != null) {
			this.selectorViewer.adjustFormatAfterRotate();
			this.resetTitleBarViewerLayoutParams();
			this.selectorViewer.requestLayout();
		}

	}

	/**
	 * The height is recomputed from the scaled title bar height because the scale can change after
	 * a rotation. New LinearLayout params are created only when the title bar has none.
	 */
	private void resetTitleBarViewerLayoutParams(){
		if (showTitleBar()) {
			this.titleBarViewerController.resetTitleFormat();
			View titlebar = this.titleBarViewerController.getTitleBarViewer();
			ViewGroup.LayoutParams params = titlebar.getLayoutParams();
			int height = FormatUtils.backendPixelsToPixelsInt(this.titleBarViewerController.getTitlebarHeightScaled(), context);

			if (params == null) {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			}

			params.height = height;
			titlebar.setLayoutParams(params);

		}
	}

	/**
	 * After the base alignment the selector format and title bar params are reapplied, as after a
	 * rotation.
	 */
	@Override
	public void align() {
		super.align();
		if(selectorViewer != null){
			resetSelectorViewerLayoutParams();
		}
	}

	/**
	 * Maps each supported control style to its viewer class and returns null for any other style.
	 * createViewer relies on that null to skip attaching a viewer. Both parameters are unused; the
	 * cached context and this controller are passed instead.
	 */
	public SelectorViewer getSelectorViewer(Context context, SelectorViewerController controller) {
		SelectorViewer lSelectorViewer = null;
		switch(selectorDef.getControlStyle()) {
		case EnumRWControlStyle.COMBO_BOX:
			lSelectorViewer = new DropdownSelectorViewer(context, this);
			break;
		case EnumRWControlStyle.SCROLLER:
			lSelectorViewer = new SliderSelectorViewer(context, this);
			break;
		case EnumRWControlStyle.LIST_BOX:
			lSelectorViewer = new ListSelectorViewer(context, this);
			break;
		case EnumRWControlStyle.RADIO_BUTTON_ARRAY:
			lSelectorViewer = new RadioSelectorViewer(context, this);
			break;
		case EnumRWControlStyle.CHECKBOX_ARRAY:
			lSelectorViewer = new CheckboxSelectorViewer(context, this);
			break;
		case EnumRWControlStyle.BUTTON_ARRAY:
			lSelectorViewer = new ButtonArraySelectorViewer(context, this);
			break;
		case EnumRWControlStyle.LINK_ARRAY:
			lSelectorViewer = new LinkbarSelectorViewer(context, this);
			break;
		case EnumRWControlStyle.METRIC_SLIDER:
			lSelectorViewer = new MetricSliderSelectorViewer(context, this);
			break;
		case EnumRWControlStyle.METRIC_QUALIFICATION:
			lSelectorViewer = new MetricQualificationSelectorViewer(context, this);
			break;
		case EnumRWControlStyle.SEARCH_BOX:
			lSelectorViewer = new SearchBoxSelectorViewer(context, this);
			break;
		default:
			lSelectorViewer = null;
		}
		return lSelectorViewer;
	}

	/**
	 * Returns {width, height} in backend pixels for a drop-down selector and {-1, -1} for any
	 * other style. The height is a fixed 25 dp body, plus the title bar when the definition has
	 * one, plus top and bottom padding. Each padding is the format padding plus the border width
	 * when the background is a BorderDrawable. For example, at density 2 the body is 50 px; with a
	 * 30 px title bar and 4 px paddings the total is 88 px, and that is then converted back to
	 * backend units.
	 */
	private int[] measureWhenItIsDrowDownSelector(){
		int[] lResult = new int[2];
		for (int i = 0 ; i < 2;i ++){
    		lResult[i] = -1;
    	}
		// Drop-down selector
		if(selectorDef.getControlStyle() == EnumRWControlStyle.COMBO_BOX) {

        	float backendWidth = FormatUtils.backendPixelsToPixelsScaled(selectorDef.getFormat().getWidth(), this);
        	FormatUtils.backendPixelsToPixelsScaled(selectorDef.getFormat().getHeight(), this);

        	int dropDownHeight = FormatUtils.dpsToPixelsInt(25, context);

        	 // Only a zero format width is measured. The width spec is then UNSPECIFIED, so the
        	 // viewer reports its natural width, which replaces the zero.
        	 if (selectorViewer != null && backendWidth == 0) {
	    			int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.round(backendWidth),
	    					backendWidth == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
	                int heightSpec = View.MeasureSpec.makeMeasureSpec(dropDownHeight, View.MeasureSpec.EXACTLY);
	                this.selectorViewer.measure(widthSpec, heightSpec);
	                backendWidth = this.selectorViewer.getMeasuredWidth();
	    	 }

        	int titleBarHeight = 0;
        	if(selectorDef.hasTitlebar()){
        		titleBarHeight = FormatUtils.backendPixelsToPixelsInt(titleBarViewerController.getTitlebarHeightScaled(), context);
        	}
        	int viewerHeight = dropDownHeight + titleBarHeight;
        	int leftPadding = 0;
			int topPadding = 0;
			int rightPadding = 0;
			int bottomPadding = 0;

			int leftBorder  = 0;
			int topBorder   = 0;
			int rightBorder = 0;
			int bottomBorder = 0;

			if(selectorDef != null && selectorDef.getFormat() != null && selectorViewer != null ){

				Drawable background = this.selectorViewer.getBackground();
				BorderDrawable borderDrawable = null;
				if (background instanceof BorderDrawable) {
					borderDrawable = (BorderDrawable) background;
				}

				float backendLeftPadding = FormatUtils.getDimensionProperty(context, selectorDef.getFormat(), "LeftPadding");
				leftPadding = Math.round(backendLeftPadding + (borderDrawable != null? borderDrawable.getLeftBorderWidth(): leftBorder));

				float backendTopPadding = FormatUtils.getDimensionProperty(context, selectorDef.getFormat(), "TopPadding");
				topPadding = Math.round(backendTopPadding + (borderDrawable != null? borderDrawable.getTopBorderWidth(): topBorder));

				float backendRightPadding = FormatUtils.getDimensionProperty(context, selectorDef.getFormat(), "RightPadding");
				rightPadding = Math.round(backendRightPadding + (borderDrawable != null? borderDrawable.getRightBorderWidth(): rightBorder));

				float backendBottomPadding = FormatUtils.getDimensionProperty(context, selectorDef.getFormat(), "BottomPadding");
				bottomPadding = Math.round(backendBottomPadding + (borderDrawable != null? borderDrawable.getBottomBorderWidth(): bottomBorder));
			}

			viewerHeight = viewerHeight + topPadding + bottomPadding;
			viewerHeight = (int) FormatUtils.pixelsToBackendPixelsScaled(viewerHeight, this);
			// Horizontal padding is added to the pixel width before the conversion to backend
			// units, matching how the height was built.
			backendWidth = backendWidth + (leftPadding + rightPadding);


    		lResult[0] = (int) FormatUtils.pixelsToBackendPixelsScaled(backendWidth, this);
    		lResult[1] = viewerHeight;
        }
		return lResult;
    }

	/**
	 * Selectors inside a visualization container are not measured here. With a viewer and loaded
	 * data, drop-downs and metric sliders use their own sizing. Other styles are measured only
	 * when the format lacks a width or a height; when both are given this branch sets nothing and
	 * measuredFrame keeps its old value. Every frame is anchored at the explicit frame's origin
	 * when there is one, else at (0, 0).
	 */
	@Override
	public void measure() {
		//The measurement of  all selectors will use this "measure()"  if they don't need VizContainer.
		//The drop down selector will need "measureWhenItIsDrowDownSelector" for its measurement.
		if (!needVizContainer()) {

			int selectorType = selectorDef.getControlStyle();

			//Selector with selectorViewer and data loaded.
			if(selectorViewer != null && this.selector.isDataLoaded()){
				// Get properties.
				float backendWidth = FormatUtils.backendPixelsToPixelsScaled(selectorDef.getFormat().getWidth(), this);
				float backendHeight = FormatUtils.backendPixelsToPixelsScaled(selectorDef.getFormat().getHeight(), this);

				// Drop-down selector
				if(selectorDef.getControlStyle() == EnumRWControlStyle.COMBO_BOX){
					int[] result = this.measureWhenItIsDrowDownSelector();
					if(explicitFrame == null){
						measuredFrame = new RectF(0, 0, result[0], result[1]);
					}
					else{
						measuredFrame = new RectF(explicitFrame.left, explicitFrame.top,
								explicitFrame.left	 + result[0],
								explicitFrame.top + result[1]);
					}
				}
				//The metric slider selector measures itself with unspecified measure specs.
				else if(selectorType == EnumRWControlStyle.METRIC_SLIDER)
				{
					int totalWidth = View.MeasureSpec.UNSPECIFIED;
					int totalHeight = View.MeasureSpec.UNSPECIFIED;
			    	int widthSpec = View.MeasureSpec.makeMeasureSpec(totalWidth, View.MeasureSpec.UNSPECIFIED);
			    	int heightSpec = View.MeasureSpec.makeMeasureSpec(totalHeight, View.MeasureSpec.UNSPECIFIED);
			    	this.selectorViewer.measure(widthSpec, heightSpec);

			    	float myWidth = Math.max(backendWidth, this.selectorViewer.getMeasuredWidth());
			    	float myHeight = this.selectorViewer.getMeasuredHeight();
			    	myWidth = FormatUtils.pixelsToBackendPixelsScaled(myWidth, this);
			    	myHeight = FormatUtils.pixelsToBackendPixelsScaled(myHeight, this);


					if(explicitFrame == null){
						measuredFrame = new RectF(0, 0, myWidth, myHeight);
					}
					else{
						measuredFrame = new RectF(explicitFrame.left, explicitFrame.top,
								explicitFrame.left	 +  myWidth,
								explicitFrame.top + myHeight);
					}
				}
				else if(backendWidth == 0 || backendHeight == 0){
					//Measure it by seeing how many space it takes in the layout.
		    		int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.round(backendWidth),
		    				backendWidth == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
		            int heightSpec = View.MeasureSpec.makeMeasureSpec(Math.round(backendHeight),
		            		backendHeight == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
		            this.selectorViewer.measure(widthSpec, heightSpec);

		            if (selectorDef.getControlStyle() == EnumRWControlStyle.COMBO_BOX) {
		            	float originalHeight = context.getResources().getDimension(R.dimen.dropdown_selector_body_height);
		            	backendHeight = originalHeight;
		            }

					// Height mode 2: auto size.
					if (selectorDef.isHorizontalOriented() && selectorDef.getHeightMode() == 2 && selectorDef.getControlStyle() == EnumRWControlStyle.LIST_BOX) {
						int unitHeight = this.selectorViewer.getMeasuredHeight() - (selectorDef.hasTitlebar()? FormatUtils.backendPixelsToPixelsInt(titleBarViewerController.getTitlebarHeightScaled(), context): 0);
						int totalHeight = unitHeight * Math.min(3, this.selectorViewer.optionsLength());
						backendHeight = totalHeight + (selectorDef.hasTitlebar()? FormatUtils.backendPixelsToPixelsInt(titleBarViewerController.getTitlebarHeightScaled(), context): 0);
						backendHeight = FormatUtils.pixelsToBackendPixelsScaled(backendHeight, this);
					}
					else if (selectorDef.getHeightMode()== 2)
					{
						// Action selectors convert the measured height without the scale-aware
						// conversion used elsewhere. A non-zero format height is kept as given in
						// backend units.
						if(selectorDef.isActionSelector()){
							if(backendHeight == 0) {
								backendHeight = FormatUtils.pixelsToBackendPixels(this.selectorViewer.getMeasuredHeight(), getContext());
							}
							else {
								backendHeight = selectorDef.getFormat().getHeight();
							}
						}else{
							if (selectorDef.isHorizontalOriented()){
								if(backendHeight == 0) {
									backendHeight = FormatUtils.pixelsToBackendPixelsScaled(this.selectorViewer.getMeasuredHeight(), this);
								} else {
									backendHeight = selectorDef.getFormat().getHeight();
								}
							}else{
								// Vertical list-like selectors show at most three options.
								switch(selectorDef.getControlStyle()) {
								case EnumRWControlStyle.CHECKBOX_ARRAY:
								case EnumRWControlStyle.LINK_ARRAY:
								case EnumRWControlStyle.LIST_BOX:
								case EnumRWControlStyle.RADIO_BUTTON_ARRAY:
								case EnumRWControlStyle.BUTTON_ARRAY:
									int unitHeight = this.selectorViewer.getMeasuredHeight() - (selectorDef.hasTitlebar()? FormatUtils.backendPixelsToPixelsInt(titleBarViewerController.getTitlebarHeightScaled(), context): 0);
									int totalHeight = unitHeight * Math.min(3, this.selectorViewer.optionsLength());
									backendHeight = totalHeight + (selectorDef.hasTitlebar()? FormatUtils.backendPixelsToPixelsInt(titleBarViewerController.getTitlebarHeightScaled(), context): 0);
									backendHeight = FormatUtils.pixelsToBackendPixelsScaled(backendHeight, this);
									break;
								default:
									if(backendHeight == 0) {
										backendHeight = FormatUtils.pixelsToBackendPixelsScaled(this.selectorViewer.getMeasuredHeight(), this);
								    }
									else {
										backendHeight = selectorDef.getFormat().getHeight();
								    }
								}
							}
						}


					}
					else
					{
						if(backendHeight == 0) {
							backendHeight = FormatUtils.pixelsToBackendPixelsScaled(this.selectorViewer.getMeasuredHeight(), this);
						}
						else {
							backendHeight = selectorDef.getFormat().getHeight();
						}
					}



		            // The width rule matches the height rule: a zero format width takes the
		            // measured width, and a given one is kept in backend units.
		            if (backendWidth == 0) {
		            	backendWidth = FormatUtils.pixelsToBackendPixelsScaled(this.selectorViewer.getMeasuredWidth(), this);
		            }else {
		            	backendWidth = selectorDef.getFormat().getWidth();
		            }


					if(explicitFrame == null){
						measuredFrame = new RectF(0, 0, backendWidth, backendHeight);
					}
					else{
						measuredFrame = new RectF(explicitFrame.left, explicitFrame.top,
								explicitFrame.left	 +  backendWidth,
								explicitFrame.top + backendHeight);
					}
				}

			}//No viewer or no data yet: measure from the explicit frame.
			else
				if(explicitFrame != null && getMeasuredFrame() == null){
					if (selectorDef.getControlStyle() == EnumRWControlStyle.COMBO_BOX) {
						int[] result = this.measureWhenItIsDrowDownSelector();
						measuredFrame = new RectF(explicitFrame.left, explicitFrame.top,
								explicitFrame.left + explicitFrame.width(),
								explicitFrame.top + result[1]);
				   }
					else if(selectorType == EnumRWControlStyle.METRIC_SLIDER){
						// A throwaway slider supplies the minimum slider width. The info icon
						// width and two gaps are added to it, and the explicit width is widened to
						// at least that total.
						RangeSeekBar<Double> slider = new RangeSeekBar<Double>(context);
						//The width is at least the slider's minimum width plus the info icon and its paddings.
						float paddingBetweenSlideAndInfoImage = context.getResources().getDimension(R.dimen.metric_slider_selector_padding_between_slider_and_info_image);
		    			Drawable infoBtnDrawable = context.getResources().getDrawable(R.drawable.mstr_slider_info);
		    			float minRequiredWidth = slider.getMinRequiredWidth() + infoBtnDrawable.getIntrinsicWidth() + 2 * paddingBetweenSlideAndInfoImage;
		    			float selectorWidth = Math.max(minRequiredWidth, explicitFrame.width());
		    			measuredFrame = new RectF(explicitFrame.left, explicitFrame.top,
		    					explicitFrame.left + selectorWidth,
		    					explicitFrame.top + explicitFrame.height());
					}
					else{
						super.measure();
					}
				}
		}
	}

	/**
	 * For ordinary selectors the separator-joined indexes become element IDs, and the model's
	 * current selection is updated on the way. Metric condition selectors pass the string through
	 * unchanged. When the definition names an info window target, that key is added so the
	 * manipulation also refreshes it.
	 */
	@Override
	public void onSelectionChanged(RWSelector selector, String selectedIndexs, HashMap<String, Object> subscriptionSet) {
		String commaSeperatedIds;
		if(!this.selectorDef.isMetricConditionSelector()){
			// Update internal value of selector.
			commaSeperatedIds = this.updateCurrentSelectionInternally(selectedIndexs);
		}
		else{
			commaSeperatedIds = selectedIndexs;
		}

		SelectorSelectionManipulation lManipulation = new SelectorSelectionManipulation(selector, commaSeperatedIds, subscriptionSet, this, null);
		if(selectorDef.getInfowindowTarget() != null){
			ArrayList<String> keys = new ArrayList<String>(1);
			keys.add(selectorDef.getInfowindowTarget());
			lManipulation.setAddtionalKeysToUpdate(keys);
		}
		this.getCommander().execute(lManipulation);
	}

	@Override
	public void applyTransactionAction(RWSelector selector) {
		TransactionActionManipulation lManipulation = new TransactionActionManipulation(selector, null, this, null);
		this.getCommander().execute(lManipulation);
	}

	/**
	 * Saves the current selection into previousSelections, then rebuilds it from the indexes.
	 * Empty tokens and indexes outside the option list are skipped, and a non-numeric token makes
	 * Integer.parseInt throw. For example, with three options, the input "0" SEPERATOR "2" selects
	 * elements 0 and 2 and returns their IDs joined by SEPERATOR.
	 */
	private String updateCurrentSelectionInternally(String selectedIndexsStr) {
		previousSelections.clear();
		previousSelections.addAll(this.selector.getCurrentSelectedElements());
		String[] selectedIndexs = selectedIndexsStr.split(SEPERATOR);
		// Rebuild the model's selected elements from the given indexes.
		this.selector.getCurrentSelectedElements().clear();
		StringBuffer currentSelectedIDs = new StringBuffer();
		int optionCount = this.selector.getElements().size();
		for (int i = 0; i < selectedIndexs.length; i++) {
			if(selectedIndexs[i] == null || selectedIndexs[i].length() == 0) continue;
			int index = Integer.parseInt(selectedIndexs[i]);
			if(index < 0 || index >= optionCount) continue;
			Element element = this.selector.getElements().get(index);
			this.selector.getCurrentSelectedElements().add(element);
			currentSelectedIDs.append(element.getElementID());
			if(i < selectedIndexs.length -1) {
				currentSelectedIDs.append(SEPERATOR);
			}
		}

		return currentSelectedIDs.toString();
	}

	/**
	 * The optional callback is read from the subscription set under "HANDLE_EVENT_CALLBACK". It is
	 * notified only after the viewer has handled the event and the title has been refreshed.
	 */
	@Override
	public void handleEvent(HashMap<String, Object> subscriptionSet) {
		IViewerController.HandleEventCallback lCallback = null;
		if(subscriptionSet != null ){
			lCallback = (IViewerController.HandleEventCallback) subscriptionSet.get("HANDLE_EVENT_CALLBACK");
		}

		if(this.selectorViewer != null){
			this.selectorViewer.handleEvent(subscriptionSet);
		}
		this.updateTitle();

		if (lCallback != null) {
			lCallback.notifyAllHandleEventPhases(this);
		}
	}

	/**
	 * Only the six list-like styles listed here may append an element count to the title.
	 */
	private boolean selectorTypeSupportToShowElementCount() {
		boolean result = false;
		switch (this.selectorDef.getControlStyle()) {
		    case EnumRWControlStyle.COMBO_BOX:
		    case EnumRWControlStyle.LIST_BOX:
		    case EnumRWControlStyle.RADIO_BUTTON_ARRAY:
		    case EnumRWControlStyle.CHECKBOX_ARRAY:
		    case EnumRWControlStyle.BUTTON_ARRAY:
		    case EnumRWControlStyle.LINK_ARRAY:
		    	result = true;
		    	break;
		}
		return result;
	}

	/**
	 * Builds the title from the definition and, when the count is enabled and something is
	 * selected, appends either an "n of m" form or a plain total. The plain "(m)" is used when the
	 * All option is selected or every real option is selected. When the definition shows an All
	 * option, it is left out of m. For example, five elements including All: two selected gives
	 * the n of n form with m = 4, and four selected gives "(4)".
	 */
	public void updateTitle(){
		if (this.showTitleBar() || this.isShowVizTitleBar()) {
			String title = "";
			if (this.selectorDef != null) {
				title = this.selectorDef.getTitle();
			}

			if (this.selectorDef.needToShowElementCount() && selectorTypeSupportToShowElementCount() && this.selectorViewer != null) {
				int[] currentSelectionInfo = selectorViewer.getCurrentSelectionInfo();
				int currentSelectionNumber = currentSelectionInfo[0];
				if (currentSelectionNumber != 0) {
					int countNumber = (selector.getElements() == null) ? 0 : selector.getElements().size();
					boolean show_n_of_n = true;

					boolean theAllIsSelected = (currentSelectionInfo[1] == SelectorViewer.THE_ALL_OPTION_IS_SELECTED) ? true : false;
					if (theAllIsSelected || (this.selectorDef.showAll() && currentSelectionNumber == countNumber -1) || currentSelectionNumber == countNumber){
						show_n_of_n = false;
					}
					if (this.selectorDef.showAll()) {
						countNumber = countNumber - 1;
					}

					if(show_n_of_n) {
						// The localized pattern is rewritten before String.format fills in the
						// viewer's current selection number and the option count.
						String n_of_n = context.getString(R.string.N_OF_N).replace("7684", "\u7684");
						n_of_n = n_of_n.replace("@", "d");
						title = title + String.format(n_of_n, selectorViewer.getCurrentSelectionNumber(), countNumber);
					} else {
						title = title + "(" + countNumber + ")";
					}
				}
			}

			// The title goes to the selector's own title bar or to the visualization title bar,
			// whichever one showTitleBar and isShowVizTitleBar allow.
			if (this.showTitleBar()) {
				if(this.titleBarViewerController.getTitleBarViewer() != null){
					this.titleBarViewerController.getTitleBarViewer().setTitle(title);
				}
			} else if (this.isShowVizTitleBar()){
				if(this.vizTitleBarViewerController.getTitleBarViewer() != null){
					this.vizTitleBarViewerController.getTitleBarViewer().setTitle(title);
				}
			}
		}
	}

	/**
	 * Returns element names in model order, or an empty array when the selector has no elements or
	 * a null list.
	 */
	public String[] getOptions() {
		String[] options = new String[0];
		List<Element> elements = selector.getElements();
		if (elements != null && elements.size() > 0) {
			options = new String[elements.size()];
			int i = 0;
			for (Element element : elements) {
				options[i++] = element.getName();
			}
		}
		return options;
	}

	/**
	 * Returns the first selected index, or the element count when nothing is selected. One past
	 * the last index stands for no selection; with four options and no selection the result is 4.
	 * The backend path uses the selector's index array. The other path matches the first current
	 * element by element ID.
	 */
	public int getSingleSelectionIndex() {
		int[] result;
		int position;
		if (SelectorViewerController.isSelectedIndexsFromClientBackend) {
			result = selector.getSelectedElementsIndexs();
			if(result == null || result.length < 1){
				position = selector.getElements().size();
			}else{
				position = result[0];
			}
		} else {
			List<Element> currentElement = this.selector.getCurrentSelectedElements();
			List<Element> elements = this.selector.getElements();
			if (currentElement != null && currentElement.size() > 0) {
				Element element = currentElement.get(0);
				for (int i = 0; i < elements.size(); i++) {
					if (element.getElementID().equals(elements.get(i).getElementID())) {
						return i;
					}
				}
			}
			position = elements.size();
		}
		return position;
	}



	/**
	 * The backend path returns the selector's index array as is. The other path matches each
	 * current element against the option list with equals and records every matching position.
	 */
	public int[] getMultipleSelectionIndex() {
		int[] selections;
		if (SelectorViewerController.isSelectedIndexsFromClientBackend) {
			selections = selector.getSelectedElementsIndexs();
		} else {
			selections = new int[0];
			List<Element> currentElement = this.selector.getCurrentSelectedElements();
			List<Element> elements = this.selector.getElements();
			if (currentElement != null && currentElement.size() > 0) {
				selections = new int[currentElement.size()];
				int num = 0;
				for (Element element : currentElement) {
					for(int i = 0; i < elements.size(); i++){
						if (element.equals(elements.get(i))){
							selections[num++] = i;
						}
					}
				}
			}
		}
		return selections;
	}

	public boolean isDocked() {
		return selectorDef.isDocked();
	}

	/**
	 * Refreshes the cached selector and definition from the node before reading the control node
	 * key. The result holds the node key followed by the control node key.
	 */
	@Override
	public ArrayList<String> getNodeKeys() {
		ArrayList<String> result = new ArrayList<String>();
        result.add(this.rwNode.getKey());
        this.selector = (RWSelector)rwNode;
        this.selectorDef = (RWSelectorDef)selector.getNodeDef();
        String controlNodeKey = this.selectorDef.getControlNodeKey();
        result.add(controlNodeKey);
        return result;
	}

	/**
	 * Returns null when there is no visualization container. Otherwise the params type depends on
	 * whether the container scrolls, FrameLayout or LinearLayout, and both fill the parent in each
	 * direction.
	 */
	@Override
	public android.view.ViewGroup.LayoutParams generateLayoutParamsforVizChild() {
		ViewGroup.LayoutParams params = null;
		VisualizationPanelViewer container = getVizContainer();
		if (container != null) {
			if(container.hasScrollContainer()){
    			params = new FrameLayout.LayoutParams(0, 0);
    		}else{
    			params = new LinearLayout.LayoutParams(0, 0);
    		}
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		return params;
	}

}
