/*
 * Hosts the viewer of one panel from a panel stack and picks one of four arrangements for it:
 * directly inside this layout, inside a two-direction scroll view, inside a paging scroll view, or
 * inside a paging scroll view with a nested two-direction scroll view. getContainerType makes that
 * choice in the constructor from the panel count, whether scrolling switches panels, info-window
 * mode and whether the current panel is larger than the visible area. Viewers added later go to
 * the container that matches mContainerType, and each path ends by refreshing the dot indicator.
 * Page-end scrolls and dot taps report panel changes to the delegate. changeContainerTypeIfNeed
 * moves the live panel when its overflow state changes, so mContainerType, mPagingContainer and
 * mScrollViewForNoPaging must always agree.
 */
package com.ralrerix.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.PanelStackViewerController;
import com.ralrerix.android.utils.FormatUtils;

import java.io.File;

public class PanelStackViewer extends SimpleRelativeLayout implements IViewerContainer, PagingScrollView.PageListener, TwoDScrollView.ScrollListener, DottedPageControl.onCircleItemSelectedListener {

    /**
     * Supplies all sizes, flags and panel indexes. The two-argument constructor dereferences it at
     * once, so it must not be null there.
     */
    PanelStackViewerController panelStackViewerController;

    /**
     * Created only for non-analysis content. Border and invalidate calls check it for null and do
     * nothing when it is absent.
     */
    PanelStackBackgroundView mBackgroundView;

    int mOnePanelWidthInPixel;
    int mOnePanelHeightInPixel;


    /**
     * Dot indicator geometry in dp. The constructor converts each value to pixels with
     * FormatUtils.dpsToPixelsInt.
     */
    final int mSelectorPaddingBottom = 10;
    final int mSelectedDotRadius = 4;
    final int mUnSelectedDotRadius = 3;
    final int mDotsCenterDistance = 16;
    /**
     * Opaque black for the selected dot's shadow, and dark gray at alpha 127 of 255 (about half)
     * for the unselected dots.
     */
    final int mSelectedShadowColor = Color.argb(255, 0, 0, 0);
    final int mUnSelectedShadowColor = Color.argb(127, 33, 33, 33);
    final int mShadowRadius = 5;


    /**
     * Set only for the two paging arrangements and null otherwise. Several methods branch on that
     * null instead of reading mContainerType.
     */
    PagingScrollView mPagingContainer;
    /**
     * The standalone two-direction scroll view used when paging is off but the panel overflows.
     * The nested one inside the paging view is not kept here.
     */
    CustomScrollView mScrollViewForNoPaging;
    EnumContainerType mContainerType;
    /**
     * Null unless the controller asks for a docked selector. Every use checks it first.
     */
    DottedPageControl mDockedSelectorViewer;
    /**
     * Receives panel-change requests from page scrolls and dot taps.
     */
    Commander.PanelStackManipulateDelegate delegate;


    /**
     * Built lazily once and reused, so setupDropShadowAboveLollipop can compare by identity before
     * setting it again.
     */
    ViewOutlineProvider outlineProvider;


    /**
     * Content view of the paging scroll view when no nested scroll view is needed. getPanelParent
     * returns it for EnumPagingScrollViewAsContainer, so viewers added to it go into a page of the
     * paging container.
     */
    public class CustomPagingContentView extends SimpleRelativeLayout implements IViewerContainer {

        public CustomPagingContentView(Context context) {
            super(context);
        }

        @Override
        public void destroyViewer() {

        }

        @Override
        public void addViewer(IViewer iViewer) {
            // Places the viewer at the controller's current panel index. The dots then move to
            // that same index.
            addViewerToPagingScrollView(iViewer);
            updateDockedSelectorViewer(getPanelStackViewerController().getCurrentPanelIndex());
        }
    }

    /**
     * Two-direction scroll view that also accepts viewers. One instance is the standalone
     * container, and another is nested as the paging view's scroll content.
     */
    public class CustomScrollView extends TwoDScrollView implements IViewerContainer {

        public CustomScrollView(Context context) {
            super(context);
        }

        @Override
        public void destroyViewer() {

        }

