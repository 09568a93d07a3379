/*
 * Shows the queued offline transactions held by the shared RWOfflineTransactionDef, either as a
 * fixed-size popover anchored top-right on tablets or as a full-screen page on phones. onCreate
 * builds the frame and adds the expandable list only when transactions exist. The list then calls
 * back through the delegate methods to edit one entry, delete a selection, or show an edit-mode
 * title bar with a selection count. Edit and delete go through RequestHelper with callbacks: a
 * successful edit returns its response as the activity result and closes, while a successful
 * delete removes the entries locally. Regaining connectivity submits the queue and refreshes the
 * list.
 */
package com.ralrerix.android.ui.view.transaction.offline;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.transaction.offline.RWOfflineTransactionDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.activity.MSTRNonStartupBaseActivity;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

public class TranspendingActivity extends MSTRNonStartupBaseActivity implements
		android.view.View.OnClickListener, TransPendingViewDelegate {
	/**
	 * Shared transaction store; every group/child position used below indexes into its current
	 * contents.
	 */
	private RWOfflineTransactionDef mDef = RWOfflineTransactionDef.getInstance();
	private RelativeLayout mBackground;
	/**
	 * Fixed id given to the list so the divider line can be ruled below it in the RelativeLayout.
	 */
	private static final int EXPANDABLE_VIEW_ID = 999;
	/**
	 * Filled from the "currentDocumentId" extra; stays empty when the intent carries no extras.
	 */
	private String currentDocumentId = "";
	/**
	 * Set from the "isURLApi" extra; when true the tablet window is centered and the slide
	 * animations are skipped.
	 */
	private boolean mIsOpenedByURLApi = false;
	/**
	 * Inflated and wired on the first entry into edit mode, then only re-added on later entries,
	 * so its click listeners are set once.
	 */
	private View mEditModeView;

	/**
	 * Created only when offline transactions exist.
	 */
	private TranspendingExpandableList mExpandableListView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout rl = new RelativeLayout(this);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		float offsetY = 0;
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			// Bundle.getInt yields 0 for a missing key, so the tablet popover then sits at the top
			// edge.
			offsetY = extra.getInt("offsetY");
			currentDocumentId = extra.getString("currentDocumentId");
			mIsOpenedByURLApi = extra.getBoolean("isURLApi");
		}

		Window window = getWindow();

		myApp = (MstrApplication) getApplication();
		if (myApp.isTablet()) {
			// For tablet: change the style

			setContentView(rl);
			// The slide-in plays only when the popover was opened from inside the app, not through
			// the URL API.
			if (!mIsOpenedByURLApi) {
				this.playAnimation(true, rl);
			}
			mBackground = new RelativeLayout(this);
			mBackground
					.setBackgroundResource(R.drawable.mstr_gb_and_iw_shadow);
			rl.addView(mBackground, new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// The attributes are a copy that takes effect only once written back with
			// setAttributes below.
			WindowManager.LayoutParams wlp = window.getAttributes();

			if (mIsOpenedByURLApi) {
				wlp.gravity = Gravity.CENTER;
			} else {
				wlp.gravity = Gravity.TOP | Gravity.RIGHT;
				wlp.y = (int) offsetY;
			}

			// make it size fixed
			wlp.width = (int) FormatUtils.dpsToPixels(500, this);
			wlp.height = (int) FormatUtils.dpsToPixels(400, this);

			// make it non modal
			wlp.flags &= ~(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			wlp.windowAnimations = R.style.transpendingAnimationStyle;
			window.setAttributes(wlp);

		} else {
			// For phone, using holo theme
			this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
			setContentView(rl);
		}

		LayoutInflater inflate = LayoutInflater.from(this);

		RelativeLayout ll = null;
		if (myApp.isTablet()) {
			ll = (RelativeLayout) inflate.inflate(
					R.layout.activity_transpending_view, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			// Margins equal the PopoverView shadow offsets, so the white content sits inside the
			// shadow drawn by mBackground rather than over it.
			int leftMargin = Math.round(FormatUtils.dpsToPixels(
					PopoverView.LEFT_SHADOW_OFFSET, this));
			int rightMargin = Math.round(FormatUtils.dpsToPixels(
					PopoverView.RIGHT_SHADOW_OFFSET, this));
			int topMargin = Math.round(FormatUtils.dpsToPixels(
					PopoverView.TOP_SHADOW_OFFSET, this));
			int bottomMargin = Math.round(FormatUtils.dpsToPixels(
					PopoverView.BOTTOM_SHADOW_OFFSET, this));

			lp.leftMargin = leftMargin;
			lp.rightMargin = rightMargin;
			lp.topMargin = topMargin;
			lp.bottomMargin = bottomMargin;

			ll.setLayoutParams(lp);
			rl.addView(ll);
		} else {
			// for phone layout
			ll = (RelativeLayout) inflate.inflate(
					R.layout.activity_transpending_view_phone, null);
			offlineIndicator = (TextView)ll.findViewById(R.id.offline_indicator);
			LayoutParams lp = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.MATCH_PARENT,
			    RelativeLayout.LayoutParams.MATCH_PARENT);
			ll.setLayoutParams(lp);
			rl.addView(ll);
			// The activity-level lookup finds the back button only because ll is already attached
			// to the content view.
			LinearLayout backutton = (LinearLayout) findViewById(R.id.trans_back);
		    backutton.setOnClickListener(this);
		}

		// Opaque white, covering the shadow background behind the content area.
		ll.setBackgroundColor(Color.argb(255, 255, 255, 255));

		// Runs last because it finds its container by id in the layout attached above.
		showTransExpandableList();

	}

	@Override
	public void onNetworkConnectivityChanged(boolean isConnected) {
		super.onNetworkConnectivityChanged(isConnected);

		// if it's online, try to submit the offline transactions.
		if (isConnected) {
			// Submission starts only on reconnect; the toast shows only on success, but the list
			// refreshes either way.
			mDef.submitOfflineTransactions(new RWOfflineTransactionDef.SubmitCallback() {

				@Override
				public void onSubmit(boolean isSuccess) {
					if (isSuccess) {
						Toast.makeText(myApp,
								R.string.PENDING_TRANSACTION_SUCCESS,
								Toast.LENGTH_SHORT).show();
					}
					updateDialog();
				}

			});
		}
	}

	public boolean isTablet() {
		return myApp.isTablet();
	}

	public String getCurrentDocumentId() {
		return currentDocumentId;
	}

	@Override
	public void finish() {
		// While edit mode is active, closing clears the selection and removes the edit title bar
		// instead of closing the screen.
		if (mExpandableListView != null && mExpandableListView.inEditMode()) {
			mExpandableListView.clearSelection();
			View view = this.findViewById(R.id.trans_title_layout);
			ViewGroup vg = (ViewGroup) findViewById(R.id.transpendingLayout);
			if (!myApp.isTablet()) {
				vg = (ViewGroup) findViewById(R.id.transpendingLayout_phone);
			}
			vg.removeView(view);
		} else {
			super.finish();

			// The slide-out animates the content view, and overridePendingTransition(0, 0)
			// suppresses the default window transition so only that slide is seen.
			if (myApp.isTablet() && !mIsOpenedByURLApi) {
				playAnimation(false, getContentView());

				overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * The content frame's first child is the root layout given to setContentView in onCreate.
	 */
	private View getContentView() {
		ViewGroup vg = (ViewGroup) this.findViewById(android.R.id.content);
		return vg.getChildAt(0);
	}

	public void updateDialog() {
		mExpandableListView.update();
	}

	@Override
	public void onClick(View v) {
		// Done and Delete both come from the edit title bar; each ends edit mode by removing that
		// bar from the device-specific container.
		if (v.getId() == R.id.trans_done) {
			mExpandableListView.clearSelection();
			View view = this.findViewById(R.id.trans_title_layout);
			ViewGroup vg = (ViewGroup) findViewById(R.id.transpendingLayout);
			if (!myApp.isTablet()) {
				vg = (ViewGroup) findViewById(R.id.transpendingLayout_phone);
			}
			vg.removeView(view);
		} else if (v.getId() == R.id.trans_delete) {
			// Delete hands the selection to the list, which is expected to report it back through
			// onDelete.
			mExpandableListView.deleteSelected();
			View view = this.findViewById(R.id.trans_title_layout);
			ViewGroup vg = (ViewGroup) findViewById(R.id.transpendingLayout);
			if (!myApp.isTablet()) {
				vg = (ViewGroup) findViewById(R.id.transpendingLayout_phone);
			}
			vg.removeView(view);
		} else if (v.getId() == R.id.trans_back) {
			finish();
		}
	}

	private void showTransExpandableList() {
		// With no offline transactions the list is never created, leaving only the header layout.
		if (mDef.hasOfflineTrans()) {
			mExpandableListView = new TranspendingExpandableList(this, this);
			View dividLine = new View(this);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 1);
			dividLine.setLayoutParams(rl);
			// A 1-pixel light grey line, ruled below the list through EXPANDABLE_VIEW_ID.
			dividLine.setBackgroundColor(Color.parseColor("#ffcacaca"));
			if (myApp.isTablet()) {
				ViewGroup vg = (ViewGroup) findViewById(R.id.transpendingLayout);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The list sits under the layout's own divider line; both branches differ only in
				// the container id.
				param.addRule(RelativeLayout.BELOW, R.id.trans_divid_line);
				mExpandableListView.setLayoutParams(param);
				vg.addView(mExpandableListView);
				mExpandableListView.setId(EXPANDABLE_VIEW_ID);
				rl.addRule(RelativeLayout.BELOW, EXPANDABLE_VIEW_ID);
				vg.addView(dividLine);
			} else {
				ViewGroup vg = (ViewGroup) findViewById(R.id.transpendingLayout_phone);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.BELOW, R.id.trans_divid_line);
				mExpandableListView.setLayoutParams(param);
				vg.addView(mExpandableListView);
				mExpandableListView.setId(EXPANDABLE_VIEW_ID);
				rl.addRule(RelativeLayout.BELOW, EXPANDABLE_VIEW_ID);
				vg.addView(dividLine);
			}
		}
	}

	private void playAnimation(boolean enter, View rl) {
		TranslateAnimation ta = null;
		// Offsets are fractions of the view's own height: entering slides from one full height
		// above (-1.0) down to 0, and exiting reverses it.
		if (enter) {
			ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		} else {
			ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
		}

		ta.setDuration(myApp.getResources().getInteger(
				android.R.integer.config_shortAnimTime));
		// Fill-after keeps the view at its final offset, so after the exit slide it stays out of
		// sight instead of snapping back.
		ta.setFillAfter(true);
		rl.startAnimation(ta);
	}

	@Override
	public void onEdit(int groupPosition, int childPosition) {

		if (mDef == null) {
			return;
		}

		// Project and document depend only on the group, while the pending flag and timestamp
		// identify the child entry.
		String projectID = mDef.getProjectID(groupPosition);
		String documentID = mDef.getDocumentID(groupPosition);
		final Boolean isPending = mDef.getIsPending(groupPosition,
				childPosition);
		final String timeStamp = mDef.getTimestamp(groupPosition,
				childPosition);

		try {
			// On success the response and the entry's timestamp go back to the caller as RESULT_OK
			// and the screen closes; on failure it stays open with no message.
			RequestHelper.editOfflineTransaction(myApp, projectID, documentID,
					isPending, timeStamp, 0, 0, new RequestTransport.Callback() {

						@Override
						public void returnResponse(String response,
								boolean bSuccess) {
							if (bSuccess) {
								Intent it = new Intent();
								it.putExtra("result", response);
								it.putExtra("offlineTransactionTimestamp",
										timeStamp);
								setResult(RESULT_OK, it);
								finish();
							}
						}

						@Override
						public void reportProgress(int progress) {

						}
					});
		} catch (MSTRException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDelete(final int[] groupPosition, final int[] childPosition) {
		// The arrays are parallel, entry i being (groupPosition[i], childPosition[i]); the first
		// entry seeds each string so no separator leads, which needs non-empty arrays.
		String projectIDs = mDef.getProjectID(groupPosition[0]);
		String documentIDs = mDef.getDocumentID(groupPosition[0]);
		String isPendings = "";
		String timestamps = mDef
				.getTimestamp(groupPosition[0], childPosition[0]);

		if (mDef.getIsPending(groupPosition[0], childPosition[0])) {
			isPendings = isPendings + "1";
		} else {
			isPendings = isPendings + "0";
		}

		// IDs and timestamps are joined with the unit separator; pending flags are one character each
		for (int i = 1; i < groupPosition.length; i++) {
			projectIDs = projectIDs + "\u001f" + mDef.getProjectID(groupPosition[i]);
			documentIDs = documentIDs + "\u001f"
					+ mDef.getDocumentID(groupPosition[i]);
			timestamps = timestamps + "\u001f"
					+ mDef.getTimestamp(groupPosition[i], childPosition[i]);

			if (mDef.getIsPending(groupPosition[i], childPosition[i])) {
				isPendings = isPendings + "1";
			} else {
				isPendings = isPendings + "0";
			}
		}

		try {
			RequestHelper.deleteOfflineTransaction(myApp, projectIDs,
					documentIDs, isPendings, timestamps, 0, 0, new RequestTransport.Callback() {

						@Override
						public void returnResponse(String response,
								boolean bSuccess) {
							if (bSuccess) {
								// Removing from the last selection backwards keeps earlier indices
								// valid when the selection is ordered ascending.
								for (int i = groupPosition.length - 1; i >= 0; i--) {
									mDef.deleteTransactions(groupPosition[i],
											childPosition[i]);
								}
							}

							// The list refreshes even when the server call fails, so it reflects
							// whatever mDef still holds.
							updateDialog();
						}

						@Override
						public void reportProgress(int progress) {

						}
					});
		} catch (MSTRException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCloseListView() {
		this.finish();

	}

	@Override
	protected boolean isActionBarSupported() {
		return false;
	}

	@Override
	public void enableEditMode(Boolean isEditMode) {
		// The queue title's current height is reused so the edit bar exactly covers that header
		// row.
		ViewGroup vg = (ViewGroup) this.findViewById(R.id.transpendingLayout);
		TextView tv = (TextView) findViewById(R.id.trans_queue);
		if (!myApp.isTablet()) {
			vg = (ViewGroup) this.findViewById(R.id.transpendingLayout_phone);
			tv = (TextView) findViewById(R.id.trans_queue_phone);
		}
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, tv.getHeight());

		LayoutInflater inflate = LayoutInflater.from(this);

		if (mEditModeView == null) {
			mEditModeView = inflate.inflate(R.layout.transpending_title, null);
			vg.addView(mEditModeView, rl);
			if (!myApp.isTablet()) {
				// On phones the done label is hidden, leaving the done button without its text.
				View done_only = this.findViewById(R.id.trans_done_textview);
				done_only.setVisibility(View.GONE);
			}
			LinearLayout okButton = (LinearLayout) this
					.findViewById(R.id.trans_done);
			okButton.setOnClickListener(this);
			RelativeLayout deletButton = (RelativeLayout) this
					.findViewById(R.id.trans_delete);
			deletButton.setOnClickListener(this);
		} else {
			vg.addView(mEditModeView);
		}

		TextView seletedView = (TextView) this
				.findViewById(R.id.trans_selectedTextView);
		// Shows the count of rows already selected when edit mode opens; updateEditMode keeps it
		// current with the localized label.
		final int count = mExpandableListView.seletedCount();
		seletedView.setText(count + " selected");

	}

	@Override
	public void updateEditMode() {
		TextView seletedView = (TextView) this
				.findViewById(R.id.trans_selectedTextView);
		// Called by the list on each selection change, so the count tracks the list's current
		// selection.
		String selectPrase = this.getString(R.string.SELECTED);
		final int count = mExpandableListView.seletedCount();
		seletedView.setText(count + " " + selectPrase);
	}

}
