/*
 * Runs the search-box selector as a dialog fragment. The user types a query, picks elements from a
 * suggestion list, and the chosen names and IDs go back to the selector as a manipulation. Text
 * changes are debounced through handler, which posts searchRunnable; performTextSearch configures
 * an ElementSearchController whose callbacks post success or failure messages back to handler.
 * ElementAdapter reads rows either page by page from that controller or from plain string data.
 * The list shown follows the CustSearchView's listShowMode (history queries, auto search or
 * selected items), and one click listener serves both lists. currentSelections and
 * currentSelectionIds are parallel lists that each selection path edits together, and
 * setSelectorViewer must run before the view is created because most methods read selectorViewer.
 */
package com.ralrerix.android.ui.view.selector;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.BaseElementAdapter;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.ElementSearchController;
import com.ralrerix.android.ui.mainpulation.SelectorSelectionManipulation;
import com.ralrerix.android.ui.view.selector.CustSearchView.listShowMode;
import com.ralrerix.android.ui.view.selector.CustSearchView.switchMode;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is designed for search box selector.
 */
public class SearchViewFragment extends DialogFragment {
    // Maximum number of kept history queries
    static final int HISTORY_SEARCH_ITEM_NUMBER = 15;
    // Delegate of the hosting activity used to disable user actions
    Commander.DisableUserActionDelegate mDisableUserActionDelegate;
    // Notified when the fragment is opened or dismissed.
    SearchFragmentOpenOrDismissListener mSearchFragmentOpenOrDismissListener;
    // Notified when the selections are sent back to the selector view.
    DoneSelectIsPressed mDoneSelectIsPressed;
    // The list to hold suggested elements (such as history query,
    // search result)
    ListView suggestionList;
    // The list to hold the selected items.
    ListView selectedSuggestionList;
    /**
     * Adapter behind suggestionList; depending on the list mode it holds history queries, client
     * suggestions or a "no result" row, or it reads server results from the search controller.
     */
    SearchViewFragment.ElementAdapter mAdapter;
    /**
     * Adapter behind selectedSuggestionList, which is used only while the list mode is
     * SELECTED_ITEMS.
     */
    SearchViewFragment.ElementAdapter mSelectedAdapter;
    /**
     * Names of the selected elements. Index i pairs with index i of currentSelectionIds, so every
     * add or remove touches both lists, and dataChanged relies on that pairing to rebuild
     * stringToId.
     */
    ArrayList<String> currentSelections;
    ArrayList<String> currentSelectionIds;
    /**
     * Past queries with the oldest first and the newest last, capped at HISTORY_SEARCH_ITEM_NUMBER
     * entries by addHistorySearchQueryInternal.
     */
    LinkedList<String> historySearchQuery;
    /**
     * Name-to-ID map rebuilt from the two selection lists whenever the selected-items list gets
     * new data, so a click in that list can recover an ID from a name alone; it is cleared on
     * dismiss.
     */
    HashMap<String, String> stringToId;
    /**
     * Padding view above the input text; onCreateView hides it on phones.
     */
    View emptyViewAboveInputArea;
    /**
     * Values of Message.what sent to handler; handleMessage treats any value other than
     * ELEMENTFETCHSUCCESS as a failure.
     */
    private static final int ELEMENTFETCHSUCCESS = 0;
    private static final int ELEMENTFETCHFAIL = 1;

    /**
     * The handler to handle the messages sent after the element
     * is fetched
     */
    private Handler handler = new Handler() {

        // Search callbacks post here instead of touching views directly. The Handler is built
        // without a Looper argument, so it delivers on the looper of the thread that creates the
        // fragment.
        @Override
        public void handleMessage(Message msg) {
            // On success no data is set because ElementAdapter reads server rows straight from the
            // search controller; on failure the list is replaced by a single "no result" row so no
            // stale results remain.
            boolean sucess = false;
            if (msg.what == ELEMENTFETCHSUCCESS) {
                sucess = true;
            } else {
                String noResult = getActivity().getString(R.string.NO_RESULT);
                mAdapter.setData(new String[]{noResult});
            }
            // change the data
            mAdapter.notifyDataSetChanged();
            // change UI based on the result(sucess) of the search operation
            onDataEndFetching(sucess);
        }
    };
    /**
     * Cleared after a failed or empty search. While false, ElementAdapter stops reading the
     * controller, getCount falls back to the plain data, and getView draws a centered text row
     * instead of a selectable cell.
     */
    boolean elementSearchSucceed = true;
    /**
     * Cleared whenever a pending search is cancelled and set again when searchRunnable fires, so
     * the callbacks of a superseded search drop their results.
     */
    boolean elementFetchResultIsNotDiscard = true;
    /**
     * Only when true does notifyListDataChange load historySearchQuery into the list; otherwise
     * the history mode receives an empty array.
     */
    boolean enableShowHistoryQuery = false;
    /**
     * Taken from the selector definition in setSelectorViewer or set by setIsMultiple; decides
     * whether an auto-search click toggles an item or replaces the whole selection.
     */
    boolean isMultipleSelector = false;
    // initial data for the adapters
    String[] showData;
    // suggested elements for client search
    Element[] suggestionElements;
    /**
     * Latest server-search text, stored by the query listener and read by searchRunnable when the
     * delay expires.
     */
    private String currentQuery = "";
    /**
     * Container of the lists; onDataBeginFetching hides it while the loader spins.
     */
    private LinearLayout listLayout;
    // controller for the server side element search
    private ElementSearchController currentSearchController;
    /**
     * Produces base criteria holding the attribute and project IDs; performTextSearch adds the
     * data set, control key, pattern and search form.
     */
    private ElementSearchController.CriteriaFactory elementSearchCriteriaFactory;
    /**
     * Shared by the first search in performTextSearch and by each page load in loadPage, so both
     * paths report through handler the same way.
     */
    private ElementSearchController.Callback elementSearchCallback;
    private Runnable searchRunnable;
    private CustSearchView searchView;
    /**
     * Source of the selector, its definition, options, last selections and server-search mode;
     * nearly every method dereferences it.
     */
    private SearchBoxSelectorViewer selectorViewer;
    /**
     * Shown between onDataBeginFetching and onDataEndFetching.
     */
    ProgressBar loaderView;
    TextView noResultView;
    // the selected items number
    int mCurrentSelectionNumber = 0;
    // Set to signify whether the dialog has been put to background
    boolean putToBackground = false;
    // The listener for the suggestion lists. There are three possibilities for
    // event handling: Selected History Query, Auto Search and Selected Search.
    private final AdapterView.OnItemClickListener mOnSuggestionItemClickListener = new AdapterView.OnItemClickListener() {

        // Outcome depends on the list mode. A history click refills the query text only. An
        // auto-search click toggles the item (multiple) or replaces the selection and sends it
        // (single). A selected-items click toggles the item by name through stringToId. Finally,
        // processClickOrKeyPress applies the selection and dismisses for single selectors.
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // send the event out to use Talkback in accessibility mode
            if (view != null) {
                // Announces the click so accessibility services such as TalkBack report it.
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            // a click on a history query only fills the query text
            boolean needProcessItemClick = true;
            // hold the name of click item
            String item;

            // In history mode the position indexes historySearchQuery directly, which assumes the
            // list shows the history in the same order as that list.
            if (searchView.getListShowMode() == listShowMode.HISTORY_QUERYS) {
                item = historySearchQuery.get(position);
                // set the text view as the query and set the focus to the end
                // of the text
                searchView.getQueryTextView().setText(item);
                // Moves the cursor to the end so typing continues after the refilled query.
                if (item != null) {
                    searchView.getQueryTextView().setSelection(
                            searchView.getQueryTextView().length());
                }

                needProcessItemClick = false;
                // Re-adding moves the picked query to the newest end of the history instead of
                // duplicating it.
                addHistorySearchQuery(item);
            } else {
                // Created on demand because a click may arrive before initSelectedSelections has
                // run.
                if (currentSelections == null) {
                    currentSelections = new ArrayList<String>();
                }

                boolean isItemEmpty = true;

                // get the name of clicked item
                if (searchView.getListShowMode() != listShowMode.SELECTED_ITEMS) {
                    // On server auto search this reads the controller and may start loading the
                    // item's page.
                    item = mAdapter.getItem(position);
                } else {
                    item = mSelectedAdapter.getItem(position);
                }
                // Rows without a name, such as items of a page not loaded yet, are ignored so the
                // click changes nothing.
                if (item != null && !item.equals("")) {
                    isItemEmpty = false;
                }
                if (isItemEmpty) {
                    return;
                }

                // do selection based onthe select mode, single or multiple
                if (searchView.getListShowMode() == listShowMode.AUTO_SEARCH) {
                    // Multiple selector toggles by name: with [A] selected, clicking B gives [A,
                    // B] and a count of 2, and clicking A again then gives [B].
                    if (isMultipleSelector) {
                        // if the data is not already selected by a multiple
                        // selector, add it
                        if (!itemIsSelected(position)) {
                            currentSelections.add(mAdapter.getItem(position));
                            // The ID comes from getElementIDByName, which looks in stringToId,
                            // then the controller page, or the client suggestion elements.
                            currentSelectionIds.add(getElementIDByName(position));
                        } else {
                            // if the data is already selected by a multiple
                            // selector, cancel the selection
                            currentSelections.remove(mAdapter
                                    .getItem(position));
                            currentSelectionIds
                                    .remove(getElementIDByName(position));
                        }
                        updateCurrentNumber();
                        searchView.updateViewVisibility(listShowMode.AUTO_SEARCH);
                    } else {
                        // for single selector
                        currentSelections.clear();
                        currentSelectionIds.clear();
                        // The lists are cleared first so exactly one name and one ID remain: with
                        // [A] selected, clicking B gives [B].
                        currentSelections.add(mAdapter.getItem(position));
                        currentSelectionIds.add(getElementIDByName(position));
                        // Click on a single selector would end this dialog,
                        // hence send manipulation here.
                        // The changeQueryText is done in processClickOrKeyPress
                        // method
                        sendDataBackToSelectorView();
                    }

                    // With dataChanged false this only refreshes the adapter, redrawing the check
                    // marks.
                    notifyListDataChange(listShowMode.AUTO_SEARCH, false);
                } else if (searchView.getListShowMode() == listShowMode.SELECTED_ITEMS) {
                    // this case will happen if the current selected items are
                    // being showed.
                    boolean deleteFromSelections;

                    // check if this item the user clicked has been selected
                    // before
                    if (!itemIsSelected(position)) {
                        // The list keeps showing the names it was loaded with, so clicking a name
                        // already removed here adds it back. Example: with [A, B] selected,
                        // clicking A leaves [B], and clicking A again restores [B, A].
                        deleteFromSelections = false;
                    } else {
                        deleteFromSelections = true;
                    }

                    // update currentSelections and currentSelectionIDs based on
                    // the boolean
                    if (deleteFromSelections) {
                        // IDs come from stringToId because position indexes the selected list, not
                        // the search controller.
                        currentSelections.remove(mSelectedAdapter
                                .getItem(position));
                        currentSelectionIds.remove(stringToId
                                .get(mSelectedAdapter.getItem(position)));
                    } else {
                        currentSelections.add(mSelectedAdapter.getItem(position));
                        currentSelectionIds.add(stringToId.get(mSelectedAdapter
                                .getItem(position)));
                    }

                    updateCurrentNumber();
                    searchView.updateViewVisibility(listShowMode.SELECTED_ITEMS);

                    // Once the currentSelections is changed, the number hint
                    // needs to be updated accordingly
                    String hintText = String.format(getActivity().getString(
                            R.string.SELECTED_NUMBER), mCurrentSelectionNumber);
                    // Example: with two names still selected, the hint becomes the SELECTED_NUMBER
                    // text formatted with 2.
                    searchView.setHint(hintText);

                    notifyListDataChange(listShowMode.SELECTED_ITEMS, false);

                    // A single selector finishes only when exactly one name is left; with zero or
                    // more, the dialog stays open and processClickOrKeyPress is skipped.
                    if (!isMultipleSelector) {
                        // if it is a single selector, check if exactly one
                        // item is selected. If yes, send the data back to
                        // the selector view
                        if (mCurrentSelectionNumber == 1) {
                            sendDataBackToSelectorView();
                        } else {
                            needProcessItemClick = false;
                        }
                    }
                }
            }

            // False only after a history click or a single-selector selected-items click that
            // leaves a count other than 1.
            if (needProcessItemClick) {
                // process click on item.
                processClickOrKeyPress(position);
            }
        }
    };

