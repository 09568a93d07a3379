package com.ralrerix.android.ui.fragment;

import android.view.View;

/**
 * A Fragment which disables hardware acceleration for its web view.
 */
public class InlineFragmentWithoutHA extends InlineBrowserFragment {
    @Override
    protected void setWebView() {
        // This must run first so that webView exists before its layer type is changed.
        super.setWebView();

        // Render the web page in software, without hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
