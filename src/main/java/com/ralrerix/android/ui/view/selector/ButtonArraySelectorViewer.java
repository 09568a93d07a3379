/*
 * Button-bar selector that only chooses colours. Selected text and selected background depend on
 * whether the format's fill colour is bright, with resource defaults when no fill colour is set.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;

import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

public class ButtonArraySelectorViewer extends StateButtonSelector {

	public ButtonArraySelectorViewer(Context context, SelectorViewerController selectorViewerController) {
		super(context, selectorViewerController);
	}

	@Override
	protected int[] getTextSelectedColorAndUnselectedColor() {
		// Index 0 is the selected text colour and index 1 the unselected one.
		int[] colors = new int[2];
		int selectedColor = getTextColor();
		int defaultSelectedColor = 0;
		// Unselected text keeps the configured text colour.
		int defaultUnSelectedColor = selectedColor;
		//Without a fill color the selected text color is white.
		if (!hasFillColor()) {
			defaultSelectedColor = getResources().getColor(R.color.selector_white_color);
		} else {
			int fillColor = FormatUtils.getColorProperty(context, selectorDef.getFormat(), "FillColor");
    		// Bright fill gives white selected text and dark fill gives black, using the same
    		// brightness test as getBackgroundSelectedColor.
    		if (FormatUtils.colorIsBright(fillColor)) {
    			defaultSelectedColor = getResources().getColor(R.color.selector_white_color);
    		} else {
    			defaultSelectedColor = getResources().getColor(R.color.selector_black_color);
    		}
		}
		
		colors[0] = defaultSelectedColor;
		colors[1] = defaultUnSelectedColor;
		return colors;
	}

	@Override
	protected int getBackgroundSelectedColor() {
		// The default selected background applies when no fill colour is set; otherwise the colour
		// follows the fill's brightness.
		int selectedColor = getResources().getColor(R.color.button_bar_selector_default_selected_background_color);
		//Get the fill color when blank fill color is false.
		if (hasFillColor()) {
    		int fillColor = FormatUtils.getColorProperty(context, selectorDef.getFormat(), "FillColor");
    		if (FormatUtils.colorIsBright(fillColor)) {
    			selectedColor = getResources().getColor(R.color.buttonbar_selector_background_color_when_background_is_light);
    		} else {
    			selectedColor = getResources().getColor(R.color.buttonbar_selector_background_color_when_background_is_dark);
    		}
        }
		return selectedColor;
	}

	@Override
	protected int getUnSelectedColorForBlankFill() {
		// With a blank fill, unselected buttons always use this one resource colour.
		int color = getResources().getColor(R.color.button_bar_selector_default_unselected_background_color);
        return color;
	}
}
