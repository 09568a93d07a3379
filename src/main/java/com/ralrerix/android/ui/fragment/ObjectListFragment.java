package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.adapter.CustomFolderButtonListAdapter;
import com.ralrerix.android.ui.adapter.MSTRObjectListAdapter;
import com.ralrerix.android.ui.adapter.ProjectListAdapter;
import com.ralrerix.android.ui.adapter.ProjectObjectListAdapter;
import com.ralrerix.android.ui.adapter.SubscriptionListAdapter;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import com.ralrerix.android.websdk.R;

import org.json.JSONObject;

/**
 * A Fragment that displays a list of documents, report, folders, alerts, subscriptions, etc.
 */
public class ObjectListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Delegate of the fragment to be used to handle the object list fragment actions. The delegate must acknowledge the
     * ObjectListFragmentDelegate protocol.
     */
    public static interface ObjectListFragmentDelegate {
        /**
         * Called when the user pull-down on the list to retrieve the content from server again.
         * 
         * @param objectListFragment The fragment which triggers the refreshing.
         */
        public void onFragmentRefresh(Fragment objectListFragment);

        /**
         * Tapped on a list item, which could be an actual information item, or a class for web object.
         * 
         * @param parent
         * @param view
         * @param position
         * @param id
         * @param sourceFragment
         */
        public void onListItemClicked(ListView parent, View view, int position, long id, String did, ObjectListFragment sourceFragment);
    }

    /**
     * Local broadcast action. On receipt the list is redrawn only when it shows project objects.
     */
    public final static String FOLDER_CACHING_CHANGED = "FolderCachingChanged";

    private ObjectListFragmentDelegate delegate;

    private MSTRObjectListAdapter adapter = null;

    private JSONObject object = null;

    SwipeRefreshLayout swipeRefreshControl;
    
    MstrApplication myApp;

    private boolean refreshEnabled;

    // --------------------------------------------------
    // Life Cycle
    // --------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        
        myApp = MstrApplication.getInstance();
        // Registered here and removed in onDestroy. Both registrations must stay paired with those
        // two callbacks, or the listener and receiver outlive the fragment.
        myApp.registerNetworkConnectivityListener(mNetworkListener);
        // Refresh the list when folder caching changes
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter(FOLDER_CACHING_CHANGED));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_object_list, container, false);

        swipeRefreshControl = (SwipeRefreshLayout) view.findViewById(R.id.refreshControl);
        swipeRefreshControl.setOnRefreshListener(this);
        swipeRefreshControl.setColorScheme(R.color.accent_color, R.color.accent_color, R.color.accent_color,
                R.color.accent_color);
        // Pull-down refresh needs two things: an adapter type that allows it and the app being
        // online. setAdapter may run before this view exists, so the stored flag is applied here.
        swipeRefreshControl.setEnabled(refreshEnabled && myApp.isAppOnline());
        // adapter is set before onCreateView, so not set it here

        ListView lv = (ListView) view.findViewById(android.R.id.list);
        lv.setBackgroundResource(android.R.color.background_light);

        // Opaque grey divider, 1 pixel high.
        lv.setDivider(new ColorDrawable(0xFF666666));
        lv.setDividerHeight(1);

        return view;
    }

    private void setRefreshEnabled(boolean value) {
        refreshEnabled = value;
        // Null before onCreateView. In that case only the flag is stored, and onCreateView applies
        // it later.
        if (swipeRefreshControl != null) {
            swipeRefreshControl.setEnabled(value && myApp.isAppOnline());
        }
    }

    public boolean isRefreshing() {
        // Valid only after onCreateView; before that swipeRefreshControl is null.
        return swipeRefreshControl.isRefreshing();
    }

    public void stopRefreshing() {
        swipeRefreshControl.setRefreshing(false);
        // Re-enables the control only when the adapter type allows refresh and the app is online.
        swipeRefreshControl.setEnabled(refreshEnabled && myApp.isAppOnline());
    }

    // --------------------------------------------------
    // SwipeRefreshLayout Listener
    // --------------------------------------------------

    /**
     * Called when the user pull-down on the list to retrieve the content from server again.
     */
    public void onRefresh() {
        if (delegate != null) {
            delegate.onFragmentRefresh(this);

            // Stays disabled until stopRefreshing, so a second pull cannot start another refresh
            // meanwhile.
            swipeRefreshControl.setEnabled(false);
        }
    }

    // --------------------------------------------------
    // Behaviors
    // --------------------------------------------------

    /**
     * Gets called when the user taps on an item of the ListView.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {

        if (delegate != null) {
            // Passes the parent's "did", or "" when no parent object is set. optString also gives
            // "" when the key is absent.
            delegate.onListItemClicked(l, v, position, id, this.object != null ? this.object.optString("did") : "", this);
        }
    }

    // --------------------------------------------------
    // Accessors
    // --------------------------------------------------

    public MSTRObjectListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Assigns the adapter as the one that defines the content of this object list fragment. If the adapter is the type
     * from which the pull-down refresh is enabled, the option will be enabled automatically, and otherwise disabled.
     * 
     * @param _adapter The adapter to assign.
     */
    public void setAdapter(MSTRObjectListAdapter _adapter) {
        adapter = _adapter;

        setListAdapter(adapter);

        // Only project list, custom folder button list and subscription list is choosen not to support pull-down refresh
        if (adapter instanceof ProjectListAdapter || adapter instanceof CustomFolderButtonListAdapter
                || adapter instanceof SubscriptionListAdapter) {
            setRefreshEnabled(false);
        } else {
            setRefreshEnabled(true);
        }
    }

    /**
     * Assigns the object that this object list fragment is currently displaying.
     * 
     * @param _object The JSON object that describes the content of this object list fragment.
     */
    public void setParentObject(JSONObject _object) {
        this.object = _object;
    }

    public JSONObject getParentObject() {
        return this.object;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The delegate is set only when the activity implements the interface. Otherwise taps and
        // refreshes are ignored.
        if (activity instanceof ObjectListFragmentDelegate) {
            delegate = (ObjectListFragmentDelegate) activity;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

        MstrApplication.getInstance().unRegisterNetworkConnectivityListener(mNetworkListener);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only project object lists redraw when folder caching changes.
            if (adapter != null && adapter instanceof ProjectObjectListAdapter) {
                adapter.notifyDataSetChanged();
            }
        }

    };

    public void resetSelection() {
        if (adapter != null) {
            // -1 clears the highlighted row.
            adapter.setCurrentSelection(-1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The super method is not called, so the list is not scrolled. Only the adapter's highlighted
     * row changes.
     */
    @Override
    public void setSelection(int position) {
        if (adapter != null) {
            adapter.setCurrentSelection(position);
            adapter.notifyDataSetChanged();
        }
    }

    private NetworkConnectivityReceiver.NetworkConnectivityListener mNetworkListener = new NetworkConnectivityReceiver.NetworkConnectivityListener() {

        @Override
        public void onNetworkConnectivityChanged(boolean isOnline) {
            if (swipeRefreshControl != null) {
                // Uses the state from the callback rather than asking the application again.
                swipeRefreshControl.setEnabled(refreshEnabled && isOnline);
            }
            if (adapter != null) {
                adapter.setIsOnline(isOnline);
            }
        }
    };

}
