/*
 * Base controller for one leaf element of a document layout. It turns the element's format into
 * pixel geometry, places and shows or hides the element's view, and turns taps on the element into
 * link actions. The constructor parses the drill-link list and then runs reinitWithModel. align
 * and handleEvent each run reinitWithModel and then resetViewerLayout, so cached geometry is
 * refreshed before every relayout. A tap reaches processLink, which chooses the hyperlink, the
 * info window or the selected drill link; URLs are then dispatched by type in drillToURL. While
 * offline, handleNetworkConnectivityChanged and the offline transaction queue listener enable or
 * dim the content view, and destroyController removes that listener.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.RWValueObjectDef;
import com.ralrerix.android.model.RWValueObjectDefImpl;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWValueObject;
import com.ralrerix.android.model.transaction.offline.RWOfflineTransactionDef;
import com.ralrerix.android.network.LogoutTask;
import com.ralrerix.android.ui.URLHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.HelpActivity;
import com.ralrerix.android.ui.activity.LearnMoreActivity;
import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.VisualizationPanelViewer;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.utils.MstrWebEvents;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DocumentObjectViewerController controls a leaf viewer of a document, which
 * does not have children.
 *
 */
public abstract class DocumentObjectViewerController implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener,
                                                                PopupMenu.OnDismissListener, RWOfflineTransactionDef.OfflineTransactionQueueChangedListener
{

    /**
     * Model for this object
     * */

    protected RWNode model;

    /**
     * Parent controller, top down
     * */

    protected IViewerController parentController;

    /**
     * used for align
     * */

    protected float          width;
    /**
     * The geometry fields hold device pixels converted from backend units in reinitWithModel;
     * layout code reads their scaled forms through the AccordingToRatio getters.
     */
    protected float          height;
    protected float          top;
    protected float          left;
    private int              zIndex;
    /**
     * Shadow and fill values are read from named format properties on each reinitWithModel;
     * dropShadowDepth ends up in device pixels, not backend units.
     */
    protected int            dropShadowEffect = 0;
    protected int            dropShadowDepth  = 0;
    protected int            fillStyle        = 0;
    /**
     * Recomputed on each reinitWithModel as the negation of definition visibility AND node
     * visibility; resetViewerLayout maps it to GONE or VISIBLE.
     */
    protected boolean        invisible;

    /**
     * Gives access to the hosting document activity and carries out drills, refreshes, panel stack
     * changes and tracking events for this controller.
     */
    protected Commander      commander;

    /**
     * Stays null unless the node definition is a value object definition with drill links info.
     * Many methods branch on null here to choose between this list and the model's single link
     * URL.
     */
    protected Links          links            = null;

    // used for request Measure when doc visualization pan/zoom
    protected float          preMeasuredWidth = -1;
    /**
     * These pre-fields start at -1 and keep the last viewer bounds seen by needRequestMeasure, so
     * a parent re-measure happens only when the bounds change.
     */
    protected float          preMeasuredHeight = -1;
    protected float          preLeft = -1;
    protected float          preTop = -1;

    /**
     * Supplies the row number used to shift this view inside a detail section; resetViewerLayout
     * dereferences it on that path, so setRowDelegate must run before such rows are laid out.
     */
    protected FieldGroupRowController rowDelegate;

    /**
     * Built only by initializePopupMenu when links has entries; processLinkDrillWithGesture calls
     * show on it, so that initializer must have run first.
     */
    protected PopupMenu menu;
    protected GestureDetector mGestureDetector;

    // add for viz container
    protected VisualizationPanelViewer vizContainer;
    /**
     * Held in backend units; syncFrameToVizContainer scales it to pixels before it becomes layout
     * params.
     */
    protected RectF vizContainerFrame;

    /**
     * The order matters: the info menu click handler compares clicked titles against entries 0, 1
     * and 2 to open learn-more, settings and help, in that order.
     */
    public static final int[] InfoMenuStringIds =
    { R.string.LEARN_MORE, R.string.SETTINGS, R.string.HELP };

    /**
     * Links are parsed before reinitWithModel so that both see the same model. Both steps read the
     * node definition, so iModel must not be null.
     */
    DocumentObjectViewerController(Commander iCommander, RWNode iModel, IViewerController parentController)
    {
        this.commander = iCommander;
        this.model = iModel;
        this.parentController = parentController;

        parseLinks();

        reinitWithModel();
    }

    public void destroyController()
    {
        // Unregisters only when a link targets pending transactions, which is the same condition
        // under which handleNetworkConnectivityChanged registers this controller.
        if (hasOfflineTransactionLink())
        {
            RWOfflineTransactionDef instance = RWOfflineTransactionDef.getInstance();
            instance.removeOfflineTransactionQueueChangedListener(this);
        }
    }
    /**
     * Instance the data used for measuring/aligning.
     */
    public void reinitWithModel()
    {
        // The document activity is the Context used to convert backend units to device pixels.
        Context context = commander.getDocumentViewerActivity();
        RWNodeFormat format = getFormat();

        // format is always available - with or without conditional
        this.width = FormatUtils.backendPixelsToPixels(format.getWidth(), context);
        this.height = FormatUtils.backendPixelsToPixels(format.getHeight(), context);
        this.left = FormatUtils.backendPixelsToPixels(format.getLeft(), context);
        this.top = FormatUtils.backendPixelsToPixels(format.getTop(), context);
        this.zIndex = format.getZIndex();
        // isViewVisible combines definition and node visibility, so either one being hidden marks
        // the viewer invisible.
        this.invisible = !isViewVisible();
        this.dropShadowEffect = (int) format.getLongProperty("DropShadowEffect");
        long tmpShadowDepth =  format.getLongProperty("DropShadowDepth");

        // A zero depth always converts as 3 backend units. With effect 1 this branch sets 3; for
        // any other effect the ternary below also substitutes 3. A stored depth of 5 converts as
        // 5.
        if(tmpShadowDepth == 0 && this.dropShadowEffect == 1)
        {
            tmpShadowDepth = 3;
        }

        this.dropShadowDepth = (int) FormatUtils.backendPixelsToPixels(tmpShadowDepth == 0 ? 3 : tmpShadowDepth,
                                                                       context);
        this.fillStyle = (int) format.getLongProperty("FillStyle");

    }

    public void setRowDelegate(FieldGroupRowController iRowController)
    {
        this.rowDelegate = iRowController;
    }

    /**
     * Value objects with conditional formatting use the format for the object's current
     * conditional category. Other value objects, and nodes of any other kind, use the definition's
     * plain format. The cast to RWValueObject relies on value-object definitions always belonging
     * to value-object nodes.
     */
    protected RWNodeFormat getFormat()
    {
        RWNodeFormat format;

        if(model.getNodeDef() instanceof RWValueObjectDef)
        {
            RWValueObjectDef nodeDef = (RWValueObjectDef) model.getNodeDef();
            if(nodeDef.hasConditionalFormatting())
            {
                format = nodeDef.getConditionalFormatting(((RWValueObject)model).getConditionalFormatingCategory());
            }
            else
            {
                format = nodeDef.getFormat();
            }
        }
        else
        {
            format = model.getNodeDef().getFormat();
        }

        return format;
    }


    public float getWidth()
    {
        return width;
    }

    public float getHeight()
    {
        return height;
    }

    public float getLeft()
    {
        return left;
    }

    public float getTop()
    {
        return top;
    }

    public int getZIndex()
    {
        return zIndex;
    }

    /**
     * Measure the viewer and its descendants Used in the measure children call
     * back
     */
    void measure()
    {
    }

    /**
     * Align this object's children and its descendant Used in the align
     * children call back
     */
    void align()
    {
        // Cached geometry is refreshed from the model first so that resetViewerLayout lays out
        // with current values.
        reinitWithModel();
        resetViewerLayout();
    }

    /**
     * Viewer's loadModel method calls to update model when doc rebetched
     */
    public void loadModel()
    {

    }

    /**
     * handleEvent method reinitializes and relayouts the viewer
     */
    public void handleEvent(HashMap<String, Object> eventInfo)
    {
        // Every event is handled the same way; eventInfo is not read.
        reinitWithModel();
        resetViewerLayout();
    }


    /**
     * Called whenever device changes orientation.
     */
    public void onDeviceDidRotate()
    {
        // Only the cached values are refreshed here; no relayout happens until align or
        // handleEvent runs.
        this.reinitWithModel();
    }

    public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio)
    {

    }

    public IViewerController getParentController()
    {
        return parentController;
    }

    public void setParentController(IViewerController parentController)
    {
        this.parentController = parentController;
    }

    /**
     * Get the width according to current scale ratio, which will be used
     * in layout.
     *
     * @return the rounded value of backend width multiply the scale ratio.
     */
    public int getWidthAccordingToRatio()
    {
        // A negative width is passed through unscaled, while a positive one is multiplied by the
        // parent's ratio: width 100 at ratio 1.5 gives 150, and width -1 stays -1.
        return Math.round(width < 0 ? width : width * parentController.getScaleRatio());
    }

    /**
     * Get the height according to current scale ratio, which will be used
     * in layout.
     *
     * @return the rounded value of backend height multiply the scale ratio.
     */
    public int getHeightAccordingToRatio()
    {
        // Same rule as the width: negative heights are kept as-is and others are scaled and
        // rounded.
        return Math.round(height < 0 ? height : height * parentController.getScaleRatio());
    }

    /**
     * Get the top position according to current scale ratio, which will be used
     * in layout.
     *
     * @return the rounded value of backend position multiply the scale ratio.
     */
    public int getTopAccordingToRatio()
    {
        // Positions are always scaled, negative or not. For example, top 33 at ratio 0.5 gives
        // 16.5, which Math.round turns into 17.
        return Math.round(top * parentController.getScaleRatio());
    }

    /**
     * Get the left position according to current scale ratio, which will be used
     * in layout.
     *
     * @return the rounded value of backend position multiply the scale ratio.
     */
    public int getLeftAccordingToRatio()
    {
        // Example: left 10 at ratio 2 gives 20.
        return Math.round(left * parentController.getScaleRatio());
    }

    public void setVizContainerFrame(RectF frame)
    {
        this.vizContainerFrame = frame;
    }

    public RectF getVizContainerFrame()
    {
        return vizContainerFrame;
    }

    /**
     * Returns null when there is no model instead of failing.
     */
    public String getKey(){
        String key=null;
        if(this.model!=null){
            key=this.model.getKey();
        }
        return key;
    }


    /**
     * The choice rests entirely with the parent controller; this leaf adds no condition of its
     * own.
     */
    public boolean needVizContainer()
    {
        if (this.parentController.needVizContainer())
        {
            return true;
        }

        return false;
    }

    /**
     * Builds a new panel on each call while the parent needs one, replacing any earlier panel.
     * Otherwise it returns the current field, which may be null.
     */
    public VisualizationPanelViewer createVizContainer()
    {
        if (needVizContainer())
        {
            vizContainer = new VisualizationPanelViewer(this.parentController.getContext(), this.parentController);
        }

        return vizContainer;
    }


    public VisualizationPanelViewer getVizContainer()
    {
        return vizContainer;
    }

    public boolean hasVizContainer()
    {
        // Both conditions are needed: a panel built earlier no longer counts once the parent stops
        // needing one.
        return this.needVizContainer() && this.vizContainer != null;
    }

    /**
     * The layout param class follows the nearest non-null parent container: a FrameLayout gets
     * FrameLayout params, and any other container gets RelativeLayout params. Size and margins are
     * rounded from the scaled frame; a scaled left of 10.4 becomes a 10 px margin. Nothing happens
     * unless both the frame and the panel are set.
     */
    public void syncFrameToVizContainer()
    {
        RectF vizFrame = getVizContainerFrame();
        VisualizationPanelViewer lVizContainer = getVizContainer();


        if (vizFrame != null && lVizContainer != null)
        {
            vizFrame = FormatUtils.backendRectFToPixelRectFScaled(vizFrame,parentController);

            IViewerContainer lContainer = parentController.getNearestNonNullParentViewerContainer();
            ViewGroup.MarginLayoutParams params;
            if (lContainer instanceof FrameLayout)
            {
                params = new FrameLayout.LayoutParams(0, 0);
            }
            else
            {
                params = new RelativeLayout.LayoutParams(0, 0);
            }

            params.width = Math.round(vizFrame.width());
            params.height = Math.round(vizFrame.height());
            params.leftMargin = Math.round(vizFrame.left);
            params.topMargin = Math.round(vizFrame.top);
            lVizContainer.setLayoutParams(params);
        }
    }

    /**
     * With a panel, the viz child fills it, using FrameLayout params when the panel has a scroll
     * container and LinearLayout params otherwise. If the panel has no viz child, null is
     * returned. Without a panel, RelativeLayout MATCH_PARENT params are used.
     */
    public ViewGroup.LayoutParams generateLayoutParamsforVizChild(){
        VisualizationPanelViewer container = getVizContainer();

        ViewGroup.MarginLayoutParams params = null;

        if (container != null)
        {
            final View child = container.getVizChild();

            if (child != null)
            {
                // keep the viz size same with panel size
                if(container.hasScrollContainer()){
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }else{
                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }
        else{
            // non viz container case
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return params;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The parent is assumed to be a FieldGroupViewerController. Every touch is consumed, even
        // after the parent is destroyed, so the event never passes to other listeners.
        FieldGroupViewerController controller = (FieldGroupViewerController) this.getParentController();
        // avoid crash!
        if (controller.isDestroyed)
            return true;

        // Any touch action reaches processLink, not only a release, so down, move and up events
        // each start link handling.
        processLink(v, false);
        return true;
    }

    protected void initializePopupMenu()
    {
        // Without links nothing is built and menu stays null.
        if (links != null && links.count() > 0)
        {
            View v = (View) this.getViewer();
            menu = new PopupMenu(commander.getDocumentViewerActivity(), v);
            for (int i = 0; i < links.count(); i++)
            {
                // Each name gets its list position as its order, and onMenuItemClick reads that
                // order back as the link index. All items share group and item id 0, so the order
                // is the only value that tells them apart.
                this.menu.getMenu().add(0, // set the group ID for each items
                        0, // set the item ID for each items
                        i, // set the order ID for each items, which will be
                           // used for onMenuItemClick..
                        (CharSequence) links.getLinksNames().get(i));

            }
            this.menu.setOnMenuItemClickListener(this);
            this.menu.setOnDismissListener(this);
        }

    }

    /**
     * Single tap order: hyperlink or info window first; then drill links, drilling directly when
     * one is the default and showing the menu otherwise; then the edit-links URL. A long tap shows
     * the menu only when there is a choice, meaning no default or more than one link. Example: one
     * default link drills on a single tap, and a long tap does nothing.
     */
    protected void processLinkDrillWithGesture(MotionEvent e, boolean singleTap)
    {
        DocumentViewerActivity activity = commander.getDocumentViewerActivity();
        // ignore the gesture while touch events are disabled on the activity
        if (activity != null && !activity.isTouchEventEnabled())
        {
            return;
        }
        if (singleTap)
        {
            // drill by clicking

            if (this.getHyperlinkURL() != null || this.getInfoWindowDefinition() != null)
            {
                processLink((View) this.getContentViewer(), false);
            }
            else if (this.links != null)
            {
                if (this.links.hasDefault)
                {
                    processLink((View) this.getContentViewer(), false);
                }
                else
                {
                    // Requires initializePopupMenu to have run, since menu is only set there.
                    menu.show();
                }
            }
            else if(getEditLinksURL() != null)
            {
                processLink((View) this.getContentViewer(), false);
            }
        }
        else
        {
            // invoke menu by long tap
            if (this.links != null && (!this.links.hasDefault || this.links.count() > 1))
            {
                menu.show();
            }
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {

        // The item order equals the link's list position, so getEditLinksURL and getEditLinkType
        // now resolve to the chosen link until processEditLink resets the index.
        this.links.setIndex(item.getOrder());

        View v = (View) this.getViewer();

        // Passing true sends control straight to processEditLink, skipping the hyperlink and info
        // window checks.
        processLink(v, true);

        viewerActionAfterMenuDismisal();

        return true;

    }

    /**
     * Subclasses react through viewerActionAfterMenuDismisal, which runs both here and after an
     * item click.
     */
    public void onDismiss(PopupMenu menu)
    {
        viewerActionAfterMenuDismisal();
    }

    protected void viewerActionAfterMenuDismisal()
    {

    }

    /**
     * Any action other than down, up or move returns an empty string.
     */
    protected String getActionName(int action)
    {
        String name = "";
        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            name = "ACTION_DOWN";
            break;
        case MotionEvent.ACTION_UP:
            name = "ACTION_UP";
            break;
        case MotionEvent.ACTION_MOVE:
            name = "ACTION_MOVE";
            break;
        }
        return name;
    }


    /**
     * Order of precedence: a menu pick goes to processEditLink; otherwise the hyperlink, then the
     * info window, then the edit-links URL. The tracking event is recorded before branching, even
     * when no branch then applies. The parent is cast to FieldGroupViewerController, and a
     * destroyed parent stops everything.
     */
    public void processLink(View v, boolean isMenuItemClicked)
    {
        FieldGroupViewerController controller = (FieldGroupViewerController) this.getParentController();
        // avoid crash!
        if (controller.isControllerDestroyed)
            return;

        addLinkDrillOrURLToTrackData("Link Drill Times");

        if (isMenuItemClicked)
        {
            processEditLink(v);
        }
        else if (this.getHyperlinkURL() != null)
        {
            drillToURL(this.getHyperlinkURL(), v);
        }
        else if (this.getInfoWindowDefinition() != null)
        {
            String iwKey = getIWKey();
            // An empty info window string yields a null key, so nothing opens in that case.
            if (iwKey != null)
            {
                HashMap<String, Object> eventInfo = new HashMap<String, Object>();
                eventInfo.put("POPUP_ANCHOR_VIEW", v);
                // The anchor rectangle is local to the view: its origin is the view's top-left
                // corner and it is as large as the view.
                Rect lRect = new Rect(0, 0, v.getWidth(), v.getHeight());
                eventInfo.put("POPUP_ANCHOR_RECT", lRect);
                commander.drillToPanelStackByKey(iwKey, eventInfo);
            }

        }else if (this.getEditLinksURL() != null){ // no url and no infowindow def

            processEditLink(v);
        }

    }

    /**
     * Types 0, 1 and 2 all drill to the selected URL; any other type does nothing except reset the
     * index. The reset returns the selection to position 0, which holds the default link when one
     * exists.
     */
    public void processEditLink(View v)
    {

        String linkUrl = this.getEditLinksURL();
        int linkType = this.getEditLinkType();
        switch (linkType)
        {
        case 0:
            drillToURL(linkUrl, v);
            break;
        case 1:
        case 2:
            drillToURL(linkUrl, v);
            break;
        default:

            break;

        }
        // reset
        if (this.links != null)
        {
            this.links.resetIndex();
        }
    }

    /**
     * 0 when there is no link list; otherwise the type of the currently selected link.
     */
    public int getEditLinkType()
    {
        int ret = 0;
        if (this.links != null)
        {
            ret = links.getSelectedType();
        }
        return ret;
    }

    /**
     * Process the DrillToDocument action.
     */
    public void drillToDocument(String url)
    {
        // The URL is parsed into link parameters and the commander performs the drill to the
        // target document.
        RWLinkParameter linkParam = new RWLinkParameter();
        linkParam.populate(url);
        commander.handleLinkDrill(linkParam);
    }

    /**
     * Process the refresh document action.
     */
    public void refreshDocument(URLHelper helper)
    {
        commander.handleRefreshDocument(helper.needFresh());
    }

    /**
     * drill to the web page, email ,etc
     *
     * @param url
     */
    private void drillToURL(String url, View v)
    {

        // URLHelper classifies the URL, and each case below either hands work to the commander or
        // the activity, or starts an Intent. Most cases also record a tracking label.
        URLHelper helper = new URLHelper(url);

        DocumentViewerActivity lDocActivity = commander.getDocumentViewerActivity();

        switch (helper.getType())
        {
        case URLTypeHTTP:
            // HTTP links do nothing when the LinkDrill feature is off. Links that checkURLInApp
            // maps to an in-app URL open in the embedded browser; others go out through an
            // ACTION_VIEW Intent.
            if (MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.LinkDrill) == false)
            {
                break;
            }

            String inApp = URLHelper.checkURLInApp(url);
            if (inApp != null)
            {
                addLinkDrillOrURLToTrackData("Link To Embedded Browser");
                drillToHttpLink(inApp);
            }
            else
            {
                addLinkDrillOrURLToTrackData("Link Outside Application-Web page");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                IntentHelper.checkAndStartActivity(commander.getDocumentViewerActivity(), i);
            }
            break;
        case URLTypeEmail:
            // Email, phone and SMS links are each gated on the Email feature; when it is off, the
            // case exits without tracking or action.
            if (MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.Email) == false)
            {
                break;
            }
            addLinkDrillOrURLToTrackData("Link Outside Application-Email");
            Intent iMail = helper.processEmailLink();
            IntentHelper.checkAndStartActivity(commander.getDocumentViewerActivity(), iMail);
            break;
        case URLTypeInfoWindow:
            // Same anchor setup as processLink, but the panel stack is looked up by a name taken
            // from the URL rather than by the definition's key.
            HashMap<String, Object> eventInfo = new HashMap<String, Object>();
            eventInfo.put("POPUP_ANCHOR_VIEW", v);
            Rect lRect = new Rect(0, 0, v.getWidth(), v.getHeight());
            eventInfo.put("POPUP_ANCHOR_RECT", lRect);

            commander.drillToPanelStackByName(helper.processInfoWindow(),eventInfo);
            break;
        case URLTypeExecuteRSD:

            drillToDocument(url);
            break;
        case URLTypeTel:
            if (MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.Email) == false)
            {
                break;
            }
            addLinkDrillOrURLToTrackData("Link Outside Application-Phone");
            Intent iTel = helper.processTelLink();
            IntentHelper.checkAndStartActivity(commander.getDocumentViewerActivity(), iTel);
            break;
        case URLTypeSMS:
            if (MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.Email) == false)
            {
                break;
            }
            addLinkDrillOrURLToTrackData("Link Outside Application-SMS");
            // If starting the SMS activity throws ActivityNotFoundException, an alert quotes the
            // URL; its OK button only closes the dialog.
            try
            {
                Intent iSMS = helper.processSMSLink();
                IntentHelper.checkAndStartActivity(commander.getDocumentViewerActivity(), iSMS);
            }
            catch (ActivityNotFoundException e)
            {
                new AlertDialog.Builder(commander.getDocumentViewerActivity()).setTitle("RalreRix Mobile")
                                                                  .setMessage("Error: Failed to open URL " + url)
                                                                  .setPositiveButton(
                                                                                     "OK",
                                                                                     new DialogInterface.OnClickListener()
                                                                                     {
                                                                                         public void onClick(DialogInterface dialog,
                                                                                                 int which)
                                                                                         {

                                                                                         }
                                                                                     }).setCancelable(true).show();
            }

            break;
        case URLTypeRefresh:
            refreshDocument(helper);
            break;
        case URLTypeRepromtOrFilter:
            // reprompt
            commander.getDocumentViewerActivity().rePrompt(false);
            break;
        case URLTypeShare:

            addLinkDrillOrURLToTrackData("Application Navigation-Annotate And Share");
            commander.getDocumentViewerActivity().handleShareOrAnnotateSelection(true, helper.getShareSubject());
            break;
        case URLTypeAnnotation:
            addLinkDrillOrURLToTrackData("Application Navigation-Annotate And Share");
            commander.getDocumentViewerActivity().handleShareOrAnnotateSelection(false, null);
            break;
        case URLTypeSwitchGrouping:
            addLinkDrillOrURLToTrackData("Change Group by/Page by");
            commander.getDocumentViewerActivity().openGroupbyPicker(helper.processGroupBy());
            break;
        case URLTypeSwitchLayout:
            addLinkDrillOrURLToTrackData("Change Layout");
            commander.getDocumentViewerActivity().openLayoutPicker();
            break;
        case URLTypeGoSetting:
            addLinkDrillOrURLToTrackData("Application Navigation-Link To Mobile Screens");
            Intent intent = new Intent(commander.getDocumentViewerActivity(), SettingActivity.class);
            commander.getDocumentViewerActivity().startActivity(intent);
            break;
        case URLTypeStatus:
            // The status link opens settings with the FromStatusLink extra and records no tracking
            // event.
            intent = new Intent(commander.getDocumentViewerActivity(), SettingActivity.class);
            intent.putExtra("com.ralrerix.android.webapp.FromStatusLink", true);
            commander.getDocumentViewerActivity().startActivity(intent);
            break;
        case URLTypeHelp:
            addLinkDrillOrURLToTrackData("Application Navigation-Link To Mobile Screens");
            intent = new Intent(commander.getDocumentViewerActivity(), HelpActivity.class);
            commander.getDocumentViewerActivity().startActivity(intent);
            break;
        case URLTypeOffline:
            MstrApplication.getInstance().toggleOfflineMode();
            break;
        case URLTypeToPreviousDocument:
            commander.getDocumentViewerActivity().onBackPressed();
            break;
        case URLTypeSubscription:
            addLinkDrillOrURLToTrackData("Application Navigation-Link To Mobile Screens");
            drillToDifferentScreen(MstrWebEvents.SUBSCRIPTIONS, url);
            break;
        case URLTypeHomeScreen:
            addLinkDrillOrURLToTrackData("Application Navigation-Link To Mobile Screens");
            drillToDifferentScreen(MstrWebEvents.HOME,url);
            break;
        case URLTypeSharedLibrary:
            addLinkDrillOrURLToTrackData("Application Navigation-Link To Mobile Screens");
            drillToDifferentScreen(MstrWebEvents.SHARED_LIBRARY, url);
            break;
        case URLTypePendingTransaction:
        {
            // The pending-transactions view opens only when transactions are queued; with an empty
            // queue the link does nothing.
            RWOfflineTransactionDef instance = RWOfflineTransactionDef.getInstance();
            if(instance.hasOfflineTrans())
            {
                commander.getDocumentViewerActivity().showTranspendingView(true);
            }
            break;
        }
        case URLTypeInfoMenu:
            drillToInfoMenu();
            break;
        case URLTypePanelStackSelector:
            commander.applyPanelStackSelectors(helper.processPanelStackSelector());
            break;
        case URLTYPELogout:
        {
            LogoutTask.showLogoutDialog(commander.getDocumentViewerActivity());
            break;
        }
        case URLTypeUnknown:
            // try with Android to handle other url
            try
            {
                // Any other URL is offered to the helper as a third-party Intent; a null Intent is
                // ignored. If the activity is missing, the failure is reported through the
                // document activity's failure handler together with the URL.
                Intent i = helper.process3rdPartyLink();
                if (i != null)
                {
                    // Making sure there is an app that can accept this Intent.
                    IntentHelper.checkAndStartActivity(lDocActivity, i);
                }
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
                lDocActivity.onDocumentExecutionFailed(lDocActivity.getString(R.string.OPEN_URL_ERROR_MESSAGE) + " "
                        + url, false);
            }
            break;
        default:
            break;
        }
    }

    public String getEditLinksURL()
    {
        String selectedURL;
        // With a link list, this returns the URL at the current index, which may be null if that
        // item had no url. Without a list, it falls back to the model's link URL, with an empty
        // string treated as null; that path casts the model to RWValueObject.
        if (this.links != null)
        {
            selectedURL = this.links.getSelectedURL();
        }
        else
        {
            RWValueObject object = (RWValueObject) this.model;
            String objectUrl = object.getLinkUrl();
            selectedURL = objectUrl != null && objectUrl.length() > 0 ? objectUrl : null;
        }

        if (selectedURL != null)
            return selectedURL;

        return null;

    }

    public String getInfoWindowDefinition()
    {
        // The definition is assumed to be a value object definition. The value may be empty;
        // getIWKey is the variant that treats empty as null.
        RWValueObjectDef objectDef = (RWValueObjectDef) this.model.getNodeDef();
        return objectDef.getInfoWindow();
    }

    /**
     * The definition's URL wins over the object's own link URL, and empty strings count as absent.
     * Non-value-object nodes always give null.
     */
    public String getHyperlinkURL()
    {
        if (this.model.getNodeDef() instanceof RWValueObjectDef)
        {
            RWValueObjectDef objectDef = (RWValueObjectDef) this.model.getNodeDef();
            String objectUrl = objectDef.getUrl();

            if (objectUrl != null && objectUrl.length() > 0)
            {
                return objectUrl;
            }
            else
            {
                RWValueObject object = (RWValueObject) this.model;
                objectUrl = object.getLinkUrl();
                if (objectUrl != null && objectUrl.length() > 0)
                {
                    return objectUrl;
                }
            }
        }
        return null;
    }

    private String getIWKey()
    {
        if (this.model.getNodeDef() instanceof RWValueObjectDef)
        {
            RWValueObjectDef objectDef = (RWValueObjectDef) this.model.getNodeDef();
            String infoWindow = objectDef.getInfoWindow();
            if (infoWindow != null && infoWindow.length() > 0)
            {
                return infoWindow;
            }
        }
        return null;
    }
    private void drillToHttpLink(String url)
    {
        Bundle bundle = new Bundle();
        // The definition is assumed to be RWValueObjectDefImpl. The bundle always carries "url"
        // and carries "title" only when the object name is not null.
        RWValueObjectDefImpl valueImpl = (RWValueObjectDefImpl) this.model.getNodeDef();

        bundle.putString("url", url);
        String title = valueImpl.getObjectName();
        if (title != null)
        {
            bundle.putString("title", title);
        }
        commander.handleHttpLink(bundle);
    }

    private boolean isViewVisible()
    {
        // Both the definition and the node must be visible.
        boolean visibility = model.getNodeDef().isVisible() && model.isVisible();
        return visibility;
    }

    public boolean isInvisible()
    {
        return invisible;
    }

    public abstract IViewer createViewer();

    public abstract IViewer getContentViewer();

    public abstract IViewer getViewer();

    /**
     * In a detail section, the existing margin is shifted by (row - 1) x row size x scale.
     * Example: row 3, row width 200, scale 1.5 and left margin 10 give 2 x 200 x 1.5 + 10 = 610. A
     * horizontal parent moves leftMargin and any other moves topMargin. Visibility is applied
     * next, then the bounds check that may ask the parent to re-measure.
     */
    public void resetViewerLayout()
    {
        // update layout first, then the visibility
        if (((FieldGroupViewerController) parentController).isInDetailSection())
        {
            // The viewer's layout params are assumed to be RelativeLayout params on this path.
            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) ((View) this.getViewer()).getLayoutParams();

            if (((FieldGroupViewerController) parentController).isHorizontal)
            {
                float margin = layoutParam.leftMargin;
                float rowOffset = rowDelegate.getRowNumber() - 1;
                layoutParam.leftMargin = (int) (rowOffset * ((FieldGroupViewerController) parentController).widthForRowInDetailsection
                        * parentController.getScaleRatio() + margin);
            }
            else
            {
                float margin = layoutParam.topMargin;
                float rowOffset = rowDelegate.getRowNumber() - 1;
                layoutParam.topMargin = (int) (rowOffset * ((FieldGroupViewerController) parentController).heightForRowInDetailsection
                        * parentController.getScaleRatio() + margin);

            }
            ((View) this.getViewer()).setLayoutParams(layoutParam);
        }

        if (invisible)
        {
            ((View) this.getViewer()).setVisibility(View.GONE);
        }
        else
        {
            ((View) this.getViewer()).setVisibility(View.VISIBLE);
        }

        // The current view bounds are compared with the last recorded ones, and the parent
        // re-measures only when they differ.
        if(needRequestMeasure(((View)this.getViewer()).getLeft(), ((View)this.getViewer()).getTop(),((View)this.getViewer()).getMeasuredWidth(),((View)this.getViewer()).getMeasuredHeight())){
            ((FieldGroupViewerController)this.parentController).requestMeasure();
        }

    }

    public boolean hasDropShadow()
    {
        RWNodeFormat format = getFormat();

        // Read fresh from the current format rather than from the cached dropShadowEffect, so it
        // reflects the latest conditional category.
        return format.getLongProperty("DropShadowEffect") == 1; // enum value:
                                                                // DropShadowEffectType

    }

    public boolean hasLinkdrill()
    {
        // True when any of the three link sources yields a value. The info window value counts
        // even when it is empty.
        return (this.getEditLinksURL() != null || this.getInfoWindowDefinition() != null || this.getHyperlinkURL() != null);
    }

    public boolean hasOfflineTransactionLink()
    {
        boolean hasTrasaction = false;
        // A pending-transaction hyperlink decides the answer first; the drill-link list is scanned
        // only when that check fails.
        String hyperLink = getHyperlinkURL();
        if (hyperLink != null)
        {
            URLHelper helper = new URLHelper(hyperLink);
            if (helper.getType() == URLHelper.URLType.URLTypePendingTransaction)
            {
                hasTrasaction = true;
            }
        }

        if (!hasTrasaction)
        {
            if (this.links != null && links.hasOfflineTransactionUrl())
            {
                hasTrasaction = true;
            }
            else
            {
                hasTrasaction = false;
            }
        }

        return hasTrasaction;
    }

    private void parseLinks()
    {
        // Only value object definitions can carry drill links; for every other node, links stays
        // null.
        if (this.model.getNodeDef() instanceof RWValueObjectDef)
        {
            RWValueObjectDef objectDef = (RWValueObjectDef) this.model.getNodeDef();
            JSONObject dl = objectDef.getDrillLinksInfo();
            if (dl != null)
            {
                links = new Links(dl);
            }
        }
    }

    public void setViewerDrawable()
    {
        RWNodeFormat format = getFormat();

        //get a viewer's background drawable

        Context context = commander.getDocumentViewerActivity();
        // The background is built from the current, possibly conditional, format and applied to
        // the content viewer rather than the outer viewer.
        Drawable drawable = FormatUtils.getBackground(format, context);

        //set it to content view
        ((View)this.getContentViewer()).setBackgroundDrawable(drawable);
    }



    public boolean needRequestMeasure(float left, float top, float width, float height){
        boolean changed=false;
        // A left of -1 only records the bounds and reports no change. Otherwise any difference in
        // the four values records them and returns true. Example: on the first real call, left 0
        // differs from the initial -1, so it returns true.
        if(left==-1){
            this.recordViewerBounds(left, top, width, height);
        }else{
            if(preLeft!=left||preTop!=top||preMeasuredWidth!=width||preMeasuredHeight!=height){
                this.recordViewerBounds(left, top, width, height);
                changed=true;
            }
        }

        return changed;
    }

    private void recordViewerBounds(float left, float top, float width, float height){
        this.preLeft=left;
        this.preTop=top;
        this.preMeasuredWidth=width;
        this.preMeasuredHeight=height;
    }


    private void drillToDifferentScreen(int evtID, String url){
        // The app's main Intent carries the event id and the URL, so the main screen chooses the
        // destination.
        Intent intent = MstrApplication.getInstance().getMainIntent(commander.getDocumentViewerActivity());
        intent.putExtra("evt", evtID);
        intent.putExtra("com.ralrerix.android.webapp.ExternalUrl", url);
        commander.getDocumentViewerActivity().startActivity(intent);
    }
    /**
     * Info window links never need a check when there is no hyperlink. Otherwise the first link
     * found among hyperlink, info window and edit-links URL is tested, and a check is needed only
     * when its type cannot work offline.
     */
    public boolean needCheckLinkTargetCacheStatus()
    {
        boolean needCheck = false;
       if(hasLinkdrill()&&this.getContentViewer()!=null)
        {
            //check if the link target can be available in offline mode or not
            String linkUrl = getHyperlinkURL();
            if (linkUrl == null)
            {
                linkUrl = getInfoWindowDefinition();
                if (linkUrl != null)
                {
                    return needCheck;
                }
            }
            if (linkUrl == null)
            {
                linkUrl = getEditLinksURL();
            }
            URLHelper urlHelper = new URLHelper(linkUrl);
            if (!urlHelper.isLinkTypeWorkInOfflineMode())
            {
                //check if the link target is in offline cache
                needCheck = true;
            }
        }
        return needCheck;
    }

    public JSONObject getCheckLinkTargetCacheJSON()
    {
        // Same precedence as needCheckLinkTargetCacheStatus: hyperlink, then info window, then
        // edit-links URL.
        String linkUrl = getHyperlinkURL();
        if (linkUrl == null)
        {
            linkUrl = getInfoWindowDefinition();
        }
        if (linkUrl == null)
        {
            linkUrl = getEditLinksURL();
        }

        RWLinkParameter linkParam = new RWLinkParameter();
        linkParam.populate(linkUrl);

        HashMap<String, Object> checkParams = new HashMap<String, Object>();
        Map<String, String> linkParams=linkParam.getLinkParams();

        // "st" is added only for a non-empty target subtype.
        if(!linkParam.getTargetSubtype().equals("")){
            checkParams.put("st", linkParam.getTargetSubtype());
        }

        MobileConfig mobileConfig = MstrApplication.getInstance().getConfigObject();
        if (mobileConfig != null)
        {
            // The project is matched from the link's own parameters first; if none matches, the
            // document's project is used. The project ID is added only when a config object
            // exists.
            MobileProjectSettings projectSettings = mobileConfig.getProject(linkParams);

            // fall back to the project of the document

            if (projectSettings == null)
            {
                projectSettings = model.getRWDocModel().getProject();
            }
            checkParams.put("projectID", projectSettings.getID());
        }

        // The link parameters are merged into the same map, so the JSON holds subtype, project and
        // link values together.
        linkParam.toHashMap(checkParams, true);

        return new JSONObject(checkParams);

    }

    public void handleNetworkConnectivityChanged(boolean isOnline, boolean isCachedOffline)
    {
        // Only link-bearing elements with a content viewer are touched. Online, the view is
        // enabled at full alpha and the transaction listener is dropped. Offline without a cache,
        // the view is disabled and dimmed to 0.3.
        if(hasLinkdrill()&&this.getContentViewer()!=null)
        {
            View contentView = (View)this.getContentViewer();
            boolean hasOfflineTransactionLink = hasOfflineTransactionLink();

            if (isOnline)
            {
                contentView.setEnabled(true);
                contentView.setAlpha(1.0f);

                if (hasOfflineTransactionLink)
                {
                    RWOfflineTransactionDef def = RWOfflineTransactionDef.getInstance();
                    def.removeOfflineTransactionQueueChangedListener(this);
                }
            }
            else
            {
                // On the cached offline path, the view is disabled and dimmed when its hyperlink
                // shows prompts or when it is a transaction link with an empty queue. Otherwise it
                // is only re-enabled, and its alpha is left as it was.
                if (isCachedOffline)
                {
                    boolean needDisableForOfflineTransaction = false;
                    boolean needDisableForShowPrompt = false;

                    String hyperlinkURL = getHyperlinkURL();
                    if (hyperlinkURL != null)
                    {
                        RWLinkParameter linkParam = new RWLinkParameter();
                        linkParam.populate(hyperlinkURL);

                        int promptShowingType = 0;
                        if (linkParam.getLinkParams().containsKey("showPrompts"))
                        {
                            // Integer.parseInt throws NumberFormatException for a non-numeric
                            // showPrompts value.
                            promptShowingType = Integer.parseInt(linkParam.getLinkParams().get("showPrompts"));
                        }

                        // need set the alpha value to 0.3 if it is not 0
                        if(promptShowingType>0){
                            needDisableForShowPrompt = true;
                        }
                    }

                    if (hasOfflineTransactionLink)
                    {
                         RWOfflineTransactionDef def = RWOfflineTransactionDef.getInstance();
                         if (!def.hasOfflineTrans())
                         {
                             needDisableForOfflineTransaction = true;
                         }

                        // The listener is registered regardless of queue size, so
                        // onTransactionQueueChanged can later enable or disable the view as items
                        // arrive or drain.
                        def.addOfflineTransactionQueueChangedListener(this);
                    }

                    if (needDisableForOfflineTransaction || needDisableForShowPrompt)
                    {
                        contentView.setEnabled(false);
                        contentView.setAlpha(0.3f);
                    }
                    else
                    {
                        contentView.setEnabled(true);
                    }
                }
                else
                {
                    contentView.setEnabled(false);
                    contentView.setAlpha(0.3f);
                }
            }
        }

    }

    @Override
    public void onTransactionQueueChanged(int queueSize)
    {
       // A non-empty queue enables the view at full alpha. A queue of zero disables it and dims it
       // to 0.3, matching the cached offline rule.
       View contentView = (View)this.getContentViewer();
       if(contentView != null)
       {
           if(queueSize > 0)
           {
               contentView.setEnabled(true);
               contentView.setAlpha(1.0f);
           }
           else
           {
               contentView.setEnabled(false);
               contentView.setAlpha(0.3f);
           }
       }


    }

    private void drillToInfoMenu()
    {
        // Without a viewer there is no anchor for the popup, so nothing is shown.
        IViewer viewer = getViewer();
        if(viewer == null)
            return;

        if(DocumentObjectViewerController.InfoMenuStringIds != null && DocumentObjectViewerController.InfoMenuStringIds.length > 0)
        {
            final Activity docActivity = commander.getDocumentViewerActivity();
            final PopupMenu infoMenu = new PopupMenu(docActivity, (View)viewer);

            for (int i = 0; i < InfoMenuStringIds.length; i++) {
                infoMenu.getMenu().add(         0,   // set the group ID for each items
                                                0,   // set the item ID for each items
                                                i,
                                                (CharSequence) docActivity.getString(InfoMenuStringIds[i]));

            }

            infoMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Items are identified by comparing their titles to the localized strings, not
                    // by id, since every item shares id 0.
                    String menuString = String.valueOf(item.getTitle());

                    Activity activity = commander.getDocumentViewerActivity();

                    // Learn-more opens with no tracking event; the settings and help entries
                    // record the navigation label.
                    if(menuString.equals(activity.getString(InfoMenuStringIds[0])))
                    {
                        Intent intent = new Intent(activity, LearnMoreActivity.class);
                        activity.startActivity(intent);
                    }
                    else if(menuString.equals(activity.getString(InfoMenuStringIds[1])))
                    {
                        addLinkDrillOrURLToTrackData("Application Navigation-Link To Mobile Screens");
                        Intent intent = new Intent(activity, SettingActivity.class);
                        activity.startActivity(intent);
                    }
                    else if(menuString.equals(activity.getString(InfoMenuStringIds[2])))
                    {
                        addLinkDrillOrURLToTrackData("Application Navigation-Link To Mobile Screens");
                        Intent helpIntent = new Intent(activity, HelpActivity.class);
                        activity.startActivity(helpIntent);
                    }

                    return true;

                }});

            infoMenu.show();

        }

    }

    private void addLinkDrillOrURLToTrackData(String label) {
        // Tracking is skipped when no commander is set; otherwise one count is recorded under a
        // fixed category with the given label.
        if (commander != null) {
            commander.addTrackEventData(null, null, "URL API/Link Drill", null, label, 1, true);
        }
    }

    /**
     * The names, urls and types lists run in parallel, and index selects one entry across all
     * three. A default link is moved to the front. Example: items A, B (idf 1) and C are stored as
     * B, A, C, with hasDefault set.
     */
    public class Links
    {
        public int          index      = 0;
        public boolean      hasDefault = false;
        public List<String> names      = new ArrayList<String>();
        public List<String> urls       = new ArrayList<String>();
        public List<Integer> types = new ArrayList<Integer>();

        public Links(JSONObject dlInfo)
        {
            if (dlInfo != null)
            {
                try
                {
                    // A JSONException, such as a missing "items" array, stops parsing and keeps
                    // the links read so far. A non-numeric "lt" throws NumberFormatException,
                    // which this catch does not handle.
                    JSONArray array = dlInfo.getJSONArray("items");
                    int cnt = array.length();
                    for (int i = 0; i < cnt; ++i)
                    {
                        JSONObject obj = array.getJSONObject(i);
                        String objName = null;
                        String url = null;
                        // Items without "lt" get type 0, which processEditLink drills to like
                        // types 1 and 2.
                        int type = 0;// default type
                        boolean isDef = false;
                        if (obj.has("n"))
                        {
                            objName = obj.optString("n");
                        }
                        if (obj.has("lt"))
                        {
                            String stp = obj.optString("lt");
                            type = Integer.parseInt(stp);
                        }
                        if (obj.has("url"))
                        {
                            url = obj.optString("url");
                        }

                        // Only an "idf" value of exactly 1 marks a default; if several items have
                        // it, the last one ends up first.
                        if (obj.has("idf") && obj.optInt("idf") == 1)
                        {
                            isDef = true;
                        }
                        if (isDef)
                        {
                            this.insertLink(objName, url, type);
                            this.hasDefault = true;
                        }
                        else
                        {
                            this.addLink(objName, url, type);
                        }

                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }

        private void addLink(String name, String url, int type)
        {
            this.names.add(name);
            this.urls.add(url);
            this.types.add(type);

        }

        private void insertLink(String name, String url, int type)
        {
            this.names.add(0, name);
            this.urls.add(0, url);
            this.types.add(0, type);

        }

        public int count()
        {
            return this.names.size();
        }

        public List<String> getLinksNames()
        {
            return this.names;
        }

        public void setIndex(int selected)
        {
            this.index = selected;
        }

        public void resetIndex()
        {
            this.index = 0;
        }

        /*
         * get the URL by its order
         */
        public String getSelectedURL()
        {
            // index must be inside the list. With no items, this get throws
            // IndexOutOfBoundsException even at index 0.
            return this.urls.get(this.index);
        }

        public int getSelectedType()
        {
            return this.types.get(this.index);
        }

        public String getSelectedName()
        {
            return this.names.get(this.index);
        }

        public boolean hasOfflineTransactionUrl()
        {
            boolean hasTransationURL = false;
            // The scan stops at the first URL whose type is pending transaction.
            for(int i = 0; this.urls != null && i < this.urls.size(); i++)
            {
                String url = this.urls.get(i);

                URLHelper helper = new URLHelper(url);
                if (helper.getType() == URLHelper.URLType.URLTypePendingTransaction)
                {
                    hasTransationURL = true;
                    break;
                }
            }

            return hasTransationURL;
        }
    }
}
