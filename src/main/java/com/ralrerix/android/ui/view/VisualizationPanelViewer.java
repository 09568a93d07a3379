/*
 * Hosts one visualization view in a vertical LinearLayout, either directly or wrapped in a
 * TwoDScrollView that fills the panel, with an optional title bar above it. addViewer and
 * addVizChild put the child into whichever container is current. setNeedScroll removes or builds
 * the scroll wrapper and moves the remembered vizChild into the new container. The wrapper's
 * scroll bars start disabled and are switched on by the first scroll callback. Layout params for
 * the child come from the controller given to the constructor.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralrerix.android.ui.controller.IViewerController;

public class VisualizationPanelViewer extends LinearLayout implements IViewerContainer, TwoDScrollView.ScrollListener {
    private IViewerController controller;

    // scroll view as a container for the visualization child
    // if needScroll is true, otherwise it is null
    private TwoDScrollView scrollView;
    /**
     * The most recently added visualization view, kept so setNeedScroll can move it when the
     * scroll wrapper is added or removed.
     */
    private View vizChild;
    /**
     * Defaults to true, so the first addVizChild wraps the child in a scroll view unless
     * setNeedScroll(false) is called before it.
     */
    private boolean needScroll = true;

    public VisualizationPanelViewer(Context context, AttributeSet attrs, IViewerController controller) {
        super(context, attrs, 0);
        this.controller = controller;
        init();
    }

    public VisualizationPanelViewer(Context context, IViewerController controller) {
        this(context, null, controller);
    }

    @Override
    public void destroyViewer() {
    }

    @Override
    public void addViewer(IViewer viewer) {
        // The controller's params may be null, and addVizChild then adds the view with default
        // params.
        addVizChild((View) viewer, this.controller.generateLayoutParamsforVizChild());
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void onScroll(TwoDScrollView view) {
        // The wrapper is created with both scroll bars disabled, so they stay hidden until the
        // user first scrolls.
        view.setHorizontalScrollBarEnabled(true);
        view.setVerticalScrollBarEnabled(true);
    }

    @Override
    public void onEndScroll(TwoDScrollView view) {
    }

    // adds or removes the scroll container and moves the current vizChild accordingly
    public void setNeedScroll(boolean needScroll) {
        this.needScroll = needScroll;

        // if switch from one who need to scroll to another who does not
        if (!this.needScroll && scrollView != null && scrollView.getParent() == this) {
            // The child is detached from the scroll view first because Android's addView rejects a
            // view that still has a parent.
            scrollView.removeAllViews();
            removeView(scrollView);
            scrollView = null;

            if (vizChild != null) {
                // Goes through addViewer so the child gets fresh params from the controller; with
                // scrollView now null and needScroll false, addVizChild adds it straight to this
                // panel.
                addViewer((IViewer) vizChild);
            }
        }

        // if switch from one who does not need to scroll to another
        if (this.needScroll && (scrollView == null || scrollView.getParent() == null)) {
            scrollView = new TwoDScrollView(getContext());
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setOnScrollListener(this);
            addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Fill-viewport stretches the child to at least the height of the scroll view.
            scrollView.setFillViewport(true);
            if (vizChild != null) {
                ViewGroup.LayoutParams params = this.controller.generateLayoutParamsforVizChild();

                if (params == null) {
                    scrollView.addView(vizChild);
                }
                else {
                    scrollView.addView(vizChild, params);
                }
            }
        }
    }

    public void addVizChild(View vizChidViewer, ViewGroup.LayoutParams params) {
        // Lazily creates the same scroll wrapper that setNeedScroll builds, on the first add that
        // needs scrolling.
        if (scrollView == null && needScroll) {
            scrollView = new TwoDScrollView(getContext());
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setOnScrollListener(this);
            addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            scrollView.setFillViewport(true);
        }

        // The target is chosen by hasScrollContainer, not needScroll, so a wrapper that is not
        // attached leads to a direct add.
        if (hasScrollContainer()) {
            if (params == null) {
                scrollView.addView(vizChidViewer);
            }
            else {
                scrollView.addView(vizChidViewer, params);
            }

        }
        else {
            if (params == null) {
                addView(vizChidViewer);
            }
            else {
                addView(vizChidViewer, params);
            }
        }

        // Only the reference changes here; any earlier child is not removed from its container.
        vizChild = vizChidViewer;
    }

    public View getVizChild() {
        return vizChild;
    }

    public void addTitleBar(final TitleBarViewer titleView, int titleHeight) {
        if (titleView != null) {
            // Index 0 places the title bar above the scroll wrapper or child, at full width and
            // the given height in pixels.
            addView(titleView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight));
        }
    }

    public boolean hasScrollContainer() {
        // True only while the wrapper exists and is attached to this panel.
        return (scrollView != null && scrollView.getParent() == this);
    }
}
