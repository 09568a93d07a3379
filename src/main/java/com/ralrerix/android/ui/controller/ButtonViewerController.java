/*
 * Builds and manages a document button view that can show text, an image, or both, with a normal
 * look and a pressed/selected look. createViewer builds the view and fills it, and
 * resetViewerLayout places the text and image children for the node's display style. Images come
 * either from the SDK bundle or from asynchronous requests; both paths end in onBitmapReady, which
 * records the bitmaps on the UI thread. setImageDrawables then scales them into a state list
 * drawable on a worker thread. Clicks either open a link menu or follow the single link, and the
 * button can stay selected until a dismissal broadcast arrives.
 */
package com.ralrerix.android.ui.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.model.RWValueObjectDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWValueObject;
import com.ralrerix.android.ui.URLHelper;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.view.ButtonViewer;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.FormatUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * The ButtonViewerController class controls the visual of a button in a document
 * 
 */
public class ButtonViewerController extends DocumentObjectViewerController implements DataService.DataServiceCallback,
        View.OnClickListener {
    /**
     * viewer
     */
    private ButtonViewer viewer;

    /**
     * Bitmap for the unpressed, unselected state. When the normal and highlight URLs are equal,
     * highlightBitmap holds this same object.
     */
    private Bitmap defaultBitmap;

    private Bitmap highlightBitmap;

    /**
     * Gates the fade-in in onBitmapReady; createViewer resets it to false.
     */
    private boolean isHighlighted;

    /**
     * Marks a bitmap taken from the SDK bundle rather than decoded here, so destroyController
     * drops it without recycling it.
     */
    private boolean isDefaultFromSDK = false;

    private boolean isHighlightFromSDK = false;

    /**
     * Set for display style 6, both here and in setViewerProperties. It switches scaling to fill
     * the full image area (FIT_XY, stretch to layout size) instead of centering.
     */
    private boolean isCustomStyle = false;
    private Activity activity;

    /**
     * Registered in onClick only when the highlight must persist. It unregisters itself when it
     * receives the broadcast.
     */
    private ButtonBroadcastReceiver receiver = new ButtonBroadcastReceiver();

    /**
     * Counts setImageDrawables calls. A background build only applies its drawable if its number
     * is still the latest, so a slow, stale build cannot overwrite a newer one.
     */
    private final AtomicInteger drawableGeneration = new AtomicInteger();

    /**
     * Constructor
     * 
     * @param iModel
     *            the button node
     */
	ButtonViewerController(
			Commander commander,
			RWNode iModel, 
			IViewerController parentController) {
		// The display style is read once here so isCustomStyle is already known before
		// createViewer and the image callbacks run.
		super(commander, iModel, parentController);
        RWValueObjectDef objectDef = (RWValueObjectDef) this.model.getNodeDef();
        isCustomStyle = objectDef.getDisplayStyle() == 6;
    }

    /**
     * The method to create button viewer
     * 
     * @return viewer
     */
	@Override
	public IViewer createViewer() {
		// Cached because the image callbacks, the receiver and setImageDrawables all post to this
		// activity's UI thread.
		activity = (Activity)this.commander.getDocumentViewerActivity();            
		isHighlighted = false;

        RWNodeFormat format = getFormat(); 
        
		viewer = new ButtonViewer(activity); 
        // The background is handed to applyPadding before it is set, so the padding can take the
        // drawable into account. getRealWidth and getRealHeight later subtract this padding.
        Drawable backgroundDrawable = FormatUtils.getButtonWidgetBackground(format, activity, (RWValueObjectDef) model.getNodeDef(), isCustomStyle);
        FormatUtils.applyPadding(activity, viewer, format, backgroundDrawable);
        viewer.setBackground(backgroundDrawable);
		viewer.setOnClickListener(this);        
		
		IViewer thisViewer;
        // When a viz container is needed, the button becomes its child and the container is what
        // callers receive as the viewer.
        if (this.needVizContainer()) {
            vizContainer = createVizContainer();
            vizContainer.addViewer(viewer);
            thisViewer = (IViewer) vizContainer;
        } else
            thisViewer = (IViewer) viewer;

		// Layout runs before setViewerProperties adds the children. The children's layout params
		// are set on them either way, and the first setImageDrawables call finds no bitmaps yet.
		this.resetViewerLayout();
        this.setViewerProperties();
        
        // Applied after setViewerProperties has run applyTextFormat, so this pressed/selected
        // color list is the final text color.
        viewer.textView.setTextColor(getTextColors());
        initializePopupMenu();

		return thisViewer;
	}

    /**
     * Builds a two-color list. Pressed and selected use the definition's font highlight color,
     * converted from BGR to RGB. Every other state uses the format's "color" property, or black
     * when it is absent. ColorStateList takes the first matching state set, so the empty default
     * set must stay last.
     */
    private ColorStateList getTextColors() {
        RWValueObjectDef objectDef = (RWValueObjectDef) this.model.getNodeDef();
        int description = objectDef.getFontHighlightColor();
        int highLightedColor = FormatUtils.getColorAfterBGRToRGB(description);
        
        RWNodeFormat nodeFormat = this.getFormat();
        int normalColor = Color.BLACK;
        if(nodeFormat.hasProperty("color"))
        {
            normalColor = FormatUtils.getColorProperty(this.parentController.getContext(), nodeFormat, "color");
        }
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { } // default
       };
       int[] colors = new int[] {
           highLightedColor,  
           highLightedColor,  
           normalColor    
       };
       return new ColorStateList(states, colors);
    }

    /**
     * Bitmap scaling is kept off the main thread: a worker thread is started when called from it,
     * otherwise the work runs inline. The finished drawable is set on the UI thread, and only if
     * no newer call has started since.
     */
    private void setImageDrawables() {
        // Taken on the calling thread before any work starts, so the order of calls, not the order
        // in which they finish, decides which result wins.
        final int generation = drawableGeneration.incrementAndGet();
        Runnable backgroundRunnable = new Runnable() {
            
            @Override
            public void run() {
                // Each state is added only when its bitmap exists. If only the default bitmap is
                // loaded, pressed or selected states match no entry.
                final StateListDrawable drawable = new StateListDrawable();
                
                if (defaultBitmap != null) {
                    Bitmap scaledBitmap = scaleBitmap(defaultBitmap);
                    BitmapDrawable scaledDrawableDef = new BitmapDrawable(activity.getResources(), scaledBitmap);
                    scaledDrawableDef.setGravity(Gravity.CENTER);
                    // The default entry requires both not-pressed and not-selected. Because of
                    // this, it does not shadow the highlight entries added after it.
                    drawable.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_selected}, scaledDrawableDef);
                }
                
                if (highlightBitmap != null) {
                    Bitmap scaledBitmap = scaleBitmap(highlightBitmap);
                    BitmapDrawable scaledDrawableHigh = new BitmapDrawable(activity.getResources(), scaledBitmap);
                    scaledDrawableHigh.setGravity(Gravity.CENTER);
                    drawable.addState(new int[]{android.R.attr.state_pressed}, scaledDrawableHigh);
                    drawable.addState(new int[]{android.R.attr.state_selected}, scaledDrawableHigh);
                }
                
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == drawableGeneration.get()) {
                            viewer.imageView.setImageDrawable(drawable);
                        }
                    }
                }); 
            }
        };
        // From the main thread the scaling moves to a new thread. From any other thread it runs
        // inline, and only the final setImageDrawable is posted back.
        if (Utils.isMainThread()) {
            new Thread(backgroundRunnable).start();
        } else {
            backgroundRunnable.run();
        }            
    }

    /**
     * Reset viewer layout including setting correct layout parameters and
     * do the real work
     */
    @Override
    public void resetViewerLayout() {
        if (viewer == null)
            return;

        // Inside a viz container the button sits at 0,0 of the container, so its own top and left
        // margins are zero.
        boolean hasVizContainer = this.needVizContainer() && vizContainer != null;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.generateLayoutParamsforVizChild();
        lp.width = getWidthAccordingToRatio();
        lp.height = getHeightAccordingToRatio();
        lp.topMargin = hasVizContainer ? 0 : getTopAccordingToRatio();
        lp.leftMargin = hasVizContainer ? 0 : getLeftAccordingToRatio();
        viewer.setLayoutParams(lp);

        RWValueObjectDef valueObjectDef = (RWValueObjectDef) this.model.getNodeDef();
        // Each style places its children with a 3-unit inset on each side, which is why 6 is
        // subtracted from the padded size. getLayoutParams scales every value by the parent's
        // ratio.
        switch (valueObjectDef.getDisplayStyle()) {
        case 1:
            RelativeLayout.LayoutParams textlp = getLayoutParams(3.0f,
                    3.0f, verifyNonNegative(getRealWidth()
                            - 6), verifyNonNegative(getRealHeight() - 6));
            viewer.textView.setLayoutParams(textlp);
            break;
        case 2:
            RelativeLayout.LayoutParams imagelp = getLayoutParams(
                    3.0f, 3.0f,
                    verifyNonNegative(getRealWidth() - 6),
                    verifyNonNegative(getRealHeight() - 6));
            viewer.imageView.setLayoutParams(imagelp);            
            break;
        // Square image on the left, text to its right after a 10-unit gap. For a 100x40 button
        // with no padding: length is min(34, 94) = 34, textWidth = 100-16-34 = 50, textLeftMargin
        // = 47, imageTopMargin = 3.
        case 3:
            {
                float length;
                if (getRealHeight() - 6 < getRealWidth() - 6)
                    length = getRealHeight() - 6;
                else
                    length = getRealWidth() - 6;
                length = verifyNonNegative(length);
                
                float textTopMargin = 3.0f;
                float textWidth = verifyNonNegative(getRealWidth() - 16 - length);
                float textHeight = verifyNonNegative(getRealHeight() - 6);
                float textLeftMargin = 13.0f + length;
                // Keeps at least 5 units for text by shrinking the image. For 40x40: textWidth
                // would be -10, so it is clamped to 0, then length becomes 19 and textWidth 5.
                // textLeftMargin becomes 32 and imageTopMargin becomes 10.5, which fills
                // 3+19+10+5+3 = 40.
                if (textWidth < 5.0f) {
                    length = verifyNonNegative(getRealWidth() - 21);
                    textWidth = 5.0f;
                    textLeftMargin = 13.0f + length;
                }
                
                float imageTopMargin = (getRealHeight() - length) / 2;
                float imageLeftMargin = 3.0f;
                
                RelativeLayout.LayoutParams imageViewlp = getLayoutParams(imageLeftMargin,
                        imageTopMargin, length, length);
                
                RelativeLayout.LayoutParams textViewlp = getLayoutParams(textLeftMargin,
                        textTopMargin, textWidth, textHeight);
                
                viewer.imageView.setLayoutParams(imageViewlp);
                viewer.textView.setLayoutParams(textViewlp);
                break;
            }
        // Mirror of the previous case: text on the left and the square image against the right
        // inset. For 100x40: imageWidth is 34, textWidth is 50 and imageLeftMargin is 100-3-34 =
        // 63.
        case 4:
            {
                float imageWidth = verifyNonNegative(getRealHeight() - 6 < getRealWidth() - 6
                        ? getRealHeight() - 6 : getRealWidth() - 6);            
                float imageHeight = imageWidth;
                float textLeftMargin = 3.0f;
                float textWidth = verifyNonNegative(getRealWidth() - 16 - imageWidth);
                float textHeight = verifyNonNegative(getRealHeight() - 6);
                
                float imageLeftMargin = getRealWidth() - 3 - imageWidth;
                float imageTopMargin = (getRealHeight() - imageHeight) / 2;
                // Same 5-unit text minimum as the previous case. The image shrinks to width-21 and
                // is re-anchored to the right inset and centered vertically.
                if (textWidth < 5.0f) {
                    imageWidth = verifyNonNegative(getRealWidth() - 21);
                    imageHeight = imageWidth;
                    textWidth = 5.0f;
                    
                    imageLeftMargin = getRealWidth() - 3 - imageWidth;
                    imageTopMargin = (getRealHeight() - imageHeight) / 2;
                }
                
                RelativeLayout.LayoutParams imageViewlp = getLayoutParams(imageLeftMargin,
                        imageTopMargin, imageWidth, imageHeight);
                
                RelativeLayout.LayoutParams textViewlp = getLayoutParams(textLeftMargin,
                        3.0f, textWidth, textHeight);
                viewer.imageView.setLayoutParams(imageViewlp);
                viewer.textView.setLayoutParams(textViewlp);
            }
            break;
        // Image on top taking 60% of the height, text below after a 4-unit gap. For height 100:
        // imageHeight is 60, textHeight is 30 and textTopMargin is 67.
        case 5:
        {                
            float imageWidth = verifyNonNegative(getRealWidth() - 6);
            float imageHeight = getRealHeight() * 0.6f;
            float textLeftMargin = 3.0f;
            float textWidth = verifyNonNegative(getRealWidth() - 6);
            float textHeight  = verifyNonNegative(getRealHeight() - 10 - imageHeight);
            float textTopMargin = 7.0f + imageHeight;
            
            float imageLeftMargin = 3.0f;
            float imageTopMargin = 3.0f;
            // Small buttons keep 5 units of text height. For height 20: textHeight would be -2, so
            // it becomes 5, imageHeight becomes 5 and textTopMargin becomes 12, giving 3+5+4+5+3 =
            // 20.
            if (textHeight < 5.0f) {
                textWidth = verifyNonNegative(getRealWidth() - 6);
                textHeight  = 5.0f;
                imageHeight = verifyNonNegative(getRealHeight() - 15); 
                textTopMargin = 7.0f + imageHeight;    
            }
            
            RelativeLayout.LayoutParams imageViewlp = getLayoutParams(imageLeftMargin,
                    imageTopMargin, imageWidth, imageHeight);
            
            RelativeLayout.LayoutParams textViewlp = getLayoutParams(textLeftMargin,
                    textTopMargin, textWidth, textHeight);  
            viewer.imageView.setLayoutParams(imageViewlp);
            viewer.textView.setLayoutParams(textViewlp);
            break;
        }
        case 6:
            // The image fills the whole padded area with no inset.
            RelativeLayout.LayoutParams imagelp2 = getLayoutParams(0, 0, getRealWidth(), getRealHeight());
            viewer.imageView.setLayoutParams(imagelp2);
            break;
        }

        // Drawables are rebuilt after every relayout, because scaleBitmap sizes the bitmaps from
        // the new layout params and needed size.
        if (viewer.imageView != null) {
            setImageDrawables();
        }

        super.resetViewerLayout();
    }

    /**
     * Removes the underline even if applyTextFormat turned it on. The XOR clears the bit only
     * because the check above has confirmed it is set.
     */
    private void ignoreUnderlineInButton() {
        TextView textview = viewer == null ? null : viewer.textView;
        if (textview != null) {
            int flag = textview.getPaintFlags();
            if ((flag & Paint.UNDERLINE_TEXT_FLAG) != 0) {
                textview.setPaintFlags(flag ^ Paint.UNDERLINE_TEXT_FLAG);
            }
        }
    }

    /**
     * Set all the properties to the viewer
     */
    private void setViewerProperties() {
        RWValueObjectDef valueObjectDef = (RWValueObjectDef) this.model.getNodeDef();
        RWValueObject value = (RWValueObject) this.model;
        RWNodeFormat nodeFormat = this.getFormat();

        // Adds the children that resetViewerLayout positions for the same style. A style outside 1
        // to 6 adds neither child.
        switch (valueObjectDef.getDisplayStyle()) {
        case 1:
            viewer.textView.setText(value.getValue());
            FormatUtils.applyTextFormat(this.parentController,nodeFormat, viewer.textView);
            viewer.textView.setGravity(Gravity.CENTER); 
            viewer.addView(viewer.textView);
            break;
        case 2:
            formatButtonImages();
            viewer.addView(viewer.imageView);
            break;
        case 3:
            viewer.textView.setText(value.getValue());
            FormatUtils.applyTextFormat(this.parentController,nodeFormat, viewer.textView);
            viewer.textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            formatButtonImages();
            viewer.addView(viewer.textView);
            viewer.addView(viewer.imageView);
            break;
        case 4:            
            viewer.textView.setText(value.getValue());
            FormatUtils.applyTextFormat(this.parentController, nodeFormat, viewer.textView);
            viewer.textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            formatButtonImages();
            viewer.addView(viewer.textView);
            viewer.addView(viewer.imageView);
            break;
        case 5:
            viewer.textView.setText(value.getValue());
            FormatUtils.applyTextFormat(this.parentController, nodeFormat, viewer.textView);
            viewer.textView.setGravity(Gravity.CENTER);
            formatButtonImages();
            viewer.addView(viewer.textView);
            viewer.addView(viewer.imageView);
            break;
        case 6:
            formatButtonImages();
            viewer.addView(viewer.imageView);
            isCustomStyle = true;
            break;
        }
        
        ignoreUnderlineInButton();
    }

    /**
     * The inner width the children share, in unscaled units: the rounded controller width minus
     * the viewer's horizontal padding.
     */
    private int getRealWidth() {
        return Math.round(getWidth()) - viewer.getPaddingLeft() - viewer.getPaddingRight();
    }

    private int getRealHeight() {
        return Math.round(getHeight()) - viewer.getPaddingTop() - viewer.getPaddingBottom();
    }

    /**
     * Format and add all the images to the imageView
     */
    private void formatButtonImages() {
        RWValueObjectDef valueObjectDef = (RWValueObjectDef) this.model.getNodeDef();
        formatImage(valueObjectDef.getNormalURL());
        if (!valueObjectDef.getNormalURL().equals(valueObjectDef.getHighlightURL())) {
            formatImage(valueObjectDef.getHighlightURL());
        }
    }

    /**
     * Loads the image from the SDK bundle, or requests it when it is not bundled
     * 
     * @param urlStr
     *            the image url
     */
    private void formatImage(String urlStr) {
        // A bundled image is handed over directly, flagged as SDK-owned. Otherwise one of two
        // request paths starts, and both report back through onServiceSuccess or onServiceFailure.
        Drawable resourceImage = FileUtils.getSDKBundleImage(urlStr);
        if (resourceImage != null) {
            onBitmapReady(urlStr, ((BitmapDrawable) resourceImage).getBitmap(), true);
        } else {

            if (RequestServiceManager.ENABLE) {
                ImageRequest request = new ImageRequest(urlStr, null);
                RequestServiceManager.getInstance().startRequest(request, this);
            } else {
                ImageService nmService = new ImageService(urlStr, this);
                nmService.start();
            }
        }
    }

    /**
     * Clamps negative sizes to 0, so narrow buttons produce empty children rather than negative
     * dimensions.
     */
    private float verifyNonNegative(float f) {
        return f > 0 ? f : 0;
    }

    private RelativeLayout.LayoutParams getLayoutParams(float left, float top, float width, float height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getParamAccordingToRatio(width),
                getParamAccordingToRatio(height));
        lp.topMargin = getParamAccordingToRatio(top);
        lp.leftMargin = getParamAccordingToRatio(left);
        return lp;
    }

    /**
     * Scales non-negative lengths by the parent's scale ratio and rounds them. Negative values are
     * only rounded. With a ratio of 1.5, a margin of 47 becomes 71.
     */
    private int getParamAccordingToRatio(float length) {
        return Math.round(length >= 0 ? length * parentController.getScaleRatio() : length);
    }

    @Override
    public void onDeviceDidRotate() {
        // Relayout after the base class updates for the new orientation, so the children are
        // resized and the bitmaps are rescaled.
        super.onDeviceDidRotate();
        this.resetViewerLayout();
    }

    @Override
    public void destroyController() {
        // When both URLs are equal the two fields share one bitmap. The isRecycled checks keep it
        // from being recycled twice.
        if (defaultBitmap != null) {
            if (!defaultBitmap.isRecycled()) {
                if (!isDefaultFromSDK) {
                    defaultBitmap.recycle();
                }
            }

            defaultBitmap = null;
        }

        if (highlightBitmap != null) {
            if (!highlightBitmap.isRecycled()) {
                if (!isHighlightFromSDK) {
                    highlightBitmap.recycle();
                }
            }

            highlightBitmap = null;
        }
    }

    @Override
    public void onServiceSuccess(DataRequest request, byte[] result) {
        // Decodes at the size the image view needs, to limit memory. A failed decode is routed to
        // onServiceFailure with no message.
        Point needPoint = this.getNeededImageSize();
        Bitmap bitmap = ImageService.decodeBitmap(result, needPoint.x, needPoint.y);

        if (bitmap == null)
            onServiceFailure(request, null);
        else
            onBitmapReady(request.getUrl(), bitmap, false);
    }

    private void onBitmapReady(final String imageUrl, final Bitmap bm, final boolean isBitmapFromSDK) {
        // Callbacks may arrive off the UI thread, so the view updates and the field writes all
        // happen in the posted runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RWValueObjectDef valueObjectDef = (RWValueObjectDef) model.getNodeDef();
                // density-suffixed image names also match the @2x normal image
                if (imageUrl.equals(valueObjectDef.getNormalURL())
                        || valueObjectDef.getNormalURL().equals(
                                imageUrl.replaceAll("_[m,h,x]{1,4}dpi", "@2x"))) {
                    // A new normal image hides the view, cancels any pending fade, and queues a
                    // fresh 300 ms alpha fade-in.
                    if (ButtonViewerController.this.viewer != null && !isHighlighted) {
                        viewer.imageView.setVisibility(View.INVISIBLE);
                        viewer.imageView.clearAnimation();
                        // Removes the previously posted fade so two fades never run on the same
                        // image.
                        viewer.imageView.removeCallbacks(animationRunnable);
                        if (isCustomStyle) {
                            viewer.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            viewer.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }

                        animationRunnable = new Runnable() {
                            @Override
                            public void run() {
                                AnimatorSet set = new AnimatorSet();
                                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(
                                        viewer.imageView, "alpha", 0.0f, 1.0f);
                                set.setDuration(300L);
                                set.addListener(new Animator.AnimatorListener() {

                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        viewer.imageView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Both end and cancel restore full alpha and visibility,
                                        // so an interrupted fade never leaves the image hidden.
                                        viewer.imageView.clearAnimation();
                                        viewer.imageView.setAlpha(1.0f);
                                        viewer.imageView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        viewer.imageView.clearAnimation();
                                        viewer.imageView.setAlpha(1.0f);
                                        viewer.imageView.setVisibility(View.VISIBLE);
                                    }

                                });
                                set.play(alphaAnimation);
                                set.start();
                            }

                        };

                        viewer.imageView.post(animationRunnable);
                    }

                    defaultBitmap = bm;
                    isDefaultFromSDK = isBitmapFromSDK;
                    // With a shared URL only one response arrives, so the same bitmap and
                    // ownership flag also serve the highlight state.
                    if (valueObjectDef.getNormalURL().equals(valueObjectDef.getHighlightURL())) {
                        highlightBitmap = bm;
                        isHighlightFromSDK = isBitmapFromSDK;
                    }
                    setImageDrawables();

                } else if (imageUrl.equals(valueObjectDef.getHighlightURL())) {
                    highlightBitmap = bm;
                    isHighlightFromSDK = isBitmapFromSDK;
                    setImageDrawables();
                }
            }
        });
    }

    @Override
    public void onServiceFailure(DataRequest request, String errormessage) {
        RWValueObjectDef valueObjectDef = (RWValueObjectDef) this.model.getNodeDef();
        // Only a failed normal image flags the view as unavailable. A failed highlight leaves just
        // the default state. The invalidate runs on the UI thread to redraw the view.
        if (request.getUrl().equals(valueObjectDef.getNormalURL())) {
            viewer.imageView.urlUnavailable = true;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewer.imageView.invalidate();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // With more than one link the button stays selected while the menu is open.
        // viewerActionAfterMenuDismisal clears it.
        if (this.links != null && this.links.count() > 1) {
            viewer.setSelected(true);
            menu.show();
        } else {
            // A single link or none is handled by the base touch logic. The selection then
            // persists only when needToKeepHighlight holds, until the receiver gets the matching
            // broadcast.
            super.onTouch(viewer, null);
            if (needToKeepHighlight()) {
                viewer.setSelected(true);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.android.ui.controller.button.infowindowDismisal");
                activity.registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * True only on tablets. It checks, in order: a hyperlink URL of info-window type, then an info
     * window definition, then an edit-links URL of type 0 whose type is info window. The first
     * source present decides the result.
     */
    private boolean needToKeepHighlight() {
        boolean ret = false;
        if (MstrApplication.getInstance().isTablet()) {
            String url = super.getHyperlinkURL();
            if (url != null) {
                URLHelper helper = new URLHelper(url);
                if (helper.getType() == URLHelper.URLType.URLTypeInfoWindow) {
                    ret = true;
                }
            } else if (super.getInfoWindowDefinition() != null) {
                ret = true;
            } else if (getEditLinksURL() != null && getEditLinkType() == 0) {
                URLHelper helper = new URLHelper(getEditLinksURL());
                if (helper.getType() == URLHelper.URLType.URLTypeInfoWindow) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    @Override
    public IViewer getViewer() {
        // Callers get the container when one is needed. getContentViewer always returns the button
        // itself.
        return needVizContainer() ? vizContainer : viewer;
    }

    @Override
    public IViewer getContentViewer() {
        return viewer;
    }

    @Override
    protected void viewerActionAfterMenuDismisal() {
        viewer.setSelected(false);
    }

    public class ButtonBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the highlight kept by onClick and unregisters the receiver, so it handles one
            // broadcast per registration.
            viewer.setSelected(false);
            activity.unregisterReceiver(receiver);
        }

    }

    /**
     * The last fade-in posted to the image view, kept so the next normal bitmap can remove it
     * before it runs.
     */
    private Runnable animationRunnable;

    private Bitmap scaleBitmap(final Bitmap source) {
        Point size = this.getNeededImageSize();
        Bitmap bitmap = source;
        int iWidth = source.getWidth();
        int iHeight = source.getHeight();
        // Only upscales, and only when the source is smaller than the needed size in both
        // dimensions. Larger or equal bitmaps are returned unchanged.
        if ((size.x != iWidth || size.y != iHeight) && iWidth < size.x && iHeight < size.y) {
            ViewGroup.LayoutParams lp = viewer.imageView.getLayoutParams();
            // Custom style stretches to the needed size, but only when the layout params are
            // missing or both positive. Otherwise the source is kept.
            if (!isCustomStyle || lp == null || lp.width > 0 && lp.height > 0) {
                int width = size.x;
                int height = size.y;
                if (!isCustomStyle) {
                    width = FormatUtils.backendPixelsToPixelsScaledInt(iWidth, this.getParentController());
                    height = FormatUtils.backendPixelsToPixelsScaledInt(iHeight, this.getParentController());

                    // Non-custom style converts the source size to screen pixels. If that
                    // overshoots, it fits within the needed size while keeping the aspect ratio.
                    // Example: source 50x20, needed 80x40, converted 100x40: scale = min(1.6, 2) =
                    // 1.6, giving 80x32.
                    if (width > size.x || height > size.y) {
                        float scale = Math.min(size.x / (float) iWidth, size.y / (float) iHeight);
                        width = Math.round(iWidth * scale);
                        height = Math.round(iHeight * scale);
                    }
                }

                bitmap = Bitmap.createScaledBitmap(source, width, height, true);
            }
        }

        return bitmap;
    }

    /**
     * The size of needed image for counting a memory demand.
     * 
     * @return the needed image size in pixels
     */
    private Point getNeededImageSize() {
        // Defaults to the controller's ratio-adjusted size. Only custom style with positive layout
        // params uses the image view's own width and height.
        Point size = new Point(getWidthAccordingToRatio(), getHeightAccordingToRatio());
        ViewGroup.LayoutParams lp = viewer.imageView.getLayoutParams();
        if (lp != null) {
            int width = lp.width;
            int height = lp.height;

            if (isCustomStyle && (width <= 0 || height <= 0)) {
            } else if (isCustomStyle) {
                size.set(width, height);
            }
        }
        return size;
    }

}
