package com.ralrerix.android.ui.controller.transaction;

/**
 * Interface to vend information about the current editing view.
 */
public interface ITransactionDelegate extends IDataInputControlDelegate {


}
