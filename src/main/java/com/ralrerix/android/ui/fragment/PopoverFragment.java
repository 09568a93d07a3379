/*
 * Serves as the base dialog fragment for transaction controls, holding the control model, its
 * popover controller and two flags. The flags start with changes kept and animation on. The static
 * factories pick a subclass by the model's control type and attach the model, and they return null
 * for any other type. The default dialog is a plain AlertDialog with a fixed title, kept in
 * mDialog for subclasses. A static counter records how many instances have been constructed.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.model.transaction.control.EnumControlType;
import com.ralrerix.android.model.transaction.control.IControlModel;
import com.ralrerix.android.model.transaction.control.SliderControlModelImpl;
import com.ralrerix.android.model.transaction.control.TextAreaControlModelImpl;
import com.ralrerix.android.model.transaction.control.TextFieldControlModelImpl;
import com.ralrerix.android.ui.controller.transaction.AbstractPopoverController;
import com.ralrerix.android.ui.controller.transaction.IDataInputControlDelegate;

/**
 * Popover fragment
 */
public class PopoverFragment extends DialogFragment {
    private IControlModel mModel;
    private AbstractPopoverController mPopoverController;
    protected Dialog mDialog;
    /**
     * Starts false in the constructor and is only stored and returned in this class.
     */
    private boolean mDiscardChange;
    private boolean mAnimationEnabled;
    /**
     * Shared by all instances, including subclasses, since every subclass constructor runs this
     * one. It only increases in this class.
     */
    private static int sInstanceCount = 0;
    
    public AbstractPopoverController getPopoverController() {
        return mPopoverController;
    }

    public void setPopoverController(AbstractPopoverController popoverController) {
        this.mPopoverController = popoverController;
    }

    public IControlModel getModel() {
        return mModel;
    }

    public void setModel(IControlModel model) {
        this.mModel = model;
    }

    public boolean isDiscardChange() {
    	return mDiscardChange;
    }
    
    public void setDiscardChange(boolean discardChange) {
        this.mDiscardChange = discardChange;
    }
    
    public boolean isAnimationEnabled() {
		return mAnimationEnabled;
	}

	public void setAnimationEnabled(boolean enabled) {
		this.mAnimationEnabled = enabled;
	}

	public PopoverFragment() {
        ++sInstanceCount;
        mDiscardChange = false;
        mAnimationEnabled = true;
    }
    
    /**
     * Creates a new popover fragment with building the current control
     * 
     * @param controlProperty
     *            the property to build control
     * @return a fragment which holds the controls
     */
    @Deprecated
    public static PopoverFragment newPopoverFragment(ControlProperty controlProperty,
            IDataInputControlDelegate attachingController) {
        PopoverFragment controlsContainerFragment = null;

        // Any other type returns null, so callers must check for it.
        switch (controlProperty.getControlType()) {
        // Only sliders are handled here, and the property is wrapped in a new
        // SliderControlModelImpl.
        case EnumControlType.CT_SLIDER:
            controlsContainerFragment = new SliderPopoverFragment();
            controlsContainerFragment.setModel(new SliderControlModelImpl(controlProperty));
            break;
        default:
            break;
        }
        return controlsContainerFragment;
    }
    
    public static PopoverFragment newPopoverFragment(IControlModel controlModel,
            IDataInputControlDelegate attachingController) {
        PopoverFragment controlsContainerFragment = null;

        // Any other type returns null. A cast throws ClassCastException when the model's class
        // does not match its type code.
        switch (controlModel.getControlType()) {
        case EnumControlType.CT_SLIDER:
            controlsContainerFragment = new SliderPopoverFragment();
            // The given model is attached as it is, rather than a new model being built from a
            // property.
            controlsContainerFragment.setModel((SliderControlModelImpl) controlModel);
            break;
        case EnumControlType.CT_TEXTBOX:
            controlsContainerFragment = new TextFieldPopoverFragment();
            // Text field and text area types each get their own subclass, with the matching model
            // class.
            controlsContainerFragment.setModel((TextFieldControlModelImpl) controlModel);
            break;
        case EnumControlType.CT_TEXTAREA:
            controlsContainerFragment = new TextAreaPopoverFragment();
            controlsContainerFragment.setModel((TextAreaControlModelImpl) controlModel);
            break;
        default:
            break;
        }
        return controlsContainerFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder uses the current activity, so this must run while the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("RalreRix Mobile");
        // Stored in the protected field so subclasses can reach the dialog after it is created.
        mDialog = builder.create();

        return mDialog;
    }

    /**
     * Counts constructions, not live fragments.
     */
    public static int getInstanceCount() {
        return sInstanceCount;
    }
}