    // remove runnable
    public void clearRunable() {
        // Public entry to removeRunable, used by onDismiss.
        removeRunable();
    }

    /**
     * Cancels the queued search and clears elementFetchResultIsNotDiscard, so a search already
     * sent to the controller has its results dropped when its callback arrives.
     */
    private void removeRunable() {
        handler.removeCallbacks(searchRunnable);
        elementFetchResultIsNotDiscard = false;
    }

    // do element search
    public void doQuerySearch(String newText) {
        // if the previous search is still pending, just stop it.
        removeRunable();

        // Debounce: each text change cancels the queued search and schedules a new one 1000 ms
        // later. Typing "a", "ab", "abc" quickly runs a single search, for "abc", since
        // currentQuery holds the latest text. Empty text schedules nothing.
        if (!newText.equals("")) {
            // if text is not empty, do search
            handler.postDelayed(searchRunnable, 1000);
        }
    }

    /**
     * Resolves the element ID for a list position: first the name-to-ID map (server search only),
     * then the element held in the controller's loaded page, or for client search the first
     * suggestion element whose name equals the row's name. Returns null when nothing matches.
     */
    public String getElementIDByName(int location) {
        String elementID = null;
        // check the name-to-ID map of the current selections first
        if (stringToId != null && !stringToId.isEmpty() && isSearchOnServer()) {
            String itemName = getItemFromElementSearchController(location);
            if (stringToId.containsKey(itemName)) {
                return stringToId.get(itemName);
            }
        }

        // If the element is in the controller, just pick it
        if (isSearchOnServer()) {
            elementID = getElementIDByNameWhenSearchOnServer(location);
        } else {
            // for client search, look the name up in the suggested elements
            String name = mAdapter.getItem(location);
            if (suggestionElements != null && suggestionElements.length > 0) {
                // Stops at the first null entry or the first name match, so with duplicate names
                // the first element's ID wins.
                for (int i = 0; i < suggestionElements.length
                        && suggestionElements[i] != null; i++) {
                    if (suggestionElements[i].getName().equals(name)) {
                        elementID = suggestionElements[i].getElementID();
                        return elementID;
                    }
                }
            }
        }

        return elementID;
    }

    /**
     * Copies the list into the array; null or empty input sets the array to null, which
     * notifyListDataChange shows as "no result".
     */
    public void updateSuggestionElements(ArrayList<Element> newData) {
        if (newData != null && newData.size() > 0) {
            suggestionElements = new Element[newData.size()];
            for (int i = 0; i < newData.size(); i++) {
                suggestionElements[i] = newData.get(i);
            }
        } else {
            suggestionElements = null;
        }
    }

    public ElementSearchController getCurrentSearchController() {
        return currentSearchController;
    }

    public void setCurrentSearchController(ElementSearchController currentSearchController) {
        this.currentSearchController = currentSearchController;
    }

