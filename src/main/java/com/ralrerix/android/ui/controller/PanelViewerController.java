/*
 * Manages one panel inside a panel stack: it builds the panel's viewer, computes the panel's
 * measured and actual frames, and, on VI pages, places the child controllers using the panel's
 * layout XML. measure() has two paths. On a VI dashboard it takes the available screen size.
 * Otherwise it uses the explicit frame minus the parent stack's paddings, grown to fit the
 * children when text overflow is on. For a VI page, measureforVIPage parses the layout XML once
 * into an XMLNode tree. computeChildFrame then splits the frame recursively and gives each keyed
 * child controller a viz container frame and a measured frame. align() can stretch the panel to
 * its parent stack, and the class also holds LRU cache state and the current orientation.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWPanelDef;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.PanelViewer;
import com.ralrerix.android.utils.FormatUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Panel Viewer Controller.
 */
public class PanelViewerController extends ViewerContainerController {

    /* get a panelDef of current panel viewer controller. */
    RWPanelDef panelDef;

    // VI
    XMLNode layoutXMLTree;
    /**
     * Set after the first parse attempt, even when the XML is null or fails to parse, so the
     * layout XML is parsed at most once per controller. In those cases layoutXMLTree may stay
     * null, and computeChildFrame then does nothing.
     */
    boolean isXMLParsed = false;
    /**
     * Log tag shared by printXMLTree and printChildVizFrame.
     */
    static final String XML_TREE_TAG = "panelLayoutXML";

    // LRU cache
    boolean isCached = false;
    /**
     * Only stored and returned through setLRUPriority and getLRUPriority; nothing in this class
     * reads its value.
     */
    private int LRUPriority;

    // current orientation
    private RWDocModel.EnumRWDocOrientationType currentOrientation;

    /**
     * The node's definition is cast to RWPanelDef, so it must be a panel definition. The
     * orientation is captured only when a commander and its activity exist; otherwise it stays
     * null until onDeviceDidRotate sets it.
     */
    PanelViewerController(Commander iCommander, RWNode iModel) {
        super(iCommander, iModel);
        this.panelDef = (RWPanelDef) iModel.getNodeDef();

        if (iCommander != null && iCommander.getDocumentViewerActivity() != null) {
            this.setCurrentOrientation(iCommander.getDocumentViewerActivity().getCurrentDocOrientation());
        }
    }

    @Override
    public void createViewer() {
        // The document viewer activity serves as the Context for the viewer and for the format
        // lookups.
        Context lContext = this.getCommander().getDocumentViewerActivity();

        // create a panel viewer
        PanelViewer lViewer = new PanelViewer(this.getCommander().getDocumentViewerActivity(), this);
        this.setViewer(lViewer);

        // The viewer is attached to the nearest ancestor container that has a viewer before the
        // padding from this panel's own format is applied to it.
        IViewerContainer lContainer = this.getNearestNonNullParentViewerContainer();
        lContainer.addViewer(lViewer);

        Drawable background = FormatUtils.getBackground(this.getPanelDef().getFormat(), lContext);
        FormatUtils.applyPadding(lContext, lViewer, this.getPanelDef().getFormat(), background);

        // getElevationInPixels is overridden below to return 0.
        setElevationInLollipop();

    }

