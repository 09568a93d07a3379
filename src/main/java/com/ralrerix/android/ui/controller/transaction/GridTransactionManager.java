/*
 * Transaction manager for grids, adding nothing to its base.
 */
package com.ralrerix.android.ui.controller.transaction;

public class GridTransactionManager extends TransactionManager {
}
