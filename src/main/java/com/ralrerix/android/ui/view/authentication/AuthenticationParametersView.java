/*
 * Indexes the authentication rows inside this TableLayout by their keys on first use. Callers can
 * then look up a row, read every row's value into a map, or push stored values back into the text
 * fields. The index is built once and never rebuilt, so rows must be added before the first call
 * to any public method.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationParametersView extends TableLayout {
    /**
     * Once set, childViews is not rebuilt, so rows added later are never indexed.
     */
    private boolean isInitChildViews = false;
    private Map<String, AuthenticationParameterView> childViews;

    public AuthenticationParametersView(Context context) {
        this(context, null);
    }

    public AuthenticationParametersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    synchronized private void initChildViews() {
        if (!isInitChildViews) {
            isInitChildViews = true;
            childViews = new HashMap<String, AuthenticationParameterView>(10);
            // Only direct children are scanned; if two rows share a key, the later row replaces
            // the earlier one in the map.
            for (int i = 0; i < getChildCount(); ++i) {
                View subview = getChildAt(i);

                if (subview instanceof AuthenticationParameterView) {
                    String key = ((AuthenticationParameterView)subview).getKey();
                    childViews.put(key, (AuthenticationParameterView)subview);
                }
            }
        }
    }

    public AuthenticationParameterView findViewByKey(String key) {
        initChildViews();
        return childViews.get(key);
    }

    public Map<String, Object> getAuthenticationParametersSelections() {
        Map<String, Object> dict = new HashMap<String, Object>(10);
        initChildViews();
        // One entry per indexed key; for example, a text field yields its text and a drop-down
        // with no choices yields "".
        for (Map.Entry<String, AuthenticationParameterView> entry : childViews.entrySet()) {
            dict.put(entry.getKey(), entry.getValue().getValue());
        }

        return dict;
    }

    public void setAuthenticationParametersSelections(Map<String, Object> dict) {
        if (dict != null) {
            initChildViews();
            for (Map.Entry<String, AuthenticationParameterView> entry:childViews.entrySet()) {
                AuthenticationParameterView authenticationParameterView = entry.getValue();
                // Only text fields, including password fields, receive values, and drop-downs are
                // skipped. A key missing from dict gives null, which setDescription ignores, so
                // the field keeps its text.
                if (authenticationParameterView instanceof AuthenticationTextField) {
                    ((AuthenticationTextField)authenticationParameterView).setDescription((String)dict.get(entry.getKey()));
                }
            }
        }
    }
}