    @Override
    public void measure() {
        // For VI Dashboard, the measured frame is the available screen size
        if (this.isVIDashboard()) {
            // With no earlier measured frame, the previous frame is an empty rect. The first
            // measurement therefore counts as a change unless the new frame is also empty.
            RectF lPreFrame = new RectF();

            if (this.getMeasuredFrame() != null) {
                lPreFrame = new RectF(this.getMeasuredFrame());
            }

            // Without a root controller the measured frame stays as it was, so no frame change is
            // seen and the VI layout is not redone.
            if (this.getRootViewerController() != null) {
                RectF lRect = this.getRootViewerController().getAvailableScreenSize();
                // note: this should be in backend pixel!
                RectF lBackendRect = FormatUtils.pixelRectFToBackendRectF(lRect);
                setMeasuredFrame(lBackendRect);
            }

            RectF lMeasureFrame = this.getMeasuredFrame();
            // The child layout is recomputed only when the frame actually moved or resized, which
            // keeps repeated measure passes cheap.
            boolean lFrameChanged = !(lPreFrame.equals(lMeasureFrame));

            // for VI pages, lay out the children when the frame changed
            if (this.isVIPage() && lFrameChanged == true) {
                this.measureforVIPage();
            }
        } else {
            // For non-VIDashboard, the measured size is the explicit size without paddings,
            // grown to fit the children when text overflow is set.
            RectF lExplicitFrame = this.getExplicitFrame(); // this is in backend pixels!

            // Example: an explicit frame of 300x200 with paddings left 10, right 10, top 5 and
            // bottom 5 gives 280x190. With text overflow and children reaching right 320 and
            // bottom 150, the result is 320x190. The measured frame keeps the explicit frame's
            // left and top.
            float lMeasureHeight = lExplicitFrame.height();
            float lMeasureWidth = lExplicitFrame.width();

            // subtract the paddings
            RectF lPaddings = this.getPaddingsInBackendPixels();
            float leftPadding = lPaddings.left;
            float rightPadding = lPaddings.right;
            float topPadding = lPaddings.top;
            float bottomPadding = lPaddings.bottom;

            lMeasureWidth = lMeasureWidth - leftPadding - rightPadding;
            lMeasureHeight = lMeasureHeight - topPadding - bottomPadding;

            // The overflow growth reads the children's current measured frames, so it reflects
            // only children that have already been measured.
            if (this.getPanelStackViewerController().isTextOverflow()) {
                RectF lRect = this.getFittingChildrenRect();
                lMeasureWidth = Math.max(lMeasureWidth, lRect.width());
                lMeasureHeight = Math.max(lMeasureHeight, lRect.height());
            }

            this.setMeasuredFrame(new RectF(lExplicitFrame.left, lExplicitFrame.top,
                    lExplicitFrame.left + lMeasureWidth, lExplicitFrame.top + lMeasureHeight));
        }
    }

    @Override
    public void align() {

        // When the info window fits to the screen width, the panel's actual size is
        // at least the parent panel stack's size without paddings.
        boolean lExtendToFit = false;
        // The info window exists only when the parent stack is shown as an info window; see
        // getInfoWindowViewerController.
        InfoWindowViewerController lInfoWindowViewerController = getInfoWindowViewerController();
        if (lInfoWindowViewerController != null && lInfoWindowViewerController.isFittingInfoWindowWidthToScreenWidth()) {
            lExtendToFit = true;
        }

        if (lExtendToFit == true) {
            PanelStackViewerController lPanelStackViewerController = getPanelStackViewerController();
            RectF lParentActualFrame = new RectF(lPanelStackViewerController.getActualFrame());
            RectF lMeasuredFrame = new RectF(this.getMeasuredFrame());

            // 0, 0 because child rect is relative to parent
            lMeasuredFrame.offsetTo(0, 0);
            RectF lPaddings = this.getPaddingsInBackendPixels();
            // Example: a parent actual frame of 400x300 with paddings of 10 on every side gives
            // 380x280. A measured frame of 200x300 becomes 380 wide and stays 300 high. The frame
            // only grows and never shrinks.
            float lParentActualFrameWidthNoPadding = lParentActualFrame.width() - lPaddings.left - lPaddings.right;
            float lParentActualFrameHeightNoPadding = lParentActualFrame.height() - lPaddings.top - lPaddings.bottom;
            if (lMeasuredFrame.width() < lParentActualFrameWidthNoPadding) {
                lMeasuredFrame.right = lParentActualFrameWidthNoPadding;
            }

            if (lMeasuredFrame.height() < lParentActualFrameHeightNoPadding) {
                lMeasuredFrame.bottom = lParentActualFrameHeightNoPadding;
            }

            this.setActualFrame(lMeasuredFrame);
            // The stretched frame is pushed to the viewer here, because this branch bypasses
            // super.align().
            this.syncActualFrameToViewer();
        } else {
            super.align();
        }

        // Runs after either branch, so the stack can react to the panel's new actual frame.
        getPanelStackViewerController().changePanelsContainerIfNeed();
    }

