/*
 * A text view that holds a field-group controller, passed in at construction or set later; the
 * single-argument constructor leaves it null, and destroyViewer does nothing.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.FieldGroupViewerController;

public class FieldGroupViewer extends TextView implements IViewer {
	
	/**
	 * Package-private, so same-package code can read it directly without the getter.
	 */
	FieldGroupViewerController fieldGroupViewerController;
	
	public FieldGroupViewer (Context context) {
		this(context, null);
	}
	
	public FieldGroupViewer (Context context, FieldGroupViewerController fieldGroupViewerController) {
		super(context);
		this.fieldGroupViewerController = fieldGroupViewerController;
	}
	
	@Override
	public void destroyViewer() {
	}
	
	public FieldGroupViewerController getFieldGroupViewerController() {
		return fieldGroupViewerController;
	}

	public void setFieldGroupViewerController(FieldGroupViewerController fieldGroupViewerController) {
		this.fieldGroupViewerController = fieldGroupViewerController;
	}
}
