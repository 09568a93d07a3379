/*
 * Shows a boolean prompt as a switch. layoutViews reads the stored value once, and
 * onCheckedChanged writes "1" or "0" back through notifyChange whenever the checked state changes,
 * whether from a touch on the switch or from handleClick.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.ValueInputController;
import com.ralrerix.android.websdk.R;

public class DynamicSwitchView extends DynamicValueItemView implements android.widget.CompoundButton.OnCheckedChangeListener {
    private View mBaseView;
    private Switch toggle;
    /**
     * Stored string: read as "true" or "1" for on, but written back only as "1" or "0".
     */
    private String mOnOff;

    public DynamicSwitchView(Context context) {
        super(context);
    }

    /**
     * Overridden with an empty body, so no header layout runs; the title goes into switchtitle
     * instead.
     */
    @Override
    protected void layoutHeaderViews() {
    }

    @Override
    protected View inflateView() {
        if (mBaseView == null) {
            mBaseView = ((Activity) getContext()).getLayoutInflater().
                    inflate(R.layout.dynamic_list_item_switch, this, false);
        }
        return mBaseView;
    }

    @Override
    public void layoutViews() {
        super.layoutViews();

        final TextView lSwitchTitle = (TextView) findViewById(R.id.switchtitle);
        if (lSwitchTitle != null) {
            lSwitchTitle.setText(getDataItem().getTitle());
        }

        ValueInputController controller = (ValueInputController) getDataItem().
                getChildDataController();
        mOnOff = controller.getValue();

         toggle = (Switch) findViewById(R.id.togglebutton);

        if (toggle != null) {
            toggle.setFocusable(false);
            toggle.clearFocus();
            // Null, empty, and any text other than "true" or "1" all leave the switch off.
            if (mOnOff == null || "".equals(mOnOff)) {
                toggle.setChecked(false);
            } else {
                if (mOnOff.equals("true") || mOnOff.equals("1")) {
                    toggle.setChecked(true);
                } else {
                    toggle.setChecked(false);
                }
            }
            // Registered after setChecked, so restoring the stored state does not report a change.
            toggle.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mOnOff = "1";
        } else {
            mOnOff = "0";
        }

        notifyChange(mOnOff);
    }

    /**
     * toggle() flips the state and so fires onCheckedChanged, which reports the new value.
     */
    public void handleClick() {
        if (toggle != null) {
            toggle.toggle();
        }
    }
}
