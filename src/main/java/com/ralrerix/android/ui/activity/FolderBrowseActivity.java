/*
 * Drives a browsing screen that shows either a list of configured projects or custom home buttons,
 * then folder contents as stacked list fragments, plus a separate subscription list on a second
 * tab or spinner entry. Item clicks log in to a project, start an asynchronous folder request, or
 * launch a document viewer; responses come back on the UI thread, where they are checked for
 * staleness, retried or turned into a new back-stack fragment. Shared fields such as
 * currentRequest, activeItem, subscriptionLevel and currentListFragment tie the click, response
 * and back-navigation paths together. A second mode reads a comma-separated path list once from
 * external storage and walks it depth-first, fuzzily matching each segment against project, folder
 * and document names until a document is opened.
 */
package com.ralrerix.android.ui.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.ErrorHandler;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.EnumDSSObjectType;
import com.ralrerix.android.model.config.HomeScreenButtonSettings;
import com.ralrerix.android.model.config.HomeScreenFolderObject;
import com.ralrerix.android.model.config.HomeScreenResultSetObject;
import com.ralrerix.android.model.config.HomeScreenSupportObject;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileHomeScreenSettings;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.model.config.ObjectInfoSettings;
import com.ralrerix.android.model.transaction.offline.RWOfflineTransactionDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.adapter.CustomFolderButtonListAdapter;
import com.ralrerix.android.ui.adapter.MSTRObjectListAdapter;
import com.ralrerix.android.ui.adapter.ProjectListAdapter;
import com.ralrerix.android.ui.adapter.ProjectObjectListAdapter;
import com.ralrerix.android.ui.adapter.SubscriptionListAdapter;
import com.ralrerix.android.ui.fragment.ObjectListFragment;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;
import com.ralrerix.android.utils.DocumentCacheUtils;
import com.ralrerix.android.utils.MstrWebEvents;
import com.ralrerix.android.websdk.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderBrowseActivity extends MSTRNonStartupBaseActivity implements ObjectListFragment.ObjectListFragmentDelegate,
FragmentManager.OnBackStackChangedListener, ActionBar.TabListener, AdapterView.OnItemSelectedListener {
	/**
	 * Values of the FOLDER_TYPE extra; setupActionbar uses them to pick a fixed title or, for the
	 * default type, home/subscription tabs on tablets and a spinner on phones.
	 */
	public static final int FolderTypeDefault = 0;
	public static final int FolderTypeNoSubscription = 1;
	public static final int FolderTypeOnlySubscription = 2;

	/**
	 * Upper bound on attempts for one folder request: the first call sets the try count to 1, a
	 * failed response retries once (count 2), and a second failure is reported because 2 < 2 is
	 * false.
	 */
	private static int MAX_REQUEST_COUNT = 2;

	public static final String SHOW_HELP = "show_help";
	public static final String SHOW_LEARN_MORE = "show_learn_more";
	public static final String SHOW_SETTINGS = "show_settings";
    public static final String SPECIFIED_FOLDER = "specified_folder";
    public static final String SPECIFIED_TITLE = "specified_title";
    public static final String GO_TO_SUBSCRIPTION = "subscription";
	public static final String FOLDER_TYPE = "folder_type";

    public static final String CUSTOM_BUTTONS = "custom_buttons";

    /**
     * Intent extra; when true the up button is hidden while the back stack is empty, so the screen
     * behaves as a root screen.
     */
    public static final String USED_AS_HOME_SCREEN = "UsedAsHomeScreen";

	private static final String FOLDER_CUSTOM_FRAGMENT_TAG = "custom_folder_button_list";
	/**
	 * Obtained in onCreate only when the base class reports it is initialized; most other methods
	 * assume it is set.
	 */
	private FragmentManager fm;
	private ObjectListFragment currentListFragment;
	private SubscriptionListAdapter subscriptionAdapter;
	/**
	 * Handle of the in-flight transport request, or null when nothing is pending;
	 * cancelCurrentRequest and the refresh paths test it to avoid overlapping requests.
	 */
	private String currentRequest;
	/**
	 * Only reset to false in onResume here; while true, folder and subscription responses are
	 * dropped and retries are not attempted.
	 */
	private boolean isStopped;

	private ProjectListAdapter projectAdapter;
	private JSONObject currentFolder;
	/**
	 * The JSON item whose request is pending or was last clicked; compared by identity to ignore
	 * repeated clicks and by "did" to drop responses for older requests.
	 */
	private JSONObject activeItem;
	/**
	 * ID of the folder whose list held the clicked item; postFolderBrowse drops a response when
	 * the visible list's parent no longer has this ID.
	 */
	private String parentFolderID = "";
	private ProgressDialog dialog;
	/**
	 * True while the subscription tab or spinner entry is selected; it changes which project ID a
	 * document runs under and whether subscription responses are applied.
	 */
	private boolean subscriptionLevel = false;
    private JSONObject currentSubscription = null;
    private ObjectListFragment currentSubscriptionFragment;
    /**
     * False only when the screen opens straight on subscriptions, so the home list is built lazily
     * the first time showObjectList runs.
     */
    private boolean initIsProjectListFragment = true;

    private List<HomeScreenButtonSettings> customButtons;
    private JSONObject currentDoc;

    private static final int REQUEST_CODE_SETTING = 1;
    private static final int TRANSPENDING_VIEW_REQUEST = 2;

    /**
     * Static, so the map is shared by every instance of this activity for the life of the process.
     */
    public static Map<String, String> documentLocalInfos = new HashMap<String, String>();

    private CustomFolderButtonListAdapter customButtonAdapter;;
    private boolean showHelp = true;
    private boolean showLearnMore = true;
    private boolean showSettings = true;
    private JSONObject rootFolder;
    /**
     * Kept true while tabs are rebuilt so the automatic first-tab selection only shows the object
     * list instead of running the home-screen action.
     */
    private boolean isNotManuallySelectHome = true;
    /**
     * Evaluated in a field initializer, so the path file is read and removed when the activity
     * object is constructed, before onCreate; null disables path traversal.
     */
    private String[] tqmsPathes=getDocPathFromExtenalStorage();
    /**
     * Zero-based index of the path segment now being resolved; traversal nodes carry the next
     * value, and once it reaches the number of segments the normal browse handling takes over.
     */
    private int folderIndex = 0;
    /**
     * Candidate projects, folders and documents for path traversal; the best match sits on top and
     * lower-scoring alternatives below it serve as fallbacks when a branch fails.
     */
    private Stack<JSONNode> folderStack;
    /**
     * Once a matched document is launched this stays true, so traversalFolderBrowser does nothing
     * for the rest of this instance's life.
     */
    private volatile boolean isReportOpened = false;
    /**
     * Minimum normalized name similarity, from 0 to 1, that a project or item must exceed to
     * become a traversal candidate.
     */
    private final float MIN_SIMILARITY = 0.75f;
    /**
     * Compared by reference in folderBrowse, so only a retry that passes the same JSONObject
     * counts as another attempt of the same request.
     */
    private  JSONObject currentRequestJSON = null;
    private int currentRequestTryCount = 0;

	/**
	 * Built with refresh true and no message; those are also the values it returns to after each
	 * reconcile-driven browse.
	 */
	private SubscriptionUpdateListener subscriptionUpdateListener = new SubscriptionUpdateListener(true,false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Everything below depends on configuration the base class sets up; when that is missing,
		// no layout, fragments or listener are created.
		if (this.isInitialized()) {
			setContentView(R.layout.activity_nativemain);
			this.findViewById(R.id.empty_view).setVisibility(View.GONE);

			fm = this.getFragmentManager();
			fm.addOnBackStackChangedListener(this);

			boolean showSubscription = false;
			if (getIntent() != null && getIntent().getExtras() != null) {
				showSubscription = getIntent().getExtras().getBoolean(GO_TO_SUBSCRIPTION, false);
			}

            // Reads the extras without the null check used just above, so callers are expected to
            // always supply an extras bundle.
            String specifiedFolderJson = getIntent().getExtras().getString(SPECIFIED_FOLDER);
            if (specifiedFolderJson != null) {
                try {
                    rootFolder = new JSONObject(specifiedFolderJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

			// The action bar must be set up before the subscription branch below, which selects
			// its last navigation entry.
			setupActionbar();

			if (showSubscription) {
			    initIsProjectListFragment = false;
			    subscriptionLevel = true;

				showSubscriptionList();
                ActionBar actionbar = this.getActionBar();
                if (actionbar != null) {
                    if (myApp.isTablet()) {
                        // setupActionbar adds home first and subscription last, so the last index
                        // is the subscription entry; with a fixed folder type there may be no
                        // entries and the index becomes -1, which is skipped.
                        int index = actionbar.getNavigationItemCount() - 1;
                        if (index >= 0) {
                            actionbar.setSelectedNavigationItem(index); // show subscription tab for tablet
                        }
                    } else {
                        if(actionBarSpinner != null) {
                            SpinnerAdapter adapter = actionBarSpinner.getAdapter();
                            if (adapter != null) {
                                int index = adapter.getCount() - 1;
                                if (index >= 0) {
                                    actionBarSpinner.setSelection(index); // show subscription tab for phone
                                }
                            }
                        }
                    }
                }
			} else {
                // A specified root folder starts with a login to its project; postLogin then
                // browses this folder rather than the project root.
                if (rootFolder != null) {
                    subscriptionLevel = false;
                    initIsProjectListFragment = true;

                    MobileProjectSettings project = myApp.getConfigObject().getProject(rootFolder.optString("pid"));
                    if (project != null) { //by default open the root folder
                        login(project.getServerSettings(), project);
                    } else {
                        ErrorHandler.showErrorDialogWithOKButton(this, String.format(getString(R.string.PROJECT_NOT_FOUND_FOR_X), rootFolder.opt("n")), null);
                    }
                } else {
                    customButtons = getCustomButtonListSettings();
                    if (customButtons == null) {
                        initIsProjectListFragment = true;
                        subscriptionLevel = false;
                        showProjectList();
                    } else {
                        initIsProjectListFragment = true;
                        subscriptionLevel = false;
                        showCustomButtonList();
                    }
                }
            }

            // Runs after the initial list is chosen; after this, a home tab selection counts as
            // manual and may trigger the home-screen action.
            initMenuSettings();
            isNotManuallySelectHome = false;

			// Registered only on the initialized path; onDestroy removes it unconditionally.
			ReconcilerService.addReconcileListener(subscriptionUpdateListener);
		}
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		// Starts or resumes path traversal while segments remain: the segment at folderIndex is
		// matched against project names and the best candidate is popped. After a document is
		// opened tqmsPathes is null, so later starts skip this.
		if(tqmsPathes!=null && tqmsPathes.length >0 && folderIndex < tqmsPathes.length){
			folderStack=new Stack<FolderBrowseActivity.JSONNode>();
			openPathFile(tqmsPathes[folderIndex],folderIndex+1);
			traversalFolderBrowser();
		}

		
	}

    /**
     * Reads extras without a null check; every caller here runs after onCreate has already relied
     * on extras.
     */
    protected boolean usedAsHomeScreen() {
        return getIntent().getExtras().getBoolean(USED_AS_HOME_SCREEN);
    }

    /**
     * Returns null unless the CUSTOM_BUTTONS extra is true; onCreate treats null as "show the
     * project list".
     */
    protected List<HomeScreenButtonSettings> getCustomButtonListSettings() {
        boolean isCustomButton = getIntent().getExtras().getBoolean(CUSTOM_BUTTONS);
        List<HomeScreenButtonSettings> buttons =
            isCustomButton ? myApp.getConfigObject().getCustomButtonListSettings() : null;
        return buttons;
    }

	@Override
	protected void onResume() {
		super.onResume();
        isStopped = false;
        invalidateOptionsMenu();
        // Back-stack depth may have changed while another activity was on top, so the up button
        // state is recomputed.
        updateHomeButtonStatus();
	}

	/**
	 * Rebuilt from scratch on each call; onBackPressed calls it again when returning to the root
	 * or project list to bring back the tabs or spinner that updateList hid.
	 */
	protected void setupActionbar() {
		ActionBar actionBar = this.getActionBar();
        actionBar.setHomeButtonEnabled(false);

        boolean usedAsHomeScreen = usedAsHomeScreen();

		actionBar.setDisplayHomeAsUpEnabled(!usedAsHomeScreen);
		actionBar.setHomeButtonEnabled(!usedAsHomeScreen);

        String specifiedTitle = getIntent().getExtras().getString(SPECIFIED_TITLE);

        int folderType = getIntent().getExtras().getInt(FOLDER_TYPE);
        switch (folderType) {
            case FolderTypeNoSubscription:
                String title = (specifiedTitle == null)? this.getString(R.string.HOME): specifiedTitle;
                this.setActionBarTitle(title);
                break;
            case FolderTypeOnlySubscription:
                title = (specifiedTitle == null)? this.getString(R.string.REPORTS): specifiedTitle;
                this.setActionBarTitle(title);
                break;
            case FolderTypeDefault:
            default:
                this.setShowTitleEnabled(false);
                if (myApp.isTablet()) {
                    // On tablets, adding the first tab makes it selected and fires onTabSelected,
                    // so this flag keeps homeTabSelected on the plain list path.
                    isNotManuallySelectHome = true; //avoid listener in onTabSelected called automatically
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                    actionBar.removeAllTabs();
                    isNotManuallySelectHome = true;
                    if (rootFolder != null) {
                        actionBar.addTab(actionBar.newTab().setText(rootFolder.optString("n")).setTabListener(this));
                    } else {
                        actionBar.addTab(actionBar.newTab().setText(R.string.HOME).setTabListener(this));
                    }
	                actionBar.addTab(actionBar.newTab().setText(R.string.SUBSCRIPTION).setTabListener(this));
                } else {
                    // On phones the two entries live in the base class's spinner, and
                    // onItemSelected maps position 0 to the object list and 1 to subscriptions.
                    if (this.actionBarSpinner != null) {
                        this.setShowSpinnerEnabled(true);

                        ArrayList<String> titles = new ArrayList<String>();
                        if (rootFolder != null) {
                            titles.add(rootFolder.optString("n"));
                        } else {
                            titles.add(this.getString(R.string.HOME));
                        }
                        titles.add(this.getString(R.string.SUBSCRIPTION));

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.layout_spinner_docname, titles);
                        dataAdapter.setDropDownViewResource(R.layout.layout_spinner_item);
                        this.actionBarSpinner.setAdapter(dataAdapter);
                        this.actionBarSpinner.setOnItemSelectedListener(this);
                    }

                }
                break;
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.folder_browse_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.action_refresh);
		if (refreshItem != null) {
            // Refresh is hidden at a root list on the home tab and while offline; see
            // shouldDisplayRefresh.
            boolean enable = this.shouldDisplayRefresh();
            refreshItem.setVisible(enable);
		}

		MenuItem helpItem = menu.findItem(R.id.action_help);
		if (helpItem != null) {
			helpItem.setVisible(showHelp);
		}

		MenuItem learnMoreItem = menu.findItem(R.id.action_learn_more);
		if (learnMoreItem != null) {
			learnMoreItem.setVisible(showLearnMore);
		}

		MenuItem settingsItem = menu.findItem(R.id.action_settings);
		if (settingsItem != null) {
			settingsItem.setVisible(showSettings);
		}

		MenuItem pendingItem = menu.findItem(R.id.action_offline_transaction);
		if (pendingItem != null) {
			RWOfflineTransactionDef def = RWOfflineTransactionDef.getInstance();

			// The pending-transactions item is shown only while offline transactions are queued;
			// onActivityResult and the connectivity callback invalidate the menu to re-evaluate
			// this.
			pendingItem.setVisible(def.hasOfflineTrans());
			pendingItem.setIcon(R.drawable.mstr_action_bar_offline_transactions_dark);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    private void initMenuSettings() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
	        // Each menu item defaults to visible when its extra is absent.
	        this.showLearnMore = bundle.getBoolean(SHOW_LEARN_MORE, true);
            this.showHelp = bundle.getBoolean(SHOW_HELP, true);
            this.showSettings = bundle.getBoolean(SHOW_SETTINGS, true);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int currentSelectedIndex = 0;
        int itemId = item.getItemId();
        if (itemId == R.id.action_refresh) {
            // Tab 0 refreshes the visible folder; any other tab re-reconciles subscriptions
            // instead.
            currentSelectedIndex = this.getCurrentSelectedTab();
            if (currentSelectedIndex == 0) {
                JSONObject parent = (currentListFragment == null)? null: currentListFragment.getParentObject();
                // A refresh is skipped while another request is pending or when the list has no
                // parent folder, as with the project or custom button list.
                if (currentRequest == null && parent != null) {
                    boolean sysFolder = parent.optBoolean("sysFolder");
                    dialog = ProgressDialog.show(this, getString(R.string.REFRESH), getString(R.string.WAIT), true);
                    folderBrowse(parent, sysFolder, true);
                }
            } else {
                this.refreshSubscriptions();
            }
        } else if (itemId == R.id.action_help) {
            this.startHelpActivity();
        } else if (itemId == R.id.action_learn_more) {
	        this.startLearnMoreActivity();
        } else if (itemId == R.id.action_settings) {
            this.startSettingActivity();
        } else if (itemId == R.id.action_offline_transaction) {
	        this.showTranspendingView();
        } else {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
	}

    /**
     * Opens the pending offline transactions screen for a result; onActivityResult handles either
     * a document to reopen or a plain dismissal.
     */
    private void showTranspendingView() {
        Intent intent = new Intent(this, TranspendingActivity.class);
        intent.putExtra("offsetY", Utils.getActionBarHeight(this));
        // An empty document ID is passed because this screen has no open document.
        intent.putExtra("currentDocumentId", "");
        this.startActivityForResult(intent, TRANSPENDING_VIEW_REQUEST);
        if (MstrApplication.getInstance().isTablet()) {
	    	this.overridePendingTransition(0, 0);
        }
    }

	@Override
    public void onNetworkConnectivityChanged(boolean isNetworkAvailable) {
        super.onNetworkConnectivityChanged(isNetworkAvailable);
        
        // Once the network is back, queued offline transactions are submitted; the callback
        // refreshes the menu so the pending item can disappear when the queue empties.
        if (isNetworkAvailable) { // submit offline transaction

        	RWOfflineTransactionDef mDef = RWOfflineTransactionDef.getInstance();
        	mDef.submitOfflineTransactions(new RWOfflineTransactionDef.SubmitCallback() {
        		 @Override
        		 public void onSubmit(boolean projectEmpty) {
        			 // The toast appears only when the callback reports true; the menu is
        			 // invalidated either way.
        			 if (projectEmpty) {
        				 Toast.makeText(myApp, R.string.PENDING_TRANSACTION_SUCCESS, Toast.LENGTH_SHORT).show();
        			 }
        			 FolderBrowseActivity.this.invalidateOptionsMenu();
        		 }
        	 });     	
        }
                
        this.invalidateOptionsMenu();
    }
	
	private void startSettingActivity() {
	    Intent intent = new Intent(this, SettingActivity.class);
	    startActivityForResult(intent, REQUEST_CODE_SETTING);
    }

    private void startHelpActivity() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

	private void startLearnMoreActivity() {
		Intent intent = new Intent(this, LearnMoreActivity.class);
		startActivity(intent);
	}

	@Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Settings may have added or removed projects, so the project list is reloaded from the
		// configuration.
		if (requestCode == REQUEST_CODE_SETTING) {
		    if (projectAdapter != null) {
			    projectAdapter.setData(getProjects());
                projectAdapter.notifyDataSetChanged();
		    }
		} else if (requestCode == TRANSPENDING_VIEW_REQUEST) {
		    // A result intent means the user chose a pending transaction to edit; without one, the
		    // menu is refreshed only when no offline transactions remain.
		    if (intent != null) {
		        String result = intent.getExtras().getString("result");
		        String offlineTransactionTimestamp = intent.getExtras().getString("offlineTransactionTimestamp");
		        this.editTranspendingDocument(result, offlineTransactionTimestamp);
                invalidateOptionsMenu();
		    } else {
		    	final RWOfflineTransactionDef def = RWOfflineTransactionDef.getInstance();
		    	if (!def.hasOfflineTrans()) {
		    		invalidateOptionsMenu();
		    	}
		    }
		}
    }

    /**
     * Opens the document viewer on a stored result string; nothing happens when result is null. A
     * REQUEST performance event is started before launching, as in runDocument.
     */
    private void editTranspendingDocument(String result, String offlineTransactionTimestamp) {
        if (result != null) {
	        Intent intent = new Intent(this, DocumentViewerActivity.class);
	        intent.putExtra("documentResult", result);
	        intent.putExtra("offlineTransactionTimestamp", offlineTransactionTimestamp);

	        PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
	        pd.start();
	        pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.REQUEST, null);

	        this.startActivity(intent);
        }
    }

	/**
	 * Shows configured projects as the root list; when a custom button list is present, the new
	 * fragment is pushed on the back stack above it instead of being added directly.
	 */
	private void showProjectList() {
		String customTitle = getIntent().getStringExtra(SPECIFIED_TITLE);
		String title = (customTitle == null)? getString(R.string.APP_NAME): customTitle;

		// Looked up by the app-name tag; when found, all back-stack entries are popped so the
		// project list is the root again.
		ObjectListFragment objectlistFragment = (ObjectListFragment) fm.findFragmentByTag(getString(R.string.APP_NAME));

		if (objectlistFragment == null) {
            objectlistFragment = new ObjectListFragment();

            boolean hasCustomLevel = getIntent().getExtras().getBoolean(CUSTOM_BUTTONS);
            // With custom buttons the container already holds the button list, so the fragment is
            // added only by the replace transaction further down.
            if (!hasCustomLevel) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.object_list, objectlistFragment, title);
                transaction.commit();
            }
        } else {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

		projectAdapter = new ProjectListAdapter(this);

		projectAdapter.setData(getProjects());
		objectlistFragment.setAdapter(projectAdapter);

		// A back-stack replace is used only when some list is already shown, so back returns to
		// it; on first display the plain add above suffices.
		if (currentListFragment != null) {
			FragmentTransaction newTransaction = fm.beginTransaction();
			newTransaction.addToBackStack(null);
			newTransaction.replace(R.id.object_list, objectlistFragment, title);
			newTransaction.commit();
		}

		this.currentListFragment = objectlistFragment;
	}

    /**
     * Shows the configured custom buttons as the root list, reusing an existing fragment by its
     * tag after clearing the back stack.
     */
    private void showCustomButtonList() {
        ObjectListFragment objectlistFragment =
                (ObjectListFragment) fm.findFragmentByTag(FOLDER_CUSTOM_FRAGMENT_TAG);
        if (objectlistFragment == null) {
            objectlistFragment = new ObjectListFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.object_list, objectlistFragment, FOLDER_CUSTOM_FRAGMENT_TAG);
            transaction.commit();
        } else {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        this.customButtonAdapter = new CustomFolderButtonListAdapter(this);
        this.customButtonAdapter.setData(getCustomButtonListSettings());
        objectlistFragment.setAdapter(customButtonAdapter);

        this.currentListFragment = objectlistFragment;
    }

	private List<MobileProjectSettings> getProjects() {
		return myApp.getConfigObject().getProjects();
	}

	/**
	 * Position must index the same configured project list returned by getProjects, because the
	 * configuration maps it back to that project's server.
	 */
	private MobileServerSettings getMobileServer(int position) {
		return myApp.getConfigObject().getMobileServerByProjectPosition(position);
	}

	@Override
	protected void postLogin(String errorResponse, boolean independent) {
		if (independent) {
			String title = getString(R.string.OPEN_PROJECT);
			JSONObject parentObject = null;
			// Without a root folder the parent is null with sysFolder true, which the request
			// helper uses for the project's root.
			boolean sysFolder = true;
            if (rootFolder != null) {
                title = String.format(getString(R.string.OPEN_X), rootFolder.optString("n"));
                parentObject = rootFolder;
                sysFolder = false;
            }

            if (dialog != null) {
				dialog.setTitle(title);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						arg0.dismiss();
						// Cancelling the dialog also cancels the pending request; postCancelDialog
						// finishes the activity when no list is shown yet.
						cancelCurrentRequest();
						postCancelDialog();
					}
				});
			} else {
				dialog = ProgressDialog.show(this, title, getString(R.string.WAIT), true, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								arg0.dismiss();
								cancelCurrentRequest();
								postCancelDialog();
							}
						});
			}
			try {
                RequestHelper.getProjectSettings(myApp, myApp.getCurrentProject(), true, null);
			} catch (MSTRException e) {
				// not supposed to happen here
			}
			this.folderBrowse(parentObject, sysFolder, false);
		} else {
			// Failure path: the error text from the login, or a generic failure string when none
			// was given, is shown in a dialog.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			String msg = errorResponse == null ?getString(R.string.FAILED): errorResponse;
			ErrorHandler.showErrorDialogWithOKButton(this, msg, null);
		}
	}

	/**
	 * Cancels any pending request, then starts an asynchronous folder listing; the response is
	 * handed to pathPostFolderBrowse while path traversal is active and to postFolderBrowse
	 * otherwise. A MSTRException closes the activity after a toast.
	 */
	private void folderBrowse(final JSONObject folderJSON, final boolean sysFolder,
							  final boolean refresh) {
		try {
		    cancelCurrentRequest();

			currentRequest = RequestHelper.folderBrowse(myApp, folderJSON, sysFolder, refresh, new RequestTransport.Callback() {
				@Override
				public void returnResponse(final String result, final boolean isSuccess) {
					Utils.runOnUiThread(FolderBrowseActivity.this, new Runnable() {
						@Override
						public void run() {
                            // The traversal test is made when the response arrives, so a response
                            // that comes after traversal has ended takes the normal display path.
                            if(tqmsPathes!=null && tqmsPathes.length >0 && folderIndex < tqmsPathes.length){
                                pathPostFolderBrowse(result, isSuccess, sysFolder, refresh);
                            } else {
                                postFolderBrowse(folderJSON, result, isSuccess, sysFolder, refresh);
                            }
						}
					});
				}

				@Override
				public void reportProgress(int progress) {
				}
			});

            // The attempt count is updated after the request is issued. Example: a first call on
            // folder F sets the count to 1, and a retry from postFolderBrowse passes the same
            // object and raises it to 2.
            if (currentRequestJSON == folderJSON) {
                ++currentRequestTryCount;
            } else {
                currentRequestJSON = folderJSON;
                currentRequestTryCount = 1;
            }

		} catch (MSTRException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
		}

	}

	/**
	 * Handles a folder response on the UI thread: optionally retries, clears the dialog and
	 * refresh state, drops stale responses, shows errors after a delay, and otherwise stores the
	 * folder and updates the list.
	 */
	private void postFolderBrowse(final JSONObject folderJSON, final String result, final boolean success,
								  final boolean sysFolder, final boolean refresh) {

        // Only failures whose text contains "mstrerr" are retried, and only while the attempt
        // count is below MAX_REQUEST_COUNT and the screen is not stopped.
        boolean repeat = !success && result.contains("mstrerr") && (currentRequestTryCount < MAX_REQUEST_COUNT) && !isStopped;
        if (repeat) {
            // Cleared first so the cancelCurrentRequest inside folderBrowse does not try to cancel
            // the request that just finished.
            this.currentRequest = null;
            folderBrowse(currentRequestJSON, sysFolder, refresh);
        } else {
            currentRequestJSON = null;
            currentRequestTryCount = 0;

            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if (refresh) {
                if (currentListFragment.isRefreshing()) {
                    currentListFragment.stopRefreshing();
                }
                // The refreshing banner is removed and the toast shown one second later; the toast
                // appears only for a successful refresh on a screen that is not stopped.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setActionBarRefreshing(false);
                        if (success && !isStopped) {
                            Toast.makeText(FolderBrowseActivity.this, getResources().getString(R.string.FB_REFRESHED), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 1000);
            }


            if (currentListFragment != null) {
                currentListFragment.resetSelection();
            }

            // A stopped screen gets no list changes; clearing activeItem and currentRequest lets
            // the next click start fresh.
            if (isStopped) {
                activeItem = null;
                currentRequest = null;
                return;
            }

            try {
                final JSONObject folderObject = new JSONObject(result);
                if (!success) {
                    // Errors are shown after the same one-second delay. The message comes from the
                    // response's "code" and the folder name, falling back to the response's own
                    // "message" when no mapping exists.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (refresh) {
                                setActionBarRefreshing(false);
                            }
                            int folderError = folderObject.optInt("code");
                            String folderName = (folderJSON == null) ? "" : folderJSON.optString("n");
                            String message = ErrorHandler.getErrorMessage(folderError, folderName, FolderBrowseActivity.this);
                            if (message == null) {
                                message = folderObject.optString("message");
                            }
                            ErrorHandler.showErrorDialogWithOKButton(FolderBrowseActivity.this, message, null);
                        }
                    }, 1000);


                    activeItem = null;
                    currentRequest = null;
                    return;
                }

                // Refreshes always apply to the visible list; fresh browses are dropped when the
                // user has since clicked another item or moved to a different folder.
                if (!refresh) {
                    if (activeItem != null && !folderObject.optString("did").equals(activeItem.optString("did"))) {
                        //this is old request, no need to update list
                        currentRequest = null;
                        return;
                    }
                    if (currentListFragment != null) {
                        JSONObject parent = currentListFragment.getParentObject();
                        if (parent != null && !parent.optString("did").equals(parentFolderID)) {
                            currentRequest = null;
                            return;
                        }
                    }
                }

                currentFolder = folderObject;
                // The sysFolder flag is stored on the folder so later refreshes can repeat the
                // request with the same flag.
                currentFolder.put("sysFolder", sysFolder);
                updateList(refresh);
            } catch (JSONException e) {
                Log.e("MSTR Android", e.getMessage(), e);
            }
            currentRequest = null;
        }
	}
	/**
	 * Handles a folder response during path traversal: on success the items are matched against
	 * the next segment and the best match is tried; on failure the next candidate on the stack is
	 * tried instead.
	 */
	private void pathPostFolderBrowse(final String result, final boolean success,
								  final boolean sysFolder, final boolean refresh) {
        currentRequestJSON = null;
        currentRequestTryCount = 0;
		if(success) {
			try {
	
				final JSONObject folderObject = new JSONObject(result);
				currentFolder = folderObject;
				currentFolder.put("sysFolder", sysFolder);
			} catch (JSONException e) {
				Log.e("MSTR Android", e.getMessage(), e);
			}
			// The items are detached here and only passed to pathMatch; no list fragment is built
			// during traversal.
			JSONArray objectArray = currentFolder.optJSONArray("items");// list of json objects
			currentFolder.remove("items");
			// While folderIndex is below the segment count, the items are matched against the
			// segment at folderIndex, labelled with the next segment number. Example: with three
			// segments and folderIndex 1, pathMatch gets the second segment and index 2, and only
			// folders qualify.
			if(tqmsPathes!=null && tqmsPathes.length >0 && folderIndex < tqmsPathes.length){
				currentRequest = null;
				pathMatch(objectArray,tqmsPathes[folderIndex],folderIndex+1);
				traversalFolderBrowser();
			}
			currentRequest = null;
		} else {
			currentRequest = null;
			// A failed branch backtracks: the next-best candidate stays on the stack and is tried
			// now.
			traversalFolderBrowser();
		}
		
	}

	/**
	 * On refresh, replaces the data of the visible adapter. Otherwise, builds a new list fragment
	 * for currentFolder, moves its items into the adapter, and shows it in place of the current
	 * list.
	 */
	private void updateList(boolean refresh) {
		if (refresh) {
			if (currentListFragment != null) {
				MSTRObjectListAdapter adapter = currentListFragment.getAdapter();
				adapter.setData(currentFolder.optJSONArray("items"));
				adapter.notifyDataSetChanged();
			}
		} else {
			if (activeItem != null && !currentFolder.optString("did").equals(activeItem.optString("did"))) {
				//this is old request
				return;
			}

			ObjectListFragment objectlistFragment = new ObjectListFragment();
			ProjectObjectListAdapter adapter = new ProjectObjectListAdapter(this);
			adapter.setData(currentFolder.optJSONArray("items"));
			objectlistFragment.setAdapter(adapter);
			// The items are removed after being given to the adapter, so the parent object kept by
			// the fragment and adapter holds only the folder's own fields.
			currentFolder.remove("items");
			objectlistFragment.setParentObject(currentFolder);
			adapter.setParentObject(currentFolder);

			FragmentTransaction transaction = fm.beginTransaction();

			// The first folder list replaces the root without a back-stack entry; later ones add
			// an entry named by the folder ID so back returns to the previous list.
			if (currentListFragment != null) {
				transaction.addToBackStack(currentFolder.optString("did"));
			}

			// The fragment tag is the folder name; onBackPressed reads it back as the action bar
			// title.
			transaction.replace(R.id.object_list, objectlistFragment, currentFolder.optString("n"));
			transaction.commit();
			// Runs the transaction now so the back-stack count checked below already includes this
			// entry.
			fm.executePendingTransactions();

			currentListFragment = objectlistFragment;

            // Inside a folder, the tabs or spinner are replaced by a plain title; setupActionbar
            // restores them when back returns to the root.
            if (fm.getBackStackEntryCount() > 0) {
                ActionBar actionBar = this.getActionBar();
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                this.setShowSpinnerEnabled(false);
                this.setShowTitleEnabled(true);
            }

			this.setActionBarTitle(currentFolder.optString("n"));
		}
	}

	@Override
	protected void onDestroy() {
		if (fm != null) {
			fm.removeOnBackStackChangedListener(this);
		}
		// Pairs with the registration in onCreate; the reconcile service would otherwise keep
		// calling into a destroyed activity.
		ReconcilerService.removeReconcileListener(subscriptionUpdateListener);

		super.onDestroy();
	}

	@Override
	public void finish() {
		// Any pending request is cancelled and the dialog dismissed before the activity finishes,
		// so no callback or window outlives it.
		cancelAllRequests();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.finish();
	}

	@Override
	public void onListItemClicked(ListView l, View v, int position, long id, String parentID, ObjectListFragment fragment) {
		Object selected = l.getItemAtPosition(position);
		if (selected instanceof HomeScreenButtonSettings) {
            HomeScreenButtonSettings button = (HomeScreenButtonSettings)selected;
            HomeScreenSupportObject action = button.getAction();
            int type = action.getSupportingObjectType().getValue();
            switch (type) {
                // A folder button becomes the root folder; after login, postLogin browses it
                // instead of the project root. An unknown project does nothing.
                case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_FOLDER: {
                    HomeScreenFolderObject folder = action.getFolderObject();
                    ObjectInfoSettings objectInfo = folder.getFolderObjectInfo();
                    String projectID = objectInfo.getStringSetting("pid").getValue();
                    rootFolder = folder.getFolderJSON();

                    MobileProjectSettings currentProject = myApp.getConfigObject().getProject(projectID);
                    if (currentProject != null) { //by default open the root folder
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }

                        if (fragment != null) {
                            fragment.setSelection(position);
                        }

                        login(currentProject.getServerSettings(), currentProject);
                    }
                    break;
                }
                // A result-set button is copied into a JSON object with the same keys as folder
                // items so runDocument can read it; it runs only when online or cached.
                case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_RESULT_SET: {
                    HomeScreenResultSetObject resultSet = action.getReultSetObject();
                    ObjectInfoSettings objectInfo = resultSet.getResultSetObjectInfo();
                    String projectID = objectInfo.getStringSetting("pid").getValue();
                    String documentID = objectInfo.getStringSetting("did").getValue();
                    String documentName = objectInfo.getStringSetting("n").getValue();
                    int objectType = objectInfo.getIntegerSetting("t").getValue();
                    int objectSubType = objectInfo.getIntegerSetting("st").getValue();

                    JSONObject json = new JSONObject();
                    try {
                        json.put("pid", projectID);
                        json.put("did", documentID);
                        json.put("n", documentName);
                        json.put("t", objectType);
                        json.put("st", objectSubType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }                            

                    MstrApplication application = MstrApplication.getInstance();
					boolean online = application.isAppOnline();
                    boolean isCached = DocumentCacheUtils.isDocumentCached(objectInfo.getJson(), projectID, true);
                    if (online || isCached) {
                        currentDoc = json;
                        showOrRunDoc(true);
                    }
                    break;
                }
                case HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_SHARED_LIBRARY: { // project list
                    this.showProjectList();
                    break;
                }
                default:
                    break;
            }
        } else if (selected instanceof MobileProjectSettings) {
            final MobileProjectSettings currentProject = (MobileProjectSettings) selected;
            // The server is looked up by the same list position, so the project list must be
            // ordered as in the configuration.
            MobileServerSettings mobileServer = getMobileServer(position);
            myApp.updateCurrentServerAndProject(mobileServer, currentProject);
            try {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                // Clearing rootFolder makes postLogin browse this project's root rather than a
                // previously chosen folder.
                rootFolder = null; //select other project, made rootFolder as null
                login(mobileServer, currentProject);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (selected instanceof JSONObject) {
            final JSONObject selectedObject = (JSONObject) selected;

            // A second tap on the item already pending or opening is ignored; the comparison is by
            // identity.
            if (selectedObject == activeItem) {
                return;
            }

            if (currentListFragment != null) {
                currentListFragment.resetSelection();
            }

            // Only one browse or run is tracked at a time, so an earlier pending request is
            // dropped before the new selection takes over.
            cancelCurrentRequest();

            parentFolderID = parentID;
            activeItem = selectedObject;
            currentDoc = null;

            int type = selectedObject.optInt("t");
            switch (type) {
                case EnumDSSObjectType.DSSObjectTypeFolder:
                    if (fragment != null) {
                        fragment.setSelection(position);
                    }
                    folderBrowse(selectedObject, false, false);
                    break;
                case EnumDSSObjectType.DSSObjectTypeReportDefinition:
                case EnumDSSObjectType.DSSObjectTypeDocumentDefinition: {
                    // Items whose "dvm" value is 0x2000 open in the web-view activity when the
                    // configuration has a VI web server; everything else uses the document viewer.
                    if (selectedObject.optInt("dvm", 0) == 0x2000 && this.isWebViewVISupported()) {
                        this.runWebViewVIDocument(selectedObject);
                    } else {
                    	boolean isOnline = MstrApplication.getInstance().isAppOnline();

                    	String projectID;
                    	// Subscription entries carry their own "projectID"; folder items belong to
                    	// the project currently logged in to.
                    	if (subscriptionLevel) { //run subscription
                    		projectID = selectedObject.optString("projectID");
                    	} else {
                    		projectID = MstrApplication.getInstance().getCurrentProject().getID();
                    	}
                    	
                    	if (subscriptionLevel) { //run subscription
                    		// Offline, a subscription opens only when its cache exists; online it
                    		// always runs.
                    		if (isOnline || DocumentCacheUtils.isSubscriptionCached(selectedObject, projectID)) { //check subscription cache
                    			currentDoc = selectedObject;
                    			showOrRunDoc(true);
                    		}
                    	} else {
                    		// For folder items, whether subscription caches count is decided by
                    		// the configuration for this project and folder; the same flag is
                    		// passed on to the viewer.
                    		boolean checkSubscriptionCache = false;
                            if (currentFolder != null) {
                                String folderID = currentFolder.optString("did");
                                checkSubscriptionCache = myApp.getConfigObject().shouldCheckSubscriptionCache(projectID, folderID);
                            }
                    		if (isOnline || DocumentCacheUtils.isDocumentCached(selectedObject, projectID, checkSubscriptionCache)) { //check document cache
                    			currentDoc = selectedObject;
                    			showOrRunDoc(checkSubscriptionCache);
                    		}
                    	}
                    }
                    break;
                }
                default:
                    break;
            }
                    
        }
	}

    private boolean isWebViewVISupported() {
        MobileConfig config = MstrApplication.getInstance().getConfigObject();
        return config != null && config.containsVIWebServer();
    }

    /**
     * Launches the web-view viewer with the document ID and name, then clears activeItem so the
     * same item can be tapped again.
     */
    private void runWebViewVIDocument(JSONObject doc) {
	        Intent intent = new Intent(this.getApplicationContext(), WebViewVIActivity.class);
	        intent.putExtra("did", doc.optString("did"));
	        intent.putExtra("title", doc.optString("n"));
	        startActivityForResult(intent, 0);
        activeItem = null;
    }

    /**
     * Runs currentDoc and clears activeItem, so returning from the viewer allows the same item to
     * be tapped again.
     */
    private void showOrRunDoc(boolean checkCache) {
        this.runDocument(currentDoc, checkCache);
        activeItem = null;
    }

    /**
     * Returns when the document was cached, or null when the transport reports no time.
     * Subscriptions use subtype -1; the project ID comes from "projectID", then "pid", then the
     * current project.
     */
    private Date getDocCacheDate(JSONObject doc) {
        int objectSubType = subscriptionLevel ? -1 : doc.optInt("st");
        String objectID = doc.optString("did");
        String projectID = doc.optString("projectID");
        if (projectID == null || projectID.length() == 0) {
            projectID = doc.optString("pid");
            if (projectID == null || projectID.length() == 0) {
                projectID = myApp.getCurrentProject().getID();
            }
        }
        long cached = myApp.getBinaryTransport().getCachedTime(objectID, objectSubType, projectID);
        Date cache = (cached > 0) ? new Date(cached) : null;

        return cache;
    }

    protected void runDocument(JSONObject activeItem) {
        this.runDocument(activeItem, false);
    }

	/**
	 * Builds the viewer intent from the item's ID, name, subtype and project. The parameter
	 * shadows the field, so this.activeItem below is the selected list item, passed as "sub" for
	 * subscriptions.
	 */
	private void runDocument(JSONObject activeItem, boolean checkSubscriptionCache) {
		if (activeItem != null) {
			boolean isReport = activeItem.optInt("t") == EnumDSSObjectType.DSSObjectTypeReportDefinition;
			Intent intent = new Intent(this, DocumentViewerActivity.class);
			intent.putExtra("documentID", activeItem.optString("did"));
			intent.putExtra("documentName", activeItem.optString("n"));
			intent.putExtra("st", activeItem.optInt("st"));
			
			// Subscription items use "projectID" and result-set buttons use "pid", so both keys
			// are tried.
			String projectID = activeItem.optString("projectID");
			if (projectID == null || projectID.length() == 0) {
				projectID = activeItem.optString("pid");
			}
			intent.putExtra("projectID", projectID);
			intent.putExtra("isReport", isReport);
			intent.putExtra("isSubDoc", subscriptionLevel);
			if (subscriptionLevel && this.activeItem != null) {
				intent.putExtra("sub", this.activeItem.toString());
			}
			
			intent.putExtra("checkSubscriptionCache", checkSubscriptionCache);


            // The REQUEST performance event is started before the viewer launches, so the
            // measurement covers the document request.
            PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
            pd.start();
            pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.REQUEST, null);

		    this.startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first cancels a pending request and stays on the same list; only when nothing is
		// pending does it pop a list or, with an empty back stack, finish.
		if (cancelCurrentRequest()) {
			activeItem = null;
			if (currentListFragment != null) {
				currentListFragment.resetSelection();
			}
		} else if (fm.popBackStackImmediate()) {
			if (currentDoc != null) {
				currentDoc = null;
			}
			// Popping from the subscription view switches back to the object list, which is also
			// the side the popped entry belongs to.
			if (subscriptionLevel) {
				subscriptionLevel = false;
				activeItem = null;
				showObjectList();
			}
			// The visible fragment is read from the container because the pop replaced whatever
			// currentListFragment held.
			currentListFragment = (ObjectListFragment) fm.findFragmentById(R.id.object_list);
			String name = currentListFragment.getTag();
			int folderType = getIntent().getExtras().getInt(FOLDER_TYPE);
			// A custom button root with the no-subscription folder type shows the specified title,
			// or "Home", instead of the fragment tag.
			if (isAtCustomLevel() && folderType == FolderTypeNoSubscription) {
				name = getIntent().getExtras().getString(SPECIFIED_TITLE);
				name = (name == null)? getString(R.string.HOME): name;
			}
			this.setActionBarTitle(name);
            // At the root or the project list the tabs or spinner that updateList removed are
            // rebuilt.
            if (fm.getBackStackEntryCount() == 0 || isAtProjectLevel()) {
                this.setupActionbar();
            }
			currentListFragment.resetSelection();
			activeItem = null;
		} else {
			this.finish();
		}
	}

	@Override
	public void onBackStackChanged() {
        updateHomeButtonStatus();
		// Returning to a root list means no folder request can still be relevant, so activeItem is
		// cleared.
		if (isAtProjectLevel() || isAtCustomLevel()) {
			activeItem = null;
		}
	}
    
    /**
     * The up button is disabled only at the bottom of the back stack when the screen is used as
     * the home screen; at any deeper level it is enabled.
     */
    private void updateHomeButtonStatus() {
        boolean enabled = true;
        if (fm.getBackStackEntryCount() == 0) {
            boolean usedAsHomeScreen = usedAsHomeScreen();
            enabled = !usedAsHomeScreen;
        }
        this.getActionBar().setDisplayHomeAsUpEnabled(enabled);
        this.getActionBar().setHomeButtonEnabled(enabled);
    }

	private boolean cancelAllRequests() {
	    return cancelCurrentRequest();
	}

	/**
	 * Returns true only when a request was pending; it is then cancelled on the transport and any
	 * pull-to-refresh state on the selected tab is stopped.
	 */
	private boolean cancelCurrentRequest() {
		boolean didCancelCurrentRequest = true;
		if (currentRequest != null) {
			// cancel current request
            if (myApp != null) {
                if (myApp.getBinaryTransport() != null) {
                    myApp.getBinaryTransport().cancelRequest(currentRequest);
                }
            }
			currentRequest = null;
            // Tab 0 holds the folder lists and tab 1 the subscription list, so only the refresh
            // state of the list on screen is stopped.
            int index = getCurrentSelectedTab();
            if (index == 0 && currentListFragment != null) {
                if (currentListFragment.isRefreshing()) {
                    currentListFragment.stopRefreshing();
                    setActionBarRefreshing(false);
                }
            } else if (index == 1 && currentSubscriptionFragment != null) {
                if (currentSubscriptionFragment.isRefreshing()) {
                    currentSubscriptionFragment.stopRefreshing();
                    setActionBarRefreshing(false);
                }
            }
		} else {
			didCancelCurrentRequest = false;
		}
		return didCancelCurrentRequest;
	}

	/**
	 * Called after the login progress dialog is cancelled: with no list shown yet there is nothing
	 * to return to, so the activity finishes.
	 */
	public void postCancelDialog() {
		if (currentListFragment == null) {
			finish();
		} else {
			currentListFragment.resetSelection();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tablet tab positions follow setupActionbar: 0 is home or the root folder, 1 is
		// subscriptions.
		if (tab.getPosition() == 0) {
			subscriptionLevel = false;
			activeItem = null;
			this.homeTabSelected();
    	} else if (tab.getPosition() == 1) {
			subscriptionLevel = true;
			showSubscriptionList();
		}
        invalidateOptionsMenu();
	}

	@Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    // Reselecting a tab runs the same display code without changing subscriptionLevel or
	    // activeItem.
	    if (tab.getPosition() == 0) {
            this.homeTabSelected();
        } else if (tab.getPosition() == 1) {
            showSubscriptionList();
        }
    }

    /**
     * During setup this only shows the object list; a later manual selection runs the home-screen
     * action when the configuration's home screen type is a result set, by relaunching the main
     * intent with the HOME event.
     */
    private void homeTabSelected() {
        if (isNotManuallySelectHome) {
	        this.showObjectList();
            isNotManuallySelectHome = false;
        } else {
	        MobileHomeScreenSettings hss = myApp.getConfigObject().getHomescreenSettings();
	        if (hss.getType() == MobileHomeScreenSettings.HOMESCREEN_TYPE_RESULTSET) {
		        Intent intent = MstrApplication.getInstance().getMainIntent(this);
		        intent.putExtra("evt", MstrWebEvents.HOME);
		        intent.putExtra("com.ralrerix.android.webapp.ExternalUrl", "mstr://?evt=3995");
                this.startActivity(intent);
	        } else {
		        this.showObjectList();
	        }
        }
    }

    @Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Phone spinner positions follow setupActionbar: 0 is the home list, 1 is subscriptions;
		// other positions leave the menu unchanged.
		switch (position) {
			case 0: // Object List
				this.subscriptionLevel = false;
				activeItem = null;
				this.showObjectList();
				break;
			case 1: // Subscription List
				this.subscriptionLevel = true;
				this.showSubscriptionList();
				break;
			default:
				return;
		}
        invalidateOptionsMenu();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Shows cached subscriptions at once, then reconciles. The listener is set so the
	 * reconcile-end browse neither marks a refresh nor shows a toast.
	 */
	private void showSubscriptionList() {
		this.subscriptionBrowse(false, false);
		subscriptionUpdateListener.setRefresh(false);
        subscriptionUpdateListener.setShowRefreshMsg(false);
		myApp.reconcileSubscriptions(null);
	}

    /**
     * Builds the home list on first use when the screen opened on subscriptions, then swaps which
     * of the two list containers is visible.
     */
    private void showObjectList() {
        if (! initIsProjectListFragment) {
            initIsProjectListFragment = true;
            boolean hasCustomLevel = getIntent().getExtras().getBoolean(CUSTOM_BUTTONS);
            if (hasCustomLevel) {
            	this.showCustomButtonList();
            } else {
                if (rootFolder != null) {
                    // The root folder is opened only when no list has been shown yet; otherwise
                    // the existing list is just made visible again.
                    if (currentListFragment == null) { //by default open the root folder
                        MobileProjectSettings currentProject = myApp.getConfigObject().getProject(rootFolder.optString("pid"));
                        if (currentProject != null) {
                            login(currentProject.getServerSettings(), currentProject);
                        } else {
                            ErrorHandler.showErrorDialogWithOKButton(this, String.format(getString(R.string.PROJECT_NOT_FOUND_FOR_X), rootFolder.opt("n")), null);
                        }
                    }
                } else {
                	this.showProjectList();
                }
            }
        }
        
        this.updateHomeButtonStatus();
		this.findViewById(R.id.object_list).setVisibility(View.VISIBLE);
		this.findViewById(R.id.subscription_list).setVisibility(View.INVISIBLE);
	}

    /**
     * Sets both listener flags so the browse after reconciling ends the refresh banner and shows
     * the refreshed toast.
     */
    private void refreshSubscriptions() {
        subscriptionUpdateListener.setRefresh(true);
        subscriptionUpdateListener.setShowRefreshMsg(true);
		myApp.reconcileSubscriptions(null);
	}

	/**
	 * Requests the subscription list after cancelling any pending request; the response may arrive
	 * on any thread, so it is moved to the main thread when needed.
	 */
	private void subscriptionBrowse(final boolean refresh, final boolean showRefreshMsg) {
	    cancelCurrentRequest();

		try {
            RequestHelper.subsriptionBrowse(myApp, new RequestTransport.Callback() {
				@Override
				public void returnResponse(final String result, final boolean isSuccess) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						postSubscriptionBrowse(result, isSuccess, refresh, showRefreshMsg);
				    } else {
					    runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
                                postSubscriptionBrowse(result, isSuccess, refresh, showRefreshMsg);
						    }
					    });
				    }
				}

				@Override
				public void reportProgress(int progress) {
				}
			});
		} catch (JSONException e) {
			Log.e("MSTR Android", e.getMessage(), e);
		}
	}

	/**
	 * Applies a subscription response only while the subscription view is active and the screen is
	 * not stopped; failures show the response's "message" as a toast.
	 */
	private void postSubscriptionBrowse(final String result, final boolean success, final boolean refresh, final boolean showRefreshMsg) {
        if (currentSubscriptionFragment != null) {
            currentSubscriptionFragment.resetSelection();
        }

        if (isStopped || !subscriptionLevel) {
			activeItem = null;
			return;
		}
        JSONObject resultJSON = null;
		try {
            if (!success) {
                JSONObject resultObject = new JSONObject(result);
                Toast.makeText(this, resultObject.optString("message"), Toast.LENGTH_LONG).show();
                activeItem = null;
                return;
            }

            if (refresh) {
                if (currentSubscriptionFragment != null) {
                    if (currentSubscriptionFragment.isRefreshing()) {
                        currentSubscriptionFragment.stopRefreshing();
                    }

                }
                // As with folders, the refreshing banner and toast are cleared one second after a
                // refresh response.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setActionBarRefreshing(false);
                        if (showRefreshMsg) {
                            Toast.makeText(FolderBrowseActivity.this, getString(R.string.SUBSCRIPTION_REFRESH_MESSAGE), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 1000);
            }

            resultJSON = new JSONObject(result);

            this.currentSubscription = resultJSON;
            if(subscriptionLevel) {
				this.updateSubscriptionList();
			}
		} catch (JSONException e) {
			Log.e("MSTR Android", e.getMessage(), e);
		}
		currentRequest = null;
	}

	private void updateSubscriptionList() throws JSONException {
		setupSubscriptionList();
	}


	/**
	 * Sets up the subscription container: the up button is enabled only for the subscription-only
	 * folder type, the fragment is created once with the current items, and later calls only
	 * replace the adapter data.
	 */
	private void setupSubscriptionList() {
	    int folderType = getIntent().getExtras().getInt(FOLDER_TYPE);
	    boolean enabled = (folderType == FolderTypeOnlySubscription);
        this.getActionBar().setDisplayHomeAsUpEnabled(enabled);
        this.getActionBar().setHomeButtonEnabled(enabled);

		currentSubscriptionFragment = (ObjectListFragment) fm.findFragmentById(R.id.subscription_list);
		FragmentTransaction transaction = fm.beginTransaction();
		if (currentSubscriptionFragment == null) {
			currentSubscriptionFragment = new ObjectListFragment();
			subscriptionAdapter = new SubscriptionListAdapter(this);
			
			// Data is set only when the response has an "items" array, so a response without one
			// leaves the list empty or unchanged.
			if (currentSubscription != null && currentSubscription.optJSONArray("items") != null) {
				subscriptionAdapter.setData(currentSubscription.optJSONArray("items"));
			}
			
			currentSubscriptionFragment.setAdapter(subscriptionAdapter);
			transaction.add(R.id.subscription_list, currentSubscriptionFragment, getString(R.string.SUBSCRIPTION));
			transaction.commit();
		} else {
			if (subscriptionAdapter != null) {
				if (currentSubscription != null && currentSubscription.optJSONArray("items") != null) {
					subscriptionAdapter.setData(currentSubscription.optJSONArray("items"));
					subscriptionAdapter.notifyDataSetChanged();
				}
			}
		}

		this.findViewById(R.id.object_list).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.subscription_list).setVisibility(View.VISIBLE);
	}


    /**
     * Receives reconcile completion and reloads subscriptions if that view is active; refresh and
     * showRefreshMsg are one-shot settings that go back to their constructor values after each
     * reload.
     */
    private class SubscriptionUpdateListener implements ReconcilerService.ReconcileListener {
        private boolean refresh;
        private boolean refreshOrigin;
        private boolean showRefreshMsg;
        private boolean showRefreshMsgOrigin;

        public SubscriptionUpdateListener(boolean refresh, boolean showRefreshMsg) {
            this.refresh = refresh;
            this.refreshOrigin = refresh;
            this.showRefreshMsg = showRefreshMsg;
            this.showRefreshMsgOrigin = showRefreshMsg;
        }

        @Override
        public void onReconcileEnd() {
            // A reconcile that ends while the object list is shown is ignored, and the one-shot
            // flags stay set for the next one.
            if (subscriptionLevel) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        subscriptionBrowse(refresh, showRefreshMsg);
                        // Reset after the browse has been started, so the flags chosen by
                        // refreshSubscriptions or showSubscriptionList apply to one reload only.
                        refresh = refreshOrigin;
                        showRefreshMsg = showRefreshMsgOrigin;
                    }
                });
            }
        }

        public boolean isRefresh() {
            return refresh;
        }

        public void setRefresh(boolean refresh) {
            this.refresh = refresh;
        }

        public boolean showRefreshMsg() {
            return showRefreshMsg;
        }

        public void setShowRefreshMsg(boolean showRefreshMsg) {
            this.showRefreshMsg = showRefreshMsg;
        }
    }



