package com.ralrerix.android.ui.view.dynamiclist;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

/**
 * search view component to perform input text query
 */
public class SimpleSearchView extends LinearLayout implements View.OnClickListener {

    private TextView mQueryTextView;

    private View mCloseButton;

    /**
     * Holds the last text seen. The listener fires only when the new text differs, so repeated
     * events with equal text are dropped.
     */
    private String mOldQueryText = null;

    private SearchView.OnQueryTextListener mOnQueryChangeListener;

    /**
     * Content View constructor
     *
     * @param context Context
     */
    public SimpleSearchView(Context context) {
        super(context);

        init();
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseButton) {
            onCloseClicked();
        }
    }

    /**
     * Sets a query string in the text field.
     *
     * @param query The query string.
     */
    public void setQuery(CharSequence query) {
        mQueryTextView.setText(query);
        if (query != null) {
            mQueryTextView.setText(query);
        }
        // The close button is visible only while the field holds text.
        updateCloseButton();
    }

    /**
     * Returns the query string currently in the text field.
     *
     * @return the query string
     */
    public CharSequence getQuery() {
        return mQueryTextView.getText();
    }

    /**
     * Sets a hint for the text field.
     *
     * @param hint the hint text to display
     */
    public void setQueryHint(CharSequence hint) {
        mQueryTextView.setHint(hint);
    }

    /**
     * Gets the hint for the text field.
     *
     * @return the hint text to display
     */
    public CharSequence getQueryHint() {
        return mQueryTextView.getHint();
    }

    /**
     * Sets the OnQueryChangeListener for this view.
     *
     * @param listener Listener to set, or null to remove listener.
     */
    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    /**
     * Initialize search view
     */
    protected void init() {
        Context context = getContext();
        // With attachToRoot true, the layout's views become children of this LinearLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.search_view, this, true);

        setGravity(Gravity.CENTER_VERTICAL);

        mQueryTextView = (TextView) findViewById(R.id.search_text);
        mCloseButton = findViewById(R.id.search_delete);
        mCloseButton.setOnClickListener(this);

        // The watcher also fires for programmatic changes, such as setQuery and clearing the
        // field, so those reach the query listener too.
        mQueryTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SimpleSearchView.this.onTextChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        updateCloseButton();
    }

    private void onTextChanged(CharSequence newText) {
        // mOldQueryText starts as null, so the first text change always reaches the listener, even
        // an empty one.
        if (mOnQueryChangeListener != null && !TextUtils.equals(newText, mOldQueryText)) {
            mOnQueryChangeListener.onQueryTextChange(newText.toString());
        }
        mOldQueryText = newText.toString();
    }

    private void updateCloseButton() {
        boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());
        mCloseButton.setVisibility(hasText ? VISIBLE : GONE);
    }

    private void onCloseClicked() {
        CharSequence text = mQueryTextView.getText();
        // The field is cleared only when it has text. Clearing fires onTextChanged, which reports
        // "" to the listener.
        if (!TextUtils.isEmpty(text)) {
            mQueryTextView.setText("");
        }
        updateCloseButton();
    }

}
