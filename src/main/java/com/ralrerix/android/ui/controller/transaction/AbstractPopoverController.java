/*
 * Base for dialogs that edit one editable controller's value, holding that controller, the
 * data-input delegate and a rotation delegate. The factory picks a popover from the model's
 * control type and returns null for types without one, such as switches, lists and signatures. The
 * rotate flag marks a dismissal caused by rotation, so that dismissal does not end the
 * transaction.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.app.DialogFragment;

import com.ralrerix.android.model.transaction.control.EnumControlType;

public abstract class AbstractPopoverController {

	private AbstractEditableController mEditableController;
	
	protected IDataInputControlDelegate mDelegate;
	
	protected IPopoverControllerRotationDelegate mRotationDelegate;
	
	/**
	 * Set by a subclass's handleRotation. The next onDismiss consumes it, resetting it to false
	 * instead of ending the transaction.
	 */
	protected boolean rotate = false;
	
	public AbstractPopoverController(AbstractEditableController controller,
			IDataInputControlDelegate delegate) {
		super();
		setEditableController(controller);
		setDelegate(delegate);
	}

	public abstract void showPopoverWindow();
	
	public void dismissPopoverWindow() {
		
	}
	
	public AbstractEditableController getEditableController() {
		return mEditableController;
	}

	public void setEditableController(AbstractEditableController mEditableController) {
		this.mEditableController = mEditableController;
	}

	public IDataInputControlDelegate getDelegate() {
		return mDelegate;
	}

	public void setDelegate(IDataInputControlDelegate mDelegate) {
		this.mDelegate = mDelegate;
	}

	public IPopoverControllerRotationDelegate getRotationDelegate() {
		return mRotationDelegate;
	}

	public void setRotationDelegate(
			IPopoverControllerRotationDelegate mRotationDelegate) {
		this.mRotationDelegate = mRotationDelegate;
	}

	public static AbstractPopoverController newPopoverController(AbstractEditableController editableController,
			IDataInputControlDelegate delegate) {
		AbstractPopoverController popoverController = null;
		
		// The model's control type decides, not the controller's class. The same text field
		// controller gets a TextFieldPopoverController for a text box and a
		// TextAreaPopoverController for a text area.
		int controlType = editableController.getModel().getControlType();
		
		switch (controlType) {
		case EnumControlType.CT_TEXTBOX:
			popoverController = new TextFieldPopoverController(editableController, delegate);
			break;
		case EnumControlType.CT_DATE_PICKER:
			popoverController = new CalendarPopoverController(editableController, delegate);
			break;
		case EnumControlType.CT_TIME_PICKER:
			popoverController = new TimePickerPopoverController(editableController, delegate);
			break;
		case EnumControlType.CT_SLIDER:
			popoverController = new SliderPopoverController(editableController, delegate);
			break;
		case EnumControlType.CT_TEXTAREA:
			popoverController = new TextAreaPopoverController(editableController, delegate);
			break;
		}
		
		
		return popoverController;
	}
	
	public void onDismiss(DialogFragment dialog) {
		// For example, after handleRotation sets rotate, the first dismissal only clears it, and a
		// later ordinary dismissal ends the transaction.
		if (!rotate) {
			// The transaction is ended only for a TransactionManager delegate. With any other
			// delegate a dismissal changes nothing here.
			if (mDelegate instanceof TransactionManager) {
				mDelegate.onEndTransaction(mEditableController);
			}
		} else {
			rotate = false;
		}
	}
	
	public abstract void handleRotation();
}
