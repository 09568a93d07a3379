/*
 * Shows the password rules for creating a new passcode and updates each rule's label as the user
 * types. Each keystroke updates the shared `password` field and four requirement states.
 * Submitting from the keyboard calls handleAction, which passes only when all four states are
 * VALID. On a pass it reports success, swaps in a confirmation fragment holding the entered text,
 * then clears the box. On a fail it marks the unmet rules on screen.
 */
package com.ralrerix.android.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.model.config.MstrMobilePasswordSettings;
import com.ralrerix.android.websdk.R;

/**
 * The Fragment shown to a user to create a new Device PIN Code.
 * <p>
 * This fragment will also invoke the confirmation fragment {@link DPCConfirmFragment} when the user is done,
 * passing along the newly entered password.
 */
public class DPCCreateFragment extends DPCFragment
{
    /**
     * Per-requirement status. UNKNOWN is the state before any typing or after a reset. INVALID
     * records a failed check, but only the submit path draws it with the wrong-mark icon.
     */
    private enum TextState
    {
        UNKNOWN,
        VALID,
        INVALID
    }

    /**
     * Container view id whose content is replaced by the confirmation fragment.
     */
    private int parentViewId;
    private DPCConfirmFragment confirmFrag;
    private MstrMobilePasswordSettings mPassReqs;
    /**
     * All four must be VALID for submit to pass, so a submit before any keystroke fails even when
     * only the length rule applies.
     */
    private TextState stateCapital, stateSpecial, stateNumeric, stateLength;

    public DPCCreateFragment(int parentViewId)
    {
        this.parentViewId = parentViewId;
        stateCapital = stateSpecial = stateNumeric = stateLength = TextState.UNKNOWN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dpc_frag_create, container, false);

        MstrMobilePasswordSettings pr = getApp().getPasswordSettings();

        TextView txt = (TextView) v.findViewById(R.id.dpc_reqs_min_length);
        txt.setText(String.format(getString(R.string.ATLEAST_CHARACTER), pr.getMinSize()));

        v.findViewById(R.id.dpc_reqs_numeric).setVisibility(pr.requiresNumeric() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.dpc_reqs_special).setVisibility(pr.requiresSpecial() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.dpc_reqs_capital).setVisibility(pr.requiresCapital() ? View.VISIBLE : View.GONE);

        // Read again here for the watcher, which skips every check while this is null and so
        // leaves all states UNKNOWN.
        mPassReqs = getApp().getPasswordSettings();

        EditText text = (EditText) v.findViewById(getTextBoxId());
        text.addTextChangedListener(new TextWatcher() {
            // Redraws only on a change into VALID, so an already valid rule is not repainted on
            // each key. A failing rule is drawn with the neutral unchecked look rather than the
            // wrong mark while typing, yet INVALID is returned for submit to show.
            private TextState setTextState(int textId, boolean valid, TextState currentState) {
                TextState ret = currentState;

                if (valid && currentState != TextState.VALID) {
                    setGraphicsForState(textId, TextState.VALID);
                    ret = TextState.VALID;
                } else if (!valid) {
                    setGraphicsForState(textId, TextState.UNKNOWN);
                    ret = TextState.INVALID;
                }

                return ret;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mPassReqs != null) {
                    // Keeps the base-class `password` in step with the box, so it is current even
                    // before the editor action reads it.
                    password = s.toString();

                    // Length counts characters, so with a minimum of 4, "Ab1!" passes and "Ab1"
                    // fails.
                    stateLength = setTextState(R.id.dpc_reqs_min_length, s.length() >= mPassReqs.getMinSize(), stateLength);

                    if (mPassReqs.requiresNumeric()) {
                        stateNumeric = setTextState(R.id.dpc_reqs_numeric, password.matches(".*\\d.*"), stateNumeric);
                    } else {
                        // A rule that is not required is treated as met, so it never blocks
                        // submit.
                        stateNumeric = TextState.VALID;
                    }

                    if (mPassReqs.requiresSpecial()) {
                        // \W matches any character outside letters, digits and underscore, so a
                        // space also counts as special.
                        stateSpecial = setTextState(R.id.dpc_reqs_special, password.matches(".*\\W.*"), stateSpecial);
                    } else {
                        stateSpecial = TextState.VALID;
                    }

                    if (mPassReqs.requiresCapital()) {
                        stateCapital = setTextState(R.id.dpc_reqs_capital, password.matches(".*[A-Z].*"), stateCapital);
                    } else {
                        stateCapital = TextState.VALID;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return v;
    }

    @Override
    protected void handleAction()
    {
        // Check to see if we have valid password passes
        if (stateLength == TextState.VALID && stateNumeric == TextState.VALID && stateSpecial == TextState.VALID && stateCapital == TextState.VALID)
        {
            // The listener receives {"success":true} before the confirmation fragment is shown.
            notifyListenerOfCompletion(getJson(true));

            // Must run before the box is cleared below: clearing fires the watcher, which
            // overwrites `password` with an empty string.
            showConfirm();

            // Clear the entered text and reset the requirement states
            passwordTextBox.setText("");
            // The watcher run by clearing the box leaves the length state INVALID and may mark
            // unrequired rules VALID. Resetting all four here makes the next submit fail until the
            // user types again.
            stateCapital = stateSpecial = stateNumeric = stateLength = TextState.UNKNOWN;
        }
        else
        {
            showUnsatisfiedRequirements();
        }

        // Re-opens the editor action that the base class closed before calling handleAction, on
        // both the pass and fail paths.
        isActionEnabled = true;
    }

    @Override
    protected int getTextBoxId()
    {
        return R.id.dpcCreateText;
    }

    // Shows the confirmation fragment
    private void showConfirm()
    {
        // A fresh confirm fragment each time: one kept from an earlier submit would still hold
        // the passcode entered then.
        confirmFrag = new DPCConfirmFragment(password);
        confirmFrag.setDPCStateListener(listener);

        getFragmentManager().beginTransaction().replace(parentViewId, confirmFrag).addToBackStack(null).commit();
    }

    // Updates the text list of requirements to mention that certain requirements were not met by the user-entered password
    private void showUnsatisfiedRequirements()
    {
        // Length is always redrawn, while the other rules are redrawn only when required, because
        // unrequired rows are hidden.
        setGraphicsForState(R.id.dpc_reqs_min_length, stateLength);
        if (mPassReqs.requiresNumeric()) {
            setGraphicsForState(R.id.dpc_reqs_numeric, stateNumeric);
        }

        if (mPassReqs.requiresSpecial()) {
            setGraphicsForState(R.id.dpc_reqs_special, stateSpecial);
        }

        if (mPassReqs.requiresCapital()) {
            setGraphicsForState(R.id.dpc_reqs_capital, stateCapital);
        }
    }

    /**
     * Needs the fragment's view to exist, because it looks the label up through getView().
     */
    private void setGraphicsForState(int textId, TextState state) {
        TextView view = (TextView) getView().findViewById(textId);

        switch (state) {
            case UNKNOWN:
                view.setTextColor(getResources().getColor(R.color.dpc_requirement_text_invalid));
                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mstr_dpc_android_phone_policy_unchecked_button, 0, 0, 0);
                break;

            case VALID:
                view.setTextColor(getResources().getColor(R.color.dpc_requirement_text_valid));
                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mstr_dpc_android_phone_policy_correct_button, 0, 0, 0);
                break;

            case INVALID:
                view.setTextColor(getResources().getColor(R.color.dpc_requirement_text_invalid));
                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mstr_dpc_android_phone_policy_wrong_button, 0, 0, 0);
                break;
        }
    }
}
