/*
 * Controls a field-group section: flattens the section's child nodes into FieldGroupRowController
 * rows, picks a cell controller type from each node's unit type, and passes measure, align, load,
 * events, rotation and zoom on to the rows. In a detail section the rows repeat per slice, so the
 * frame is one row's size times the row count, laid out horizontally or vertically, and the
 * controller also listens for screen-rect changes. Elsewhere, cell views are inserted into the
 * parent ViewGroup at positions chosen by z-index among the sibling views. It registers as a
 * network listener on construction and unregisters in destroyController; text cells with a
 * transaction definition also track required-field icons.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.RWValueObjectDef;
import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWSection;
import com.ralrerix.android.model.transaction.EnumRWControlActionType;
import com.ralrerix.android.model.transaction.RWTransactionDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.transaction.TransactionHelper;
import com.ralrerix.android.ui.mainpulation.Manipulation;
import com.ralrerix.android.ui.mainpulation.TransactionActionManipulation;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldGroupViewerController extends ViewerController implements NetworkConnectivityReceiver.NetworkConnectivityListener {

	/**
	 * Cells per row: in a detail section, the number of leading children that share the first
	 * child's slice id; otherwise all children.
	 */
	private int cellNumOfRow;

	private boolean inDetailSection = false;

	/**
	 * identify if the section is a detail section
	 */
	public boolean isInDetailSection() {
		return inDetailSection;
	}

	/**
	 * to set the parameter: cellNumOfRow
	 * @param iModel RWNode which is a Detail RWSection
	 */
	private void getFieldRowCount(RWNode iModel) {
		// Assumes the node is an RWSection. Example: slice ids 5,5,5,6,6,6 give 3 cells per row;
		// with no children the count is 0.
		RWSection section = (RWSection) iModel;
		int wid;
		if (section.getChildren().size() > 0)
			wid = section.getChildren().get(0).getSliceId();
		else
			wid = 1;
		
		int cellNumInRow = 0;
		for (RWNode node : section.getChildren()) {
			// Counting stops at the first change of slice id, so the first row's cells must come
			// first and be contiguous.
			if (node.getSliceId() != wid) {
				break;
			}
			cellNumInRow++;
		}
		cellNumOfRow = cellNumInRow;
	}
	
    // flat children of field group, create a controller for each field
    // and populate.
    private ArrayList<FieldGroupRowController> rowControllerList;
    private boolean newWorkFlow = true;
    
    /**
     * Set in measure() from the orientation of the grandparent section controller.
     */
    public boolean isHorizontal = false;
    /**
     * The size of one row in screen pixels, not backend pixels, recorded by measure();
     * onScreenRectDidChanged divides by the height.
     */
    public float widthForRowInDetailsection;
    public float heightForRowInDetailsection;
    
    public boolean isControllerDestroyed = false;
    
	FieldGroupViewerController(Commander iCommander, RWNode iModel) {
		super(iCommander, iModel);
		this.inDetailSection = false;
		// The node must have a parent; detail-section mode is decided by whether the grandparent
		// node is a details section.
		RWNode parentNode = iModel.getParent().getParent();
		if (parentNode != null && parentNode.getNodeDef().getNodeType() == RWEnums.EnumRWNodeType.DssRWNodeSection && 
				parentNode.getNodeDef().getSectionType() == RWEnums.EnumRWSectionType.DssRWSectionDetails) {
            this.inDetailSection = true;
        } 
        
	    if (newWorkFlow) {
	        rowControllerList = new ArrayList<FieldGroupRowController>();     
            // Rows are built here, before any viewer exists, so the removeSubViewers call inside
            // finds an empty list.
            createFieldGroupRows();
	    }

		// Paired with the unregister call in destroyController.
		MstrApplication.getInstance().registerNetworkConnectivityListener(this);
	}

    @Override
    public void createViewer() {
        if (inDetailSection) {
            // Only detail-section controllers track the screen rect; destroyController unregisters
            // under the same condition.
            registerForScreenRectChange();
        }
    }

    @Override
    public void measure() {
        if (newWorkFlow) {
            // don't do measure when there is vizcontainer
            if (!needVizContainer() && rowControllerList != null && rowControllerList.size() > 0) {
               // Only the first row is measured, and its size stands for every row.
               rowControllerList.get(0).measure();
               float width = rowControllerList.get(0).measuredWidth;
               float height = rowControllerList.get(0).measuredHeight;

                // include the offset of the first row's top-left cell
                width += rowControllerList.get(0).minLeft;
                height += rowControllerList.get(0).minTop;
                
                Context context = this.commander.getDocumentViewerActivity();
                if (inDetailSection) {
                    // get max width of all rows, calculate the max height of cells.
                    isHorizontal = SectionViewerController.isControllerHorizontalOriented(this.getParentController().getParentController());
                    widthForRowInDetailsection = width;
                    float maxHeight = FormatUtils.backendPixelsToPixels(((SubsectionViewerController)this.getParentController()).getMaxHeight(), context);
                    float minHeight = FormatUtils.backendPixelsToPixels(((SubsectionViewerController)this.getParentController()).getMinHeight(), context);
                    // Zero means no limit. The max clamp applies when height is at least max, and
                    // the min clamp runs after it, so min wins if min exceeds max. Example: height
                    // 120 with max 100 becomes 100; with min 150 it becomes 150.
                    if (maxHeight != 0 && !(height < maxHeight)) {
                        height = maxHeight;
                    }
                    if (minHeight != 0 && height < minHeight) {
                        height = minHeight;
                    }
                    heightForRowInDetailsection = height;
                    if (isHorizontal) {
                        // Example: a 40-pixel row repeated over 5 rows laid out vertically gives a
                        // height of 200.
                        width *= rowControllerList.size();
                    } else {
                        height *= rowControllerList.size();
                    }
                }
                
                // convert back to backend pixels
                width= FormatUtils.pixelsToBackendPixels(width, context);
                height= FormatUtils.pixelsToBackendPixels(height, context);
                setMeasuredFrame(new RectF(0, 0, width, height));
            }
            
        }
    }
    
	@Override
	public void align() {
        if (newWorkFlow) {
            for (FieldGroupRowController rowController : rowControllerList) {
                rowController.align();
            }
        }
		// The rows are aligned before the base class aligns this controller.
		super.align();
	}

	@Override
    public void loadModel() {
        if (newWorkFlow) {
            for (FieldGroupRowController rowController : rowControllerList) {
                rowController.loadModel();
            }        
        }
    }
	
    @Override
    public void handleEvent(HashMap<String, Object> eventInfo) {
    	// Transaction Required Flag
		if (!this.mTransactionViewerControllers.isEmpty()) {
			TransactionActionManipulation lManipulation = Manipulation
					.getManipulation(eventInfo, TransactionActionManipulation.class);
			if (lManipulation != null) {
				int actionType = lManipulation.getActionType();
				switch (actionType) {
				case EnumRWControlActionType.SUBMIT:
				case EnumRWControlActionType.DISCARD:
					// Submit and discard clear the required-field icon on every transaction cell.
					for (TransactionViewerController controller : mTransactionViewerControllers) {
						controller.showRequiredIcon(false);
					}
					break;
				case EnumRWControlActionType.RECALCULATE:
					// do nothing;
					break;
				default:
					try{
						// Any other action asks for validation of this node; a failed response
						// whose code is the required-missing error shows the icons.
						RequestHelper.validateTransaction((MstrApplication) this.getCommander().getDocumentViewerActivity().getApplication(), this.getRwNode().getNodeDef().getNodeKey(), new RequestTransport.Callback() {
							@Override
							public void returnResponse(final String response,
									final boolean success) {
								Runnable action = new Runnable() {
									@Override
									public void run() {
										if (!success) {
											try {
												JSONObject json = new JSONObject(response);
												if (json.optInt("code") == TransactionActionManipulation.ERROR_TRANSACTION_REQUIRED_MISSING) {
													final boolean isRequiredFailed = true;
													getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable(){
														public void run() {
															for (TransactionViewerController t : mTransactionViewerControllers) {
																t.showRequiredIcon(isRequiredFailed);
															}
														}
													});
												}
												
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} 
									}
								};
								
								// The response is parsed on a new thread, and the icon change is
								// posted back to the UI thread through runOnUiThread.
								new Thread(action).start();
							}
							
							@Override
							public void reportProgress(int progress) { }
							
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}

		}
    	
    	if (newWorkFlow) {
            if (!isInDetailSection()) {
                propagateEventToFields(eventInfo);
            } else {
                // In a detail section the rows are rebuilt, remeasured and repopulated before the
                // event reaches the new cells.
                modelChanged();
                propagateEventToFields(eventInfo);
            }
        }
        if(eventInfo != null)
        {
            // A callback stored under this key is notified once this controller has handled the
            // event.
            HandleEventCallback lCallback = (HandleEventCallback) eventInfo.get("HANDLE_EVENT_CALLBACK");
            if(lCallback != null)
                lCallback.notifyAllHandleEventPhases(this);
        }
    }
	
	@Override
	public void onDeviceDidRotate(Runnable completionRunnable, boolean shouldRunCompletionRunnable) {
		// Passes false so the base class does not run the completion; it runs here only after the
		// rows have rotated.
		super.onDeviceDidRotate(completionRunnable, false);
		if (newWorkFlow) {
            for (FieldGroupRowController rowController : rowControllerList) {
                rowController.onDeviceDidRotate();
            }
		}
		
		if (completionRunnable != null && shouldRunCompletionRunnable){
            completionRunnable.run();
        }
	}

	@Override
	public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
		super.onDocumentDidZoom(oldScaleRatio, newScaleRatio);
		if (newWorkFlow) {
            for (FieldGroupRowController rowController : rowControllerList) {
                rowController.onDocumentDidZoom(oldScaleRatio, newScaleRatio);
            }
		}
	}
	
	@SuppressLint("NewApi") @Override
	public void populateViewerContent() {
		if (inDetailSection) {
	        // Detail section: every cell viewer is appended to the nearest container, with
	        // elevation set on Lollipop and later.
	        IViewerContainer lContainer = getNearestNonNullParentViewerContainer();
			for (FieldGroupRowController controller : rowControllerList) {
				for (DocumentObjectViewerController objController : controller.getCellControllers()) {
					IViewer viewer = objController.createViewer();
					if(viewer!=null && Utils.hasLollipop())
						((View)viewer).setElevation(this.getElevationInPixels());
					lContainer.addViewer(viewer);
				}
			}
		} else {
			IViewerContainer lContainer = getNearestNonNullParentViewerContainer();
			IViewerContainerController containerController = this.getParentController();
			ViewGroup viewerContainer = (ViewGroup)containerController.getViewer();
			assert(lContainer.equals(this.viewer));
			
			// Records the child index and z-index of each sibling controller that already has a
			// viewer.
			List<IViewerController> slibingControllers = containerController.getChildControllers();
			ArrayList<Pair> viewList = new ArrayList<Pair>();
			for(int i=0;i<slibingControllers.size();i++){
				IViewerController controller = slibingControllers.get(i);
				if(controller.getViewer()!=null){
					Pair p = new Pair(viewerContainer.indexOfChild((View)controller.getViewer()),controller.getRwNode().getNodeDef().getFormat().getZIndex());
					viewList.add(p);
				}
			}
			
			for (FieldGroupRowController rowController : rowControllerList) {
				// With no sibling views, the row's cells are appended in order.
				if(viewList.size()==0){
					for(int i=0; i<rowController.getCellControllers().size(); i++){
						DocumentObjectViewerController objController = rowController.getCellController(i);
						View objectView = (View)objController.createViewer();
						if(objectView!=null && Utils.hasLollipop())
							objectView.setElevation(this.getElevationInPixels());
						viewerContainer.addView(objectView);
					}
					continue;
				}
				
                for(int i=0; i<rowController.getCellControllers().size(); i++){
                    DocumentObjectViewerController objController = rowController.getCellController(i);
                    // put the cell right after the last sibling view with a smaller zindex;
                    // if there is no such view, put it at the front
                    int j;
                    // Scans the siblings from the end for one with a lower z-index and inserts
                    // after it at index + i + 1. The recorded indices are not updated after
                    // insertions, so i steps past this row's cells added earlier. Example:
                    // siblings (0, z1) and (1, z5) with a z3 cell at i = 0 insert at 1.
                    for(j=viewList.size()-1;j>=0;j--){
                        if(viewList.get(j).zorder>=objController.getZIndex())
                            continue;
                        else{
                            View objectView = (View)objController.createViewer();
                            if(objectView!=null && Utils.hasLollipop())
                                objectView.setElevation(this.getElevationInPixels());
                            viewerContainer.addView(objectView, viewList.get(j).index+i+1);
                            break;
                        }
                    }
                    // No sibling has a lower z-index, so the cell goes to position i, ahead of the
                    // siblings.
                    if(j<0){
                        View objectView = (View)objController.createViewer();
                        if(objectView!=null && Utils.hasLollipop())
                            objectView.setElevation(this.getElevationInPixels());
                        viewerContainer.addView(objectView, i);
                    }
                }
			}
		}
		
        // Pushes the current online state once the views exist, so that the offline cache check
        // runs for the new cells.
        onNetworkConnectivityChanged(MstrApplication.getInstance().isAppOnline());
	}
	
	@Override
	public void onScreenRectDidChanged() {
		System.out.println("in onScreenRectDidChanged " + getScreenRectF());
		RectF visibleRect = getScreenRectF();
		visibleRect.left = visibleRect.left < 0 ? 0 : visibleRect.left; // to alleviate the case when the currently
				// visible part of scroll view in detail section is partly in VC1 and partly in VC2, the left of
				// VC1 won't be smaller than 0, which will cause bug to track the currently visible rows.
		visibleRect.top = visibleRect.top < 0 ? 0 : visibleRect.top;
		float bottom = FormatUtils.backendPixelsToPixels(visibleRect.bottom, this.commander.getDocumentViewerActivity());
        // The row under the visible bottom edge is the bottom divided by the scaled row height.
        // Example: bottom 450, row height 40 and scale 1.5 give 450 / 60, which truncates to row
        // 7.
        int rowNo = (int) (bottom / (heightForRowInDetailsection * this.getScaleRatio()));
        System.out.println("in onScreenRectDidChanged " + rowNo);
	}

	@Override
	public void onScreenRectDidEndChange() {
		System.out.println("in onScreenRectDidEndChange " + getScreenRectF());
	}
	
	private boolean displayStyleIsButton(RWNode node){
	    RWValueObjectDef objectDef = (RWValueObjectDef)node.getNodeDef();
	    // Any display style above zero means the text node is shown as a button.
	    return objectDef.getDisplayStyle() > 0 ? true : false;
	}
	
	/**
	 * Rebuilds the rows and their viewers.
	 */
	private void modelChanged() {
		// The order matters: rebuild the controllers, request a measure, then create and attach
		// the new views.
		createFieldGroupRows();
		requestMeasure();
		populateViewerContent();
	}

    /**
     * Refilled on each rebuild with the text cells that have a transaction definition.
     */
    private ArrayList<TransactionViewerController> mTransactionViewerControllers = new ArrayList<TransactionViewerController>();

	private void createFieldGroupRows() {
		// Old views are detached and old cell controllers destroyed before the lists are cleared.
		removeSubViewers();
		rowControllerList.clear();
		mTransactionViewerControllers.clear();
		
		RWSection section = (RWSection) rwNode;
		Commander iCommander = this.commander;
		if (isInDetailSection()) {
			getFieldRowCount(rwNode);
		} else {
			cellNumOfRow = section.getChildren().size();			
		}

		int nodeCount = 0;
		FieldGroupRowController rowController = null;
		for (RWNode node : section.getChildren()) {
            // start a new row every cellNumOfRow cells
            if (nodeCount % cellNumOfRow == 0) {
                // Example: if the first child has slice id 5, a row starting at slice 6 gets
                // number 6 - 5 + 1 = 2.
                rowController = new FieldGroupRowController(node.getSliceId() - section.getChild(0).getSliceId() + 1);
                rowControllerList.add(rowController);
            }
		    
            DocumentObjectViewerController ctrl = null;
            // Unit types not listed get no controller but still advance nodeCount, so row
            // boundaries stay aligned with the children.
            switch (node.getNodeDef().getUnitType()) {
            case EnumRWUnitTypes.RWUNIT_TEXT:
                RWTransactionDef def = TransactionHelper.getTransactionDefinition(node);
                // A transaction definition takes precedence over the button display style.
                if (def != null) {
                    ctrl = new TransactionViewerController(iCommander, node, this, def);
                    this.mTransactionViewerControllers.add((TransactionViewerController)ctrl);
                } else if(!displayStyleIsButton(node))
                    ctrl = new TextViewerController(iCommander, node, this);
                else
                    ctrl = new ButtonViewerController(iCommander, node, this);
                break;
            case EnumRWUnitTypes.RWUNIT_IMAGE:
                ctrl = new ImageViewerController(iCommander, node, this);
                break;
            case EnumRWUnitTypes.RWUNIT_SHAPE:
            case EnumRWUnitTypes.RWUNIT_LINE:
            case EnumRWUnitTypes.RWUNIT_SHAPE_ROUND:
                ctrl = new ShapeViewerController(iCommander, node, this);
                break;
            case EnumRWUnitTypes.RWUNIT_HTML:
                ctrl = new HTMLViewerController(iCommander, node, this);
                break;
            }
            if (ctrl != null) {
                rowController.addCellController(ctrl);
            }

			nodeCount++;
		}

	    for (FieldGroupRowController rController : rowControllerList)
        {
            // Sorting happens after all cells are added, so each row ends in ascending z-index
            // order.
            rController.zindexSort();
        }
	}
	
	private void removeSubViewers() { // remove all sub views
		IViewerContainer lContainer = getNearestNonNullParentViewerContainer();
		for (FieldGroupRowController controller : rowControllerList) {
		    for (DocumentObjectViewerController objController : controller.getCellControllers()) {
		        IViewer viewer = objController.getViewer();
		        if (viewer != null) {
		            // The viewer is destroyed, then removed from the nearest container; image
		            // cells also free their bitmap.
		            viewer.destroyViewer();
		            ((ViewGroup) lContainer).removeView((View) viewer);
		        }
		        if (objController instanceof ImageViewerController) {
		        	((ImageViewerController)objController).destoryBitmap();
		        }
		        objController.destroyController();
		    }
		}
	}

	private void propagateEventToFields(HashMap<String, Object> eventInfo) {
	    for (FieldGroupRowController rowController : rowControllerList) {
	        rowController.handleEvent(eventInfo);
	    }
	}

    @Override
    public void destroyController() {
    	// Set first, before any teardown.
    	isControllerDestroyed = true;
        if (this.inDetailSection) {
            unregisterForScreenRectChange();
        }
        MstrApplication.getInstance().unRegisterNetworkConnectivityListener(this);
        for (FieldGroupRowController controller : rowControllerList) {
        	for (DocumentObjectViewerController objController : controller.getCellControllers()) {
		        if (objController instanceof ImageViewerController) {
		        	((ImageViewerController)objController).destoryBitmap();
		        }
	        	// recursively destroy child controllers
	        	objController.destroyController();
	        }
        }
        // The base class is torn down after the cells.
        super.destroyController();
    }

	// propagate network connectivity changes to every row
	@Override
	public void onNetworkConnectivityChanged(boolean isOnline) {
		// Does nothing when there are no rows.
		if(rowControllerList != null) {
			for (FieldGroupRowController rowController : rowControllerList) {
				rowController.handleNetworkConnectivityChanged(isOnline);
			}
		}
	}

	// Get the number of children in the field group.
	public int getFieldGroupChildrenNumber() {
		RWSection section = (RWSection) rwNode;
		// Counts every child node, including ones that got no cell controller.
		return section.getChildren().size();
	}

	public ArrayList<TransactionViewerController> getTransactionViewerControllers(){
		return this.mTransactionViewerControllers;
	}
	
	/**
	 * Linear search through all rows; returns the first cell whose key equals the given key.
	 */
	public DocumentObjectViewerController getInnerController(String key) {
		if (key == null)
			return null;
		if (rowControllerList != null && rowControllerList.size() > 0) {
			for (FieldGroupRowController rowController : rowControllerList) {
				ArrayList<DocumentObjectViewerController> controllers = rowController.getCellControllers();
				for (DocumentObjectViewerController cellController : controllers) {
					String nodeKey = cellController.getKey();
					if (key.equals(nodeKey)) {
						return cellController;
					}
				}
			}
		}
		return null;
	}
	
	public void setInnerVizContainerFrame(String key, RectF frame) {
		DocumentObjectViewerController controller = getInnerController(key);
		if (controller != null)
			controller.setVizContainerFrame(frame);
	}

	@Override
	public void syncActualFrameToViewer() {
		// Without a viz container the base class syncs the frame; with one, each cell syncs its
		// own viz container frame.
		if (!needVizContainer()){
			super.syncActualFrameToViewer();
		} else{
		    for (FieldGroupRowController rowController : rowControllerList) {
		        for(int i=0; i<rowController.getCellControllers().size(); i++){
		            DocumentObjectViewerController objController = rowController.getCellController(i);
		            objController.syncFrameToVizContainer();
		        } // end of inner-loop
		    }
		}
	}
	
    @Override
    public void printVizFrame(String TAG) {
        for (FieldGroupRowController rowController : rowControllerList) {
            for(int i=0; i<rowController.getCellControllers().size(); i++){
                DocumentObjectViewerController objController = rowController.getCellController(i);
                RectF vizFrame = new RectF(objController.getVizContainerFrame());
                
                // Log line format: class name, this controller's type and the cell key, then the
                // viz frame.
                String lControllerString = String.format("%s:%s:%s", objController.getClass().getSimpleName(), this.getType().toString(), objController.getKey());
                String message = lControllerString + ", VizFrame: ";
                message += (vizFrame == null ? "null" : vizFrame.toString());
                Log.d(TAG, message);
            } // end of inner-loop
        }
    }
    
    /**
     * A sibling view's child index in the parent ViewGroup, paired with its z-index, for the
     * insertion search.
     */
    private class Pair{
    	public int index;
    	public int zorder;
    	
    	Pair(int _index, int _zorder){
    		this.index = _index;
    		this.zorder = _zorder;
    	}
    }
}
