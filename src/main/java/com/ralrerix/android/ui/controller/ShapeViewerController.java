/*
 * Builds and sizes the view for a shape, line or rounded-shape node. The constructor creates a
 * ShapeViewer, wraps it in a shadow container when the node has a drop shadow, and wraps the
 * outermost of those in a viz container when one is needed. resetViewerLayout rebuilds the
 * background through getBackgroundDrawable, which also stores width and height, then sets layout
 * params on the viewer and shadow container; createViewer and device rotation both run it.
 * createViewer and getViewer return the outermost wrapper, while getContentViewer returns the
 * inner ShapeViewer.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.android.model.RWValueObjectDef;
import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.ui.LineDrawable;
import com.ralrerix.android.ui.view.FieldGroupShadowContainer;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.ShapeViewer;
import com.ralrerix.android.utils.FormatUtils;

/**
 * Shape viewer controller.
 */
public class ShapeViewerController extends DocumentObjectViewerController {

    // shadow container
    private FieldGroupShadowContainer container;
    
    // The ShapeViewer
    private ShapeViewer viewer;
    

    /**
     * Creates the shape viewer, wrapped in a shadow container and/or viz container when needed.
     */
    ShapeViewerController(Commander iCommander, RWNode iModel, IViewerController parentController) {
        
        super(iCommander, iModel, parentController);
        
        Context context = commander.getDocumentViewerActivity();

        viewer = new ShapeViewer(context);
        
        IViewer thisViewer = viewer;
        
        // The shadow container is set only here, so the later code that uses it sits behind a
        // hasDropShadow check.
        if (hasDropShadow()) {
            container = new FieldGroupShadowContainer(context);
            container.addView(viewer); 
            
            thisViewer = container;
        }
        
        // The viz container receives the shadow container when there is one, not the bare viewer.
        if (needVizContainer()) {
            
            vizContainer = createVizContainer();
            vizContainer.addViewer(thisViewer);
        }
    }
    

    /**
     * Lays out the viewer and returns the outermost viewer.
     * @return IViewer
     */
    public IViewer createViewer() {
        
        // Layout is recomputed before the outermost viewer is returned, so it already carries
        // current layout params.
        resetViewerLayout();
        
        return needVizContainer() ? vizContainer : 
            hasDropShadow() ? container : viewer ; 
    }
    
    /**
     * Get the back ground drawable of the shape according the format.
     */
    Drawable getBackgroundDrawable() {
        Context context = commander.getDocumentViewerActivity();
        RWNodeFormat format = getFormat();
        Drawable background = null;
        // A mode of 1 means the matching dimension fills its parent when its size is zero.
        int widthMode =(int)format.getLongProperty("WidthMode");
        int heightMode =(int)format.getLongProperty("HeightMode");
        int widthParams = getWidthAccordingToRatio();
        int heightParams = getHeightAccordingToRatio();
        /**
         * A zero size with mode 1 means fill parent.
         */
        if (widthParams == 0 && widthMode == 1){
            // The line branch below tests for FILL_PARENT.
            widthParams = ViewGroup.LayoutParams.FILL_PARENT;
        }
        if (heightParams == 0 && heightMode == 1){
            heightParams = ViewGroup.LayoutParams.FILL_PARENT;
        }
        // Only the three shape unit types set a background; any other type returns null but still
        // stores the sizes computed above.
        switch(model.getNodeDef().getUnitType()) {
        case EnumRWUnitTypes.RWUNIT_SHAPE: // value object
            background = FormatUtils.getBackground(format, context, true);
            FormatUtils.applyPadding(context, viewer, format, background);
            break;
        case EnumRWUnitTypes.RWUNIT_LINE:
            /**
             * Line properties: LineOrientation, LineStyle, LineWeight, LineColor
             */
            int orientation = (int)format.getLongProperty("LineOrientation");
            int lineWeightBack = (int)format.getLongProperty("LineWeight");

            // A stored weight of 0 still draws a one-pixel line; other weights are converted from
            // backend pixels to device pixels.
            int lineWeight = 1;
            if( lineWeightBack == 0 ) {
                lineWeight = 1;
            } else {
                //don't forget to transform lineweight
                lineWeight = FormatUtils.backendPixelsToPixelsInt(lineWeightBack, context);
            }
            // Orientation 0 is horizontal: the height becomes the line weight and the width stays
            // fill-parent or the ratio width. Any other value is vertical with the roles swapped,
            // so a weight of 3 with height 200 gives a 3 by 200 line.
            if(orientation == 0) { // horizontal
                heightParams = lineWeight;
                
                if(widthParams == ViewGroup.LayoutParams.FILL_PARENT) {
                    widthParams = ViewGroup.LayoutParams.FILL_PARENT;
                } else {
                    widthParams = getWidthAccordingToRatio();
                }
            } else {
                widthParams = lineWeight;
                
                if(heightParams == ViewGroup.LayoutParams.FILL_PARENT) {
                    heightParams = ViewGroup.LayoutParams.FILL_PARENT;
                } else {
                    heightParams = getHeightAccordingToRatio();
                }
            }

            int style = (int)format.getLongProperty("LineStyle");
            
            int color = FormatUtils.getColorProperty(context, format, "LineColor");
            
            // The drawable receives the final sizes, which may be the negative FILL_PARENT
            // constant.
            background = new LineDrawable(style, orientation, lineWeight, widthParams, heightParams);
            ((LineDrawable)background).setLineColor(color);
            break;
        case EnumRWUnitTypes.RWUNIT_SHAPE_ROUND:
            background = FormatUtils.getBackground(format, context, true);
            
            RWValueObjectDef nodeDef =(RWValueObjectDef) model.getNodeDef();
            boolean topCornerOnly = nodeDef.getTopCornerOnly();
            if (background instanceof GradientDrawable) {
             
                // The radii are x/y pairs for the top-left, top-right, bottom-right and
                // bottom-left corners, so the first array rounds only the two top corners by 15.
                if (topCornerOnly) {
                    
                    ((GradientDrawable)background).setCornerRadii(new float[]{15, 15, 15, 15, 0, 0, 0, 0});
                }
                else {
                    
                    ((GradientDrawable)background).setCornerRadii(new float[]{15, 15, 15, 15, 15, 15, 15, 15});
                }
            }
            
            // The shadow container gets the same corner radius so its shadow follows the rounded
            // outline.
            if (hasDropShadow()) {
                container.cornerRadius = 15;
                
                if (topCornerOnly == true) {
                    container.topCornerOnly = true;
                }
            }
            
            break;
        }   
     
        // set width/height
        width = widthParams < 0 ? widthParams : widthParams / parentController.getScaleRatio();
        // Negative values are layout constants such as FILL_PARENT and are stored unchanged; pixel
        // sizes are divided by the parent's scale ratio, so 300 at a ratio of 1.5 stores 200.
        height = heightParams < 0 ? heightParams : heightParams / parentController.getScaleRatio();
    
        return background;
    }

