/*
 * The ViewPager asks for pages by position. instantiateItem inflates each page from PAGES, wires
 * its tap, adds it to the container and returns the page itself as the key. isViewFromObject
 * compares that key by identity and destroyItem removes it. The listeners act on the dialog and
 * pager given to the constructor.
 */
package com.ralrerix.android.ui.annotation;

import android.app.Dialog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ralrerix.android.websdk.R;

/**
 * The welcome pages shown in a dialog over the annotation screen. A tap on a page turns to the
 * next; the last page's button closes the dialog, and turns the pages off for next time when its
 * box is checked.
 */
public class WelcomePagerAdapter extends PagerAdapter {
    private static final int[] PAGES = { R.layout.annotation_welcome_page1, R.layout.annotation_welcome_page2,
            R.layout.annotation_welcome_page3 };

    private final AnnotationActivity activity;
    private final ViewPager pager;
    private final Dialog dialog;

    public WelcomePagerAdapter(AnnotationActivity activity, ViewPager pager, Dialog dialog) {
        this.activity = activity;
        this.pager = pager;
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = LayoutInflater.from(activity).inflate(PAGES[position], container, false);
        // Every page but the last turns to the next on a tap. For example, with three pages,
        // positions 0 and 1 turn to 1 and 2.
        if (position < PAGES.length - 1) {
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // True animates the scroll to the next page.
                    pager.setCurrentItem(position + 1, true);
                }
            });
        } else {
            final CheckBox checkBox = (CheckBox) page.findViewById(R.id.checkbox_show_welcome_page);
            page.findViewById(R.id.button_start_annotation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box is read when the button is clicked, not when the page was made.
                    if (checkBox.isChecked()) {
                        activity.disableWelcomePage();
                    }
                    dialog.dismiss();
                }
            });
        }
        // The page must be added to the container here; destroyItem later removes the same view.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