        @Override
        public void addViewer(IViewer iViewer) {
            // When nested, the viewer still goes into the paging container's page slot. When
            // standalone, any previous panel is replaced, so it holds at most one child.
            if (mContainerType == EnumContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer) {
                addViewerToPagingScrollView(iViewer);
            } else if (mContainerType == EnumContainerType.EnumTwoDScrollViewAsContainer) {
                removeAllViews();
                addView(setViewerLayoutParams(iViewer));
            }
            // Resets the scroll position so a newly added panel starts at its top-left corner
            // instead of the previous panel's offset.
            scrollTo(0, 0);
            updateDockedSelectorViewer(getPanelStackViewerController().getCurrentPanelIndex());
        }
    }

    private enum EnumContainerType {
        EnumPanelStackViewerAsContainer, EnumTwoDScrollViewAsContainer, EnumPagingScrollViewAsContainer, EnumPagingScrollViewWithTwoDScrollViewAsContainer
    }; //if number of panels in panelstack is bigger than 1 and 'scroll switches panel' is true, EnumPagingScrollViewAsContainer
    //if textbox w/ overflow == true, EnumTwoDScrollViewAsContainer
    // EnumPagingScrollViewWithTwoDScrollViewAsContainer only exists when we have 1st 2 conditions true




    /**
     * A bare view with no controller: the two-argument constructor needs one for everything it
     * builds.
     */
    public PanelStackViewer(Context context) {
        super(context);
    }

