/*
 * Builds and formats the title bar shown for a node. getTitleBarViewer creates the bar on first
 * use and caches it, and recreateTitleBarViewer builds a fresh one on each call. A fresh bar gets
 * the custom title when one is set, the title format, a gravity built from the Horizontal and
 * Vertical codes, and the format's background. Heights come from the title format, defaulting to
 * 19 backend units, and are scaled by the node controller's ratio when pixels are needed.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.ui.view.TitleBarViewer;
import com.ralrerix.android.utils.FormatUtils;

import org.json.JSONObject;

public class TitleBarViewerController {
    String customTitle;
    IViewerController nodeController;

    RWNode rwNode;
    TitleBarViewer titleBarViewer;

    public TitleBarViewerController(RWNode rwNode, IViewerController nodeController) {
        this.rwNode = rwNode;
        this.nodeController = nodeController;
    }

    public TitleBarViewer getTitleBarViewer() {
        // Lazily built once and then reused until recreateTitleBarViewer replaces it.
        if (titleBarViewer == null) titleBarViewer = recreateTitleBarViewer();
        return titleBarViewer;
    }

    public TitleBarViewer recreateTitleBarViewer() {
        Context lContext = getNodeController().getCommander().getDocumentViewerActivity();
        TitleBarViewer lTitleBarViewer = new TitleBarViewer(lContext, this);
        // Replaces the cached bar, so later getTitleBarViewer and resetTitleFormat calls act on
        // this new instance.
        setTitleBarViewer(lTitleBarViewer);
        if (getCustomTitle() != null) {
            lTitleBarViewer.setTitle(getCustomTitle());
        }

        RWNodeFormat nodeFormat = rwNode.getNodeDef().getFormat();
        RWNodeFormat titleFormat = nodeFormat.getTitleFormat();
        lTitleBarViewer.formatTitle(titleFormat);

        JSONObject ttlFormat = titleFormat.getFormatJSON();
        // optInt gives 0 for a missing key, and getGravity maps 0 to LEFT. Example: Horizontal 3
        // and Vertical 2 give RIGHT|CENTER_VERTICAL.
        int hAlign = ttlFormat.optInt("Horizontal");
        int vAlgin = ttlFormat.optInt("Vertical");
        lTitleBarViewer.setTitleGravity(getGravity(hAlign,false)|getGravity(vAlgin,true));
        
        Drawable background = FormatUtils.getBackground(titleFormat, lContext);
        lTitleBarViewer.setBackgroundDrawable(background);
        return lTitleBarViewer;
    }

    /**
     * Reapplies only the text format; gravity and background keep their values. It creates the bar
     * first if none exists.
     */
    public void resetTitleFormat() {
        RWNodeFormat nodeFormat = rwNode.getNodeDef().getFormat();
        RWNodeFormat titleFormat = nodeFormat.getTitleFormat();
        getTitleBarViewer().formatTitle(titleFormat);
    }

    /**
     * Codes 1, 2 and 3 are start, center and end on the chosen axis. Any other code yields LEFT,
     * even when vertical is true.
     */
    private int getGravity(int align,boolean vertical) {
        int gravity = Gravity.LEFT;
        switch (align) {
            case 1:
                gravity = vertical ? Gravity.TOP :  Gravity.LEFT;
                break;
            case 2:
                gravity = vertical ? Gravity.CENTER_VERTICAL :  Gravity.CENTER_HORIZONTAL;
                break;
            case 3:
                gravity = vertical ? Gravity.BOTTOM : Gravity.RIGHT;
                break;
        }
        return gravity;
    }

    /**
     * Read only when a bar is built, so it does not change a bar that already exists.
     */
    public void setCustomTitle(String title) {
        this.customTitle = title;
    }

    public int getTitlebarHeight() {
        int lTitlebarHeight = getDesignedTitleBarHeight(getRwNode());
        return lTitlebarHeight;
    }

    /**
     * Example: height 19 at ratio 1.5 is 28.5, which Math.round turns into 29 px.
     */
    public int getTitlebarHeightScaled() {
        return Math.round(getTitlebarHeight() * nodeController.getScaleRatio());
    }

    /**
     * Static so it can be used without a controller. It returns 19 when the node is null or has no
     * format or title format; the node def itself must be non-null.
     */
    public static int getDesignedTitleBarHeight(RWNode iNode) {
        int lTitlebarHeight = 19;
        if (iNode != null) {
            RWNodeDef lDef = iNode.getNodeDef();
            if (lDef.getFormat() != null) {
                RWNodeFormat lFormat = lDef.getFormat();
                if (lFormat.getTitleFormat() != null) {
                    RWNodeFormat lTitleFormat = lFormat.getTitleFormat();
                    lTitlebarHeight = lTitleFormat.getHeight();
                }
            }
        }
        return lTitlebarHeight;
    }

    public void setTitleBarViewer(TitleBarViewer titleBarViewer) {
        this.titleBarViewer = titleBarViewer;
    }

    public RWNode getRwNode() {
        return rwNode;
    }

    public void setRwNode(RWNode rwNode) {
        this.rwNode = rwNode;
    }

    public IViewerController getNodeController() {
        return nodeController;
    }

    public void setNodeController(IViewerController nodeController) {
        this.nodeController = nodeController;
    }

    public String getCustomTitle() {
        return customTitle;
    }
}
