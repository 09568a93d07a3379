/*
 * Node contract holding the attribute and form object infos of a form shortcut.
 */
package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.DSSObjectInfo;

interface FormShortcutNode extends ExpressionNode {	
	
	
	public void setAttribute(DSSObjectInfo iAttribute);	
	public DSSObjectInfo getAttribute();
	
	public void setForm(DSSObjectInfo iForm);
	public DSSObjectInfo getForm();	
}
