/*
 * Picks linkbar colours for a StateButtonSelector: text colours for selected and unselected items
 * and the selected item's background, chosen from whether the selector has a fill colour and a
 * selection colour.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.ralrerix.android.ui.controller.SelectorViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

public class LinkbarSelectorViewer extends StateButtonSelector {

	public LinkbarSelectorViewer(Context context, SelectorViewerController controller) {
		super(context, controller);
	}

	/**
	 * Returns {selected, unselected}. With neither fill nor selection colour, unselected text is
	 * the text colour ANDed with the RGB mask resource and ORed with the linkbar font mask. A
	 * default selection colour, or a fill with no selection colour, gives white selected text; a
	 * custom selection colour picks light-background or dark-background text by its brightness.
	 */
	@Override
	protected int[] getTextSelectedColorAndUnselectedColor() {
		int[] colors = new int[2];
		int selectedColor =  getTextColor();
		int unselectedColor = selectedColor;
		if(!hasFillColor() && !hasSelectionColor()){
			unselectedColor = (getResources().getColor(R.color.rgb_color_mask) & selectedColor) | getResources().getColor(R.color.linkbar_selector_font_color_mask);
		}
		if(hasFillColor() | hasSelectionColor()){
			if(hasSelectionColor()){
				if(selectionColor == DEFAULT_SELECTION_COLOR){
					selectedColor = getResources().getColor(R.color.selector_white_color);
				}else{
					if(FormatUtils.colorIsBright(selectionColor)){
						selectedColor = getResources().getColor(R.color.linkbar_selector_font_color_when_background_is_light);
					}else{
						selectedColor = getResources().getColor(R.color.linkbar_selector_font_color_when_background_is_dark);
					}
				}
			}else if(hasFillColor()){
				selectedColor = getResources().getColor(R.color.selector_white_color);
			}
		}
		colors[0] = selectedColor;
		colors[1] = unselectedColor;
		return colors;
	}
	
	/**
	 * Uses the selection colour if one is set; otherwise it uses the fixed 0x4C000000 over a fill,
	 * or 0 (transparent) with no fill.
	 */
	@Override
	protected int getBackgroundSelectedColor() {
		int selectedColor = selectionColor;
		if (!hasSelectionColor()) {
			if (hasFillColor()) {
				selectedColor = 0x4C000000;
			} else {
				selectedColor = 0;
			}
		}
		return selectedColor;
	}

	/**
	 * With a fill, the selected colour is layered over the fill colour, so a translucent selection
	 * tints the fill instead of replacing it.
	 */
	@Override
	protected Drawable getSelectedBackground() {
		Drawable background;
		int selectedColor = getBackgroundSelectedColor();
		if(hasFillColor()){
			int fillColor = FormatUtils.getColorProperty(context, selectorDef.getFormat(), "FillColor");
			background = new LayerDrawable(new Drawable[] { new ColorDrawable(fillColor) , new ColorDrawable(selectedColor)} );
		}else{
			background = new ColorDrawable(selectedColor);
		}
			return background;
		}

	@Override
	protected int getUnSelectedColorForBlankFill() {
		return 0;
	}

}
