/*
 * Renders one grid cell as a ViewGroup whose data, formats, frame, text layout and bitmap all come
 * from the bound GridCellMeasurer. The constructor binds a measurer, and replaceMeasurer rebinds
 * the view to another cell. Either way the measurer's mParentView points back here, and the view
 * adds whichever child views the cell needs: inline edit control, HTML view, mark-row view,
 * modification flag, required icon or transaction indicator. onDraw paints background and borders
 * through a BorderDrawable, then text (with an optional text-area icon) or a bitmap. Taps go
 * through a GestureDetector built on attach and lead to a popover control, a selection, link
 * drilling, drill-anywhere or dismissing the info window. Edits return through the data-input
 * delegate: writeToFrontend updates the cell locally, and writeToBackend sends a JSON cell
 * description to the Commander as a TransactionDataChangeManipulation.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.EnumDSSObjectSubType;
import com.ralrerix.android.model.RWGridImpl;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.model.transaction.control.ControlPropertyTextArea;
import com.ralrerix.android.model.transaction.control.EnumControlType;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GridViewerController;
import com.ralrerix.android.ui.controller.transaction.AbstractEditableController;
import com.ralrerix.android.ui.controller.transaction.EnumDataInputControlShowStyle;
import com.ralrerix.android.ui.controller.transaction.IDataInputControlDelegate;
import com.ralrerix.android.ui.controller.transaction.TransactionHelper;
import com.ralrerix.android.ui.controller.transaction.TransactionManager;
import com.ralrerix.android.ui.mainpulation.TransactionDataChangeManipulation;
import com.ralrerix.android.ui.view.grid.html.GridCellHtmlViewBase;
import com.ralrerix.android.ui.view.grid.html.IGridCellHtmlViewDelegate;
import com.ralrerix.android.ui.view.transaction.FlagMarkView;
import com.ralrerix.android.ui.view.transaction.MarkRowView;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * GridCellView class.
 *
 * GridCellView stands for the view of a Grid Cell.
 * Per each cell, its info is managed by GridCellMeasurer.
 *
 * The view can be reused by assigning another measurer through replaceMeasurer.
 */
