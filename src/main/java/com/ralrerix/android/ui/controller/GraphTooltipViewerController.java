/*
 * Fetches graph tooltip data for a touched point from the server, parses the JSON reply into
 * GraphTooltipInfo entries and shows one GraphTooltipViewer per entry. The viewers sit in a
 * container attached to the enclosing info window when there is one, and to the root viewer
 * otherwise. A successful response always runs in the same order: parse into mGraphTooltips, reset
 * mTooltipContextList, create or clear the container, build the viewers, then lay them out. Layout
 * splits the tooltips between the left and right of their points, stacks each side by y, spreads
 * out overlaps with hSmartDistance, and nudges tooltips sideways off other data points.
 */
package com.ralrerix.android.ui.controller;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.view.GraphJSONStringParser;
import com.ralrerix.android.ui.view.GraphTooltipContext;
import com.ralrerix.android.ui.view.GraphTooltipInfo;
import com.ralrerix.android.ui.view.GraphTooltipViewer;
import com.ralrerix.android.ui.view.GraphTooltipViewerContainer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class GraphTooltipViewerController
{
    /**
     * Pairs one coordinate (an x or a y) with the tooltip's index in mTooltipContextList, so
     * sorting by the coordinate still shows which context each entry came from.
     */
    public class ViewPointAndIndex{
        private float mPoint;
        private int mIndex;
        ViewPointAndIndex(float iPoint, int iIndex) {
            mPoint = iPoint;
            mIndex = iIndex;
        }
    }
    protected Commander commander;
    protected RWNode rwNode;
    protected GraphViewerController mGraphViewerController;
    /**
     * Replaced on every parse, and set to an empty list when parsing fails. It stays null until
     * the first response has been parsed.
     */
    private ArrayList<GraphTooltipInfo> mGraphTooltips;//List of tooltips' information
    /**
     * Holds the raw body of the last successful response, which hParserTooltipInfo reads.
     */
    private String mGraphTooltipsJSON;
    /**
     * Null until the first tooltips are built and again after dismissTooltipViewers. While it is
     * non-null, later responses reuse it and clear it first.
     */
    private GraphTooltipViewerContainer mGraphTooltipViewerContainer;//Container of tooltip viewers
    /**
     * Created on first use by hClearTooltipContextList. It holds one entry for each viewer built
     * from the latest response, and layout refers to tooltips by their index in it.
     */
    private ArrayList<GraphTooltipContext> mTooltipContextList;//List of tooltip viewers and their related data point
    /**
     * True while no tooltip request is in flight. UpdateTooltip sets it false before sending, and
     * the callback sets it back whether or not the request succeeded.
     */
    private boolean mIsTooltipRequestBack = true;
    /**
     * Becomes true only after hGenerateTooltipViews has built at least one tooltip.
     * dismissTooltipViewers clears it.
     */
    private boolean mIsTooltipMode = false;

    //Tooltip's antialising layer factors
    public static final   int DATA_POINT_CENTER_RADIUS = 2;
    public static final   int DATA_POINT_CIRCLE_RADIUS = 5;
    /**
     * One pixel beyond the circle radius, giving 6.
     */
    public static final   int DATA_POINT_CIRCLE_MARGIN = DATA_POINT_CIRCLE_RADIUS + 1;
    

    //constructor
    public GraphTooltipViewerController(GraphViewerController graphViewerController) {
        // The commander and node are taken from the graph controller. The container is built only
        // when the first non-empty response arrives.
        mGraphViewerController  = graphViewerController;
        commander = graphViewerController.getGridGraphViewerController().getCommander();
        rwNode = graphViewerController.getRwNode();
        mGraphTooltipViewerContainer = null;
    }
    
    // Requests the tooltips for the given point; ignored while a previous request is still pending
    public void UpdateTooltip(int x, int y) {
      try {
        // The gate drops taps that arrive before the previous reply comes back, so only one point
        // request is in flight at a time.
        if (mIsTooltipRequestBack == true  ){
            mIsTooltipRequestBack = false;
            // rwNode must be an RWGrid. A failed cast lands in the catch below, which reopens the
            // gate.
            int lSliceId = ((RWGrid)rwNode).getSliceID();
            // For a report the slice id from the grid is replaced with -1.
            if(rwNode.getRWDocModel().isReport()==true) {
                lSliceId = -1;
            }
            // The reply arrives through the callback. On success the JSON is parsed first, because
            // hGenerateTooltipViews reads the list that hParserTooltipInfo fills.
            RequestHelper.getGraphTooltip((MstrApplication)(getCommander().getDocumentViewerActivity().getApplication()), (RWTemplateDef)(rwNode.getNodeDef()), lSliceId, x, y, new RequestTransport.Callback() {
                @Override
                public void returnResponse(String response, boolean success) {
                    if (success) {
                        mGraphTooltipsJSON = response;
                        hParserTooltipInfo();
                        hGenerateTooltipViews();
                    }
                    // Reset on both success and failure so that a failed request does not block
                    // every later tap.
                    mIsTooltipRequestBack = true;
                }
    
                @Override
                public void reportProgress(int progress) {
                }
            });
        }
      } catch(Exception e) {
          e.printStackTrace();
          // Reopens the gate so an exception raised while the request was being built does not
          // leave later taps ignored.
          mIsTooltipRequestBack = true;
      }
    }

    // Requests the currently shown tooltips again after a rotation, identified by object, series and group ids
    public void  UpdateTooltipAfterRotation() {
      try {
        int lSliceId = ((RWGrid)rwNode).getSliceID();
        if(rwNode.getRWDocModel().isReport()==true) {
            lSliceId = -1;
        }
        
        // With no tooltips currently held, nothing is requested.
        int lNum = mGraphTooltips.size();
        if (lNum == 0) {
            return;
        }
        
        // Each object carries the object, series and group ids of one shown tooltip, so the server
        // can return the same tooltips at their positions after rotation.
        ArrayList<JSONObject> lTripleIds = new ArrayList<JSONObject>();
        for (int i=0; i<lNum; i++) {
            Map<String, Object> tripleIdMap = new HashMap<String, Object>();
            tripleIdMap.put("mObjectId", mGraphTooltips.get(i).mObjectId);
            tripleIdMap.put("mSeriesId", mGraphTooltips.get(i).mSeriesId);
            tripleIdMap.put("mGroupId",  mGraphTooltips.get(i).mGroupId);
            lTripleIds.add(new JSONObject(tripleIdMap));
         }
        
        // Unlike UpdateTooltip, this request neither checks nor changes mIsTooltipRequestBack.
        RequestHelper.getGraphTooltipRemainedAfterRotation((MstrApplication)(getCommander().getDocumentViewerActivity().getApplication()), (RWTemplateDef)(rwNode.getNodeDef()), lSliceId, lTripleIds, new RequestTransport.Callback()
        {
            @Override
            public void returnResponse(String response, boolean success) {
                if(success)
                {
                    // On success the list is replaced and the views are rebuilt in the existing
                    // container. On failure the current views are left as they are.
                    mGraphTooltipsJSON = response;
                    hParserTooltipInfo();

                    hGenerateTooltipViews();
                }
            }

            @Override
            public void reportProgress(int progress) {
            }
        });

      }
      catch(Exception e){
          
      }
    }
    
    /**
     * Leaves tooltip mode even when there is no container. Detachment goes through whichever owner
     * hCreateTooltipViewerContainer used, found by the same info-window test.
     */
    public void dismissTooltipViewers( ) {
        mIsTooltipMode  = false;
        if(mGraphTooltipViewerContainer != null) {
            if(getGraphViewerController().getTemplateViewerController().getInfoWindowContainsSelf() != null) {
                InfoWindowViewerController lInfoWindowController = getGraphViewerController().getTemplateViewerController().getInfoWindowContainsSelf();
                lInfoWindowController.dismissGraphTooltip();
            }
            else {
                mGraphViewerController.getGridGraphViewerController().getTemplateViewerController().getRootViewerController().dismissGraphTooltip();
                }
            // Dropping the reference makes the next response build and attach a new container.
            // mGraphTooltips and mTooltipContextList keep their last contents.
            mGraphTooltipViewerContainer = null;
        }
    }
    
    //Helper method
    
    public boolean IsTooltipMode() {
        return mIsTooltipMode;
    }
    
    public GraphTooltipViewerContainer getTooltipContainer()
    {
        return mGraphTooltipViewerContainer;
    }

    
    /**
     * Returns the current RWNode.
     */
    public RWNode getRWNode() {
        return rwNode;
    }

    /**
     * Sets the current RWNode
     */
    public void setRWNode(RWNode rwNode) {
        this.rwNode = rwNode;
    }
    
    public Commander getCommander() {
        return commander;
    }
    
    public void setCommander(Commander commander) {
        this.commander = commander;
    }
    
    /**
     * Returns the GraphViewerController.
     */
    public GraphViewerController getGraphViewerController() {
        return mGraphViewerController;
    }

    /**
     * Sets the GraphViewerController
     */
    public void setGraphViewerController(GraphViewerController graphViewerController) {
        mGraphViewerController = graphViewerController;
    }
    
    /***
     * return the private member: mGraphTooltips
     */
    public ArrayList<GraphTooltipInfo> getGraphTooltipInfos() {
        // Returns the live list, not a copy. It is null before the first parse.
        return mGraphTooltips;
    }
    
    public ArrayList<GraphTooltipContext> getTooltipContextList() {
        // Returns the live list. It is null until the first non-empty response is laid out.
        return mTooltipContextList;
    }

    //Transform the rect in GraphViwer to the rect in InfoWindowContainerViewer / RootViewerContainer
    //depending on which container the graphviewer is contained in
    public Rect TransformTheRectInGraphViewerToRootViewerContainerCoords(Rect iFrame) {
        // Modifies iFrame in place and returns the same object, so callers can use either. The
        // graph viewer must be a descendant of the chosen container, or Android's
        // offsetDescendantRectToMyCoords throws. For example, a rect at (10,20) inside a graph
        // viewer placed at (100,50) becomes (110,70).
        if(getGraphViewerController().getTemplateViewerController().getInfoWindowContainsSelf() != null) {
            InfoWindowViewerController lInfoWindowController = getGraphViewerController().getTemplateViewerController().getInfoWindowContainsSelf();
            lInfoWindowController.getInfoWindowContainerViewer().offsetDescendantRectToMyCoords(getGraphViewerController().mGraphViewer, iFrame);
        }
        else {
            getGraphViewerController().getGridGraphViewerController().getTemplateViewerController().getRootViewerController().getRootViewerContainer().offsetDescendantRectToMyCoords(getGraphViewerController().mGraphViewer, iFrame);
        }
        return iFrame;
    }
    
    /**
     * Generate the dataLayer(create and layout) of the outer space for the tooltip viewers
     */
    private void hGenerateTooltipViews()
    {
        // An empty list leaves the existing views and the mode untouched. The context list is
        // cleared before viewers are added, because hCreateTooltipContext appends to it. The
        // container must exist before the viewers, because hCreateGraphTooltipViewer adds each one
        // to it.
        int lNumOfTooltips = mGraphTooltips.size();
        if(lNumOfTooltips != 0) {
            hClearTooltipContextList();
            hCreateTooltipViewerContainer();
            hCreateTooltipViewers();
            hLayoutTooltipViewers();
            mIsTooltipMode = true;
        }
    }
    
    /**
     * Create the tooltip viewer container and attach it to the info window or the root viewer, or clear it if it already exists
     */
    private void  hCreateTooltipViewerContainer() {
        if(mGraphTooltipViewerContainer == null) {
            // The container is handed this controller through the graph controller's getter.
            mGraphTooltipViewerContainer = new GraphTooltipViewerContainer(getCommander().getDocumentViewerActivity(), mGraphViewerController.getGraphTooltipViewerController());
            mGraphTooltipViewerContainer.setAlpha(255);
            if(getGraphViewerController().getTemplateViewerController().getInfoWindowContainsSelf() != null) {
                InfoWindowViewerController lInfoWindowController = getGraphViewerController().getTemplateViewerController().getInfoWindowContainsSelf();
                lInfoWindowController.addGraphTooltipViewerContainer(mGraphTooltipViewerContainer);
            }
            else {
                mGraphViewerController.getGridGraphViewerController().getTemplateViewerController().getRootViewerController().addGraphTooltipViewerContainer(mGraphTooltipViewerContainer);
                }
        }
        else {
            // Removes the previous response's viewers so that only the new ones are shown.
            mGraphTooltipViewerContainer.removeAllViews();
            mGraphTooltipViewerContainer.invalidate();
        }
    }
    
    private void hCreateTooltipViewers()    {
        int lTooltipNum = mGraphTooltips.size();
        
        // On anything but a tablet only the first tooltip is built. hGenerateTooltipViews has
        // already checked that the list is not empty.
        if(MstrApplication.getInstance().isTablet() == false)   {
            lTooltipNum = 1;
        }
        
        for(int i = 0;i<lTooltipNum;i++)  {
            hCreateTooltipContext(mGraphTooltips.get(i));
        }
    }
    
    private void hCreateTooltipContext(GraphTooltipInfo iTooltip)   {
        GraphTooltipContext lTooltipContext = new GraphTooltipContext();
        // The context keeps its own PointF copy of the data point, in graph-viewer coordinates.
        lTooltipContext.mDataPoint = new PointF(iTooltip.mDataPointX,iTooltip.mDataPointY);
        // The only caller passes false, so no width is ever reserved for an info icon.
        lTooltipContext.mGraphTooltipViewer = hCreateGraphTooltipViewer(iTooltip, false);
        mTooltipContextList.add(lTooltipContext);
    }
    //创建tooltip需要的 TooltipViewer， 而 tooltip是viewer里面的一个成员instance variable
    /*
     * iHasIcon ： whether space for an info icon is reserved
     */
    private GraphTooltipViewer hCreateGraphTooltipViewer(GraphTooltipInfo iTooltip, boolean iHasIcon)    {
    	// get each line from StringArray
        String lConcatenatedString = iTooltip.mDataString;
        // Splits the text on "<br/>" working from the end, so lLines comes out in reverse order.
        // For "A<br/>B", the first match is at index 1, giving "B" from index 6 to 7, and then the
        // remainder "A", so lLines is [B, A].
        ArrayList<String> lLines = new ArrayList<String>();
        int lIndex = 0;
        int lend = lConcatenatedString.length() - 1;
        while((lIndex = lConcatenatedString.lastIndexOf("<br/>",lend)) != -1) {
            // Takes the text after the five-character separator up to lend. A trailing "<br/>"
            // therefore yields an empty last line.
            lLines.add(lConcatenatedString.substring ((lIndex+5), lend+1));
            lend = lIndex - 1;
        }
        // Adds the leading segment. It is skipped when the text starts with "<br/>" or is empty,
        // and empty text gives zero lines and a 20-pixel height.
        if(lend >= 0) {
            lLines.add(lConcatenatedString.substring(0,lend+1));
        }
        int lNumOfLines = lLines.size();
        
        int lMaxWidth = 0;
        int lMaxHeight = 0;
        //计算tooltip需的长宽
        for(int i = 0;i<lNumOfLines;i++) {
            // Each line is measured on a throwaway TextView at the same 12sp size used for
            // drawing. Unspecified measure specs give the line's natural, unwrapped size, and the
            // widest and tallest results set the box.
            TextView lTempView = new TextView(getCommander().getDocumentViewerActivity());
            lTempView.setText(lLines.get(i).toCharArray(), 0, lLines.get(i).length());
            lTempView.setTextSize(12);
            LayoutParams lTextLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lTempView.setLayoutParams(lTextLayoutParams);
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            lTempView.measure(widthMeasureSpec, heightMeasureSpec);
            int lTextWidth = lTempView.getMeasuredWidth();
            int lTextHeight  = lTempView.getMeasuredHeight();
            lMaxWidth = Math.max(lMaxWidth, lTextWidth);
            lMaxHeight = Math.max(lMaxHeight, lTextHeight);
        }
        int lWidth = 0;
        int lHeight = 0;
        //left_padding + right_padding + 5 = 10 + 10 + 5 = 25, plus 25 for the icon
        lWidth = lMaxWidth + 10 + 10 + 5 + (iHasIcon?25:0);
        // Every line is given the tallest line's height, plus 10 pixels above and 10 below. For
        // example, 3 lines of 16 pixels give 3*16+20 = 68.
        lHeight = lMaxHeight * lNumOfLines + 10 + 10;
        //创建一个tooltipViewer
        GraphTooltipViewer lTooltipViewer = new GraphTooltipViewer(getCommander().getDocumentViewerActivity());
        LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(lWidth, lHeight);
        // The left edge starts at the data point's x. The top puts the bottom edge
        // DATA_POINT_CIRCLE_MARGIN pixels above the point, so a point at y=200 with height 68
        // gives topMargin 126. Layout later moves both.
        lLayoutParams.leftMargin = iTooltip.mDataPointX;
        lLayoutParams.topMargin = iTooltip.mDataPointY - DATA_POINT_CIRCLE_MARGIN - lHeight;//6 is magic number here Show the arrow
        //增加到tooltipContainer里面
        mGraphTooltipViewerContainer.addView(lTooltipViewer, lLayoutParams);
        // set tooltipviewer's property
        lTooltipViewer.setBackgroundColor(Color.WHITE);
        lTooltipViewer.mDataCircleEnabled = true;
        lTooltipViewer.mSeriesColor = iTooltip.mSeriesColor;//for data circle
        lTooltipViewer.mHasInfoIcon = iHasIcon;
        lTooltipViewer.mDataPoint = new PointF(iTooltip.mDataPointX,iTooltip.mDataPointY);
        // The border spans from (1,1) to the full width and height of the viewer.
        lTooltipViewer.mBorderRect = new RectF(1,1,lWidth,lHeight);
        //创建tooltip里面的文字
        for(int i = lNumOfLines - 1;i>=0;i--) {
            TextView lTextView = new TextView(getCommander().getDocumentViewerActivity());
            lTextView.setText(lLines.get(i).toCharArray(), 0, lLines.get(i).length());
            lTextView.setTextSize(12);
            lTextView.setGravity(Gravity.CENTER_VERTICAL);
            lTextView.setTextColor(Color.BLACK);
            lTextView.setBackgroundColor(Color.WHITE);
            LayoutParams lTextLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lTextLayoutParams.leftMargin = 10;
            lTextLayoutParams.topMargin = ((lNumOfLines - 1 - i) * lMaxHeight) + 10;
            lTooltipViewer.addView(lTextView, lTextLayoutParams);
        }
        return lTooltipViewer;
    }

    /**
     * Covers the container's current size with its origin at (0,0). Before the container has been
     * laid out, both sizes are 0.
     */
    private Rect getTooltipViewerContainerFrame()   {
        Rect iToolTipViewerContainerFrame = null;
        if(getGraphViewerController().getTemplateViewerController().getInfoWindowContainsSelf() != null)   {
            InfoWindowViewerController lInfoWindowController = getGraphViewerController().getTemplateViewerController().getInfoWindowContainsSelf();
            iToolTipViewerContainerFrame = new Rect(0, 0, lInfoWindowController.getInfoWindowContainerViewer().getWidth(), lInfoWindowController.getInfoWindowContainerViewer().getHeight());
        }
        else    {
            iToolTipViewerContainerFrame = new Rect(0, 0, getGraphViewerController().getGridGraphViewerController().getTemplateViewerController().getRootViewerController().getRootViewerContainer().getWidth(), getGraphViewerController().getGridGraphViewerController().getTemplateViewerController().getRootViewerController().getRootViewerContainer().getHeight());
        }
        return iToolTipViewerContainerFrame;
    }
    
    /**
     * Layout the tooltip viewers
     */
    private void hLayoutTooltipViewers()    {
        // Works in four stages: sort the tooltips by data-point x, assign each to the left or
        // right side, stack each side by y, then spread overlaps vertically and shift sideways. A
        // tooltip's index in mTooltipContextList is carried through every sorted list.
        int lNumOfTooltips = mTooltipContextList.size();
        if(lNumOfTooltips != 0) {
        	// Sort the tooltips by x order. 
            ArrayList<ViewPointAndIndex> lXArray = new ArrayList<ViewPointAndIndex>();
            for(int i = 0;i<lNumOfTooltips;i++) {
                View lTooltip = mTooltipContextList.get(i).mGraphTooltipViewer;
                if(lTooltip instanceof GraphTooltipViewer) {
                    GraphTooltipViewer lTooltipViewer = (GraphTooltipViewer)lTooltip;
                    // Sorts on the data point's x in graph-viewer coordinates.
                    ViewPointAndIndex lTooltipEle = new ViewPointAndIndex(lTooltipViewer.mDataPoint.x,i);
                    lXArray.add(lTooltipEle);
                }
            }
            //改变x值的大小顺序来排序
            Collections.sort(lXArray, new Comparator<ViewPointAndIndex>() {
                public int compare(ViewPointAndIndex p1, ViewPointAndIndex p2) {
                    return (p1.mPoint > p2.mPoint) ? 1 : ((p1.mPoint < p2.mPoint) ? -1 : 0);
                }
            });
            // Classify each tooltip into left side and right side
            ArrayList<ViewPointAndIndex> lLeftYArray = new ArrayList<ViewPointAndIndex>();
            ArrayList<ViewPointAndIndex> lRightYArray = new ArrayList<ViewPointAndIndex>();
            Rect lContainerFrame =  getTooltipViewerContainerFrame();
            for(int i = 0;i<lNumOfTooltips;i++) {
                // Visits the tooltips in x order. Each frame is the tooltip's current box, which
                // still uses the margins set at creation, converted to container coordinates.
                GraphTooltipViewer lTooltip = mTooltipContextList.get(lXArray.get(i).mIndex).mGraphTooltipViewer;
                PointF lDataPoint = lTooltip.mDataPoint;
                android.widget.RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) lTooltip.getLayoutParams();
                Rect lFrame = new Rect(lLayoutParams.leftMargin, lLayoutParams.topMargin, lLayoutParams.leftMargin + lLayoutParams.width, lLayoutParams.topMargin + lLayoutParams.height);
                lFrame = TransformTheRectInGraphViewerToRootViewerContainerCoords(lFrame);
                //前半部向左后半部向右
                if(i < lNumOfTooltips / 2) {
                    if(lFrame.left - lFrame.width() - DATA_POINT_CIRCLE_MARGIN > 0) {// check whether the tooltip can clip to left
                        // mIsAtLeft is only ever set to true here. A tooltip that passes neither
                        // test keeps the value the viewer started with.
                        lTooltip.mIsAtLeft = true;
                    }
                }
                else {
                    if(lFrame.left + lFrame.width() + DATA_POINT_CIRCLE_MARGIN > lContainerFrame.width()) {// check whether the tooltip can clip to right
                        lTooltip.mIsAtLeft = true;
                    }
                }
                if(lTooltip.mIsAtLeft == true) {
                    // Each side list records the data point's y together with the context index,
                    // ready for the sort by y.
                    lLeftYArray.add(new ViewPointAndIndex(lDataPoint.y, lXArray.get(i).mIndex));
                }
                else {
                    lRightYArray.add(new ViewPointAndIndex(lDataPoint.y, lXArray.get(i).mIndex));                                      
                }
            }
            // Sort both left and right by Y order
            Collections.sort(lLeftYArray, new Comparator<ViewPointAndIndex>() {
                public int compare(ViewPointAndIndex p1, ViewPointAndIndex p2) {
                  return (p1.mPoint > p2.mPoint) ? 1 : ((p1.mPoint < p2.mPoint) ? -1 : 0);
                }
            });
            Collections.sort(lRightYArray, new Comparator<ViewPointAndIndex>() {
                public int compare(ViewPointAndIndex p1, ViewPointAndIndex p2) {
                  return (p1.mPoint > p2.mPoint) ? 1 : ((p1.mPoint < p2.mPoint) ? -1 : 0);
                }
            });
            
            
            // Layout tooltips at left
            // 如果tooltip会超出屏幕后面的点会被抛弃
            ArrayList<Integer> lDistance = new ArrayList<Integer>();
            int lLeftHeightSum = 0;
            int lPrevPosition = 0;          
            for( int i = 0 ; i < lLeftYArray.size() ; i++ ){
                GraphTooltipViewer lTooltipView = mTooltipContextList.get(lLeftYArray.get(i).mIndex).mGraphTooltipViewer;
                android.widget.RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) lTooltipView.getLayoutParams();
                // Places the box to the left of the point with a DATA_POINT_CIRCLE_MARGIN gap,
                // then converts it to container coordinates.
                Rect lFrame = new Rect(lLayoutParams.leftMargin - lLayoutParams.width - DATA_POINT_CIRCLE_MARGIN , lLayoutParams.topMargin , lLayoutParams.leftMargin  - DATA_POINT_CIRCLE_MARGIN, lLayoutParams.topMargin + lLayoutParams.height );
                lFrame = TransformTheRectInGraphViewerToRootViewerContainerCoords(lFrame);
                // Every tooltip after the first is moved down by its own height.
                if(i>0){
                int lHeight = lFrame.height();
                lFrame.top = lFrame.top + lHeight;
                lFrame.bottom = lFrame.bottom + lHeight;                
                }
                // The container-coordinate frame is written back as the view's margins and size.
                lLayoutParams.leftMargin =  lFrame.left ;
                lLayoutParams.topMargin = lFrame.top;
                lLayoutParams.width = lFrame.width();
                lLayoutParams.height = lFrame.height();
                lTooltipView.setLayoutParams(lLayoutParams);
                lLeftHeightSum += lFrame.height();
                // The running height only grows, so once it exceeds the container height, this
                // tooltip and every later one on the side are hidden and add no gap.
                if(lLeftHeightSum > lContainerFrame.height()) {
                    lTooltipView.setVisibility(View.INVISIBLE);
                }
                else {
                    // Each entry is the gap from the previous visible bottom to this top, starting
                    // from 0. An overlap gives a negative gap. The final entry added after the
                    // loop is the space left below the last visible tooltip.
                    lDistance.add(lFrame.top -  lPrevPosition);
                    lPrevPosition = lFrame.top + lFrame.height();
                }
            }
            lDistance.add(lContainerFrame.height() -  lPrevPosition);
            //备份lDistance为 smartDistance 0
            ArrayList<Integer> lBackup = new ArrayList<Integer>(lDistance);
            if(lLeftYArray.size() == 1){//only one tooltip not smartDistance
                // A single tooltip is not spread. A negative first gap means its top lies above
                // the container, and clamping it to 0 moves it down to the top edge.
                if(lDistance.get(0) <0){
                    lDistance.set(0, 0);
                }                   
            }else if(lLeftYArray.size() > 1){//smartDistance
                lDistance = hSmartDistance(lDistance);
            }
            short lMove = 0;          
            // Moving one tooltip shifts all those below it, so the move adds up the gap changes so
            // far. For gaps [100,-20,300] becoming [90,0,290], tooltip 0 moves by -10 and tooltip
            // 1 by (0+20)-10 = +10.
            for( int i = 0 ; i < lDistance.size()-1 ; i++ ){
                lMove = (short) (lDistance.get(i) - lBackup.get(i) + lMove);
                if(lMove!=0){
                    GraphTooltipViewer lTooltipView = mTooltipContextList.get(lLeftYArray.get(i).mIndex).mGraphTooltipViewer;
                    android.widget.RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) lTooltipView.getLayoutParams();
                    lLayoutParams.topMargin += lMove;
                    lTooltipView.setLayoutParams(lLayoutParams);                    
                }
            }

            //adjust left tooltips' x location
            for( int i = 0 ; i < lDistance.size()-1 ; i++ ){
                GraphTooltipViewer lTooltipView = mTooltipContextList.get(lLeftYArray.get(i).mIndex).mGraphTooltipViewer;
                PointF lDataPoint = lTooltipView.mDataPoint;
                android.widget.RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) lTooltipView.getLayoutParams();
                Rect lFrame = new Rect(lLayoutParams.leftMargin,lLayoutParams.topMargin, lLayoutParams.leftMargin + lLayoutParams.width, lLayoutParams.topMargin + lLayoutParams.height);
                lMove = 0;
                // Checks the tooltip's current box against a square of 2*DATA_POINT_CIRCLE_MARGIN
                // pixels at every other tooltip's data point. intersect() changes only the
                // temporary square.
                for( int j = 0 ; j < lLeftYArray.size() ; j++ ){
                    if(i!=j){
                        GraphTooltipViewer lTooltipView2 = mTooltipContextList.get(lLeftYArray.get(j).mIndex).mGraphTooltipViewer;
                        PointF lDataPoint2 = lTooltipView2.mDataPoint;
                        Rect lTempRect = new Rect((int)lDataPoint2.x,(int)lDataPoint2.y,(int)lDataPoint2.x + 2 * DATA_POINT_CIRCLE_MARGIN ,(int)lDataPoint2.y + 2 * DATA_POINT_CIRCLE_MARGIN);
                        boolean lIntersect = lTempRect.intersect(lFrame);
                        if(lIntersect){     
                            // Keeps the largest positive offset to a covered point lying to the
                            // left. For example, a tooltip at x=150 covering a point at x=120
                            // moves left 30 pixels.
                            float lOffset = lDataPoint.x - lDataPoint2.x;                           
                            if(lMove < lOffset){
                                lMove = ((Float)lOffset).shortValue();
                            }
                        }
                    }
                }
                if(lMove>0){
                    lLayoutParams.leftMargin = lLayoutParams.leftMargin - lMove ;
                }
                // Clamps the box at the container's left edge.
                if(lLayoutParams.leftMargin<0){
                    lLayoutParams.leftMargin =0;
                }
                lTooltipView.setLayoutParams(lLayoutParams);
            }
            
            // Layout tooltips at right
            lDistance.clear();
            int lRightHeightSum = 0;
            lPrevPosition = 0;
            for( int i = 0 ; i < lRightYArray.size() ; i++ ){
                GraphTooltipViewer lTooltipView = mTooltipContextList.get(lRightYArray.get(i).mIndex).mGraphTooltipViewer;
                android.widget.RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) lTooltipView.getLayoutParams();
                // Places the box to the right of the point with a DATA_POINT_CIRCLE_MARGIN gap.
                Rect lFrame = new Rect(lLayoutParams.leftMargin + DATA_POINT_CIRCLE_MARGIN , lLayoutParams.topMargin , lLayoutParams.leftMargin + lLayoutParams.width + DATA_POINT_CIRCLE_MARGIN, lLayoutParams.topMargin + lLayoutParams.height );
                lFrame = TransformTheRectInGraphViewerToRootViewerContainerCoords(lFrame);
                if(i>0){
                    int lHeight = lFrame.height();
                    lFrame.top = lFrame.top + lHeight;
                    lFrame.bottom = lFrame.bottom + lHeight;                
                }
                lLayoutParams.leftMargin =  lFrame.left ;
                lLayoutParams.topMargin = lFrame.top;
                lLayoutParams.width = lFrame.width();
                lLayoutParams.height = lFrame.height();
                lTooltipView.setLayoutParams(lLayoutParams);
                lRightHeightSum += lFrame.height();
                if(lRightHeightSum > lContainerFrame.height()) {
                    lTooltipView.setVisibility(View.INVISIBLE);
                }
                else {
                    lDistance.add(lFrame.top -  lPrevPosition);
                    lPrevPosition = lFrame.top + lFrame.height();
                }
            }
            lDistance.add(lContainerFrame.height() -  lPrevPosition);
            //备份lDistance为 smartDistance 0
            lBackup = new ArrayList<Integer>(lDistance);
            if(lRightYArray.size() == 1){//only one tooltip ,not smartDistance
                if(lDistance.get(0) <0){
                    lDistance.set(0, 0);
                }                   
            }else if(lRightYArray.size() > 1){//smartDistance
                lDistance = hSmartDistance(lDistance);
            }
            lMove = 0;          
            for( int i = 0 ; i < lDistance.size()-1 ; i++ ){
                lMove = (short) (lDistance.get(i) - lBackup.get(i) + lMove);
                if(lMove!=0){
                    GraphTooltipViewer lTooltipView = mTooltipContextList.get(lRightYArray.get(i).mIndex).mGraphTooltipViewer;
                    android.widget.RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) lTooltipView.getLayoutParams();
                    lLayoutParams.topMargin += lMove;
                    lTooltipView.setLayoutParams(lLayoutParams);                    
                }
            }

            //adjust right tooltip's x location
            for( int i = 0 ; i < lDistance.size()-1 ; i++ ){
                GraphTooltipViewer lTooltipView = mTooltipContextList.get(lRightYArray.get(i).mIndex).mGraphTooltipViewer;
                PointF lDataPoint = lTooltipView.mDataPoint;
                android.widget.RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) lTooltipView.getLayoutParams();
                Rect lFrame = new Rect(lLayoutParams.leftMargin,lLayoutParams.topMargin, lLayoutParams.leftMargin + lLayoutParams.width, lLayoutParams.topMargin + lLayoutParams.height);
                lMove = 0;
                for( int j = 0 ; j < lRightYArray.size() ; j++ ){
                    if(i!=j){
                        GraphTooltipViewer lTooltipView2 = mTooltipContextList.get(lRightYArray.get(j).mIndex).mGraphTooltipViewer;
                        PointF lDataPoint2 = lTooltipView2.mDataPoint;
                        Rect lTempRect = new Rect((int)lDataPoint2.x,(int)lDataPoint2.y,(int)lDataPoint2.x + 2 * DATA_POINT_CIRCLE_MARGIN ,(int)lDataPoint2.y + 2 * DATA_POINT_CIRCLE_MARGIN);
                        boolean lIntersect = lTempRect.intersect(lFrame);
                        if(lIntersect){     
                            float lOffset = lDataPoint.x - lDataPoint2.x;
                            if(lMove < lOffset){
                                lMove = ((Float)lOffset).shortValue();
                            }
                        }
                    }
                }
                if(lMove>0){
                    // Moves right, away from the covered point, by the largest offset found.
                    lLayoutParams.leftMargin = lLayoutParams.leftMargin + lMove ;
                }
                // Clamps so the box's right edge stays inside the container width.
                if(lLayoutParams.leftMargin+lLayoutParams.width > lContainerFrame.width()){
                    lLayoutParams.leftMargin = lContainerFrame.width() -lLayoutParams.width;
                }
                lTooltipView.setLayoutParams(lLayoutParams);
            }

        }
    }
    
    /**
     * Spreads negative distances over the nearest positive distances around them until none is negative
     * @param iDistance distances between neighbouring tooltips, updated in place
     * @return the adjusted distances
     */
    private ArrayList<Integer> hSmartDistance(ArrayList<Integer> iDistance){

        // Each pass finds the last positive gap before the first negative one and the first
        // positive gap after it. All gaps between them are zeroed, and their sum is added to those
        // two neighbours. This repeats until no gap is negative. lResult and iDistance receive the
        // same changes, so the returned list equals the final argument.
        ArrayList<Integer> lResult = new ArrayList<Integer>(iDistance);
        boolean lFinished = false;
        while(lFinished == false){
            short lLeftIndex = -1;
            short lRightIndex = (short)iDistance.size();
            lFinished = true;
            for(short i = 0;i < iDistance.size() ; i++){    
                // A zero gap is neither a problem nor a neighbour, so it is passed over.
                if(iDistance.get(i) == 0){
                    //continue
                }else if(iDistance.get(i) <= 0){
                    lFinished = false;
                }else if(iDistance.get(i) > 0){
                    // Before any negative gap is found, each positive gap replaces lLeftIndex, so
                    // the neighbour on the left is the closest one.
                    if(lFinished == true){      // find first 
                        lLeftIndex = i;
                    }else{              //find second
                        lRightIndex = i;
                        break;
                    }              
                }
            }
            
            if(lFinished == true){
                //Finished no need to change
            }
            else{               
                int lLength = 0;            
                // Only zero or negative gaps lie between the two neighbours, so lLength is 0 or
                // less.
                for(int i = lLeftIndex+1; i < lRightIndex ; i++){
                    lLength += iDistance.get(i);
                    lResult.set(i, 0);
                    iDistance.set(i, 0);
                }
                
                // With no positive gap before the run, the whole deficit goes to the gap after it.
                if(lLeftIndex == -1){
                    lResult.set(lRightIndex,lResult.get(lRightIndex) + lLength );
                    iDistance.set(lRightIndex,iDistance.get(lRightIndex) + lLength );
                    continue;
                }else if(lRightIndex == iDistance.size()){
                    lResult.set(lLeftIndex,lResult.get(lLeftIndex) + lLength );
                    iDistance.set(lLeftIndex,iDistance.get(lLeftIndex) + lLength );
                    continue;                  
                }
                
                // Division truncates toward zero, so an odd deficit gives the left one pixel more.
                // For -5, lMin is -2, so the left gets -3 and the right -2. For [100,-20,300],
                // lMin is -10 and the result is [90,0,290].
                int lMin = lLength / 2;
                if(lLength % 2 != 0){               
                    lResult.set(lLeftIndex,lResult.get(lLeftIndex) + (lMin - 1) );
                    lResult.set(lRightIndex,lResult.get(lRightIndex) + lMin);
                    iDistance.set(lLeftIndex,iDistance.get(lLeftIndex) + (lMin - 1) );
                    iDistance.set(lRightIndex,iDistance.get(lRightIndex) + lMin);
                }else{              
                    lResult.set(lLeftIndex,lResult.get(lLeftIndex) + lMin );
                    lResult.set(lRightIndex,lResult.get(lRightIndex) + lMin);
                    iDistance.set(lLeftIndex,iDistance.get(lLeftIndex) + lMin );
                    iDistance.set(lRightIndex,iDistance.get(lRightIndex) + lMin);
                }
            }
        }
        return lResult;
    }
    
    private void hClearTooltipContextList() {
        // The list is created on first use and cleared after that. Callers keep the same list
        // object from the second response on.
        if(mTooltipContextList == null) {
            mTooltipContextList = new ArrayList<GraphTooltipContext>();
        }
        else {
            mTooltipContextList.clear();
        }
    }
    
  private void hParserTooltipInfo() {
      // The response string is turned into bytes with the platform default charset and handed to
      // the parser as a stream.
      InputStream JSONGraphTooltipStream = new ByteArrayInputStream(mGraphTooltipsJSON.getBytes());

      GraphJSONStringParser mJSONPaser = new GraphJSONStringParser(JSONGraphTooltipStream, mGraphViewerController);
      
      boolean paserSuccessed = false;
      try {
        paserSuccessed = mJSONPaser.readJSONGraphTooltipStream();
      } catch (IOException e) {
          e.printStackTrace();
      }
      
      // After an IOException or a failed parse the list is empty, so the callers lay out no
      // tooltips from an earlier point.
      if(paserSuccessed == true) {   
          // Uses the list the parser built. A response that parses successfully but holds no
          // tooltips leaves the current views in place.
          mGraphTooltips = mJSONPaser.GetGraphTooltips();
       } else {
          mGraphTooltips = new ArrayList<GraphTooltipInfo>();
       }
  }
    
    
}
