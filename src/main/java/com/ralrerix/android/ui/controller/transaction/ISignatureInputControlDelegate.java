/*
 * Adds to the base input-control delegate whether a signature guide line is drawn.
 */
package com.ralrerix.android.ui.controller.transaction;

import com.ralrerix.android.ui.view.transaction.IInputControlBaseDelegate;

public interface ISignatureInputControlDelegate extends IInputControlBaseDelegate {
    public boolean isShowGuideLine();
}
