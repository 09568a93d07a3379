package com.ralrerix.android.model.transaction.control;

/**
 * Signature control model. Its only setting is whether to draw the guide line.
 */
public interface ISignatureControlModel extends IControlModel {

	/**
	 * If need show guide line
	 * @return whether the guide line is shown
	 */
	boolean isShowGuideLine();
	
}
