/*
 * Empty interface; declares no methods for implementers to provide.
 */
package com.ralrerix.android.model.transaction;

public interface RWTransaction {
	
}