    /**
     * Valid only when both IDs are non-null and each has at least one character other than '0'.
     * For example, "0000" fails and "00A1" passes.
     */
    protected boolean areParametersValid(String attributeID, String dataSetId) {
        boolean valid = false;
        if (attributeID != null && dataSetId != null) {
            boolean attributeIDisValid = false;
            for (int i = 0; i < attributeID.length(); i++) {
                if (attributeID.charAt(i) != '0') {
                    attributeIDisValid = true;
                    break;
                }
            }
            if (attributeIDisValid) {
                boolean dataSetIDisValid = false;
                for (int i = 0; i < dataSetId.length(); i++) {
                    if (dataSetId.charAt(i) != '0') {
                        dataSetIDisValid = true;
                        break;
                    }
                }
                if (dataSetIDisValid) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    /**
     * Starts a server search for queryText: it shows the loader, ensures a controller exists,
     * builds criteria and runs the search with the given callback.
     */
    private void performTextSearch(Activity activity, String queryText,
                                   ElementSearchController.Callback callback) {

        // if attributeID and dataSetID are invalid, do not allow search
        String attributeID = selectorViewer.selector.getAttributeID();
        String dataSetID = selectorViewer.selector.getDataSetId();
        // Invalid IDs skip the controller: failure is recorded and ELEMENTFETCHFAIL is posted, so
        // handler shows the "no result" row and ends loading.
        if (!areParametersValid(attributeID, dataSetID)) {
            elementSearchSucceed = false;
            Message msg = new Message();
            msg.what = ELEMENTFETCHFAIL;
            handler.sendMessage(msg);
        } else {
            onDataBeginFetching();

            // Created on demand here as well as in onCreateView, so the search never runs against
            // a null controller.
            if (getCurrentSearchController() == null) {
                ElementSearchController searchController = new ElementSearchController(
                        25,
                        20);
                setCurrentSearchController(searchController);
            }

            // The search runs only after init has built the factory.
            if (elementSearchCriteriaFactory != null) {
                ElementSearchController.ElementSearchCriteria criteria = elementSearchCriteriaFactory
                        .newElementSearchCriteria();
                criteria.dataSetID = dataSetID;
                criteria.controlKey = selectorViewer.selectorDef
                        .getControlKey();
                criteria.searchPattern = queryText;
                criteria.searchFormID = selectorViewer.selector
                        .getSearchForm();

                // requestFromSearchBoxSelector is true if and only if the call
                // is from
                // SearchBoxSelector
                criteria.requestFromSearchBoxSelector = true;
                // The criteria must be set before performSearch, which the callback later answers
                // through getRawData and the page accessors.
                getCurrentSearchController().setCriteria(criteria);
                getCurrentSearchController().performSearch(
                        ((MstrApplication) activity.getApplication()),
                        callback);
            }
        }
    }

    /**
     * Loads the page of 25 rows that contains the position. Example: location 60 gives 60 / 25 =
     * page 2, matching the page arithmetic of getElementFromSearchController.
     */
    private void loadPage(int location) {
        int pageNumber = location
                / 25;
        currentSearchController.loadPage(MstrApplication.getInstance(),
                pageNumber, false, elementSearchCallback);
    }

    /*
	 * initialize the search runnable, the search callbacks and the query listener
	 */
    void init() {
        // set the runnable for auto search
        searchRunnable = new Runnable() {
            // The results flag is set again before searching, so only this newest search's
            // callbacks are accepted.
            public void run() {
                // unlock the element adding
                elementFetchResultIsNotDiscard = true;

                // do element search
                performTextSearch(getActivity(), currentQuery,
                        elementSearchCallback);
            }
        };

        // Base criteria: an attribute ID made only of '0' characters is replaced by the text
        // "(null)", and projectID is null when the document model has no project.
        elementSearchCriteriaFactory = new ElementSearchController.CriteriaFactory() {
            @Override
            public ElementSearchController.ElementSearchCriteria newElementSearchCriteria() {
                ElementSearchController.ElementSearchCriteria criteria = new ElementSearchController.ElementSearchCriteria();
                String attributeID = selectorViewer.selector.getAttributeID();
                boolean isNull = true;
                for (int i = 0; i < attributeID.length(); i++) {
                    if (attributeID.charAt(i) != '0') {
                        isNull = false;
                    }
                }
                if (isNull) {
                    attributeID = "(null)";
                }
                criteria.attributeID = attributeID;
                criteria.projectID = selectorViewer.selector.getRWDocModel()
                        .getProject() != null ? selectorViewer.selector.getRWDocModel().getProject().getID() : null;
                return criteria;
            }
        };

        // Both callbacks act only while elementFetchResultIsNotDiscard is set and report through
        // handler, so the list changes on handler's thread.
        elementSearchCallback = new ElementSearchController.Callback() {

            @Override
            public void onElementSearchSucceeded(
                    ElementSearchController searchController) {
                if (elementFetchResultIsNotDiscard) {
                    elementSearchSucceed = true;
                    // Refreshing first lets getCount pick up the controller's new total size.
                    mAdapter.notifyDataSetChanged();
                    String response = searchController.getRawData();
                    int elementsNumber = 0;
                    // Counts the "items" array in the raw response. A missing array or a parse
                    // error leaves the count at 0.
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        JSONArray elementsJSON = jsonObj
                                .optJSONArray("items");
                        if (elementsJSON != null) {
                            elementsNumber = elementsJSON.length();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // notify the handler that the element has been fetched
                        Message msg = new Message();
                        // Runs in finally, so a JSONException still sends a message; zero items
                        // becomes a failure with the "no result" row.
                        if (elementsNumber > 0) {
                            msg.what = ELEMENTFETCHSUCCESS;

                        } else {
                            msg.what = ELEMENTFETCHFAIL;
                            elementSearchSucceed = false;
                        }

                        handler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void onElementSearchFailed(String errorMsg) {
                // A failure callback from a search that is still current marks failure and lets
                // handler show the "no result" row.
                if (elementFetchResultIsNotDiscard) {
                    elementSearchSucceed = false;
                    Message msg = new Message();
                    msg.what = ELEMENTFETCHFAIL;
                    handler.sendMessage(msg);
                }
            }
        };

        searchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting cancels any queued search and applies the current selection
                        // at once; returning false leaves the SearchView's default submit handling
                        // in place.
                        removeRunable();
                        doManipulation(-1);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        // if attribute searching, do search based on the
                        // textInput
                        if (isSearchOnServer()) {
                            // set focusable so that the hint goes into effect
                            searchView.setFocusableInTouchMode(true);
                            // Only server search reacts to typing here; for client search this
                            // listener does nothing.
                            currentQuery = newText;
                            doQuerySearch(newText);
                            // Empty text schedules no search, so the loading state is ended
                            // directly.
                            if (newText.equals("")) {
                                onDataEndFetching(true);
                            }
                        }
                        return false;
                    }
                });
    }

    // End of OnQueryText
    private void changeQueryText() {
        // Writes a summary of the selection into the query field without submitting it. With a
        // multiple selector: one selection shows its name, more show the SELECTED_NUMBER count,
        // and none leaves the text empty. A single selector shows the first name, so
        // currentSelections must hold at least one name by then.
        ArrayList<String> currentSelections = this.currentSelections;
        String hint = "";

        // set hint to indicate how many items are selected when
        // isMultipleSelector is true
        if (selectorViewer.selectorDef.isMultipleSelectable()) {
            int currentSelectedNumber = mCurrentSelectionNumber;

            if (currentSelectedNumber == 1) {
                // if there is only one item selected, display the name of the
                // only selected item
                hint = currentSelections.get(0);
            } else if (currentSelectedNumber > 1) {
                hint = String.format(
                        getActivity().getString(R.string.SELECTED_NUMBER),
                        mCurrentSelectionNumber);
            }

        } else {

            hint = currentSelections.get(0);
        }

        // show the selection in the query text without submitting it
        searchView.setQuery(hint, false);

        searchView.requestFocus();
    }

    /**
     * Compares the current names with the names the selector viewer last applied.
     */
    public boolean selectionChanged() {
        String[] currentSelectionList = new String[currentSelections.size()];
        currentSelectionList = currentSelections.toArray(currentSelectionList);
        return selectionChanged(currentSelectionList, selectorViewer.getLastSelections());
    }

    /**
     * Order-insensitive comparison of two name arrays. Both null gives false; exactly one null
     * gives true; different lengths give true; both empty give false; otherwise sorted copies are
     * compared. Example: ["B", "A"] against ["A", "B"] is unchanged, while ["A", "A"] against
     * ["A", "B"] is changed.
     */
    protected boolean selectionChanged(String[] currentSelections, String[] lastSelections) {
        if (currentSelections == null || lastSelections == null) {
            return (currentSelections != null || lastSelections != null);
        }

        final int lastSelectionCount = lastSelections.length;
        final int currentSelectionCount = currentSelections.length;
        if (currentSelectionCount != lastSelectionCount) {
            return true;
        }

        if (currentSelectionCount == 0) {
            return false;
        }

        ArrayList<String> lastSelectionsList = new ArrayList<String>();
        for (int i = 0; i < lastSelectionCount; i++) {
            lastSelectionsList.add(lastSelections[i]);
        }

        ArrayList<String> currentSelectionsList = new ArrayList<String>();
        for (int i = 0; i < currentSelectionCount; i++) {
            currentSelectionsList.add(currentSelections[i]);
        }
        Collections.sort(currentSelectionsList);
        Collections.sort(lastSelectionsList);
        return !(currentSelectionsList.equals(lastSelectionsList));
    }

    /*
     * Send current selections and Ids to the selector as a manipulation
	 * if they have changed.
	 */
    private void doManipulation(int position) {
        // Nothing is sent when the names match the last applied selection.
        if (!selectionChanged()) return;

        StringBuffer currentSelectionInfo = new StringBuffer();
        ArrayList<String> ids = currentSelectionIds;
        ArrayList<String> names = currentSelections;

        if (ids != null && ids.size() > 0) {

            for (int i = 0; i < ids.size(); i++) {
                currentSelectionInfo.append(ids.get(i));
                // the name is appended too if search is done on the server
                if (isSearchOnServer()) {
                    currentSelectionInfo.append("\u001f");
                    currentSelectionInfo.append(names.get(i));
                }

                if (i < (ids.size() - 1)) {
                    currentSelectionInfo.append("\u001e");
                }
            }
        } else {
            // nothing selected: select all
            currentSelectionInfo.append("u;");
            currentSelectionInfo.append("\u001f");
            currentSelectionInfo.append("(All)");
        }

        // The manipulation is executed by the selector viewer controller's Commander.
        SelectorSelectionManipulation manipulation = new SelectorSelectionManipulation(
                selectorViewer.selector, currentSelectionInfo.toString(), null,
                selectorViewer.selectorViewerController, null);
        Commander commander = selectorViewer.selectorViewerController
                .getCommander();
        commander.execute(manipulation);
    }

    /**
     * Hides the soft keyboard attached to the query field's window.
     */
    private void closeSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getQueryTextView()
                .getWindowToken(), 0);
    }

    public void setIsMultiple(boolean isMultiple) {
        isMultipleSelector = isMultiple;
    }

    public void setOnSearchFragmentOpenOrDismissListener(
            SearchFragmentOpenOrDismissListener listener) {
        mSearchFragmentOpenOrDismissListener = listener;
    }

    public void setDoneSelectIsPressedListener(DoneSelectIsPressed listener) {
        mDoneSelectIsPressed = listener;
    }

    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sends the search view's history to the listener so it can be restored later, and clears
     * stringToId so the next opening rebuilds it from the selections.
     */
    private void onDismissInternal() {
        if (mSearchFragmentOpenOrDismissListener != null) {
            String[] queries = searchView.getHistorySearchQuery().toArray(
                    new String[0]);
            mSearchFragmentOpenOrDismissListener
                    .onSearchFragmentIsDismiss(queries);
        }
        // Clear the stringToID map
        if (stringToId != null) {
            stringToId.clear();
        }
        closeSoftKeyBoard();
    }

    /**
     * Called from onResume, so the listener hears about each resume, not only the first opening.
     */
    private void onCreateInternal() {
        if (mSearchFragmentOpenOrDismissListener != null) {
            mSearchFragmentOpenOrDismissListener.onSearchFragmentIsOpened();
        }
    }

    /*
     * Shows the given history queries in the suggestion list.
	 */
    public void updateListView(String[] historyQuery) {
        // Replaces the suggestion list's data with the given history queries and redraws it.
        mAdapter.setData(historyQuery);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reports the history and hides the keyboard, cancels any queued search so no result arrives
     * after dismissal, and marks the viewer as dismissed.
     */
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismissInternal();
        clearRunable();
        // Reset the dismiss status to Dismiss
        getSelectorViewer().setDialogDismissLastTimeFlag(true);
    }

    /*
	 * When searching on the server in auto search mode, load the page
	 * (25 rows) containing the given position.
	 */
    private void incrementalFetch(int position) {
        // Only server search in auto-search mode loads pages; ElementAdapter.getItem calls this
        // when a row's page is not loaded yet. On phones the action bar is hidden first.
        if (isSearchOnServer()
                && searchView.getListShowMode() == listShowMode.AUTO_SEARCH) {
            boolean isTablet = MstrApplication.getInstance().isTablet();
            if (!isTablet)
                getActivity().getActionBar().hide();
            loadPage(position);
        }
    }

    /*
	 * set the parts of the option matching the input as bold
	 */
    private void updateTextBoldness(TextView textView, String option) {

        // Bolds each case-insensitive match of the current input inside the option. Example:
        // option "Banana" with input "an" matches at 1 and 3, so "B", "an", "an", "a" are drawn
        // with both "an" parts bold.
        SpannableStringBuilder boldText = new SpannableStringBuilder(option);
        listShowMode mode = searchView.getListShowMode();

        // set the string as bold if it is not from history list
        if (mode != listShowMode.HISTORY_QUERYS
                && mode != listShowMode.HISTORY_QUERYS) {
            // if there is no input text, just do nothing
            String currentInput = searchView.getCurrentInputText();
            if (currentInput != null && !currentInput.equals("")) {
                String optionInLowerCase = option.toLowerCase();
                String currentInputInLowerCase = currentInput.toLowerCase();
                int beginIndex = 0;
                int matchIndex = optionInLowerCase.indexOf(
                        currentInputInLowerCase, beginIndex);
                while (matchIndex != -1) { /* indexOf() returns -1 if not match */
                    StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
                    boldText.setSpan(bss, matchIndex, matchIndex
                            + currentInput.length(),
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    // Searching resumes after the previous match, so matches never overlap: "aaa"
                    // with input "aa" bolds only the first two letters.
                    beginIndex = matchIndex + currentInput.length();
                    matchIndex = optionInLowerCase.indexOf(
                            currentInputInLowerCase, beginIndex);
                }
            }
        }

        textView.setText(boldText);
    }

    /**
     * Draws one row: text color and check state follow isSelected, the icon area is hidden for
     * rows without a name, and the check box appears only in auto-search and selected-items modes.
     */
    private void updateElementView(View view, String name, boolean isSelected) {
        int color;

        // set the text color based on the selection state
        if (isSelected) {
            color = Color.rgb(0x2b, 0xac, 0xfe);
        } else {
            color = Color.rgb(0x33, 0x33, 0x33);
        }

        // set additional configurations
        CheckedTextView elementName = (CheckedTextView) view.findViewById(R.id.dynamic_element_name);
        updateTextBoldness(elementName, name);
        elementName.setTextColor(color);
        elementName.setChecked(isSelected);

        listShowMode mode = searchView.getListShowMode();

        ImageView checkboxImage = (ImageView) view.findViewById(R.id.selected_check_box);
        // Show check box if the mode is auto search or showing current selection
        FrameLayout layout = (FrameLayout) view.findViewById(R.id.icon_layout);
        // An unnamed row, such as one whose page is still loading, keeps its space but shows no
        // icon.
        if (name != null && !name.equals("")) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.INVISIBLE);
        }

        if (mode == listShowMode.AUTO_SEARCH
                || mode == listShowMode.SELECTED_ITEMS) {
            checkboxImage.setVisibility(View.VISIBLE);
            checkboxImage.setSelected(isSelected);
        } else {
            checkboxImage.setVisibility(View.INVISIBLE);
        }
    }

