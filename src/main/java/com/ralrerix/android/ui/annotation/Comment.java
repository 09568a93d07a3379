/*
 * Implements a sticky-note comment annotation: a scrollable EditText inside a CommentView, drawn
 * as a rounded gradient box with a triangular pointer to an AnchorPoint. The constructor places
 * the note with getTextPosition, inflates the view and starts in editing mode with the keyboard
 * shown. Each layout of the scroll view reports its edges through onLayoutChange, which rebuilds
 * boundryPath; contains, drawBackground and getBounds all read that path. Touch handling picks a
 * drag target (anchor, body or corner handle) and moves or resizes the note by changing the scroll
 * view's layout params. A quick tap on an already selected note starts editing again. disable and
 * editText switch between read-only and editing, keeping the full text in commentText while the
 * shown text may be cut to whole visible lines.
 */
package com.ralrerix.android.ui.annotation;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ralrerix.android.websdk.R;

public class Comment extends AnnotationElement implements View.OnLayoutChangeListener {
    /**
     * Gradient colors for the note fill, top to bottom; transparency is the alpha, out of 255,
     * applied to both the fill and the shadow layer.
     */
    private static final String topColor = "#fff799";
    private static final String bottomColor = "#fcf060";
    private static final int transparency = 240;

    /**
     * Longest time in ms from setDragStartPosition to endDrag that still counts as a tap that
     * reopens the text for editing.
     */
    private static final int TAP_TIMEOUT = 180;

    private AnnotationFragment fragment;
    private DrawingGroupHelper drawingGroupHelper;

    /**
     * True while the text can be typed into, and new comments start this way; it decides the menu,
     * touch interception and whether a down event starts a drag.
     */
    private boolean editing = true;

    /**
     * Scroll view edges as last reported by onLayoutChange; null until the first layout, so
     * contains, drawing and selection need a layout to have happened.
     */
    private RectF textBounds;
    private EditText textView;
    private ScrollView scrollView;

    private AnchorPoint anchorPoint;
    /**
     * Note outline: a rounded rectangle plus, when the anchor is outside it, a pointer triangle;
     * rebuilt by computeBoundry.
     */
    private Path boundryPath;

    /**
     * Full text saved when editing ends; the EditText may then show only a prefix of it.
     */
    private Editable commentText;
    /**
     * Set when a touch starts inside the body of an already selected note; any real move clears
     * it.
     */
    private boolean isSingleTapCandidate;
    private long dragStartTime;
    private int touchSlop;

