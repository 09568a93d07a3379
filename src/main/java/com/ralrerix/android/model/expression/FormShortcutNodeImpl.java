/*
 * Expression node that holds an attribute and a form object info and serializes them. The
 * inherited buildXml writes the common nd attributes and children and then calls
 * buildTypeSpecificXml here, which appends the attribute's XML followed by the form's.
 */
package com.ralrerix.android.model.expression;

import com.ralrerix.android.model.DSSObjectInfo;
import com.ralrerix.android.utils.xml.XMLBuilder;

public class FormShortcutNodeImpl extends ExpressionNodeImpl implements FormShortcutNode {

	DSSObjectInfo attribute;
	DSSObjectInfo form;
	
	
	public FormShortcutNodeImpl(Expression expr) {
		super(expr);
		// NodeTypeFormShortcut matches the "nt" value ExpressionImpl.newNode maps to this class.
		nodeType = EnumExpressionNodeType.NodeTypeFormShortcut;		
	}	
	
	public void setAttribute(DSSObjectInfo iAttribute) {
		attribute = iAttribute;		
	}
	public DSSObjectInfo getAttribute(){
		return attribute;
	}
	
	public void setForm(DSSObjectInfo iForm) {
		form = iForm;			
	}
	public DSSObjectInfo getForm(){
		return form;
	}
	public void buildTypeSpecificXml(XMLBuilder xmlBuilder){		
		
		// Both must be set; if either is null the call throws, and buildXml catches it.
		attribute.buildXml(xmlBuilder);
		form.buildXml(xmlBuilder);
	}
}
