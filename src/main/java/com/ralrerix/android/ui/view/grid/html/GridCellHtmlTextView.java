/*
 * Shows a grid cell's HTML in a TextView. The constructor parses the delegate's HTML through
 * CustHtml, with this object as parser delegate. It then reorders the spans, turns URL spans into
 * clickable spans that call drillToURL, and applies padding from a PaddingBackgroundColorSpan.
 * Image getters register through addGetter so cancelImageServices can stop them, and each loaded
 * image refreshes the text on the UI thread. A layout listener re-sets the text whenever the
 * view's size changes and notifies the outer delegate.
 */
package com.ralrerix.android.ui.view.grid.html;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.ui.PaddingBackgroundColorSpan;
import com.ralrerix.android.ui.view.grid.GridCellFormats;
import com.ralrerix.android.ui.view.grid.GridCellView;

import java.util.ArrayList;

public class GridCellHtmlTextView extends GridCellHtmlViewBase
    implements IHtmlParserDelegate {

    /**
     * After each layout that changes the view's size the text is set again so image spans
     * re-measure. The outer delegate is then told the content may have changed size.
     */
    private class TextViewLayoutChangeListener implements View.OnLayoutChangeListener {

        /**
         * Handed to onHtmlViewUpdated so the outer delegate knows which HTML view changed.
         */
        private GridCellHtmlViewBase    mBase;

        public TextViewLayoutChangeListener(GridCellHtmlViewBase base) {
            mBase = base;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                int bottom, int oldLeft, int oldTop, int oldRight,
                int oldBottom) {
            // Layouts that keep the same width and height are ignored; only a size change re-sets
            // the text.
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop)
                return;
            refreshTextView();
            mDelegate.onHtmlViewUpdated(mBase);
        }

    };

    /**
     * Substituted for a parent MATCH_PARENT, so that axis wraps its content.
     */
    final static int DEFAULT_WIDTH = ViewGroup.LayoutParams.WRAP_CONTENT;
    final static int DEFAULT_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Filled by each AsyncImageGetter's constructor during parsing, so their loads can be
     * cancelled together.
     */
    private ArrayList<AsyncImageGetter> mImageGetter = new ArrayList<AsyncImageGetter>();

    private CustTextView            mTextView;

    /**
     * Touching Movement.
     */
    private MovementMethod mMovement;

    public GridCellHtmlTextView(Context context,
            IGridCellHtmlViewDelegate delegate) {
        super(delegate);
        initTextView(context, delegate);
    }

    private void initTextView(Context context, IGridCellHtmlViewDelegate delegate) {
        mTextView = new CustTextView(context, this);

        int paramW = delegate.getParentWidth();
        int paramH = delegate.getParentHeight();

        if (paramW == ViewGroup.LayoutParams.MATCH_PARENT)
            paramW = DEFAULT_WIDTH;
        if (paramH == ViewGroup.LayoutParams.MATCH_PARENT)
            paramH = DEFAULT_HEIGHT;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(paramW, paramH);
        mTextView.setLayoutParams(params);

        // This one instance gets every touch in CustTextView.onTouchEvent, which is how link spans
        // respond to taps.
        mMovement = CustLinkMovementMethod.getCustInstance();
        mTextView.setMovementMethod(mMovement);

        // Parsing runs here, so bundled images can report back synchronously before the layout
        // listener is attached.
        setTextViewHtml(mDelegate.getHtmlString());

        mTextView.addOnLayoutChangeListener(new TextViewLayoutChangeListener(this));

        mTextView.setHorizontallyScrolling(false);

    }

    @Override
    public View getView() {
        return mTextView;
    }

    @Override
    public GridCellFormats getCellFormats() {
        return mDelegate.getCellFormats();
    }

    @Override
    public Point getContentSize() {
        // Measured size, so it is 0x0 until a measure pass has run.
        return new Point(mTextView.getMeasuredWidth(), mTextView
                .getMeasuredHeight());
    }

    @Override
    public void updateSize(Point size) {

    }

    @Override
    public void cancelImageServices() {
        for (int i = 0; i < mImageGetter.size(); i++) {
            mImageGetter.get(i).cancelImageService();
        }
    }

    @Override
    public void onImageReturn() {
        // Image results may arrive off the UI thread, and the text view must be updated on it, so
        // the refresh is posted through the activity.
        mDelegate.getCommander().getDocumentViewerActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        refreshTextView();
                    }
                });
    }

    private void refreshTextView() {
        // Setting the same text again makes the TextView re-measure image spans whose drawable
        // bounds changed after loading.
        CharSequence t = mTextView.getText();
        mTextView.setText(t);
    }

    @Override
    public Resources getViewResources() {
        return mTextView.getResources();
    }

    @Override
    public Bitmap getFailedImagePlaceHolder() {
        if (mDelegate != null)
            return mDelegate.getFailedImagePlaceHolder();
        else
            return null;
    }

    @Override
    public int getFontSizeFromPt(int pt) {
        return mDelegate.getFontSizeFromPt(pt);
    }

    @Override
    public int getDipFromPx(int px) {
        return mDelegate.getDipFromPx(px);
    }

    @Override
    public void addGetter(AsyncImageGetter imageGetter) {
        // No duplicate check: each getter calls this once, from its constructor.
        mImageGetter.add(imageGetter);
    }

    /**
     * This is a special view for hosting the links from CustHtml.java. Touch events are passed to the movement method.
     */
    private class CustTextView extends TextView {

        private GridCellHtmlViewBase    mBase;

        public CustTextView(Context context, GridCellHtmlViewBase base) {
            super(context);
            mBase = base;
        }

        @Override
        public void invalidate() {
            super.invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches go only to the movement method; with none set, the event is reported
            // unhandled. The cast holds because setting a movement method makes TextView keep its
            // text Spannable.
            boolean result = false;
            if (mMovement != null) {
                result = mMovement.onTouchEvent(this, (Spannable) getText(), event);
            }
            return result;
        }

    }

    /**
     * Replaces the URL span with a clickable span that drills to its URL.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The clickable span copies the URL span's range and flags, then the URL span is removed
        // so only the new span reacts; a tap passes the URL and view to drillToURL.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable =  new ClickableSpan() {
            public void onClick(View view) {
                String url = span.getURL();
                drillToURL(url, view);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);

    }

    private void setTextViewHtml(String htmlString) {
        CharSequence sequence = CustHtml.fromHtml(this, htmlString); 
                if (sequence != null) {
                    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);

                    // All positions are read before any removal; re-adding in reverse means the
                    // span getSpans listed last is added first.
                    final Object spans[] = strBuilder.getSpans(0, strBuilder.length(), Object.class);
                    int starts[] = new int[spans.length];
                    int ends[] = new int[spans.length];
                    int flags[] = new int[spans.length];
                    // backup the spanned string status and remove old styles
                    for (int i = 0; i < spans.length; i++) {
                        starts[i] = strBuilder.getSpanStart(spans[i]);
                        ends[i] = strBuilder.getSpanEnd(spans[i]);
                        flags[i] = strBuilder.getSpanFlags(spans[i]);
                        strBuilder.removeSpan(spans[i]);
                    }
                    // then restore them in reversed order
                    for (int i = spans.length - 1; i >= 0; i--) {
                        strBuilder.setSpan(spans[i], starts[i], ends[i], flags[i]);                         
                    }

                    // make link clickable
                    URLSpan[] spannedURL = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
                    // The builder's length equals the sequence's, so every link is covered; each
                    // is swapped in place.
                    for (final URLSpan spanTmp : spannedURL) {
                        makeLinkClickable(strBuilder, spanTmp);
                    }
            
                    PaddingBackgroundColorSpan paddingBgColorSpans[] = strBuilder.getSpans(0, strBuilder.length(), PaddingBackgroundColorSpan.class);
                    BackgroundColorSpan bgColorSpans[] = strBuilder.getSpans(0, strBuilder.length(), BackgroundColorSpan.class);

                    // Acts only when both span kinds exist, and then uses only the first of each.
                    if ((paddingBgColorSpans != null) && (paddingBgColorSpans.length > 0) && (bgColorSpans != null) &&(bgColorSpans.length > 0)) {
                        PaddingBackgroundColorSpan bgSpan = paddingBgColorSpans[0];
                        // Lattice layout means the controller's column scenario is 2; the cast
                        // requires the outer delegate to be a GridCellView.
                        boolean isLattice = ((GridCellView)mDelegate).getmGridCellMeasurer().getmGridViewerController().getmColScenario() == 2;
                        if (isLattice) {
                            mTextView.setPadding(0, bgSpan.getPaddingTop(), 0, bgSpan.getPaddingBottom());
                            // The first plain background span is removed and the padding span
                            // kept.
                            strBuilder.removeSpan(bgColorSpans[0]);
                            // Shadow radius is the larger side padding with colour 0, e.g. left 4
                            // and right 6 give 6; the next line's full padding replaces the
                            // vertical-only padding set above.
                            mTextView.setShadowLayer((bgSpan.getPaddingRight() > bgSpan.getPaddingLeft() ? (float)bgSpan.getPaddingRight() : (float)bgSpan.getPaddingLeft()), 0, 0, 0);
                            mTextView.setPadding(bgSpan.getPaddingLeft(), bgSpan.getPaddingTop(), bgSpan.getPaddingRight(), bgSpan.getPaddingBottom());
                        } else {
                            // Outside lattice layout the padding span is dropped and the plain
                            // background span kept.
                            strBuilder.removeSpan(bgSpan);
                        }
                    }

                    mTextView.setText(strBuilder);
                }    

    }

}
