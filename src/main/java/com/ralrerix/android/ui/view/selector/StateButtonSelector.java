/*
 * Renders a read-write selector in one of three forms, chosen from its definition: an action
 * button that triggers a transaction, a horizontal scrolling bar of checkable text items separated
 * by thin divider views, or a vertical list of checkable rows backed by an adapter. The chosen
 * indices live in chooseSet, which newContentView creates empty and updateInitChooseSet fills
 * before items are built. Each click then changes the set through updateChooseSet, and
 * applyExtralFormat derives every item's checked state, size and strikethrough from it. Item
 * clicks refresh the title and pass the new selection string to handleSelection. Action clicks may
 * first ask for confirmation in a dialog, then validate the control targets and apply the
 * transaction through the delegate.
 */
package com.ralrerix.android.ui.view.selector;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrerix.android.model.rw.EnumRWControlStyle;
import com.ralrerix.android.model.rw.RWSelectorDef;
import com.ralrerix.android.model.transaction.EnumRWControlActionType;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.adapter.BaseElementAdapter;
import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.ui.controller.transaction.TransactionHelper;
import com.ralrerix.android.ui.fragment.ConfirmationDialogFragment;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

// The contentView is either an action Button, a horizontal bar of CheckedTextViews or a vertical ListView.
public class StateButtonSelector extends SelectorViewer implements ConfirmationDialogFragment.ConfirmationDelegate {
    
    /**
     * Indices of the chosen options, kept in ascending order by the TreeSet; it may hold the index
     * from getAllIndex, which in multi-select mode checks every item.
     */
    private Set<Integer> chooseSet;
    /**
     * Together with newSelectedSet, this receives the per-click changes made by updateChooseSet;
     * the horizontal bar hands both sets to processItemClickEffect so it can update its items.
     */
    private Set<Integer> unSelectedSet;
    private Set<Integer> newSelectedSet;

    /**
     * Exists only in vertical mode and stays null otherwise, so handleEvent touches it only on the
     * vertical branch.
     */
    private ButtonElementAdapter adapter;

    /**
     * Leftover width that adjustLayoutParamsWhenHOriented uses to size each bar item; it is
     * recomputed from the format width and the options before the bar is built, after an event and
     * after rotation, so it is current whenever applyExtralFormat runs.
     */
    int selectorHasWidthSpaceLeft;
    
    public StateButtonSelector(Context context, SelectorViewerController controller) {
        super(context, controller);
    }
    
    /**
     * Applies the state drawable, single-line ellipsized text and checked state from chooseSet,
     * then sizes the item: in the bar through LinearLayout params that share out the leftover
     * width, in the list through the row height, used only when the params exist and the height is
     * positive; strikethrough follows the checked flag.
     */
    private void applyExtralFormat(CheckedTextView button, int index, boolean isHorizontal) {
        button.setBackgroundDrawable(getSelectionDrawable());
        button.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        button.setSingleLine();
        
        boolean selected = false;
        // In multi-select, a chosen all index checks every item, so with chooseSet {allIndex} item
        // 2 shows as checked although 2 itself is absent; single-select checks only the exact
        // index.
        if(selectorDef.isMultipleSelectable()) {
            selected = chooseSet.contains(index) || chooseSet.contains(getAllIndex());
        } else {
            selected = chooseSet.contains(index);
        }
        button.setChecked(selected);

        if(isHorizontal) {
            LinearLayout.LayoutParams params = adjustLayoutParamsWhenHOriented(index, selectorHasWidthSpaceLeft, (int)getResources().getDimension(R.dimen.statebutton_selector_divider_width));
            button.setLayoutParams(params);
        } else {
            AbsListView.LayoutParams params = adjustLayoutParamsWhenVertical(index);
            int height = 0;
            if(params != null)
                height = params.height;
            if(height > 0)
                button.setHeight(height);
        }

        strikethrough(button, selected);
    }

    /**
     * Both item builders call this after the format's text styling, so the state-based color list
     * replaces any plain text color set by the format.
     */
    private void applyTextFormat(CheckedTextView button) {
    	button.setTextColor(getSelectionColorStateList());
    }
  
