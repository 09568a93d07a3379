package com.ralrerix.android.model.transaction.offline;

/**
 * Class to list out all the strings for RW Offline Transaction module.
 */
public final class RWOfflineTransactionConstants {

    /**
     * JSON keys read by RWOfflineTransactionDef.populate when it parses the queue.
     */
    public static final String TIMESTAMP = "timestamp";

    public static final String PENDING = "pending";

    public static final String FAILED = "failed";

    public static final String NAME = "name";

}
