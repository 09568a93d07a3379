/*
 * Builds the on-screen widget for switch, slider, toggle, star, stepper, barcode and Likert
 * controls, and passes this controller to that widget. The widget then calls back into this
 * controller for its settings. Most getters cast the model to the interface of one control kind,
 * so each is valid only for a model of that kind. Otherwise the cast throws ClassCastException. A
 * value change always updates the frontend. Inline controls then write to the backend at once,
 * while a non-inline slider keeps the value through setChangedValue. Layout, raw value, format,
 * font size and dataset queries go to the delegate.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.graphics.Rect;
import android.util.Pair;
import android.view.View;

import com.ralrerix.android.model.transaction.control.EnumControlType;
import com.ralrerix.android.model.transaction.control.IBarcodeControlModel;
import com.ralrerix.android.model.transaction.control.ICalendarControlModel;
import com.ralrerix.android.model.transaction.control.IControlModel;
import com.ralrerix.android.model.transaction.control.ILikertControlModel;
import com.ralrerix.android.model.transaction.control.ISliderControlModel;
import com.ralrerix.android.model.transaction.control.IStarControlModel;
import com.ralrerix.android.model.transaction.control.IStepperControlModel;
import com.ralrerix.android.model.transaction.control.ISwitchControlModel;
import com.ralrerix.android.model.transaction.control.IToggleControlModel;
import com.ralrerix.android.ui.view.transaction.IInputControlBarcodeDelegate;
import com.ralrerix.android.ui.view.transaction.IInputControlCalendarDelegate;
import com.ralrerix.android.ui.view.transaction.IInputControlLikertDelegate;
import com.ralrerix.android.ui.view.transaction.IInputControlSliderDelegate;
import com.ralrerix.android.ui.view.transaction.IInputControlStarDelegate;
import com.ralrerix.android.ui.view.transaction.IInputControlStepperDelegate;
import com.ralrerix.android.ui.view.transaction.IInputControlSwitchDelegate;
import com.ralrerix.android.ui.view.transaction.IInputControlToggleDelegate;
import com.ralrerix.android.ui.view.transaction.InputControlBase;
import com.ralrerix.android.ui.view.transaction.InputControlLikert;
import com.ralrerix.android.ui.view.transaction.InputControlSlider;
import com.ralrerix.android.ui.view.transaction.InputControlStar;
import com.ralrerix.android.ui.view.transaction.InputControlStepper;
import com.ralrerix.android.ui.view.transaction.InputControlSwitch;
import com.ralrerix.android.ui.view.transaction.InputControlToggle;
import com.ralrerix.android.ui.view.transaction.InputcontrolBarcode;
import com.ralrerix.android.ui.view.transaction.StarView;

import java.util.ArrayList;

import org.json.JSONArray;

public class EditableInlineController extends AbstractEditableController implements IInputControlSliderDelegate, IInputControlSwitchDelegate, IInputControlStarDelegate, IInputControlCalendarDelegate, IInputControlStepperDelegate, IInputControlLikertDelegate, IInputControlToggleDelegate, IInputControlBarcodeDelegate{

    public EditableInlineController(IControlModel model, IDataInputControlDelegate delegate) {
        super(model, delegate);

    }

    @Override
    public View onCreateView() {
        // Every view gets the document viewer activity from the delegate's commander as context,
        // and its delegate interface is served by this controller.
        View view;
        // Any other control type gets an empty View.
        switch (this.getModel().getControlType()) {
            case EnumControlType.CT_SWITCH: {
                // Check boxes use the switch view as well
                if (((ISwitchControlModel) this.getModel()).isCheckBox())
                    view = new InputControlSwitch(delegate.getCommander().getDocumentViewerActivity(), this);
                else
                    view = new InputControlSwitch(delegate.getCommander().getDocumentViewerActivity(), this);
                break;
            }
            case EnumControlType.CT_SLIDER: {
                view = new InputControlSlider(delegate.getCommander().getDocumentViewerActivity(), this);
                break;
            }
            case EnumControlType.CT_TOGGLE: {
                view = new InputControlToggle(delegate.getCommander().getDocumentViewerActivity(), this);
                break;
            }
            case EnumControlType.CT_STARRATING: {
                view = new InputControlStar(delegate.getCommander().getDocumentViewerActivity(), this);
                break;
            }
            case EnumControlType.CT_STEPPER: {
                view = new InputControlStepper(delegate.getCommander().getDocumentViewerActivity(), this);
                break;
            }
            case EnumControlType.CT_BARCODE:{
                view = new InputcontrolBarcode(delegate.getCommander().getDocumentViewerActivity(), this);
                break;
            }
            case EnumControlType.CT_LIKERTSCALE: {
                view = new InputControlLikert(delegate.getCommander().getDocumentViewerActivity(), this);
                break;
            }
            default:
                view = new View(delegate.getCommander().getDocumentViewerActivity());
                break;
        }
        return view;
    }

    /**
     * Only a slider model can report non-inline. For that case the raw value is held with
     * setChangedValue instead of being written to the backend. The displayed text changes either
     * way.
     */
    @Override
    public void onValueChanged(String formatValue, String rawValue) {
        delegate.writeToFrontend(formatValue);

        if (this.isInline()) {
            delegate.writeToBackend(rawValue);
        } else {
            this.setChangedValue(rawValue);
        }
        this.showModificationFlag();
    }

    @Override
    public String getValueFormatString() {
        return null;
    }

    @Override
    public int getDataType() {
        return this.getModel().getDataType();
    }

    @Override
    public void textFont() {
    }

    @Override
    public void getTextStyle() {
    }

    @Override
    public void showControl() {
        if (controlView instanceof InputControlBase) {
            ((InputControlBase) controlView).showEditingView();
        }
    }

    @Override
    public boolean dismissControl() {
        // Any InputControlBase view, including subclasses, dismisses its editing view. Other views
        // return true.
        return (controlView instanceof InputControlBase) ? ((InputControlBase) controlView).dismissEditingView() : true;
    }

    @Override
    public boolean isInline() {
        return (this.getModel() instanceof ISliderControlModel) ? ((ISliderControlModel) this.getModel()).isInline() : true;
    }
    @Override
    public boolean isCalculated() {
        return ((ISliderControlModel) this.getModel()).isCalculated();
    }
    @Override
    public double getLabelDisplayWidthPercentage() {
        return ((ISliderControlModel) this.getModel()).getLabelDisplayWidthPercentage();
    }
    @Override
    public double getMaxValue() {
        return (this.getModel() instanceof ISliderControlModel) ? ((ISliderControlModel) this.getModel()).getMaxValue() : ((IStepperControlModel) this.getModel()).getMaxValue();
    }
    @Override
    public double getMinValue() {
        return (this.getModel() instanceof ISliderControlModel) ? ((ISliderControlModel) this.getModel()).getMinValue() : ((IStepperControlModel) this.getModel()).getMinValue();
    }
    @Override
    public double getInterval() {
        return (this.getModel() instanceof ISliderControlModel) ? ((ISliderControlModel) this.getModel()).getInterval() : ((IStepperControlModel) this.getModel()).getInterval();
    }

    @Override
    public ArrayList<String> getValueList() {
        return (this.getModel() instanceof ISliderControlModel) ? ((ISliderControlModel) this.getModel()).getValueList() : ((ISwitchControlModel) this.getModel()).getValueList();
    }

    @Override
    public boolean isCheckBox() {
        return ((ISwitchControlModel) this.getModel()).isCheckBox();
    }

    @Override
    public Rect alignedRectOfControl(int measuredWidth, int measuredHeight) {
        return delegate.alignedRectOfControl(measuredWidth, measuredHeight);
    }

    @Override
    public boolean needsResize() {
        return delegate.needsResize();
    }

    @Override
    public ArrayList<Pair<String, String>> getStarValueList() {
        return ((IStarControlModel)this.getModel()).getStarValueList();
    }

    @Override
    public StarView.StarStyle getStarStyle() {
        return ((IStarControlModel)this.getModel()).getStarStyle();
    }

    @Override
    public String getRawValue() {
        return delegate.getRawValue();
    }

    @Override
    public String getFormatString() {
        return delegate.getFormatString();
    }

    @Override
    public String getCalendarMaxValue() {
        return ((ICalendarControlModel)this.getModel()).getMaxValue();
    }

    @Override
    public String getCalendarMinValue() {
        return ((ICalendarControlModel)this.getModel()).getMinValue();
    }

    @Override
    public boolean isShouldIncludeTime() {
        return ((ICalendarControlModel)this.getModel()).isShouldIncludeTime();
    }

    @Override
    public float getFontSize() {
        return delegate.getFontSize();
    }

    @Override
    public String getLabelForLowest() {
        return ((ILikertControlModel)this.getModel()).getLabelForLowest();
    }

    @Override
    public String getLabelForHighest() {
        return ((ILikertControlModel)this.getModel()).getLabelForHighest();
    }

    @Override
    public ArrayList<Pair<String, String>> getLikertValueList() {
        return ((ILikertControlModel)this.getModel()).getLikertValueList();
    }

    @Override
    public String getUnsetLabel() {
        return ((IToggleControlModel)this.getModel()).getUnsetLabel();
    }

    @Override
    public ArrayList<Pair<String, String>> getToggleValueList() {
        return ((IToggleControlModel)this.getModel()).getValueList();
    }

    @Override
    public boolean isMatchValueEnabled() {
        return ((IBarcodeControlModel)this.getModel()).isMatchValueEnabled();
    }

    @Override
    public String getMatchKey() {
        return ((IBarcodeControlModel)this.getModel()).getMatchKey();
    }

    @Override
    public JSONArray getDataset(String key) {
        return getDelegate().getDataset(key);
    }
}
