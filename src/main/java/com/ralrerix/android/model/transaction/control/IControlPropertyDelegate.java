package com.ralrerix.android.model.transaction.control;

/**
 * Receives a control type with its property. Each is...Cell method returning true forces that kind
 * of cell.
 */
public interface IControlPropertyDelegate {
	/**
	 * The type argument is the EnumControlType interface type itself, not one of its int codes.
	 */
	public void setPropertyTypeAndValue(EnumControlType property_type, ControlProperty property_value);
	
	/**
	 * to tell the cell it is a text cell.
	 * @return return true forces the cells to use text cell.
	 */
	public boolean isTextCell();
	
	/**
	 * to tell the cell it is number cell.
	 * @return return true forces the cells to use number cell.
	 */
	public boolean isNumberCell();
	
	/**
	 * to tell the cell it is Date cell.
	 * @return return true forces the cells to use Date cell.
	 */
	public boolean isDateCell();
	
	/**
	 * to tell the cell it is Time cell.
	 * @return return true forces the cells to use Time cell.
	 */
	public boolean isTimeCell();
	
	/**
	 * to tell the cell it is DateTime cell.
	 * @return return true forces the cells to use DateTime cell.
	 */
	public boolean isDateTimeCell();
}
