/*
 * Implements RWTransaction, which declares no methods, so adds nothing.
 */
package com.ralrerix.android.model.transaction;

public class RWTransactionImpl implements RWTransaction {

}
