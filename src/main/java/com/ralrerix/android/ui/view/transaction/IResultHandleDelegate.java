package com.ralrerix.android.ui.view.transaction;

import android.content.Intent;

/**
 * Wrapper interface for onActivityResult.
 */
public interface IResultHandleDelegate {

    /**
     * Wrapper method of onActivityResult.
     * @param data the result intent
     */
    void handleResult(Intent data);
}
