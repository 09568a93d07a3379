/*
 * A plain holder of public fields with no methods and no checks; every number starts at zero and
 * every array, point, list and string starts at null until a caller sets it.
 */
package com.ralrerix.android.ui.view;

import android.graphics.PointF;

import java.util.ArrayList;

public class InsParameter
{
	public int IsCircularShape;
	public double InnerRadius;
	public double OuterRadius;
	public double StartAngle;
	public double EndAngle;
	public PointF StartPoint;
	public PointF EndPoint;
	public int BorderUse;
	public double LineWidth;
	public int LTColor;
	public int LTAlpha;
	public int RBColor;
	public int RBAlpha;
	/**
	 * Arrays here start as null and have no length rule in this class; the code that fills them
	 * decides their sizes.
	 */
	public double BPX[];
	public double BPY[];
	public int BevelDepth;
	public double CXV[];
	public double CYV[];
	public double	EndAngleV[];
	public double	StartAngleV[];
	public int	AntiClockwiseV[];
	public double	RadiusV[];
	public double	CP1XV[];
	public double CP1YV[];
	public double	CP2XV[];
	public double	CP2YV[];
	public double Angle[];
	public double Radian;
	public double RotateAngle;
	public double Radius;
	public double CA;
	public double X;
	public double Y;
	public double W;
	public double H;
	public double CX;
	public double CY;
	public double[] XV;
	public double[] YV;
	public int AntiClockwise;
	public double CP1X;
	public double CP1Y;
	public double CP2X;
	public double CP2Y;
	public double Thickness;
	public double MarkerSize;
	public double NeedleSize;
	public int MarkerShape; 					  
	
	public int RGUsage;
	public int ExtraIntensity;
	public double DarkerFactor;
	public int HEP;
	public int ExtraDepth;
	/**
	 * Starts as null; each inner list is its own sequence of points.
	 */
	public ArrayList<ArrayList<PointF>> mPolygon;
	
	public int FormatIndex;
	
	public double[] HV; 							//height
	public double[] WV; 							//width

	public int   Type;
	public String Text; 
}
