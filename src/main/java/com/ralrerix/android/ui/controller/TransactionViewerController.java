/*
 * Drives one data input cell in a transaction-enabled document. It measures and lays out a
 * TransactionViewer and can host a text or button sub-controller that shows the current value. It
 * also acts as the delegate that editable and popover controllers query for value, format,
 * alignment and geometry. Edits arrive through writeToBackend, which caches the value and sends a
 * TransactionDataChangeManipulation through the commander, and through writeToFrontend, which
 * marks the cell modified and refreshes the shown text. handleEvent later drops the cache and
 * rebuilds the layout from the model. Most layout and display methods do nothing until
 * createViewer has set the viewer.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.model.RWValueObjectDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWValueObject;
import com.ralrerix.android.model.transaction.EnumRWControlActionType;
import com.ralrerix.android.model.transaction.RWTransactionDef;
import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.model.transaction.control.ControlPropertyList;
import com.ralrerix.android.model.transaction.control.ControlPropertyTextArea;
import com.ralrerix.android.model.transaction.control.EnumControlType;
import com.ralrerix.android.ui.controller.transaction.AbstractEditableController;
import com.ralrerix.android.ui.controller.transaction.AbstractPopoverController;
import com.ralrerix.android.ui.controller.transaction.EnumDataInputControlRenderStyle;
import com.ralrerix.android.ui.controller.transaction.EnumDataInputControlShowStyle;
import com.ralrerix.android.ui.controller.transaction.IDataInputControlDelegate;
import com.ralrerix.android.ui.controller.transaction.IPopoverControllerRotationDelegate;
import com.ralrerix.android.ui.controller.transaction.TransactionHelper;
import com.ralrerix.android.ui.mainpulation.Manipulation;
import com.ralrerix.android.ui.mainpulation.TransactionActionManipulation;
import com.ralrerix.android.ui.mainpulation.TransactionDataChangeManipulation;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.TextViewer;
import com.ralrerix.android.ui.view.transaction.TransactionViewer;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionViewerController extends DocumentObjectViewerController
		implements IDataInputControlDelegate, IPopoverControllerRotationDelegate {
	/**
	 * Stays null for the inline show style or a text box control; otherwise it is a
	 * TextViewerController or ButtonViewerController, chosen by the value definition's display
	 * style.
	 */
	private DocumentObjectViewerController subViewerController = null;

	private TransactionViewer viewer;
	/**
	 * Frame in device pixels, rebuilt by setMeasuredDimensions from the unscaled size times the
	 * scale ratio; rectOfControl and alignedRectOfControl read only its width and height.
	 */
	private Rect frame;

	/**
	 * Set by writeToBackend so getValue and getRawValue return the new input at once; handleEvent
	 * resets it to null once the model has been refreshed.
	 */
	private String cachedValue = null;  // cached user input value

	/**
	 * Text last pushed into the sub viewer; customizeSubViewer reads it to pick the empty or
	 * ellipsis icon and to cut the preview.
	 */
	private String mTextValueInDialog;

	private AbstractEditableController mEditableController;

	private AbstractPopoverController mPopoverController;

    /**
     * Set by showRequiredIcon and reapplied by writeToFrontend, so a refresh of the shown value
     * keeps the current required-field state.
     */
    private boolean mIsRequiredFailed;

	/**
	 * One changed cell as sent in a data change manipulation. It is an inner class so
	 * getJSONObject can read the outer controller's control property and dataset.
	 */
	public class FieldGroupCellInfo {
        protected String fieldKey;
        protected int wid;
        protected int dataType;
        protected String newValue;

        public FieldGroupCellInfo(String fieldKey, int wid, int dataType, String newValue) {
            this.fieldKey = fieldKey;
            this.wid = wid;
            this.dataType = dataType;
            this.newValue = newValue;
        }

        /**
         * Always writes the four constructor fields. For DDIC controls it also adds controlKey and
         * scans the dataset for the first entry whose "k" equals newValue, copying that entry's
         * "eid" as elementId. If nothing matches, no elementId key is written. An entry that fails
         * to parse is printed and skipped, and the scan goes on.
         */
        public JSONObject getJSONObject() {
            Map<String, Object> cellInfoMap = new HashMap<String, Object>();
            cellInfoMap.put("fieldKey", fieldKey);
            cellInfoMap.put("wid", wid);
            cellInfoMap.put("dataType", dataType);
            cellInfoMap.put("newValue", newValue);
			if (mControlProperty != null && mControlProperty.isDDIC() ) {
				cellInfoMap.put("controlKey", mControlProperty.getControlKey());
				//add element id
				JSONArray dataSet = getDataset(mControlProperty.getControlKey());
				if (dataSet != null) {
					for (int i = 0; i < dataSet.length(); i++) {
						try {
							JSONObject dcvItem = dataSet.getJSONObject(i);
							if (newValue.equals(dcvItem.opt("k"))) {
								String elementId = dcvItem.optString("eid");
								cellInfoMap.put("elementId", elementId);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
            return new JSONObject(cellInfoMap);
        }
    }

	private ControlProperty mControlProperty;

	/**
	 * Starts from the model's flag; writeToFrontend sets it and handleEvent clears it on any
	 * action except recalculate.
	 */
	private boolean isModified;

	private boolean mShouldMarkChange;
	private String mFieldGroupKey;

	/**
	 * Computed by checkBorder each time createViewer runs.
	 */
	private boolean mHasBorder;

	/**
	 * Package-private. The transaction definition supplies the control property, change marking
	 * and field group key before the show style is read, because that style and the control type
	 * decide whether a sub-controller is built.
	 */
	TransactionViewerController(Commander iCommander, RWNode iModel, IViewerController parentController, RWTransactionDef transactionDef) {
		super(iCommander, iModel, parentController);

		// The model must be an RWValueObject, or this cast throws.
		RWValueObject object = (RWValueObject) this.model;
		this.isModified = object.isModified();

        mControlProperty = transactionDef.getControlProperty();
        mShouldMarkChange = transactionDef.shouldMarkChange();
		mFieldGroupKey = transactionDef.getFieldGroupKey();

        int controllerStyle = TransactionHelper.controlShowStyle(mControlProperty);

		// No sub-controller is built when the show style is inline or the control is a text box
		// (tracked below as a text field). Every later use of subViewerController checks for null.
		if ((controllerStyle != EnumDataInputControlShowStyle.kDataInputControlShowStyleInline) && 
				(mControlProperty.getControlType() != EnumControlType.CT_TEXTBOX)) {
			if(!displayStyleIsButton(iModel)){
				subViewerController = new TextViewerController(iCommander, iModel, parentController);
			}else {
				subViewerController = new ButtonViewerController(iCommander, iModel, parentController);
			}
		}

		// Runs last because the tracking label depends on mControlProperty, which was set above.
		addDICTypeToTrackData();
	}
	
	/**
	 * Sends one usage event per control under category "Transaction", labelled by control type.
	 * For example, a list whose sub type is 0 gives "DIC-Pull Down List". A type with no case
	 * keeps the label "none". The prefix check on "DIC" for this layout key and node key stops a
	 * second report when the controller is built again.
	 */
	private void addDICTypeToTrackData() {
		if (getCommander() != null) {
			String category = "Transaction";
			
			// avoid reporting duplicated track data
            if (!getCommander().isEventDataOfLabelPrefixAdded(model.getParentLayoutKey(), 
            		model.getKey(), category, null, 
                    "DIC")) {
        		String label="none";
        		
        		switch(mControlProperty.getControlType())
        		{
        			case EnumControlType.CT_TEXTBOX:
        				label = "DIC-Text Field";
        				break;
        				
        			case EnumControlType.CT_SWITCH:
        				label = "DIC-Switch";
        				break;
        				
        			case EnumControlType.CT_LIST:
        			{
        				// A list control must be a ControlPropertyList. Sub type 0 is a pull down;
        				// any other sub type is a radio list.
        				ControlPropertyList list = (ControlPropertyList) mControlProperty;
        				
        				if(list.getSubType() == 0)
        					label = "DIC-Pull Down List";
        				else
        					label = "DIC-Radio Button List";
        			}
        				break;
        			case EnumControlType.CT_SLIDER:
        				label = "DIC-Slider";
        				break;
        				
        			case EnumControlType.CT_DATE_PICKER:
        				label = "DIC-Calendar";
        				break;
        				
        			case EnumControlType.CT_TIME_PICKER:
        				label = "DIC-Time Picker";
        				break;
        				
        			case EnumControlType.CT_TOGGLE:
        				label = "DIC-Toggle";
        				break;
        				
        			case EnumControlType.CT_TEXTAREA:
        				label = "DIC-Text Area";
        				break;
        				
        			case EnumControlType.CT_SIGNATURE:
        				label = "DIC-Signature Capture";
        				break;
        				
        			case EnumControlType.CT_STARRATING:
        				label = "DIC-Star Rating";
        				break;
        				
        			case EnumControlType.CT_STEPPER:
        				label = "DIC-Stepper";
        				break;
        				
        			case EnumControlType.CT_BARCODE:
        				label = "DIC-Barcoder";
        				break;
        				
        			case EnumControlType.CT_LIKERTSCALE:
        				label = "DIC-Likert Scale";
        				break;
        			default:
        				break;
        		}

                // Records a count of 1 for the label chosen above.
                getCommander().addTrackEventData(model.getParentLayoutKey(), model.getKey(), category, null, label, 1L, false);		
            }
		}
	}

	// link the row delegate to the sub viewer controller
	@Override
	public void setRowDelegate(FieldGroupRowController iRowController)
	{
		super.setRowDelegate(iRowController);

		if (subViewerController != null)
		{
			subViewerController.setRowDelegate(iRowController);
		}
	}

	/**
	 * True when the value definition's display style is above 0; the node definition must be an
	 * RWValueObjectDef.
	 */
	private boolean displayStyleIsButton(RWNode node) {
          RWValueObjectDef objectDef = (RWValueObjectDef) node.getNodeDef();
          return  objectDef.getDisplayStyle() > 0;
    }

	public AbstractEditableController getEditableController() {
		return mEditableController;
	}

	public void setEditableController(AbstractEditableController editableController) {
		this.mEditableController = editableController;
	}

	public ControlProperty getControlProperty() {
		return mControlProperty;
	}

	public void setControlProperty(ControlProperty iControlProperty) {
		this.mControlProperty = iControlProperty;
	}

	public Rect getFrame() {
		return frame;
	}

	/**
	 * Only measures while no viewer exists; once createViewer has run, resetViewerLayout keeps the
	 * size current. A throwaway TextViewer holding the model value and its text format gives the
	 * natural size.
	 */
	public void measure() {

		if (viewer == null) {

			Context context = commander.getDocumentViewerActivity();

			RWNodeFormat format = getFormat();
			RWValueObject object = (RWValueObject) model;

			TextViewer tempviewer = new TextViewer(context);
			tempviewer.setText(object.getValue());

			FormatUtils.applyTextFormat(parentController, format, tempviewer);

			// The layout params are created lazily and shared as a static field on
			// TextViewerController, so the margins set here overwrite those set by any other
			// controller.
			if (TextViewerController.measureParams == null) {
                TextViewerController.measureParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			TextViewerController.measureParams.leftMargin = getLeftAccordingToRatio();
			TextViewerController.measureParams.topMargin = getTopAccordingToRatio();
			tempviewer.setLayoutParams(TextViewerController.measureParams);

			// A zero scaled width or height uses UNSPECIFIED so the text decides that side; any
			// other value is EXACTLY.
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getWidthAccordingToRatio(),
					getWidthAccordingToRatio() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getHeightAccordingToRatio(),
					getHeightAccordingToRatio() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);

			tempviewer.measure(widthMeasureSpec, heightMeasureSpec);

			// Pixel sizes are divided by the parent scale ratio to store unscaled sizes, e.g. 150
			// px at ratio 1.5 stores 100.
			setMeasuredDimensions(Math.round(tempviewer.getMeasuredWidth() / parentController.getScaleRatio()),
                    Math.round(tempviewer.getMeasuredHeight() / parentController.getScaleRatio()));
		}
	}

	public void handleEvent(HashMap<String, Object> eventInfo) {
		super.handleEvent(eventInfo);

		// The action type comes from ACTION_TYPE_KEY, but a TransactionActionManipulation in the
		// event replaces it; with no event it stays 0.
		int actionType = 0;
		if (eventInfo != null) {
			// Get Action Type.
			Object obj = eventInfo.get("ACTION_TYPE_KEY");
			if (obj != null) {
				actionType = (Integer) obj;
			}

			TransactionActionManipulation lManipulation = Manipulation.getManipulation(eventInfo, TransactionActionManipulation.class);

			if (lManipulation != null) {
				actionType = lManipulation.getActionType();
			}
		}

		// Before createViewer nothing is refreshed, and the cache and modified flag are left as
		// they are.
		if (viewer != null) {

			// reset the cached value
			cachedValue = null;

			// A recalculate action keeps the modified flag; every other refresh clears it.
			if (actionType != EnumRWControlActionType.RECALCULATE) {
				this.isModified = false;
			}

			reinitViewer();
			
			resetViewerLayout();
			
			RWValueObject object = (RWValueObject) model; 
			// Only a text sub viewer shows the value; a button sub viewer is not updated here.
			if ((subViewerController != null) && (subViewerController instanceof TextViewerController)) {
				mTextValueInDialog = object.getValue();
				((TextViewerController) subViewerController).updateTextValue(object.getValue());
				customizeSubViewer(subViewerController.getViewer());
			}			
		}
	}

	/**
	 * After a rotation the layout is rebuilt first, then the text area icon is rescaled for the
	 * new size, and last any open popover is repositioned.
	 */
	public void onDeviceDidRotate() {
		super.onDeviceDidRotate();
		resetViewerLayout();
		if (subViewerController != null)
		{
			customizeSubViewer(subViewerController.getViewer());
		}
		
		rotateDeviceForPopoverController();
	}

    @Override
    void align() {
        super.align();
        resetViewerLayout();
    }

    public void onDocumentDidZoom(float oldRatio, float newRatio)
	{
		if (viewer != null)
        	viewer.onDocumentDidZoom(oldRatio, newRatio);
	}

	/**
	 * For a value object definition with conditional formatting, the model's conditional
	 * formatting category picks the format; otherwise the definition's plain format is used.
	 */
	protected RWNodeFormat getFormat() {
		RWNodeFormat format;

		if (model.getNodeDef() instanceof RWValueObjectDef) {
			RWValueObjectDef nodeDef = (RWValueObjectDef) model.getNodeDef();
			if (nodeDef.hasConditionalFormatting()) {
				format = nodeDef.getConditionalFormatting(((RWValueObject) model).getConditionalFormatingCategory());
			} else {
				format = nodeDef.getFormat();
			}
		} else {
			format = model.getNodeDef().getFormat();
		}

		return format;
	}

	public RWNodeFormat getTextFormat() {
		return this.getFormat();
	}

	/**
	 * Keeps the unscaled size in the superclass fields and the frame in scaled pixels, e.g. width
	 * 100 at ratio 1.5 gives a frame width of 150; the int cast truncates fractions.
	 */
	private void setMeasuredDimensions(int width, int height) {
		super.width = width;
		super.height = height;

		frame = new Rect(0, 0, (int) (width * getScaleRatio()), (int) (height * getScaleRatio()));
	}

	private void reinitViewer() {
		viewer.reinit();
	}

	/**
	 * Measures the value the same way as measure, then lays out the sub viewer, the superclass and
	 * the input control in that order. The viewer's vertical translation is read first and written
	 * back after the relayout.
	 */
	public void resetViewerLayout() {
		if (viewer != null) {
			float y = viewer.getTranslationY();

			RWNodeFormat format = getFormat();

			// Width wraps the content while height is fixed to the scaled height; the margins
			// place the viewer at its scaled position.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					getHeightAccordingToRatio());
			params.leftMargin = getLeftAccordingToRatio();
			params.topMargin = getTopAccordingToRatio();

			viewer.setLayoutParams(params);

			RWValueObject object = (RWValueObject) model;

			TextViewer tempviewer = new TextViewer(commander.getDocumentViewerActivity());
			tempviewer.setText(object.getValue());

			FormatUtils.applyTextFormat(parentController, format, tempviewer);

			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getWidthAccordingToRatio(),
					getWidthAccordingToRatio() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getHeightAccordingToRatio(),
					getHeightAccordingToRatio() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);

			tempviewer.measure(widthMeasureSpec, heightMeasureSpec);

			setMeasuredDimensions(Math.round(tempviewer.getMeasuredWidth() / parentController.getScaleRatio()),
                    Math.round(tempviewer.getMeasuredHeight() / parentController.getScaleRatio()));

			// The sub viewer is laid out before the superclass layout and before the input control
			// gets the new frame.
			if (subViewerController != null) {
				subViewerController.resetViewerLayout();
			}

			super.resetViewerLayout();

			viewer.setTranslationY(y);

			// Hands the fresh frame and scale ratio to the viewer so it can size its input
			// control.
			viewer.setInputControlViewLayout(getFrame(), getScaleRatio());
			setViewerDrawable();
		}
	}
	
	/**
	 * Uses the format's background. When the format gives none, a ColorDrawable of color 0 is
	 * used, so the content viewer's background is always replaced.
	 */
	@Override
	public void setViewerDrawable() {
		RWNodeFormat format = getFormat();
		Context context = commander.getDocumentViewerActivity();
        Drawable drawable = FormatUtils.getBackground(format, context);
        
        if (drawable == null) {
            drawable = new ColorDrawable(0);
        }
        ((View) getContentViewer()).setBackgroundDrawable(drawable);
	}
	
	/**
	 * No border only when there is no 3D border weight and all four side styles and the line style
	 * are 0; any other style means a border.
	 */
	private void checkBorder() {
		RWNodeFormat format = getFormat();
		
		int leftStyleValue = (int) format.getLongProperty("LeftStyle");
		int topStyleValue = (int) format.getLongProperty("TopStyle");
		int rightStyleValue = (int) format.getLongProperty("RightStyle");
		int bottomStyleValue = (int) format.getLongProperty("BottomStyle");
		int lineStyleValue = (int) format.getLongProperty("LineStyle");
		boolean has3DBoder = format.hasProperty("Border3DWeight");
		// a style value of 0 means no border on that side
		if(!has3DBoder && leftStyleValue == 0 &&
				rightStyleValue == 0 &&
				topStyleValue == 0 &&
				bottomStyleValue == 0 &&
				lineStyleValue == 0) {
			mHasBorder = false;
		} else {
			mHasBorder = true;
		}
	}

	/**
	 * Computes the border before the viewer exists, then creates the viewer and adds the sub view
	 * to it. The sub view gets the viewer as its touch listener so touches on it reach the
	 * transaction viewer. reinitViewer and resetViewerLayout need the viewer, so they run last.
	 */
	public IViewer createViewer() {		
		checkBorder();
		viewer = new TransactionViewer(commander.getDocumentViewerActivity(), this);
		
		if (subViewerController != null) {
			mTextValueInDialog = ((RWValueObject) model).getValue();
			IViewer subView = subViewerController.createViewer();
			customizeSubViewer(subView);
			((View) subView).setOnTouchListener(viewer);
			viewer.addView((View) subView);
		}
		
		reinitViewer();
		resetViewerLayout();

		return viewer;
	}
	
	/**
	 * Only text area controls that show the collapsed icon are changed. An empty value
	 * gets the empty icon, anything else gets the ellipsis icon.
	 */
	private void customizeSubViewer(IViewer subViewer) {
		if (subViewer instanceof TextViewer) {
			if (mControlProperty.getControlType() == EnumControlType.CT_TEXTAREA) {
				TextView textView = (TextView) subViewer;
				ControlPropertyTextArea textAreaProperty = (ControlPropertyTextArea) mControlProperty;
				
				if (textAreaProperty.isShowCollapsedIcon()) {
					Drawable drawable;
					String text = mTextValueInDialog;
					
					if (text.isEmpty()) {
						drawable = commander.getDocumentViewerActivity().getResources().getDrawable(R.drawable.mstr_txn_text_area_empty_icon);
					} else {
						drawable = commander.getDocumentViewerActivity().getResources().getDrawable(R.drawable.mstr_txn_text_area_ellipsis_icon);
					}
					
					IViewerController parent = this.getParentController();
					
					// Padding is 10 scaled by the parent ratio, e.g. 15 at ratio 1.5; the icon's
					// intrinsic size is scaled the same way, so 20 px becomes 30.
					textView.setCompoundDrawablePadding(Math.round(10 * parent.getScaleRatio()));
					int intrinsicWidth = drawable.getIntrinsicWidth();
					int intrinsicHeight = drawable.getIntrinsicHeight();
	
					int drawableWidth = Math.round(intrinsicWidth * parent.getScaleRatio());
					int drawableHeight = Math.round(intrinsicHeight * parent.getScaleRatio());
	
					// The icon resources must be bitmap drawables for this cast. The bitmap is
					// rescaled and set as the text view's right-hand drawable.
					Bitmap mBitmap = ((BitmapDrawable) drawable).getBitmap();
					Drawable newDrawable = new BitmapDrawable(parent.getContext().getResources(), Bitmap.createScaledBitmap(mBitmap, drawableWidth, drawableHeight, true));
					textView.setCompoundDrawablesWithIntrinsicBounds(null, null, newDrawable, null);
					
					// With preview on, text longer than the preview length keeps only its first
					// previewLength characters, e.g. 5 turns "Hello world" into "Hello"; shorter
					// text stays whole. With preview off only the icon is shown.
					if (textAreaProperty.isShowPreview()) {
						int previewLength = textAreaProperty.getPreviewLength();
						if (text.length() > previewLength) {
							textView.setText(text.substring(0, previewLength));
						}
					} else {
						textView.setText("");
					}
				}
			}
		}
	}
	
	public DocumentObjectViewerController getSubViewerController() {
		return subViewerController; 
	}

	/**
	 * Before a viewer exists this does nothing, and the modified flag is not set. Otherwise it
	 * marks the cell modified, shows the value in a text sub viewer and redraws the required icon
	 * with the stored state.
	 */
	public void writeToFrontend(String showValue) {
		if (viewer != null) {
			this.isModified = true;

			if (subViewerController instanceof TextViewerController)
			{
				mTextValueInDialog = showValue;
				((TextViewerController) subViewerController).updateTextValue(showValue);
				customizeSubViewer(subViewerController.getViewer());
			}

            showRequiredIcon(mIsRequiredFailed);
		}
	}

	/**
	 * Caches the value first so later reads see it before the backend answers. It then sends a
	 * one-cell change for this field group, keyed by the model key and slice id, through the
	 * commander.
	 */
	public void writeToBackend(String newValue) {
		// update backend model data
		cachedValue = newValue;

		FieldGroupCellInfo cell = new FieldGroupCellInfo( model.getKey(), model.getSliceId(), mControlProperty.getDataType(), newValue);

		ArrayList<JSONObject> cells = new ArrayList<JSONObject>();
		cells.add(cell.getJSONObject());

        TransactionDataChangeManipulation lManipulation = new TransactionDataChangeManipulation(mFieldGroupKey,
        		cells, false, "", -1, null, parentController, null);
        getCommander().execute(lManipulation);
	}

	/**
	 * The cached input wins over the model's display value until handleEvent clears it.
	 */
	public String getValue() {
		String value;

		if (cachedValue != null) {
			value = cachedValue;
		} else {
			RWValueObject object = (RWValueObject) model;
			value = object.getValue();
		}

		return value;
	}

	public void onStartTransaction(AbstractEditableController editableController) {
	}

	public void onEndTransaction(AbstractEditableController editableController) {
	}

	public String getPlaceholder() {
		RWValueObjectDef nodeDef = (RWValueObjectDef) model.getNodeDef();
		return nodeDef.getTooltip();
	}

	public Commander getCommander() {
		return commander;
	}

	public View getEditingView() {
		return null;
	}

	public Rect getEditingFrame() {
		return null;
	}

	public int getDataType() {
		return mControlProperty.getDataType();
	}

	public boolean isModified() {
		return isModified;
	}

	public boolean needsInput() {
		return false;
	}

	public boolean shouldMarkChange() {
		return mShouldMarkChange;
	}

	/**
	 * Gives a rect at the origin with the frame's size; the argument is ignored, and frame must
	 * already be set by a layout pass.
	 */
	public Rect rectOfControl(AbstractEditableController editableController) {
		return new Rect(0, 0, frame.width() , frame.height());
	}

	public int getPromptControlWidth(AbstractEditableController editableController) {
		return 0;
	}

	// maps the format's horizontal value (1, 2) to alignment (2 = right, 1 = center), 0 otherwise
	public int getHorizontalAlignment() {
		int alignMent = 0;
		RWNodeFormat format = getFormat();
		int horValue = (int) format.getLongProperty("Horizontal");
		switch(horValue)
		{
			case 1:
				alignMent = 2;
				break;
			case 2:
				alignMent = 1;
				break;
			default:
				break;
		}

		return alignMent;
	}

	/**
	 * Always 0, so alignedRectOfControl places a drawable at the top (y = 0).
	 */
	public int getVerticalAlignment() {
		int alignMent = 0;
		return alignMent;
	}

	public int adjustViewForPopupControlHeight(int newHeight) {
		return 0;
	}

	public void keyboardDismissAfterEndEditing(AbstractEditableController iEditableController) {
	}

	@Override
	public int getDataInputControlRenderStyle() {
		return EnumDataInputControlRenderStyle.kDataInputControlRenderStyleDefault;
	}
	
	public float getScaleRatio() {
		return getParentController().getScaleRatio();
        }

	public IViewer getViewer() {
		return viewer;
	}

	public IViewer getContentViewer()
	{
		return viewer;
	}

	/**
	 * Places a drawable inside the control by alignment, e.g. a control 150 wide and a drawable 30
	 * wide gives x 120 for right and 60 for center.
	 */
	@Override
	public Rect alignedRectOfControl(int drawableWidth, int drawableHeight)
	{
		Rect rect = rectOfControl(null);

		int x = 0;
		int y = 0;
		int controlWidth = rect.width();
		int controlHeight = rect.height();
		int horAlignMent = getHorizontalAlignment();

		switch(horAlignMent)
		{
			case 2:
				x = controlWidth - drawableWidth;
				break;
			case 1:
				x = (controlWidth - drawableWidth)/2;
				break;
			case 0:
				x = 0;
				break;
			default:
				break;
		}

		int verAlignMent = getVerticalAlignment();
		switch(verAlignMent)
		{
			case 2:
				y = controlHeight - drawableHeight;
				break;
			case 1:
				y = (controlHeight - drawableHeight)/2;
				break;
			case 0:
				y = 0;
				break;
			default:
				break;
		}

		return new Rect(x, y, x + drawableWidth, y + drawableHeight);
	}

	@Override
	public boolean needsResize() {
		return true;
	}

	/**
	 * Like getValue, the cached input wins, but without a cache it returns the model's raw value
	 * rather than the display value.
	 */
	@Override
	public String getRawValue() {
		String rawValue;

		if (cachedValue != null) {
			rawValue = cachedValue;
		} else {
			RWValueObject object = (RWValueObject) model; 
			rawValue = object.getRawValue();
		}

		return rawValue;
	}

	@Override
	public String getFormatString() {
	 	RWValueObject object = (RWValueObject) model; 
		return object.getFormatString();
	}

	public AbstractPopoverController getPopoverController() {
		return mPopoverController;
	}

	public void setPopoverController(AbstractPopoverController iPopoverController) {
		this.mPopoverController = iPopoverController;
	}
	
	public void rotateDeviceForPopoverController() {
		if (mPopoverController != null) {
			mPopoverController.handleRotation();
		}
	}

	/**
	 * Starts from 10 when the format has no "Size" property, then converts backend points to
	 * scaled pixels through the parent controller.
	 */
	@Override
	public float getFontSize()
	{
		RWNodeFormat format = this.getFormat();

		float fontSize = 10;

		if (format.hasProperty("Size")) {
			fontSize = FormatUtils.getBackendDimensionProperty(parentController.getContext(), format, "Size");
		}

		fontSize =  FormatUtils.backendPointsToPixelScaled(fontSize, parentController);

		return fontSize;
	}

	@Override
	public void showModificationFlag() {
		if (viewer != null) {
			viewer.showModificationFlag();
		}
	}

	/**
	 * Ignores the key and returns the model's whole dataset; FieldGroupCellInfo uses it to find
	 * the element id.
	 */
	@Override
	public JSONArray getDataset(String key) {
		RWValueObject object = (RWValueObject) model;
		return object.getDataset();
	}

    public boolean hasBorder() {
		return mHasBorder;
	}

    /**
     * Stores the flag before the viewer redraws, so later calls to writeToFrontend can redraw the
     * same state.
     */
    public void showRequiredIcon(boolean isFailed) {
        mIsRequiredFailed = isFailed;

        if (viewer != null) {
            viewer.clearRequiredIcon();
            viewer.showRequiredIcon();
        }
    }

    public boolean isRequiredFailed() {
        return mIsRequiredFailed;
    }
}
