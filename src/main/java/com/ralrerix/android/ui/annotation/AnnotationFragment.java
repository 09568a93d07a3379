/*
 * Hosts an annotation screen: it inflates a scrolling layout around a document image, builds four
 * operation modes, and forwards back presses and options-menu calls to whichever mode is current.
 * Comments are kept in a list in creation order, so the last entry counts as topmost both for
 * hit-testing and for choosing which drawing-group helper receives new strokes. A stroke is
 * startDraw, then any number of lineTo calls, then endDraw, all against the helper that startDraw
 * picked. Removing a comment merges its drawings into the helper of the comment below it, or into
 * the image's helper.
 */
package com.ralrerix.android.ui.annotation;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a document image with comments and drawings on top of it. Touch and
 * options-menu handling is delegated to the current operation mode.
 */

public class AnnotationFragment extends Fragment {
	private OperationMode mode;
	/**
	 * Order matters here: a higher index means a comment lies higher, and hit-tests scan from the
	 * end.
	 */
	private List<Comment> children = new ArrayList<Comment>();
	private AnnotationFragmentLayout scrollView;
	/**
	 * Starts as the image's helper, so lineTo and endDraw have a target until startDraw picks a
	 * new one.
	 */
	private DrawingGroupHelper topmostViewDrawingGroupHelper;

	private RelativeLayout relativeLayout;
	private HorizontalScrollView horizontalScrollView;
	private DocumentImageView imageView;
	private OperationMode addDrawingMode;
	private OperationMode initialMode;
	private OperationMode addCommentMode;
	private EditOperationMode editMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true); // to show actionbar
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// inflate layout
		scrollView = (AnnotationFragmentLayout) inflater.inflate(
				R.layout.annotation_fragment, container, false);
		scrollView.setBackgroundColor(getResources().getColor(
				R.color.lightGray));
		scrollView.setFragment(this); // used to intercept touch events and
										// onTouch event

		// find views
		horizontalScrollView = (HorizontalScrollView) scrollView
				.findViewById(R.id.horizonal_scroll_view);
		relativeLayout = (RelativeLayout) scrollView
				.findViewById(R.id.relative_layout);
		imageView = (DocumentImageView) scrollView.findViewById(R.id.doc_image);
		// The cast requires the hosting activity to be an AnnotationActivity; the image is decoded
		// from the path it returns.
		imageView.setImageDrawable(new BitmapDrawable(this.getResources(),
				BitmapFactory.decodeFile(((AnnotationActivity) getActivity())
						.getImageUri())));
		// Clears the no-draw flag so the view's own drawing pass is not skipped.
		imageView.setWillNotDraw(false);
		topmostViewDrawingGroupHelper = imageView.getDrawingGroupHelper();

		initialMode = new InitialMode(this);
		addDrawingMode = new AddDrawingMode(this);
		addCommentMode = new AddCommentMode(this);
		editMode = new EditOperationMode(this);
		// Modes are recreated on each view creation, and the initial mode's action bar is built
		// right away.
		setMode(initialMode);

		return scrollView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// mode stays null until onCreateView has run, so menu preparation, including the
		// superclass call, is skipped before then.
		if (mode != null) {
			super.onPrepareOptionsMenu(menu);
			mode.onPrepareOptionsMenu(menu);
		}
	}

	public void onBackPressed() {
		mode.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The current mode gets the first chance; the Fragment default runs only when the mode
		// returns false.
		return (mode.onOptionsItemSelected(item) ? true : super
				.onOptionsItemSelected(item));
	}

	/**
	 * Every mode switch rebuilds the action bar for the new mode.
	 */
	public void setMode(OperationMode mode) {
		this.mode = mode;
		mode.createActionbar();
	}

	public OperationMode getAddDrawingMode() {
		return addDrawingMode;
	}

	public OperationMode getInitialMode() {
		return initialMode;
	}

	public OperationMode getAddCommentMode() {
		return addCommentMode;
	}

	public EditOperationMode getEditMode() {
		return editMode;
	}

	public AnnotationFragmentLayout getLayout() {
		return scrollView;
	}

	public OperationMode getMode() {
		return mode;
	}

	/**
	 * Tests the topmost comment first: if comments A and then B both cover the point, B's element
	 * is returned; otherwise falls back to the image's drawings.
	 */
	public AnnotationElement getTouchTarget(PointF touchPoint) {
		AnnotationElement src = null;
		for (int i = children.size() - 1; i >= 0; i--) {
			if ((src = children.get(i).getTouchTarget(touchPoint)) != null) {
				return src;
			}
		}
		return imageView.getDrawingGroupHelper().getTouchTarget(touchPoint);
	}

	/**
	 * Strokes always go to the topmost comment's helper, or to the image's helper when there are
	 * no comments, wherever the touch lands.
	 */
	public void startDraw(PointF touchPoint) {
		Comment topmostComment = null;
		if (children.size() > 0) {
			topmostComment = children.get(children.size() - 1);
		}
		topmostViewDrawingGroupHelper = topmostComment != null ? topmostComment
				.getDrawingGroupHelper() : imageView.getDrawingGroupHelper();
		topmostViewDrawingGroupHelper.startDraw(touchPoint);
	}

	public void lineTo(PointF touchPoint) {
		topmostViewDrawingGroupHelper.lineTo(touchPoint);
	}

	public void endDraw() {
		topmostViewDrawingGroupHelper.endDraw();
	}

	/**
	 * Each comment is cleared and its view detached before the list is emptied, then the image's
	 * drawings and the default drawing color are reset.
	 */
	public void clearAnnotations() {
		for (Comment child : children) {
			child.clear();
			relativeLayout.removeView(child.getView());
		}
		children.clear();
		imageView.clearDrawingGroups();
		DrawingGroup.restoreDefaultColor();
	}

	public void removeComment(Comment comment) {
		int index = children.indexOf(comment);
		// The helper below is looked up before removal; an index of 0, or -1 when the comment is
		// absent, selects the image's helper.
		DrawingGroupHelper preViewHelper = index > 0 ? children.get(index - 1)
				.getDrawingGroupHelper() : imageView
				.getDrawingGroupHelper();
		children.remove(comment);
		relativeLayout.removeView(comment.getView());
		preViewHelper.union(comment.getDrawingGroupHelper()); // merge with
		// previous view's
		// drawing-group
	}

	public Comment addComment(PointF touchPoint) {
		// Appending makes the new comment topmost, so it becomes the next startDraw target.
		Comment comment = new Comment(this, relativeLayout, touchPoint);
		children.add(comment);
		return comment;
	}

	public boolean hasAnnotations() {
		return children.size() > 0 || imageView.hasDrawingGroups();
	}

	/**
	 * Converts a touch to content coordinates using the inner view's horizontal scroll and the
	 * outer view's vertical scroll, e.g. (10,20) with scrollX 100 and scrollY 50 gives (110,70).
	 */
	public PointF getPointInView(PointF touchPoint) {
		return new PointF(touchPoint.x + horizontalScrollView.getScrollX(),
				touchPoint.y + scrollView.getScrollY());
	}

	public boolean shouldAddComment(PointF touchPoint) {
		if (!(touchPoint.x <= imageView.getWidth() && touchPoint.y <= imageView
				.getHeight())) { // not inside the image, we should not add
									// comment
			return false;
		}

		Comment src = null;
		// Stops at the first comment that reports a hit; a comment is allowed only when no comment
		// does.
		for (int i = children.size() - 1; i >= 0; i--) {
			if ((src = children.get(i).getTouchComment(touchPoint)) != null) {
				break;
			}
		}
		return src == null;
	}
}
