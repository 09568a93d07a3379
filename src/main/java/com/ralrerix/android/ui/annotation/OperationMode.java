package com.ralrerix.android.ui.annotation;

import android.app.ActionBar;
import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * One state of the annotation screen. The fragment hands its touches, menu and back presses to
 * the current mode; by default a mode takes every touch and back returns to the initial mode.
 */
public abstract class OperationMode {
    protected AnnotationFragment fragment;
    protected AnnotationActivity activity;
    /** The activity's content frame, for views laid over the whole screen. */
    protected ViewGroup view;

    public OperationMode(AnnotationFragment fragment) {
        this.fragment = fragment;
        this.activity = (AnnotationActivity) fragment.getActivity();
        this.view = (ViewGroup) activity.findViewById(android.R.id.content);
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onBackPressed() {
        enterInitialMode();
    }

    public void enterInitialMode() {
        fragment.setMode(fragment.getInitialMode());
    }

    /**
     * Called for ACTION_DOWN only; the answer holds for the whole gesture.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * The activity's own action bar with the document title, and this mode's menu.
     */
    public void createActionbar() {
        ActionBar bar = activity.getActionBar();
        if (bar != null && activity.getActionBarCustomView() != null) {
            bar.setCustomView(activity.getActionBarCustomView());
        }
        activity.setActionBarTitle(activity.getDocumentTitle());
        activity.invalidateOptionsMenu();
    }

    public PointF getPointInView(PointF touchPoint) {
        return fragment.getPointInView(touchPoint);
    }
}