/*  Reads a comma-separated path list from Downloads/TQMS/tqms.txt and deletes the file afterwards   */
public String[] getDocPathFromExtenalStorage(){
    	// Returns the segments of the file's first line, or null when storage is not mounted, the
    	// file is missing or unreadable, or the file is empty. Example: a first line
    	// "Sales,Reports,Q1" gives three segments. The file is deleted after reading, so the list
    	// is used once.
    	String state = Environment.getExternalStorageState();
    	String[] patharray=null;
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		
    		File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/TQMS/tqms.txt");
    		if(!directory.exists()) 
                Log.e("TQMS", "File not exist");
    	    else{
    	    	if(directory.canRead()){
    	    		FileInputStream fis=null;
    	    		InputStreamReader isr=null;
    	    		BufferedReader bsr=null;
    	    		try {
						fis= new FileInputStream(directory);
						isr= new InputStreamReader(fis);
	    	    		bsr= new BufferedReader(isr);
	    	    		String line=bsr.readLine();
	    	    		if(line!=null){
	    	    			// String.split drops trailing empty strings, so a line ending with
	    	    			// commas gives no empty final segment.
	    	    			patharray=line.split(",");
	    	    		}
	    	    		
					} catch (FileNotFoundException e) {
						e.printStackTrace();
			        } catch (IOException e) {
			        	e.printStackTrace();
					}finally{
						try {
							bsr.close();
							isr.close();
							fis.close();
							directory.delete(); 
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
    	    	}
    	    	
    	    }
    	}
		return patharray;
    }

	
	/**
	 * Scores every configured project name against the first path segment and pushes those above
	 * MIN_SIMILARITY as candidates labelled with index; the current server and project are updated
	 * for each project in turn.
	 */
	public void openPathFile(String pathName,int index){
			if(pathName!=null){
				List<MobileProjectSettings> projectlist=getProjects();
				ArrayList<JSONNode> nodeList = new ArrayList<JSONNode>();

				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}

				for(int i= 0;i < projectlist.size(); i++){
					MobileProjectSettings project = projectlist.get(i);
					MobileServerSettings server = this.getMobileServer(i);
					myApp.updateCurrentServerAndProject(server, project);
					String projectName = project.getName();
					int len = stringDistance(pathName, projectName);
					// Similarity is one minus the edit distance over the longer length. Example:
					// "Sales" against "Sale" has distance 1 and a longer length of 5, giving 0.8,
					// which passes; "abc" against "abd" gives 1 - 1/3 ≈ 0.67, which fails.
					float similarity = 1 - (float) len
							/ (projectName.length() > pathName.length() ? projectName.length() : pathName.length());
					if(similarity>MIN_SIMILARITY){
						JSONNode jnode = new JSONNode(project,server,similarity,index);
						nodeList.add(jnode);
					}
				}
				setStack(nodeList);
			}
		
	}
	
	/**
	 * Edit distance between s1 and s2, counting single-character inserts, deletes and
	 * substitutions, filled row by row in a (len1+1)×(len2+1) table. Example: "kitten" and
	 * "sitting" give 3.
	 */
	public int stringDistance(String s1, String s2) {
		    int len1 = s1.length();
		    int len2 = s2.length();
		    int[][] D = new int[len1 + 1][len2 + 1];
		    for (int i = 0; i <= len1; i++) {
		        for (int j = 0; j <= len2; j++) {
		            if (i == 0 && j == 0) {
		                D[i][j] = 0;
		            } else if (i == 0) {
		                D[i][j] = j;
		            } else if (j == 0) {
		                D[i][j] = i;
		            } else {
		                int ldiag = D[i-1][j-1];
		                int left = D[i][j-1];
		                int up = D[i-1][j];
		                // A matching character carries the diagonal value unchanged; otherwise one
		                // edit is added to the cheapest of substitute (diagonal), insert (left) or
		                // delete (up).
		                if ( s1.charAt(i-1) == s2.charAt(j-1)) { 
		                    D[i][j] = minValue(ldiag, left + 1, up + 1);
		                } else {
		                    D[i][j] = minValue(ldiag, left, up) + 1;
		                }
		            }
		        }
		    }
		return D[len1][len2];
	}
	
 	/**
 	 * Returns the smallest of the three values, with ties resolved to c.
 	 */
 	public int minValue(int a, int b, int c) {
		int min;
		if (a < b) {
			min = a;
		} else {
			min = b;
		}
		if (min >= c) {
			min = c;
		}
		return min;
	}
 	
 	/**
 	 * Pops the best remaining candidate and acts on it: a project is logged in to, a folder is
 	 * browsed, and a document or report is opened, which ends traversal. An empty stack ends
 	 * traversal by clearing tqmsPathes.
 	 */
 	public void traversalFolderBrowser(){
 		if(!isReportOpened){
 	 		if(!folderStack.isEmpty()) {
 	 			
 	 			JSONNode json=folderStack.pop();
 	 			if(json.isProject){
 	 				// folderIndex is taken from the node, so after login the response is matched
 	 				// against the segment that follows the project name.
 	 				myApp.updateCurrentServerAndProject(json.server, json.project);
 	 				if(dialog!=null){
 	 					dialog.dismiss();
 	 					dialog=null;
 	 				}
 	 				rootFolder = null;
 	 				folderIndex = json.folderIndex;
 	 				login(json.server,json.project);
 	 			}else{
 	 				cancelCurrentRequest();
 	 	            currentDoc = null;
 	 	            int type = json.json.optInt("t");
 	 	        	folderIndex = json.folderIndex;
 	 	            switch (type) {
 	 	                case EnumDSSObjectType.DSSObjectTypeFolder: 	                	
 	 	                	folderBrowse(json.json, false, false);
 	 	                    break;
 	 	                case EnumDSSObjectType.DSSObjectTypeDocumentDefinition:
 	 	                case EnumDSSObjectType.DSSObjectTypeReportDefinition: {
 	 	                	if (dialog != null) {
 	 	    					dialog.dismiss();
 	 	    					dialog = null;
 	 	    				}
 	 	                	// Clearing tqmsPathes and the stack before running keeps later
 	 	                	// responses and onStart from resuming traversal.
 	 	                	tqmsPathes=null;
 	 	                	currentDoc = json.json;
 	 	                	isReportOpened = true;
 	 	                	folderStack.clear();
 	 	                    showOrRunDoc(false);
 	 	                    break;
 	 	                }
 	 	                default:
 	 	                    break;
 	 	            }
 	 			}
 	 		} else {
 	 			if(dialog != null){
 	 				dialog.dismiss();
 	 				dialog=null;
 	 			}
 	 			tqmsPathes=null;
 	 		}

 		}
 		
 	}

 	/**
 	 * Scores each item's name against pathName; only folders qualify before the last segment and
 	 * only documents or reports at the last one, where index is the 1-based number of the segment
 	 * being matched.
 	 */
 	public void pathMatch(JSONArray ObjectArray, String pathName,int index){
 		ArrayList<JSONNode> nodeList = new ArrayList<JSONNode>();
 		for( int i=0;i< ObjectArray.length();i++){
 			JSONObject json;
			try {
				json = ObjectArray.getJSONObject(i);
	 			int type = json.optInt("t");
	 			// the last path segment must be a document or report, the others must be folders
	 			if((index != tqmsPathes.length || type == EnumDSSObjectType.DSSObjectTypeReportDefinition || type == EnumDSSObjectType.DSSObjectTypeDocumentDefinition) && (index >= tqmsPathes.length || type == EnumDSSObjectType.DSSObjectTypeFolder)) {
	 				String projectName = json.optString("n");
	 				int len = stringDistance(pathName, projectName);
	 				float similarity = 1 - (float) len
	 						/ (projectName.length() > pathName.length() ? projectName.length() : pathName.length());
	 				if (similarity > MIN_SIMILARITY) {
	 					JSONNode jnode = new JSONNode(json, similarity, index);
	 					nodeList.add(jnode);
	 				}
	 			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
 		}
 		setStack(nodeList);
 	}
 	/**
 	 * Sorts candidates by rising similarity and pushes them in that order, so the best match ends
 	 * on top and is popped first, while weaker ones remain as fallbacks above any older
 	 * candidates.
 	 */
 	public void setStack(ArrayList<JSONNode> nodeList){
 		Collections.sort(nodeList, new Comparator<JSONNode>() {
 			@Override
 			public int compare(JSONNode lhs,JSONNode rhs){
 				return Float.compare(lhs.similarity, rhs.similarity);
 			}
 			
 		});
 		for(int i=0; i<nodeList.size(); i++){
 			folderStack.push(nodeList.get(i));
 		}
 	}
 	
 	/**
 	 * A traversal candidate: either a project with its server or a folder or document JSON item,
 	 * with its name similarity and the path index to continue from.
 	 */
 	private class JSONNode{
 		JSONObject json;
 		MobileProjectSettings project;
 		MobileServerSettings server;
 		float similarity;
 		/**
 		 * Copied into the activity's folderIndex when the node is popped, which decides which
 		 * segment the next response is matched against.
 		 */
 		int folderIndex;
 		boolean isProject;
 		
 		public JSONNode( JSONObject json, float similarity, int index){
 			this.json=json;
 			this.similarity = similarity;
 			this.folderIndex = index;
 			this.isProject = false;
 		}
 		public JSONNode(MobileProjectSettings project, MobileServerSettings server, float similarity, int index){
 			this.project = project;
 			this.server = server;
 			this.similarity = similarity;
 			this.isProject = true;
 			this.folderIndex = index;
 		}
 	}
	/**
	 * Pull-to-refresh from either list; a folder list refreshes only when no request is pending
	 * and it has a parent folder, and the subscription list re-reconciles.
	 */
	@Override
	public void onFragmentRefresh(Fragment fragment) {
		if (fragment == currentListFragment) {
		    JSONObject parent = (currentListFragment == null)? null: currentListFragment.getParentObject();
		    if (currentRequest == null && parent != null) {
		        folderBrowse(parent, parent.optBoolean("sysFolder"), true);
                this.setActionBarRefreshing(true);
		    }
		} else if (fragment == currentSubscriptionFragment) {
			this.refreshSubscriptions();
            this.setActionBarRefreshing(true);
		}
	}

	/**
	 * While refreshing, the action bar's custom view is replaced by a view with the system action
	 * bar's background and a centred "refreshing" label; false restores the base class's custom
	 * view.
	 */
	private void setActionBarRefreshing(boolean isRefreshing) {
	    if (isRefreshing) {
            // Looks up the platform's own action bar view by its resource name so the replacement
            // view can reuse its background.
            int id = this.getResources().getIdentifier("action_bar", "id", "android");
            View view = this.findViewById(id);
            Drawable background = view.getBackground();

            RelativeLayout actionBarProgressBar = new RelativeLayout(this);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBarProgressBar.setLayoutParams(layoutParams);
            actionBarProgressBar.setBackground(background);

            TextView textView = new TextView(this);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            textView.setLayoutParams(textParams);
            textView.setText(this.getResources().getString(R.string.FB_REFRESHING));
            textView.setTextSize(16f);
            textView.setTextColor(0xffffffff);
            actionBarProgressBar.addView(textView);
            this.getActionBar().setCustomView(actionBarProgressBar);
        } else {
            this.getActionBar().setCustomView(this.actionBarCustomView);
        }
    }

    /**
     * Returns the selected tab on tablets or the spinner position on phones, falling back to 0
     * when nothing is selected.
     */
    private int getCurrentSelectedTab() {
        int index = 0;
        if (myApp.isTablet()) {
            index = this.getActionBar().getSelectedTab() == null ? 0 : this.getActionBar().getSelectedTab().getPosition();
        } else {
            if (this.actionBarSpinner != null) {
                index = this.actionBarSpinner.getSelectedItemPosition() >= 0 ? this.actionBarSpinner.getSelectedItemPosition() : 0;
            }
        }
        return index;
    }

	/**
	 * Checks the fragment actually in the list container, which can differ from
	 * currentListFragment right after back-stack changes.
	 */
	protected boolean isAtProjectLevel() {
		boolean isProjectLevel = false;
        if (fm != null) {
            ObjectListFragment fragment = (ObjectListFragment) fm.findFragmentById(R.id.object_list);
            if (fragment != null) {
	            MSTRObjectListAdapter adapter = fragment.getAdapter();
                if (adapter instanceof ProjectListAdapter) {
                    isProjectLevel = true;
                }
            }
        }
		return isProjectLevel;
	}

	protected boolean isAtCustomLevel() {
		boolean result = false;
		if (currentListFragment != null) {
			MSTRObjectListAdapter adapter = currentListFragment.getAdapter();
			if (adapter instanceof CustomFolderButtonListAdapter) {
				result = true;
			}
		}
		return result;
	}

    /**
     * Refresh is offered only when online and either a folder list or the subscription tab is
     * showing. Example: the project list on tab 0 gives atProjectLevel true and tab selection
     * false, so hasCurrentProject is false and refresh is hidden.
     */
    public boolean shouldDisplayRefresh() {
        boolean result = true;
        boolean atProjectLevel = this.isAtCustomLevel() || this.isAtProjectLevel();
        boolean isSubscriptionTabSelected = this.getCurrentSelectedTab() != 0;
        boolean hasCurrentProject = !atProjectLevel || isSubscriptionTabSelected;
        boolean networkAvaiable = myApp.isAppOnline();
	
        if (!hasCurrentProject || !networkAvaiable) {
            result = false;
        }
        return result;
    }
}