public class GridCellView extends ViewGroup
        implements IDataInputControlDelegate, IGridCellHtmlViewDelegate {

    /**
     * Returns the measurer bound at the moment; replaceMeasurer swaps it, so a reference kept
     * across reuse points at a cell this view no longer shows.
     */
    public GridCellMeasurer getmGridCellMeasurer() {
        return mGridCellMeasurer;
    }

    /**
     * Non-null only while an inline control is shown: showInlineControl sets it and
     * clearInlineControl resets it to null.
     */
    public AbstractEditableController getEditableController() {
        return mEditableController;
    }

    public void setEditableController(AbstractEditableController iController) {
        mEditableController = iController;
    }

    /* Properties */
    // Side indexes for padding and border width: 0 left, 1 top, 2 right, 3 bottom.
    public GridCellMeasurer mGridCellMeasurer;
    /**
     * Created lazily by updateBorderDrawer and then kept for the view's life; its bounds are in
     * view-local coordinates, from (0, 0) to the frame size.
     */
    private BorderDrawable mBorderDrawer;
    /**
     * Set anew on every drawAdditionalIcon call, so getTextDrawPoint reserves room only for the
     * icon of the latest draw.
     */
    private Drawable mAdditionalIcon;
    /**
     * Present only for HTML-link cells; showHtmlView creates it and clearHtmlView detaches and
     * drops it.
     */
    private GridCellHtmlViewBase mHtmlView;
    private AbstractEditableController mEditableController;
    /**
     * Modification flag; showModificationFlag adds it when the cell is modified and removes it
     * when the cell is not.
     */
    private View mFlagView;
    /**
     * Mark-row child, created only for mark-row cells that are not empty; clearMarkRowView
     * detaches its delegate before removing it.
     */
    private MarkRowView mMarkRowView;
    /**
     * Three independent highlight sources, combined by isHighlight; any one being true turns the
     * background into the controller's selection colour.
     */
    private boolean mTempHighlight;
    private boolean mSelectionHighlight;
    private boolean mActionPopoverHighlight;
    /**
     * Created once and kept when detached, so showRequiredIcon can attach the same view again.
     */
    private View mRequiredIconView;
    /**
     * Added or removed only by showTransactionIndicator, so at most one indicator exists.
     */
    private ImageView mTransactionIndicator;

    /**
     * Read by updateBorderDrawer whenever the background is refreshed; onDraw refreshes the
     * background on every pass, so a flag change shows after the next invalidate.
     */
    public boolean isHighlight() {
        return mSelectionHighlight || mTempHighlight || mActionPopoverHighlight;
    }

    /**
     * None of the three setters invalidates; the caller must call invalidate for the change to be
     * painted, as handleDrillingHighlight does.
     */
    public void setSelectionHighlight(boolean selectionHighlight) {
        this.mSelectionHighlight = selectionHighlight;
    }

    public void setTempHighlight(boolean tempHighlight) {
        this.mTempHighlight = tempHighlight;
    }

    public void setActionPopoverHighlight(boolean actionPopoverHighlight){
        this.mActionPopoverHighlight = actionPopoverHighlight;
    }

    /**
     * Binds the measurer and builds all drawing state and child views, then starts image loading.
     */
    public GridCellView(Context context, GridCellMeasurer iGridCellMeasurer) {
        super(context);

        // A ViewGroup skips onDraw by default; without this the border, text and bitmap would
        // never be painted.
        setWillNotDraw(false);

        mGridCellMeasurer = iGridCellMeasurer;
        // Links the measurer back to this view; replaceMeasurer clears this link on the old
        // measurer before binding a new one.
        mGridCellMeasurer.mParentView = this;

        // Runs before updateViewInfo, so whatever highlight state the controller applies is
        // already set when the background is chosen for the first time.
        mGridCellMeasurer.getGridViewerController().applyHighlightAfterReuseCellView(this);

        mHtmlView = null;
        // A fresh binding has nothing to compare with, so every part is applied: layout params,
        // bounds, background, border styles and colours, and rotation.
        updateViewInfo(true, true, true, true, true);
        if (mGridCellMeasurer.getGridViewerController().getShouldUseSoftwareLayer()) {
            // The cell's text paint also serves as the layer paint, which is one reason hDrawText
            // restores its underline flag after drawing.
            setLayerType(View.LAYER_TYPE_SOFTWARE, mGridCellMeasurer.mGridCell.mTextPaint);
        }

        // showInlineControl also adds the modification flag and the transaction indicator; the
        // required icon comes last so it is added above the other children.
        showInlineControl();
        showHtmlView();
        showMarkRowView();
        showRequiredIcon();
        // Image loading for the measurer; recycleImage and replaceMeasurer cancel it.
        mGridCellMeasurer.startImageService();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The detector is built here because getHandler returns the view's handler only once it is
        // attached; until then onTouchEvent falls back to default handling.
        this.gestureDetector = new GestureDetector(getContext(), new SimpleGestureListener(), getHandler());
    }

    /**
     * Layout child views.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child positions are local to this view and come from the measurer's frame, borders and
        // padding, not from l, t, r and b.
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View childView = this.getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                // The HTML child sits at the aligned point with its content width and the full
                // frame height, not the inner height.
                if (mHtmlView != null && childView.equals(mHtmlView.getView())) {
                    Point lPoint = this.getHtmlDrawPoint();
                    int lWidth = mHtmlView.getContentSize().x;
                    int lHeight = mGridCellMeasurer.getFrame().height();
                    childView.layout(
                            lPoint.x,
                            lPoint.y,
                            lPoint.x + lWidth,
                            lPoint.y + lHeight
                    );
                }
                else if (mRequiredIconView != null && childView == mRequiredIconView) {
                    // Required icon: top-right corner, inside the right border and padding and
                    // below the top border and padding, at its measured size.
                    int lRightLimit = mGridCellMeasurer.getFrame().width();
                    int lRight = lRightLimit
                            - mGridCellMeasurer.getBorderLineWidth(2)
                            - mGridCellMeasurer.getScaledPadding(2);
                    int lLeft = lRight - childView.getMeasuredWidth();
                    int lTop = mGridCellMeasurer.getBorderLineWidth(1)
                                + mGridCellMeasurer.getScaledPadding(1);
                    childView.layout(
                            lLeft,
                            lTop,
                            lRight,
                            lTop + childView.getMeasuredHeight()
                    );
                }
                else if(mTransactionIndicator != null && childView == mTransactionIndicator) {
                    // The transaction indicator uses the same top-right placement as the required
                    // icon.
                    int lRightLimit = mGridCellMeasurer.getFrame().width();
                    int lRight = lRightLimit
                            - mGridCellMeasurer.getBorderLineWidth(2)
                            - mGridCellMeasurer.getScaledPadding(2);
                    int lLeft = lRight - childView.getMeasuredWidth();
                    int lTop = mGridCellMeasurer.getBorderLineWidth(1)
                            + mGridCellMeasurer.getScaledPadding(1);
                    childView.layout(
                            lLeft,
                            lTop,
                            lRight,
                            lTop + childView.getMeasuredHeight()
                    );
                }
                else {
                    // Every other child (inline control, flag, mark row) goes to the top-left
                    // inside the borders and padding, at its measured size.
                    int lLeft = mGridCellMeasurer.getBorderLineWidth(0)
                            + mGridCellMeasurer.getScaledPadding(0);
                    int lTop = mGridCellMeasurer.getBorderLineWidth(1)
                            + mGridCellMeasurer.getScaledPadding(1);
                    childView.layout(
                            lLeft,
                            lTop,
                            lLeft + childView.getMeasuredWidth(),
                            lTop + childView.getMeasuredHeight()
                    );
                }

            }
        }
    }

    /**
     * Measure each child views.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The view's own size is always the measurer frame; the parent's specs are ignored.
        setMeasuredDimension(
                mGridCellMeasurer.getFrame().width(),
                mGridCellMeasurer.getFrame().height()
        );

        // The inner area at the origin. Example: a 100x40 frame with border 1 and padding 4 on
        // each side gives 90x30.
        Rect lRect = this.rectOfControl(null);
        int lUnspecifiedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lRect.width(), MeasureSpec.UNSPECIFIED);
        int lUnspecifiedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lRect.height(), MeasureSpec.UNSPECIFIED);
        int lExactWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lRect.width(), MeasureSpec.EXACTLY);
        int lExactHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lRect.height(), MeasureSpec.EXACTLY);

        // For the HTML child: when the controller lets width grow, the spec is UNSPECIFIED with
        // size 0, so the content reports its natural width; otherwise it is EXACTLY the frame
        // width minus horizontal padding and borders.
        int widthMS = MeasureSpec.makeMeasureSpec(
                mGridCellMeasurer.getGridViewerController().widthExpandable() ? MeasureSpec.UNSPECIFIED
                        : mGridCellMeasurer.getFrame().width()
                            - (mGridCellMeasurer.getScaledPadding(0) + mGridCellMeasurer.getScaledPadding(2)
                                + mGridCellMeasurer.getBorderLineWidth(0) + mGridCellMeasurer.getBorderLineWidth(2)),
                mGridCellMeasurer.getGridViewerController().widthExpandable() ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY
        );
        // Same rule vertically: UNSPECIFIED when height may grow, otherwise the exact frame height
        // minus vertical padding and borders.
        int heightMS = MeasureSpec.makeMeasureSpec(
                mGridCellMeasurer.getGridViewerController().heightExpandable() ? MeasureSpec.UNSPECIFIED
                        : mGridCellMeasurer.getFrame().height()
                            - (mGridCellMeasurer.getScaledPadding(1) + mGridCellMeasurer.getScaledPadding(3)
                                + mGridCellMeasurer.getBorderLineWidth(1) + mGridCellMeasurer.getBorderLineWidth(3)),
                mGridCellMeasurer.getGridViewerController().heightExpandable() ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY
        );

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View childView = getChildAt(i);

            // HTML child gets the growth-aware specs, flag and mark-row views fill the inner area
            // exactly, the indicator is a fixed square, and anything else gets UNSPECIFIED specs
            // that carry the inner size only as a hint.
            if (mHtmlView != null && childView.equals(mHtmlView.getView())) {
                childView.measure(widthMS, heightMS);
            } else if (childView instanceof FlagMarkView || childView instanceof MarkRowView) {
                childView.measure(lExactWidthMeasureSpec, lExactHeightMeasureSpec);
            } else if (childView == mTransactionIndicator) {
                // Side length of the square transaction indicator, read from a dimension resource
                // through the document viewer activity.
                int size = mGridCellMeasurer.getGridViewerController().getCommander().getDocumentViewerActivity().getResources().getDimensionPixelSize(R.dimen.txn_indicator_size);
                int wms = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
                int hms = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
                childView.measure(wms, hms);
            } else {
                childView.measure(lUnspecifiedWidthMeasureSpec, lUnspecifiedHeightMeasureSpec);
            }

        }

        // Runs after the children are measured, so the HTML content size is known; the controller
        // is told only when that size made the frame grow.
        if (mGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink
                && frameUpdatedForHtmlView()) {
            mGridCellMeasurer
                    .getGridViewerController()
                    .onHtmlViewUpdated(this);
        }
    }

    /**
     * Adds padding and borders to the HTML content size to get the outer size it needs, then
     * widens or lengthens the frame rect returned by getFrame only in an expandable direction and
     * only when more room is needed; it never shrinks. Example: content 120x30, padding 4 and
     * border 1 each side gives 130x40; with a 100x40 frame and width expandable, right becomes
     * left + 130 and the result is true, while height stays because 40 is not above 40.
     */
    private boolean frameUpdatedForHtmlView() {
        boolean updated = false;
        if (mHtmlView != null) {
            Point size = mHtmlView.getContentSize();
            size.x += mGridCellMeasurer.getScaledPadding(0)
                    + mGridCellMeasurer.getScaledPadding(2)
                    + mGridCellMeasurer.getBorderLineWidth(0)
                    + mGridCellMeasurer.getBorderLineWidth(2);
            size.y += mGridCellMeasurer.getScaledPadding(1)
                    + mGridCellMeasurer.getScaledPadding(3)
                    + mGridCellMeasurer.getBorderLineWidth(1)
                    + mGridCellMeasurer.getBorderLineWidth(3);
            Rect frame = mGridCellMeasurer.getFrame();
            updated = false;
            if(mGridCellMeasurer.getGridViewerController().widthExpandable() && size.x > frame.width()) {
                frame.right = frame.left + size.x;
                updated = true;
            }
            if(mGridCellMeasurer.getGridViewerController().heightExpandable() && size.y > frame.height()) {
                frame.bottom = frame.top + size.y;
                updated = true;
            }
        }
        return updated;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Only the background is refreshed here (bounds, border style and colour are left alone),
        // so highlight changes show on every redraw.
        this.updateBorderDrawer(false, true, false, false);
        mBorderDrawer.draw(canvas);

        // Text and the text-area icon are drawn here only when no inline control child covers the
        // cell. HTML-link and mark-row cells draw nothing themselves; their content is the HTML
        // child view or the mark-row child view.
        if(mGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeText
                && !this.hasInlineControl() ) {
            // The icon is drawn first because drawAdditionalIcon sets mAdditionalIcon, and
            // getTextDrawPoint subtracts that icon's width from the text area.
            this.drawAdditionalIcon(canvas);
            this.hDrawText(canvas);
        } else if(mGridCellMeasurer.mGridCell.isCellShowAsImage()) {
            // Image cells paint nothing until the measurer's bitmap has loaded.
            if(mGridCellMeasurer.mBitmap != null) {
                Point lPoint = this.getImageDrawPoint();
                canvas.drawBitmap(
                        mGridCellMeasurer.mBitmap,
                        lPoint.x,
                        lPoint.y,
                        null
                );
            }
        } else if(mGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink) {
        } else if(mGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeMarkRow) {
        }
    }

    /**
     * Moves the canvas to the text origin, draws the measurer's text layout and moves back, so
     * drawing after this uses view coordinates again.
     */
    private void hDrawText(Canvas canvas) {
        Point lTextPoint = this.getTextDrawPoint();
        canvas.translate(lTextPoint.x, lTextPoint.y);

        // apply underline for hyperlink
        boolean lUnderline = mGridCellMeasurer.mGridCell.mTextPaint.isUnderlineText();
        // Underline is forced when bit value 1 of actionType is set or the cell is a hyperlink;
        // the paint's own setting is saved before and restored after, since the paint belongs to
        // the cell.
        if( (mGridCellMeasurer.mGridCell.actionType & 1) != 0
                || mGridCellMeasurer.mGridCell.isHyperLink(false)) {
            mGridCellMeasurer.mGridCell.mTextPaint.setUnderlineText(true);
        }
        mGridCellMeasurer.mTextLayout.draw(canvas);
        mGridCellMeasurer.mGridCell.mTextPaint.setUnderlineText(lUnderline);

        canvas.translate(-lTextPoint.x, -lTextPoint.y);
    }

    /**
     * Only for text-area controls whose collapsed icon is enabled: an empty value gets the empty
     * icon, any other value the ellipsis icon. Size is the intrinsic size times the scale ratio,
     * rounded; e.g. 20 px at ratio 1.5 gives 30. Placement comes from getIconDrawPoint.
     */
    private void drawAdditionalIcon(Canvas canvas) {
        mAdditionalIcon = null;
        if (isPopoverTextArea()) {
            ControlPropertyTextArea controlPropertyTextArea = (ControlPropertyTextArea) mGridCellMeasurer.getControlProperty();
            if (controlPropertyTextArea.isShowCollapsedIcon()) {
                String value = getValue();
                if (value.isEmpty()) {
                    mAdditionalIcon = this.getContext().getResources().getDrawable(R.drawable.mstr_txn_text_area_empty_icon);
                } else {
                    mAdditionalIcon = this.getContext().getResources().getDrawable(R.drawable.mstr_txn_text_area_ellipsis_icon);
                }
                int width = Math.round(mAdditionalIcon.getIntrinsicWidth() * getScaleRatio());
                int height = Math.round(mAdditionalIcon.getIntrinsicHeight() * getScaleRatio());
                Point lPoint = this.getIconDrawPoint(width, height);
                mAdditionalIcon.setBounds(lPoint.x, lPoint.y, lPoint.x + width, lPoint.y + height);
                mAdditionalIcon.draw(canvas);
            }
        }
    }

    private boolean isPopoverTextArea() {
        ControlProperty controlProperty = mGridCellMeasurer.getControlProperty();
        // True only when the cell has a control property whose type is CT_TEXTAREA.
        return controlProperty != null && controlProperty.getControlType() == EnumControlType.CT_TEXTAREA;
    }

    /**
     * Places this view inside its parent at the frame's coordinates, which are in the parent's
     * space, unlike the local coordinates used for children in onLayout.
     */
    public void layoutCellView() {
        this.layout(
                mGridCellMeasurer.getFrame().left,
                mGridCellMeasurer.getFrame().top,
                mGridCellMeasurer.getFrame().right,
                mGridCellMeasurer.getFrame().bottom
        );
    }

    /**
     * Stops the measurer's image loading and removes the HTML view; updateImage is the counterpart
     * that brings them back.
     */
    public void recycleImage() {
        mGridCellMeasurer.cancelImageService();
        clearHtmlView();
    }

    public void updateImage() {
        // Loading restarts only when no bitmap is held yet; an HTML-link cell instead gets its
        // HTML view again, which showHtmlView adds only if missing.
        if(mGridCellMeasurer.mGridCell.isCellShowAsImage()
                && mGridCellMeasurer.mBitmap == null ) {
            mGridCellMeasurer.startImageService();
        } else if(mGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink) {
            showHtmlView();
        }
    }

    /**
     * Rebinds this view to another cell. Children tied to the old cell are removed first; then old
     * and new formats are compared so that only the changed drawer parts are refreshed, before the
     * children for the new cell are added.
     */
    public void replaceMeasurer(GridCellMeasurer iGridCellMeasurer) {

        clearInlineControl();
        clearMarkRowView();
        clearHtmlView();

        boolean lFrameUpdated = false;
        boolean lBackgroundUpdated = false;
        boolean lRotationUpdated = false;
        boolean lBorderColorUpdated = false, lBorderStyleUpdated = false;

        // Value comparison of the two frame rects; any change in position or size counts.
        if(!iGridCellMeasurer.getFrame().equals(mGridCellMeasurer.getFrame())) {
            lFrameUpdated = true;
        }

        GridCellFormats lFormats = mGridCellMeasurer.mGridCell.mCellFormats;
        GridCellFormats lNewFormats = iGridCellMeasurer.mGridCell.mCellFormats;
        // All six background inputs are compared, matching the six arguments passed to
        // setBackground.
        if( lFormats.mBackGroundStyle != lNewFormats.mBackGroundStyle
                || lFormats.mBackGroundColor != lNewFormats.mBackGroundColor
                || lFormats.mGradientColor != lNewFormats.mGradientColor
                || lFormats.mGradientAngle != lNewFormats.mGradientAngle
                || lFormats.mGradientXOffset != lNewFormats.mGradientXOffset
                || lFormats.mGradientYOffset != lNewFormats.mGradientYOffset ) {
            lBackgroundUpdated = true;
        }

        // The four entries are the sides, indexed 0 left, 1 top, 2 right, 3 bottom; a change on
        // any side refreshes all border colours.
        if(lFormats.mBorderColor[0] != lNewFormats.mBorderColor[0]
                || lFormats.mBorderColor[1] != lNewFormats.mBorderColor[1]
                || lFormats.mBorderColor[2] != lNewFormats.mBorderColor[2]
                || lFormats.mBorderColor[3] != lNewFormats.mBorderColor[3] ) {
            lBorderColorUpdated = true;
        }

        if(lFormats.mBorderStyle[0] != lNewFormats.mBorderStyle[0]
                || lFormats.mBorderStyle[1] != lNewFormats.mBorderStyle[1]
                || lFormats.mBorderStyle[2] != lNewFormats.mBorderStyle[2]
                || lFormats.mBorderStyle[3] != lNewFormats.mBorderStyle[3] ) {
            lBorderStyleUpdated = true;
        }

        // Rotation is reapplied when the direction changes or when the new one is not TD_0,
        // because the pivot depends on the new frame size. Example: TD_0 to TD_0 skips it; TD_90
        // to TD_90 reapplies it.
        if(iGridCellMeasurer.mGridCell.mCellFormats.mTextDirection !=
                mGridCellMeasurer.mGridCell.mCellFormats.mTextDirection
                || iGridCellMeasurer.mGridCell.mCellFormats.mTextDirection != GridCellFormats.TD_0) {
            lRotationUpdated = true;
        }

        // Unlinks the old measurer from this view before the swap.
        mGridCellMeasurer.mParentView = null;
        if(mGridCellMeasurer.mBitmap != null) {
            // The old measurer's image service is cancelled only when it already holds a bitmap.
            mGridCellMeasurer.cancelImageService();
        }
        mGridCellMeasurer = iGridCellMeasurer;
        if(mGridCellMeasurer.mBitmap == null) {
            // The new measurer loads only when it has no bitmap yet; a cell that already has one
            // is drawn from it directly.
            mGridCellMeasurer.startImageService();
        }
        mGridCellMeasurer.mParentView = this;

        this.updateViewInfo(
                lFrameUpdated,
                lBackgroundUpdated,
                lBorderColorUpdated,
                lBorderStyleUpdated,
                lRotationUpdated
        );

        // The view is repainted even when no format differs, since text and value can still
        // change.
        this.invalidate();

        showInlineControl();
        showHtmlView();
        showMarkRowView();
        // The icon is removed and evaluated again because its conditions depend on the new cell;
        // clearRequiredIcon acts only when the icon is attached.
        clearRequiredIcon();
        showRequiredIcon();
    }

    /**
     * Applies only the parts whose flags are set: layout params on a frame change, the border
     * drawer for its four flags, and rotation.
     */
    private void updateViewInfo(
            boolean iFrameUpdated,
            boolean iBKUpdated,
            boolean iBCUpdated,
            boolean iBSUpdated,
            boolean iRotationUpdated) {

        if(iFrameUpdated) {
            this.updateLayoutParams();
        }

        this.updateBorderDrawer(iFrameUpdated, iBKUpdated, iBCUpdated, iBSUpdated);

        if(iRotationUpdated) {
            this.updateRotation();
        }
    }

    private void updateLayoutParams() {
        Rect lFrame = mGridCellMeasurer.getFrame();

        // Layout params take the frame's width and height, so the parent sizes this view to the
        // cell.
        ViewGroup.LayoutParams lLayoutParams = new ViewGroup.LayoutParams(lFrame.width(), lFrame.height());
        this.setLayoutParams(lLayoutParams);
    }

    /**
     * Each flag refreshes one part of the drawer. A highlighted cell gets style 0 with the
     * controller's selection colour and zero gradient values, in place of its own background
     * formats.
     */
    private void updateBorderDrawer(boolean iFrameUpdated, boolean iBKUpdated, boolean iBCUpdated, boolean iBSUpdated) {
        if(mBorderDrawer == null) {
            mBorderDrawer = new BorderDrawable(getContext());
        }

        if(iFrameUpdated) {
            // Bounds run from the view's own origin to the frame size, not from the frame's
            // position in the parent.
            mBorderDrawer.setBounds(
                    0,
                    0,
                    mGridCellMeasurer.getFrame().width(),
                    mGridCellMeasurer.getFrame().height()
            );
        }

        GridCellFormats lFormats = mGridCellMeasurer.mGridCell.mCellFormats;
        if(iBKUpdated) {
            if (this.isHighlight()) {
                mBorderDrawer.setBackground(0, mGridCellMeasurer.getGridViewerController().getSelectionColor(), 0, 0, 0, 0);
            } else {
                mBorderDrawer.setBackground(
                        lFormats.mBackGroundStyle,
                        lFormats.mBackGroundColor,
                        lFormats.mGradientColor,
                        lFormats.mGradientAngle,
                        lFormats.mGradientXOffset,
                        lFormats.mGradientYOffset
                );
            }
        }

        if(iBSUpdated) {
            // Arguments follow side order 0 left, 1 top, 2 right, 3 bottom, for styles and colours
            // alike.
            mBorderDrawer.setBorderStyle(
                    lFormats.mBorderStyle[0],
                    lFormats.mBorderStyle[1],
                    lFormats.mBorderStyle[2],
                    lFormats.mBorderStyle[3]
            );
        }

        if(iBCUpdated) {
            mBorderDrawer.setBorderColor(
                    lFormats.mBorderColor[0],
                    lFormats.mBorderColor[1],
                    lFormats.mBorderColor[2],
                    lFormats.mBorderColor[3]
            );
        }
    }

    /**
     * Resets bounds to the frame size without touching colours or styles; it expects the drawer to
     * exist, which the constructor's call to updateViewInfo ensures.
     */
    public void updateBorderDrawerBounds() {
        mBorderDrawer.setBounds(
                0,
                0,
                mGridCellMeasurer.getFrame().width(),
                mGridCellMeasurer.getFrame().height()
        );
    }

    /**
     * Rotates the whole view about its centre: direction TD_90 gives -90 degrees, any other
     * value but TD_0 gives 90. The pivot uses integer division, so a 101-wide frame pivots at 50.
     */
    private void updateRotation() {
        if (mGridCellMeasurer.mGridCell.mCellFormats.mTextDirection != GridCellFormats.TD_0) {
            this.setPivotX(mGridCellMeasurer.getFrame().width() / 2);
            this.setPivotY(mGridCellMeasurer.getFrame().height() / 2);
            this.setRotation(mGridCellMeasurer.mGridCell.mCellFormats.mTextDirection == GridCellFormats.TD_90 ? -90 : 90);
        } else {
            this.setRotation(0);
        }
    }

    /**
     * Top-left point for the text layout inside border and padding. Horizontal alignment
     * CHA_CENTER centres and CHA_RIGHT right-aligns within the width left after the icon and the
     * transaction indicator; CHA_LEFT keeps the start point. Example: frame 200, icon 24, padding
     * 4 and border 1 per side, text 100 wide, centred: x = 5 + (200 - 24 - 10 - 100) / 2 = 38.
     */
    private Point getTextDrawPoint() {
        GridCellMeasurer lGridCellMeasurer = mGridCellMeasurer;
        Point lPoint = new Point(
                lGridCellMeasurer.getScaledPadding(0)
                + lGridCellMeasurer.getBorderLineWidth(0),
                lGridCellMeasurer.getScaledPadding(1)
                + lGridCellMeasurer.getBorderLineWidth(1)
        );

        // Starts from the full frame width, less the icon's unscaled intrinsic width and the
        // indicator's laid-out width, which is 0 until the indicator has been laid out.
        int textWidth = lGridCellMeasurer.getFrame().width();
        if (mAdditionalIcon != null) {
            textWidth -= mAdditionalIcon.getIntrinsicWidth();
        }

        if (mTransactionIndicator != null) {
            textWidth -= mTransactionIndicator.getWidth();
        }

        if(lGridCellMeasurer.mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_CENTER) {
            lPoint.x += (textWidth
                        - (lGridCellMeasurer.getScaledPadding(0) + lGridCellMeasurer.getBorderLineWidth(0)
                        + lGridCellMeasurer.getScaledPadding(2) + lGridCellMeasurer.getBorderLineWidth(2))
                        - lGridCellMeasurer.mTextLayout.getWidth()
                    ) / 2;
        }

        if(lGridCellMeasurer.mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_RIGHT) {
            lPoint.x += textWidth
                    - (lGridCellMeasurer.getScaledPadding(0) + lGridCellMeasurer.getBorderLineWidth(0)
                    + lGridCellMeasurer.getScaledPadding(2) + lGridCellMeasurer.getBorderLineWidth(2))
                    - lGridCellMeasurer.mTextLayout.getWidth();
        }

        // Vertical placement uses the full inner height with no deduction for icon or indicator.
        // Example: frame height 40, padding 4 and border 1 each side, text height 20 gives y = 5 +
        // (40 - 10 - 20) / 2 = 10.
        if(lGridCellMeasurer.mGridCell.mCellFormats.mVerticalAlignment == GridCellFormats.CVA_CENTER) {
            lPoint.y += (lGridCellMeasurer.getFrame().height()
                        - (lGridCellMeasurer.getScaledPadding(1) + lGridCellMeasurer.getBorderLineWidth(1)
                        + lGridCellMeasurer.getScaledPadding(3) + lGridCellMeasurer.getBorderLineWidth(3))
                        - lGridCellMeasurer.mTextLayout.getHeight()
                    ) / 2;
        }

        if(lGridCellMeasurer.mGridCell.mCellFormats.mVerticalAlignment == GridCellFormats.CVA_BOTTOM) {
            lPoint.y += lGridCellMeasurer.getFrame().height()
                    - (lGridCellMeasurer.getScaledPadding(1) + lGridCellMeasurer.getBorderLineWidth(1)
                    + lGridCellMeasurer.getScaledPadding(3) + lGridCellMeasurer.getBorderLineWidth(3))
                    - lGridCellMeasurer.mTextLayout.getHeight();
        }

        return lPoint;
    }

    /**
     * Same alignment rules as for text, but with the bitmap's size and no icon or indicator
     * deduction; mBitmap must be non-null, which onDraw checks before calling. Example: frame
     * width 100, insets 5 each side, bitmap 60 wide, right-aligned gives x = 5 + 100 - 10 - 60 =
     * 35.
     */
    private Point getImageDrawPoint() {
        GridCellMeasurer lGridCellMeasurer = mGridCellMeasurer;
        Point lPoint = new Point(
                lGridCellMeasurer.getScaledPadding(0)
                        + lGridCellMeasurer.getBorderLineWidth(0),
                lGridCellMeasurer.getScaledPadding(1)
                        + lGridCellMeasurer.getBorderLineWidth(1)
        );

        if(lGridCellMeasurer.mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_CENTER) {
            lPoint.x += (lGridCellMeasurer.getFrame().width()
                    - (lGridCellMeasurer.getScaledPadding(0) + lGridCellMeasurer.getBorderLineWidth(0)
                    + lGridCellMeasurer.getScaledPadding(2) + lGridCellMeasurer.getBorderLineWidth(2))
                    - mGridCellMeasurer.mBitmap.getWidth()
            ) / 2;
        }

        if(lGridCellMeasurer.mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_RIGHT) {
            lPoint.x += lGridCellMeasurer.getFrame().width()
                    - (lGridCellMeasurer.getScaledPadding(0) + lGridCellMeasurer.getBorderLineWidth(0)
                    + lGridCellMeasurer.getScaledPadding(2) + lGridCellMeasurer.getBorderLineWidth(2))
                    - mGridCellMeasurer.mBitmap.getWidth();
        }

        if(lGridCellMeasurer.mGridCell.mCellFormats.mVerticalAlignment == GridCellFormats.CVA_CENTER) {
            lPoint.y += (lGridCellMeasurer.getFrame().height()
                    - (lGridCellMeasurer.getScaledPadding(1) + lGridCellMeasurer.getBorderLineWidth(1)
                    + lGridCellMeasurer.getScaledPadding(3) + lGridCellMeasurer.getBorderLineWidth(3))
                    - mGridCellMeasurer.mBitmap.getHeight()
            ) / 2;
        }

        if(lGridCellMeasurer.mGridCell.mCellFormats.mVerticalAlignment == GridCellFormats.CVA_BOTTOM) {
            lPoint.y += lGridCellMeasurer.getFrame().height()
                    - (lGridCellMeasurer.getScaledPadding(1) + lGridCellMeasurer.getBorderLineWidth(1)
                    + lGridCellMeasurer.getScaledPadding(3) + lGridCellMeasurer.getBorderLineWidth(3))
                    - mGridCellMeasurer.mBitmap.getHeight();
        }

        return lPoint;
    }

    /**
     * Top-left point at which the HTML view is laid out, aligned by the cell formats.
     * @return the draw point, or (0, 0) when there is no HTML view
     */
    private Point getHtmlDrawPoint() {
        Point lPoint;

        if(mHtmlView == null) {
            lPoint = new Point(0, 0);
        } else {
            // Alignment uses the HTML content size; content larger than the inner area makes
            // centre or right alignment move x left of the inset, to a negative offset if needed.
            Point size = mHtmlView.getContentSize();
            GridCellMeasurer lGridCellMeasurer = mGridCellMeasurer;
            lPoint = new Point(
                    lGridCellMeasurer.getScaledPadding(0)
                            + lGridCellMeasurer.getBorderLineWidth(0),
                    lGridCellMeasurer.getScaledPadding(1)
                            + lGridCellMeasurer.getBorderLineWidth(1)
            );

            if (lGridCellMeasurer.mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_CENTER) {
                lPoint.x += (lGridCellMeasurer.getFrame().width()
                        - (lGridCellMeasurer.getScaledPadding(0) + lGridCellMeasurer.getBorderLineWidth(0)
                        + lGridCellMeasurer.getScaledPadding(2) + lGridCellMeasurer.getBorderLineWidth(2))
                        - size.x
                ) / 2;
            }

            if (lGridCellMeasurer.mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_RIGHT) {
                lPoint.x += lGridCellMeasurer.getFrame().width()
                        - (lGridCellMeasurer.getScaledPadding(0) + lGridCellMeasurer.getBorderLineWidth(0)
                        + lGridCellMeasurer.getScaledPadding(2) + lGridCellMeasurer.getBorderLineWidth(2))
                        - size.x;
            }

            if (lGridCellMeasurer.mGridCell.mCellFormats.mVerticalAlignment == GridCellFormats.CVA_CENTER) {
                lPoint.y += (lGridCellMeasurer.getFrame().height()
                        - (lGridCellMeasurer.getScaledPadding(1) + lGridCellMeasurer.getBorderLineWidth(1)
                        + lGridCellMeasurer.getScaledPadding(3) + lGridCellMeasurer.getBorderLineWidth(3))
                        - size.y
                ) / 2;
            }

            if (lGridCellMeasurer.mGridCell.mCellFormats.mVerticalAlignment == GridCellFormats.CVA_BOTTOM) {
                lPoint.y += lGridCellMeasurer.getFrame().height()
                        - (lGridCellMeasurer.getScaledPadding(1) + lGridCellMeasurer.getBorderLineWidth(1)
                        + lGridCellMeasurer.getScaledPadding(3) + lGridCellMeasurer.getBorderLineWidth(3))
                        - size.y;
            }

        }
        return lPoint;
    }

    /**
     * The icon always sits at the right edge inside the insets and is centred vertically. Example:
     * frame 200x40, insets 5 each side, icon 30x30 gives x = 5 + 200 - 10 - 30 = 165 and y = 5 +
     * (40 - 10 - 30) / 2 = 5.
     */
    private Point getIconDrawPoint(int width, int height) {
        GridCellMeasurer lGridCellMeasurer = mGridCellMeasurer;
        Point lPoint = new Point(
                lGridCellMeasurer.getScaledPadding(0)
                        + lGridCellMeasurer.getBorderLineWidth(0),
                lGridCellMeasurer.getScaledPadding(1)
                        + lGridCellMeasurer.getBorderLineWidth(1)
        );

        lPoint.x += (lGridCellMeasurer.getFrame().width()
                - (lGridCellMeasurer.getScaledPadding(0) + lGridCellMeasurer.getBorderLineWidth(0)
                + lGridCellMeasurer.getScaledPadding(2) + lGridCellMeasurer.getBorderLineWidth(2))
                - width);

        lPoint.y += (lGridCellMeasurer.getFrame().height()
                - (lGridCellMeasurer.getScaledPadding(1) + lGridCellMeasurer.getBorderLineWidth(1)
                + lGridCellMeasurer.getScaledPadding(3) + lGridCellMeasurer.getBorderLineWidth(3))
                - height) / 2;

        return lPoint;
    }

    /**
     * Both popover methods pass this view to the controller, which decides the content and
     * position.
     */
    public void updateActionPopover() {
        mGridCellMeasurer.getGridViewerController().updateGridActionPopover(this);
    }

    public void showActionPopover() {
        mGridCellMeasurer.getGridViewerController().showGridActionPopover(this);
    }

    /**
     * The checks run in priority order, so a cell with a popover control never reaches selection
     * or drilling, and a selector cell never drills. A disabled view ignores the tap altogether.
     */
    private void handleSingleTap() {

        if(!isEnabled()) {
            return;
        }else if(showNonInlineControl()) {
            // show pop up controller for input
            // Nothing else
        } else if(hasSelector()) {

            // Selection is handled by the controller, which receives this view.
            mGridCellMeasurer.getGridViewerController().handleSelection(this);

        } else if(mGridCellMeasurer.mGridCell.isHyperLink(false)) {

            // A brief highlight is shown before the controller drills through the cell's link.
            this.handleDrillingHighlight();
            mGridCellMeasurer.getGridViewerController().handleLinkDrilling(mGridCellMeasurer.mGridCell);

        } else if( (mGridCellMeasurer.mGridCell.actionType & 1) != 0 ) {

            // Drill-anywhere runs only for cells other than title cells. Otherwise the tap does
            // nothing and the info window is not dismissed.
            if(mGridCellMeasurer.mGridCell.mCellType != GridCell.CellCategoryTitle) {
                mGridCellMeasurer
                        .getGridViewerController()
                        .handleDrillAnywhere(mGridCellMeasurer.mGridCell, GridViewerController.DEFAULT_DRILL_INDEX);
            }
        } else {
            // dismiss info window
            mGridCellMeasurer.getGridViewerController().dismissInfoWindow();
        }
    }

    private void handleDrillingHighlight() {
        this.setTempHighlight(true);
        this.invalidate();
        // After 100 ms the temporary highlight is cleared and the view redrawn; onDraw picks up
        // the change because it refreshes the background on every pass.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                GridCellView.this.setTempHighlight(false);
                GridCellView.this.invalidate();
            }
        }, 100);
    }

    /**
     * Returns false at once when there is no popover-style control. Otherwise it installs on the
     * grid transaction manager a new editable controller for this cell's control property, with
     * this view as delegate, shows it animated and makes the grid controller its rotation
     * delegate; true tells handleSingleTap to stop.
     */
    private boolean showNonInlineControl() {
        if(!this.hasNonInlineControl()) {
            return false;
        }

        TransactionManager lManager = TransactionManager.transactionManagerWithType(TransactionManager.EnumTransactionType.kTransactionTypeGrid);
        lManager.setEditableController(
                AbstractEditableController.newEditableController(
                        mGridCellMeasurer.getControlProperty(),
                        this)
        );

        lManager.showControlAnimated(true);
        lManager.getPopoverController().setRotationDelegate(mGridCellMeasurer.getGridViewerController());
        return true;
    }

    /**
     * The delegate is cleared so the old controller no longer calls back into this view once the
     * view shows another cell.
     */
    private void clearInlineControl() {
        if(mEditableController != null) {
            this.removeView(mEditableController.getControlView());
            mEditableController.setDelegate(null);
            this.setEditableController(null);
        }
    }

    /**
     * The factory may return null, in which case no child is added. The flag and indicator are
     * refreshed whether or not an inline control exists.
     */
    private void showInlineControl() {
        if(this.hasInlineControl()) {
            this.setEditableController(
                    AbstractEditableController.newEditableController(
                            mGridCellMeasurer.getControlProperty(),
                            this
                    )
            );
            if(this.getEditableController() != null) {
                this.addView(this.getEditableController().getControlView());
            }
        }

        showModificationFlag();
        showTransactionIndicator();

    }

    /**
     * Adds or removes the indicator so that it matches the controller's hasTransactionInfo for
     * this cell; repeated calls change nothing.
     */
    public void showTransactionIndicator() {
        boolean willShow = mGridCellMeasurer.getGridViewerController().hasTransactionInfo(mGridCellMeasurer.mGridCell);
        if(!willShow && mTransactionIndicator != null) {
            removeView(mTransactionIndicator);
            mTransactionIndicator = null;
        }

        if(willShow && mTransactionIndicator == null) {
            mTransactionIndicator = new ImageView(getContext());
            mTransactionIndicator.setImageResource(R.drawable.mstr_txn_editable_indicator);
            addView(mTransactionIndicator);
        }
    }

    private boolean hasInlineControl() {
        // hasControl runs first, and && stops evaluation, so isInlineControl is never reached with
        // a null control property.
        return this.hasControl() && this.isInlineControl();
    }

    private boolean hasNonInlineControl() {
        return hasControl() && !isInlineControl();
    }

    /**
     * A control counts only while the grid controller has transactions enabled and the cell
     * carries a control property.
     */
    private boolean hasControl() {
        return (mGridCellMeasurer.getGridViewerController().isTransactionEnabled() &&
                mGridCellMeasurer.getControlProperty() != null);
    }

    private boolean hasSelector() {
        // Bit value 2 of actionType marks a selector; mark-row cells are excluded, so tapping them
        // never triggers selection.
        return (mGridCellMeasurer.mGridCell.actionType & 2) != 0
                && mGridCellMeasurer.mGridCell.mCellDisplayType != GridCell.CellDisplayTypeMarkRow;
    }

    private boolean isInlineControl() {
        // A text box control is always shown as a popover, never inline.
        if (mGridCellMeasurer.getControlProperty().getControlType() == EnumControlType.CT_TEXTBOX) {
            return false;
        }
        // Any control type other than CT_TEXTBOX follows the show style that TransactionHelper
        // reports for it.
        return EnumDataInputControlShowStyle.kDataInputControlShowStyleInline == TransactionHelper.controlShowStyle(mGridCellMeasurer.getControlProperty());
    }

    /**
     * The delegate is detached before removal so the discarded HTML view does not call back into
     * this view.
     */
    private void clearHtmlView() {
        if(mHtmlView != null) {
            mHtmlView.setDelegate(null);
            this.removeView(mHtmlView.getView());
            mHtmlView = null;
        }
    }

    /**
     * Does nothing when the view already exists, so repeated calls from updateImage or
     * replaceMeasurer add no duplicates.
     */
    private void showHtmlView() {
        if(mGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink) {
            if(mHtmlView == null) {
                mHtmlView = GridCellHtmlViewBase.createGridCellHtmlView(
                        this.getContext(),
                        this
                );
                this.addView(mHtmlView.getView());
            }
        }
    }

    @Override
    public String getHtmlString() {
        // Source HTML for the HTML child, taken straight from the cell.
        return mGridCellMeasurer.mGridCell.getHtmlString();
    }

    @Override
    public void onHtmlViewUpdated(GridCellHtmlViewBase htmlView) {

    }

    /**
     * Detaches the delegate first so the discarded mark-row view does not reach back into the
     * controller through it.
     */
    private void clearMarkRowView(){
        if (this.mMarkRowView != null) {
            this.mMarkRowView.setDelegate(null);
            this.removeView(mMarkRowView);
            mMarkRowView = null;
        }
    }

    private void showMarkRowView() {

        // Empty cells get no mark-row view. Header rows share the entry at key -1, and data rows
        // use their ordinal below the headers, e.g. row 5 with 2 header rows uses 3.
        if (mGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeMarkRow && mGridCellMeasurer.mGridCell.mCellType != GridCell.CellCategoryEmpty) {
            // Rows stay unset unless the controller's marked-rows lookup reports the row as
            // marked.
            int status = MarkRowView.EnumRowStatus.ROW_UNSET;
            GridViewerController gridViewerController = mGridCellMeasurer.getGridViewerController();
            int row = mGridCellMeasurer.mGridCell.row;
            int rowOrdinal = row - gridViewerController.getColHeaderCount();
            if(row < gridViewerController.getColHeaderCount()) {
                // header rows use the -1 entry
                if(gridViewerController.getMarkedRows().get(-1)) {
                   status = MarkRowView.EnumRowStatus.ROW_MARKED;
                }
            }
            else {
                if (gridViewerController.getMarkedRows().get(rowOrdinal)) {
                    status = MarkRowView.EnumRowStatus.ROW_MARKED;
                }
            }
            // The view receives the absolute row, not the ordinal used for the lookup above.
            mMarkRowView = new MarkRowView(getContext(), status, row, gridViewerController);
            this.addView(mMarkRowView);
        }
    }

    /**
     * No-op on cells without a mark-row view.
     */
    public void markSelf(boolean marked) {
        if (mMarkRowView != null) {
            mMarkRowView.setMarked(marked);
        }
    }

    /**
     * Drops the icon only when it is attached; a detached icon is kept and reused by
     * showRequiredIcon.
     */
    private void clearRequiredIcon() {
        if (mRequiredIconView != null && mRequiredIconView.getParent() != null) {
            removeView(mRequiredIconView);
            mRequiredIconView = null;
        }
    }

    /**
     * Shows the icon when the cell is required and unmodified, its row failed required validation,
     * and either rows are not marked or this row is marked. It never removes the icon, which is
     * why callers clear first. If the icon is already attached it is brought to the front.
     */
    public void showRequiredIcon() {
        if (isRequired() && isOnRequiredValidatedRow() &&
                (!mGridCellMeasurer.getGridViewerController().shouldMarkRow() || isOnMarkedRow())) {
            if (mRequiredIconView == null) {
                mRequiredIconView = new View(getContext());
                mRequiredIconView.setBackground(getResources().getDrawable(R.drawable.mstr_txn_required_validation));
            }
            if (mRequiredIconView.getParent() == null) {
                addView(mRequiredIconView);
            } else {
                mRequiredIconView.bringToFront();
            }
        }
    }

    private boolean isRequired() {
        // Once the cell is modified it no longer counts as required, so writeToFrontend's
        // clear-and-show removes the icon.
        return mGridCellMeasurer.getControlProperty() != null && mGridCellMeasurer.getControlProperty().isRequired() && !mGridCellMeasurer.mGridCell.isModified;
    }

    private boolean isOnRequiredValidatedRow() {
        List<Integer> requiredFailedRows = mGridCellMeasurer.getGridViewerController().getRequiredFailedRows();
        // Looks up the row ordinal below the column headers; a null list means no row failed.
        // Example: row 7 with 2 header rows checks 5.
        return requiredFailedRows == null ? false : requiredFailedRows.contains(mGridCellMeasurer.mGridCell.row - mGridCellMeasurer.getGridViewerController().getColHeaderCount());
    }

    private boolean isOnMarkedRow() {
        GridViewerController gridViewerController = mGridCellMeasurer.getGridViewerController();
        int rowOrdinal = mGridCellMeasurer.mGridCell.row - gridViewerController.getColHeaderCount();
        // Uses the ordinal below the column headers as the key, e.g. row 4 with 1 header row looks
        // up 3.
        return gridViewerController.getMarkedRows().get(rowOrdinal);
    }

    /**
     * Delegate methods.
     */

    @Override
    public int getParentWidth() {
        // MATCH_PARENT when the controller lets width grow, otherwise the frame width;
        // getParentHeight follows the same rule for height.
        return mGridCellMeasurer.getGridViewerController().widthExpandable() ? ViewGroup.LayoutParams.MATCH_PARENT
                : mGridCellMeasurer.getFrame().width();
    }

    @Override
    public int getParentHeight() {
        return mGridCellMeasurer.getGridViewerController().heightExpandable() ? ViewGroup.LayoutParams.MATCH_PARENT
                : mGridCellMeasurer.getFrame().height();
    }

    @Override
    public Bitmap getFailedImagePlaceHolder() {
        return mGridCellMeasurer.getGridViewerController().getFailedImagePlaceHolder();
    }

    @Override
    public int getGravity() {
        // Any horizontal value other than CHA_LEFT or CHA_RIGHT centres horizontally, and any
        // vertical value other than CVA_TOP or CVA_BOTTOM centres vertically.
        int lGravity = 0;

        if (mGridCellMeasurer.mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_LEFT) {
            lGravity |= Gravity.LEFT;
        } else if (mGridCellMeasurer.mGridCell.mCellFormats.mHorizontalAlignment == GridCellFormats.CHA_RIGHT) {
            lGravity |= Gravity.RIGHT;
        } else {
            lGravity |= Gravity.CENTER_HORIZONTAL;
        }

        if (mGridCellMeasurer.mGridCell.mCellFormats.mVerticalAlignment == GridCellFormats.CVA_TOP) {
            lGravity |= Gravity.TOP;
        } else if (mGridCellMeasurer.mGridCell.mCellFormats.mVerticalAlignment == GridCellFormats.CVA_BOTTOM) {
            lGravity |= Gravity.BOTTOM;
        } else {
            lGravity |= Gravity.CENTER_VERTICAL;
        }

        return lGravity;
    }

    @Override
    public GridCellFormats getCellFormats() {
        return mGridCellMeasurer.mGridCell.mCellFormats;
    }

    @Override
    public int getFontSizeFromPt(int pt) {
        // Point sizes are scaled through the template viewer controller, so cell fonts follow the
        // template's scale.
        return FormatUtils.backendPointsToPixelScaledInt(pt,
                mGridCellMeasurer.getGridViewerController().getTemplateViewerController());
    }

    @Override
    public int getDipFromPx(int px) {
        // Pixel values get the same template scaling as font sizes.
        return FormatUtils.backendPixelsToPixelsScaledInt(px,
                mGridCellMeasurer.getGridViewerController().getTemplateViewerController());
    }

    /**
     * Cancels only the HTML view's loads; the measurer's own image service is cancelled by
     * recycleImage.
     */
    public void cancelImageServices() {
        if(mHtmlView != null) {
            mHtmlView.cancelImageServices();
        }
    }

    // Event Handler
    private GestureDetector gestureDetector;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // A disabled view intercepts every touch, so its children (such as an inline control)
        // receive none; an enabled view lets touches pass through.
        return !this.isEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before attach the detector is null and default handling applies; afterwards the default
        // handler still runs when the detector does not consume the event.
        return this.gestureDetector == null
                ? super.onTouchEvent(event)
                : this.gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /****************** Data Input delegate ************************/

    @Override
    public void writeToFrontend(String value) {
        // Local update only: marks the cell modified, replaces the displayed value, rebuilds the
        // text layout, refreshes the required icon (now hidden, since the cell is modified) and
        // redraws.
        if (mGridCellMeasurer.getGridViewerController() != null) {
            mGridCellMeasurer.mGridCell.isModified = true;
            mGridCellMeasurer.mGridCell.changeCellValue(value);
            mGridCellMeasurer.updateTextLayout();

            this.clearRequiredIcon();
            this.showRequiredIcon();
            this.invalidate();
        }
    }

    @Override
    public void writeToBackend(String value) {
        // The raw value is stored on the cell before it is sent, so getRawValue returns the new
        // value right away.
        mGridCellMeasurer.mGridCell.setRawValue(value);
        GridCellInfo cell;

        // Header cells are sent with attribute, form and unit index; other cells are sent with
        // column and row ordinals below the headers. Example: col 4 and row 6, with 1 row header
        // and 2 column headers, give col 3 and row 4.
        if(mGridCellMeasurer.mGridCell.mCellType == GridCell.CellCategoryHeader) {
            cell = new GridCellInfo(
                    mGridCellMeasurer.mGridCell.id,
                    mGridCellMeasurer.mGridCell.formId,
                    mGridCellMeasurer.mGridCell.unitIndex,
                    mGridCellMeasurer.mGridCell.row - mGridCellMeasurer.getGridViewerController().getColHeaderCount(),
                    mGridCellMeasurer.getControlProperty().getDataType(),
                    value
            );
        } else {
            cell = new GridCellInfo(
                    mGridCellMeasurer.mGridCell.col - mGridCellMeasurer.getGridViewerController().getRowHeaderCount(),
                    mGridCellMeasurer.mGridCell.row - mGridCellMeasurer.getGridViewerController().getColHeaderCount(),
                    mGridCellMeasurer.getControlProperty().getDataType(),
                    value
            );
        }

        ArrayList<JSONObject> cells = new ArrayList<>();
        // The manipulation receives a list holding this one cell's JSON.
        cells.add(cell.getJSONObject());

        if (mGridCellMeasurer.getGridViewerController().shouldMarkRow()) {
            // With row marking on, the controller is asked to mark the rows this cell spans,
            // starting at its row.
            mGridCellMeasurer.getGridViewerController().markRowWhenDataChange(mGridCellMeasurer.mGridCell.row, mGridCellMeasurer.mGridCell.rowSpan);
        }
        // Built from the grid node's key, the cell list, the controller's auto-refresh setting, an
        // empty string, the grid's slice ID and the template viewer controller; the node must be
        // an RWGrid for the cast to hold.
        TransactionDataChangeManipulation lManipulation =
                new TransactionDataChangeManipulation(
                        mGridCellMeasurer.getGridViewerController().getRwNode().getKey(),
                        cells,
                        mGridCellMeasurer.getGridViewerController().isAutoRefresh(),
                        "",
                        ((RWGrid)mGridCellMeasurer.getGridViewerController().getRwNode()).getSliceID(),
                        null,
                        mGridCellMeasurer.getGridViewerController().getTemplateViewerController(),
                        null
                );

        // Goes through the same Commander that getCommander returns for this delegate.
        this.getCommander().execute(lManipulation);
    }

    @Override
    public String getValue() {
        // Display string of the cell; getRawValue returns the raw value that writeToBackend
        // stores.
        return mGridCellMeasurer.mGridCell.mStringValue;
    }

    @Override
    public void onStartTransaction(AbstractEditableController controller) {

    }

    @Override
    public void onEndTransaction(AbstractEditableController controller) {

    }

    @Override
    public String getPlaceholder() {
        return null;
    }

    @Override
    public Commander getCommander() {
        return mGridCellMeasurer.getGridViewerController().getCommander();
    }

    @Override
    public View getEditingView() {
        return null;
    }

    @Override
    public Rect getEditingFrame() {
        return null;
    }

    @Override
    public int getDataType() {
        return mGridCellMeasurer.getControlProperty().getDataType();
    }

    @Override
    public boolean isModified() {
        return mGridCellMeasurer.mGridCell.isModified;
    }

    @Override
    public boolean needsInput() {
        // The cell never requests input on its own.
        return false;
    }

    @Override
    public boolean shouldMarkChange()
    {
        return mGridCellMeasurer.getGridViewerController().shouldMarkChange();
    }

    /**
     * Returns the inner area's size at the origin; the controller argument is not used. Example:
     * frame (10, 20, 110, 60) with border 1 and padding 4 each side gives l 15, t 25, r 105, b 55,
     * hence rect (0, 0, 90, 30).
     */
    @Override
    public Rect rectOfControl(AbstractEditableController controller) {
        GridCellMeasurer lGridCellMeasurer = mGridCellMeasurer;
        Rect lDrawableRect = new Rect();

        Rect cellFrame = lGridCellMeasurer.getFrame();

        int l = cellFrame.left
                + lGridCellMeasurer.getBorderLineWidth(0)
                + lGridCellMeasurer.getScaledPadding(0);
        int t = cellFrame.top
                + lGridCellMeasurer.getBorderLineWidth(1)
                + lGridCellMeasurer.getScaledPadding(1);
        int r = cellFrame.right
                - lGridCellMeasurer.getBorderLineWidth(2)
                - lGridCellMeasurer.getScaledPadding(2);
        int b = cellFrame.bottom
                - lGridCellMeasurer.getBorderLineWidth(3)
                - lGridCellMeasurer.getScaledPadding(3);

        lDrawableRect.set(0, 0, r - l, b - t);

        return lDrawableRect;
    }

    @Override
    public int getPromptControlWidth(AbstractEditableController controller) {
        return 0;
    }

    @Override
    public int getHorizontalAlignment() {
        return mGridCellMeasurer.mGridCell.mCellFormats.mHorizontalAlignment;
    }

    @Override
    public int getVerticalAlignment() {
        return mGridCellMeasurer.mGridCell.mCellFormats.mVerticalAlignment;
    }

    @Override
    public int adjustViewForPopupControlHeight(int keyboardHeight) {
        return 0;
    }

    @Override
    public void keyboardDismissAfterEndEditing(AbstractEditableController controller) {

    }

    @Override
    public int getDataInputControlRenderStyle() {
        return 0;
    }

    @Override
    public float getScaleRatio() {
        // The template viewer controller's scale ratio, which also scales the text-area icon and
        // the flag view.
        GridViewerController lGridViewerController = mGridCellMeasurer.getGridViewerController();
        return lGridViewerController.getTemplateViewerController().getScaleRatio();
    }

    /**
     * Positions a control of the measured size inside the inner area by the cell's alignment;
     * values other than the listed cases leave offset 0. Example: inner 90x30, control 50x20,
     * centred and bottom-aligned gives (20, 10, 70, 30).
     */
    @Override
    public Rect alignedRectOfControl(int lMeasuredWidth, int lMeasuredHeight) {

        Rect lDrawable = rectOfControl(null);
        int lOffsetX = 0;
        int lOffsetY = 0;
        int lControlWidth = lDrawable.width();
        int lControlHeight = lDrawable.height();

        switch (getHorizontalAlignment()) {
            case GridCellFormats.CHA_LEFT:
                lOffsetX = 0;
                break;
            case GridCellFormats.CHA_CENTER:
                lOffsetX = (lControlWidth - lMeasuredWidth) / 2;
                break;
            case GridCellFormats.CHA_RIGHT:
                lOffsetX = lControlWidth - lMeasuredWidth;
                break;
            default:
                break;
        }

        switch (getVerticalAlignment()) {
            case GridCellFormats.CVA_TOP:
                lOffsetY = 0;
                break;
            case GridCellFormats.CVA_CENTER:
                lOffsetY = (lControlHeight - lMeasuredHeight) / 2;
                break;
            case GridCellFormats.CVA_BOTTOM:
                lOffsetY = lControlHeight - lMeasuredHeight;
                break;
            default:
                break;
        }

        return new Rect(
                lOffsetX,
                lOffsetY,
                lOffsetX + lMeasuredWidth,
                lOffsetY + lMeasuredHeight
        );
    }

    @Override
    public boolean needsResize() {
        return false;
    }

    /**
     * Same measurer as getmGridCellMeasurer.
     */
    public GridCellMeasurer getMeasurer() {
        return mGridCellMeasurer;
    }

    @Override
    public String getRawValue() {
        return mGridCellMeasurer.mGridCell.mRawValue;
    }

    @Override
    public String getFormatString() {
        return null;
    }

    @Override
    public float getFontSize() {
        // Cell font size in points, scaled to pixels for the control through the template viewer
        // controller.
        return FormatUtils.backendPointsToPixelScaled(mGridCellMeasurer.mGridCell.mCellFormats.mFontSize,
                mGridCellMeasurer.getGridViewerController().getTemplateViewerController());
    }

    /**
     * Acts only while the controller marks changes; it then adds the flag once when the cell is
     * modified and removes it when not. With marking off, an existing flag is left as it is.
     */
    @Override
    public void showModificationFlag() {
        if (shouldMarkChange()) {
            boolean shouldShow = isModified();
            if (shouldShow && mFlagView == null) {
                mFlagView = new FlagMarkView(getCommander().getDocumentViewerActivity(), getScaleRatio());
                this.addView(mFlagView);
            } else if (!shouldShow && mFlagView != null) {
                removeView(mFlagView);
                mFlagView = null;
            }
        }
    }

    @Override
    public JSONArray getDataset(String key) {
        // The grid node must be an RWGridImpl for this cast to hold; the dataset is looked up by
        // control key.
        RWGridImpl rwGridImpl = (RWGridImpl)getMeasurer().getGridViewerController().getRwNode();
        return rwGridImpl.getDataset(key);
    }

    /**
     * The cell stays usable when online, or when offline use is allowed for its default link. It
     * is dimmed to 30% alpha when disabled, and state, alpha and redraw change only when
     * enablement actually changes.
     */
    public void handleNetworkConnectivityChanged(boolean isOnline) {
        RWLinkParameter parameter = mGridCellMeasurer.getGridViewerController().getLinkWithIndex(mGridCellMeasurer.mGridCell, mGridCellMeasurer.getGridViewerController().getDefaultLinkIndex(mGridCellMeasurer.mGridCell));
        boolean newEnabled = isOnline || isOfflineEnable(parameter);
        if (newEnabled != this.isEnabled()) {
            this.setEnabled(newEnabled);
            this.setAlpha(newEnabled ? 1.0f : 0.3f);
            this.invalidate();
        }
    }

    /**
     * Parses the cell value as HTML and needs exactly one anchor with a non-empty href. The href
     * is read into a link parameter that must have the expected event type. The result is true
     * only when such a link exists and neither a document nor a subscription cache is valid for
     * its target. An unknown project leaves the cache invalid, so the result is true; a failed
     * parse gives false.
     */
    public static boolean hasHandleLinkDrillAndInvalidCache(GridCell cell) {
        if (cell != null && cell.mStringValue != null) {
            boolean hasHandleLink = false;
            boolean hasValidCache = false;
            Document doc = Jsoup.parse(cell.mStringValue);
            Elements hrefElements = doc.body().getElementsByTag("a");
            if (hrefElements.size() == 1) {
                // A missing href comes back from Jsoup as an empty string, which the check below
                // treats as no link.
                String href = hrefElements.first().attributes().get("href");
                if (!href.isEmpty()) {
                    hasHandleLink = true;
                    RWLinkParameter rwLinkParameter = new RWLinkParameter();
                    try {
                        rwLinkParameter.populate(href);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    // Any other event type returns false at once, before any cache lookup.
                    if (!rwLinkParameter.getEventType().equals("2048001")) {
                        return false;
                    }
                    HashMap<String, Object> refreshArgs = new HashMap<>();
                    rwLinkParameter.toHashMap(refreshArgs);
                    MstrApplication application = MstrApplication.getInstance();
                    // The project is found from the link's arguments, copied into a map for the
                    // application's configuration lookup.
                    MobileProjectSettings projectSettings = application.getConfigObject().getProject(refreshArgs);
                    if (null != projectSettings) {
                        String projectID = projectSettings.getID();
                        String targetID = rwLinkParameter.getTargetID();
                        // Report links are checked as report grids, all others as documents;
                        // either cache being valid is enough.
                        int docType = rwLinkParameter.isReport() ? EnumDSSObjectSubType.DSSObjectSubTypeReportGrid : EnumDSSObjectSubType.DSSObjectSubTypeReportWritingDocument;
                        hasValidCache = RequestHelper.isDocumentCached(projectID, targetID, docType, true);
                        hasValidCache |= RequestHelper.isSubscriptionCached(projectID, targetID, docType, true);
                    }
                }
            }
            return hasHandleLink && !hasValidCache;
        } else {
            return false;
        }
    }

    /**
     * An uncached link drill always disables; a cell without a link parameter stays enabled;
     * otherwise a selector, a control or the link's own offline flag enables it.
     */
    private boolean isOfflineEnable(RWLinkParameter parameter) {
        if (GridCellView.hasHandleLinkDrillAndInvalidCache(mGridCellMeasurer.mGridCell)) {
            return false;
        }
        return parameter == null ? true : hasSelector() || hasControl() || parameter.isOfflineEnable(MstrApplication.getInstance());
    }

    /*************** Interactive Simple Gesture Listener ***************/

    private class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Fires on tap-up, without waiting to rule out a double tap, and always consumes the
            // event.
            GridCellView.this.handleSingleTap();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press opens the grid action popover for this cell.
            GridCellView.this.showActionPopover();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Return true so that the following gesture callbacks,
            // such as onSingleTapUp, are delivered.
            return true;
        }
    }

    /**
     * Holds information of the grid cell,
     * which can then be transformed into JSONObject
     */
    public class GridCellInfo {
        /**
         * Chooses which set of fields getJSONObject writes: attribute id, form and unit index when
         * true, column ordinal when false.
         */
        protected boolean isAttribute;

        protected String attId;
        protected String formId;
        protected int unitIndex;
        protected int rowOrdinal;
        protected int dataType;
        protected String newValue;

        protected int colOrdinal;

        /**
         * Header-cell form, with attribute id, form id and unit index plus the row ordinal.
         */
        public GridCellInfo(
                String attId,
                String formId,
                int unitIndex,
                int rowOrdinal,
                int dataType,
                String newValue
        ) {
            this.isAttribute = true;

            this.attId = attId;
            this.formId = formId;
            this.unitIndex = unitIndex;
            this.rowOrdinal = rowOrdinal;
            this.dataType = dataType;
            this.newValue = newValue;
        }

        /**
         * Data-cell form, addressed by column and row ordinals below the headers.
         */
        public GridCellInfo(
                int colOrdinal,
                int rowOrdinal,
                int dataType,
                String newValue
        ) {
            this.isAttribute = false;

            this.colOrdinal = colOrdinal;
            this.rowOrdinal = rowOrdinal;
            this.dataType = dataType;
            this.newValue = newValue;
        }

        /**
         * Writes the fields of whichever form was built. When the control reports isDDIC, it also
         * writes the control key and the "eid" of the first dataset entry whose "k" equals the new
         * value. Example: new value "East" with entries {k: West, eid: a} and {k: East, eid: b}
         * adds elementId "b". Entries that fail to parse are skipped.
         */
        public JSONObject getJSONObject() {
            Map<String, Object> cellInfoMap = new HashMap<>();
            if (isAttribute) {
                cellInfoMap.put("attId", attId);
                cellInfoMap.put("formId", formId);
                cellInfoMap.put("unitIndex", unitIndex);
                cellInfoMap.put("rowOrdinal", rowOrdinal);
                cellInfoMap.put("dataType", dataType);
                cellInfoMap.put("newValue", newValue);
            } else {
                cellInfoMap.put("colOrdinal", colOrdinal);
                cellInfoMap.put("rowOrdinal", rowOrdinal);
                cellInfoMap.put("dataType", dataType);
                cellInfoMap.put("newValue", newValue);
            }
            // Reads the outer view's current measurer, so the JSON should be built while this view
            // still shows the cell, as writeToBackend does.
            ControlProperty controlProperty = GridCellView.this.mGridCellMeasurer.getControlProperty();
            if (controlProperty != null && controlProperty.isDDIC()) {
                cellInfoMap.put("controlKey", controlProperty.getControlKey());
                JSONArray dataSet = getDataset(controlProperty.getControlKey());
                if (dataSet != null) {
                    for (int i = 0; i < dataSet.length(); i++) {
                        try {
                            JSONObject dcvItem = dataSet.getJSONObject(i);
                            if (newValue.equals(dcvItem.opt("k"))) {
                                String elementId = dcvItem.optString("eid");
                                cellInfoMap.put("elementId", elementId);
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Built from the map, so the key order in the output is not fixed.
            return new JSONObject(cellInfoMap);
        }
    }
}