    /**
     * テキスト領域を生成する。
     * 
     * @param fragment
     * @param container
     * @param touchPoint
     */
    public Comment(AnnotationFragment fragment, ViewGroup container, PointF touchPoint) {
        super(container);
        this.fragment = fragment;
        createCommentView(container, touchPoint);
        // The anchor starts at the touch point itself, while the note body is offset from it by
        // getTextPosition.
        this.anchorPoint = new AnchorPoint(touchPoint, this);
        // dragTo ignores moves no larger than this slop on both axes.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * テキスト領域を生成する。
     * 
     * @param container
     * @param touchPoint
     */
    private void createCommentView(ViewGroup container, PointF touchPoint) {
        /* コメント、及び、矢印位置決定 */
        Point location = getTextPosition(container, touchPoint);
        // コメントの枠を作る
        CommentView view = (CommentView) View.inflate(context, R.layout.annotation_comment_view, null);
        view.setWillNotDraw(false);
        // The comment view is sized to the whole container; the note's position comes only from
        // the scroll view's left and top margins set below.
        container.addView(view, container.getWidth(), container.getHeight());
        setView(view);
        // スクロールビュー
        scrollView = (ScrollView) view.findViewById(R.id.comment_scroll_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.setMargins(location.x, location.y, 0, 0);
        // Every layout of the scroll view, the first included, goes to onLayoutChange, which sets
        // textBounds and rebuilds the outline.
        scrollView.addOnLayoutChangeListener(this);
        // テキスト
        textView = (EditText) view.findViewById(R.id.comment_text);
        textView.setSingleLine(false);
        textView.requestFocus();
        showKeyboard();
        // 描画グループ　用のヘルパーを作ります。
        drawingGroupHelper = new DrawingGroupHelper(view);
        view.setComment(this);
    }

    /**
     * Picks what a touch drags, in priority order: the anchor point, then the note body, then a
     * corner handle of a new selection box; returns null if nothing is hit. The body becomes a tap
     * candidate only if the note was already selected, so a first tap selects and a later quick
     * tap edits.
     */
    public DraggableAnnotationUI getDraggableTarget(PointF touchPoint) {
        DraggableAnnotationUI dragBox = null;
        if (anchorPoint.isSelected(touchPoint)) {
            dragBox = anchorPoint;
        } else {
            RectF r = getSelectionBoxBounds();
            if (r.contains(touchPoint.x, touchPoint.y)) {
                if (selected) {
                    isSingleTapCandidate = true;
                } else {
                    isSingleTapCandidate = false;
                }
                dragBox = this;
            } else {
                dragBox = getSelectionBox().getSelectedCornerPoint(touchPoint);
            }
        }
        
        // Records the start point on whatever was hit; for the note body this also records the
        // start time.
        if (dragBox != null) {
            dragBox.setDragStartPosition(touchPoint);
        }
        return dragBox;
    }

    public int getEditModeActionBarTitleResId() {
        return R.string.EDIT_COMMENT;
    }

    public void setDragStartPosition(PointF touchPoint) {
        super.setDragStartPosition(touchPoint);
        dragStartTime = System.currentTimeMillis();
    }

    /**
     * Moves within touch slop on both axes are ignored: with a slop of 8, a move of (5, -3) from
     * lastPoint does nothing. Otherwise the move goes ahead only if the shifted box still overlaps
     * the view's visible area, converted to view coordinates by subtracting the global offset, so
     * the note cannot be dragged fully out of sight.
     */
    public void dragTo(PointF touchPoint) {
        float offsetX = touchPoint.x - lastPoint.x;
        float offsetY = touchPoint.y - lastPoint.y;

        if (Math.abs(offsetX) > touchSlop || Math.abs(offsetY) > touchSlop) {
            RectF tarBounds = new RectF(getSelectionBoxBounds());
            tarBounds.offset(offsetX, offsetY);
            Rect visibleRect = new Rect();
            Point offsetPoint = new Point();
            if (view.getGlobalVisibleRect(visibleRect, offsetPoint)) {
                if (offsetPoint != null) {
                    visibleRect.offset(-offsetPoint.x, -offsetPoint.y);
                }
                if (visibleRect.intersect(Math.round(tarBounds.left), Math.round(tarBounds.top),
                        Math.round(tarBounds.right), Math.round(tarBounds.bottom))) {
                    super.dragTo(touchPoint);
                }
            }
        }
    }
    
    /**
     * Moves the note by shifting its left and top margins without changing its size; any move
     * cancels the pending tap.
     */
    public void doDragging(float offsetX, float offsetY) {
        isSingleTapCandidate = false;
        setLayoutParams((int) offsetX, (int) offsetY, 0, 0);
    }

    public void endDrag(PointF touchPoint) {
        super.endDrag(touchPoint);

        // A drag that began on a selected note's body, never moved and ended within TAP_TIMEOUT ms
        // counts as a tap and reopens the text for editing.
        if (isSingleTapCandidate && (System.currentTimeMillis() - dragStartTime) <= TAP_TIMEOUT) {
            editText();
        }
    }

    public RectF getSelectionBoxBounds() {
        return textBounds;
    }

    /**
     * Hit test against the real outline: boundryPath becomes a Region clipped to its own bounds,
     * so both the rounded box and the pointer triangle count. The anchor handle also counts, and
     * while selected so do the selection box and its corner handles. Coordinates are truncated to
     * int.
     */
    public boolean contains(PointF point) {
        RectF bounds = getBounds();
        Region r = new Region();
        r.setPath(boundryPath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        boolean contains = false;
        if (r.contains((int) point.x, (int) point.y) || anchorPoint.isSelected(point)) {
            contains = true;
        }

        if (!contains && selected) {
            contains = getSelectionBox().contains(point);
        }

        return contains;
    }

    public void drawSelf(Canvas canvas) {
        // The note shape goes first, the drawing groups over it, and the anchor handle only while
        // selected.
        drawBackground(canvas);
        drawingGroupHelper.draw(canvas);

        if (selected) {
            anchorPoint.draw(canvas);
        }
    }

    public boolean cancelSelect() {
        boolean selected = super.cancelSelect();
        // Deselecting a note that is still being edited also ends editing, which removes the note
        // if its text is empty.
        if (selected && editing) {
            disable();
        }

        return selected;
    }

    public CommentSelectionBox getSelectionBox() {
        // A new box on every call, so nothing from an earlier box, such as its handle offsets,
        // carries over.
        return new CommentSelectionBox(this);
    }

    /**
     * Corner resize: the dragged corner moves by the offset while the opposite corner stays put.
     * An offset of (10, 5) adds 10 to the left margin and 5 to the top margin and takes 10 off the
     * width and 5 off the height.
     */
    public void offsetLeftTopMargins(float offsetX, float offsetY) {
        setLayoutParams((int) offsetX, (int) offsetY, -((int) offsetX), -((int) offsetY));
    }

    /**
     * Left edge follows x, with the width shrinking by the same amount; the bottom edge follows y
     * by growing the height.
     */
    public void offsetLeftBottomMargins(float offsetX, float offsetY) {
        setLayoutParams((int) offsetX, 0, -((int) offsetX), (int) offsetY);
    }

    /**
     * Right edge follows x by growing the width; the top edge follows y, with the height shrinking
     * by the same amount.
     */
    public void offsetRightTopMargins(float offsetX, float offsetY) {
        setLayoutParams(0, (int) offsetY, (int) offsetX, -((int) offsetY));
    }

    /**
     * Only width and height change; the margins stay.
     */
    public void offsetRightBottomMargins(float offsetX, float offsetY) {
        setLayoutParams(0, 0, (int) offsetX, (int) offsetY);
    }

    public void anchorPointPositionChanged() {
        // The pointer triangle depends on the anchor position, so the outline is rebuilt when the
        // anchor moves.
        computeBoundry();
    }

    @Override
    public int getEditModeMenuRes() {
        // No edit menu while typing; editText invalidates the options menu so this value is read
        // again.
        return editing ? 0 : R.menu.annotation_edit_comment_menu;
    }

    @Override
    public boolean processDownEvent(PointF touchPoint) {
        boolean consumed = false;
        // When not editing, a down event prepares the drag target and is consumed; while editing
        // it only brings the keyboard back and leaves the event to the text field.
        if (!editing) {
            getDraggableTarget(touchPoint);
            consumed = true;
        } else {
            showKeyboard();
        }
        return consumed;
    }

    @Override
    public boolean processEditModeMenuItem(EditOperationMode operationMode, MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();
        if (id == R.id.edit_comment) {
            editText();
        } else if (id == R.id.delete_comment) {
            // After a delete the operation mode goes back to its initial mode, since the comment
            // being edited no longer exists.
            fragment.removeComment(this);
            operationMode.enterInitialMode();
        } else {
            consumed = false;
        }

        return consumed;
    }

    /** 自動でキーボードを表示させる。 */
    public void showKeyboard() {
        // Posted instead of called directly, so it runs on a later pass of the message loop, after
        // the code that requested focus has returned.
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 0);
    }

    /**
     * Ends editing: locks the field, scrolls back to the top and hides the keyboard. An empty
     * comment is removed from the fragment; otherwise the full text is saved in commentText before
     * makeLineNotCutoff may shorten what is shown.
     */
    public void disable() {
        textView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        textView.setEnabled(false);
        textView.clearFocus();
        textView.setFocusable(false);
        textView.setSingleLine(false);
        editing = false;
        scrollView.scrollTo(0, 0);

        dismissKeyboard();
        
        if (isEmpty()) {
            fragment.removeComment(this);
        } else {
            commentText = textView.getText();
            makeLineNotCutoff();
        }
    }

    /**
     * Shows the full commentText, then after the next global layout trims it so only lines that
     * fit entirely in the scroll view remain.
     */
    private void makeLineNotCutoff() {
        textView.setText(commentText);

        final ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed first so the trim runs once per call and not on every later layout.
                vto.removeGlobalOnLayoutListener(this);
                Layout layout = textView.getLayout();
                // Nothing to trim if the text has no layout yet or already fits within the scroll
                // view's height.
                if (layout == null || textView.getBottom() <= scrollView.getHeight()) {
                    return;
                }

                int offset = scrollView.getHeight() - textView.getPaddingTop() - scrollView.getPaddingBottom();
                int lastVisibleLineNumber = layout.getLineForVertical(offset);
                int lastVisibleLineStartIndex = layout.getLineEnd(lastVisibleLineNumber - 1);
                // The cut is taken from commentText, which itself stays whole, so editText can
                // restore the full text.
                CharSequence newText = commentText.subSequence(0, lastVisibleLineStartIndex);
                textView.setText(newText);
            }
        });
    }

    /**
     * Makes the field editable again and restores the full text saved by disable, then invalidates
     * the options menu so getEditModeMenuRes is asked again.
     */
    public void editText() {
        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textView.setEnabled(true);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.requestFocus();
        editing = true;

        if (commentText != null) {
            textView.setText(commentText);
        }

        showKeyboard();
        ((Activity) view.getContext()).invalidateOptionsMenu();
    }

    public boolean isEmpty() {
        return textView.getText().length() == 0;
    }

    /**
     * paddingLeft and paddingTop are added to the left and top margins, paddingRight and
     * paddingBottom to width and height. A change that would leave width or height at zero or
     * below is dropped entirely, margins included. After a change the shown text is trimmed again
     * for the new size.
     */
    private void setLayoutParams(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        int newWidth = layoutParams.width + paddingRight;
        int newHeight = layoutParams.height + paddingBottom;

        if (newWidth <= 0 || newHeight <= 0) {
            return;
        }

        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        layoutParams.leftMargin += paddingLeft;
        layoutParams.topMargin += paddingTop;
        scrollView.setLayoutParams(layoutParams);

        makeLineNotCutoff();
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    /**
     * Builds the outline from textBounds and the anchor: a rounded rectangle, plus a triangle when
     * the anchor is outside it. The triangle runs from the anchor to a base 2 ×
     * connection_point_offset long on the edge that the line from the anchor to the rectangle's
     * center crosses.
     */
    public void computeBoundry() {
        /* 矢印位置の属性 */
        float anchorPosX = anchorPoint.getX();
        float anchorPosY = anchorPoint.getY();
        Path connectionPath = null;
        // 矢印は枠外の場合
        if (!textBounds.contains(anchorPosX, anchorPosY)) {
            /* 接続ポイントと長方形を繋がる */
            connectionPath = new Path();
            connectionPath.moveTo(anchorPosX, anchorPosY);
            /* 長方形の中心位置 */
            float centerX = textBounds.centerX();
            float centerY = textBounds.centerY();
            /* 接続ポイントと長方形の中心点の直線傾き */
            float tan = (anchorPosY - centerY) / (anchorPosX - centerX);
            float targetTan = textBounds.height() / textBounds.width();
            // 正常値の場合
            boolean isLegal = !(Float.isNaN(tan) || Float.isInfinite(tan));
            int offset = resources.getDimensionPixelSize(R.dimen.connection_point_offset);
            if (isLegal) {
                // 矢印位置と長方形の中心位置の直線は長方形の左右の辺と交わる場合
                if (Math.abs(tan) < targetTan) {
                    float y2 = 0;
                    float y1 = 0;
                    float x = anchorPosX > textBounds.right ? textBounds.right : textBounds.left;
                    y2 = centerY + tan * (x - centerX);
                    y1 = y2 - offset;
                    y2 = y2 + offset;
                    // A base that would run past a corner is shifted to start or end at that edge,
                    // keeping its length of 2 × offset.
                    if (y1 < textBounds.top) {
                        y1 = textBounds.top;
                        y2 = y1 + offset * 2;
                    } else if (y2 > textBounds.bottom) {
                        y2 = textBounds.bottom;
                        y1 = y2 - offset * 2;
                    }

                    connectionPath.lineTo(x, y1);
                    connectionPath.lineTo(x, y2);
                }
                // 矢印位置と長方形の中心位置の直線は長方形の上下の辺と交わる場合
                else {
                    float x2 = 0;
                    // Steeper than the diagonal: the line crosses the top or bottom edge, and x
                    // follows from the slope instead.
                    float y = anchorPosY > textBounds.bottom ? textBounds.bottom : textBounds.top;
                    x2 = centerX + (y - centerY) / tan;
                    float x1 = x2 - offset;
                    x2 = x2 + offset;
                    if (x1 < textBounds.left) {
                        x1 = textBounds.left;
                        x2 = x1 + offset * 2;
                    } else if (x2 > textBounds.right) {
                        x2 = textBounds.right;
                        x1 = x2 - offset * 2;
                    }

                    connectionPath.lineTo(x1, y);
                    connectionPath.lineTo(x2, y);
                }
            } else {
                float y = anchorPosY >= textBounds.bottom ? textBounds.bottom : textBounds.top;
                float x1 = centerX - offset;
                float x2 = centerX + offset;

                connectionPath.lineTo(x1, y);
                connectionPath.lineTo(x2, y);
            }
        }

        boundryPath = new Path();
        float cornerRadius = resources.getDimensionPixelSize(R.dimen.comment_corner_radius);
        boundryPath.addRoundRect(textBounds, cornerRadius, cornerRadius, Path.Direction.CW);
        if (connectionPath != null) {
            boundryPath.addPath(connectionPath);
        }
        // Closes the last contour, turning the anchor-to-base lines into a triangle.
        boundryPath.close();
    }

    /**
     * The outline is first stroked in the border color, then filled with a vertical gradient from
     * topColor to bottomColor over a copy shifted by comment_shadow_offset in the shadow color,
     * both layers at alpha 240. PathShape gets the path's own bounds size and so do the drawables,
     * so the path is drawn unscaled in its own coordinates.
     */
    private void drawBackground(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        LinearGradient gradient = new LinearGradient(textBounds.left, textBounds.top, textBounds.left,
                textBounds.bottom, Color.parseColor(topColor), Color.parseColor(bottomColor), Shader.TileMode.CLAMP);
        paint.setShader(gradient);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(resources.getColor(R.color.transparent_black));

        RectF r = getBounds();
        PathShape background = new PathShape(boundryPath, (int) r.width(), (int) r.height());
        ShapeDrawable drawable = new ShapeDrawable(background);
        drawable.setBounds(0, 0, (int) r.width(), (int) r.height());
        drawable.getPaint().set(borderPaint);
        drawable.draw(canvas);
        drawable.getPaint().set(paint);

        // 影を描く
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(resources.getColor(R.color.comment_shadow_color));
        int shadowWidth = resources.getDimensionPixelSize(R.dimen.comment_shadow_offset);

        ShapeDrawable shadowDrawable = new ShapeDrawable(background);
        shadowDrawable.setBounds(shadowWidth, shadowWidth, (int) r.width() + shadowWidth, (int) r.height() + shadowWidth);
        shadowDrawable.getPaint().set(shadowPaint);
        drawable.setAlpha(transparency);
        shadowDrawable.setAlpha(transparency);
        LayerDrawable drawableItem = new LayerDrawable(new Drawable[] { shadowDrawable, drawable });

        drawableItem.draw(canvas);
    }

    /**
     * Exact bounds of the current outline, pointer included; computeBoundry must have run first.
     */
    private RectF getBounds() {
        RectF r = new RectF();
        boundryPath.computeBounds(r, true);
        return r;
    }


    public DrawingGroupHelper getDrawingGroupHelper() {
        return drawingGroupHelper;
    }

    /**
     * Drawing groups inside the note win over the note itself; null when neither is hit.
     */
    public AnnotationElement getTouchTarget(PointF point) {
        AnnotationElement dg = drawingGroupHelper.getTouchTarget(point);
        if (dg == null && contains(point)) {
            dg = this;
        }

        return dg;
    }

    public Comment getTouchComment(PointF point) {
        if (contains(point)) {
            return this;
        } else {
            return null;
        }
    }

    public void clear() {
        drawingGroupHelper.clear();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
            int oldBottom) {
        // textBounds takes the scroll view's new edges in its parent's coordinates; the outline
        // rebuild and redraw follow each layout, resizes from corner handles included.
        textBounds = new RectF(left, top, right, bottom);
        computeBoundry();
        view.invalidate();
    }

    @Override
    public boolean shouldInterceptTouchEvent(PointF point) {
        boolean intercept = false;
        // Every touch is intercepted except one inside the note while it is being edited, so
        // typing and cursor moves reach the EditText.
        if (!editing || !contains(point)) {
            intercept = true;
        }

        return intercept;
    }
    
    /**
     * コメント、及び、矢印位置決定
     * 
     * @param container
     * @param touchPoint
     * @return 左上に対する座標
     */
    public Point getTextPosition(ViewGroup container, PointF touchPoint) {
        // 設定値
        final int arrowLength = resources.getDimensionPixelSize(R.dimen.division_area_x);
        final int height = resources.getDimensionPixelSize(R.dimen.division_area_y);
        final int commentWidth = resources.getDimensionPixelSize(R.dimen.comment_width);
        final int commentHeight = resources.getDimensionPixelSize(R.dimen.comment_height);
        final int topMargin = resources.getDimensionPixelSize(R.dimen.comment_min_top_margin);

        // The returned point becomes the scroll view's left and top margins in createCommentView;
        // arrowLength also serves as the gap between touch and note.
        final int defaultMargin = arrowLength;
        // 画面の領域を分割する
        final int width = container.getWidth();
        final int height2 = container.getHeight();

        // Splits the container into left and right strips, each arrowLength wide and full height,
        // and a middle band between them that reaches only division_area_y down from the top.
        final Rect left = new Rect(0, 0, arrowLength, height2);
        final Rect right = new Rect(width - arrowLength, 0, width, height2);
        final Rect middle = new Rect(arrowLength, 0, width - arrowLength, height);

        // どの領域にタッチしたか
        final int x = (int) touchPoint.x;
        final int y = (int) touchPoint.y;

        Point p;
        // 左右端の領域にタッチした場合
        if (left.contains(x, y) || right.contains(x, y)) {
            // テキストは縦方向に矢印位置を中心になる
            int y1 = y - 1 * commentHeight / 2;
            int y2 = y + 1 * commentHeight / 2;
            // The top is kept at least topMargin; a bottom past the container is pulled up to end
            // at its edge, and this second rule wins when both apply.
            if (y1 <= topMargin) {
                y1 = topMargin;
            }
            if (y2 >= height2) {
                y1 = height2 - commentHeight;
            }
            // In the left strip the note sits arrowLength to the right of the touch; in the right
            // strip its right edge sits arrowLength to the left. Example: container 1080 wide,
            // arrowLength 100, commentWidth 400, touch x = 1000 is in the right strip and gives x
            // = 500.
            if (left.contains(x, y)) {
                p = new Point(x + defaultMargin, y1);
            } else {
                p = new Point(x - defaultMargin - commentWidth, y1);
            }

        } else {
            // Elsewhere the note is centered horizontally on the touch and kept within the
            // container width.
            int x1 = x - 1 * commentWidth / 2;
            int x2 = x + 1 * commentWidth / 2;
            if (x1 <= 0) {
                x1 = 0;
            }
            if (x2 >= width) {
                x1 = width - commentWidth;
            }

            // 真ん中の領域にタッチしたのは、テキストは矢印の下のみとなる
            if (middle.contains(x, y)) {
                p = new Point(x1, y + defaultMargin);
            } else {
                p = new Point(x1, y - defaultMargin - commentHeight);
            }
        }
        return p;
    } 
}
