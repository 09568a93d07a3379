/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package com.ralrerix.android.infrastructure;

public class MSTRException extends Exception {

    private static final long serialVersionUID = 1190587041779771331L;

    public MSTRException(String detailMessage) {
        super(detailMessage);
    }

    public MSTRException(Throwable throwable) {
        super(throwable);
    }
}
