package com.ralrerix.android.model.transaction;

/**
 * Single-bit flags combined in one int, e.g. REFRESH_GRID | FORCE_EXECUTION is 0x10000004. The
 * three high bits never collide with the low action bits, so both can share one value.
 */
public interface EnumRWControlSubsequentAction {
	/**
     * No action
     */
    public static final int RESERVED                = 0;
    /**
     * Display one or more messages in progress already executed actions.
     */
    public static final int DISPLAY_MESSAGE         = 0x00000001;
    /**
     * Display the Transaction Report
     */
    public static final int DISPLAY_TRANSACTION_REPORT = 0x00000002;
    /**
     * Refresh the relational rounded grid.
     */
    public static final int REFRESH_GRID            = 0x00000004;
    /**
     * Re-execute the whole document and get the values back from Intelligence
     * Server.
     */
    public static final int REEXECUTE_DOCUMENT      = 0x00000008;
    /**
     * Execute a different object, e.g. another Document.
     */
    public static final int EXECUTE_NEW_OBJECT      = 0x00000010;
    
    /*
     * Execute a different object, passing the selected prompt answers.
     */
    public static final int PASS_PROMPT_ANSWER = 0x40000000;
    
    /*
     * Clean up any client cache associated with this prompt request and completely rerun the job. 
     * When status flag FORCE_EXECUTION and INVALIDATE_CLIENT_CACHE are both on, the client should invalidate its cache. 
     * If FORCE_EXECUTION is on, but INVALIDATE_CLIENT_CACHE is off, the client should use the cache if it is already available.
     */
    public static final int FORCE_EXECUTION = 0x10000000;
    public static final int INVALIDATE_CLIENT_CACHE = 0x20000000;
    
    
    
    public static final String SUB_ACTION_TYPE_KEY = "SUB_ACTION_TYPE_KEY";
}