    /**
     * Resets the background and layout params of the viewer and its shadow container.
     */
    public void resetViewerLayout() {
        if(viewer == null) {
            return;
        }
        
        boolean hasVizContainer = hasVizContainer();
        
        // Besides returning the background, this call stores width and height and sets the shadow
        // container's corner settings for rounded shapes.
        Drawable backgroundDrawable = getBackgroundDrawable();
        viewer.setBackgroundDrawable(backgroundDrawable);
        // With a shadow, the viewer gets RelativeLayout params for its place inside the shadow
        // container; otherwise it gets the params generated for a viz child.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) (hasDropShadow() ? 
            new RelativeLayout.LayoutParams(0, 0) : generateLayoutParamsforVizChild());
        int widthParams = getWidthAccordingToRatio();
        int heightParams = getHeightAccordingToRatio();
        params.width = widthParams;
        params.height = heightParams;
        // Inside a viz container the margins are zero; otherwise they place the view at its scaled
        // top-left position.
        params.topMargin = hasVizContainer ? 0 : getTopAccordingToRatio();
        params.leftMargin = hasVizContainer ? 0 : getLeftAccordingToRatio();

        // Right and bottom padding leave room for the shadow; a depth of 4 at a ratio of 1.5 gives
        // 6 pixels.
        if (hasDropShadow()) {
            // adjust for shadow of field group
            container.setPadding(0, 
                    0, 
                    Math.round(dropShadowDepth * parentController.getScaleRatio()), 
                    Math.round(dropShadowDepth * parentController.getScaleRatio()));
            
            ViewGroup.MarginLayoutParams containerParams = 
                (ViewGroup.MarginLayoutParams) generateLayoutParamsforVizChild();
            // The container sizes itself to the viewer plus the shadow padding.
            containerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT; 
            containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
            containerParams.topMargin = hasVizContainer ? 0 : getTopAccordingToRatio();
            containerParams.leftMargin = hasVizContainer ? 0 : getLeftAccordingToRatio();
            container.setLayoutParams(containerParams);
            
            // set shadow parameters
            container.depth = Math.round(dropShadowDepth * parentController.getScaleRatio());
            // The container now carries the position margins, so the viewer starts at the
            // container's own origin.
            params.topMargin = 0;
            params.leftMargin = 0;
        }
        viewer.setLayoutParams(params);
        
        super.resetViewerLayout(); 
    }
    
    /**
     * This method will be called when the Android device did rotate
     */    
    @Override
    public void onDeviceDidRotate() {
        super.onDeviceDidRotate();
        // The layout is rebuilt after the parent handles rotation.
        resetViewerLayout();
    }

    public IViewer getViewer() {
        
        // Same order as createViewer: viz container, then shadow container, then the bare viewer.
        return needVizContainer() ? vizContainer : hasDropShadow() ? container : viewer ;
    }
    
    public IViewer getContentViewer() {
        
        return viewer;
    }
}
