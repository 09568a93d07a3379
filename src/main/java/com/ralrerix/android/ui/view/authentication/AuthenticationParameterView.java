package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Map;

/**
 * Base for one row of the authentication table. The key names this row's entry in the parameter
 * map and is set by init.
 */
public abstract class AuthenticationParameterView extends TableRow {
    protected TextView labelView;
    protected String key;

    public AuthenticationParameterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthenticationParameterView(Context context) {
        super(context);
    }

    /**
     * Null until init has run.
     */
    public String getKey() {
        return key;
    }
    
    /**
     * initialize the authentication view, including presentation and setting
     * 
     * @param configurationItem
     *            content of the authentication view
     */
    public abstract void init(Map configurationItem);

    /**
     * get the selection of this view
     * 
     * @return the selection of this authentication view
     */
    abstract String getValue();
}