    public CustSearchView getSearchViewInFragment() {
        return searchView;
    }

    /**
     * Must run before onCreateView, which passes isMultipleSelector to the search view and whose
     * methods read selectorViewer.
     */
    public void setSelectorViewer(SearchBoxSelectorViewer selectorViewer) {
        this.selectorViewer = selectorViewer;
        isMultipleSelector = this.selectorViewer.selectorDef
                .isMultipleSelectable();
    }

    public SearchBoxSelectorViewer getSelectorViewer() {
        return selectorViewer;
    }

    public String[] getOptionsInClientSearch() {
        // Client-search data is offered only when search is not on the server; otherwise null is
        // returned.
        return (selectorViewer != null && !isSearchOnServer()) ? selectorViewer
                .getOptions() : null;
    }

    public ArrayList<Element> getElmentsInClientSearch() {
        return (selectorViewer != null && !isSearchOnServer()) ? (ArrayList<Element>)
                selectorViewer.selector.getElements()
                : null;
    }

    public Commander.DisableUserActionDelegate getDisableUserActionDelegate() {
        return mDisableUserActionDelegate;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The delegate is kept only when the host activity implements
        // Commander.DisableUserActionDelegate; any other host leaves it null.
        if (activity != null
                && activity instanceof Commander.DisableUserActionDelegate) {
            mDisableUserActionDelegate = (Commander.DisableUserActionDelegate) activity;

        } else {
            mDisableUserActionDelegate = null;
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);  // disable cancel search box selector when touching outside
        }
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // declare the view that will be return eventually
        boolean isTablet = MstrApplication.getInstance().isTablet();