    @Override
    public void onDeviceDidRotate(Runnable completionRunnable, boolean shouldRunCompletionRunnable) {
        // super receives false for the run flag. The completion runnable is run at the end here,
        // after currentOrientation has been refreshed, so it sees the new orientation.
        super.onDeviceDidRotate(completionRunnable, false);
        if (this.getCommander() != null && this.getCommander().getDocumentViewerActivity() != null) {
            this.setCurrentOrientation(this.getCommander().getDocumentViewerActivity()
                    .getCurrentDocOrientation());
        }
        if (shouldRunCompletionRunnable && completionRunnable != null) {
            completionRunnable.run();
        }
    }

    /**
     * Returns the paddings in backend pixels.
     * 
     * @return the paddings in backend pixels
     */
    public RectF getPaddingsInBackendPixels() {
        // The paddings come from the parent panel stack's format, not from this panel's own
        // format, and they are all zero when the stack needs no border.
        RectF paddings = new RectF();
        if (!this.getPanelStackViewerController().needBorder()) {
            paddings.left = 0;
            paddings.right = 0;
            paddings.top = 0;
            paddings.bottom = 0;
        } else {
            PanelStackViewerController lContainer = this.getPanelStackViewerController();
            Context lContext = this.getCommander().getDocumentViewerActivity();
            Drawable background = FormatUtils.getBackground(lContainer.getPanelStackDef().getFormat(),
                    lContext);
            BorderDrawable d = null;
            if (background instanceof BorderDrawable) {
                d = (BorderDrawable) background;
            }

            RWNodeFormat format = lContainer.getPanelStackDef().getFormat();

            // Each side is the format's padding property plus, when the stack background is a
            // BorderDrawable, that side's border width.
            float leftPaddingInPixel = FormatUtils.getDimensionProperty(lContext, format, "LeftPadding")
                    + (d != null ? d.getLeftBorderWidth() : 0);
            float rightPaddingInPixel = FormatUtils.getDimensionProperty(lContext, format, "RightPadding")
                    + (d != null ? d.getRightBorderWidth() : 0);
            float topPaddingInPixel = FormatUtils.getDimensionProperty(lContext, format, "TopPadding")
                    + (d != null ? d.getTopBorderWidth() : 0);
            float bottomPaddingInPixel = FormatUtils.getDimensionProperty(lContext, format,
                    "BottomPadding") + (d != null ? d.getBottomBorderWidth() : 0);

            // Example: a LeftPadding of 12 plus a border of 2 gives 14; with a scale ratio of 2
            // this becomes 7 before the conversion to backend pixels below.
            leftPaddingInPixel /= this.getScaleRatio();
            rightPaddingInPixel /= this.getScaleRatio();
            topPaddingInPixel /= this.getScaleRatio();
            bottomPaddingInPixel /= this.getScaleRatio();

            float leftPadding = FormatUtils.pixelsToBackendPixels(leftPaddingInPixel, lContext);
            float rightPadding = FormatUtils.pixelsToBackendPixels(rightPaddingInPixel, lContext);
            float topPadding = FormatUtils.pixelsToBackendPixels(topPaddingInPixel, lContext);
            float bottomPadding = FormatUtils.pixelsToBackendPixels(bottomPaddingInPixel, lContext);

            paddings.left = leftPadding;
            paddings.right = rightPadding;
            paddings.top = topPadding;
            paddings.bottom = bottomPadding;
        }

        return paddings;
    }

