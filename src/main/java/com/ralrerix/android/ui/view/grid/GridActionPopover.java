/*
 * Shows a tooltip-style popover over a grid cell that either magnifies the cell's text or image or
 * offers link, drill and sort actions for it. showHomeView builds the first content from the
 * model; link and drill clicks swap in a link list or a drill view. Each new view zooms out of the
 * rect of the view it replaces, and the old view is removed once the zoom starts. Views that
 * depend on connectivity register runnables that setOnlineAndUpdate replays when the online flag
 * changes. The OnActionClickListener gets each chosen action together with a link index, drill id
 * or sort code.
 */
package com.ralrerix.android.ui.view.grid;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.GridActionPopoverController;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * GridActionPopover is an tooltip type popover,
 * which is used to show information and do actions for cells in Grid/Crosstab
 * To use this class, we need to call the set method to set data first,
 * then we use method showHomeView() to show the view.
 */
public class GridActionPopover extends BaseActionPopover
{
    /**
     * Action codes passed as the first argument of OnActionClickListener.onActionClick; the second
     * argument is a link index for LINK, a drill id for DRILL and the new sort code for SORT.
     */
    public static final int GRID_ACTION_LINK = 2;
    public static final int GRID_ACTION_DRILL = 4;
    public static final int GRID_ACTION_SORT = 8;

    /**
     * Sort codes read from and written to the model; UNSORTED (-1) hides the arrow, ASC shows it
     * at 0 degrees and DESC at 180.
     */
    private static final int GRID_SORT_ASC = 0;
    private static final int GRID_SORT_DESC = 1;
    private static final int GRID_SORT_UNSORTED = -1;

    private GridActionPopoverController.GridActionPopoverModel model;

    /**
     * Refresh actions for the views currently shown; showHomeView clears the list, and link and
     * drill views add to it until the next showHomeView.
     */
    private ArrayList<Runnable> networkChangeRunnables = new ArrayList<Runnable>();

    /**
     * The content most recently passed to setContentViewInternal; it becomes the trigger view and
     * zoom source when the next content is shown.
     */
    private View contentView;
    private AnimationHelper animationHelper = new AnimationHelper();
    private OnActionClickListener onActionClickListener;

    private String STRING_ACTION_LINK;
    private String STRING_ACTION_DRILL;
    private String STRING_ACTION_SORT;
    private String STRING_ACTION_CLEAR_SORT;

    private boolean online = true;
    /**
     * First anchor area ever set; later calls to setAnchorArea do not overwrite it.
     */
    private Rect originalAnchorArea;

    /**
     * Tags set on the clickable views; onViewClickListener switches on them to route each click.
     */
    private final String VIEW_DESCRIPTION_LINK = "Link";
    private final String VIEW_DESCRIPTION_DRILL = "Drill";
    private final String VIEW_DESCRIPTION_SORT = "Sort";
    private final String VIEW_DESCRIPTION_MAGNIFIER_SORT_CONTAINER = "Magnifier Sort Container";

    /**
     * Reused for every animated content change so that a pending zoom-in can be cancelled when a
     * newer content replaces it.
     */
    private ChildViewZoomInRunnable zoomInRunnable = new ChildViewZoomInRunnable();

    public GridActionPopover(Context context) {
        super(context);
        init();
    }

