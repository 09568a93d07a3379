package com.ralrerix.android.ui.view.grid.html;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.ui.URLHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.utils.IntentHelper;

import java.util.HashMap;

/**
 * GridCellHtmlViewBase is super class of all types of HTML content display.
 * GridCellHtmlTextView is the concrete subclass.
 */
public abstract class GridCellHtmlViewBase {

    /**
     * Can be swapped later through setDelegate.
     */
    protected IGridCellHtmlViewDelegate mDelegate;

    /**
     * Always builds a GridCellHtmlTextView.
     */
    public static GridCellHtmlViewBase createGridCellHtmlView(Context context,
            IGridCellHtmlViewDelegate delegate) {
         return new GridCellHtmlTextView(context, delegate);
    }

    protected GridCellHtmlViewBase(IGridCellHtmlViewDelegate delegate) {
        mDelegate = delegate;
    }

    public void setDelegate(IGridCellHtmlViewDelegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * @return the view associated with the GridCellHtmlViewBase
     */
    public abstract View getView();

    /**
     * Returns the display size of the html view, which could be different from
     * the current view size.
     */
    public abstract Point getContentSize();

    /**
     * Invoked when the outside views update their size.
     */
    public abstract void updateSize(Point size);

    /**
     * Cancel network connection for all content images, if any.
     */
    public abstract void cancelImageServices();

    /**
     * Handles a clicked link according to its URL type: http links (in app or
     * in an external viewer), e-mail, info window, RSD, tel, sms and refresh.
     * 
     * @param url
     * @param source the view that was clicked
     */
    protected void drillToURL(String url, View source) {
        URLHelper URLhelper = new URLHelper(url);
        DocumentViewerActivity activity = mDelegate.getCommander().getDocumentViewerActivity();
        // URL types not listed here are ignored.
        switch (URLhelper.getType()) {
            case URLTypeHTTP:
                // An http link ending in "?inapp=1" opens inside the app with the flag stripped.
                // Any other http link goes to an external viewer.
                String urlInApp = checkURLInApp(url);
                if (urlInApp != null) {
                    drillToHttpLink(urlInApp);
                    return;
                }
                // build the intent then.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // start the activity
                IntentHelper.checkAndStartActivity(activity, i);
                break;
            case URLTypeEmail:
                // Build the intent, start the mail client
                Intent iMail = URLhelper.processEmailLink();
                IntentHelper.checkAndStartActivity(activity, iMail);
                break;
            case URLTypeInfoWindow:
                HashMap<String, Object> eventInfo = new HashMap<String, Object>();
                eventInfo.put("POPUP_ANCHOR_VIEW", source);
                // The popup is anchored to the whole clicked view, in that view's own coordinates.
                Rect lRect = new Rect(0, 0, source.getWidth(),
                        source.getHeight());
                eventInfo.put("POPUP_ANCHOR_RECT", lRect);
                mDelegate.getCommander().drillToPanelStackByName(URLhelper.processInfoWindow(), eventInfo);
                break;
            case URLTypeExecuteRSD:
                drillToDocument(url);
                break;
            case URLTypeTel: {
                Intent iTel = URLhelper.processTelLink();
                IntentHelper.checkAndStartActivity(activity, iTel);
                break;
            }
            case URLTypeSMS: {
                Intent iSMS = URLhelper.processSMSLink();
                IntentHelper.checkAndStartActivity(activity, iSMS);
                break;
            }
            case URLTypeRefresh:
                refreshDocument(url);
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Check if the url is appended '?inapp=1' flag. If it does, return the url
     * without the flag.
     * 
     * @param url
     */
    private String checkURLInApp(String url) {
        String lFlag = "?inapp=1";
        int pos = url.length() - lFlag.length();
        // if the flag is at the end of the url
        if ((pos >= 0)
                && (url.substring(pos).compareToIgnoreCase(lFlag) == 0)) {
            return url.substring(0, pos);
        } else {
            return null;
        }
    }

    /**
     * Drill to http link, the url does not include ?inapp=1
     * 
     * @param url
     */
    private void drillToHttpLink(String url) {
        Bundle params = new Bundle();
        params.putString("url", url);
        mDelegate.getCommander().handleHttpLink(params);
    }

    /**
     * Drill to RSD
     * 
     * @param url
     */
    private void drillToDocument(String url) {
        RWLinkParameter param = new RWLinkParameter();
        param.populate(url);
        mDelegate.getCommander().handleLinkDrill(param);
    }

    /**
     * Refresh document.
     * 
     * @param url
     */
    private void refreshDocument(String url) {
        URLHelper URLhelper = new URLHelper(url);
        // Whether a fresh refresh is requested is read from the url itself.
        mDelegate.getCommander().handleRefreshDocument(URLhelper.needFresh());
    }
    
}