    /**
     * Returns a rect anchored at 0,0 whose right and bottom are the largest right and bottom among
     * the children's measured frames. Children without a measured frame are skipped, and no
     * children yields a 0x0 rect. Example: child frames ending at right 120/bottom 80 and right
     * 250/bottom 60 give (0, 0, 250, 80).
     */
    public RectF getFittingChildrenRect() {
        float lCurrentRight = 0;
        float lCurrentBottom = 0;

        for (IViewerController lChildController : this.getChildControllers()) {
            RectF lChildMeasuredFrame = lChildController.getMeasuredFrame();
            if (lChildMeasuredFrame != null) {
                lCurrentRight = Math.max(lCurrentRight, lChildMeasuredFrame.right);
                lCurrentBottom = Math.max(lCurrentBottom, lChildMeasuredFrame.bottom);
            }
        }

        return new RectF(0, 0, lCurrentRight, lCurrentBottom);
    }

    /**
     * Finds this panel's node among the stack node's children by equals, returning the first
     * matching position, or -1 when the node is not found.
     */
    public int getPanelIndex() {
        RWPanelStack lPanelStack = this.getPanelStackViewerController().getPanelStackNode();
        List<RWNode> lChildren = lPanelStack.getChildren();
        RWNode lCurrentNode = this.getRwNode();
        int lIndex;
        for (lIndex = 0; lIndex < lChildren.size(); lIndex++) {
            RWNode lNode = lChildren.get(lIndex);
            if (lNode.equals(lCurrentNode)) {
                return lIndex;
            }
        }
        return -1;
    }

    public PanelStackViewerController getPanelStackViewerController() {
        // Returns null when the parent controller is not a PanelStackViewerController.
        IViewerController lPanelStackViewerController = this.getParentController();
        if (lPanelStackViewerController instanceof PanelStackViewerController) {
            lPanelStackViewerController = (PanelStackViewerController) lPanelStackViewerController;
        } else {
            lPanelStackViewerController = null;
        }

        return (PanelStackViewerController) lPanelStackViewerController;
    }

    /**
     * Returns null unless the parent stack is shown as an info window and a root controller exists
     * to look it up.
     */
    public InfoWindowViewerController getInfoWindowViewerController() {
        InfoWindowViewerController lInfoWindowViewerController = null;
        PanelStackViewerController lContainer = this.getPanelStackViewerController();

        // only a panel stack shown as info window has one
        if (lContainer.isPanelStackAsInfoWindow()) {
            RootViewerController lRootViewerController = lContainer.getRootViewerController();
            if (lRootViewerController != null) {
                lInfoWindowViewerController = lRootViewerController
                        .getInfoWindowForThePanelStack(lContainer);
            }
        }

        return lInfoWindowViewerController;
    }

    /**
     * Returns the panel definition.
     * 
     * @return the panel definition
     */
    public RWPanelDef getPanelDef() {
        return panelDef;
    }

    /**
     * Sets the panel definition.
     * 
     * @param panelDef the panel definition
     */
    public void setPanelDef(RWPanelDef panelDef) {
        this.panelDef = panelDef;
    }

    public void onTapped() {
        // tapping the panel counts as tapping blank space
        this.setNeedNotifyBlankSpaceTapped();
    }

    /**
     * Sets priority of the panel in LRU cache.
     */
    public void setLRUPriority(int priority) {
        // Only stored here; any ordering of panels by this value happens in the caller.
        LRUPriority = priority;
    }

    /**
     * Gets priority of the panel in LRU cache.
     * @return int, the priority of the panel
     */
    public int getLRUPriority() {
        return LRUPriority;
    }

    /**
     * Sets if the panel has been added to LRU cache.
     */
    public void setIsCached(boolean iIsCached) {
        isCached = iIsCached;
    }

    /**
     * Checks if the panel has been added to LRU cache.
     * @return boolean, if the panel has been added to LRU cache.
     */
    public boolean isCached() {
        return isCached;
    }

    /**
     * Set at construction and refreshed after each device rotation.
     */
    public void setCurrentOrientation(
            RWDocModel.EnumRWDocOrientationType iDocOrientationType) {
        this.currentOrientation = iDocOrientationType;
    }

    public RWDocModel.EnumRWDocOrientationType getCurrentOrientation() {
        return this.currentOrientation;
    }

    @Override
    public float getElevationInPixels() {
        // Panels report zero elevation of their own.
        return 0;
    }

