/*
 * Converts sizes between backend units (points at 1/72 inch, backend pixels at 1/96 inch) and
 * device pixels, and turns report format properties into Android drawables, padding, text styling
 * and a locale. Colours in the format are stored with red in the low byte, so each colour reader
 * swaps bytes through intBGRToRGB and forces full alpha. The public getBackground overloads feed a
 * private builder: it gets the fill layer from getInnerBackground and wraps it in a BorderDrawable
 * when a border style is set. applyPadding can then take that BorderDrawable so its border widths
 * are added to the view padding. The text helpers use the same unit converters and the
 * controller's scale ratio, so text size follows the zoom level.
 */
package com.ralrerix.android.utils;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.DefaultPropertyValues;
import com.ralrerix.android.model.RWValueObjectDef;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.view.grid.GridCellFormats;
import com.ralrerix.android.websdk.R;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds only static helpers and one constant, so calls share no state; helpers given a null
 * Context fall back to the system display metrics, which do not reflect per-context resource
 * overrides.
 */
public class FormatUtils {
  /**
   * Passed as the forced fill colour to make getInnerBackground return null, so no fill layer is
   * drawn; a forced colour of 0 means the format's own fill is used instead.
   */
  public final static int FILL_COLOR_NO_FILL = -1;

  /**
   * Convert from device independent pixels(1/160") to pixels. If context is
   * null, system resource will be used.
   *
   * @param iDps Value to be converted.
   * @param iContext Context used to get display metrics. Can be null.
   * @return Converted value.
   */
  public static float dpsToPixels(float iDps, Context iContext) {
    // Picks the display metrics so that the dp factor is the density; for example, 10 dp at
    // density 2.0 gives 20.0 pixels.
    DisplayMetrics metrics = null;
    if (iContext == null) {
      metrics = Resources.getSystem().getDisplayMetrics();
    } else {
      metrics = iContext.getResources().getDisplayMetrics();
    }
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        iDps, metrics);
  }

  /**
   * Convert from device independent pixels(1/160") to pixels in Integer type.
   *
   * @param iDps Value to be converted.
   * @param iContext Context used to get display metrics. Can be null.
   * @return Converted value.
   */
  public static int dpsToPixelsInt(float iDps, Context iContext) {
    // Rounds half up, so 10.25 dp at density 2.0 (20.5 px) becomes 21.
    return Math.round(dpsToPixels(iDps, iContext));
  }

  /**
   * Convert from backend point(1/72") to pixels(1/96"), also scaled by scale
   * ratio.
   *
   * @param iPoints Value to be converted.
   * @param iController The controller used to get display metrics.
   * @return Converted value.
   */
  public static float backendPointsToPixelScaled(float iPoints,
                                                 IViewerController iController) {
    // Turns points into backend pixels before the pixel conversion; for example, 12 pt becomes 12
    // * 96 / 72 = 16 backend pixels, which at density 2.0 and scale ratio 1.5 gives 16 * 2.0 * 1.5
    // = 48 pixels.
    return backendPixelsToPixelsScaled(
        iPoints * 96.0f / 72.0f, iController);
  }

  /**
   * Convert from backend point(1/72") to pixels(1/96") in Integer type, also
   * scaled by scale ratio.
   *
   * @param iPoints Value to be converted.
   * @param iController The controller used to get display metrics.
   * @return Converted value.
   */
  public static int backendPointsToPixelScaledInt(float iPoints,
                                                  IViewerController iController) {
    return Math.round(backendPointsToPixelScaled(iPoints, iController));
  }

  /**
   * Convert from backend pixels(1/96') to pixels.
   *
   * @param iPixels Value to be converted.
   * @param iContext Context used to get display metrics. Can be null.
   * @return Converted value.
   */
  public static float backendPixelsToPixels(float iPixels, Context iContext) {
    // Backend pixels are converted with the same dp unit as dpsToPixels, so one backend pixel maps
    // to density device pixels.
    DisplayMetrics metrics = null;
    if (iContext == null) {
      metrics = Resources.getSystem().getDisplayMetrics();
    } else {
      metrics = iContext.getResources().getDisplayMetrics();
    }
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        iPixels, metrics);
  }

  /**
   * Convert from backend pixels(1/96') to pixels in Integer type.
   *
   * @param iPixels Value to be converted.
   * @param iContext Context used to get display metrics. Can be null.
   * @return Converted value.
   */
  public static int backendPixelsToPixelsInt(float iPixels,
                                             Context iContext) {
    return Math.round(backendPixelsToPixels(iPixels, iContext));
  }

  /**
   * Convert from backend Pixels(1/96") to pixels(1/96"), also scaled by scale
   * ratio.
   *
   * @param iPixels Value to be converted.
   * @param iController The controller used to get display metrics.
   * @return Converted value.
   */
  public static float backendPixelsToPixelsScaled(float iPixels,
                                                  IViewerController iController) {
    // The controller supplies both the context for the density and the zoom ratio; the result is
    // the unscaled pixel value multiplied by that ratio.
    return backendPixelsToPixels(iPixels, iController.getContext()) * iController.getScaleRatio();
  }

  /**
   * Convert from backend pixels(1/96") to pixels(1/96") in Integer type, also
   * scaled by scale ratio.
   *
   * @param iPixels Value to be converted.
   * @param iController The controller used to get display metrics.
   * @return Converted value.
   */
  public static int backendPixelsToPixelsScaledInt(float iPixels,
                                                   IViewerController iController) {
    return Math.round(backendPixelsToPixelsScaled(iPixels, iController));
  }

  /**
   * Convert from pixels to backend pixels. If context is null, system resource
   * will be used.
   *
   * @param iPixels Value to be converted.
   * @param iContext Context used to get display metrics. Can be null.
   * @return Converted value.
   */
  public static float pixelsToBackendPixels(float iPixels, Context iContext) {
    DisplayMetrics metrics = null;
    if (iContext == null) {
      metrics = Resources.getSystem().getDisplayMetrics();
    } else {
      metrics = iContext.getResources().getDisplayMetrics();
    }
    // Inverse of backendPixelsToPixels: dividing by density, so 30 pixels at density 1.5 gives 20
    // backend pixels.
    return iPixels / metrics.density;
  }

  /**
   * Convert from scaled pixels(1/96") to backend pixels(1/96"), scaled by
   * scale ratio.
   *
   * @param iPixels Value to be converted.
   * @param iController The controller used to get display metrics.
   * @return Converted value.
   */
  public static float pixelsToBackendPixelsScaled(float iPixels,
                                                  IViewerController iController) {
    // Undoes the zoom after the density conversion; 60 pixels at density 2.0 and ratio 1.5 gives
    // 60 / 2.0 / 1.5 = 20 backend pixels.
    return pixelsToBackendPixels(iPixels, iController.getContext()) / iController.getScaleRatio();
  }

  /**
   * Convert a rect region in backend pixels to a new rect in pixels.
   *
   * @param iRect Rect in backend pixels.
   * @return Converted rect.
   */
  public static RectF backendRectFToPixelRectF(RectF iRect) {
    // Returns null for null input and otherwise a new rect, so the caller's rect is left as it
    // was, unlike pixelRectFToBackendRectF.
    RectF outRectF = null;
    if (iRect != null) {
      outRectF = new RectF(iRect);
      // Each edge uses the system metrics because no context is passed here.
      outRectF.left = backendPixelsToPixels(iRect.left, null);
      outRectF.top = backendPixelsToPixels(iRect.top, null);
      outRectF.right = backendPixelsToPixels(iRect.right, null);
      outRectF.bottom = backendPixelsToPixels(iRect.bottom, null);
    }
    return outRectF;
  }

  /**
   * Convert a rect region in backend pixels to a new rect in pixels, also
   * scaled by scale ratio.
   *
   * @param iRect Rect in backend pixels.
   * @return Converted rect.
   */
  public static RectF backendRectFToPixelRectFScaled(RectF iRect,
                                                     IViewerController iController) {

    // scaleRectF changes the fresh copy in place, so the input rect still stays untouched.
    return scaleRectF(backendRectFToPixelRectF(iRect),
        iController.getScaleRatio());
  }

  /**
   * Convert a rect in pixel to backend pixel. If the input and output is the
   * same object.
   *
   * @param iRect Rect in pixels.
   * @return Converted rect. If input is not null, this will be the same the
   * input object.
   */
  public static RectF pixelRectFToBackendRectF(RectF iRect) {
    // Edges are overwritten in place, so a caller that still needs the pixel values must pass a
    // copy.
    if (iRect != null) {
      iRect.left = pixelsToBackendPixels(iRect.left, null);
      iRect.top = pixelsToBackendPixels(iRect.top, null);
      iRect.right = pixelsToBackendPixels(iRect.right, null);
      iRect.bottom = pixelsToBackendPixels(iRect.bottom, null);
    }
    return iRect;
  }

  /**
   * Convert a rect in pixel to backend pixel. If the input and output is the
   * same object.
   *
   * @param iRect Rect in pixels, scaled.
   * @return Converted rect. If input is not null, this will be the same the
   * input object.
   */
  public static RectF pixelRectFToBackendRectFScaled(RectF iRect,
                                                     IViewerController iController) {

    // Divides by the scale ratio after the density conversion, reversing
    // backendRectFToPixelRectFScaled for the same density and ratio.
    return scaleRectF(pixelRectFToBackendRectF(iRect),
        1.0f / iController.getScaleRatio());
  }

  /**
   * Scale a rectF by a ratio. If the input and output is the same object.
   *
   * @param iRect       Rect to be scaled.
   * @param iScaleRatio Scale ratio.
   * @return Scaled rect. If input is not null, this will be the same the input
   * object.
   */
  public static RectF scaleRectF(RectF iRect, float iScaleRatio) {
    // A null rect is returned as null without scaling.
    if (iRect != null) {
      iRect.left *= iScaleRatio;
      iRect.top *= iScaleRatio;
      iRect.right *= iScaleRatio;
      iRect.bottom *= iScaleRatio;
    }
    return iRect;
  }

  public static Drawable getBackground(RWNodeFormat iFormat, Context iContext) {
    // A 3D border is used only when the format carries a "Border3DWeight" property; its value is
    // not read here.
    boolean is3D = iFormat.hasProperty("Border3DWeight");
    return getBackground(iFormat, iContext, false, 0, is3D, false, false);
  }

  public static Drawable getBackground(RWNodeFormat iFormat, Context iContext, int iForceFillColor) {
    boolean is3D = iFormat.hasProperty("Border3DWeight");
    // A non-zero forced fill colour replaces the format's fill; FILL_COLOR_NO_FILL drops the fill
    // entirely.
    return getBackground(iFormat, iContext, false, iForceFillColor, is3D, false, false);
  }

  public static Drawable getBackground(RWNodeFormat iFormat, Context iContext, boolean hasSpecifiedWidth) {
    boolean is3D = iFormat.hasProperty("Border3DWeight");
    return getBackground(iFormat, iContext, hasSpecifiedWidth, 0, is3D, false, false);
  }

  public static Drawable getBackgroundForSelector(RWNodeFormat iFormat, Context iContext) {
    // Selector backgrounds never use the 3D border, apply per-side borders only when all four
    // sides agree, and draw a gradient fill as a solid colour.
    return getBackground(iFormat, iContext, false, 0, false, true, true);
  }

  private static Drawable getBackground(RWNodeFormat iFormat, Context iContext, boolean hasSpecifiedWidth,
                                        int iForceFillColor, boolean is3D, boolean ignoreCustomBorderInfo, boolean ignoreGrandientColor) {
    // A null format gives a null drawable, so callers must handle a missing background.
    if (iFormat == null) {
      return null;
    }

    // The fill layer may be null (transparent style or no fill); it is still wrapped when a border
    // is needed.
    Drawable rect = getInnerBackground(iContext, iFormat, iForceFillColor, ignoreGrandientColor);

    int leftStyle = (int) iFormat.getLongProperty("LeftStyle");
    int topStyle = (int) iFormat.getLongProperty("TopStyle");
    int rightStyle = (int) iFormat.getLongProperty("RightStyle");
    int bottomStyle = (int) iFormat.getLongProperty("BottomStyle");
    int lineStyle = (int) iFormat.getLongProperty("LineStyle");

    // Only wraps the fill in a BorderDrawable when some border is requested; otherwise the bare
    // fill drawable, possibly null, is returned.
    if (is3D || leftStyle != 0 || rightStyle != 0 || topStyle != 0 || bottomStyle != 0
        || lineStyle != 0) {
      BorderDrawable border = new BorderDrawable(rect, iContext);
      border.set3DBorder(is3D);

      // A non-zero "LineStyle" applies one style, colour and weight to all four sides and takes
      // precedence over the per-side styles unless the border is 3D.
      if (is3D == false && lineStyle != 0) {
        int lineColor = FormatUtils.getColorProperty(iContext, iFormat, "LineColor");
        // getColorProperty returns 0 for a missing "LineColor"; ORing Color.BLACK turns that into
        // opaque black rather than a fully transparent line.
        final int lineColorWithAlpha = Color.BLACK | lineColor;
        int borderWeight = Math.round(FormatUtils.getDimensionProperty(iContext, iFormat,
            "LineWeight"));

        border.setLineStyle(lineStyle, lineStyle, lineStyle,
            lineStyle);
        border.setBorderColor(lineColorWithAlpha, lineColorWithAlpha,
            lineColorWithAlpha, lineColorWithAlpha);
        border.setBorderWidth(borderWeight, borderWeight, borderWeight,
            borderWeight);
        border.setHasSpecifiedBorderWidth(hasSpecifiedWidth);
      } else {
        // In 3D mode the colours come from the Border3D properties while the styles still come
        // from the per-side style properties; a missing colour property yields 0, which is fully
        // transparent.
        final int leftColor = FormatUtils.getColorProperty(iContext, iFormat, is3D ? "Border3DLeftColor" : "LeftColor");
        final int topColor = FormatUtils.getColorProperty(iContext, iFormat, is3D ? "Border3DTopColor" : "TopColor");
        final int rightColor = FormatUtils.getColorProperty(iContext, iFormat, is3D ? "Border3DRightColor" : "RightColor");
        final int bottomColor = FormatUtils.getColorProperty(iContext, iFormat, is3D ? "Border3DBottomColor" : "BottomColor");

        // For selector backgrounds, per-side styles and colours are applied only when all four
        // sides share one style and one colour; mixed borders leave the BorderDrawable without
        // styles or colours set here.
        if ((ignoreCustomBorderInfo && leftStyle == topStyle && topStyle == rightStyle &&
            rightStyle == bottomStyle && leftColor == topColor && topColor == rightColor &&
            rightColor == bottomColor) ||
            !ignoreCustomBorderInfo) {
          border.setBorderStyle(leftStyle, topStyle, rightStyle,
              bottomStyle);

          border.setBorderColor(leftColor, topColor, rightColor,
              bottomColor);

          // Border width is set here only for 3D borders, from "Border3DWeight" converted to
          // pixels and rounded.
          if (is3D) {
            int borderWeight = Math.round(FormatUtils.getDimensionProperty(iContext, iFormat,
                "Border3DWeight"));
            border.setBorderWidth(borderWeight,
                borderWeight, borderWeight, borderWeight);
            border.setHasSpecifiedBorderWidth(hasSpecifiedWidth);
          }
        }
      }
      rect = border;
    }
    return rect;
  }

  /**
   * First check if iView's background is a border drawable, if so inclue the
   * border width into padding.
   *
   * @param iContext    iContext.
   * @param iView
   * @param iFormat
   * @param iDrawAfterBorder
   */
  public static void applyPadding(Context iContext, View iView, RWNodeFormat iFormat, Drawable iDrawAfterBorder) {
    // Passes false for the transaction button flag, so the null controller is never read.
    applyPadding(iContext, iView, iFormat, iDrawAfterBorder, false, null);
  }

  /**
   * First check if iView's background is a border drawable, if so inclue the
   * border width into padding.
   *
   * @param iContext    iContext
   * @param iView
   * @param iFormat
   * @param isTransactionButton: used to set fixed padding of the transaction button
   */
  public static void applyPadding(Context iContext, View iView, RWNodeFormat iFormat, Drawable iDrawAfterBorder, boolean isTransactionButton, IViewerController controller) {
    // A null format leaves the view's padding unchanged.
    if (iFormat != null) {

      BorderDrawable bd = null;
      // Border widths are added only when the given drawable is a BorderDrawable, so text is not
      // drawn under the border; any other drawable adds nothing.
      if (iDrawAfterBorder instanceof BorderDrawable) {
        bd = (BorderDrawable) iDrawAfterBorder;
      }

      // Each side is the padding property converted to pixels plus that side's border width,
      // rounded once; for example, 4.6 px padding plus 2 px border gives 7.
      int leftPadding = Math
          .round(FormatUtils
              .getDimensionProperty(iContext, iFormat, "LeftPadding") + (bd != null ? bd.getLeftBorderWidth() : 0));
      int topPadding = Math.round(FormatUtils.getDimensionProperty(iContext, iFormat,
          "TopPadding") + (bd != null ? bd.getTopBorderWidth() : 0));
      int rightPadding = Math.round(FormatUtils.getDimensionProperty(iContext, iFormat,
          "RightPadding") + (bd != null ? bd.getRightBorderWidth() : 0));
      int bottomPadding = Math.round(FormatUtils.getDimensionProperty(iContext, iFormat,
          "BottomPadding") + (bd != null ? bd.getBottomBorderWidth() : 0));

      // For transaction buttons the computed values are discarded and every side gets the fixed
      // resource dimension times the scale ratio, truncated by the int cast; the controller must
      // be non-null on this path.
      if (isTransactionButton) { //calculate and apply fixed padding
        int toolbarContentPadding = (int) (iContext.getResources().getDimension(R.dimen.transaction_button_padding));
        leftPadding = (int) (toolbarContentPadding * controller.getScaleRatio());
        topPadding = (int) (toolbarContentPadding * controller.getScaleRatio());
        rightPadding = (int) (toolbarContentPadding * controller.getScaleRatio());
        bottomPadding = (int) (toolbarContentPadding * controller.getScaleRatio());
      }

      iView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }
  }

  // property value of RGB format seems to be BGR. Need to change to RGB here.
  public static int getColorProperty(Context iContext, RWNodeFormat iFormat, String iPropertyName) {
    // A missing property gives 0 (transparent) rather than an opaque colour, which callers use as
    // a "not set" marker.
    if (!iFormat.hasProperty(iPropertyName)) {
      return 0;
    }
    // The stored value is swapped from BGR byte order and given alpha 0xFF; the cast to int keeps
    // only the low 32 bits of the long.
    return Color.BLACK | intBGRToRGB((int) iFormat.getLongProperty(iPropertyName));
  }

  public static int addAlphaToColor(int iColor) {
    // Same swap and opaque alpha as getColorProperty, for a raw stored colour value.
    return Color.BLACK | intBGRToRGB(iColor);
  }

  public static int getDefaultFillColor() {
    // The default for property id 4 is parsed as a base-10 integer; a non-numeric default would
    // throw NumberFormatException, and the result is then made opaque.
    int fillColor = Integer.valueOf(DefaultPropertyValues.getPropertyDefaultValue(4), 10);
    return Color.BLACK | fillColor;
  }

  public static float getDimensionProperty(Context iContext, RWNodeFormat iFormat, String iPropertyName) {
    // Returns unscaled device pixels; the controller's scale ratio is not applied here.
    int result = getBackendDimensionProperty(iContext, iFormat, iPropertyName);
    return FormatUtils.backendPixelsToPixels(result, iContext);
  }

  public static int getBackendDimensionProperty(Context iContext, RWNodeFormat iFormat, String iPropertyName){
    String dimensionStr = iFormat.getStringProperty(iPropertyName);
    int ret;
    // Values ending in 'x' are treated as a "px" suffix and the last two characters are cut off,
    // so "12px" reads as 12; anything else is read as a long property and cast to int.
    if (dimensionStr != null && dimensionStr.length() > 1
        && dimensionStr.charAt(dimensionStr.length() - 1) == 'x') {
      ret = Integer.valueOf(dimensionStr.substring(0, dimensionStr.length() - 2));
      Log.d("DEBUG", "backend dimenstion with px. Property: " + iPropertyName);
    } else {
      ret = (int)iFormat.getLongProperty(iPropertyName);
    }
    return ret;
  }

  private static Drawable getInnerBackground(Context iContext, RWNodeFormat iFormat, int iFillColor, boolean ignoreGrandientColor) {
    // Read up front but only used when no forced fill colour is given.
    int fillStyle = (int) iFormat.getLongProperty("FillStyle");
    Drawable rect = null;
    // A forced colour takes over: FILL_COLOR_NO_FILL leaves the result null, any other non-zero
    // value is a BGR colour drawn as an opaque solid fill.
    if (iFillColor != 0) {
      if (iFillColor != FILL_COLOR_NO_FILL) {
        final int fillColor = Color.BLACK | FormatUtils.intBGRToRGB(iFillColor);
        GradientDrawable noFillRect = new GradientDrawable();
        noFillRect.setColor(fillColor);
        rect = noFillRect;
      }
    } else {
      int fillColor;
      // Without a "FillColor" property the library default fill colour is used.
      if (iFormat.hasProperty("FillColor")) {
        fillColor = FormatUtils.getColorProperty(iContext, iFormat, "FillColor");
      } else {
        fillColor = FormatUtils.getDefaultFillColor();
      }

      // style 0 is a solid fill, 1 is transparent, 2 is a gradient
      if (fillStyle == 0 || (ignoreGrandientColor && fillStyle != 1)) {
        GradientDrawable noFillRect = new GradientDrawable();
        // When gradients are ignored, the gradient start colour "sc" replaces the fill colour if
        // present, so a gradient appears as its start colour.
        if (ignoreGrandientColor && iFormat.hasProperty("sc")) {
          fillColor = FormatUtils.getColorProperty(iContext, iFormat, "sc");
        }
        noFillRect.setColor(fillColor);
        rect = noFillRect;
      } else if (fillStyle == 2) {

        // Only angle 0 gives a horizontal gradient; every other angle, including 90, gives
        // top-to-bottom.
        long angle = iFormat.getLongProperty("GradientAngle");
        int sc = FormatUtils.getColorProperty(iContext, iFormat, "sc");
        int ec = FormatUtils.getColorProperty(iContext, iFormat, "ec");
        long xOffset = iFormat.getLongProperty("GradientXOffset");
        long yOffset = iFormat.getLongProperty("GradientYOffset");

        boolean isLeftRight = (angle == 0) ? true : false;
        // An offset of 100 along the gradient's axis means the gradient runs the other way, so the
        // two colours are swapped instead of changing the orientation.
        if (angle == 0 && xOffset == 100 || angle == 90 && yOffset == 100) {
          // Swaps without a temporary: with sc = A and ec = B, sc becomes A + B, ec becomes A,
          // then sc becomes B; int overflow wraps, so the swap still holds for any colours.
          sc += ec;
          ec = sc - ec;
          sc = sc - ec;
        }

        GradientDrawable gradientDrawable = new GradientDrawable(
            isLeftRight ? GradientDrawable.Orientation.LEFT_RIGHT
                : GradientDrawable.Orientation.TOP_BOTTOM, new int[]{sc, ec});
        rect = gradientDrawable;
      }
    }
    // Null is returned for fill style 1 and for any style other than 0 or 2 when gradients are not
    // ignored.
    return rect;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static Drawable getButtonWidgetBackground(RWNodeFormat iFormat, Context iContext, RWValueObjectDef valueObjectDef, boolean isCustomStyle) {
    // Builds a state list whose pressed or selected layer uses the highlight colour and whose
    // normal layer follows the fill style; on Lollipop and later it is wrapped in a ripple.
    StateListDrawable stateListDrawable = new StateListDrawable();

    //pressed state
    int pressedColor = FormatUtils.getColorAfterBGRToRGB(valueObjectDef.getBackgroundHighlightColor());
    GradientDrawable selectedState = new GradientDrawable();
    selectedState.setColor(pressedColor == -1 ? iContext.getResources().getColor(R.color.transparent) : pressedColor);
    if (!isCustomStyle) {
      addButtonBorderIfAny(selectedState, iFormat, iContext);
    }
    // The pressed state is added only before Lollipop, since on Lollipop and later the ripple
    // wrapper gives press feedback.
    if(Utils.hasLollipop() == false) {
      stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedState);
    }
    // Selected uses the same highlight layer on every version, so a selected button keeps its
    // highlight.
    stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedState);

    //normal state
    int fillStyle = (int) iFormat.getLongProperty("FillStyle");
    int fillColor;
    if (iFormat.hasProperty("FillColor")) {
      fillColor = FormatUtils.getColorProperty(iContext, iFormat, "FillColor");
    } else {
      fillColor = FormatUtils.getDefaultFillColor();
    }

    // Fill style 1 leads to a transparent normal layer; every other style goes to the solid branch
    // below.
    if (fillStyle != 0 && fillStyle == 1) {
      if (fillStyle == 2) {

        long angle = iFormat.getLongProperty("GradientAngle");
        int sc = FormatUtils.getColorProperty(iContext, iFormat, "sc");
        int ec = FormatUtils.getColorProperty(iContext, iFormat, "ec");
        long xOffset = iFormat.getLongProperty("GradientXOffset");
        long yOffset = iFormat.getLongProperty("GradientYOffset");

        boolean isLeftRight = (angle == 0) ? true : false;
        if (angle == 0 && xOffset == 100 || angle == 90 && yOffset == 100) {
          sc += ec;
          ec = sc - ec;
          sc = sc - ec;
        }

        GradientDrawable gradientDrawable = new GradientDrawable(
            isLeftRight ? GradientDrawable.Orientation.LEFT_RIGHT
                : GradientDrawable.Orientation.TOP_BOTTOM, new int[]{sc, ec});
        if (!isCustomStyle) {
          addButtonBorderIfAny(gradientDrawable, iFormat, iContext);
        }
        stateListDrawable.addState(new int[0], gradientDrawable);
      } else {
        // Transparent normal layer that still carries the border stroke, so an unfilled button
        // keeps its outline.
        GradientDrawable noFillRect = new GradientDrawable();
        noFillRect.setColor(iContext.getResources().getColor(R.color.transparent));
        if (!isCustomStyle) {
          addButtonBorderIfAny(noFillRect, iFormat, iContext);
        }
        stateListDrawable.addState(new int[0], noFillRect);
      }
    } else {
      // The gradient start colour "sc", when present, takes the place of the fill colour, so a
      // gradient format becomes a solid start-colour fill here.
      if (iFormat.hasProperty("sc")) {
        fillColor = FormatUtils.getColorProperty(iContext, iFormat, "sc");
      }
      GradientDrawable solidFillRect = new GradientDrawable();
      solidFillRect.setColor(fillColor);
      if (!isCustomStyle) {
        addButtonBorderIfAny(solidFillRect, iFormat, iContext);
      }
      // The empty state set matches every state, and a StateListDrawable uses the first matching
      // entry, so the normal layer has to be added after the pressed and selected entries.
      stateListDrawable.addState(new int[0], solidFillRect);
    }
    if (Utils.hasLollipop()) {
      // The ripple draws over the state list using the highlight colour, including the -1 case
      // that uses the transparent resource in the state list.
      RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(pressedColor), stateListDrawable, null);
      return rippleDrawable;
    }
    return stateListDrawable;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void applyPressedStateListAnimator(View iView) {
    // Does nothing for a null view or before Lollipop, because StateListAnimator is not available
    // there.
    if (iView != null && Utils.hasLollipop()) {
      StateListAnimator animator = new StateListAnimator();
      float defaultZ = getDefaultZForPressAnimation(iView.getContext());
      // Raises translationZ from 0 to the pressed depth and the second animator returns it to 0;
      // the depth is 0 when no context is available.
      ObjectAnimator zUpObjectAnimator = ObjectAnimator.ofFloat(iView, "translationZ", new float[]{0.0f, defaultZ});
      ObjectAnimator zDownObjectAnimator = ObjectAnimator.ofFloat(iView, "translationZ", new float[]{defaultZ, 0.0f});
      animator.addState(new int[]{android.R.attr.state_pressed}, zUpObjectAnimator);
      animator.addState(new int[]{android.R.attr.state_selected}, zUpObjectAnimator);
      // Registered last because the empty state set matches any state and the first match wins.
      animator.addState(new int[0], zDownObjectAnimator);
      iView.setStateListAnimator(animator);
    }
  }

  private static void addButtonBorderIfAny(GradientDrawable iDrawable, RWNodeFormat iFormat, Context iContext) {
    int leftStyle = (int) iFormat.getLongProperty("LeftStyle");
    int topStyle = (int) iFormat.getLongProperty("TopStyle");
    int rightStyle = (int) iFormat.getLongProperty("RightStyle");
    int bottomStyle = (int) iFormat.getLongProperty("BottomStyle");
    int lineStyle = (int) iFormat.getLongProperty("LineStyle");

    // Draws a stroke only when some border style is set; the per-side styles and widths are not
    // reproduced.
    if (leftStyle != 0 || rightStyle != 0 || topStyle != 0 || bottomStyle != 0 || lineStyle != 0) {
      // The stroke is always 2 pixels wide, whatever the format's line weight.
      int strokeWidth = 2;
      // Uses "LineColor" when a uniform line style is set, otherwise only the left side's colour
      // for all four sides; a missing property gives 0, a transparent stroke.
      int strokeColor = lineStyle != 0 ? FormatUtils.getColorProperty(iContext, iFormat, "LineColor") : FormatUtils.getColorProperty(iContext, iFormat, "LeftColor");
      iDrawable.setStroke(strokeWidth, strokeColor);
    }
  }

  public static int intBGRToRGB(int iValue) {
    // Swaps the low and third bytes and drops the top byte; for example, 0x112233 gives r = 0x33,
    // g = 0x2200, b = 0x110000 and returns 0x332211 with zero alpha.
    int r = iValue & 0xff;
    int g = iValue & 0xff00;
    int b = iValue & 0xff0000;
    return (r << 16) + g + (b >> 16);
  }

  public static int getColorAfterBGRToRGB(int iValue) {
    // Adds alpha 0xFF to the swapped colour, so the result is always opaque.
    return (255 << 24) | FormatUtils.intBGRToRGB(iValue);
  }

  public static int textSelectedColor(int color) {
    // Picks black text on bright backgrounds and white text on dark ones, using colorIsBright.
    return colorIsBright(color) ? Color.BLACK : Color.WHITE;
  }

  public static Typeface getTypeface(String iFontFamily) {
    // Only "normal", "serif" and "monospace" map to their own typefaces; any other name, including
    // null, gives sans serif.
    return "normal".equals(iFontFamily) ? Typeface.DEFAULT
        : "serif".equals(iFontFamily) ? Typeface.SERIF
        : "monospace".equals(iFontFamily) ? Typeface.MONOSPACE
        : Typeface.SANS_SERIF;
  }

  /**
   * Sets size, colour, typeface, italic span, gravity and, outside selectors, strike-through and
   * underline on the view; a null format leaves the view unchanged.
   */
  private static void applyTextFormat(IViewerController controller, RWNodeFormat iFormat, TextView textView, boolean showAsSelector, boolean isTransactionButton) {
    if (iFormat != null) {
      boolean isBold = iFormat.getBoolProperty("Bold");
      boolean isItalic = iFormat.getBoolProperty("Italic");

      float backendFontPts;
      // A format without "Size" is drawn at 10 points; the stored size goes through
      // points-to-pixels with the controller's scale ratio.
      if (iFormat.hasProperty("Size")) {
        backendFontPts = FormatUtils.getBackendDimensionProperty(controller.getContext(), iFormat, "Size");
      } else {
        backendFontPts = 10.0f;
      }
      final int size = FormatUtils.backendPointsToPixelScaledInt(
          backendFontPts, controller);

      final int color;
      // Text colour defaults to opaque black when no "color" property is present.
      if (iFormat.hasProperty("color")) {
        color = FormatUtils.getColorProperty(controller.getContext(), iFormat, "color");
      } else {
        color = Color.BLACK;
      }

      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
      textView.setTextColor(color);
      int typefaceStyle = isBold ? Typeface.BOLD : Typeface.NORMAL;
      typefaceStyle |= isItalic ? Typeface.ITALIC : Typeface.NORMAL;
      TextFontUtils.applyTextTypeFace(textView, iFormat);
      if (isItalic) {
        // Wraps the view's current text in an italic span, so the text has to be set before this
        // method is called or the span is lost.
        textView.setText(setTextStyleItalic(textView.getText()));
      }

      JSONObject formatObj = iFormat.getFormatJSON();
      // optInt returns 0 for a missing key, so missing alignment reads as left horizontally and
      // top vertically.
      int horAlig = formatObj.optInt("Horizontal");
      int verAlig = formatObj.optInt("Vertical");
      int gravity = Gravity.CENTER_VERTICAL;
      int textGravity = Gravity.CENTER_HORIZONTAL;
      // 0 is left, 1 is right, 2 is centred; any other value keeps horizontal centring.
      switch (horAlig) {
        case 0:
          textGravity = Gravity.LEFT;
          break;
        case 1:
          textGravity = Gravity.RIGHT;
          break;
        case 2:
          textGravity = Gravity.CENTER_HORIZONTAL;
          break;
        default:
          break;
      }
      gravity |= textGravity;

      boolean isRadioButtonOrCheckBox = textView instanceof CheckBox
          || textView instanceof RadioButton;

      // Before Lollipop, check boxes and radio buttons in a selector get vertical centring only,
      // with no horizontal alignment.
      if (showAsSelector && isRadioButtonOrCheckBox && Utils.hasLollipop() == false) {
        textView.setGravity(Gravity.CENTER_VERTICAL);
      } else {
        textView.setGravity(gravity);
      }

      // no impact on selector
      if (!showAsSelector) {

        if(isTransactionButton){
          textView.setGravity(Gravity.CENTER);
        } else {
          // Vertical values 0, 1 and 2 map to top, centre and bottom; other values keep centring.
          int vPosition = Gravity.CENTER_VERTICAL;
          switch (verAlig) {
            case 0:
              vPosition = Gravity.TOP;
              break;
            case 1:
              vPosition = Gravity.CENTER_VERTICAL;
              break;
            case 2:
              vPosition = Gravity.BOTTOM;
              break;
            default:
              break;
          }
          // CENTER_VERTICAL's bits are contained in both TOP and BOTTOM, so ORing them onto the
          // earlier centred gravity leaves TOP or BOTTOM as chosen.
          textView.setGravity(vPosition | textView.getGravity());
        }

        boolean isStrikeout = iFormat.getBoolProperty("Strikeout");
        // The flag is cleared with XOR only after checking it is set, so a reused view loses an
        // earlier strike-through while other paint flags stay as they are.
        if (isStrikeout) {
          textView.setPaintFlags(textView.getPaintFlags()
              | Paint.STRIKE_THRU_TEXT_FLAG);
        } else if ((textView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0) {
          textView.setPaintFlags(textView.getPaintFlags()
              ^ Paint.STRIKE_THRU_TEXT_FLAG);
        }

        boolean isUnderline = iFormat
            .getBoolProperty("Underline");
        // Same set-or-clear rule as strike-through, applied to the underline flag.
        if (isUnderline) {
          textView.setPaintFlags(textView.getPaintFlags()
              | Paint.UNDERLINE_TEXT_FLAG);
        } else if ((textView.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0) {
          textView.setPaintFlags(textView.getPaintFlags()
              ^ Paint.UNDERLINE_TEXT_FLAG);
        }
      }
    }
  }

  public static void applyTextFormatInSelector(IViewerController controller, RWNodeFormat iFormat, TextView textView) {
    applyTextFormat(controller, iFormat, textView, true, false);
  }

  public static void applyTextFormat(IViewerController controller, RWNodeFormat iFormat, TextView textView) {
    applyTextFormat(controller, iFormat, textView, false, false);
  }

  public static void applyTextFormatInTransactionButton(IViewerController controller, RWNodeFormat iFormat, TextView textView){
    applyTextFormat(controller, iFormat, textView, false, true);
  }

  public static void applyTextFormatInGrid(GridCellFormats iCellFormat, TextView textView, IViewerController iViewController) {
    // Grid formats arrive already parsed, with colour and size values used directly rather than
    // read from format properties.
    textView.setTextColor(iCellFormat.mFontColor);
    int paintFlags = textView.getPaintFlags();

    // Strike-through and underline are only added to the current paint flags, never cleared, so a
    // reused view keeps flags set earlier.
    if (iCellFormat.mIsStrikeOut) {
      paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
    }
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        FormatUtils.backendPointsToPixelScaledInt(iCellFormat.mFontSize, iViewController));

    // Only bold and/or italic set a style here; plain text leaves the typeface as it was before
    // TextFontUtils applies the font.
    if (iCellFormat.mIsBold && iCellFormat.mIsItalic) {
      textView.setTypeface(null, Typeface.BOLD_ITALIC);
    } else if (iCellFormat.mIsBold && !iCellFormat.mIsItalic) {
      textView.setTypeface(null, Typeface.BOLD);
    } else if (!iCellFormat.mIsBold && iCellFormat.mIsItalic) {
      textView.setTypeface(null, Typeface.ITALIC);
    }
    TextFontUtils.applyTextTypeFace(textView, iCellFormat.mFontName, iCellFormat.mIsBold, iCellFormat.mIsItalic);

    if (iCellFormat.mIsUnderline) {
      paintFlags |= Paint.UNDERLINE_TEXT_FLAG;
    }
    textView.setPaintFlags(paintFlags);
  }

  public static CharSequence setTextStyleItalic(CharSequence iString) {
    // The span covers the whole sequence, from 0 to its length; an empty sequence gets an empty
    // span.
    StyleSpan ssp = new StyleSpan(android.graphics.Typeface.ITALIC);
    SpannableString spanStr = new SpannableString(iString);
    spanStr.setSpan(ssp, 0, iString.length(), 0);
    return spanStr;
  }

  public static boolean colorIsBright(int iColor) {
    int lRed = Color.red(iColor);
    int lGreen = Color.green(iColor);
    int lBlue = Color.blue(iColor);
    // Weighted luma on 0-255 channels with integer division; pure red gives 76245 / 1000 = 76
    // (dark), while yellow gives (76245 + 149685) / 1000 = 225 (bright).
    int lBrightness = (lRed * 299 + lGreen * 587 + lBlue * 114) / 1000;
    boolean lIsBright = false;
    // Only values above 150 count as bright, so 150 itself is dark.
    if (lBrightness > 150){
      lIsBright = true;
    }
    return lIsBright;
  }

  public static float getDefaultElevationInPixels(Context iContext) {
    // Zero before Lollipop or without a context; otherwise the elevation resource in pixels.
    if (Utils.hasLollipop() && iContext != null) {
      return iContext.getResources().getDimension(R.dimen.object_default_elevation_material);
    } else {
      return 0;
    }
  }

  public static float getDefaultZForPressAnimation(Context iContext) {
    // Zero before Lollipop or without a context, which makes the press animation move nothing.
    if (Utils.hasLollipop() && iContext != null) {
      return iContext.getResources().getDimension(R.dimen.object_pressed_z_material);
    } else {
      return 0;
    }
  }

  public static Locale getCurrentLocale(){
    Locale currentLocale;

    // Without an application instance the JVM default locale is used and no override is checked.
    if (MstrApplication.getInstance() == null){
      currentLocale = Locale.getDefault();
    } else {
      currentLocale = MstrApplication.getInstance().getResources().getConfiguration().locale;

      // When the boolean resource enables it, the locale used for data formatting can be swapped
      // for a configured target locale.
      boolean overrideLocaleForDataFormat = MstrApplication.getInstance().getResources().getBoolean(R.bool.override_locale_for_data_format);

      if (overrideLocaleForDataFormat){
        try
        {
          String sourceLocale = MstrApplication.getInstance().getResources().getString(R.string.source_format_locale);
          String targetLocale = MstrApplication.getInstance().getResources().getString(R.string.target_format_locale);

          Locale targetLocaleObj = null;

          if (targetLocale != null){
            // Parses "language_COUNTRY" at the first underscore, for example "de_DE" into language
            // "de" and country "DE"; a value without an underscore disables the override.
            int index = targetLocale.indexOf('_');
            if (index >= 0){
              targetLocaleObj = new Locale(targetLocale.substring(0, index), targetLocale.substring(index + 1));
            }
          }

          Locale sourceLocaleObj = null;

          if (targetLocaleObj != null){
            // An empty source means every current locale is replaced by the target.
            if (sourceLocale == null || sourceLocale.isEmpty()){
              currentLocale = targetLocaleObj;
            } else {

              int index = sourceLocale.indexOf('_');
              if (index >= 0){
                sourceLocaleObj = new Locale(sourceLocale.substring(0, index), sourceLocale.substring(index + 1));
              }

              if (sourceLocaleObj != null){
                // Otherwise the target replaces the current locale only when it equals the source
                // locale exactly, as Locale.equals compares all fields.
                if (sourceLocaleObj.equals(currentLocale)){
                  currentLocale = targetLocaleObj;
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          // Any failure while reading or parsing the resources is printed and the configuration
          // locale read above is kept.
          e.printStackTrace();
        }
      }
    }

    return currentLocale;
  }
}
