/*
 * Lists request statuses from the RequestStatusMonitor singleton. A pull to refresh reloads the
 * list, a Clear All menu item empties both the monitor and the list, and tapping a failed entry
 * passes it to the host activity. The host must implement OnFailedRequestSelectedListener and be a
 * SettingActivity, because both casts depend on that.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralrerix.android.model.setting.RequestStatus;
import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.adapter.RequestStatusAdapter;
import com.ralrerix.android.utils.RequestStatusMonitor;
import com.ralrerix.android.websdk.R;

public class RequestStatusFragment extends ListFragment {

	private MenuItem clearMenuItem;
	private RequestStatusAdapter adapter;

	public interface OnFailedRequestSelectedListener {
		public void onFailedRequestSelected(RequestStatus requestStatus);
	}

	private OnFailedRequestSelectedListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call, onCreateOptionsMenu is never invoked and the Clear All item never
		// appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.log_list, container, false);

		initSwipeRefreshLayout((SwipeRefreshLayout) view.findViewById(R.id.list_view_container));
		// The empty view gets its own refresh layout so pulling still works when the list has no
		// items.
		initSwipeRefreshLayout((SwipeRefreshLayout) view.findViewById(android.R.id.empty));

		return view;
	}

	private void initSwipeRefreshLayout(final SwipeRefreshLayout swipeRefreshLayout) {
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Mock work
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
						adapter.clear();
						adapter.addAll(RequestStatusMonitor.getInstance().getRequests());
					}
				}, 1000);
			}
		});
		swipeRefreshLayout.setColorScheme(R.color.accent_color, R.color.accent_color, R.color.accent_color, R.color.accent_color);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((SettingActivity) getActivity()).setActionBarTitle(R.string.STATUS);
		// The adapter is created here, after the view exists, and the refresh and clear actions
		// both depend on it.
		adapter = new RequestStatusAdapter(getActivity(), RequestStatusMonitor.getInstance().getRequests());
		setListAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		clearMenuItem = menu.add(R.string.CLEAR_ALL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The tapped item is matched by identity against the single item added in
		// onCreateOptionsMenu.
		if (clearMenuItem == item) {
			RequestStatusMonitor.getInstance().clear();
			adapter.clear();
			handled = true;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		RequestStatus status = (RequestStatus) l.getItemAtPosition(position);
		// Entries that have not failed are ignored; only failed ones reach the listener.
		if (status.isFailed()) {			
			this.listener.onFailedRequestSelected(status);
		}
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // This cast throws ClassCastException if the activity does not implement the listener
        // interface.
        this.listener = (OnFailedRequestSelectedListener) activity;
    }
	
}
