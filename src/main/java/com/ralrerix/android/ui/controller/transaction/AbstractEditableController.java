/*
 * Wraps one input control's model and view, and creates the view during construction. Value,
 * alignment, scale and render-style questions go to an IDataInputControlDelegate. A static factory
 * maps a control property's type to a concrete controller subclass. showControl and dismissControl
 * bracket an edit, and each reaches the delegate's onStartTransaction or onEndTransaction only
 * when the visible flag actually changes, so repeated calls do nothing more. The modification flag
 * is drawn either by the control view itself or by the delegate, chosen by control type and by the
 * kind of delegate.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.model.transaction.control.BarcodeControlModelImpl;
import com.ralrerix.android.model.transaction.control.CalendarControlModelImpl;
import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.model.transaction.control.ControlPropertySwitch;
import com.ralrerix.android.model.transaction.control.EnumControlType;
import com.ralrerix.android.model.transaction.control.IControlModel;
import com.ralrerix.android.model.transaction.control.ISliderControlModel;
import com.ralrerix.android.model.transaction.control.ITextAreaControlModel;
import com.ralrerix.android.model.transaction.control.LikertControlModelImpl;
import com.ralrerix.android.model.transaction.control.ListControlModelImpl;
import com.ralrerix.android.model.transaction.control.SliderControlModelImpl;
import com.ralrerix.android.model.transaction.control.StarControlModelImpl;
import com.ralrerix.android.model.transaction.control.StepperControlModelImpl;
import com.ralrerix.android.model.transaction.control.SwitchControlModelImpl;
import com.ralrerix.android.model.transaction.control.TextAreaControlModelImpl;
import com.ralrerix.android.model.transaction.control.TextFieldControlModelImpl;
import com.ralrerix.android.model.transaction.control.TimePickerControlModelImpl;
import com.ralrerix.android.model.transaction.control.ToggleControlModelImpl;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.TransactionViewerController;
import com.ralrerix.android.ui.view.transaction.IInputControlBaseDelegate;
import com.ralrerix.android.ui.view.transaction.InputControlBase;

public abstract class AbstractEditableController implements IInputControlBaseDelegate {
	
	/**
	 * Set by onCreateView. The refresh, flag, zoom and layout methods treat it as an
	 * InputControlBase, and refreshControlView and showModificationFlag cast it without checking.
	 */
	protected View controlView;
	
	protected IDataInputControlDelegate delegate;

	private IControlModel model;
	
	private boolean discardChange = false;
	
	/**
	 * Changed only by showControl and dismissControl, which keeps the delegate's start and end
	 * transaction calls paired.
	 */
	private boolean isVisible = false;
	
	private boolean animationEnabled = true;
	
	private String mChangedValue;
	
	/**
	 * Shared by all subclasses and raised by every construction. It is never lowered in this
	 * class, so it counts controllers created, not controllers alive.
	 */
	private static int instanceCount = 0;
	
	public AbstractEditableController(IControlModel model, IDataInputControlDelegate delegate) {
		super();
		instanceCount++;
		this.delegate = delegate;
		this.model = model;
		
		this.discardChange = false;
		this.isVisible = false;
		this.animationEnabled = true;
		
		// Java runs this call before the subclass's field initializers and constructor body, so an
		// override may rely only on the model and delegate assigned above.
		controlView = onCreateView();
	}
	
	public View getControlView() {
		return controlView;
	}

	public void setControlView(View controlView) {
		this.controlView = controlView;
	}

	public IDataInputControlDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(IDataInputControlDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Read from the delegate on each call rather than kept here, so it reflects whatever the
	 * delegate holds at that moment.
	 */
	public String getOriginalValue() {
		return delegate.getValue();
	}
	
	public String getRawValue() {
		return delegate.getRawValue();
	}
	
	public boolean isDiscardChange() {
		return discardChange;
	}

	public void setDiscardChange(boolean discardChange) {
		this.discardChange = discardChange;
	}

	public boolean isVisible() {
		return isVisible;
	}
	
	public boolean isAnimationEnabled() {
		return animationEnabled;
	}

	public void setAnimationEnabled(boolean animationEnabled) {
		this.animationEnabled = animationEnabled;
	}
	
	public String getChangedValue() {
		return mChangedValue;
	}

	public void setChangedValue(String value) {
		mChangedValue = value;
	}
	
	public boolean shouldMarkChange() {
		return delegate.shouldMarkChange();
	}
	
	public boolean isModified() {
		return delegate.isModified();
	}
	
	public int getHorizontalAlignment() {
		return delegate.getHorizontalAlignment();
	}

	public int getVerticalAlignment() {
		return delegate.getVerticalAlignment();
	}
	
	public Commander getCommander() {
		return delegate.getCommander();
	}
	
	public Rect rectOfControl() {
		// Unlike the other forwarding methods, this one accepts a null delegate and then returns
		// an empty rectangle at the origin.
		return delegate != null ? delegate.rectOfControl(this) : new Rect(0, 0, 0, 0);
	}
	
	/**
	 * The table render style has no unset state and is not scalable. Every other style has both.
	 */
	public boolean hasUnsetState() {
		return delegate.getDataInputControlRenderStyle() != EnumDataInputControlRenderStyle.kDataInputControlRenderStyleTable;
	}
	
	public boolean isControlScalable() {
		return delegate.getDataInputControlRenderStyle() != EnumDataInputControlRenderStyle.kDataInputControlRenderStyleTable;
	}
	
	public IDataInputControlDelegate getDataInputControlDelegate() {
		return delegate;
	}
	
	public float getScaleRatio() {
		return delegate.getScaleRatio();
	}
	
	public int getControlRenderStyle() {
		return  delegate.getDataInputControlRenderStyle();
	}
	
	public int getControlShowStyle() {
		// The model chooses its show style from the delegate's current render style, so a change
		// of render style can change the result.
		return model.getControlShowStyle(getControlRenderStyle());
	}
	
	public abstract View onCreateView();

	@Override
	public abstract void onValueChanged(String oldValue, String newValue);

	public void showControl() {
		if (!isVisible) {
			isVisible = true;
			delegate.onStartTransaction(this);
		}
	}
	
	public boolean dismissControl() {
		if (isVisible) {
			isVisible = false;
			delegate.onEndTransaction(this);
		}
		
		// Returns true whether or not the control was visible.
		return true;
	}
	
	public static int getInstanceCount() {
		return instanceCount;
	}
	
	public static void clearCachedObjects() {
		
	}
	
	/**
	 * Returns null for control types without a case here, such as 11, and for a check box in
	 * the table render style. Callers must check for null.
	 */
	public static AbstractEditableController newEditableController(ControlProperty controlProperty, IDataInputControlDelegate delegate) {
		AbstractEditableController controller = null;
		
		// Each case pairs a model implementation with a controller. Most types use the inline
		// controller, text box and text area share the text field controller, and list and
		// signature each have their own.
		switch (controlProperty.getControlType()) {
		case EnumControlType.CT_TEXTBOX:
			controller = new EditableTextFieldController(new TextFieldControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_SWITCH:
			// a check box is not editable in the table render style
			if (!((ControlPropertySwitch)controlProperty).isCheckBox() || 
					delegate.getDataInputControlRenderStyle() != EnumDataInputControlRenderStyle.kDataInputControlRenderStyleTable) {
				// For example, a check box under the table style skips this line, so null is
				// returned. A switch that is not a check box is built under every style.
				controller = new EditableInlineController(new SwitchControlModelImpl(controlProperty), delegate);
			}
			break;
		case EnumControlType.CT_LIST:
			controller = new ListEditableController(new ListControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_SLIDER:
			controller = new EditableInlineController(new SliderControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_DATE_PICKER:
			controller = new EditableInlineController(new CalendarControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_TIME_PICKER:
			controller = new EditableInlineController(new TimePickerControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_TOGGLE:
			controller = new EditableInlineController(new ToggleControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_TEXTAREA:
			controller = new EditableTextFieldController(new TextAreaControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_SIGNATURE:
			controller = new SignatureEditableController(new SignatureControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_STARRATING:
			controller = new EditableInlineController(new StarControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_STEPPER:
			controller = new EditableInlineController(new StepperControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_BARCODE:
			controller = new EditableInlineController(new BarcodeControlModelImpl(controlProperty), delegate);
			break;
		case EnumControlType.CT_LIKERTSCALE:
			controller = new EditableInlineController(new LikertControlModelImpl(controlProperty), delegate);
			break;
		}		
		
		return controller;
	}

	public IControlModel getModel() {
		return model;
	}

	public void setModel(IControlModel model) {
		this.model = model;
	}
	
	public void refreshControlView() {
		((InputControlBase)controlView).initializeControl();
		showModificationFlag();
	}

	@Override
	public void showModificationFlag() {
		// Only one side shows the flag. For example, a stepper whose delegate is a
		// TransactionViewerController draws its own flag. A date picker with that delegate, or a
		// stepper with any other delegate, leaves the flag to the delegate.
		if (shouldShowFlagInControl()) {
			InputControlBase baseView = (InputControlBase)controlView;
			baseView.showModificationFlag();
		} else {
			delegate.showModificationFlag();
		}
	}

	public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
        View inputView = getControlView();
        // Only InputControlBase views are told about the zoom. Any other view, or none, is left
        // untouched.
        if (inputView != null && inputView instanceof InputControlBase) {
            InputControlBase inputControl = (InputControlBase) inputView;
            inputControl.onDocumentDidZoom(oldScaleRatio, newScaleRatio);
        }
	}
	
	public void setInputControlViewLayout(Rect rect, float scaleRatio) {
		View view = getControlView();
		// Same guard as onDocumentDidZoom: only an InputControlBase view receives the new
		// rectangle and scale.
		if (view != null && view instanceof InputControlBase) {
			InputControlBase controlBase =  (InputControlBase) view;
			controlBase.setViewLayout(rect, scaleRatio);
		}
	}

	/**
	 * Whether the modification flag is shown inside the control itself rather than by the delegate.
	 * This only happens for controls inside an input field group (the delegate is a
	 * TransactionViewerController); sliders and text areas must also be inline.
	 * 
	 * @return true if the control shows the flag itself
	 */
	private boolean shouldShowFlagInControl() {
		boolean shouldShowFlag = false;
        boolean isInFieldGroup = delegate instanceof TransactionViewerController;
        // Date pickers, time pickers, toggles and signatures, and any type not listed, fall to
        // default, so the delegate shows their flag.
        int controlType = getModel().getControlType();
        switch (controlType) {
        	case EnumControlType.CT_TEXTBOX:
        	case EnumControlType.CT_SWITCH:
        	case EnumControlType.CT_LIST:
        	case EnumControlType.CT_STARRATING:
        	case EnumControlType.CT_STEPPER:
        	case EnumControlType.CT_BARCODE:
        	case EnumControlType.CT_LIKERTSCALE:
        		shouldShowFlag = isInFieldGroup;
        		break;
        	case EnumControlType.CT_SLIDER:
        		// The slider and text area casts depend on the model matching its control type, as
        		// the factory above builds it.
        		shouldShowFlag = isInFieldGroup && ((ISliderControlModel)getModel()).isInline();
        		break;
        	case EnumControlType.CT_TEXTAREA:
        		shouldShowFlag = isInFieldGroup && ((ITextAreaControlModel)getModel()).isInline();
        		break;
        	default:
        		break;
        }
        
        return shouldShowFlag;
	}
	
}
