package com.ralrerix.android.ui.view.grid.html;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement for HTML grid cells: touches on a link are handled as LinkMovementMethod does (a
 * tap runs its ClickableSpan); all others are left unhandled, so the cell and the grid keep their
 * own taps and scrolling.
 */
public class CustLinkMovementMethod extends LinkMovementMethod {
    private static CustLinkMovementMethod sInstance;

    public static CustLinkMovementMethod getCustInstance() {
        if (sInstance == null) {
            sInstance = new CustLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return false;
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        return buffer.getSpans(offset, offset, ClickableSpan.class).length > 0 && super.onTouchEvent(widget, buffer, event);
    }
}