    /**
     * The divider is a thin colored view as tall as the bar; its width equals the ListView divider
     * height, so both orientations share one thickness.
     */
    private void applyDividerFormat(View view) {
        int width = (int)getResources().getDimension(R.dimen.statebutton_selector_divider_width);
        int color = getDividerColor();
        view.setBackgroundColor(color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
    }

    /**
     * A missing FillColor, or one whose value is zero or less, counts as no fill, so the
     * unselected background falls back to getUnSelectedColorForBlankFill.
     */
    protected boolean hasFillColor() {
        return selectorDef.getFormat().hasProperty("FillColor") && selectorDef.getFormat().getLongProperty("FillColor") > 0;
    }
    
    protected boolean hasSelectionColor(){
        return selectorDef.getSelectionColor() != -1;
    }

    /**
     * Keeps the bits of the text color picked out by one color resource and merges in the bits of
     * another, so the divider follows the text color while part of its value stays fixed.
     */
    private int getDividerColor() {
    	return (getTextColor() & getResources().getColor(R.color.rgb_color_mask)) |
    	        getResources().getColor(R.color.statebutton_selector_divider_color_mask);
    }
    
    @Override
    protected View newContentView() {
        // The sets are created before building because applyExtralFormat reads chooseSet while the
        // items are being made.
        chooseSet = new TreeSet<Integer>();
        newSelectedSet = new TreeSet<Integer>();
        unSelectedSet = new TreeSet<Integer>();
        
        return buildContentView();
    }
    
    private View buildContentView() {
        View contentView;
        boolean isHOriented = selectorDef.isHorizontalOriented();
        if (selectorDef.isActionSelector()) {
            Button button = setupContent();
            contentView = button;
        } else {
            if (isHOriented) {
                // Must be set before the bar is constructed, since the bar's item builder sizes
                // every item from it.
                selectorHasWidthSpaceLeft = selectorWidthHasLeft(FormatUtils.backendPixelsToPixelsScaledInt(selectorDef
                        .getFormat().getWidth(), selectorViewerController), getOptions(), EnumRWControlStyle.BUTTON_ARRAY);
                // Seeds the chosen indices before any view exists, so the first checked states are
                // already right.
                updateInitChooseSet(chooseSet);
                contentView = new BarSelectorHorScrollView(context, getOptions());
            } else {
                updateInitChooseSet(chooseSet);
                contentView = new ListView(context);
                ((ListView) contentView).setDivider(new ColorDrawable(getDividerColor()));
                ((ListView) contentView).setDividerHeight((int)getResources().getDimension(R.dimen.statebutton_selector_divider_width));
                setupContentforListView((ListView)contentView);
            }
        }
        return contentView;
    }

    Button setupContent() {
        Button button = new Button(context);
        // The button takes no clicks itself; init makes the enclosing selector clickable and wires
        // that click to the transaction.
        button.setId(0);
        button.setText(getDisplayText());
        button.setSingleLine();
        button.setClickable(false);
        FormatUtils.applyTextFormatInTransactionButton(selectorViewerController, selectorDef.getFormat(), button);
        return button;
    }

    /**
     * An action selector with an empty display text falls back to a default label for discard,
     * submit and recalculate. Any other type returns the empty text.
     */
    protected String getDisplayText(){
        if (selectorDef.isActionSelector() && selectorDef.getDisplayText().isEmpty()) {
            if (selectorDef.getActionType() == EnumRWControlActionType.DISCARD) {
                return getResources().getString(R.string.DISCARD);
            } else if (selectorDef.getActionType() == EnumRWControlActionType.SUBMIT) {
                return getResources().getString(R.string.SUBMIT_DEFAULT);
            } else if (selectorDef.getActionType() == EnumRWControlActionType.RECALCULATE) {
                return getResources().getString(R.string.RECALCULATE_DEFAULT);
            }
        }
        return selectorDef.getDisplayText();
    }

    /**
     * init StateButtonSelector
     */
    @Override
    protected void init() {
        super.init();
        // Only action selectors that have a read-write node get this click handling; other
        // selectors keep what was built.
        if (selectorViewerController.getRwNode() != null && selectorDef.isActionSelector()) {
            Drawable contentBack = contentView.getBackground();
            if (contentBack != null) {
                // A BorderDrawable keeps its border but loses its fill, and any other background
                // is dropped, so the selection drawable on the container shows through.
                if (contentBack instanceof BorderDrawable) {
                    ((BorderDrawable)contentBack).setBackground(null);
                } else {
                    contentBack = null;
                }
                contentView.setBackgroundDrawable(contentBack);
            }
            
            setBackgroundDrawable(getSelectionDrawable());
            setClickable(true);
            FormatUtils.applyPressedStateListAnimator(this);
            
            // Posted so the button's hit rectangle is read after layout; before layout it would be
            // empty and the touch delegate would cover nothing.
            post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    Button delegate = ((Button) contentView);
                    delegate.getHitRect(rect);
                    setTouchDelegate(new TouchDelegate(rect, delegate));
                }
            });
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens without a delegate, because both paths end in a call on it.
                    if (delegate != null) {
                        if (selectorDef.needsConfirmation()) {
                            showConfirmationDialog();
                        } else {
                            sendTransactionRequest();
                        }
                    }
                }
            });
        }
    }
    
    private void setupContentforListView(ListView contentView) {
        adapter = new ButtonElementAdapter(context, R.layout.checkedtextview_item, getOptions());
        adapter.setSelectorDef(selectorDef);

        // Clicks update chooseSet first; the title, selection string and checked rows refresh only
        // when updateChooseSet reports a change or the target is an info window.
        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                boolean targetSelectorNeedsUpdate = updateChooseSet(chooseSet, newSelectedSet, unSelectedSet, position);
                if (targetIsInfoWindow || targetSelectorNeedsUpdate) {
                    updateTitle();
                    String currentSelection = generateCurrentSelectionString(chooseSet);
                    // Rebinds the rows so getView reapplies checked states from the updated
                    // chooseSet.
                    adapter.notifyDataSetChanged();
                    handleSelection(selectorDef, currentSelection, view);
                }
            }
        });
        contentView.setAdapter(adapter);
    }

    private class ButtonElementAdapter extends BaseElementAdapter {

        ButtonElementAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Gets a View that displays the data for the specified position in the data set.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled; inflating a new one requires adapterContext to be an Activity.
            if (convertView == null) {
                convertView = ((Activity) adapterContext).getLayoutInflater().inflate(R.layout.checkedtextview_item, parent,
                        false);
            }
            CheckedTextView button = (CheckedTextView) convertView;
            button.setText(getItem(position));
            button.setTag(Integer.valueOf(position));
            FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), button);
            applyTextFormat(button);
            applyExtralFormat(button, position, false);
            return convertView;
        }
    }

    /*
     * Implement the HorizontalScrollview.
     */
    private class BarSelectorHorScrollView extends OnDemandHorizontalScrollView {
        
        public BarSelectorHorScrollView(Context context, String[] options) {
            super(context, options);
        }
        
        @Override
        public void updateHorizontalView(String[] options){
            // Refreshing chooseSet before the superclass rebuilds the items keeps the checked
            // states in line with the new options.
            updateInitChooseSet(chooseSet);
            super.updateHorizontalView(options);
        }

        @Override
        protected void addItemToLinearLayout(int begin, int end, final LinearLayout content) {
            // totalNumber is the full option count, not end, so across on-demand ranges only the
            // very last option is left without a trailing divider.
            int itemNumber = totalNumber;
            for(int i=begin;i<end;i++) {
                CheckedTextView button = new CheckedTextView(context);
                button.setText(options[i]);
                
                //setTag. button: i*2, divider: i*2+1
                button.setTag(Integer.valueOf(i*2));
                FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), button);
                applyExtralFormat(button, i, true);
                applyTextFormat(button);
                
                View space = new View(context);
                space.setTag(Integer.valueOf(i*2+1));
                applyDividerFormat(space);
                button.setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position =(Integer)v.getTag();
                        // For CheckedTextView, update tag: i*2. Divider: nothing to do.
                        if (position % 2 == 0) {
                            // The tag is halved back to the option index, for example tag 6 gives
                            // option 3.
                            boolean targetSelectorNeedsUpdate = updateChooseSet(chooseSet, newSelectedSet, unSelectedSet, position / 2);
                            // The bar has no adapter to notify, so the row and the sets of newly
                            // chosen and released indices go to processItemClickEffect instead.
                            processItemClickEffect(content, newSelectedSet, unSelectedSet);
                            if (targetIsInfoWindow || targetSelectorNeedsUpdate) {
                                updateTitle();
                                String currentSelection = generateCurrentSelectionString(chooseSet);
                                handleSelection(selectorDef, currentSelection, v);
                            }
                        }
                    }
                } );
                
                
                content.addView(button);
                // With three options the row becomes button, divider, button, divider, button.
                if(i != itemNumber - 1)
                    content.addView(space);
            }
        }
    }
    
    /**
     * Transparent here; subclasses can override this to give blank-filled items a color.
     */
    protected int getUnSelectedColorForBlankFill() {
        return Color.TRANSPARENT;
    }

    /**
     * Transparent here; it feeds both the selected background and the ripple color.
     */
    protected int getBackgroundSelectedColor() {
        return Color.TRANSPARENT;
    }
    
    /**
     * Index 0 is the chosen text color and index 1 the unchosen one; both stay zero, which is
     * fully transparent, unless a subclass overrides this.
     */
    protected int[] getTextSelectedColorAndUnselectedColor() {
        int[] colors = new int[2];
        return colors;
    }

    protected Drawable getSelectedBackground(){
        Drawable selectedDrawable = new ColorDrawable(getBackgroundSelectedColor());
        return selectedDrawable;
    }
    
    /**
     * A positive FillColor in the format wins; otherwise the blank-fill hook decides, which is
     * transparent here.
     */
    protected int getBackgroundUnselectedColor() {
        int colorForBlankFill = getUnSelectedColorForBlankFill();
        if (hasFillColor()) {
            int bColor = FormatUtils.getColorProperty(context, selectorDef.getFormat(), "FillColor");
            return bColor;
        }
        return colorForBlankFill;
    }
    
    protected Drawable getUnselectedBackground() {
        Drawable unselectedDrawable = new ColorDrawable(getBackgroundUnselectedColor());
        return unselectedDrawable;
    }
    
    /**
     * A StateListDrawable uses the first entry whose states match, so checked is tested first and
     * the empty state set must come last as the fallback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected Drawable getSelectionDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        Drawable stateDrawable = drawable;
        
        int bSColor = getBackgroundSelectedColor();
        int bColor = getBackgroundUnselectedColor();// Unselected color
        Drawable selectedDrawable = getSelectedBackground();
        Drawable unselectedDrawable = getUnselectedBackground();
        
        drawable.addState(new int[] { android.R.attr.state_checked }, selectedDrawable);
        
        // Pressed uses the selected background only before Lollipop or when the unselected
        // background is transparent; on Lollipop with a real fill, only the ripple shows the
        // press.
        if(!Utils.hasLollipop() || bColor == Color.TRANSPARENT){
            drawable.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
        }
        
        drawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
        drawable.addState(new int[] {}, unselectedDrawable);
        
        if(Utils.hasLollipop()){
            // The ripple takes the selected background color, wraps the state list as content and
            // has no mask.
            stateDrawable = new RippleDrawable(ColorStateList.valueOf(bSColor), stateDrawable, null);
        }
        return stateDrawable;
    }
    
    private ColorStateList getSelectionColorStateList() {
        int[] textColors = getTextSelectedColorAndUnselectedColor();
        int newcolor = textColors[0];
        int color = textColors[1];
        // Colors line up with the states below: checked, pressed and selected get the chosen
        // color, and the empty default gets the unchosen one.
        final int[] colors = new int[] { newcolor, newcolor, newcolor, color };

        final int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_selected }, 
                new int[] { }, };
        
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }

    @Override
    public int getCurrentSelectionNumber() {
        // chooseSet is null until newContentView has run.
        if (chooseSet == null) {
            return 0;
        } else if (chooseSet.size() == 1 && chooseSet.contains(getOptions().length)) {
            return 0;
        } else {
            return chooseSet.size();
        }
    }

    @Override
    public int[] getCurrentSelectionInfo() {        
        int theAllOptionIsSelected = THE_ALL_OPTION_IS_NOT_SELECTED;
        // The flag is raised only when the definition shows an all option and chooseSet contains
        // its index.
        if (selectorDef.showAll() && chooseSet.contains(getAllIndex())) {
            theAllOptionIsSelected = THE_ALL_OPTION_IS_SELECTED;
        }
        return new int[] {getCurrentSelectionNumber(),theAllOptionIsSelected};
    }
    
    private void showConfirmationDialog() {
        ConfirmationDialogFragment confirmationDialogFragment = new ConfirmationDialogFragment();
        // This selector is the dialog's delegate: onContinue sends the transaction and onCancel
        // sends nothing.
        confirmationDialogFragment.setConfirmationDelegate(this);

        // Action types other than submit and discard show an empty message.
        String message = "";
        if (selectorDef.getActionType() == EnumRWControlActionType.SUBMIT) {
            message = context.getString(R.string.SUBMIT_CONFIRMATION);
        } else if (selectorDef.getActionType() == EnumRWControlActionType.DISCARD) {
            message = context.getString(R.string.DISCARD_CONFIRMATION);
        }

        confirmationDialogFragment.setMessage(message);
        // The delegate is cast to SelectorViewerController to reach the activity's fragment
        // manager; the fragment is shown with an empty tag.
        confirmationDialogFragment.show(((SelectorViewerController) delegate).getCommander().getDocumentViewerActivity().getFragmentManager(), "");
    }
    
    private void sendTransactionRequest() {
        // Discard is applied with no validation. Other types are applied only when control targets
        // exist and all of them pass validation; otherwise nothing is sent.
        if (((RWSelectorDef) selector.getNodeDef()).getActionType() == EnumRWControlActionType.DISCARD) {
            delegate.applyTransactionAction(selector);
        } else {
            List<String> targets = selectorDef.getControlTargetKeys();
            if (!targets.isEmpty()
                    && TransactionHelper.checkAllValidation(selectorViewerController.getCommander()
                            .getRootViewerController().getRootViewerContainer(), new ArrayList<String>(targets), true)) {
                // Timing starts just before the apply and only on the validated path, so discards
                // are never timed.
                PerformanceDiagnosis.getInstance().start(); // start recording time
                delegate.applyTransactionAction(selector);
            }
        }
    }
    
    @Override
    public void handleEvent(HashMap<String, Object> path) {
        boolean isHOriented =selectorDef.isHorizontalOriented();
        // The superclass handles the event first, so the options read below already reflect it.
        super.handleEvent(path);
        if(!selectorDef.isActionSelector()){
            if(isHOriented) {
                // Recomputed before the bar rebuilds its items, because they are sized from it.
                selectorHasWidthSpaceLeft = selectorWidthHasLeft(FormatUtils.backendPixelsToPixelsScaledInt(selectorDef
                        .getFormat().getWidth(), selectorViewerController), getOptions(), EnumRWControlStyle.BUTTON_ARRAY);
                ((BarSelectorHorScrollView)contentView).updateHorizontalView(getOptions());
                invalidate();
            }
            else {
                // The list is cleared and refilled only with non-empty options, so no options
                // leave it empty.
                adapter.clear();
    
                if (options != null && options.length > 0) {
                    adapter.setData(options);
                }
                adapter.notifyDataSetChanged();
                // This refresh comes after notifyDataSetChanged, but the rows are rebound on the
                // next layout pass and so still read the updated set.
                updateInitChooseSet(chooseSet);
            }
        }
    }
    
    @Override
    public void adjustFormatAfterRotate() {
        boolean isHOriented =selectorDef.isHorizontalOriented();
        if (selectorDef.isActionSelector()) {
            Button button = null;
            button = (Button) contentView;
            FormatUtils.applyTextFormatInTransactionButton(selectorViewerController, selectorDef.getFormat(), button);
        } else {
            if (contentView != null) {
                if (isHOriented) {
                    if (contentView instanceof HorizontalScrollView) {
                        ViewGroup vg = (ViewGroup) contentView;
                        CheckedTextView button = null;
                        // Child 0 of the scroll view is the item row; even children are buttons
                        // and odd children are dividers, matching their tags, so child 4 is option
                        // 2.
                        LinearLayout lLayout = (LinearLayout) vg.getChildAt(0);
                        if (vg != null) {
                            // Recomputed before the loop, because applyExtralFormat sizes each
                            // button from it.
                            selectorHasWidthSpaceLeft = selectorWidthHasLeft(FormatUtils.backendPixelsToPixelsScaledInt(selectorDef
                                    .getFormat().getWidth(), selectorViewerController), getOptions(), EnumRWControlStyle.BUTTON_ARRAY);
                            for (int i = 0; i < lLayout.getChildCount(); i++) {
                                if ((i % 2) == 0) {
                                    button = (CheckedTextView) lLayout.getChildAt(i);
                                    FormatUtils.applyTextFormatInSelector(selectorViewerController, selectorDef.getFormat(), button);
                                    applyTextFormat(button);
                                    applyExtralFormat(button, i / 2, true);
                                } else {
                                    View stub = lLayout.getChildAt(i);
                                    applyDividerFormat(stub);
                                }
                            }
                        }
                    } else {
                        // Content built for another form cannot be reformatted in place, so it is
                        // rebuilt and swapped in.
                        updateContentView(buildContentView());
                    }
                } else {
                    if (contentView instanceof ListView) {
                        // List rows are formatted by the adapter, so a redraw is enough here.
                        invalidate();
                    } else {
                        updateContentView(buildContentView());
                    }
                }
            }
        }
        // The superclass adjusts its own format after the content has been updated.
        super.adjustFormatAfterRotate();
    }

    @Override
    public void onContinue() {
        // Runs after the user confirms; the delegate is checked again because the transaction is
        // applied through it.
        if (delegate != null) {
            sendTransactionRequest();
        }
    }

    /**
     * Cancelling sends no transaction and changes no state.
     */
    @Override
    public void onCancel() {
    }
}
