/*
 * Each menu item either switches the fragment to another mode or acts at once. Touches are routed
 * by hit-testing in the fragment's view coordinates. A touched element is handed to the shared
 * edit mode before the switch, so the edit mode knows its target when it is entered. Clearing
 * annotations goes through a confirmation dialog.
 */
package com.ralrerix.android.ui.annotation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.ralrerix.android.utils.BitmapUtils;
import com.ralrerix.android.utils.FileSharingManager;
import com.ralrerix.android.websdk.R;

/**
 * The resting mode: the document title with add comment, add drawing, share and clear in the
 * menu. A touch on a comment or a line selects it in the edit mode; any other touch scrolls.
 * Back leaves the screen, asking first when annotations would be lost.
 */
public class InitialMode extends OperationMode {

    public InitialMode(AnnotationFragment fragment) {
        super(fragment);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // Cleared first because the same menu object may still hold the previous mode's items.
        activity.inflate(R.menu.annotation_initial_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add_comment) {
            fragment.setMode(fragment.getAddCommentMode());
        } else if (id == R.id.add_drawing) {
            fragment.setMode(fragment.getAddDrawingMode());
        } else if (id == R.id.share) {
            // The image with its comments and lines, shared under the document's title.
            FileSharingManager.share(activity.getDocumentTitle(),
                    BitmapUtils.getViewBitmap(fragment.getLayout().findViewById(R.id.relative_layout)), activity);
        } else if (id == R.id.delete) {
            // Only the positive button clears; Cancel just closes the dialog.
            new AlertDialog.Builder(activity).setMessage(R.string.CLEAR_ANNOTATIONS_CONFIRM_MESSAGE)
                    .setPositiveButton(R.string.CLEAR, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.clearAnnotations();
                        }
                    }).setNegativeButton(R.string.CANCEL, null).show();
        } else {
            // Unhandled items are reported as not consumed.
            return false;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        PointF point = getPointInView(new PointF(ev.getX(), ev.getY()));
        AnnotationElement target = fragment.getTouchTarget(point);
        if (target == null) {
            // Not intercepting leaves the gesture to the views below.
            return false;
        }
        EditOperationMode editMode = fragment.getEditMode();
        // The edit mode takes its title and menu from its target, so the target is set before the
        // mode changes.
        editMode.select(target);
        fragment.setMode(editMode);
        // The element's answer decides whether this gesture is taken over and handled by the
        // now-current edit mode.
        return target.processDownEvent(point);
    }

    @Override
    public void onBackPressed() {
        if (!fragment.hasAnnotations()) {
            // With nothing to lose, the screen closes without a dialog.
            activity.finish();
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.EXIT_ANNOTATION_MODE)
                .setMessage(R.string.EXIT_ANNOTATION_MODE_MSG)
                .setPositiveButton(R.string.DISCARD, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing the activity discards the annotations.
                        activity.finish();
                    }
                }).setNegativeButton(R.string.CANCEL, null).show();
    }
}
