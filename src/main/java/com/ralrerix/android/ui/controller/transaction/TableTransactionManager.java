package com.ralrerix.android.ui.controller.transaction;

/**
 * Manager class to handle the Table Widget
 *
 * @see TransactionManager
 *
 */
public class TableTransactionManager extends TransactionManager {

}
