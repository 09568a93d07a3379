/*
 * Names the kinds of viewer controller as plain enum constants with no fields or behaviour, with
 * ViewerControllerDefaultType first in declaration order.
 */
package com.ralrerix.android.ui.controller;

public enum EnumViewerControllerType {
	ViewerControllerDefaultType,
	ViewerControllerRootViewerContainerType, 
	ViewerControllerLayoutContainerType,
	ViewerControllerLayoutType,
	ViewerControllerSubSectionType,
	ViewerControllerSectionType,
	ViewerControllerPanelType,
	ViewerControllerPanelStackType,
	ViewerControllerSelectorType,
	ViewerControllerTemplateType,
	ViewerControllerFieldGroupType,
	ViewerControllerGroupByType,
	ViewerControllerInfoWindowType,
	ViewerControllerMessageViewType
}
