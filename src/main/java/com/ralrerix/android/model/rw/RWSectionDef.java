/*
 * Adds orientation, docking and group-by key queries to node definitions.
 */
package com.ralrerix.android.model.rw;

public interface RWSectionDef extends RWNodeDef {
    public boolean isHorizontalOriented();
    public boolean isDockedSection();
    public String getGroupByKey();
}
