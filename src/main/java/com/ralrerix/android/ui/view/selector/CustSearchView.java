/*
 * Implements a search bar for a selector dialog on top of LinearLayout. It inflates a layout that
 * puts back/done, close, add-search, trash and count-badge buttons around an autocomplete text
 * field, and switches among three list modes: auto search, selected items and history queries.
 * Typed text drives the mode changes in onTextChanged, and each change is forwarded to a
 * SearchView.OnQueryTextListener. The owning SearchViewFragment supplies the selections and
 * history and refreshes the lists. It must be set through setContainerFragment before any click or
 * editor action, because those handlers dereference it without a null check.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class CustSearchView extends LinearLayout {
    
    /**
     * Kept for inflation, resource strings and system-service lookups, so every constructor
     * assigns it before calling inflateLayout.
     */
    Context context;
    CustAutoCompleteTextView mQueryTextView;
    private SearchView.OnQueryTextListener mOnQueryChangeListener;
    
    ImageView backImage;
    ImageView doneImage;
    ImageView mCloseButton;
    ImageView addSearchButtom;
    LinearLayout searchBoxView;
    
    ImageView searchIamge;
    CircleNumberView countNumber;
    ImageView trashImage;
    /**
     * Records which mode the user left when entering the selected or history list; it is written
     * by the count, trash and add-search handlers and only read back through getSwitchMode.
     */
    switchMode mSwitchMode;
    
    LinearLayout backOrDoneButtom;
    LinearLayout crossOrHistoryButtom;
    LinearLayout leftImage;
    LinearLayout countNumberOrTrash;
    
    public switchMode getSwitchMode() {
        return mSwitchMode;
    }
    
    public void setSwitchMode(switchMode mode) {
        mSwitchMode = mode;
    }
    
    SearchViewFragment mSearchViewFragment;
    
    /**
     * Only for client-side search does this install a filter adapter over the fragment's local
     * options and elements. Drop-down height 0 keeps the autocomplete popup empty, so filter
     * results reach the user only through the fragment's list via the listener below.
     */
    public void setContainerFragment(SearchViewFragment fragment) {
        mSearchViewFragment = fragment;
        if(!mSearchViewFragment.isSearchOnServer()){
            SearchBoxSelectorFilterAdapter adapter = new SearchBoxSelectorFilterAdapter(context, android.R.layout.simple_list_item_1, mSearchViewFragment.getOptionsInClientSearch());
            adapter.setElements(mSearchViewFragment.getElmentsInClientSearch());
            mQueryTextView.setAdapter(adapter);
            mQueryTextView.setDropDownHeight(0);
            mQueryTextView.setOnFilterCompleteListener(new CustAutoCompleteTextView.OnFilterCompleteListener() {
                
                @Override
                public void onFilterCompleted(ArrayList<Element> filtedData) {
                    // Results are dropped unless the view is still in auto-search mode, so a
                    // filter that finishes after a switch to history or selected items does not
                    // overwrite that list.
                    if(getListShowMode()==(listShowMode.AUTO_SEARCH)){
                        boolean sucess = true;
                        // A null or empty result is reported as a failed fetch, but the list is
                        // still handed to the fragment.
                        if(filtedData == null || filtedData.size()<1){
                            sucess = false;
                        }
                        mSearchViewFragment.onDataEndFetching(sucess);
                        mSearchViewFragment.updateSuggestionElements(filtedData);
                        mSearchViewFragment.notifyListDataChange(listShowMode.AUTO_SEARCH, true);
                    }
                    
                }
            });
        }
    }
    
    public SearchViewFragment getSearchViewFragment() {
        return mSearchViewFragment;
    }
    
    /**
     * Maps the modes to 0, 1 and 2 in declaration order.
     */
    public int getShowModeInt() {
        int i;
        switch (getListShowMode()) {
            case AUTO_SEARCH:
                i = 0;
                break;
            case SELECTED_ITEMS:
                i = 1;
                break;
            case HISTORY_QUERYS:
                i = 2;
                break;
            default:
                i = -1;
                break;
        }
        return i;
    }
    
    /**
     * Last text seen by onTextChanged; the listener gets onQueryTextChange only when new text
     * differs from it, and resetOldQuery makes the same text count as new again.
     */
    private CharSequence mOldQueryText = "";
    
    public void resetOldQuery() {
        mOldQueryText = "";
    }
    
    public AutoCompleteTextView getQueryTextView() {
        return mQueryTextView;
    }
    
    public String getCurrentInputText() {
        return mQueryTextView.getText().toString();
    }
    
    /**
     * Clearing the flag makes the onTextChanged fired by setText only re-arm it, so programmatic
     * text switches no mode, adds no history and does not notify the listener. If no fragment is
     * set yet, onTextChanged returns before re-arming, so the flag stays false.
     */
    public void setQuery(CharSequence query, boolean submit) {
        setTextChange(false);
        mQueryTextView.setText(query);
        if (query != null) {
            // Puts the cursor after the last character.
            mQueryTextView.setSelection(mQueryTextView.length());
        }
        
        // Empty text never submits, and onSubmitQuery also rejects text that is only whitespace.
        if (submit && !TextUtils.isEmpty(query)) {
            onSubmitQuery();
        }
    }
    
    /**
     * In selected-items mode the given hint replaces the text, uses the selected-text color, and
     * the field is disabled. In any other mode the argument is ignored: an empty field gets the
     * localized SEARCH hint, and a non-empty one has its hint cleared.
     */
    public void setHint(String hint) {
        if (mQueryTextView != null) {
            if (searchMode == listShowMode.SELECTED_ITEMS) {
                setQuery("", false);
                int hintColor = getResources().getColor(R.color.search_box_selector_search_fragment_input_selected_text_color);
                mQueryTextView.setHint(hint);
                mQueryTextView.setHintTextColor(hintColor);
                mQueryTextView.setEnabled(false);
            }
            else {
                String currentInput = mQueryTextView.getText().toString();
                if (currentInput == null || currentInput.equals("")) {
                    int hintColor = getResources().getColor(R.color.search_box_selector_search_fragment_input_hint_text_color);
                    String hintText = context.getString(R.string.SEARCH);
                    mQueryTextView.setHint(hintText);
                    mQueryTextView.setHintTextColor(hintColor);
                }
                else {
                    mQueryTextView.setHint(null);
                }
                
            }
        }
        
    }
    
    /**
     * One-shot switch: set to false by setQuery, and set back to true by the next text change,
     * which it swallows.
     */
    private boolean textChangeTakeEffect = true;
    
    public void setTextChange(boolean tchange) {
        textChangeTakeEffect = tchange;
    }
    
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int after) {
            CustSearchView.this.onTextChanged(s);
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    /**
     * Attaches the searchbox layout to this view, caches its children, routes every clickable
     * child to the single mOnClickListener, and applies tablet or phone sizing.
     */
    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.searchbox_selector, this, false);
        searchBoxView = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.searchbox_selector, this, true);
        leftImage = (LinearLayout)searchBoxView.findViewById(R.id.left_image);
        searchIamge = (ImageView)leftImage.findViewById(R.id.selector_search);
        backOrDoneButtom = (LinearLayout)searchBoxView.findViewById(R.id.back_or_done_buttom);
        backImage = (ImageView)backOrDoneButtom.findViewById(R.id.search_box_back_buttom);
        doneImage = (ImageView)backOrDoneButtom.findViewById(R.id.search_box_done_buttom);
        mQueryTextView = (CustAutoCompleteTextView)searchBoxView.findViewById(R.id.search_content_box);
        
        boolean isTablet = MstrApplication.getInstance().isTablet();
        // On tablets the field keeps its background and the underline is tinted; on phones the
        // background is removed further down.
        if (isTablet) {
            mQueryTextView.getBackground().setColorFilter(getResources().getColor(R.color.search_box_selector_search_fragment_underline_color_in_tablet), PorterDuff.Mode.SRC_ATOP);
        }
        
        crossOrHistoryButtom = (LinearLayout)searchBoxView.findViewById(R.id.cross_or_history_buttom);
        mCloseButton = (ImageView)crossOrHistoryButtom.findViewById(R.id.search_box_cross_buttom);
        addSearchButtom = (ImageView)crossOrHistoryButtom.findViewById(R.id.search_box_add_search_buttom);
        countNumberOrTrash = (LinearLayout)searchBoxView.findViewById(R.id.count_number_or_trash);
        trashImage = (ImageView)countNumberOrTrash.findViewById(R.id.selector_trash);
        // Filtering starts after one typed character.
        mQueryTextView.setThreshold(1);
        
        countNumber = (CircleNumberView)countNumberOrTrash.findViewById(R.id.search_count_number);
        mQueryTextView.setOnClickListener(mOnClickListener);
        backImage.setOnClickListener(mOnClickListener);
        doneImage.setOnClickListener(mOnClickListener);
        mCloseButton.setOnClickListener(mOnClickListener);
        addSearchButtom.setOnClickListener(mOnClickListener);
        trashImage.setOnClickListener(mOnClickListener);
        countNumber.setOnClickListener(mOnClickListener);
        mQueryTextView.addTextChangedListener(mTextWatcher);
        if (!isTablet) {
            mQueryTextView.setBackground(null);
        }
        
        if (isTablet) {
            // Tablet widths and heights come from dimension resources in pixels and are truncated
            // to int.
            LinearLayout.LayoutParams params = (LayoutParams)leftImage.getLayoutParams();
            params.width = (int)getResources().getDimension(R.dimen.search_box_selector_leftpadding_of_autosearch_in_tablet); // px
            leftImage.setLayoutParams(params);
            
            View lefttestSpace = leftImage.findViewById(R.id.lefttest_space);
            params = (LayoutParams)lefttestSpace.getLayoutParams();
            params.width = (int)getResources().getDimension(R.dimen.search_box_selector_rightpadding_of_countTip_in_tablet); // px;
            lefttestSpace.setLayoutParams(params);
            
            View spaceAfterQueryTextView = searchBoxView.findViewById(R.id.space_after_queryTextView);
            params = (LayoutParams)spaceAfterQueryTextView.getLayoutParams();
            params.width = (int)getResources().getDimension(R.dimen.search_box_selector_padding_between_input_text_and_countTip_in_tablet); // px;
            spaceAfterQueryTextView.setLayoutParams(params);
            
            View righttestSpace = searchBoxView.findViewById(R.id.righttest_space);
            params = (LayoutParams)righttestSpace.getLayoutParams();
            params.width = (int)getResources().getDimension(R.dimen.search_box_selector_rightpadding_of_countTip_in_tablet); // px;
            righttestSpace.setLayoutParams(params);
            
            params = (LayoutParams)mQueryTextView.getLayoutParams();
            params.height = (int)getResources().getDimension(R.dimen.search_box_selector_dialog_search_input_height_in_tablet); // px
            mQueryTextView.setLayoutParams(params);
        }
        else {
            LinearLayout.LayoutParams params = (LayoutParams)mQueryTextView.getLayoutParams();
            params.height = (int)getResources().getDimension(R.dimen.search_box_selector_dialog_search_input_height_in_phone); // px
            mQueryTextView.setLayoutParams(params);
        }
        
        // The keyboard search key either asks the fragment for a server query or filters locally
        // with performSearch, whose result returns through the filter-complete listener. The event
        // is consumed only for the search action.
        mQueryTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String newText = v.getText().toString();
                    if (mSearchViewFragment.isSearchOnServer()) {
                        mSearchViewFragment.doQuerySearch(newText);
                    }
                    else {
                        mQueryTextView.performSearch(newText);
                    }
                    
                    closeSoftKeyBoard();
                    result = true;
                }
                return result;
            }
        });
        mQueryTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mQueryTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        
        InputMethodManager systemService = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    /**
     * The three lists the fragment can show; the bar's buttons are rearranged to match each one.
     */
    public enum listShowMode {
        AUTO_SEARCH, SELECTED_ITEMS, HISTORY_QUERYS
    }
    
    public enum switchMode {
        NONE, FROM_SELECTED_MODE, FROM_AUTO_SEACH_MODE, FROM_HISTORY_MODE
    }
    
    boolean isMultipleSelector = false;
    /**
     * Starts in history mode, so the first non-empty text moves the view to auto search.
     */
    listShowMode searchMode = listShowMode.HISTORY_QUERYS;
    
    public void setIsMultiple(boolean isMultiple) {
        isMultipleSelector = isMultiple;
    }
    
    /**
     * The badge reacts only in multi-select mode with at least one current selection.
     */
    private boolean countNumberImageTouchable() {
        return isMultipleSelector && mSearchViewFragment.getCurrentSelections() != null && mSearchViewFragment.getCurrentSelections().size() > 0;
    }
    
    /**
     * Stores the mode, then updates the buttons. For any mode other than selected items it
     * re-enables the field that setHint disabled in that mode.
     */
    public void setListShowMode(listShowMode mode) {
        searchMode = mode;
        updateViewVisibility(mode);
        if (mode != listShowMode.SELECTED_ITEMS) {
            setHint(null);
            mQueryTextView.setEnabled(true);
        }
    }
    
    public listShowMode getListShowMode() {
        return searchMode;
    }
    
    boolean initalFocus = true;
    
    /**
     * Done replaces back once the fragment reports a changed selection, and done is tinted in
     * multi-select mode.
     */
    void showBackOrDone() {
        if (mSearchViewFragment.selectionChanged()) {
            backImage.setVisibility(GONE);
            doneImage.setVisibility(VISIBLE);
            updateImageColor(doneImage, true);
            
        }
        else {
            backImage.setVisibility(VISIBLE);
            doneImage.setVisibility(GONE);
        }
        
    }
    
    /**
     * Does nothing until a fragment is set. History mode clears the text through setQuery. When
     * this runs inside onTextChanged after the text became empty, the nested text event only
     * re-arms the change flag.
     */
    public void updateViewVisibility(listShowMode mode) {
        if (mSearchViewFragment != null) {
            if (mode == listShowMode.AUTO_SEARCH) {
                crossOrHistoryButtom.setVisibility(VISIBLE);
                updateCloseButton();
                addSearchButtom.setVisibility(GONE);
                // Single selectors keep the badge INVISIBLE rather than GONE, so it still takes up
                // its space.
                if (isMultipleSelector) {
                    countNumber.setVisibility(VISIBLE);
                }
                else {
                    countNumber.setVisibility(INVISIBLE);
                }
                trashImage.setVisibility(GONE);
                updateCountNumberImage();
            }
            else if (mode == listShowMode.SELECTED_ITEMS) {
                crossOrHistoryButtom.setVisibility(VISIBLE);
                mCloseButton.setVisibility(GONE);
                addSearchButtom.setVisibility(VISIBLE);
                trashImage.setVisibility(VISIBLE);
                countNumber.setVisibility(GONE);
                updateImageColor(doneImage, true);
            }
            else if (mode == listShowMode.HISTORY_QUERYS) {
                crossOrHistoryButtom.setVisibility(GONE);
                trashImage.setVisibility(GONE);
                if (isMultipleSelector) {
                    countNumber.setVisibility(VISIBLE);
                }
                else {
                    countNumber.setVisibility(INVISIBLE);
                }
                updateCountNumberImage();
                setQuery("", false);
            }
            
            showBackOrDone();
        }
    }
    
    public LinkedList<String> getHistorySearchQuery() {
        return mSearchViewFragment.getHistoryQuery();
    }
    
    /**
     * Example: in history mode the user types "a". Because the text is non-empty, the view
     * switches to auto search and marks a request. Since it is now in auto search with text, "a"
     * is added to history, the listener gets "a", the old text becomes "a", and the fragment is
     * told fetching began. Deleting back to "" switches to history, refreshes that list and opens
     * the keyboard; "" differs from "a", so the listener gets "".
     */
    private void onTextChanged(CharSequence newText) {
        
        if (mSearchViewFragment != null) {
            if (textChangeTakeEffect) {
                boolean sendQueryRequest = false;
                CharSequence text = mQueryTextView.getText();
                boolean hasText = !TextUtils.isEmpty(text);
                if (searchMode == listShowMode.HISTORY_QUERYS && hasText) {
                    setListShowMode(listShowMode.AUTO_SEARCH);
                    sendQueryRequest = true;
                    
                }
                // Runs on every change while in auto search with text, so each intermediate string
                // is passed to addHistorySearchQuery.
                if (searchMode == listShowMode.AUTO_SEARCH && hasText) {
                    mSearchViewFragment.addHistorySearchQuery(text.toString());
                }
                
                if (searchMode == listShowMode.AUTO_SEARCH && !hasText) {
                    
                    setListShowMode(listShowMode.HISTORY_QUERYS);
                    mSearchViewFragment.notifyListDataChange(listShowMode.HISTORY_QUERYS, true);
                    openSoftKeyBoard();
                }
                
                updateCloseButton();
                if (!TextUtils.equals(newText, mOldQueryText)) {
                    sendQueryRequest = true;
                }
                if (mOnQueryChangeListener != null && sendQueryRequest) {
                    mOnQueryChangeListener.onQueryTextChange(newText.toString());
                }
                mOldQueryText = newText.toString();
                
                if (newText != null && !newText.equals("") && getListShowMode() == listShowMode.AUTO_SEARCH) {
                    mSearchViewFragment.onDataBeginFetching();
                }
            }
            else {
                // A change made by setQuery uses up the suppression and restores normal handling
                // for the next one.
                setTextChange(true);
            }
            
        }
        
    }
    
    /**
     * The cross/add container is forced visible in auto-search and selected modes. The close icon
     * shows only in auto search with text, and the drawable state follows whether there is text.
     */
    private void updateCloseButton() {
        boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());
        boolean showClose = hasText;
        if (searchMode == listShowMode.AUTO_SEARCH || searchMode == listShowMode.SELECTED_ITEMS) {
            crossOrHistoryButtom.setVisibility(VISIBLE);
        }
        
        if (searchMode != listShowMode.AUTO_SEARCH) {
            showClose = false;
        }
        
        mCloseButton.setVisibility(showClose ? VISIBLE : GONE);
        // Only show clear button when there is a text.
        final Drawable closeButtonImg = mCloseButton.getDrawable();
        closeButtonImg.setState(hasText ? ENABLED_STATE_SET : EMPTY_STATE_SET);
    }
    
    /**
     * The listener is called only when the text has at least one non-whitespace character.
     */
    private void onSubmitQuery() {
        CharSequence query = mQueryTextView.getText();
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            if (mOnQueryChangeListener != null) {
                mOnQueryChangeListener.onQueryTextSubmit(query.toString());
            }
        }
    }
    
    private void updateSelectedSelections() {
        mSearchViewFragment.notifyListDataChange(listShowMode.SELECTED_ITEMS, true);
    }
    
    private void updateHistoryQuery() {
        mSearchViewFragment.notifyListDataChange(listShowMode.HISTORY_QUERYS, true);
    }
    
    /**
     * With no selections, or a null list, the badge is set inactive and its number is left as it
     * was; otherwise it shows the count as a string, for example 3 becomes "3".
     */
    private void updateCountNumberImage() {
        if (mSearchViewFragment != null) {
            int size = 0;
            if (mSearchViewFragment.getCurrentSelections() != null) {
                size = mSearchViewFragment.getCurrentSelections().size();
            }
            if (size < 1) {
                countNumber.setActiviteFlag(false);
            }
            else {
                countNumber.setActiviteFlag(true);
                countNumber.setNumber("" + size);
            }
            
        }
    }
    
    /**
     * Applies only to multi-select. The image is tinted with the fixed RGB color unless it is the
     * done image and toBlue is false, in which case the tint is cleared.
     */
    private void updateImageColor(ImageView image, boolean toBlue) {
        
        if (isMultipleSelector) {
            int color = Color.rgb(43, 172, 254);
            boolean toOriginal = false;
            if (image == doneImage && (!toBlue)) {
                toOriginal = true;
            }
            if (!toOriginal) {
                image.setColorFilter(color);
            }
            else {
                image.clearColorFilter();
            }
        }
        
    }
    
    /**
     * The origin mode is recorded before switching. setListShowMode must run before setHint,
     * because setHint applies the hint and disables the field only when the mode is already
     * selected items. In multi-select mode the hint shows the selection count through the
     * SELECTED_NUMBER format string.
     */
    private void onCountNumberClicked() {
        closeSoftKeyBoard();
        if (searchMode == listShowMode.HISTORY_QUERYS) {
            mSwitchMode = switchMode.FROM_HISTORY_MODE;
        }
        else if (searchMode == listShowMode.AUTO_SEARCH) {
            mSwitchMode = switchMode.FROM_AUTO_SEACH_MODE;
        }
        
        setListShowMode(listShowMode.SELECTED_ITEMS);
        if (isMultipleSelector) {
            String hintText = String.format(context.getString(R.string.SELECTED_NUMBER), mSearchViewFragment.getCurrentSelections().size());
            setHint(hintText);
        }
        else {
            setQuery((CharSequence)mSearchViewFragment.getCurrentSelections().get(0), false);
        }
        
        updateSelectedSelections();
    }
    
    /**
     * On confirmation, the selections and their ids are cleared in place and the count is
     * refreshed. The view then moves to history, recording FROM_SELECTED_MODE if it came from
     * selected items. Done is forced visible after setListShowMode, overriding the back/done
     * choice made there, because the selection has changed.
     */
    private void showDisallDiolag() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String message =  context.getString(R.string.CLEAR_ALL_CONFIRM_MESSAGE);
        builder.setMessage(message);
        String yesOption = context.getString(R.string.CLEAR);
        String noOption =  context.getString(R.string.CANCEL);
        
        builder.setPositiveButton(yesOption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mSearchViewFragment.getCurrentSelections() != null) {
                    mSearchViewFragment.getCurrentSelections().clear();
                    mSearchViewFragment.getCurrentSelectionIds().clear();
                    mSearchViewFragment.updateCurrentNumber();
                    
                }
                if (searchMode == listShowMode.SELECTED_ITEMS) {
                    mSwitchMode = switchMode.FROM_SELECTED_MODE;
                }
                setListShowMode(listShowMode.HISTORY_QUERYS);
                backImage.setVisibility(GONE);
                doneImage.setVisibility(VISIBLE);
                updateHistoryQuery();
                
                dialog.dismiss();
            }
        });
        
        builder.setNegativeButton(noOption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void onTrashImageClicked() {
        
        showDisallDiolag();
    }
    
    /**
     * Reached from the add-search button, which is visible only in selected mode; it returns to
     * the history list with an empty field.
     */
    private void onHistoryQueryClicked() {
        mSwitchMode = switchMode.FROM_SELECTED_MODE;
        setListShowMode(listShowMode.HISTORY_QUERYS);
        setQuery("", false);
        updateHistoryQuery();
    }
    
    /**
     * Cancels the fragment's pending runnable, then closes the dialog and flags the viewer that
     * the change came from the dialog. The keyboard is hidden explicitly only on phones.
     */
    private void onbackClicked() {
        mSearchViewFragment.clearRunable();
        mSearchViewFragment.dismissDialog();
        mSearchViewFragment.getSelectorViewer().setManipulationFromDialogFlag(true);
        boolean isTablet = MstrApplication.getInstance().isTablet();
        if (!isTablet) {
            closeSoftKeyBoard();
        }
    }
    
    /**
     * The count is updated before the data is sent back. The listener gets an empty submit
     * directly, bypassing onSubmitQuery's non-empty check. setListShowMode afterwards makes the
     * cross/add container visible again through updateViewVisibility, while countNumberOrTrash
     * stays hidden.
     */
    private void onDoneClicked() {
        mSearchViewFragment.updateCurrentNumber();
        mSearchViewFragment.sendDataBackToSelectorView();
        setHint(null);
        if (mOnQueryChangeListener != null) {
            mOnQueryChangeListener.onQueryTextSubmit("");
        }
        crossOrHistoryButtom.setVisibility(GONE);
        countNumberOrTrash.setVisibility(GONE);
        setListShowMode(listShowMode.SELECTED_ITEMS);
        mSearchViewFragment.dismissDialog();
        boolean isTablet = MstrApplication.getInstance().isTablet();
        if (!isTablet) {
            closeSoftKeyBoard();
        }
        
    }
    
    /**
     * With empty text the view just drops focus. Otherwise clearing the text goes through
     * onTextChanged, which in auto search switches back to the history list, and the field then
     * takes focus again.
     */
    private void onCloseClicked() {
        CharSequence text = mQueryTextView.getText();
        if (TextUtils.isEmpty(text)) {
            this.clearFocus();
        }
        else {
            mQueryTextView.setText("");
            mQueryTextView.requestFocus();
        }
    }
    
    private void openSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mQueryTextView, 0);
    }
    
    private void closeSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mQueryTextView.getWindowToken(), 0); // hide
    }
    
    /**
     * Dispatches by view identity. Taps on the text field itself do nothing here, and the badge
     * responds only when countNumberImageTouchable allows it.
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v == backImage) {
                onbackClicked();
            }
            else if (v == doneImage) {
                onDoneClicked();
            }
            else if (v == mCloseButton) {
                onCloseClicked();
            }
            else if (v == addSearchButtom) {
                onHistoryQueryClicked();
            }
            else if (v == mQueryTextView) {
            }
            else if (v == trashImage) {
                onTrashImageClicked();
            }
            else if (v == countNumber) {
                if (countNumberImageTouchable()) {
                    onCountNumberClicked();
                }
            }
        }
    };
    
    /**
     * Sets the listener for callbacks when the query text is changed.
     * 
     * @param listener The listener for the events.
     */
    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }
    
    /**
     * setWillNotDraw(false) is needed because a LinearLayout skips its own drawing by default.
     */
    public CustSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflateLayout();
        this.setWillNotDraw(false);
    }
    
    public CustSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout();
        this.setWillNotDraw(false);
    }
    
    public CustSearchView(Context context) {
        super(context);
        this.context = context;
        inflateLayout();
        this.setWillNotDraw(false);
    }
    
}
