/*
 * Holds a single drawing step: an integer opcode taken from the constants below, a format id and a
 * parameter object. The opcodes fall into numeric bands: 0 to 2 for state, 11 to 13 for
 * transforms, 101 to 132 for paths and shapes, 201 for strings, 3xx for line, font and colour
 * settings, 4xx for filling and stroking, 5xx for fill styles and colour changes, and 601, 701 and
 * 801 for formatting.
 */
package com.ralrerix.android.ui.view;

public class RenderInstruction{
    public static final int InsUndefined                = 0;
    /**
     * These are chained from InsUndefined, so InsSaveState is 1 and InsRestoreState is 2.
     */
    public static final int InsSaveState                = InsUndefined + 1;
    public static final int InsRestoreState             = InsSaveState + 1;
    
    public static final int InsNewPath                  = 101;
    public static final int InsClosePath                = 102;
    public static final int InsMoveTo                   = 111;
    public static final int InsLineTo                   = 112;
    public static final int InsBezierCurveTo            = 113;
    /**
     * These three codes sit below the path codes even though they are declared after them; only
     * each constant's value matters, not its place in the list.
     */
    public static final int InsClip                     = 11;
    public static final int InsScale                    = 12;
    public static final int InsRotate                   = 13;
    
    public static final int InsAddRect                  = 121;
    public static final int InsAddArc                   = 122;
    public static final int InsAddNeedle                = 131;
    public static final int InsAddGaugeMarker           = 132;
    
    public static final int InsSetLineDash              = 301;
    public static final int InsSetLineWidth             = 302;
    public static final int InsSetLineJoin              = 303;
    
    public static final int InsSetFontSize              = 311;
    
    public static final int InsSetRGBAFillColor         = 321;
    public static final int InsSetRGBAStrokeColor       = 322;
    
    public static final int InsFillPath                 = 401;
    public static final int InsStrokePath               = 402;
    
    public static final int InsFillSimple               = 501;
    public static final int InsFillPattern              = 502;
    public static final int InsFillGradient             = 503;
    
    public static final int InsFillEdgeType             = 511;
    public static final int InsFillDonutOrSphere        = 512;
    public static final int InsFillRadientGradient      = 513;
    public static final int InsFillDonut2Rect           = 514;
    public static final int InsFillBorderMetallic       = 515;
    
    public static final int InsMakeDarker               = 521;
    public static final int InsRestoreColor             = 522;
    
    public static final int InsAddString                = 201;
    
    public static final int InsApplyLineFormat          = 601;
    public static final int InsAddFormatedText          = 701;
    public static final int InsApplyBeveledFrameToRectangle= 801; 
    
    ////////////////////////////////////////////////////////////////
    // member variables
    ////////////////////////////////////////////////////////////////
    public int              InsIndex;       // instruction id
    public int              FormatIndex;    // instruction format id
    public InsParameter     mParameters;    // instruction parameters
    
    ////////////////////////////////////////////////////////////////
    // constructor
    ////////////////////////////////////////////////////////////////
    public RenderInstruction() {
        // -1 marks an unset id and differs from every opcode above, including InsUndefined at 0.
        InsIndex = -1;
        FormatIndex = -1;
        // The parameter object is created here, so mParameters is non-null right after
        // construction.
        mParameters = new InsParameter();
    }
}