    /**
     * Order matters: the background is added first and the container next, and the dot indicator
     * is added last so it is drawn above both.
     */
    public PanelStackViewer(Context context, PanelStackViewerController iPanelStackViewerController) {
        super(context);

        this.panelStackViewerController = iPanelStackViewerController;
        // Analysis content gets no background view, which also makes setBorderDrawable and
        // invalidateBackground do nothing.
        if (!panelStackViewerController.isAnalysisContent()) {
            mBackgroundView = new PanelStackBackgroundView(context, iPanelStackViewerController);
            this.addView(mBackgroundView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        setOnePanelSize();
        mContainerType = getContainerType();
        // EnumPanelStackViewerAsContainer adds no container, and viewers later go straight into
        // this layout.
        switch (mContainerType) {
            case EnumTwoDScrollViewAsContainer:
                addTwoDScrollView(context);
                break;
            case EnumPagingScrollViewAsContainer:
                addPagingScrollView(context, false);
                break;
            case EnumPagingScrollViewWithTwoDScrollViewAsContainer:
                addPagingScrollViewAndTwoDScrollView(context);
                break;
            case EnumPanelStackViewerAsContainer:
            default:
                break;
        }
        //init indicators
        {
            PanelStackViewerController lPanelStackViewerController = getPanelStackViewerController();
            // The indicator spans the full width at the bottom. Its margins match the border and
            // shadow paddings, so it sits inside the drawn border.
            if (lPanelStackViewerController.needDrawDockedSelector()) {
                Context lContext = this.getContext();
                int lPadding = FormatUtils.dpsToPixelsInt(mSelectorPaddingBottom, lContext);
                mDockedSelectorViewer = new DottedPageControl(lContext,
                        getPanelStackViewerController().getNumberOfPanels(), FormatUtils
                        .dpsToPixelsInt(mSelectedDotRadius, lContext), FormatUtils
                        .dpsToPixelsInt(mUnSelectedDotRadius, lContext), FormatUtils
                        .dpsToPixelsInt(mDotsCenterDistance, lContext), FormatUtils
                        .dpsToPixelsInt(mShadowRadius, lContext), mSelectedShadowColor,
                        mUnSelectedShadowColor);
                mDockedSelectorViewer.setPadding(lPadding, lPadding, lPadding, lPadding);
                mDockedSelectorViewer.setOnCircleItemSelectedListener(this);
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                Rect lMargins = lPanelStackViewerController.getPaddingsForBorderAndShadow();
                lParams.leftMargin = lMargins.left;
                lParams.rightMargin = lMargins.right;
                lParams.bottomMargin = lMargins.bottom;
                addView(mDockedSelectorViewer, lParams);
            }
        }

        // A fixed description, independent of content.
        setContentDescription("PanelStackViewer");
    }

    @Override
    public void destroyViewer() {

    }

    @Override
    public void addViewer(IViewer iViewer) {
        // Drops any previous panel or container but keeps the title bar, the dots and the
        // background view.
        removePanelViewerAndContainer();
        addView(setViewerLayoutParams(iViewer));
        // Re-sorts the dots to the top of the child order after the new panel is added.
        updateDockedSelectorViewer(getPanelStackViewerController().getCurrentPanelIndex());
    }

    /**
     * Asks Utils for layout params sized against the current container from getPanelParent. When
     * Utils returns null, the viewer keeps the params it already has.
     */
    private View setViewerLayoutParams(IViewer iViewer) {
        ViewGroup.LayoutParams layoutParams = Utils.getLayoutParamsForViewer(iViewer, (ViewGroup) getPanelParent(), getPanelStackViewerController());
        View lView = null;
        if (iViewer instanceof View) {
            lView = (View) iViewer;
        }
        if (layoutParams != null) {
            lView.setLayoutParams(layoutParams);
        }
        return lView;
    }

    private void addViewerToPagingScrollView(IViewer iViewer) {
        // Restores the scroll permission that onPageEndScroll switched off while a panel change
        // was pending.
        this.setContainerAllowScroll(getPanelStackViewerController().isScrollSwitchPanelAllowed());
        mPagingContainer.setPageAt(setViewerLayoutParams(iViewer), panelStackViewerController.getCurrentPanelIndex());
    }


    /***  Scroll View Initialization ***/

    private void addTwoDScrollView(Context context) {
        // Reuses the existing scroll view. It is detached from any former parent and emptied
        // first, because a view that still has a parent cannot be added again.
        if (mScrollViewForNoPaging == null) {
            mScrollViewForNoPaging = new CustomScrollView(context);
            mScrollViewForNoPaging.setHorizontalScrollBarEnabled(true);
            mScrollViewForNoPaging.setOnScrollListener(this);
        }
        if (mScrollViewForNoPaging.getParent() != null) {
            ((ViewGroup) mScrollViewForNoPaging.getParent()).removeView(mScrollViewForNoPaging);
        }

        mScrollViewForNoPaging.removeAllViews();

        // Uses the container params variant passed true. The nested scroll view in
        // addTwoDScrollViewToPagingScrollView uses the variant passed false.
        addView(
                mScrollViewForNoPaging,
                getPanelStackViewerController().getPanelsContainerLayoutParams(true));
    }

    private void addTwoDScrollViewToPagingScrollView(Context context) {
        // Does nothing until addPagingScrollView has created the paging container, which is why
        // addPagingScrollViewAndTwoDScrollView calls them in that order.
        if (this.mPagingContainer != null) {
            CustomScrollView scrollContainer = new CustomScrollView(context);
            // setFillViewport stretches content that is smaller than the viewport to fill it.
            scrollContainer.setFillViewport(true);
            scrollContainer.setHorizontalScrollBarEnabled(true);
            scrollContainer.setOnScrollListener(this);
            RelativeLayout.LayoutParams lParams = getPanelStackViewerController().getPanelsContainerLayoutParams(false);
            scrollContainer.setLayoutParams(lParams);
            this.mPagingContainer.setScrollContentView(scrollContainer);
        }
    }

    private void addPagingScrollViewAndTwoDScrollView(Context context) {
        // Creates the paging view without a content view, so the nested scroll view set next
        // becomes the place where panels go.
        addPagingScrollView(context, true);
        addTwoDScrollViewToPagingScrollView(context);
    }

    private void addPagingScrollView(Context context, boolean needTwoDScrollView) {
        // The paging view is created with the total panel count, for example three pages for a
        // three-panel stack.
        mPagingContainer = new PagingScrollView(context, getPanelStackViewerController().getNumberOfPanels());

        RelativeLayout.LayoutParams lContainerLayoutParams = panelStackViewerController.getPanelsContainerLayoutParams(true);
        // Without a nested scroll view, pages go through a CustomPagingContentView. With one, the
        // caller sets the scroll content view instead.
        if(!needTwoDScrollView) {
            CustomPagingContentView contentView = new CustomPagingContentView(context);
            mPagingContainer.setContentView(contentView);
        }
        mPagingContainer.setPageListener(this);
        this.setContainerAllowScroll(getPanelStackViewerController().isScrollSwitchPanelAllowed());
        addView(mPagingContainer,lContainerLayoutParams);
    }

    public void changeContainerTypeIfNeed() {
        PanelStackViewerController panelStackViewerController = getPanelStackViewerController();
        boolean lNeedUpdateDockedSelector = false;
        // Only stacks that are not info windows and whose text may overflow can switch. Everything
        // else keeps the arrangement chosen at construction.
        if (!panelStackViewerController.isPanelStackAsInfoWindow() && panelStackViewerController.isTextOverflow()) {
            // The displaying index, not the current index, is where a moved panel is put back in
            // the paging view.
            int index = panelStackViewerController.getCurrentDisplayingPanelIndex();
            View lPanel;
            switch (mContainerType) {
                case EnumTwoDScrollViewAsContainer:
                    // The panel no longer overflows, so it leaves the scroll view and sits
                    // directly in this layout with container params.
                    if (!needTwoDScrollViewForPanel()) {
                        lPanel = mScrollViewForNoPaging.getChildAt(0);
                        mScrollViewForNoPaging.removeView(lPanel);
                        removeView(mScrollViewForNoPaging);
                        if (lPanel != null) {
                            addView(lPanel, panelStackViewerController.getPanelsContainerLayoutParams(true));
                        }
                        mContainerType = EnumContainerType.EnumPanelStackViewerAsContainer;
                        lNeedUpdateDockedSelector = true;
                    }
                    break;
                case EnumPagingScrollViewAsContainer:
                    // The panel now overflows, so a nested scroll view is inserted and the same
                    // panel is put back at its page index.
                    if (needTwoDScrollViewForPanel()) {
                        lPanel = mPagingContainer.getCurrentItem();
                        mPagingContainer.removeCurrentItem();
                        addTwoDScrollViewToPagingScrollView(this.getContext());
                        if (lPanel != null) {
                            mPagingContainer.setPageAt(lPanel, index);
                        }
                        mContainerType = EnumContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer;
                    }
                    break;
                case EnumPagingScrollViewWithTwoDScrollViewAsContainer:
                    if (!needTwoDScrollViewForPanel()) {
                        lPanel = mPagingContainer.getCurrentItem();
                        mPagingContainer.removeCurrentItem();
                        // Removes the nested scroll view. A CustomPagingContentView is then
                        // created only if the paging view lacks one.
                        mPagingContainer.setScrollContentView(null);
                        if (!(mPagingContainer.getContentView() instanceof CustomPagingContentView)) {
                            CustomPagingContentView contentView = new CustomPagingContentView(this.getContext());
                            mPagingContainer.setContentView(contentView);
                        }
                        if (lPanel != null) {
                            mPagingContainer.setPageAt(lPanel, index);
                        }
                        mContainerType = EnumContainerType.EnumPagingScrollViewAsContainer;
                    }
                    break;
                case EnumPanelStackViewerAsContainer:
                    if (needTwoDScrollViewForPanel()) {
                        lPanel = null;
                        // Uses the first PanelViewer child. Other children, such as the title bar
                        // or dots, are not moved.
                        for (int i = 0; i < this.getChildCount(); i ++) {
                            View child = getChildAt(i);
                            if (child instanceof PanelViewer) {
                                lPanel = child;
                                break;
                            }
                        }

                        removeView(lPanel);
                        this.addTwoDScrollView(getContext());
                        if (lPanel != null) {
                            // The scroll view is a FrameLayout, so the panel's relative-layout
                            // params are rebuilt as frame params with the same width and height.
                            ViewGroup.LayoutParams preParams = lPanel.getLayoutParams();
                            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(preParams.width, preParams.height);
                            mScrollViewForNoPaging.addView(lPanel, lParams);
                        }
                        mContainerType = EnumContainerType.EnumTwoDScrollViewAsContainer;
                        lNeedUpdateDockedSelector = true;
                    }
                    break;
            }
            // Only the two non-paging transitions re-add children to this layout, so only they
            // re-sort the dots to the top.
            if (lNeedUpdateDockedSelector) {
                updateDockedSelectorViewer(getPanelStackViewerController().getCurrentPanelIndex());
            }
        }
    }

    public EnumContainerType getContainerType() {
        PanelStackViewerController panelStackViewerController = getPanelStackViewerController();

        EnumContainerType containerType;
        // Paging is used when the stack is an info window, or when it has two or more panels and
        // scrolling may switch panels. For example, three panels with switching allowed use
        // paging, and one panel never does unless it is an info window.
        if(!panelStackViewerController.isPanelStackAsInfoWindow() && (panelStackViewerController.getNumberOfPanels() <= 1 || !panelStackViewerController.isScrollSwitchPanelAllowed())) {
            if (this.needTwoDScrollViewForPanel()) {
                containerType = EnumContainerType.EnumTwoDScrollViewAsContainer;
            } else {
                containerType = EnumContainerType.EnumPanelStackViewerAsContainer;
            }
        } else {
            if (this.needTwoDScrollViewForPanel()) {
                containerType = EnumContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer;
            } else {
                containerType = EnumContainerType.EnumPagingScrollViewAsContainer;
            }
        }
        return containerType;
    }

    /**
     * The index advances only past kept views, because removing a child shifts the next one into
     * the same index. For example, with the children background, panel and dots: index 0 is kept,
     * the panel at 1 is removed, the dots move to 1 and are kept, and the loop stops at 2.
     */
    private void removePanelViewerAndContainer() {
        int lViewNumberIndex = 0;
        while (this.getChildCount() > lViewNumberIndex) {
            View lView = this.getChildAt(lViewNumberIndex);
            if (lView instanceof TitleBarViewer
            || lView instanceof DottedPageControl || lView instanceof PanelStackBackgroundView) {
                lViewNumberIndex ++;
                continue;
            }
            this.removeViewAt(lViewNumberIndex);
        }
    }


    /********   Panel Size Manipulating  ********/

    public PanelStackViewerController getPanelStackViewerController() {
        return panelStackViewerController;
    }

    public void setPanelStackViewerController(PanelStackViewerController panelStackViewerController) {
        this.panelStackViewerController = panelStackViewerController;
    }

    public boolean hasExtraContainer() {
        // False only when the panel sits directly in this layout.
        return mContainerType == EnumContainerType.EnumPanelStackViewerAsContainer ? false : true;
    }

    /**
     * The casts assume the paging view's content view or scroll content view was set by the
     * matching setup path for the current mContainerType.
     */
    public IViewerContainer getPanelParent() {
        IViewerContainer parent;
        switch(mContainerType) {
            case EnumTwoDScrollViewAsContainer:
                parent = mScrollViewForNoPaging;
                break;
            case EnumPagingScrollViewAsContainer:
                parent = (CustomPagingContentView) mPagingContainer.getContentView();
                break;
            case EnumPagingScrollViewWithTwoDScrollViewAsContainer:
                parent = (CustomScrollView) mPagingContainer.getScrollContentView();
                break;
            default:
                parent = this;
                break;
        }
        return parent;
    }

    /**
     * Returns null for the direct arrangement. Both container classes used here are FrameLayout
     * subclasses.
     */
    public FrameLayout getExtraPanelsContainer() {
        FrameLayout parent = null;
        if (mContainerType == EnumContainerType.EnumPagingScrollViewAsContainer
                || mContainerType == EnumContainerType.EnumPagingScrollViewWithTwoDScrollViewAsContainer) {
            parent = mPagingContainer;
        } else if (mContainerType == EnumContainerType.EnumTwoDScrollViewAsContainer){
            parent = mScrollViewForNoPaging;
        }
        return parent;
    }

    public void setManipulateDelegate(
            Commander.PanelStackManipulateDelegate sDelegate) {
        this.delegate = sDelegate;
    }


    /**
     * Compares the current panel's frame with the stack's content height (the full frame height
     * for analysis content, otherwise the height without the title bar) and with the stack width.
     */
    public boolean needTwoDScrollViewForPanel() {
        PanelStackViewerController lController = getPanelStackViewerController();
        RectF lPanelFrame = lController.getCurrentPanelViewerController().getActualFrame();
        RectF lActualFrame = lController.getActualFrame();
        float panelStackContentHeight;
        if (lController.isAnalysisContent()) {
            panelStackContentHeight = lActualFrame.height();
        } else {
            panelStackContentHeight = lController.getHeightNoTitlebar();
        }
        // The panel is out of the visible area if either dimension is larger. For example, a
        // content height of 500 with a panel height of 600 counts as out of screen.
        boolean panelOutScreenFlag =
                panelStackContentHeight < lPanelFrame.height()
                        || (lActualFrame.width() < lPanelFrame.width());

        // True only when text overflow is on and the panel is out of screen; otherwise the
        // info-window flag decides. An info-window stack therefore always gets a scroll view.
        return (!lController.isTextOverflow() || !panelOutScreenFlag) ?
                lController.isPanelStackAsInfoWindow() : true;
    }

    public void onPageSelected(int index) {

    }

    /**
     * A real change freezes paging until addViewerToPagingScrollView restores it for the new
     * panel. Scrolling back to the displayed index sends nothing.
     */
    public void onPageEndScroll(int index) {
        mPagingContainer.getCurrentItem();
        int displayIndex = getPanelStackViewerController().getCurrentDisplayingPanelIndex();
        if (index != displayIndex) {
            PanelStackViewer.this.setContainerAllowScroll(false);
            // The delegate receives the target index as a decimal string, for example "2".
            delegate.onPanelChanged(getPanelStackViewerController().getPanelStackNode(), Integer.toString(index), null);
        }
    }

    @Override
    public void onCircleItemSelected(int index) {
        // With paging, a tap takes the same path as a finished scroll, so tapping the current dot
        // does nothing. Without paging, every tap is reported.
        if (mPagingContainer != null) {
            onPageEndScroll(index);
        } else {
            delegate.onPanelChanged(getPanelStackViewerController().getPanelStackNode(), Integer.toString(index), null);
        }
    }

    public boolean isScrolling() {
        return mPagingContainer != null ? mPagingContainer.isScrolling() : false;
    }

    /**
     * Loading views and screenshot previews are both LinearLayouts built here, so a LinearLayout
     * as the current item also counts as a preview in place.
     */
    public boolean isPreviewPageSetted() {
        boolean result = false;
        ViewGroup extraContainer = getExtraPanelsContainer();
        if (extraContainer instanceof PagingScrollView) {
            if ( ((PagingScrollView)extraContainer).hasCurrentPreviewPage() || (((PagingScrollView)extraContainer).getCurrentItem() instanceof LinearLayout)) {
                result = true;
            }
        }
        return result;
    }


    /*
     Set Panel Width and Panel Height
      */

    private void setOnePanelSize() {
        // Each size is the controller's backend size, scaled to pixels, minus that axis's padding
        // in pixels.
        int lContentHeight = (int) this.panelStackViewerController.getHeightNoTitlebar();
        mOnePanelHeightInPixel = FormatUtils.backendPixelsToPixelsScaledInt(
                lContentHeight, this.panelStackViewerController) - this.panelStackViewerController.getHeightPaddingInPixels();

        int lPanelStackWidth = (int) this.panelStackViewerController.getWidthIncludePadding();
        mOnePanelWidthInPixel = FormatUtils.backendPixelsToPixelsScaledInt(
                lPanelStackWidth, this.panelStackViewerController) - this.panelStackViewerController.getWidthPaddingInPixels();
    }

    public int getPanelWidthInPixel() {
        return this.mOnePanelWidthInPixel;
    }

    public int getPanelHeightInPixel() {
        return this.mOnePanelHeightInPixel;
    }

    /*
    Loading View creation
     */
    public void setLoadingViewAt(int index) {
        // A centered vertical layout holding a spinner. It is sized to fill its parent until a
        // real panel replaces it.
        LinearLayout waitingView = new LinearLayout(this.getContext());
        waitingView.setOrientation(LinearLayout.VERTICAL);
        waitingView.setGravity(Gravity.CENTER);
        // This value is used as both the width and the height of the spinner, in raw pixels.
        final int circleRadius = 80;
        ProgressBar proBar = new ProgressBar(this.getContext());
        waitingView.addView(proBar, new LinearLayout.LayoutParams(circleRadius, circleRadius));
        proBar.setVisibility(View.VISIBLE);
        waitingView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // In paging mode, only the page at the index is replaced. Otherwise the loading view
        // replaces the panel in whichever container is current.
        if (this.mPagingContainer != null) {
            mPagingContainer.setPageAt(waitingView, index);
        } else {
            ViewGroup parent = (ViewGroup) getPanelParent();
            // In this layout the title bar, dots and background must survive, so only panels and
            // containers are removed. A scroll view container is simply emptied.
            if (parent == this) {
                removePanelViewerAndContainer();
                waitingView.setLayoutParams(getPanelStackViewerController().getPanelsContainerLayoutParams(true));
            } else {
                parent.removeAllViews();
            }
            parent.addView(waitingView);
        }
        // The dots show the index being loaded, which may differ from the controller's current
        // index.
        updateDockedSelectorViewer(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void removeCurrentPreviewPage() {
        if (mPagingContainer != null) {
            mPagingContainer.removeCurrentPreviewPage();
        }
    }

    public void setPreviewAt(int newIndex) {
        View screenShotView = null;
        // Nothing changes, not even the dots, if previews are off or no screenshot file exists for
        // the index.
        final boolean lIsPreviewEnabled = getPanelStackViewerController().isPreviewEnabled();
        if(lIsPreviewEnabled) {
            screenShotView = generateViewFromImageFile(newIndex);
        }
        if (screenShotView != null){
            if (mPagingContainer != null) {
                mPagingContainer.setPreviewPageAt(screenShotView, newIndex);
            } else {
                ViewGroup parent = (ViewGroup) getPanelParent();
                if (parent == this) {
                    removePanelViewerAndContainer();
                    screenShotView.setLayoutParams(getPanelStackViewerController().getPanelsContainerLayoutParams(true));
                } else {
                    parent.removeAllViews();
                }

                parent.addView(screenShotView);
            }
            updateDockedSelectorViewer(newIndex);
        }
    }

    private LinearLayout generateViewFromImageFile(int index) {
        LinearLayout viewWithImage = null;
        Rect imageRect = new Rect();
        // The controller fills imageRect as an extra output, and the image is sized to it. FIT_XY
        // stretches the bitmap to exactly that size.
        File imageFile = getPanelStackViewerController().getScreenShotFileViaIndexBasedOnOrientation(index, imageRect);
        if (imageFile != null) {
            Uri uri = Uri.fromFile(imageFile);
            ImageView image = new ImageView(this.getContext());
            image.setImageURI(uri);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setLayoutParams(new LinearLayout.LayoutParams( imageRect.width(), imageRect.height()));

            LinearLayout shotLayout = new LinearLayout(this.getContext());
            shotLayout.addView(image);
            shotLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewWithImage = shotLayout;
        }

        return viewWithImage;
    }

    /**
     * Loads screenshots for the pages on either side in paging mode only. Index 0 gets no previous
     * page, and with three panels index 2 gets no next page because 2 + 1 < 3 fails.
     */
    public void setNeighborPreviews(int newIndex) {
        if (mPagingContainer != null) {
            if (newIndex > 0) {
                // generateViewFromImageFile returns null when there is no screenshot, and that
                // null is passed on as it is.
                View prePage = generateViewFromImageFile(newIndex - 1);
                mPagingContainer.setPreviousPage(prePage);
            }
            if (newIndex + 1 < getPanelStackViewerController().getNumberOfPanels()) {
                View nextPage = generateViewFromImageFile(newIndex + 1);
                mPagingContainer.setNextPage(nextPage);
            }
        }
    }


    /****     Scroll     ****/

    @Override
    public void onScroll(TwoDScrollView scrollView) {
        // Both scroll views register this class as their listener, so scrolling in either one
        // reaches the controller.
        getPanelStackViewerController().onPanelScroll();
    }

    @Override
    public void onEndScroll(TwoDScrollView scrollView) {
        getPanelStackViewerController().onPanelEndScroll();
    }


    /****     Touch/Click Event Handling     ****/

    /**
     * Notify the PanelStackViewerController when touch down is handled
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent event) {
        // The superclass dispatches first, so the controller hears about a touch-down only after
        // the children have handled it. The original result is returned unchanged.
        boolean lResult = super.dispatchTouchEvent(event);
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            this.panelStackViewerController.afterDispatchEventDown();
        }
        return lResult;
    }

    /**
     * set the flag of container to allow scroll to another panel
     * @param allowScrollEnabled whether the paging container may scroll to another panel
     */
    public void setContainerAllowScroll(boolean allowScrollEnabled) {
        // Has no effect outside the paging arrangements.
        if (mPagingContainer != null) {
            mPagingContainer.setAllowScroll(allowScrollEnabled);
        }

    }

    public void setBorderDrawable(Drawable iBorderDrawable) {
        if (mBackgroundView != null) {
            mBackgroundView.setBorderDrawable(iBorderDrawable);
        }
    }

    public void invalidateBackground() {
        if (mBackgroundView != null) {
            mBackgroundView.postInvalidate();
        }
    }

    public void updateDockedSelectorSize() {
        // Runs only while the dots are attached here. It reapplies the same bottom rule and border
        // margins as the constructor, for example after the border paddings change.
        if (mDockedSelectorViewer != null && mDockedSelectorViewer.getParent() == this) {
            PanelStackViewerController lPanelStackViewerController = getPanelStackViewerController();
            RelativeLayout.LayoutParams lParams = null;
            if (mDockedSelectorViewer.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                lParams = (RelativeLayout.LayoutParams)mDockedSelectorViewer.getLayoutParams();
                lParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                lParams = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            Rect lMargins = lPanelStackViewerController.getPaddingsForBorderAndShadow();
            lParams.leftMargin = lMargins.left;
            lParams.rightMargin = lMargins.right;
            lParams.bottomMargin = lMargins.bottom;
            updateViewLayout(mDockedSelectorViewer, lParams);
        }
    }

    @SuppressLint("NewApi")
    public void setupDropShadowAboveLollipop() {
        PanelStackViewerController lPanelStackViewerController = getPanelStackViewerController();
        // Reuses an existing GradientDrawable background so that a repeated call only changes its
        // color.
        if(Utils.hasLollipop() && lPanelStackViewerController != null) {
            GradientDrawable background = null;
            Drawable currentBackground = getBackground();
            if (currentBackground != null && currentBackground instanceof GradientDrawable) {
                background = (GradientDrawable) currentBackground;
            }

            if (background == null) {
                background = new GradientDrawable();
            }

            // A transparent panel or title bar gets a transparent background and no outline, so
            // the elevation casts no shadow.
            if(lPanelStackViewerController.isPanelTransparent(lPanelStackViewerController.getCurrentPanelIndex()))
            {
                background.setColor(Color.TRANSPARENT);
                setOutlineProvider(null);
            }
            else if(lPanelStackViewerController.isTitleBarTransparent()) {
                background.setColor(Color.TRANSPARENT);
                setOutlineProvider(null);
            } else {
                background.setColor(Color.WHITE);
                // An opaque stack gets a white fill and a rectangle outline matching the view's
                // current size, which the elevation shadow follows.
                if(outlineProvider == null) {
                    outlineProvider = new ViewOutlineProvider() {

                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRect(new Rect(0, 0, view.getWidth(), view.getHeight()));
                        }
                    };
                }

                if(getOutlineProvider() != outlineProvider) {
                    setOutlineProvider(outlineProvider);
                }
            }
            setBackgroundDrawable(background);
            enableDropShadowAboveLollipop();
        }
    }

    @SuppressLint("NewApi")
    private void enableDropShadowAboveLollipop() {
        if(Utils.hasLollipop()) {
            PanelStackViewerController lPanelStackViewerController = getPanelStackViewerController();

            float shadowDepth = lPanelStackViewerController.getDropShadowDepthInPixelScaledAboveLollipop();
            // Sets the elevation only when the depth differs, so calling this repeatedly does
            // nothing once the value matches.
            if(getElevation() != shadowDepth) {
                setElevation(shadowDepth);
            }
        }
    }

    @SuppressLint("NewApi")
    private void disableDropShadowAboveLollipop() {
        if(Utils.hasLollipop()) {
            setElevation(0);
        }
    }

    /**
     * Moves the selection even when the dots are detached. When attached, they are re-added as the
     * last child so later panels or containers do not draw over them; addView without params keeps
     * the view's existing layout params.
     */
    private void updateDockedSelectorViewer(int selectedIndex) {
        if (mDockedSelectorViewer != null) {
            mDockedSelectorViewer.setSelectedItemIndex(selectedIndex);
            if (mDockedSelectorViewer.getParent() == this) {
                if (indexOfChild(mDockedSelectorViewer) != getChildCount() - 1) {
                    removeView(mDockedSelectorViewer);
                    addView(mDockedSelectorViewer);
                }
            }
        }
    }

}
