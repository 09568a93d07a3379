/*
 * Marks a combined grid-and-graph node and adds no members to the base node contract.
 */
package com.ralrerix.android.model.rw;

public interface RWGridGraph extends RWNode {

}
