/*
 * Defines a panel stack: its name and title, its current panel, whether it resets to the first
 * panel, whether horizontal swipes change panels, its analysis section type, and how it appears as
 * an info window. Three nested enums map the info-window position, mode and placement to integer
 * codes starting at 1, and each offers a lookup from a code back to its constant.
 */
package com.ralrerix.android.model.rw;

public interface RWPanelStackDef extends RWSubSectionDef {

    public boolean isResetToFirstPanel();
    public String getName();
    public String getDisplayTitle();
    public int getTitleSource();
    public String getCurrentPanelKey();
    /**
     * This is the only setter here, so the current panel key is the one mutable value this
     * definition declares.
     */
    public void setCurrentPanelKey(String key);
    public boolean isShowAsInfoWindow();
    public EnumRWInfoWindowPositionType getInfoWindowPosition();
    public EnumRWInfoWindowModeType getInfoWindowMode();
    public EnumRWInfoWindowPlacementType getInfoWindowPlacement();
    public boolean isNeedTapToCloseInfoWindow();
    public boolean isEnableHorizontalSwipeChange();
    public int getAnalysisSectionType ();

    public enum EnumRWInfoWindowPositionType {
        EnumRWInfoWindowPositionTop (1),
        EnumRWInfoWindowPositionBottom (2),
        EnumRWInfoWindowPositionLeft (3),
        EnumRWInfoWindowPositionRight (4);

        /**
         * Starts at 0 and is then overwritten by the constructor, so each constant holds its own
         * code from 1 to 4.
         */
        private int value = 0;

        private EnumRWInfoWindowPositionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * A linear scan over values() that returns null for an unknown code, so callers must
         * handle null; for example, 3 gives Left, while 0 or 5 gives null.
         */
        public static EnumRWInfoWindowPositionType getEnumViaValue(int value) {
            for (EnumRWInfoWindowPositionType temp :
                EnumRWInfoWindowPositionType.values()) {
                if (temp.getValue() == value) {
                    return temp;
                }
            }
            return null;
        }
    }

    public enum EnumRWInfoWindowModeType {
        EnumRWInfoWindowModeDefault (1),
        EnumRWInfoWindowModeFlipUp (2),
        EnumRWInfoWindowModePopup (3),
        EnumRWInfoWindowModeSlide (4);

        private int value = 0;

        private EnumRWInfoWindowModeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Works like the position lookup: 2 yields FlipUp, and any value outside 1 to 4 yields
         * null.
         */
        public static EnumRWInfoWindowModeType getEnumViaValue(int value) {
            for (EnumRWInfoWindowModeType temp :
                EnumRWInfoWindowModeType.values()) {
                if (temp.getValue() == value) {
                    return temp;
                }
            }
            return null;
        }
    }

    public enum EnumRWInfoWindowPlacementType {
        EnumRWInfoWindowPlacementAuto (1),
        EnumRWInfoWindowPlacementFixed (2),
        EnumRWInfoWindowPlacementTop (3),
        EnumRWInfoWindowPlacementBottom (4),
        EnumRWInfoWindowPlacementLeft (5),
        EnumRWInfoWindowPlacementRight (6);

        private int value = 0;

        private EnumRWInfoWindowPlacementType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Codes here run from 1 to 6; for example, 4 yields Bottom and 7 yields null.
         */
        public static EnumRWInfoWindowPlacementType getEnumViaValue(int value) {
            for (EnumRWInfoWindowPlacementType temp :
                EnumRWInfoWindowPlacementType.values()) {
                if (temp.getValue() == value) {
                    return temp;
                }
            }
            return null;
        }
    }
}
