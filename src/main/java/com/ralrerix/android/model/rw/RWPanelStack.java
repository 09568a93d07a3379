/*
 * A section holding panels, with a settable current panel key and details of its analysis section.
 */
package com.ralrerix.android.model.rw;

public interface RWPanelStack extends BaseRWSection {
    public void setCurrentPanelKey(String key);

    public String getCurrentPanelKey();

    public boolean isAnalysisSectionContent();

    public int getAnalysisSectionType();

    public void setChangeNonCurrentPanelEnabled(boolean changeNonCurrentPanelEnabled);
}
