package com.ralrerix.android.model.transaction.control;

/**
 * Adds match-value settings for barcode controls to IControlModel.
 */
public interface IBarcodeControlModel extends IControlModel {

	/**
	 * Whether match value is enabled
	 * @return true if match value is enabled
	 */
	boolean isMatchValueEnabled();
	
	/**
	 * 
	 * @return The key of match value
	 */
	String getMatchKey();
}