    /**
     * get child controller with key as parameter
     * @param key the key
     * @return IViewerController, the found child controller
     */
    public IViewerController getChildController(String key) {
        // Scans the children in list order and returns the first match. A field group matches when
        // it has an inner controller with the key, and the group itself is returned rather than
        // the inner controller. Other children match on their node key. A null key returns null.
        if (key == null) {
            return null;
        }

        List<IViewerController> controllerList = this.getChildControllers();
        for (int i = 0; (controllerList != null) && (i < controllerList.size()); i++) {
            IViewerController childController = controllerList.get(i);

            if (childController instanceof FieldGroupViewerController) {
                FieldGroupViewerController fileGroupController = (FieldGroupViewerController) childController;
                DocumentObjectViewerController innerController = fileGroupController.getInnerController(key);
                if (innerController != null) {
                    return childController;
                }
            } else {
                RWNode node = childController.getRwNode();

                String nodeKey = node.getKey();
                if ((nodeKey != null) && nodeKey.equals(key)) {
                    return childController;
                }
            }
        }

        return null;
    }

    @Override
    public ViewGroup.LayoutParams getRelativeLayoutParamsForChildViewer(IViewer iViewer) {
        // On a VI page, each child viewer is placed at its viz container frame, converted to
        // scaled pixels. The frame's left and top become the margins, and the sizes are rounded,
        // so a width of 99.5 becomes 100. The result is null when the viewer has no controller or
        // the controller has no viz container frame.
        if (this.isVIPage()) {
            RelativeLayout.LayoutParams lParams = null;
            IViewerController lController = this.getChildViewerControllerOfViewer(iViewer);
            RectF lVFrame = null;
            if ((lController != null) && (lController.getVizContainerFrame() != null)) {
                lVFrame = new RectF(lController.getVizContainerFrame());
            }

            if ((lController != null) && (lVFrame != null)) {
                RectF lVizFramePixels = FormatUtils.backendRectFToPixelRectFScaled(lVFrame, lController);

                lParams = new RelativeLayout.LayoutParams(Math.round(lVizFramePixels.width()),
                        Math.round(lVizFramePixels.height()));
                lParams.leftMargin = Math.round(lVizFramePixels.left);
                lParams.topMargin = Math.round(lVizFramePixels.top);
            }
            return lParams;
        } else {
            return super.getRelativeLayoutParamsForChildViewer(iViewer);
        }
    }

    /**
     * Indicate whether the current panel is VI Page.
     * 
     * @return true for vi page, false for others
     */
    public boolean isVIPage() {
        // A panel is a VI page only on a VI dashboard, when its parent node is a panel stack
        // flagged as analysis section content.
        boolean isVIPage = false;

        RWNode parentNode = this.getRwNode().getParent();
        if (this.isVIDashboard() == true && parentNode != null && parentNode instanceof RWPanelStack) {
            isVIPage = ((RWPanelStack) parentNode).isAnalysisSectionContent();
        }

        return isVIPage;
    }

    /**
     * Gets the layout info xml string for current panel
     * 
     * @return xml string for current panel
     */
    public String getLayoutXML() {
        // The local variable shadows the field but holds the same value; a null definition yields
        // null XML.
        RWPanelDef panelDef = this.getPanelDef();
        return (panelDef != null) ? panelDef.getLayoutXML() : null;
    }

    /**
     * Function for VI Page's measure. Lays out the children based on the
     * panel's layout XML.
     */
    public void measureforVIPage() {
        // The layout XML is parsed only once. Later calls reuse layoutXMLTree and only redo the
        // frame split.
        if (this.isXMLParsed == false) {
            String xmlString = this.getLayoutXML();
            this.buildLayoutXMLTree(xmlString);
            this.isXMLParsed = true;
        }

        RectF lMeasureFrame = this.getMeasuredFrame();
        if (lMeasureFrame != null) {
            // The layout is computed in a frame anchored at 0,0 because the children's frames are
            // relative to this panel.
            this.computeChildFrame(this.layoutXMLTree, new RectF(0, 0, lMeasureFrame.width(),
                    lMeasureFrame.height()));
        }

        // The debug dump is switched off by this local constant.
        boolean debug = false;
        if (debug == true) {
            this.printXMLTree();
            this.printChildVizFrame();
        }
    }