        // Builds the layout in an order that matters: searchView is looked up first, init() then
        // registers listeners on it, the two lists get adapters that share one click listener, and
        // phone layouts get extra spacing before the controller is ensured.
        SearchFragmentContentLinearLayout view = (SearchFragmentContentLinearLayout) inflater
                .inflate(R.layout.search_box_selector_fragment, container, false);
        view.setContainerFragment(this);
        searchView = (CustSearchView) view
                .findViewById(R.id.searchBoxFragmentSearchContent);
        searchView.setPadding(0, 0, 0, 0);
        // if tablet, remove the background of the searchView
        if (isTablet) {
            searchView.setBackground(null);
        }
        searchView.findViewById(R.id.search_content_box).requestFocus();
        searchView.setIsMultiple(isMultipleSelector);
        // searchView, assigned above, must exist before init() below registers its query listener
        // on it.
        listLayout = (LinearLayout) view
                .findViewById(R.id.searh_fragment_list_layout);
        // initialize view which is hidden in Phone-Layout, but shown in TabletLayout
        emptyViewAboveInputArea = view.findViewById(R.id.search_box_padding_above_input_text);

        // init listener for the search view
        init();

        // init the list view
        // showData is only used to
        // initialize the BaseElementAdapter
        selectedSuggestionList = (ListView) view
                .findViewById(R.id.used_for_selected_items);
        // Both adapters start from showData; the shared click listener tells the lists apart by
        // the current list mode.
        mSelectedAdapter = new ElementAdapter(
                R.layout.search_box_popup_list_item, showData);
        selectedSuggestionList.setAdapter(mSelectedAdapter);
        selectedSuggestionList
                .setOnItemClickListener(mOnSuggestionItemClickListener);
        selectedSuggestionList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        loaderView = (ProgressBar) view
                .findViewById(R.id.searchBoxFragmentLoaderView);
        // Tints the spinner with the accent color resource.
        loaderView
                .getIndeterminateDrawable()
                .setColorFilter(
                        getResources()
                                .getColor(
                                        R.color.search_loading_progress_bar_accent_color),
                        PorterDuff.Mode.SRC_ATOP);
        noResultView = (TextView) view
                .findViewById(R.id.searchBoxFragmentNoResultView);
        suggestionList = (ListView) view
                .findViewById(R.id.searchBoxFragmentListView);
        // On phones, any scroll hides the action bar if it is showing, giving the list more room.
        suggestionList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // *1
                if (getActivity().getActionBar().isShowing()) {
                    boolean isTablet = MstrApplication.getInstance()
                            .isTablet();
                    if (!isTablet)
                        getActivity().getActionBar().hide();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (getActivity().getActionBar().isShowing()) {
                    boolean isTablet = MstrApplication.getInstance()
                            .isTablet();
                    if (!isTablet)
                        getActivity().getActionBar().hide();
                }
            }
        });
        suggestionList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        mAdapter = new ElementAdapter(R.layout.search_box_popup_list_item,
                showData);
        suggestionList.setAdapter(mAdapter);
        suggestionList
                .setOnItemClickListener(mOnSuggestionItemClickListener);

        // change the view based the layout size
        if (!isTablet) {
            // remove the padding view to save space
            emptyViewAboveInputArea.setVisibility(View.GONE);
            // if it is phone, needs more space between inputView and suggestionList
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loaderView
                    .getLayoutParams();
            // On phones the loader, the "no result" text and both lists are pushed down by the
            // same dimension so they clear the input.
            params.topMargin = (int) getResources()
                    .getDimension(
                            R.dimen.search_box_selector_search_fragment_distance_between_input_and_suggestionList_in_phone);
            loaderView.setLayoutParams(params);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) noResultView
                    .getLayoutParams();
            params1.topMargin = (int) getResources()
                    .getDimension(
                            R.dimen.search_box_selector_search_fragment_distance_between_input_and_suggestionList_in_phone);
            noResultView.setLayoutParams(params1);
            int topPadding = (int) getResources()
                    .getDimension(
                            R.dimen.search_box_selector_search_fragment_distance_between_input_and_suggestionList_in_phone);
            suggestionList.setPadding(suggestionList.getPaddingLeft(),
                    topPadding, suggestionList.getPaddingRight(),
                    suggestionList.getPaddingBottom());
            selectedSuggestionList.setPadding(
                    selectedSuggestionList.getPaddingLeft(), topPadding,
                    selectedSuggestionList.getPaddingRight(),
                    selectedSuggestionList.getPaddingBottom());
        }

        // Remove the title bar of the dialog
        Dialog dialog = getDialog();
        // The title feature is requested before the view is returned.
        if (dialog != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Ensures a controller exists before the first search, because ElementAdapter and
        // onDataEndFetching read it.
        if (getCurrentSearchController() == null) {
            ElementSearchController searchController = new ElementSearchController(
                    25,
                    20);
            setCurrentSearchController(searchController);
        }
        return view;
    }

    /**
     * Hides the lists and shows the spinner until onDataEndFetching runs.
     */
    public void onDataBeginFetching() {
        listLayout.setVisibility(View.INVISIBLE);
        loaderView.setVisibility(View.VISIBLE);
    }

    /**
     * Whatever the outcome, the list container ends visible and the spinner is removed.
     */
    public void onDataEndFetching(boolean sucess) {
        if ((sucess && ((isSearchOnServer() && (currentSearchController
                .getTotalSize() > 0 || !getSelectorViewer()
                .getManipulationFromDialogFlag())) || !isSearchOnServer()))) {
            listLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.VISIBLE);
        }

        loaderView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Calculate and set the searchView dimensions in tablet. Do nothing in
     * phone layout
     */
    private void resizeDialog() {
        // On tablets sizes the dialog to the screen minus the orientation's padding dimensions.
        // Example: a 1280-pixel-wide landscape screen with 100-pixel left and right paddings gives
        // a width of 1080. Other orientation values leave the size unchanged; phones are not
        // touched.
        boolean isTablet = MstrApplication.getInstance().isTablet();
        if (isTablet) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                int orientation = getResources().getConfiguration().orientation;
                if (!(orientation == Configuration.ORIENTATION_LANDSCAPE
                        || orientation == Configuration.ORIENTATION_PORTRAIT)) {
                    return;
                }

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int deviceWidth = displayMetrics.widthPixels;
                int deviceHeight = displayMetrics.heightPixels;

                int paddinghorizontal = 0;
                int paddingVertical = 0;
                // Leave a padding around the dialog, subtracting the padding
                // dimensions of portrait or landscape mode.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    paddinghorizontal = (int) (getResources()
                            .getDimension(
                                    R.dimen.search_box_selector_dialog_padding_left_land)
                            + getResources()
                            .getDimension(
                                    R.dimen.search_box_selector_dialog_padding_right_land));
                    paddingVertical = (int) (getResources()
                            .getDimension(
                                    R.dimen.search_box_selector_dialog_padding_top_land)
                            + getResources()
                            .getDimension(
                                    R.dimen.search_box_selector_dialog_padding_bottom_land));

                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    paddinghorizontal = (int) (getResources()
                            .getDimension(
                                    R.dimen.search_box_selector_dialog_padding_left_port)
                            + getResources()
                            .getDimension(
                                    R.dimen.search_box_selector_dialog_padding_right_port));
                    paddingVertical = (int) (getResources()
                            .getDimension(
                                    R.dimen.search_box_selector_dialog_padding_top_port)
                            + getResources()
                            .getDimension(
                                    R.dimen.search_box_selector_dialog_padding_bottom_port));
                }
                int width = deviceWidth - paddinghorizontal;
                int height = deviceHeight - paddingVertical;
                dialog.getWindow().setLayout(width, height);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-sizing on each configuration change keeps the padding right after rotation.
        resizeDialog();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On phones the action bar is hidden and the document container margin updated; this cast
        // requires the host to be a DocumentViewerActivity.
        boolean isTablet = MstrApplication.getInstance().isTablet();
        if (!isTablet) {
            getActivity().getActionBar().hide();
            ((DocumentViewerActivity) getActivity())
                    .updateDocumentContainerTopMargin(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Records that the dialog went to the background, so onResume can tell a return from a
        // fresh show.
        putToBackground = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        putToBackground = false;
    }

    public void onResume() {
        super.onResume();
        String hint;
        onCreateInternal();
        searchView.getQueryTextView().requestFocus();
        boolean isTablet = MstrApplication.getInstance().isTablet();
        // On a fresh show in selected-items mode, phones hide the selected list until the enter
        // animation ends (see onCreateAnimator); tablets show it at once in place of the
        // suggestion list.
        if (searchView.getListShowMode() == listShowMode.SELECTED_ITEMS && !putToBackground) {
            if (!isTablet) {
                selectedSuggestionList.setVisibility(View.INVISIBLE);
            } else {
                suggestionList.setVisibility(View.GONE);
                selectedSuggestionList.setVisibility(View.VISIBLE);
            }
        }

        if (searchView.getListShowMode() != listShowMode.SELECTED_ITEMS) {
            // show the soft input with a delay
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is requested 100 ms later, after the field can take focus.
            searchView.getQueryTextView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.getQueryTextView().requestFocus();
                    imm.showSoftInput(searchView.getQueryTextView(), 0);
                }
            }, 100);
        }

        // The generic SEARCH hint is set only when the field is empty and the mode is not selected
        // items, which keeps its count hint.
        String currentInput = searchView.getQueryTextView().getText()
                .toString();
        // if there is input text, do not set the search hint
        if (currentInput != null && !currentInput.equals("")) {
        } else if (searchView.getListShowMode() != listShowMode.SELECTED_ITEMS) {
            hint = getActivity().getString(R.string.SEARCH);
            searchView.setHint(hint);
        }

        resizeDialog();

        if (isTablet) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.WHITE));
            }
        } else {
            // *1 This is a duplicate call with the one in function "onScrollListener"
            // But the call in "onScrollListener" is NOT triggered every time
            getActivity().getActionBar().hide();
            ((DocumentViewerActivity) getActivity())
                    .updateDocumentContainerTopMargin(false);
        }
        // Cleared at the end so the next stop-and-resume cycle is detected again.
        putToBackground = false;
    }

    /**
     * Applies new list data and slides between the two lists. With dataChanged true, the data goes
     * to the adapter of the current mode, and entering selected-items mode rebuilds stringToId
     * first; with false, the adapter is only redrawn.
     */
    public void dataChanged(String[] newData, boolean dataChanged) {
        // if dataChanged is true, the new list is
        // either history, selected or auto search.
        if (dataChanged) {
            if (searchView.getListShowMode() == listShowMode.SELECTED_ITEMS) {
                if (stringToId == null) {
                    stringToId = new HashMap<String, String>();
                }
                stringToId.clear();
                if (currentSelections != null) {
                    // Pairs names and IDs by index, so both lists must have the same length here.
                    for (int i = 0; i < currentSelections.size(); i++) {
                        stringToId.put(currentSelections.get(i),
                                currentSelectionIds.get(i));
                    }
                }

                mSelectedAdapter.setData(newData);
                mSelectedAdapter.notifyDataSetChanged();
            } else {
                mAdapter.setData(newData);
                mAdapter.notifyDataSetChanged();
            }
        }

        if (searchView.getListShowMode() != listShowMode.SELECTED_ITEMS) {
            // slide the selected item list out when leaving the selected mode
            switchMode fromMode = searchView
                    .getSwitchMode();

            // Leaving the selected mode slides the selected list out to the right and shows the
            // suggestion list.
            if (fromMode == switchMode.FROM_SELECTED_MODE) {
                slideToRight(selectedSuggestionList);
            }

            // only update the data if the change is local
            if (!dataChanged) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // slide the selected item list in when entering the selected mode
            switchMode fromMode = searchView
                    .getSwitchMode();

            // Entering the selected mode from auto search or history slides the selected list in
            // from the right.
            if (fromMode == switchMode.FROM_AUTO_SEACH_MODE
                    || fromMode == switchMode.FROM_HISTORY_MODE) {
                slideToLeft(selectedSuggestionList);
            }

            // only update the data if the change is local
            if (!dataChanged) {
                mSelectedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Tablets close the dialog through DialogFragment.dismiss.
     */
    private void dismissDialogInTablet() {
        dismiss();
    }

    /**
     * Phones remove the fragment with a transaction that plays the slide-out animator, then hide
     * the keyboard.
     */
    private void dismissDialogInPhone() {
        FragmentTransaction ft = getActivity().getFragmentManager()
                .beginTransaction();
        selectorViewer.selectorViewerController
                .getCommander().getDocumentViewerActivity()
                .getCurrentFragment();
        // The slide-out animator is set for both the exit and pop-exit slots.
        ft.setCustomAnimations(0, R.animator.search_box_slider_out,
                0, R.animator.search_box_slider_out);
        ft.remove(this);
        ft.commit();
        closeSoftKeyBoard();
    }

    public void dismissDialog() {
        boolean isTablet = MstrApplication.getInstance().isTablet();
        if (isTablet) {
            dismissDialogInTablet();
        } else {
            dismissDialogInPhone();
        }
    }

    public LinkedList<String> getHistoryQuery() {
        return historySearchQuery;
    }

    public ArrayList<String> getCurrentSelections() {
        return currentSelections;
    }

    public ArrayList<String> getCurrentSelectionIds() {
        return currentSelectionIds;
    }

    /**
     * Replaces the history with the given queries in order; null or empty input leaves it empty.
     */
    public void initHistoryQuery(String[] historyQuery) {
        if (historySearchQuery == null) {
            historySearchQuery = new LinkedList<String>();
        }
        historySearchQuery.clear();

        // update historySearchQuery
        if (historyQuery != null && historyQuery.length > 0) {
            for (int i = 0; i < historyQuery.length; i++) {
                historySearchQuery.add(historyQuery[i]);
            }
        }
    }

    /**
     * Replaces the selected names and updates the count; the IDs come separately through
     * initSelectionIds and must match index by index.
     */
    public void initSelectedSelections(String[] selections) {
        if (currentSelections == null) {
            currentSelections = new ArrayList<String>();
        }
        currentSelections.clear();

        // update selected items list
        if (selections != null && selections.length > 0) {
            for (int i = 0; i < selections.length; i++) {
                currentSelections.add(selections[i]);
            }
        }

        updateCurrentNumber();
    }

    public void initHistoryQueryAndSelectedSelections(String[] historyQuery,
                                                      String[] selections) {
        initHistoryQuery(historyQuery);
        initSelectedSelections(selections);
    }

    /**
     * Gathers the data for the mode and passes it to dataChanged. Client auto search lists the
     * suggestion element names; selected items lists currentSelections; history is used only if
     * enableShowHistoryQuery is true; anything else gets an empty array.
     */
    public void notifyListDataChange(listShowMode mode, boolean dataChanged) {
        String[] data = new String[0];

        if (dataChanged) {
            if (mode == listShowMode.AUTO_SEARCH && !isSearchOnServer()) {

                // Without client suggestions, the "no result" row is shown and loading is ended
                // here, so dataChanged is skipped.
                if (suggestionElements == null || suggestionElements.length < 1) {
                    elementSearchSucceed = false;
                    String noResult = getActivity().getString(R.string.NO_RESULT);
                    mAdapter.setData(new String[]{noResult});
                    mAdapter.notifyDataSetChanged();
                    onDataEndFetching(false);
                    return;
                } else {
                    elementSearchSucceed = true;
                    data = new String[suggestionElements.length];
                    for (int i = 0; i < suggestionElements.length; i++) {
                        data[i] = suggestionElements[i].getName();
                    }
                }
            } else if (mode == listShowMode.SELECTED_ITEMS) {
                data = currentSelections.toArray(new String[0]);
            } else if (mode == listShowMode.HISTORY_QUERYS
                    && enableShowHistoryQuery) {
                data = historySearchQuery.toArray(new String[0]);
            }
        }
        dataChanged(data, dataChanged);
    }

    /**
     * Replaces the selected IDs; null leaves the list empty.
     */
    public void initSelectionIds(String[] selectionsIds) {
        if (currentSelectionIds == null) {
            currentSelectionIds = new ArrayList<String>();
        }
        currentSelectionIds.clear();

        // update selected items IDs list
        if (selectionsIds != null) {
            for (int i = 0; i < selectionsIds.length; i++) {
                currentSelectionIds.add(selectionsIds[i]);
            }
        }
    }

    // get one element from currentSearchController given the location
    // if there is error, return null.
    protected Element getElementFromSearchController(int position) {
        // Uses 25 rows per page, the same size loadPage divides by.
        return getElementFromSearchController(
                position, 25);
    }

    protected Element getElementFromSearchController(int position,
                                                     int pageSize) {
        if (pageSize <= 0) {
            return null;
        }
        // Example: position 60 with 25 rows per page reads page 2 at offset 10. Returns null when
        // that page is not loaded or is shorter than the offset; a non-positive page size also
        // returns null.
        int pageNumber = position / pageSize;
        List<Element> elements = currentSearchController
                .getElementsByPage(pageNumber);

        if (elements != null) {
            int locationInPage = position % pageSize;
            if (locationInPage < elements.size()) {
                return elements
                        .get(locationInPage);
            }
        }
        return null;
    }

    // Get the list item name based on the location.
    private String getItemFromElementSearchController(int position) {
        // An element not loaded yet becomes the empty name, which getItem treats as a trigger to
        // load the page.
        String name = "";
        Element e = getElementFromSearchController(position);
        name = e == null ? "" : e.getName();
        return name;
    }

    /**
     * Returns null when the element's page is not loaded.
     */
    private String getElementIDByNameWhenSearchOnServer(int position) {
        Element e = getElementFromSearchController(position);
        return e == null ? null : e.getElementID();
    }

    /**
     * Passes array copies of the names and IDs to the listener, if any, and flags that the
     * manipulation comes from the dialog.
     */
    public void sendDataBackToSelectorView() {
        if (mDoneSelectIsPressed != null) {
            String[] currentSelectionsList = currentSelections
                    .toArray(new String[0]);
            String[] currentSelectionIdsList = currentSelectionIds
                    .toArray(new String[0]);
            mDoneSelectIsPressed.onDoneSelectIsPresssed(currentSelectionsList,
                    currentSelectionIdsList);
        }
        // mark that the manipulation comes from the dialog
        getSelectorViewer().setManipulationFromDialogFlag(true);
    }

    // Add item into history query
    public void addHistorySearchQuery(String item) {
        addHistorySearchQueryInternal(item, historySearchQuery);
    }

    /**
     * Keeps the history unique and capped: an existing query moves to the end; a new query is
     * appended, and when HISTORY_SEARCH_ITEM_NUMBER (15) entries are already held, the oldest at
     * index 0 is dropped first.
     */
    public void addHistorySearchQueryInternal(String item,
                                              java.util.LinkedList<String> list) {
        if (list == null)
            list = new LinkedList<String>();
        if (list.contains(item)) {
            list.remove(item);
            list.add(item);
        } else {
            if (list.size() < HISTORY_SEARCH_ITEM_NUMBER) {
                list.add(item);
            } else {
                // this delete the oldest history search
                list.remove(0);
                list.add(item);
            }
        }
    }

    /**
     * Selection is decided by name: the row's text, read from the adapter of the current mode, is
     * looked up in currentSelections. Unnamed rows and empty selections give false.
     */
    public boolean itemIsSelected(int index) {
        boolean selected = false;
        String item;

        if (searchView.getListShowMode() != listShowMode.SELECTED_ITEMS) {
            item = mAdapter.getItem(index);
        } else {
            item = mSelectedAdapter.getItem(index);
        }

        if (item != null && !item.equals("") && currentSelections != null && currentSelections.size() > 0) {
            if (currentSelections.contains(item)) {
                selected = true;
            }
        }

        return selected;
    }

    /**
     * Only single selectors finish on a click: the query text shows the choice, the manipulation
     * is sent if the selection changed, and the dialog closes.
     */
    private void processClickOrKeyPress(int position) {
        // for single selector, apply the selection and dismiss the dialog
        if (!selectorViewer.selectorDef.isMultipleSelectable()) {
            changeQueryText();
            doManipulation(position);
            dismissDialog();
        }
    }

    public void updateCurrentSelections() {
        updateCurrentNumber();
    }

    /**
     * Keeps mCurrentSelectionNumber equal to currentSelections' size, or 0 while the list is null.
     */
    public void updateCurrentNumber() {
        if (currentSelections != null) {
            mCurrentSelectionNumber = currentSelections.size();
        } else {
            mCurrentSelectionNumber = 0;
        }
    }

    /**
     * Delegates to the selector viewer, so selectorViewer must be set before any caller runs.
     */
    public boolean isSearchOnServer() {
        return selectorViewer.isSearchOnServer();
    }

    // -------------------------------------Animation
    // FunctionStart----------------------------------------------------

    public void slideToRight(final View view) {
        // Acts only when the view is visible. The view is set to GONE right after the animation
        // starts while the suggestion list appears; input is disabled during the slide, and the
        // keyboard returns at its end.
        if (view.getVisibility() == View.VISIBLE) {
            TranslateAnimation animate = new TranslateAnimation(
                    0, view.getWidth(), 0, 0);
            animate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    searchView.getQueryTextView().setEnabled(false);
                    view.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setEnabled(true);
                    view.clearAnimation();
                    searchView.getQueryTextView().setEnabled(true);
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchView.getQueryTextView(), 0);
                }
            });

            animate.setDuration(getResources().getInteger(
                    R.integer.search_box_fragment_animation_time));
            animate.setFillAfter(true);
            view.startAnimation(animate);
            view.setVisibility(View.GONE);
            suggestionList.setVisibility(View.VISIBLE);
        }
    }

    public void slideToLeft(final View view) {
        // Acts only when the view is not visible: the view becomes visible, the suggestion list is
        // removed, and the view slides in from its width to 0.
        if (view.getVisibility() != View.VISIBLE) {
            TranslateAnimation animate = new TranslateAnimation(
                    view.getWidth(), 0, 0, 0);
            animate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    view.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setEnabled(true);
                    view.clearAnimation();
                }
            });
            view.setVisibility(View.VISIBLE);
            suggestionList.setVisibility(View.GONE);
            animate.setDuration(getResources().getInteger(
                    R.integer.search_box_fragment_animation_time));
            animate.setFillAfter(true);
            view.startAnimation(animate);
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Chooses the slide-in animator on entry and the slide-out animator on exit, and listens
        // for the end of either.
        Animator animator = AnimatorInflater.loadAnimator(getActivity(),
                enter ? R.animator.search_box_slider_in : R.animator.search_box_slider_out);
        // To know the exact animation finish time, we need listener.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Pairs with onResume, which keeps the selected list hidden on phones until this
                // enter animation ends.
                if (enter && searchView.getListShowMode() == listShowMode.SELECTED_ITEMS) {
                    selectedSuggestionList.setVisibility(View.VISIBLE);
                    suggestionList.setVisibility(View.GONE);
                }
                if (!enter) {
                    // After the exit animation, the action bar is shown again and the document
                    // margin is updated unless full-screen mode is on.
                    getActivity().getActionBar().show();
                    boolean flag = ((DocumentViewerActivity) getActivity()).isFullScreenMode();
                    ((DocumentViewerActivity) getActivity()).updateDocumentContainerTopMargin(!flag);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return animator;
    }

    // -------------------------------------Animation
    // FunctionEnd-----------------------------------------------------

    protected class ElementAdapter extends BaseElementAdapter {
        /**
         * Adapter shared by both lists; in server auto search it reads rows and the count from the
         * search controller instead of its own string data.
         */
        public ElementAdapter(int textViewResourceId, String[] objects) {
            super(SearchViewFragment.this.getActivity(), textViewResourceId, objects);
        }

        @Override
        public String getItem(int location) {
            String item = "";
            // if there is server search
            if (isSearchOnServer() && elementSearchSucceed) {
                if (searchView.getListShowMode() == listShowMode.AUTO_SEARCH) {
                    item = getItemFromElementSearchController(location);
                    // if current item returned by controller is empty, its
                    // page is not loaded yet, so fetch it
                    if (item == null || item.equals("")) {
                        // An empty name means the row's page is not loaded yet, so that page is
                        // requested.
                        incrementalFetch(location);
                    }
                } else {
                    item = super.getItem(location);
                }

            } else {
                item = super.getItem(location);
            }
            return item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Renders a row. In auto search after a failed search, a centered non-clickable text
            // row is returned; otherwise the list item layout is reused or inflated, resized on
            // tablets, and filled by updateElementView.
            boolean isTablet = MstrApplication.getInstance().isTablet();
            // hide the action bar on phone
            if (!isTablet && getActivity().getActionBar().isShowing())
                getActivity().getActionBar().hide();
            LinearLayout alertSelectorCell;
            View view = null;

            if (convertView == null) {
                convertView = (LinearLayout) getActivity()
                        .getLayoutInflater().inflate(
                                R.layout.search_box_popup_list_item,
                                parent, false);
            }

            // for auto search
            if (searchView.getListShowMode() == listShowMode.AUTO_SEARCH) {
                // if search has no result...
                if (!elementSearchSucceed) {
                    // The row shows the "no result" text that handler or notifyListDataChange
                    // placed in the data.
                    TextView textView = new TextView(getActivity());
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(getItem(position));
                    textView.setClickable(false);
                    textView.setFocusable(true);
                    view = textView;
                    return view;
                } else {
                    // if search has result, change the view based on
                    // the size
                    if (convertView instanceof LinearLayout)
                        alertSelectorCell = (LinearLayout) convertView;
                    else
                        alertSelectorCell = (LinearLayout) getActivity()
                                .getLayoutInflater().inflate(
                                        R.layout.search_box_popup_list_item,
                                        parent, false);

                    view = alertSelectorCell;
                    String option = getItem(position);
                    boolean isSelected = itemIsSelected(position);

                    // adjust the item height and spacing in tablet
                    if (isTablet) {
                        // On tablets the row height and the two left spacers use the tablet
                        // dimension resources.
                        ViewGroup.LayoutParams parms = alertSelectorCell
                                .getLayoutParams();
                        parms.height = (int) getResources()
                                .getDimension(
                                        R.dimen.search_box_selector_dialog_item_height);
                        alertSelectorCell.setLayoutParams(parms);
                        View leftSpace = alertSelectorCell
                                .findViewById(R.id.item_left_space);
                        parms = leftSpace.getLayoutParams();
                        parms.width = (int) getResources()
                                .getDimension(
                                        R.dimen.search_box_selector_leftpadding_of_autosearch_in_tablet);
                        leftSpace.setLayoutParams(parms);

                        View spaceBeforeCheckBoxOrHistoryIcon = alertSelectorCell
                                .findViewById(R.id.search_box_item_left_space_before_checkbox_or_history_icron);
                        parms = spaceBeforeCheckBoxOrHistoryIcon
                                .getLayoutParams();
                        parms.width = (int) getResources().getDimension(
                                R.dimen.search_box_selctor_leftpaading_of_lefticon_in_tablet);
                        spaceBeforeCheckBoxOrHistoryIcon.setLayoutParams(parms);
                    }

                    updateElementView(view, option, isSelected);
                }
            } else {
                // Outside auto search the same cell is built without the failure case.
                if (convertView instanceof LinearLayout)
                    alertSelectorCell = (LinearLayout) convertView;
                else
                    alertSelectorCell = (LinearLayout) getActivity()
                            .getLayoutInflater().inflate(
                                    R.layout.search_box_popup_list_item,
                                    parent, false);

                view = alertSelectorCell;
                String option = getItem(position);

                boolean isSelected = itemIsSelected(position);

                if (isTablet) {
                    ViewGroup.LayoutParams parms = alertSelectorCell.getLayoutParams();
                    parms.height = (int) getResources()
                            .getDimension(
                                    R.dimen.search_box_selector_dialog_item_height);
                    alertSelectorCell.setLayoutParams(parms);
                    View leftSpace = alertSelectorCell
                            .findViewById(R.id.item_left_space);
                    parms = leftSpace.getLayoutParams();
                    parms.width = (int) getResources()
                            .getDimension(
                                    R.dimen.search_box_selector_leftpadding_of_autosearch_in_tablet);
                    leftSpace.setLayoutParams(parms);

                    View spaceBeforeCheckBoxOrHistoryIcon = alertSelectorCell
                            .findViewById(R.id.search_box_item_left_space_before_checkbox_or_history_icron);
                    parms = spaceBeforeCheckBoxOrHistoryIcon
                            .getLayoutParams();
                    parms.width = (int) getResources()
                            .getDimension(
                                    R.dimen.search_box_selctor_leftpaading_of_lefticon_in_tablet);
                    spaceBeforeCheckBoxOrHistoryIcon.setLayoutParams(parms);
                }
                updateElementView(view, option, isSelected);
            }
            return view;
        }

        @Override
        public int getCount() {
            // Server auto search after success uses the controller's total size, so rows for
            // unloaded pages exist and load on demand; otherwise the plain data's size is used.
            int count = isSearchOnServer()
                    && searchView.getListShowMode() == listShowMode.AUTO_SEARCH
                    && elementSearchSucceed ? currentSearchController
                    .getTotalSize() : super.getCount();

            return count;
        }
    }

    // Used to send the history query on dismiss and to inform
    // that the search fragment is opened
    public interface SearchFragmentOpenOrDismissListener {
        /**
         * Receives the history on dismiss and an open notice on each resume.
         */
        public void onSearchFragmentIsDismiss(String[] historyQuery);

        public void onSearchFragmentIsOpened();
    }

    // Receives the selected names and IDs
    public interface DoneSelectIsPressed {
        /**
         * Receives array copies of the selected names and their IDs, in matching order.
         */
        public void onDoneSelectIsPresssed(String[] selectedNames,
                                           String[] selectedIds);
    }
}
