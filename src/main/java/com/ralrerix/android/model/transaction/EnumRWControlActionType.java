package com.ralrerix.android.model.transaction;

/**
 * Single-bit values that can be OR-ed together. ALL is -1, which has every bit set and so includes
 * each flag.
 */
public interface EnumRWControlActionType {
	 // Undo This Change
    public static final int UNDO           =  0x00000001;

    // Redo This Change
    public static final int REDO           =  0x00000002;

    // Discard the Changes
    public static final int DISCARD        =  0x00000004;

    // Send the Page to Intelligence Server
    public static final int SUBMIT         =  0x00000008;

    // Get new Results
    public static final int RECALCULATE    =  0x00000010;

    public static final int RESERVED  = 0;
    
    public static final int ALL  = -1;
    
    public static final String ACTION_TYPE_KEY = "ACTION_TYPE_KEY";
    
   
}