    // helpers for measureforVIPage
    public static final String TAG_BLOCK = "b";
    /**
     * These are the tag and attribute names of the compact layout XML: a block tag, a child tag,
     * and the direction, fixed, length and key attributes.
     */
    public static final String TAG_CHILD = "c";
    public static final String ATTRIBUTE_DIRECTION = "d";
    public static final String ATTRIBUTE_FIXED = "f";
    public static final String ATTRIBUTE_LENGTH = "l";
    public static final String ATTRIBUTE_KEY = "k";
    /**
     * Lengths that are not fixed are shares out of this value, that is percentages of the space
     * left after the fixed items.
     */
    public static final float FULL_RATIO = 100;
    /**
     * Only this direction value makes the root block horizontal; any other value, or none, leaves
     * it vertical.
     */
    public static final String HORIZONTAL_VALUE = "h";

    /**
     * Each top-level block tag becomes the root node and replaces any earlier one. A parse or IO
     * error only prints the stack trace, leaving the tree as far as it was built.
     */
    private void buildLayoutXMLTree(String inputXMLString) {
        if (inputXMLString != null) {
            // getBytes uses the platform default charset, and the parser is given a null encoding
            // so that it detects the encoding from the stream.
            ByteArrayInputStream input = new ByteArrayInputStream(inputXMLString.getBytes());
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // auto-detect the encoding from the stream
                parser.setInput(input, null);
                int eventType = parser.getEventType();
                boolean isVertical = true;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if (tag.equals(TAG_BLOCK)) {
                            String direction = parser.getAttributeValue(null, ATTRIBUTE_DIRECTION);
                            if ((direction != null) && direction.equals(HORIZONTAL_VALUE)) {
                                isVertical = false;
                            }

                            // Steps past the block's start tag, so that readXMLTree begins inside
                            // the block and takes the depth there as its base.
                            parser.next();
                            // The root node takes its direction from the d attribute only; its l
                            // and f attributes are not read.
                            this.layoutXMLTree = this.new XMLNode();
                            this.layoutXMLTree.isVertical = isVertical;

                            readXMLTree(parser, this.layoutXMLTree, parser.getDepth(), isVertical);
                        }
                    }

                    eventType = parser.next();
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void readXMLTree(XmlPullParser parser, XMLNode startNode, int initDepth, boolean isVertical)
            throws XmlPullParserException, IOException {
        /*
         * strategy: track the depth to know when the current block ends. A
         * nested block is read recursively; the start of a child increases the
         * depth and every end tag decreases it. Stop at the end of a block
         * once the depth is back to initDepth.
         */
        if ((parser != null) && (startNode != null)) {
            // The depth rule: each child start tag adds one and each end tag removes one, so a
            // child's start and end pair leaves the depth unchanged. A nested block consumes its
            // own end tag in the recursive call. The first block end tag met at or below the base
            // depth is therefore this block's own, and it ends the loop.
            int eventType = parser.getEventType();
            int depth = initDepth;
            ArrayList<XMLNode> childList = new ArrayList<XMLNode>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals(TAG_BLOCK)) {
                        XMLNode node = this.new XMLNode();
                        // Nested blocks alternate direction: a vertical block's sub-blocks are
                        // horizontal, their sub-blocks vertical, and so on.
                        node.isVertical = !isVertical;
                        node.length = parseLengthValue(parser);
                        node.fixed = parseIfFixed(parser);
                        childList.add(node);

                        parser.next();
                        readXMLTree(parser, node, parser.getDepth(), node.isVertical);
                    } else if (tag.equals(TAG_CHILD)) {
                        depth++;
                        XMLNode child = this.new XMLNode();
                        child.length = parseLengthValue(parser);
                        // The key is later matched to a child controller through
                        // getChildController when the frames are assigned.
                        child.key = parser.getAttributeValue(null, ATTRIBUTE_KEY);
                        child.fixed = parseIfFixed(parser);
                        childList.add(child);
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    depth--;
                    // check if jump out
                    if (depth <= initDepth) {
                        String tag = parser.getName();
                        if (tag.equals(TAG_BLOCK)) {
                            break;
                        }
                    }
                }

                eventType = parser.next();
            }

            // set childList for the block
            startNode.childList = childList;
        }
    }

    /**
     * Splits inputFrame along the block's direction. Fixed items take their length, and the others
     * take their share of what remains after all fixed lengths. Example: a vertical frame 500 high
     * with a fixed 100, a 60 share and a 40 share gives 400 to split, so the items span 0–100,
     * 100–340 and 340–500. Shares are not rescaled, so they fill the frame exactly only when they
     * sum to 100.
     */
    private void computeChildFrame(XMLNode inputNode, RectF inputFrame) {
        if ((inputNode != null) && (inputFrame != null)) {
            ArrayList<XMLNode> nodeList = inputNode.childList;
            float lineLength = inputFrame.width();
            float lineHeight = inputFrame.height();
            if (inputNode.isVertical == true) {
                lineHeight = inputFrame.height() - this.getTotalFixedLength(nodeList);
                // Clamped at zero, so when the fixed items exceed the frame, the shared items get
                // no space instead of a negative size.
                lineHeight = Math.max(0, lineHeight);
            } else {
                // horizontal
                lineLength = inputFrame.width() - this.getTotalFixedLength(nodeList);
                lineLength = Math.max(0, lineLength);
            }

            float accuSize = 0;
            for (int i = 0; (nodeList != null) && (i < nodeList.size()); i++) {
                XMLNode node = nodeList.get(i);
                RectF frame = null;

                if (inputNode.isVertical == true) {
                    float len;
                    if (node.fixed == true) {
                        // A fixed length is clipped to the space left in the whole frame after the
                        // earlier items, so it never extends past the frame's end.
                        len = Math.min(node.length, inputFrame.height() - accuSize);
                    } else {
                        len = (lineHeight * node.length) / FULL_RATIO;
                    }

                    float top = inputFrame.top + accuSize;
                    // Along the cross axis, each item spans the full frame.
                    frame = new RectF(inputFrame.left, top, inputFrame.right, top + len);
                    accuSize += len;
                } else {
                    float len;
                    if (node.fixed == true) {
                        len = Math.min(node.length, inputFrame.width() - accuSize);
                    } else {
                        len = (lineLength * node.length) / FULL_RATIO;
                    }

                    float left = inputFrame.left + accuSize;
                    frame = new RectF(left, inputFrame.top, left + len, inputFrame.bottom);
                    accuSize += len;
                }

                // A node with children is a block and is split again inside its own frame; a node
                // without children is a leaf placed by its key.
                if ((node.childList != null) && (node.childList.size() > 0)) {
                    this.computeChildFrame(node, frame);
                } else {
                    // set vizContainerFrame & frame for viewer controller
                    IViewerController lChildViewerController = this.getChildController(node.key);

                    if (lChildViewerController != null) {
                        if (lChildViewerController instanceof FieldGroupViewerController) {
                            FieldGroupViewerController fieldGroupController = (FieldGroupViewerController) lChildViewerController;
                            // For a field group, the frame goes to the inner controller that has
                            // this key rather than to the group.
                            fieldGroupController.setInnerVizContainerFrame(node.key, frame);
                        } else {
                            lChildViewerController.setVizContainerFrame(frame);
                        }

                        // The measured frame is the viz frame minus the title bar at the top.
                        // Example: a frame from top 100 to bottom 340 with a 30 title bar gives a
                        // measured top of 130.
                        RectF measuredFrame = new RectF(frame.left,
                                frame.top + lChildViewerController.getVizTitleBarHeight(),
                                frame.right, frame.bottom);
                        lChildViewerController.setMeasuredFrame(measuredFrame);
                    }
                }
            }
        }
    }

    /**
     * Sums the lengths of the fixed items only, in the same units as the frame being split; a null
     * list gives 0.
     */
    private float getTotalFixedLength(ArrayList<XMLNode> nodeList) {
        float lineLength = 0;
        for (int i = 0; (nodeList != null) && (i < nodeList.size()); i++) {
            XMLNode node = nodeList.get(i);
            if (node.fixed == true) {
                lineLength += node.length;
            }
        }

        return lineLength;
    }

    private float parseLengthValue(XmlPullParser parser) {
        // A missing l attribute defaults to 1, meaning a share of 1 out of 100, or 1 unit when the
        // item is fixed.
        float length = 1;
        if (parser != null) {
            String lString = parser.getAttributeValue(null, ATTRIBUTE_LENGTH);
            length = lString == null ? 1 : Float.parseFloat(lString);
        }
        return length;
    }

    private boolean parseIfFixed(XmlPullParser parser) {
        boolean fixed = false;
        if (parser != null) {
            String fixedString = parser.getAttributeValue(null, ATTRIBUTE_FIXED);
            // Boolean.parseBoolean is true only for "true" in any letter case; any other value, or
            // no attribute, means not fixed.
            fixed = fixedString == null ? false : Boolean.parseBoolean(fixedString);
        }

        return fixed;
    }

    /**
     * Helper function to print the XML Tree, for test purpose only
     */
    public void printXMLTree() {
        // The tree is logged at debug level, starting with a header giving the root's child count.
        if (this.layoutXMLTree == null) {
            Log.d(XML_TREE_TAG, this.toString() + " layoutXMLTree is null");
        } else {
            String header = this.toString() + " layoutXMLTree has "
                    + (this.layoutXMLTree.childList == null ? 0
                            : this.layoutXMLTree.childList.size()) + " child";
            Log.d(XML_TREE_TAG, header);
            this.printXMLTree(this.layoutXMLTree, PRINT_PREFIX);
        }

    }

    // appended once per level in the tree
    static final String PRINT_PREFIX = "@";

    private void printXMLTree(XMLNode inputNode, String prefix) {
        if (inputNode != null) {
            List<XMLNode> childList = inputNode.childList;
            if ((childList != null) && (childList.size() > 0)) {
                for (int i = 0; i < childList.size(); i++) {
                    XMLNode child = childList.get(i);

                    String header = prefix + (i + 1) + "of " + childList.size();

                    int length = (child.childList == null ? 0 : child.childList.size());
                    header += ", " + length + " child, ";

                    header += "vertical: " + child.isVertical + ",";
                    header += "fixed: " + child.fixed + ", ";
                    header += "key: " + child.key + ", length: "
                            + child.length;

                    Log.d(XML_TREE_TAG, header);

                    if (length > 0) {
                        this.printXMLTree(child, prefix + PRINT_PREFIX);
                    }
                }
            }
        }
    }

    /**
     * Helper function to print child controller's frame, for test purpose
     * only.
     */
    public void printChildVizFrame() {
        // Logs this panel's measured frame, then lets each child log its own viz frame under the
        // same tag.
        List<IViewerController> childList = this.getChildControllers();
        String header = this.toString() + " has " + (childList == null ? 0 : childList.size())
                + " child, ";
        header += "self frame: "
                + (this.getMeasuredFrame() == null ? "null" : this.getMeasuredFrame().toString());
        Log.d(XML_TREE_TAG, header);

        for (int i = 0; (childList != null) && (i < childList.size()); i++) {
            IViewerController child = childList.get(i);
            child.printVizFrame(XML_TREE_TAG);
        }
    }

    /**
     * Inner class used for both node kinds. A block node has a childList and a direction; a child
     * node has a key and no childList. Both carry a length and a fixed flag.
     */
    public class XMLNode {
        public ArrayList<XMLNode> childList;
        public boolean isVertical;
        public String key; // child only
        public boolean fixed = false; // default value is false
        public float length = 0; // default value is 0
    }

}
