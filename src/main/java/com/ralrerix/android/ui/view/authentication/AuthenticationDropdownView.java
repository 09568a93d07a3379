/*
 * Builds a labelled drop-down row for one authentication setting from its configuration map: a
 * grey label on top, then a Spinner of the configured choices with the default index preselected.
 * The key read from the map identifies the row for AuthenticationParametersView. getValue reports
 * the selected text, or an empty string when the map listed no choices and so no Spinner was made.
 * Left padding comes from a dimension resource.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrerix.android.infrastructure.AuthenticationSettings;
import com.ralrerix.android.websdk.R;

import java.util.Map;

public class AuthenticationDropdownView extends AuthenticationParameterView {
    /**
     * Stays null when the configuration lists no selections.
     */
    protected Spinner selectionsView;
    
    public AuthenticationDropdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthenticationDropdownView(Context context) {
        super(context);
    }

    @Override
    public void init(Map configurationItem) {
        String key = AuthenticationSettings.authenticationItemKey(configurationItem);
        String label = AuthenticationSettings.authenticationItemLabel(configurationItem);
        String[] selections = AuthenticationSettings.authenticationItemSelections(configurationItem);
        int defaultSelection = AuthenticationSettings.authenticationItemDefaultSelection(configurationItem);
        
        Context context = this.getContext();
        this.setOrientation(LinearLayout.VERTICAL);
        this.key = key;
        
        initLabelView(label);
        
        // With an empty selection list only the label is shown, and getValue returns "".
        if (selections.length != 0) {
            selectionsView =  (Spinner)Spinner.inflate(context, R.layout.spinner_view, null);
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, selections);
            selectionsView.setAdapter(spinnerArrayAdapter);
            this.addView(selectionsView);
            // Passing true for animate applies the default index from the configuration right
            // away.
            selectionsView.setSelection(defaultSelection, true);
        }

        // compute text view's padding
        int padding = (int)context.getResources().getDimension(R.dimen.authentication_item_padding_left);
        this.setPadding(padding, 0, 0, 0);
    }

    protected void initLabelView(String labelText) {
        labelView = new TextView(this.getContext());
        // TableRow params are used because this row is a TableRow; the vertical orientation set in
        // init stacks the label above the spinner.
        TableRow.LayoutParams titleLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        labelView.setVisibility(View.VISIBLE);

        // A null or blank label leaves the TextView empty, but it is still added and still takes
        // up space.
        if (labelText != null && labelText.trim().length() != 0) {
            labelView.setText(labelText);
        }

        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); // THE FONT SIZE OF THE CELL STRING
        labelView.setTextColor(0xFFBDBDBD); // THE FONT COLOR OF THE CELL STRING

        this.addView(labelView, titleLayoutParams);
    }

    @Override
    public String getValue() {
        // The spinner only exists when there was at least one choice, so getSelectedItem has an
        // adapter with items to read from.
        return selectionsView == null
            ? ""
            : selectionsView.getSelectedItem().toString();
    }
}
