/*
 * A subsection definition for one panel, carrying its title, its layout XML, and loaded and
 * changed flags.
 */
package com.ralrerix.android.model.rw;

public interface RWPanelDef extends RWSubSectionDef {
    public boolean isLoaded();

    public void setLoaded(boolean loaded);

    public String getLayoutXML();
    
    public String getTitle();

    public void setChanged(boolean changed);

    public boolean hasChanged();
}