    public GridActionPopover(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridActionPopover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Loads the localized action labels once, since the navigation view and updateSortViews reuse
     * them on every build.
     */
    protected void init()
    {
        STRING_ACTION_LINK = getResources().getString(R.string.CAPITAL_LINK);
        STRING_ACTION_DRILL = getResources().getString(R.string.CAPITAL_DRILL);
        STRING_ACTION_SORT = getResources().getString(R.string.CAPITAL_SORT);
        STRING_ACTION_CLEAR_SORT = getResources().getString(R.string.CAPITAL_CLEAR_SORT);
    }

    // Doesn't affect normal view-hierarchy traversal. Just prevent any touch event pass to views which are below
    // this view.
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Events reach this handler only when no child consumed them, so a touch down outside the
        // content dismisses the popover with its zoom-out.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                dismiss(true);
                break;
            default:
                break;
        }
        // Returning true for every action also swallows the rest of the gesture after the down
        // event.
        return true;
    }

    @Override
    public void setAnchorArea(Rect anchorArea)
    {
        // The base class keeps tracking each new area, while the first one stays in
        // originalAnchorArea.
        super.setAnchorArea(anchorArea);

        // save the original anchor area
        if (originalAnchorArea == null)
        {
            originalAnchorArea = anchorArea;
        }
    }

    /**
     * Replaces the shown content with child, zooming it out of triggerRect when animate is true.
     * With both animate and removeTriggerViewInAnimation set, the old views stay attached so the
     * new content grows over them, and the runnable removes triggerView once the zoom starts. In
     * every other case all children are removed at once. A null child only clears contentView.
     */
    private void setContentViewInternal(
            final View child,
            boolean animate,
            Rect triggerRect,
            View triggerView,
            boolean removeTriggerViewInAnimation)
    {
        // Keeping the old views here is what lets the trigger view stay visible until
        // ChildViewZoomInRunnable removes it.
        if (!removeTriggerViewInAnimation || !animate)
        {
            removeAllViews();
        }

        contentView = child;

        if (child != null)
        {
            if (animate && animationHelper != null)
            {
                // In order to make the zoom-in effect, we have to hide the view temporarily at the layout stage
                // so that system layout pass does not cause visual jitter.
                child.setVisibility(INVISIBLE);

                addView(child);

                // Make this runnable to ensure GridActionPopover be most recent already know its
                // most correct position and size, based on which we do the zoom in animation.
                if (zoomInRunnable == null)
                {
                    zoomInRunnable = new ChildViewZoomInRunnable();
                }
                else
                {
                    // A zoom still waiting from an earlier call is cancelled, and its trigger view
                    // is removed now, because that zoom will never start and so would never remove
                    // it.
                    removeCallbacks(zoomInRunnable);
                    zoomInRunnable.removeTriggerViewIfNeed();
                }
                zoomInRunnable.setChild(child);
                zoomInRunnable.setTriggerArea(triggerRect);
                zoomInRunnable.setTriggerView(triggerView);
                zoomInRunnable.setRemoveTriggerViewInAnimation(removeTriggerViewInAnimation);

                // The zoom-in needs the child's final laid-out bounds, so it is scheduled from the
                // first layout pass only; the listener removes itself so later relayouts do not
                // replay the animation.
                child.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                               int oldTop, int oldRight, int oldBottom)
                    {
                        child.removeOnLayoutChangeListener(this);
                        // The 20 ms delay lets the rest of the layout pass settle before zoomIn
                        // reads the child's position relative to its parent.
                        postDelayed(zoomInRunnable, 20);
                    }
                });
            }
            else
            {
                addView(child);
            }
        }
    }

    /**
     * Without animation, or with nothing shown, the popover is detached at once. Otherwise every
     * child shrinks and fades into the anchor area, and only the last child's animation detaches
     * the popover, since all children share the same duration.
     */
    public void dismiss(boolean animate)
    {
        if (!animate || getChildCount() == 0)
        {
            removeFromParent();
            return;
        }

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);

            if (animationHelper != null)
            {
                // only the last child removes the popover once its animation finishes
                animationHelper.zoomOut(getAnchorArea(), child, this,
                        i < getChildCount() - 1 ? null : new Runnable() {
                            @Override
                            public void run()
                            {
                                removeFromParent();
                            }
                        });
            }
        }
    }

    /**
     * Does nothing once the popover is already detached, so calling it twice from an animation end
     * and a cancel has no further effect.
     */
    private void removeFromParent()
    {
        if (getParent() instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup) getParent();
            parent.removeView(this);
        }
    }

    public void setModel(GridActionPopoverController.GridActionPopoverModel model)
    {
        this.model = model;
    }

    public GridActionPopoverController.GridActionPopoverModel getModel()
    {
        return model;
    }

    public void setOnActionClickListener(OnActionClickListener listener)
    {
        this.onActionClickListener = listener;
    }

    /**
     * Refresh runnables run only when the flag actually changes; setting the same value again does
     * nothing.
     */
    public void setOnlineAndUpdate(boolean online)
    {
        if (this.online != online)
        {
            this.online = online;
            if (networkChangeRunnables != null)
            {
                for (Runnable runnable : networkChangeRunnables)
                {
                    runnable.run();
                }
            }
        }
    }

    public boolean getOnline()
    {
        return online;
    }

    /**
     * Builds the home content from the model: the navigation view when the model has any action,
     * otherwise a standalone magnifier. If content is already shown it becomes the trigger view,
     * and the new view zooms out of that content's current display rect instead of anchorArea.
     * Does nothing when the model is null.
     */
    public void showHomeView(Rect oldAnchorArea, Rect anchorArea)
    {
        if (model != null)
        {
            if (networkChangeRunnables != null)
            {
                // Runnables of the previous content are dropped so that network changes no longer
                // refresh views that are about to be removed.
                networkChangeRunnables.clear();
            }

            View contentView = null;

            if (model.hasAction())
            {
                contentView = createNavigationView(this);
            }
            else
            {
                contentView = createMagnifierView(this, false);
            }

            if (contentView != null)
            {
                View triggerView = null;
                Rect triggerRect = anchorArea;

                if (this.contentView != null)
                {
                    triggerView = this.contentView;
                    // The old content is fitted to oldAnchorArea before its rect is read, so the
                    // zoom starts from where it sat for the previous cell.
                    setAnchorAreaForChild(oldAnchorArea, triggerView); // set the old anchorArea, not anchorArea
                    triggerRect = new Rect();
                    getDescendantDisplayRectInMyCoords(this.contentView, triggerRect); // get the old rect, not anchorArea
                }
                setContentViewInternal(contentView, true, triggerRect, triggerView, true);
            }
        }
    }

    /**
     * Inflates a bitmap magnifier when the model has an info image and a text magnifier with the
     * info title otherwise. The rounded background is applied only to a standalone magnifier,
     * because inside the navigation view the surrounding layout frames it. Returns null only when
     * the model is null.
     */
    private View createMagnifierView(ViewGroup parent, boolean fromNavigation)
    {
        View contentView;

        if (model == null)
        {
            contentView = null;
        }
        else
        {
            if (model.getInfoImage() != null && model.getInfoImage() instanceof Bitmap)
            {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.grid_manigifer_image_view, parent, false);

                ImageView magnifier = (ImageView) contentView.findViewById(R.id.grid_magnifier_image_view);

                magnifier.setImageBitmap(model.getInfoImage());

                ViewGroup.LayoutParams params = magnifier.getLayoutParams();

                if (params != null)
                {
                    // Only fixed pixel sizes are compared; MATCH_PARENT and WRAP_CONTENT are
                    // negative and skip the check, so the layout's own scale type stays in effect.
                    if (params.width > 0 && params.height > 0)
                    {
                        int viewWidth = params.width;
                        int viewHeight = params.height;

                        int imageWidth = model.getInfoImage() == null ? 0 : model.getInfoImage().getWidth();
                        int imageHeight = model.getInfoImage() == null ? 0 : model.getInfoImage().getHeight();

                        // An image no larger than half the view in both directions is centered at
                        // its own size rather than scaled up. With a 200x100 view, a 90x40 image
                        // gets CENTER, while a 150x40 image fails the width test (150 > 100) and
                        // gets FIT_CENTER.
                        boolean smallImage = imageWidth <= viewWidth / 2 && imageHeight <= viewHeight / 2;

                        magnifier.setScaleType(smallImage ? ImageView.ScaleType.CENTER : ImageView.ScaleType.FIT_CENTER);
                    }
                }
            }
            else
            {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.grid_magnifier_text_view, parent, false);
                TextView magnifier = (TextView) contentView.findViewById(R.id.grid_magnifier_text_view);

                magnifier.setText(model.getInfoTitle());
            }

            if (!fromNavigation)
            {
                contentView.setBackground(getResources().getDrawable(R.drawable.mstr_grid_magnifier_round_corner_bkg));
            }
        }
        return contentView;
    }

    /**
     * Inflates the navigation layout, puts a magnifier into its magnifier container and adds one
     * tab per action the model has, in the order link, drill, sort. Link and drill tabs register
     * runnables that recompute their enabled state when connectivity changes. Returns null only
     * when the model is null.
     */
    private View createNavigationView(ViewGroup parent)
    {
        ViewGroup contentView;

        if (model == null)
        {
            contentView = null;
        }
        else
        {
            contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.grid_action_navigation_view, parent, false);
            ViewGroup magnifierContainer = (ViewGroup) contentView.findViewById(R.id.grid_magnifier_container);

            // Passing true keeps the magnifier without its standalone background, since it sits
            // inside the navigation layout.
            View magnifier = createMagnifierView(magnifierContainer, true);
            if (magnifier != null)
            {
                magnifierContainer.addView(magnifier);
            }

            ViewGroup actionTabContainer = (ViewGroup) contentView.findViewById(R.id.grid_action_tabs_view);

            if (model.hasLink())
            {
                final TextView link = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.grid_action_tab_item, actionTabContainer, false);
                link.setTag(VIEW_DESCRIPTION_LINK);
                link.setOnClickListener(onViewClickListener);

                link.setText(STRING_ACTION_LINK);
                // Offline, the link tab stays usable only if at least one link may be opened
                // offline; see isLinkButtonEnabled.
                link.setEnabled(isLinkButtonEnabled());

                actionTabContainer.addView(link);

                Runnable networkChangeRunnable =
                        new Runnable() {
                            @Override
                            public void run()
                            {
                                link.setEnabled(isLinkButtonEnabled());
                            }
                        };

                addOnNetworkChangeRunnables(networkChangeRunnable);
            }
            if (model.hasDrill())
            {
                final TextView drill  = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.grid_action_tab_item, actionTabContainer, false);
                drill.setTag(VIEW_DESCRIPTION_DRILL);
                drill.setOnClickListener(onViewClickListener);

                drill.setText(STRING_ACTION_DRILL);
                drill.setEnabled(isDrillButtonEnabled());
                actionTabContainer.addView(drill);

                Runnable networkChangeRunnable =
                        new Runnable() {
                            @Override
                            public void run()
                            {
                                drill.setEnabled(isDrillButtonEnabled());
                            }
                        };

                addOnNetworkChangeRunnables(networkChangeRunnable);
            }
            if (model.hasSort())
            {
                // The sort container is part of the navigation layout itself, so it exists even
                // without a sort action; only here does it get a tag and a click listener.
                ViewGroup magnifierSortContainer = (ViewGroup)contentView.findViewById(R.id.grid_action_magnifier_sort_container);
                magnifierSortContainer.setTag(VIEW_DESCRIPTION_MAGNIFIER_SORT_CONTAINER);
                magnifierSortContainer.setOnClickListener(onViewClickListener);
                // The container is clickable only while a sort is active.
                magnifierSortContainer.setClickable(model.getCurrentSortCode() != GRID_SORT_UNSORTED);

                // The grid_action_tab_item layout must inflate to an AutoResizeTextView for this
                // cast; the link and drill tabs only need it to be a TextView.
                final AutoResizeTextView sortToggle = (AutoResizeTextView) LayoutInflater.from(getContext()).inflate(R.layout.grid_action_tab_item, actionTabContainer, false);
                sortToggle.setTag(VIEW_DESCRIPTION_SORT);
                sortToggle.setOnClickListener(onViewClickListener);
                sortToggle.setEnableAutoResize(true);

                sortToggle.setText(STRING_ACTION_SORT);

                ImageView sortArrow = (ImageView)magnifierSortContainer.findViewById(R.id.grid_sort_arrow_up);

                actionTabContainer.addView(sortToggle);

                final View finalSortArrow = sortArrow;

                // Posted so it runs after the tab has been measured. Pinning the measured width
                // keeps the tab the same size when the label later switches between Sort and Clear
                // Sort, and the auto-resize then fits the text to it.
                sortToggle.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sortToggle.setWidth(sortToggle.getWidth());
                        updateSortViews(sortToggle, finalSortArrow);
                    }
                });
            }
        }
        return contentView;
    }

    private boolean isDrillButtonEnabled()
    {
        return online;
    }

    /**
     * Online, links are always enabled. Offline, the button is enabled if any entry of the model's
     * offline flags is true: [false, true] enables it, while [false, false] or an empty array
     * disables it. The model and its flag array must be non-null when offline.
     */
    private boolean isLinkButtonEnabled()
    {
        boolean enabled = true;

        if (!online)
        {
            enabled = false;
            boolean[] linkOfflineEnable = model.getLinkOfflineEnable();
            for (int i = 0; i < linkOfflineEnable.length; i++)
            {
                if (linkOfflineEnable[i])
                {
                    enabled = true;
                    break;
                }
            }
        }
        return enabled;
    }

    /**
     * A single link is opened directly with index 0 and the popover is dismissed. Otherwise a list
     * of link names replaces the current content and zooms out of its rect; picking an enabled row
     * dismisses and reports that row's position as the link index.
     */
    private void onLinkButtonClick(View triggerView)
    {
        if (model != null)
        {
            if (model.getLinkNames() != null && model.getLinkNames().length == 1)
            {
                dismiss(true);
                notifyActionListener(GRID_ACTION_LINK, 0);
            }
            else
            {
                Rect triggerArea = new Rect();
                // The rect is read before the list replaces contentView, so it describes the view
                // being replaced.
                getDescendantDisplayRectInMyCoords(contentView, triggerArea);

                final LinkArrayAdapter<String> linkAdapter = new LinkArrayAdapter<String>(getContext(), R.layout.grid_action_link_item, model.getLinkNames());

                // Flags are set before the adapter is attached; setOfflineEnable ignores arrays
                // shorter than the link count.
                linkAdapter.setOfflineEnable(model.getLinkOfflineEnable());

                linkAdapter.setOnline(getOnline());

                ListView listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.grid_action_link_list_view, this, false);
                listView.setAdapter(linkAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Rows disabled while offline still receive item clicks, so the enabled
                        // state is checked again before acting.
                        if (linkAdapter != null && linkAdapter.isEnabled(position))
                        {
                            dismiss(true);
                            notifyActionListener(GRID_ACTION_LINK, position);
                        }
                    }
                });

                Runnable networkChangeRunnable =
                        new Runnable() {
                            @Override
                            public void run()
                            {
                                if (linkAdapter != null)
                                {
                                    linkAdapter.setOnline(getOnline());
                                    linkAdapter.notifyDataSetChanged();
                                }
                            }
                        };

                addOnNetworkChangeRunnables(networkChangeRunnable);

                setContentViewInternal(listView, true, triggerArea, contentView, true);
            }
        }
    }

    /**
     * Replaces the current content with a drill view that lists the model's drill paths and
     * reports the chosen path's id through the listener. The local contentView shadows the field,
     * so this.contentView below still means the view being replaced and serves as the trigger
     * view.
     */
    private void onDrillButtonClick(View triggerView)
    {
        if (model != null)
        {
            Rect triggerArea = new Rect();
            // Both uses of contentView here are the field, because the local variable is declared
            // only on the next statement.
            getDescendantDisplayRectInMyCoords(contentView, triggerArea);

            final DrillAnywhereView contentView = (DrillAnywhereView)LayoutInflater.from(getContext()).inflate(R.layout.grid_action_drill_anywhere_view, this, false);
            contentView.setDrillPaths(model.getDrillPaths(), model.isOnlyDrillWithin());
            contentView.setHeaderInfoText(model.getInfoTitle());
            contentView.setHeaderInfoImage(model.getInfoImage());
            contentView.setOnline(online);

            contentView.setOnDrillClickListener(new DrillAnywhereView.OnDrillClickListener() {
                @Override
                public void onDrillClick(int id)
                {
                    dismiss(true);
                    notifyActionListener(GRID_ACTION_DRILL, id);
                }
            });

            // Called after all setters, so the view is built from the complete drill data, online
            // state and click listener.
            contentView.populateView();

            Runnable networkChangeRunnable =
                    new Runnable() {
                        @Override
                        public void run()
                        {
                            if (contentView != null)
                            {
                                contentView.handleNetworkChange(getOnline());
                            }
                        }
                    };

            addOnNetworkChangeRunnables(networkChangeRunnable);
            setContentViewInternal(contentView, true, triggerArea, this.contentView, true);
        }
    }

    /**
     * Sets the toggle label and the arrow from the model's current sort code: Sort with a hidden
     * arrow when unsorted, Clear Sort with the arrow at 0 degrees for ASC and at 180 for any other
     * code. Either view may be null and is then skipped.
     */
    private void updateSortViews(TextView sortToggle, View sortArrow)
    {
        if(model != null)
        {
            int sortCode = model.getCurrentSortCode();

            // Update sort text view
            boolean unsorted = sortCode == GRID_SORT_UNSORTED;

            if (sortToggle != null)
            {
                sortToggle.setText(unsorted ? STRING_ACTION_SORT : STRING_ACTION_CLEAR_SORT);
            }

            // Update sort image view
            if (sortArrow != null)
            {
                sortArrow.setVisibility(unsorted ? INVISIBLE : VISIBLE);

                if (!unsorted)
                {
                    sortArrow.setRotation(sortCode == GRID_SORT_ASC ? 0 : 180);
                }
            }
        }
    }

    /**
     * The toggle turns an unsorted state into DESC and any sorted state back into UNSORTED; ASC is
     * reached only through the magnifier container. The listener gets the new code, 1 or -1.
     */
    private void onSortButtonClick(TextView sortToggle)
    {
        if (model != null)
        {
            int oldSortCode = model.getCurrentSortCode();
            model.setCurrentSortCode(oldSortCode == GRID_SORT_UNSORTED ? GRID_SORT_DESC : GRID_SORT_UNSORTED);
            int sortCode = model.getCurrentSortCode();

            // update clickable of Magnifier Sort Container
            ViewGroup magnifierSortContainer = (ViewGroup)findViewById(R.id.grid_action_magnifier_sort_container);
            // Flipping direction through the container is allowed only while a sort is active.
            magnifierSortContainer.setClickable(sortCode != GRID_SORT_UNSORTED);

            View sortArrow = findViewById(R.id.grid_sort_arrow_up);

            updateSortViews(sortToggle, sortArrow);

            notifyActionListener(GRID_ACTION_SORT, model.getCurrentSortCode());
        }
    }

    /**
     * Flips an active sort between ASC and DESC and animates the arrow. The model changes at once,
     * but the listener is told only when the rotation ends or is cancelled. Does nothing when
     * unsorted.
     */
    private void onMagnifierSortContainerClick(View magnifierSortContainer)
    {
        if (model != null && magnifierSortContainer != null)
        {
            int oldSortCode = model.getCurrentSortCode();
            if (oldSortCode == GRID_SORT_ASC || oldSortCode == GRID_SORT_DESC)
            {
                model.setCurrentSortCode(oldSortCode == GRID_SORT_ASC ? GRID_SORT_DESC : GRID_SORT_ASC);

                Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                    // A cancel is followed by an end, so the listener is told only once.
                    private boolean notified = false;

                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        if (model != null && !notified)
                        {
                            notified = true;
                            notifyActionListener(GRID_ACTION_SORT, model.getCurrentSortCode());
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        if (model != null && !notified)
                        {
                            notified = true;
                            notifyActionListener(GRID_ACTION_SORT, model.getCurrentSortCode());
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                };

                View sortArrow = magnifierSortContainer.findViewById(R.id.grid_sort_arrow_up);

                if (sortArrow != null)
                {
                    sortArrow.setVisibility(VISIBLE);

                    int sortCode = model.getCurrentSortCode();
                    switch (sortCode)
                    {
                        case GRID_SORT_ASC:
                        {
                            // Rotation always moves forward: from DESC (180) to ASC it turns 180
                            // to 360 instead of back to 0.
                            int targetRotation = sortArrow.getRotation() == 180 ? 360 : 0;
                            sortArrow.animate()
                                    .rotation(targetRotation)
                                    .setListener(listener)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .setDuration(250)
                                    .start();
                            break;
                        }
                        case GRID_SORT_DESC:
                        {
                            // 360 looks the same as 0, so resetting it first makes the next turn
                            // go 0 to 180, continuing in the same direction rather than back from
                            // 360.
                            if (sortArrow.getRotation() == 360)
                            {
                                sortArrow.setRotation(0);
                            }
                            sortArrow.animate()
                                    .rotation(180)
                                    .setListener(listener)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .setDuration(250)
                                    .start();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the part of descendant that is actually visible, in descendant's own coordinates, then
     * moves it into this popover's coordinates; clipped parts are left out. Does nothing if either
     * argument is null.
     */
    private void getDescendantDisplayRectInMyCoords(View descendant, Rect outputRect)
    {
        if (outputRect != null && descendant != null)
        {
            descendant.getLocalVisibleRect(outputRect);
            offsetDescendantRectToMyCoords(descendant, outputRect);
        }
    }

    private View.OnClickListener onViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Every view using this listener must carry one of the VIEW_DESCRIPTION tags; the
            // string switch compares by equals.
            String description = (String)v.getTag();

            switch(description)
            {
                case VIEW_DESCRIPTION_LINK:
                    onLinkButtonClick(v);
                    break;
                case VIEW_DESCRIPTION_DRILL:
                    onDrillButtonClick(v);
                    break;
                case VIEW_DESCRIPTION_SORT:
                    // The sort tab is handed over as a TextView so its label can be rewritten.
                    if(v instanceof TextView)
                    {
                        onSortButtonClick((TextView)v);
                    }
                    break;
                case VIEW_DESCRIPTION_MAGNIFIER_SORT_CONTAINER:
                    onMagnifierSortContainerClick(v);
                    break;
            }
        }
    };

    private void notifyActionListener(int action, int id)
    {
        if (onActionClickListener != null)
        {
            onActionClickListener.onActionClick(action, id);
        }
    }

    /**
     * Recreates the list if it is null, so registering a runnable always succeeds.
     */
    private void addOnNetworkChangeRunnables(Runnable networkChangeRunnable)
    {
        if (networkChangeRunnables == null)
        {
            networkChangeRunnables = new ArrayList<Runnable>();
        }
        networkChangeRunnables.add(networkChangeRunnable);
    }

    public static interface OnActionClickListener
    {
        public void onActionClick(int actionId, int id);
    }

    public class AnimationHelper
    {

        private static final long DURATION_SHORT = 150;

        /**
         * Places expandView on top of anchorArea with scale and translation, makes it visible,
         * then animates it back to its laid-out rect. For an anchor of 100x40 centred at (150,120)
         * and an end rect of 300x200 centred at (200,300), it starts at scale 0.33 x 0.2 shifted
         * by (-50,-180). Nothing happens if any argument is null.
         */
        public void zoomIn(final ChildViewZoomInRunnable zoomInRunnable, Rect anchorArea, final View expandView, final ViewGroup containerView)
        {
            if (anchorArea != null && expandView != null && containerView != null)
            {
                Rect endRect = new Rect();
                // The end rect is the visible part of the view in the container's coordinates, the
                // same system the anchor area uses.
                expandView.getLocalVisibleRect(endRect);
                containerView.offsetDescendantRectToMyCoords(expandView, endRect);

                float startScaleX = (float) anchorArea.width() / (float) endRect.width();
                float startScaleY = (float) anchorArea.height() / (float) endRect.height();

                int startTranslationX = anchorArea.centerX() - endRect.centerX();
                int startTranslationY = anchorArea.centerY() - endRect.centerY();

                expandView.setTranslationX(startTranslationX);
                expandView.setTranslationY(startTranslationY);
                expandView.setScaleX(startScaleX);
                expandView.setScaleY(startScaleY);
                expandView.setVisibility(VISIBLE);

                expandView.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationX(0f)
                        .translationY(0f)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(DURATION_SHORT)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {
                                // Remove the trigger view as soon as the new content starts to zoom in
                                zoomInRunnable.removeTriggerViewIfNeed();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation)
                            {
                                // A cancelled zoom still removes the trigger view, so the old
                                // content is not left behind; removing twice does nothing.
                                zoomInRunnable.removeTriggerViewIfNeed();
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation)
                            {

                            }
                        })
                        .start();
            }
        }

        /**
         * Mirrors zoomIn in reverse: the view fades to transparent while shrinking and moving onto
         * anchorArea, with an accelerating curve. postAnimation runs when the animation ends or is
         * cancelled.
         */
        public void zoomOut(Rect anchorArea, View expandView, ViewGroup containerView, Runnable postAnimation)
        {
            if (anchorArea != null && expandView != null && containerView != null)
            {
                Rect startRect = new Rect();
                expandView.getLocalVisibleRect(startRect);
                containerView.offsetDescendantRectToMyCoords(expandView, startRect);

                float endScaleX = (float) anchorArea.width() / (float) startRect.width();
                float endScaleY = (float)anchorArea.height() / (float)startRect.height();

                int endTranslationX = anchorArea.centerX() - startRect.centerX();
                int endTranslationY = anchorArea.centerY() - startRect.centerY();

                expandView.animate()
                        .alpha(0f)
                        .scaleX(endScaleX)
                        .scaleY(endScaleY)
                        .translationX(endTranslationX)
                        .translationY(endTranslationY)
                        .setInterpolator(new AccelerateInterpolator())
                        .setDuration(DURATION_SHORT)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                if (postAnimation != null)
                                {
                                    postAnimation.run();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation)
                            {
                                if (postAnimation != null)
                                {
                                    postAnimation.run();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation)
                            {

                            }
                        })
                        .start();
            }
        }
    }

    /**
     * Array adapter that greys out links which cannot be opened while offline. Rows are enabled
     * whenever online is true or no flag array was accepted; otherwise each row follows its flag.
     */
    private static class LinkArrayAdapter<T> extends ArrayAdapter<T>
    {
        private boolean[] offlineEnable;
        private boolean online = true;

        public LinkArrayAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        public LinkArrayAdapter(Context context, int resource, int textViewResourceId)
        {
            super(context, resource, textViewResourceId);
        }

        public LinkArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        public LinkArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        public LinkArrayAdapter(Context context, int resource, List<T> objects)
        {
            super(context, resource, objects);
        }

        public LinkArrayAdapter(Context context, int resource, T[] objects)
        {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            // Reflects the enabled state on the row view itself so disabled links look disabled.
            view.setEnabled(isEnabled(position));
            return view;
        }

        public void setOfflineEnable(boolean[] offlineEnable)
        {
            // Only arrays covering every item are kept, so isEnabled never indexes past the end.
            // With 3 links and a 2-entry array the array is ignored and every link stays enabled
            // offline.
            if (offlineEnable != null && offlineEnable.length >= this.getCount())
            {
                this.offlineEnable = offlineEnable;
            }
        }

        @Override
        public boolean isEnabled(int position)
        {
            return online
                    || offlineEnable == null
                    || offlineEnable[position];
        }

        public void setOnline(boolean online)
        {
            this.online = online;
        }

        public boolean getOnline()
        {
            return online;
        }
    }

    /**
     * Holds the arguments of one pending zoom-in. The setters must be called before it runs, and
     * the same instance is reconfigured for each new content.
     */
    private class ChildViewZoomInRunnable implements Runnable
    {
        View child;
        Rect triggerArea;
        View triggerView = null;
        boolean removeTriggerViewInAnimation = false;
        public void setChild(View child)
        {
            this.child = child;
        }

        public void setTriggerArea(Rect triggerArea)
        {
            this.triggerArea = triggerArea;
        }

        public void setTriggerView(View triggerView)
        {
            this.triggerView = triggerView;
        }

        public void setRemoveTriggerViewInAnimation(boolean removeTriggerViewInAnimation)
        {
            this.removeTriggerViewInAnimation = removeTriggerViewInAnimation;
        }

        /**
         * Detaches the old content from its parent when this zoom was set up to replace it; after
         * the first call the view has no parent, so repeated calls do nothing.
         */
        public void removeTriggerViewIfNeed()
        {
            if (removeTriggerViewInAnimation
                    && triggerView != null
                    && triggerView.getParent() != null)
            {
                ((ViewGroup) triggerView.getParent()).removeView(triggerView);
            }
        }

        @Override
        public void run()
        {
            if (child != null)
            {
                // The child may have been removed before the delayed run, so the zoom happens only
                // while it is still inside a ViewGroup, whose coordinates zoomIn uses.
                if (child.getParent() != null && child.getParent() instanceof ViewGroup)
                {
                    animationHelper.zoomIn(this, triggerArea, child, (ViewGroup) child.getParent());
                }
            }
        }
    }
}
