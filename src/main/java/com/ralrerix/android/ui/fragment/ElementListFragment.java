/*
 * Hosts an element-picking screen for a prompt: a two-page pager whose first page lists all
 * elements, with an optional search box, barcode scanner and location icon, and whose second page
 * lists the current selections. Row taps go through onItemClick, which checks the prompt's min and
 * max answer counts, passes the change to the selection listener and refreshes both adapters and
 * the pager. The pager's observer then relabels the tabs and locks swiping while nothing is
 * selected. Both list adapters share the ElementListController, which holds selections, search
 * state and the last query. The controller, criteria factories, address type and prompt are read
 * while the views are built, so they should be set before the view is created.
 */
package com.ralrerix.android.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.ModelFactory;
import com.ralrerix.android.model.prompt.ElementsPrompt;
import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.ui.activity.BarcodeCaptureActivity;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.PromptsActivity;
import com.ralrerix.android.ui.adapter.DynamicListChildAdapter;
import com.ralrerix.android.ui.controller.DynamicListChildDataController;
import com.ralrerix.android.ui.controller.ElementListController;
import com.ralrerix.android.ui.controller.ElementSearchController;
import com.ralrerix.android.ui.view.PromptSummaryHelper;
import com.ralrerix.android.ui.view.SlidingTabLayout;
import com.ralrerix.android.ui.view.SlidingTabStrip;
import com.ralrerix.android.ui.view.dynamiclist.SimpleGeoView;
import com.ralrerix.android.ui.view.dynamiclist.SimpleSearchView;
import com.ralrerix.android.ui.view.transaction.IResultHandleDelegate;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElementListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, ViewPager.OnPageChangeListener {

    // Elements List Loading UI
    private View loaderView;
    /**
     * Pager for the two pages; swiping is switched off through enableSwipe while the selection is
     * empty.
     */
    private SimpleViewPager viewPager;
    /**
     * Tab strip above the pager; updateTabItems rewrites its second tab's label after each pager
     * refresh.
     */
    private UniformItemTabLayout tabLayout;
    /**
     * Builds each page once and caches it; every notifyDataSetChanged on it also runs updatePages
     * through the observer registered in initTabFixViewPager.
     */
    private SegmentControlPagerAdapter pagerAdapter;

    /**
     * Position of the page listing all elements; getPageTitle, updateTabItems and onPageSelected
     * compare against it.
     */
    private static int ALL_PAGE_VIEW_INDEX = 0;
    /**
     * Position of the page listing selected elements; handleBarcodeResult jumps here once a
     * selection exists.
     */
    private static int SELECT_PAGE_VIEW_INDEX = 1;
    
    // Search View
    private LinearLayout searchBox, searchViewContainer;
    private ImageView barcodeScanner;
    private SimpleGeoView geoView;
    private View searchView;

    // Elements List
    private ListView allListView;
    /**
     * Adapter of the all-elements page. It is created only when the pager first builds that page,
     * so it stays null until then.
     */
    private DynamicListChildAdapter allAdapter;
    /**
     * Adapter of the selected page, created together with that page; onItemClick null-checks it.
     */
    private BaseAdapter selectAdapter;

    // Search Query Result
    private Handler mHandler = new Handler();
    /**
     * Debounced search task, posted on mHandler by onQueryTextChange and cancelled on each new
     * keystroke or submit.
     */
    private Runnable searchRunnable;

    // UI Properties
    private String actionBarTitle, originalActionBarTitle;
    /**
     * Kind of address the location icon resolves to; it is handed to the geo view in initGeoView.
     */
    private SimpleGeoView.BaseGeoCoderAsyncTask.EnumAddressType addressType;

    // Factories
    private ElementSearchController.CriteriaFactory elementSearchCriteriaFactory, geoElementSearchCriteriaFactory, barcodeElementSearchCriteriaFactory;

    /**
     * Prompt being answered. Its ElementsPrompt counts drive the min and max checks, and it is the
     * prompt reported to the validation listener.
     */
    private Prompt prompt;
    private Prompt.SinglePromptValidationListener promptValidationListener;
    private DynamicListChildDataController.OnSelectionChangeListener<Element> onElementSelectionListener;
    private IResultHandleDelegate resultHandleDelegate;
    private ElementListController elementListController;

    // Tooltip Hint
    private Toast errorToast;
    /**
     * Hint timer created on each resume; it sets itself to null after it fires once.
     */
    private PromptSummaryHelper.IdleTimer idleTimer;

    

    public String getActionBarTitle() {
        return actionBarTitle;
    }

    public void setActionBarTitle(String actionBarTitle) {
        this.actionBarTitle = actionBarTitle;
    }

    public ElementListController getElementListController() {
        return elementListController;
    }

    public void setElementListController(ElementListController elementListController) {
        this.elementListController = elementListController;
    }

    public ElementSearchController.CriteriaFactory getGeoElementSearchCriteriaFactory() {
        return geoElementSearchCriteriaFactory;
    }

    public void setGeoSearchCriteriaFactory(ElementSearchController.CriteriaFactory geoElementSearchCriteriaFactory) {
        this.geoElementSearchCriteriaFactory = geoElementSearchCriteriaFactory;
    }

    public ElementSearchController.CriteriaFactory getBarcodeElementSearchCriteriaFactory() {
        return barcodeElementSearchCriteriaFactory;
    }

    public void setBarcodeSearchCriteriaFactory(ElementSearchController.CriteriaFactory barcodeElementSearchCriteriaFactory) {
        this.barcodeElementSearchCriteriaFactory = barcodeElementSearchCriteriaFactory;
    }

    public ElementSearchController.CriteriaFactory getElementSearchCriteriaFactory() {
        return elementSearchCriteriaFactory;
    }

    public void setElementSearchCriteriaFactory(ElementSearchController.CriteriaFactory elementSearchCriteriaFactory) {
        this.elementSearchCriteriaFactory = elementSearchCriteriaFactory;
    }

    public DynamicListChildDataController.OnSelectionChangeListener<Element> getOnElementSelectionListener() {
        return onElementSelectionListener;
    }

    public void setOnElementSelectionListener(
            DynamicListChildDataController.OnSelectionChangeListener<Element> onElementSelectionListener) {
        this.onElementSelectionListener = onElementSelectionListener;
    }

    public IResultHandleDelegate getIResultHandleDelegate() {
        return this.resultHandleDelegate;
    }

    public void setIResultHandleDelegate(IResultHandleDelegate delegate) {
        this.resultHandleDelegate = delegate;
    }

    public void setAddressType(SimpleGeoView.BaseGeoCoderAsyncTask.EnumAddressType type) {
        this.addressType = type;
    }

    public SimpleGeoView.BaseGeoCoderAsyncTask.EnumAddressType getAddressType() {
        return addressType;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    /**
     * Records the host's current title and shows this fragment's title instead, but only for a
     * DocumentViewerActivity or PromptsActivity that is neither finishing nor being recreated.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Skipping a dying or recreating activity avoids overwriting its title; onDetach then
        // restores whatever originalActionBarTitle holds.
        if (isActiveActivity(activity)) {
            if (activity instanceof DocumentViewerActivity) {
                DocumentViewerActivity documentViewerActivity = (DocumentViewerActivity) activity;
                originalActionBarTitle = documentViewerActivity.getActionBarTitle();
                documentViewerActivity.setActionBarTitle(actionBarTitle);
                // Rebuilds the options menu so it matches the new title state.
                activity.invalidateOptionsMenu();
            } else if (activity instanceof PromptsActivity) {
                originalActionBarTitle = ((PromptsActivity) activity).getTitleBarTitle();
                ((PromptsActivity) activity).setTitleBarTitle(actionBarTitle);
            }
        }
    }

    @Override
    public void onResume() {
        // The idle timer is created here rather than in onCreateView, so every return to the
        // screen gets a fresh timer.
        super.onResume();

        // Ider Timer for tool tip hint
        initIderTimer();
    }

    @Override
    public void onPause() {
        // Stopping the timer on pause keeps the select-more hint from showing while the screen is
        // hidden.
        super.onPause();

        // Ider Timer for tool tip hint
        stopIdlerTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the location icon's update resources; the geo view may still be listening for
        // location otherwise.
        releaseResources();
    }

    /**
     * Puts back the title saved in onAttach, on phones only; on a tablet the title set on attach
     * is left in place.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (MstrApplication.getInstance() != null && !MstrApplication.getInstance().isTablet()) {
            Activity activity = getActivity();

            // Don't alter activity if it's dying.
            if (!isActiveActivity(activity))
                return;

            if (activity instanceof DocumentViewerActivity) {
                ((DocumentViewerActivity) activity).setActionBarTitle(originalActionBarTitle);
                activity.invalidateOptionsMenu();
            } else if (activity instanceof PromptsActivity) {
                ((PromptsActivity) activity).setTitleBarTitle(originalActionBarTitle);
            }
        }

        // Ensure search view has been unfocused.
        if (searchView != null) {
            // Dropping focus here keeps a focused search field from holding the soft keyboard
            // after the fragment is gone.
            searchView.clearFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the pager and tab strip; the pages themselves are built later, when the pager
        // instantiates them.
        View rootView = initTabFixViewPager(inflater, container);

        // Gives the controller the default criteria factory and a callback that redraws the
        // all-elements list when a search finishes.
        if (this.elementListController != null) {
            this.elementListController.setElementSearchCriteriaFactory(this.elementSearchCriteriaFactory);
            this.elementListController.setElementSearchCallback(new ElementSearchController.Callback() {
                @Override
                public void onElementSearchSucceeded(ElementSearchController searchController) {
                    // Reads allAdapter at callback time, by which point the all-elements page has
                    // normally been built.
                    allAdapter.notifyDataSetChanged();
                }

                @Override
                public void onElementSearchFailed(String errorMsg) {
                    // Search errors are shown only when the host activity implements
                    // PromptDelegate; otherwise they are dropped.
                    if (getActivity() instanceof PromptSummaryHelper.PromptDelegate) {
                        ((PromptSummaryHelper.PromptDelegate) getActivity()).onPromptElementSearchFailed(errorMsg);
                    }
                }
            });
        }
        
        // Hint tool tip message if no select or exceed min count
        boolean shown = PromptSummaryHelper.showExceedMinCountMessageOnTopIfNeed(prompt,
                getActivity(), viewPager, errorToast);
        // If the helper showed the min-count hint, the prompt is reported invalid at once, before
        // the user has made any selection.
        if (shown) {
            notifyPromptValidationListener(false);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by identity. The geo view and the search box both end in the same geo click;
        // which of them gets this listener is decided in initGeoView.
        if (this.barcodeScanner == v) {
            onBarcodeScannerClick();
        } else if (this.geoView == v) {
            onGeoViewClick();
        } else if (this.searchBox == v) {
            onSearchBoxClick();
        }
    }

    /**
     * Validates and applies a tap on a row in either list. The row's CheckedTextView state is read
     * as the state before the tap: unchecked means the tap adds an element, checked means it
     * removes one.
     */
    @Override
    @SuppressLint("NewApi")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both pages use this listener, so the element is taken from whichever adapter raised the
        // click.
        Element ele = (Element) parent.getItemAtPosition(position);

        CheckedTextView elementName = (CheckedTextView) view.findViewById(R.id.dynamic_element_name);
        // Rows without the name view are ignored, so only element rows take part in selection.
        if (elementName != null) {
            boolean exceedMax = false;
            int maxAnswerCount = getMaxAnswerCount();
            int minAnswerCount = getMinAnswerCount();
            int currentAnswerCount = getCurrentAnswerCount();

            if (!elementName.isChecked()) {
                // Single-answer prompts replace the old selection instead of refusing the tap, so
                // exceedMax stays false. For example, with max 1 and one element chosen, tapping
                // another clears the first and selects the new one.
                if (maxAnswerCount == 1) {
                    if (this.onElementSelectionListener != null) {
                        this.onElementSelectionListener.clearSelection();
                    }
                } else if (currentAnswerCount >= maxAnswerCount) {
                    exceedMax = true;
                } else {
                    exceedMax = false;
                }
                // Adding brings the count to current + 1, so the prompt turns valid once current
                // is at least min - 1. For example, with min 2 and one element chosen, the tap
                // gives 2 and reports valid.
                if (currentAnswerCount >= minAnswerCount - 1) {
                    notifyPromptValidationListener(true);
                }
            } else {
                // Removing leaves current - 1, which falls below min when current < min + 1. For
                // example, with min 2 and two chosen, the removal leaves 1 and reports invalid.
                if (currentAnswerCount < minAnswerCount + 1) {
                    notifyPromptValidationListener(false);
                }
            }
            
            if (!exceedMax) {
                if (this.onElementSelectionListener != null) {
                    // The third argument is the checked state read before this tap; the listener
                    // receives it as it stands.
                    this.onElementSelectionListener.onSelectionChanged(ele, position, elementName.isChecked());
                }
                if (this.searchView != null) {
                    this.searchView.clearFocus();
                }
                
                // Refreshing the pager runs updatePages, which updates the selected count in the
                // tab and locks or unlocks swiping.
                this.pagerAdapter.notifyDataSetChanged();
                this.allAdapter.notifyDataSetChanged();
                if (this.selectAdapter != null) {
                    this.selectAdapter.notifyDataSetChanged();
                }
            } else {
                PromptSummaryHelper.showExceedMaxCountMessageOnTop(getActivity(), viewPager, errorToast,
                        maxAnswerCount);
            }
            
            // To show Hint, if No items selected
            restartIdlerTimer();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A touch scroll of either list drops search focus so the soft keyboard gets out of the
        // way.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL && this.searchView != null) {
            this.searchView.clearFocus();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any state other than idle, meaning dragging or settling, drops search focus.
        if (state != ViewPager.SCROLL_STATE_IDLE && this.searchView != null) {
            this.searchView.clearFocus();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Returning to the all-elements page refocuses the search field when a search is required,
        // so the keyboard handler set in initEnabledSearchView can open the keyboard.
        if (position == ALL_PAGE_VIEW_INDEX && isSearchRequired() && isSearchViewEnabled() && this.searchView.isFocusable()) {
            // Posting defers the focus request until the view's queue runs, after the page change
            // has been handled.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.requestFocus();
                }
            });
        }
    }

    /**
     * Refreshes the lists and tabs after addBarcodeAnswer has changed the selections, moves to the
     * selected page when anything is chosen and reports validity. For example, with min 1 and max
     * 5, a count of 3 gives valid and 0 gives invalid.
     */
    public void handleBarcodeResult() {

        this.allAdapter.notifyDataSetChanged();
        this.selectAdapter.notifyDataSetChanged();
        
        // Triggers updatePages, which unlocks swiping before the pager is moved to the selected
        // page below.
        this.pagerAdapter.notifyDataSetChanged();
        
        if(!isEmptySelection()) {
            viewPager.setCurrentItem(SELECT_PAGE_VIEW_INDEX);
        }
        
        int currentAnswerCount = getCurrentAnswerCount();
        notifyPromptValidationListener(currentAnswerCount >= getMinAnswerCount() && currentAnswerCount <= getMaxAnswerCount());
    }

    /**
     * Parses scanned elements from a JSON array whose entries are JSON object strings and merges
     * them into the controller's selections. It changes the returned selection list directly and
     * does not refresh any view; handleBarcodeResult does that.
     */
    public void addBarcodeAnswer(ElementListController elementListController, String jsonArrayString,
            PromptSummaryHelper.PromptDelegate promptDelegate) {
        try {
            JSONArray elementsJSON = new JSONArray(jsonArrayString);
            ArrayList<Element> elements = new ArrayList<Element>();
            if (elementsJSON != null) {
                for (int i = 0; i < elementsJSON.length(); i++) {
                    String elementString = elementsJSON.getString(i);
                    // Entries the factory cannot turn into an Element come back null and are
                    // skipped.
                    Element ele = ModelFactory.getInstance().newElement(new JSONObject(elementString));
                    if (ele != null) {
                        elements.add(ele);
                    }
                }
            }

            List<Element> currentSelections = elementListController.getCurrentSelections();
            int maxAnswerCount = getMaxAnswerCount();

            // For single-answer prompts a scan replaces the old answer, but only when the scan
            // produced at least one element.
            if (elements.size() > 0 && maxAnswerCount == 1) {
                currentSelections.clear();
            }
            // Elements already selected are skipped without counting toward the limit. With max 3,
            // two selected and three new scans, the first is added (size 3), the second triggers
            // the max message and the loop stops, so the third is never looked at.
            for (Element element : elements) {
                if (!currentSelections.contains(element)) {
                    if (currentSelections.size() < maxAnswerCount) {
                        currentSelections.add(element);
                    } else {
                        PromptSummaryHelper.showExceedMaxCountMessageOnTop(getActivity(), viewPager, errorToast, maxAnswerCount);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed array or entry aborts the whole merge. Entries added before the failure
            // stay selected, and the parser message goes to the delegate.
            promptDelegate.onPromptElementSearchFailed(e.getMessage());
        }
    }

    /**
     * Also called from onDestroy; it is safe before the views exist because geoView starts null.
     */
    public void releaseResources() {
        if (geoView != null) {
            geoView.releaseLocationUpdateResources();
        }
    }

    public void setPromptValidationListener(Prompt.SinglePromptValidationListener listener) {
        this.promptValidationListener = listener;
    }

    /**
     * Without an ElementsPrompt there is no upper limit, so Integer.MAX_VALUE lets every count
     * checks pass.
     */
    public int getMaxAnswerCount() {
        int count = Integer.MAX_VALUE;
        if (this.prompt != null && this.prompt instanceof ElementsPrompt) {
            count = ((ElementsPrompt) prompt).getMaxAnswerCount();
        }
        return count;
    }

    /**
     * A required prompt needs at least one answer even if its own minimum is 0. For example, min 0
     * and required gives 1, while min 3 and required stays 3.
     */
    public int getMinAnswerCount() {
        int count = 0;
        if (this.prompt != null && this.prompt instanceof ElementsPrompt) {
            count = ((ElementsPrompt) prompt).getMinAnswerCount();
        }
        if (this.prompt != null && this.prompt.isRequired()) {
            count = Math.max(1, count);
        }
        return count;
    }

    /**
     * Prefers the controller's live selections; the prompt's stored answer is used only when no
     * controller is set.
     */
    private int getCurrentAnswerCount() {
        int count = 0;
        if (this.elementListController != null) {
            count = this.elementListController.getCurrentSelections().size();
        } else if (prompt != null && prompt instanceof ElementsPrompt) {
            count = ((ElementsPrompt) prompt).getAnswer().size();
        }
        return count;
    }

    private boolean isActiveActivity(Activity activity) {
        // A finishing activity or one being recreated for a configuration change is treated as
        // inactive so its title is not touched.
        return activity != null && !activity.isFinishing() && !activity.isChangingConfigurations();
    }

    private void notifyPromptValidationListener(boolean valid) {
        if (this.promptValidationListener != null) {
            this.promptValidationListener.onPromptValidated(prompt, valid);
        }
    }

    /**
     * The search box row is shown when text search or the location icon is enabled, even if text
     * search itself is off.
     */
    private boolean hasSearchView() {
        return elementListController != null && (elementListController.hasSearchBox() || elementListController.isGeoEnabled());
    }

    /**
     * Enabled means a real SearchView for typed text; when it is false, loadSearchView builds a
     * SimpleSearchView for location input instead.
     */
    private boolean isSearchViewEnabled() {
        return elementListController != null ? elementListController.hasSearchBox() : false;
    }

    /**
     * The barcode button needs the search box as well as barcode support.
     */
    private boolean hasBarcodeView() {
        return elementListController != null && elementListController.hasSearchBox() && elementListController.isBarcodeEnabled();
    }
    
    private boolean hasGeoView() {
        return elementListController != null && elementListController.isGeoEnabled();
    }

    private boolean isSearchRequired() {
        return elementListController != null ? elementListController.isSearchRequired() : false;
    }

    /**
     * A missing controller or a null selection list both count as empty, which keeps swiping
     * locked and the selected tab disabled.
     */
    private boolean isEmptySelection() {
        return elementListController == null || (elementListController.getCurrentSelections() == null || elementListController.getCurrentSelections()
                .size() == 0);
    }

    /**
     * Opens the barcode scanner only when a barcode criteria factory is set and the camera feature
     * is allowed; otherwise it shows a short denial message.
     */
    private void onBarcodeScannerClick() {
        if (barcodeElementSearchCriteriaFactory != null) {
            if (!MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.CameraAccess)) {
                Toast.makeText(getActivity(), R.string.CAMERA_ACCESS_DENIED_MSG, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this.getActivity(), BarcodeCaptureActivity.class);
                // The extras carry the title, scan mode, paging values, a new search criteria and
                // the max count for the scanner screen; the key strings are matched by
                // BarcodeCaptureActivity.
                intent.putExtra("tittle", this.actionBarTitle);
                intent.putExtra("continuousscan", true);
                intent.putExtra("blockbegin", 1);
                intent.putExtra("blockcount", 25);
                intent.putExtra("searchcriteria", this.barcodeElementSearchCriteriaFactory.newElementSearchCriteria());
                intent.putExtra("maxAnswerCount", getMaxAnswerCount());

                // When the controller has predefined elements, the scanner is asked to match
                // against them and is given their JSON when it is available.
                if (elementListController != null && elementListController.hasPredefineElements()) {
                    intent.putExtra("willmatch", true);
                    if (elementListController.getPredefineElementsJsonArray() != null) {
                        intent.putExtra("matchelements", elementListController.getPredefineElementsJsonArray().toString());
                    }
                }

                Activity lActivity = getActivity();
                if (lActivity instanceof DocumentViewerActivity) {
                    ((DocumentViewerActivity) lActivity).setResultHandleDelegate(this.getIResultHandleDelegate());
                } else if (lActivity instanceof PromptsActivity) {
                    ((PromptsActivity) lActivity).setResultHandleDelegate(getIResultHandleDelegate());
                }
                // This request code routes the scan result back through the result delegate set on
                // the host activity just above. That delegate has to be set before the scanner
                // starts.
                lActivity.startActivityForResult(intent, DocumentViewerActivity.BARCODE_SCANNER_REQUEST);
            }
        }
    }

    private void onGeoViewClick() {
        performClickOnGeoView();
    }

    private void onSearchBoxClick() {
        performClickOnGeoView();
    }

    /**
     * Records the raw input, then searches with the trimmed text only when it differs from the
     * controller's last query text. For example, "  abc " becomes "abc", and no search runs if
     * "abc" was the last query.
     */
    private void onQueryChange(String queryText) {
        if (queryText != null && this.elementListController != null) {
            this.elementListController.setLastSearchInput(queryText);
            String s = queryText.trim();
            // Blank input resets the location icon to its default look.
            if (s.isEmpty() && this.geoView != null) {
                this.geoView.updateDrawableState(SimpleGeoView.EnumGeoIconStatus.GEO_ICON_DEFAULT);
            }
            
            if (this.elementListController.getLastQueryText() == null
                    || !s.equals(this.elementListController.getLastQueryText())) {

                DynamicListChildAdapter.EnumSearchType type = this.allAdapter.performSearch(s);
                // The adapter reports what kind of search it ran; a location search marks the icon
                // as found.
                if (type == DynamicListChildAdapter.EnumSearchType.SEARCH_GEO && this.geoView != null) {
                    this.geoView.updateDrawableState(SimpleGeoView.EnumGeoIconStatus.GEO_ICON_FOUND);
                }
            }
        }
    }

    /**
     * Only high-priority fixes with an address fill the search field, so earlier low-accuracy
     * results do not overwrite it. An address such as Main St is shown as 'Main St'.
     */
    private void onAddressChanged(double latitude, double longitude, String address,
            SimpleGeoView.EnumLocationPriority priority) {
        if (priority == SimpleGeoView.EnumLocationPriority.LOCATION_PRIORITY_HIGH && address != null) {
            updateSearchViewQuery(String.format("'%s'", address));
        }
    }

    private void performClickOnGeoView() {
        if (this.geoView != null) {
            this.geoView.handleClick();
        }
    }

    /**
     * Preloads only when nothing is loaded yet and browsing is allowed; a prompt that requires
     * search waits for typed input.
     */
    private boolean needLoadData() {
        return this.elementListController != null && this.elementListController.getTotalSize() == 0 && !isSearchRequired();
    }

    private void loadData() {
        if (this.elementListController == null) {
            return;
        }

        // The list is hidden and the loader shown until one of the callbacks below swaps them
        // back.
        allListView.setVisibility(View.INVISIBLE);
        loaderView.setVisibility(View.VISIBLE);

        ElementSearchController currentSearchController = this.elementListController.getCurrentSearchController();
        if (currentSearchController == null) {
            // A search controller is created lazily and kept on the controller, so later page
            // builds reuse it and its results.
            currentSearchController = new ElementSearchController(25, 20);
            currentSearchController.setCriteria(this.elementListController.getElementSearchCriteriaFactory().newElementSearchCriteria());
            this.elementListController.setCurrentSearchController(currentSearchController);
        }

        // Callback that is executed after the search data has been returned so we can update the UI.
        ElementSearchController.Callback callback = new ElementSearchController.Callback() {
            @Override
            public void onElementSearchSucceeded(ElementSearchController searchController) {
                // Callbacks may arrive after the fragment has left its activity; then the UI
                // update is skipped.
                if (getActivity() != null) {
                    // Results can come back off the main thread, so all view changes are posted to
                    // the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            allListView.setVisibility(View.VISIBLE);
                            loaderView.setVisibility(View.INVISIBLE);
                            allAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onElementSearchFailed(String errorMsg) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is shown again on failure too, so the loader never stays up
                            // after an error.
                            allListView.setVisibility(View.VISIBLE);
                            loaderView.setVisibility(View.INVISIBLE);
                            if (getActivity() instanceof PromptSummaryHelper.PromptDelegate) {
                                ((PromptSummaryHelper.PromptDelegate) getActivity())
                                        .onPromptElementSearchFailed(errorMsg);
                            }
                        }
                    });
                }
            }
        };

        currentSearchController.getData((MstrApplication) getActivity().getApplication(), callback);
    }
    
    /**
     * Inflates the pager layout, installs the two-page adapter and wires the tab strip. The final
     * notifyDataSetChanged runs updatePages once, so the tab labels and the swipe lock match the
     * starting selection.
     */
    private View initTabFixViewPager(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_element_list, container, false);
        viewPager = (SimpleViewPager) rootView.findViewById(R.id.element_view_pager);
        tabLayout = (UniformItemTabLayout) rootView.findViewById(R.id.element_uniform_tabs);
        
        pagerAdapter = new SegmentControlPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Swipe starts locked when nothing is selected, so the user cannot reach an empty selected
        // page.
        viewPager.enableSwipe(!isEmptySelection());
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                updatePages();
            }
            
        });
        
        tabLayout.setSelectedIndicatorColors(Color.rgb(43, 172, 254));
        tabLayout.setCustomTabView(R.layout.tab_item_view, R.id.tab_item_text_view);
        // The tab strip needs the adapter in place to build its tabs from the page titles.
        tabLayout.setViewPager(viewPager);
        
        // Page events are registered on the tab layout, which takes the pager's own listener once
        // setViewPager has run.
        tabLayout.setOnPageChangeListener(this);
        
        pagerAdapter.notifyDataSetChanged();
        
        return rootView;
        
    }
    
    /**
     * Builds the all-elements page: list, loader, search box row, and an initial load when
     * needLoadData allows it. It is called from instantiateItem only the first time position 0 is
     * needed.
     */
    private View initAllPageView(Context context, ViewGroup container) {
        View parent = LayoutInflater.from(context).inflate(R.layout.element_list_all_view, container, false);
        loaderView = parent.findViewById(R.id.element_list_loader_view);
        allListView = (ListView) parent.findViewById(R.id.element_list);
        
        allAdapter = new DynamicListChildAdapter(getActivity(), elementListController);
        allListView.setAdapter(allAdapter);

        allListView.setOnItemClickListener(this);
        allListView.setOnScrollListener(this);

        // The search box must be set up before loadData, because loading hides and shows views
        // inside this same page.
        initSearchBox(parent);

        if (this.needLoadData()) {
            this.loadData();
        }

        return parent;
    }
    
  
    /**
     * Builds the selected page as a bare ListView with a second adapter on the same controller, so
     * both lists show the same selection state.
     */
    private View initSelectPageView(Context context, ViewGroup container) {
        ListView listView = new ListView(context);
        listView.setOnItemClickListener(this);
        listView.setDivider(null);
        
        selectAdapter = new DynamicListChildAdapter(getActivity(), elementListController);
        ((DynamicListChildAdapter)selectAdapter).setSearchMode(false);
        listView.setAdapter(selectAdapter);
        
        return listView;
    }
    
    /**
     * The order matters: initGeoView may attach the click to searchBox, and initSearchView adds
     * the search view into searchViewContainer, so both views are found first.
     */
    private void initSearchBox(View parentView) {
        this.searchBox = (LinearLayout) parentView.findViewById(R.id.dynamic_element_search_box);
        this.searchViewContainer = (LinearLayout) parentView.findViewById(R.id.dynamic_element_search_view_container);
        this.barcodeScanner = (ImageView) parentView.findViewById(R.id.barcode_scanner_btn);
        this.geoView = (SimpleGeoView) parentView.findViewById(R.id.geo_icon_view);

        initBarcodeView();
        initGeoView();
        initSearchView();
    }

    private void initBarcodeView() {
        if (barcodeScanner != null && hasBarcodeView()) {
            barcodeScanner.setVisibility(View.VISIBLE);
            barcodeScanner.setOnClickListener(this);
        }
    }

    private void initGeoView() {
        // When typed search is off, the whole search box acts as the location button; otherwise
        // only the icon does.
        if (this.geoView != null && hasGeoView()) {
            this.geoView.setVisibility(View.VISIBLE);
            this.geoView.setAddressType(this.addressType);
            // The icon is asked to report only valid addresses, which then reach onAddressChanged.
            this.geoView.setForceReturnValidAddress(true);
            if (isSearchViewEnabled()) {
                this.geoView.setOnClickListener(this);
            } else {
                this.searchBox.setOnClickListener(this);
            }

            this.geoView.setOnAddressChangedCallback(new SimpleGeoView.OnAddressChangedCallback() {

                @Override
                public void onAddressChanged(double latitude, double longitude, String address,
                        SimpleGeoView.EnumLocationPriority priority) {
                    ElementListFragment.this.onAddressChanged(latitude, longitude, address, priority);
                }
            });
        }
    }

    private void initSearchView() {
        // Creates the search view first; the rest of this method is skipped if the box or the view
        // is missing.
        loadSearchView();

        if (searchBox == null || searchView == null) {
            return;
        }
        
        // The debounced search reads whatever text the view holds when it runs, not the text that
        // scheduled it.
        this.searchRunnable = new Runnable() {
            @Override
            public void run() {
                String newQuery = "";
                if (searchView instanceof SimpleSearchView) {
                    newQuery = ((SimpleSearchView) searchView).getQuery().toString();
                } else if (searchView instanceof SearchView) {
                    newQuery = ((SearchView) searchView).getQuery().toString();
                }
                onQueryChange(newQuery);
            }
        };

        SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting cancels any pending debounced search and runs the query at once.
                // Returning false leaves the view's default submit handling in place.
                if (elementListController != null) {
                	elementListController.setLastSearchInput(query);
                    mHandler.removeCallbacks(searchRunnable);
                    onQueryChange(getQuery(searchView));
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (elementListController != null) {
                	elementListController.setLastSearchInput(newText);
                    // Each keystroke pushes the search back by 1000 ms, so typing "abc" quickly
                    // runs one search, one second after the "c".
                    mHandler.removeCallbacks(searchRunnable);
                    mHandler.postDelayed(searchRunnable, 1000);
                }
                return false;
            }
        };

        if (!isSearchViewEnabled()) {
            initDisabledSearchView(onQueryTextListener);
        } else {
            initEnabledSearchView(onQueryTextListener);
        }

        // Restores the last input kept on the controller, so a rebuilt page shows the text the
        // user left.
        updateSearchViewQuery((elementListController != null && elementListController
                .getLastSearchInput() != null) ? elementListController.getLastSearchInput() : "");

        updateSearchViewVisibility();
    }

    /**
     * Picks the view type from isSearchViewEnabled and adds it to the container at full width; the
     * container is assumed present by this point.
     */
    private void loadSearchView() {
        if (this.isSearchViewEnabled()) {
            this.searchView = new SearchView(getActivity());
        } else {
            this.searchView = new SimpleSearchView(getActivity());
        }
        this.searchViewContainer.addView(this.searchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets up the typed-text search: always expanded, unfocused at start, with a hint and the
     * debounced listener.
     */
    private void initEnabledSearchView(SearchView.OnQueryTextListener onQueryTextListener) {
        if (this.searchView == null || !(this.searchView instanceof SearchView)) {
            return;
        }
        SearchView lSearchView = (SearchView) this.searchView;
        
        lSearchView.setIconifiedByDefault(false);
        lSearchView.clearFocus();
        lSearchView.setQueryHint(getString(R.string.SEARCH));
        lSearchView.setOnQueryTextListener(onQueryTextListener);
        
        // When search is required, gaining focus opens the soft keyboard; onPageSelected requests
        // that focus.
        if (isSearchRequired()) {
            lSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v.findFocus(), InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }
    }

    private void initDisabledSearchView(SearchView.OnQueryTextListener onQueryTextListener) {
        if (this.searchView == null || !(this.searchView instanceof SimpleSearchView)) {
            return;
        }

        SimpleSearchView lSearchView = (SimpleSearchView) this.searchView;
        // The location-only view shows an italic hint that asks for the current location.
        lSearchView.setQueryHint(decorateChar(getString(R.string.GET_CURRENT_LOCATION), Typeface.ITALIC));
        lSearchView.setOnQueryTextListener(onQueryTextListener);
    }
    
    private void initIderTimer() {
        // After 3000 ms without activity, a hint asks for the missing answers. For example, with
        // min 3 and one chosen, it asks for 2 more. Nothing is shown when the minimum is already
        // met.
        idleTimer = new PromptSummaryHelper.IdleTimer(3000, new PromptSummaryHelper.IIdleCallback() {
            @Override
            public void inactivityDetected() {
                int exceedMinCount = getMinAnswerCount() - getCurrentAnswerCount();
                if (exceedMinCount > 0) {
                    PromptSummaryHelper.showSelectMoreMessageOnTop(getActivity(), viewPager, errorToast,
                            exceedMinCount);
                }
                // Clearing the field makes later restarts no-ops until onResume builds a new
                // timer, so the hint fires at most once per resume.
                idleTimer = null;
            }
        });
    }

    private void restartIdlerTimer() {
        if (idleTimer != null) {
            idleTimer.restartIdleTimer();
        }
    }
    
    private void stopIdlerTimer() {
        if (idleTimer != null) {
            idleTimer.stopIdleTimer();
        }
    }
    
    private void updateSearchViewQuery(CharSequence displayText) {
        if (searchView != null) {
            // A SearchView gets the text without submitting it; the other view type has its own
            // setter.
            if (searchView instanceof SearchView) {
                ((SearchView) searchView).setQuery(displayText, false);
            } else if (searchView instanceof SimpleSearchView) {
                ((SimpleSearchView) searchView).setQuery(displayText);
            }
        }
    }

    /**
     * Returns null for any view that is neither search type.
     */
    private String getQuery(View searchView) {
        return (searchView instanceof SearchView ? ((SearchView) searchView).getQuery().toString()
                : (searchView instanceof SimpleSearchView ?
                        ((SimpleSearchView) searchView).getQuery().toString() : null));
    }

    /**
     * Applies one style span across the whole text, for example Typeface.ITALIC; null text gives
     * null.
     */
    private Spannable decorateChar(CharSequence text, int typeface) {
        Spannable spannable;
        if (text == null) {
            spannable = null;
        } else {
            spannable = Spannable.Factory.getInstance().newSpannable(text);
            spannable.setSpan(new StyleSpan(typeface), 0, text.length(), 0);
        }
        return spannable;
    }

    /**
     * Hides the whole box row when neither typed search nor the location icon applies, dropping
     * focus first so no keyboard stays open for a hidden field.
     */
    private void updateSearchViewVisibility() {
        if (this.hasSearchView()) {
            this.searchBox.setVisibility(View.VISIBLE);
        } else {
            if (this.searchView != null) {
                this.searchView.clearFocus();
            }
            this.searchBox.setVisibility(View.GONE);
        }
    }
    
    /**
     * Runs on every pager refresh. An empty selection forces the all-elements page and locks
     * swiping, so the selected page cannot be reached while it has nothing to show.
     */
    private void updatePages() {
        updateTabItems();
        if(isEmptySelection()) {
            viewPager.setCurrentItem(0);
            viewPager.enableSwipe(false);
        } else {
            viewPager.enableSwipe(true);
        }
    }
    
    /**
     * Treats any tab whose text differs from the all-elements title as the selected tab, writes
     * the current count into it, and greys it out while the selection is empty.
     */
    private void updateTabItems() {
        SegmentControlPagerAdapter adapter = (SegmentControlPagerAdapter) viewPager.getAdapter();
        
        for(int i = 0; i < tabLayout.getTabStrip().getChildCount(); i++) {
            View child = tabLayout.getTabStrip().getChildAt(i);
            TextView tittleView = (TextView) child.findViewById(R.id.tab_item_text_view);
            if(tittleView != null) {
                String tittle = tittleView.getText().toString();
                if(!tittle.equals(adapter.getPageTitle(ALL_PAGE_VIEW_INDEX))) {
                    // The label is rebuilt from getPageTitle, so with three selections it shows
                    // the SELECTED_NUMBER string formatted with 3.
                    tittleView.setText(adapter.getPageTitle(SELECT_PAGE_VIEW_INDEX));
                    tittleView.setEnabled(!isEmptySelection());
                }
            }
        }
    }
    
    /**
     * ViewPager whose touch paging can be turned off; setCurrentItem still moves it from code.
     */
    public static class SimpleViewPager extends ViewPager {

        private  boolean disableSwipe = false;

        public SimpleViewPager(Context context) {
            super(context);
        }

        public SimpleViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void enableSwipe(boolean enable) {
            disableSwipe = !enable;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Returning false from both touch handlers keeps the pager from taking or acting on
            // drags, so touches reach the page's own views.
            return disableSwipe ? false : super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return disableSwipe ? false : super.onTouchEvent(event);
        }
    }
    
    /**
     * Tab strip that sizes all tabs to equal widths across the bar.
     */
    public static class UniformItemTabLayout extends SlidingTabLayout {

        public UniformItemTabLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public UniformItemTabLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public UniformItemTabLayout(Context context) {
            super(context);
        }

        @Override
        protected void populateTabStrip() {
            super.populateTabStrip();
            // After the parent has added the child views, give each an equal share of the width.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                View child = mTabStrip.getChildAt(i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                params.width = 0;
                // Zero width with weight 1/n splits the space evenly; two tabs each get 0.5.
                params.weight = 1.0f / mTabStrip.getChildCount();
                child.setLayoutParams(params);
            }
        }
        
        public SlidingTabStrip getTabStrip() {
            return mTabStrip;
        }
    }
    
    /**
     * Supplies the all-elements and selected pages. Each page view is built on first use and
     * cached, then re-added to the pager whenever the pager asks for it again.
     */
    private class SegmentControlPagerAdapter extends PagerAdapter {

        SparseArray<View> pageViews = new SparseArray<View>();

        @Override
        public int getCount() {
            // we have all elements and selected elements
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // The first tab reads Search or All depending on whether search is required; the
            // second shows the selection count, or 0 without a controller.
            return (position == ALL_PAGE_VIEW_INDEX) ? (isSearchRequired() ?
                    getString(R.string.SEARCH) : getString(R.string.ALL_ELEMENT)) :
                        String.format(getString(R.string.SELECTED_NUMBER), (elementListController != null ?
                                elementListController.getCurrentSelections().size() : 0));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            View curPageRootView = null;
            if (pageViews == null) {
                pageViews = new SparseArray<View>();
            }

            // Pages are built once; later calls reuse the cached view, so the list state and the
            // search text survive the pager removing the page.
            if (pageViews.get(position) == null) {

                if (position == ALL_PAGE_VIEW_INDEX) {
                    curPageRootView = initAllPageView(context, container);
                } else if (position == SELECT_PAGE_VIEW_INDEX) {
                    curPageRootView = initSelectPageView(context, container);
                }
                pageViews.put(position, curPageRootView);
            }
            curPageRootView = pageViews.get(position);
            container.addView(curPageRootView);
            return curPageRootView;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the cached copy stays in pageViews so it can be added back
            // later.
            container.removeView((View) object);
        }

    }
}
