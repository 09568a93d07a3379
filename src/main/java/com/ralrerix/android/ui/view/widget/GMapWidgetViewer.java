/*
 * Shows the rows of a grid on a Google map as markers, bubbles or a density tile overlay, and lets
 * the user draw regions, list the markers in them, open info windows, switch metric and map type,
 * and re-query data for the visible area. The constructor gives the map container a unique id,
 * populateWidgetContent builds the controls, and once the attached fragment calls onMapReady the
 * listeners are installed and addMarkersToMap starts AddMarkersAsync. That task gathers points in
 * the background and adds markers on the main thread. Each marker's title carries its marker index
 * as a string, which every handler parses to find the grid row. Marker icons come from
 * getMarkerThresholdBD: cache misses start image fetches, and the grid indices waiting on each URL
 * are re-iconed once the image arrives.
 */
package com.ralrerix.android.ui.view.widget;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.model.RWGridCellValue;
import com.ralrerix.android.model.RWGridHeaderRow;
import com.ralrerix.android.model.RWGridImpl;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.DragInfoPagerAdapter;
import com.ralrerix.android.ui.adapter.GMapSpinnerImageAdapter;
import com.ralrerix.android.ui.adapter.MarkersListViewAdapter;
import com.ralrerix.android.ui.adapter.MetricSpinnerAdapter;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GMapWidgetViewerController;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.fragment.AlertDialogFragment;
import com.ralrerix.android.ui.fragment.GMapFragment;
import com.ralrerix.android.ui.view.DragViewPager;
import com.ralrerix.android.ui.view.helper.BubbleMarkerIconFactory;
import com.ralrerix.android.ui.view.helper.DensityMapTileProvider;
import com.ralrerix.android.ui.view.helper.EnumGraphicType;
import com.ralrerix.android.ui.view.helper.EnumRegionSelector;
import com.ralrerix.android.ui.view.helper.EnumSortOrder;
import com.ralrerix.android.ui.view.helper.GMapFragmentWrapper;
import com.ralrerix.android.ui.view.helper.GMapRegion;
import com.ralrerix.android.ui.view.helper.GMapRegionCanvas;
import com.ralrerix.android.ui.view.helper.MapWidgetHelper;
import com.ralrerix.android.ui.view.helper.MapsUtils;
import com.ralrerix.android.ui.view.helper.MarkerListItem;
import com.ralrerix.android.utils.Cache;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.IntentHelper;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One view receives callbacks from the map fragment, the alert dialog, the Play services client,
 * key events, the draggable info window pager and the image data service, so all of them share the
 * marker, region and selection state held in the fields below.
 */
public class GMapWidgetViewer extends WidgetViewer implements 
                                                    GMapFragment.GMapCallback, 
                                                    AlertDialogFragment.Callback, 
                                                    GoogleApiClient.ConnectionCallbacks,
                                                    GoogleApiClient.OnConnectionFailedListener, 
                                                    View.OnKeyListener, 
                                                    DragInfoPagerAdapter.DraggableInfoWindowCallback,
                                                    DataService.DataServiceCallback {
    public static final String TAG = GMapWidgetViewer.class.getName();
    
    /**
     * Field initializers run after the superclass constructor, so getResources() is usable here.
     * The value is added to, or subtracted from, the bottom margin of the refresh-search control
     * so it clears the draggable info window.
     */
    private final int GMAP_BOTTOM_PADDING = (int) getResources().getDimension(R.dimen.map_info_window_drag_view_height);
    /**
     * Below this camera zoom the refresh label asks the user to zoom in, and refreshSearch refuses
     * to re-query; at zoom 4 no search is sent, at zoom 5 it is.
     */
    private final int MIN_ZOOM_THRESHOLD = 5;
    private final int ALERT_GOOGLE_PLAY_SERVICES = 1;
    /**
     * Request code handed to the location-disabled dialog and returned through doPositiveClick,
     * which then opens the system location settings.
     */
    private final int ALERT_LOCATION_SERVICES = 2;

    private MapWidgetHelper helper;
    
    public GoogleMap gMap;
    private GMapFragment mapFragment;
    /**
     * Static and shared by every instance: it collects the container id of each map fragment added
     * by addMapFragmentIfAttached and is exposed through getGMapFragmentIDs.
     */
    private static List<Integer> gMapFragmentIds;
    /**
     * Counter behind generateMapContainerId; the first container created gets id 100.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(100); 
    public GMapFragmentWrapper mapFragmentWrapper;
    
    private Button selectMapTypeBtn;
    private View multiSelectDoneBtn;
    private ImageButton searchPlaceBtn;
    private ImageButton myLocationBtn;
    private LinearLayout refreshSearch;
    private LinearLayout regionsList;
    private ListView regionMarkersList;
    private RelativeLayout regionsWrapper;
    private LinearLayout regionMarkersView;
    private LinearLayout toastLayout;
    
    private Spinner selMetricDropdown;
    private Spinner selRegion;
    private ScrollView regionsScrollWrap;
    
    private LatLng firstLatLng;
    private LatLng lastLatLng;

    private LatLngBounds.Builder mLatLngBoundsBuilder;
    
    /**
     * Current marker-loading and icon-update tasks; their onCancelled handlers compare against
     * these fields to decide whether to re-enable user actions.
     */
    private AddMarkersAsync addMarkersTask;
    private UpdateMarkerIconsAsync updateMarkersTask;
    private ViewGroup mapToolbar;
    
    /**
     * Marker index whose icon is drawn in the selected state and whose info window is open, or
     * null when nothing is selected; most click, swipe and dismiss handlers reset the old marker
     * before replacing this value.
     */
    private Integer lastSelectedMarkerIndex = null;
    /**
     * Position in the regions list last opened: 0 means all selected markers together, n means
     * mstrRegionList entry n-1; resetRegionsListGroup uses it to un-highlight those markers.
     */
    private Integer lastSelectedRegion;
    /**
     * Snapshot of the last drawn stroke and its screen bounding rectangle, captured on ACTION_UP
     * in dispatchTouchEvent and consumed by addRegion as the region's image and corner points.
     */
    private Bitmap lastRegionBitmap;
    private RectF lastRegionBoundingRect;
    
    private boolean isAttached;
    private boolean inRegionSelectionMode = false;
    private boolean canDrawOnMap = false;
    private boolean infoWindowSwiped = false;
    private boolean isAtHome = false;
    /**
     * When true, addMarkersToMap clears regions, the map and the helper's points and
     * AddMarkersAsync rebuilds every marker; onPostExecute sets it back to false.
     */
    private boolean resetMarkers = true;
    /**
     * True while AddMarkersAsync runs, so toggleMetric ignores metric changes until the markers
     * exist.
     */
    private boolean isLoadingMarkers = false;
    
    /**
     * Position in this list equals the marker index written into each marker's title, so
     * markers.get(Integer.valueOf(title)) returns the same marker.
     */
    private List<Marker> markers;
    private SparseArray<Marker> markersOnScreen;
    
    /**
     * Spinner positions are read as EnumRegionSelector ordinals by onRegionSelectorClick and
     * resetRegionSelSpinner, so this order must match that enum.
     */
    private String[] regionTypesList = {"Select","Circle", "Rectangle", "Multi-marker", "Freeform", "Delete"};
    private String[] regionTypesSansMultiList = {"Select","Circle", "Rectangle", "Freeform"};

    private GMapSpinnerImageAdapter regionTypesAdapter;
    private GMapSpinnerImageAdapter regionTypesDensityAdapter;
    
    /**
     * Working list for the region being built: filled by identifyMarkersInRegion or by taps in
     * multi-marker mode, copied into a GMapRegion by addRegion, then cleared.
     */
    private List<Integer> markerIndicesInRegion = new ArrayList<Integer>();
    /**
     * Regions created so far; a region's number is its position plus one, matching the regions
     * list where position 0 stands for all selected markers.
     */
    private List<GMapRegion>  mstrRegionList = new ArrayList<GMapRegion>();
    /**
     * Rebuilt by generateMarkerListForRegion after sorting, so row i of the marker list maps to
     * marker index posToMarkerIndexList.get(i).
     */
    private List<Integer> posToMarkerIndexList = new ArrayList<Integer>();
    /**
     * Union of the marker indexes captured by every region; postRegionCreate sends all of them as
     * one row selection.
     */
    private Set<Integer> selectedMarkerIndexes = new HashSet<Integer>(100);
    
    private GMapRegionCanvas regionCanvas;
    private PolygonOptions polygonOptions;

    private Toast gMapToast;
    
    /**
     * Image bookkeeping: file names not found among local drawables, URLs already requested, URLs
     * whose fetch failed, and for each pending URL the grid indexes whose markers wait for that
     * image.
     */
    private Set<String> notInDrawables;
    private Set<String> markerImageUrls;
    private Set<String> missingImages;
    private Map<String, List<Integer>> markerImageToGridIndexList;
    
    private DensityMapTileProvider densityMapTileProvider;
    private TileOverlay densityTileOverlay;
    private TileOverlayOptions densityTileOverlayOptions;

    private GoogleApiClient  googleApiClient;
    private Location mCurrentLocation;
    
    /**
     * Bound to the main looper so work posted from callbacks touches views and map objects on the
     * UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private DragViewPager mDraggableInfoWindowViewer;
    /**
     * Saved by addMarkersToMap and notified at the end of AddMarkersAsync.onPostExecute, once the
     * new markers are on the map.
     */
    private IViewerController.HandleEventCallback updatePointsHandleEventCallback;
    
    private DocumentViewerActivity viewActivity;
    /**
     * Only set for density maps: camera callback that re-adds the tile overlay with the projection
     * in place after moveToBoundingRect's animation finishes or is cancelled.
     */
    private GoogleMap.CancelableCallback addMarkersCallback = null;
    
    /**
     * Sort codes for the marker list: 0 sorts by label; other values select a metric and direction
     * as decoded in generateMarkerListForRegion.
     */
    private int sortMarkerListBy;
    private int sortAllRegionsMarkersListBy;
    
    private InfoWindowViewerController.DefaultInfoWindowStatusListener psIWStatusListener = new PSInfoWindowStatusListener();
    /**
     * When the PS info window is about to close, popoverDismissed restores the selected marker's
     * normal icon.
     */
    protected class PSInfoWindowStatusListener extends InfoWindowViewerController.DefaultInfoWindowStatusListener {
        
        @Override
        public void onInfoWindowWillDismiss(InfoWindowViewerController infoWindowViewerController) {
            popoverDismissed();
        }
    }

    /**
     * On each broadcast it receives, the refresh-search label is recomputed so the offline text
     * appears or clears with connectivity.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRefreshSearchText();
        }
    };

    private GMapWidgetViewerController mGMapWidgetViewerController;



    /**
     * Activity and map helper are read from the controller before inflating, and the wrapper
     * receives a generated id so the fragment transaction in addMapFragmentIfAttached targets this
     * instance's container even when several map widgets share one activity.
     */
    public GMapWidgetViewer(Context context, GMapWidgetViewerController controller) {
        super(context, controller);
        mGMapWidgetViewerController = controller;
        
        viewActivity = getController().getCommander().getDocumentViewerActivity();
        helper = getController().getMapWidgetHelper();
        LayoutInflater.from(mContext).inflate(R.layout.widget_map, this);
        
        mapFragmentWrapper = (GMapFragmentWrapper) findViewById(R.id.map_root_layout);
        mapFragmentWrapper.setId(generateMapContainerId());

        setTag(TAG);
        // isAttached gates addMapFragmentIfAttached, so the map fragment is only added while this
        // view is in a window.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
                isAttached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                isAttached = false;
            }
        });
    }

    // Thread-safe id generator for the map container views.
    private static int generateMapContainerId() {
        // Compare-and-set loop: another thread that moves the counter first makes compareAndSet
        // fail, and the loop rereads. Each call returns the current value and stores the next,
        // e.g. returns 100 and leaves 101; at 0x00FFFFFF that value is returned and the counter
        // restarts at 1.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    @Override
    public void populateWidgetContent() {
        initMapWidget();
    }
    
    private GMapWidgetViewerController getController() {
        return mGMapWidgetViewerController;
    }
    
    public Set<Integer> getSelectedMarkerIndexes() {
        return selectedMarkerIndexes;
    }
    
    public void resetSelectedMarkerIndexes() {
        selectedMarkerIndexes.clear(); 
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if(keyCode == KeyEvent.KEYCODE_BACK && lastSelectedMarkerIndex != null) {
            withdrawInfoWindow();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    /**
     * The clicked list row carries its marker index as a tag string; it is parsed and handed to
     * selectMarkerWithIndex.
     */
    public void onMarkerListItemClick(View v) {
        int markerIndex = Integer.parseInt(v.getTag().toString());
        selectMarkerWithIndex(markerIndex);
    }
    
    public int getTotalSelectedMarkers() {
        return selectedMarkerIndexes == null ? 0 : selectedMarkerIndexes.size();
    }
    
    public List<Integer> getPosToMarkerIndexList() {
        return posToMarkerIndexList;
    }
    
    public void onRegionClick(View view) {
        // adapter position is passed in as a tag of the parent view
        int pos = Integer.parseInt(((ViewGroup)view.getParent()).getTag().toString());
        lastSelectedRegion = pos;
        showRegionsMarkersList(pos);
    }
    
    /**
     * Does nothing until onMapReady has set gMap. Otherwise it forces a full reload, hides the
     * refresh control and an open draggable info window, and passes the callback to be notified
     * once markers are re-added.
     */
    public void updatePoints(IViewerController.HandleEventCallback handleEventCallback) {
        if(gMap != null) {
            resetMarkers = true;
            if(refreshSearch != null && refreshSearch.getVisibility() == View.VISIBLE)
                hideRefreshSearch();
            if (mDraggableInfoWindowViewer != null) {
                if (mDraggableInfoWindowViewer.getVisibility() == View.VISIBLE) {
                    mDraggableInfoWindowViewer.getController().hideInfoWindow();
                }
            }
            addMarkersToMap(handleEventCallback);
        }
    }
    
    /**
     * The image sets persist across re-initialisation, so known-missing drawables and failed URLs
     * are not retried, while the per-URL waiting list is replaced because it holds grid indexes of
     * the old markers.
     */
    private void initWidgetVariables() {
        if(notInDrawables == null)
            notInDrawables = new HashSet<String>();
        if(markerImageUrls == null)
            markerImageUrls = new HashSet<String>();
        if(missingImages == null)
            missingImages = new HashSet<String>();
        
        markerImageToGridIndexList = new HashMap<String, List<Integer>> ();
        
        canDrawOnMap = false;
        inRegionSelectionMode = false;
        
        // 0 sorts by the attribute label
        sortMarkerListBy = 0;
        sortAllRegionsMarkersListBy = 0;
    }
    
    private void initMapWidget() {
        // Order matters: the image sets must exist before initDefaultMarkerBitmap may call
        // fetchImage, and the toolbar is built before initRegionsView so the scroll list it found
        // is reused.
        initWidgetVariables();
        initGMap();
        initMapToolbar();
        initCustomControls();
        initToasts();
        initRegionsView();
        initRegionCanvas();
        initDefaultMarkerBitmap();
    }
    
    private void initGMap() {
        // Adds the fragment only if the view is attached; MapsInitializer prepares the Maps
        // classes such as BitmapDescriptorFactory, and a failure there is only logged.
        addMapFragmentIfAttached();
        
        try {
            MapsInitializer.initialize(mContext);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }
    
    private void initCustomControls() {
        // Wires the refresh control and links the draggable pager and its controller in both
        // directions, then registers this view for swipe events. The location client is built once
        // and connected unless already connected or connecting, since moveToCurrentLocation reads
        // its last location.
        refreshSearch = (LinearLayout) findViewById(R.id.refreshSearch);
        refreshSearch.setOnClickListener(refreshSearchClicked);
        
        mDraggableInfoWindowViewer = (DragViewPager) findViewById(R.id.draggable_info_window);
        mDraggableInfoWindowViewer.setController(getController().getDraggableInfoWindowViewerController());
        getController().getDraggableInfoWindowViewerController().setDraggableInfoWindowViewer(mDraggableInfoWindowViewer);
        
        mDraggableInfoWindowViewer.getPagerAdapter().getEventListeners().addListener(this);
        
        if(googleApiClient == null)
        googleApiClient = new GoogleApiClient.Builder(mContext)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).build();
        if(!googleApiClient.isConnected() &&  !googleApiClient.isConnecting())
            googleApiClient.connect();

    }

    
    /**
     * Public so callers can retry after the view attaches; the null check on mapFragment keeps a
     * second fragment from being added. The fragment reports back through onMapReady, and each
     * container id used is recorded in the static list.
     */
    public void addMapFragmentIfAttached() {
        if(isAttached && mapFragment == null) {
            mapFragment = new GMapFragment();
            mapFragment.setMapCallback(this);
            viewActivity.getFragmentManager().beginTransaction().add(mapFragmentWrapper.getId(), mapFragment).commit();
            if(gMapFragmentIds == null) {
                gMapFragmentIds = new ArrayList<Integer>();
            }
            gMapFragmentIds.add(mapFragmentWrapper.getId());
        }
    }
    
    
    /**
     * The wrapper stays invisible while it resets; on the first call the scroll view and its inner
     * list are looked up, later calls remove the old region rows and hide them.
     */
    private void initRegionsView() {

        if(regionsWrapper == null)
            regionsWrapper = (RelativeLayout) findViewById(R.id.regionsListContainer);
                
        regionsWrapper.setVisibility(View.INVISIBLE);
        
        if(regionsScrollWrap == null) {
            regionsScrollWrap = (ScrollView) regionsWrapper.findViewById(R.id.regionScrollList);
            regionsList = (LinearLayout)regionsScrollWrap.getChildAt(0);
        }
        else {
            regionsList.removeAllViews();
            regionsList.setVisibility(View.GONE);
            regionsScrollWrap.setVisibility(View.GONE);
        }
        
        if(regionMarkersView == null)
            regionMarkersView = (LinearLayout) regionsWrapper.findViewById(R.id.regionsMarkersView);
        regionMarkersView.setVisibility(View.GONE);
        
        regionsWrapper.setVisibility(View.VISIBLE);
        
        if(regionMarkersList == null)
            regionMarkersList = (ListView) findViewById(R.id.regionMarkersList);
        regionMarkersList.setVisibility(View.GONE);
    }
    
    
    private void initMapToolbar() {
        // The location button shows only when the security handler allows location services and
        // the helper enables the button. Region tools and the map-type and metric controls each
        // depend on their own helper setting; when disabled their views are set to GONE.
        mapToolbar = (ViewGroup) findViewById(R.id.gmap_toolbar);
        
        myLocationBtn = (ImageButton) mapToolbar.findViewById(R.id.myLocationBtn);
        
        Boolean showCurrentLocationButton = (MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.LocationServices) && helper.showCurrentLocationButton());
        if(showCurrentLocationButton) {
            myLocationBtn.setImageDrawable(getResources().getDrawable(R.drawable.mstr_ic_location_found));
            myLocationBtn.setOnClickListener(myLocationClickListener);
        }
        else {
            myLocationBtn.setVisibility(View.GONE);
        }
        
        multiSelectDoneBtn = mapToolbar.findViewById(R.id.multiSelectDoneBtn);
        selRegion = (Spinner) mapToolbar.findViewById(R.id.selectRegion);
        
        regionsWrapper = (RelativeLayout) findViewById(R.id.regionsListContainer);
        regionMarkersView = (LinearLayout) regionsWrapper.findViewById(R.id.regionsMarkersView);
        regionMarkersList = (ListView) findViewById(R.id.regionMarkersList);
        
        if(helper.showMapToolbar(getContext())) {
            regionsWrapper.setVisibility(View.INVISIBLE);
            multiSelectDoneBtn.setVisibility(View.INVISIBLE);
            multiSelectDoneBtn.setOnClickListener(individualSelDoneClickListener);
            selRegion.setVisibility(View.VISIBLE);

            regionTypesAdapter = new GMapSpinnerImageAdapter(mContext, R.layout.gmap_spinner_dropdown_item, regionTypesList, R.array.maps_region_icons, R.layout.gmap_spinner_row);
            regionTypesDensityAdapter = new GMapSpinnerImageAdapter(mContext, R.layout.gmap_spinner_dropdown_item, regionTypesSansMultiList, R.array.maps_region_icons_sans_multi, R.layout.gmap_spinner_row);
            
            // The selection is reset to Select before the listener is installed, so the
            // region-type spinner starts in the non-drawing state.
            selRegion.setAdapter(regionTypesAdapter);
            resetRegionSelSpinner();
            selRegion.setOnItemSelectedListener(regionSelectedListener);
        
            regionsWrapper.setVisibility(View.INVISIBLE);
            
            if(regionsScrollWrap == null) {
                regionsScrollWrap = (ScrollView) regionsWrapper.findViewById(R.id.regionScrollList);
                regionsList = (LinearLayout)regionsScrollWrap.getChildAt(0);
            }
            else {
                regionsList.removeAllViews();
                regionsList.setVisibility(View.GONE);
                regionsScrollWrap.setVisibility(View.GONE);
            }
            
            regionMarkersView.setVisibility(View.GONE);
            
            regionsWrapper.setVisibility(View.VISIBLE);
        } else {
            multiSelectDoneBtn.setVisibility(View.GONE);
            selRegion.setVisibility(View.GONE);
            regionsWrapper.setVisibility(View.GONE);
            regionMarkersView.setVisibility(View.GONE);
        }
        regionMarkersList.setVisibility(View.GONE);
        
        selectMapTypeBtn = (Button) mapToolbar.findViewById(R.id.selectMapTypeBtn);
        selMetricDropdown = (Spinner) mapToolbar.findViewById(R.id.selectMetric);
        
        if(helper.showMapViewOptions(getContext())) {
            selectMapTypeBtn.setOnClickListener(mapTypeToggleListener);
            setupMetricsSpinner();
        } else {
            selectMapTypeBtn.setVisibility(View.GONE);
            selMetricDropdown.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onMapReady(GoogleMap map) {
        Log.i(TAG, "onMapReady called. map=" + map);
        gMap = map;
        
        initMapTypeFromDoc(selectMapTypeBtn);
        
        gMap.setOnCameraChangeListener(cameraChangeListener);
        gMap.setOnMarkerClickListener(markerClickListener);
        gMap.getUiSettings().setZoomControlsEnabled(false);
        gMap.setInfoWindowAdapter(mapInfWndAdapter);
        gMap.setOnMapClickListener(mapClickListener);

        initPoints();
    }

    /**
     * Re-icons existing markers after the selected metric changes. The background loop only
     * publishes indexes; icons are built and applied in onProgressUpdate on the main thread.
     */
    protected class UpdateMarkerIconsAsync extends AsyncTask<ArrayList<Marker>, Object, Boolean> {
        private String TAG = UpdateMarkerIconsAsync.class.getSimpleName();
        /**
         * Every 50th marker, starting at index 0, the loop sleeps 25 ms so queued progress updates
         * can drain; 120 markers sleep at i = 0, 50 and 100, 75 ms in all.
         */
        private int chunks = 50;
        ArrayList<Marker> markersList = null;
        BitmapDescriptor bd = null;
        
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
            Commander lCommander = getController().getCommander();
            Commander.disableUserAction(lCommander.getDocumentViewerActivity(),
                Commander.EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
            
            BubbleMarkerIconFactory.getInstance(getContext()).setSelected(false);
        }
        
        @Override
        protected Boolean doInBackground(ArrayList<Marker>... params) {
            Log.i(TAG, "in doInBackground");
            markersList = params[0];
            if(markersList == null || markersList.size() == 0)
                markersList = (ArrayList<Marker>) markers;
            
            if(markersList == null || markersList.size() == 0) {
                return true;
            }
            
            if(helper.getGraphicType() == EnumGraphicType.MARKER && !helper.useThresholds()) 
                return true;
            
            int size = markersList.size();
            for( int i = 0; i < size; i++) {
                // Icons are computed and applied in onProgressUpdate on the main thread.
                int gridIndex = helper.getMarkerIndexToGridIndexMapping().get(i);
                
                publishProgress(i, gridIndex);
                if(i % chunks == 0) {
                    try {
                        Thread.sleep(chunks / 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage());
                    }
                }
            }

            return true;
        }

        
        @Override
        protected void onProgressUpdate(Object... values) {
            if (gMap != null) {
                if(markersList != null) {
                    Integer markerIndex = (Integer) values[0];
                    BitmapDescriptor bd = getMarkerThresholdBD(markerIndex, (Integer) values[1], false);
                    Marker marker = markersList.get(markerIndex);
                    if(marker != null) {
                        if(helper != null && helper.getGraphicType() == EnumGraphicType.BUBBLE)
                            marker.setAnchor(0.5f, 0.5f);
                        if(bd != null)
                            marker.setIcon(bd);
                        marker.setVisible(true);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean res) {
            Log.i(TAG, "onPostExecute");
            getController().getCommander().enableUserAction();
        }

        @Override
        protected void onCancelled() {
            // A task replaced by toggleMetric leaves the overlay to its successor.
            if (updateMarkersTask == this)
                getController().getCommander().enableUserAction();
        }

    }

    
    /**
     * Loads all points for the grid: the background part collects points and bubble values, and
     * onPostExecute adds markers or the density overlay, since map objects are created on the main
     * thread.
     */
    protected class AddMarkersAsync extends AsyncTask<Void, Integer, Boolean> {

        private String TAG = "AddMarkersAsync";
        int chunks = 500;
        BitmapDescriptor bd = BitmapDescriptorFactory.defaultMarker();
        List<LatLng> latLngPoints;
        List<BitmapDescriptor> bubbleBDList;
        /**
         * Start time of the task, used only for the timing log lines in onPostExecute.
         */
        Date startDate = new Date();

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
            mLatLngBoundsBuilder = null;
            lastSelectedMarkerIndex = null;
            isLoadingMarkers = true;
            Commander lCommander = getController().getCommander();
            Commander.disableUserAction(lCommander.getDocumentViewerActivity(),
                Commander.EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            Log.i(TAG, "in doInBackground");

            //check if resetMarker is set to true, density map lazy loads
            if(resetMarkers && helper.getGraphicType() != EnumGraphicType.DENSITY) {
                if(helper.getGraphicType() == EnumGraphicType.AREA) {
                    isLoadingMarkers = false;
                    return true;
                }

                Date start = new Date();
                latLngPoints = helper.getLatLngPoints();
                int size = helper.getLatLngPoints().size();
                markers = new ArrayList<Marker>(size);
                if(helper.getGraphicType() == EnumGraphicType.BUBBLE)
                    helper.calculateBubbleValues();
                Log.i(TAG, "time to get markers and calculate bubble values = " + (new Date().getTime() - start.getTime()));
            }  else {
                densityMapTileProvider = new DensityMapTileProvider();
                densityMapTileProvider.setTheme(1);
                densityMapTileProvider.createPointsInTileCache(helper.getLatLngPoints());
                isLoadingMarkers = false;
                return true;
            }
            
            Log.i(TAG, "Done with background");
            return true;
        }


        @Override
        protected void onPostExecute(Boolean res) {

            Log.i(TAG, "onPostExecuteStart");
            Date curTime;
            switch(helper.getGraphicType()) {
                case BUBBLE:
                case MARKER: {
                    curTime = new Date();
                    bd = BitmapDescriptorFactory.defaultMarker();
                    if (gMap != null) {
                        int markerIndex = 0;
                        Log.i(TAG, "size = " + latLngPoints.size());
                        List<LatLng> llPoints = latLngPoints;
                        MarkerOptions options = new MarkerOptions();
                        for (LatLng ltLng : llPoints) {
                            int gridIndex = helper.getMarkerIndexToGridIndexMapping().get(markerIndex);
                            bd = getMarkerThresholdBD(markerIndex, gridIndex, false);
                            options.position(ltLng).title("" + markerIndex).visible(true).icon(bd);

                            Marker marker = gMap.addMarker(options);
                            if (marker != null && markers != null) {
                                markers.add(marker);
                                if(helper != null && helper.getGraphicType() == EnumGraphicType.BUBBLE)
                                    marker.setAnchor(0.5f, 0.5f);
                            }
                            markerIndex++;
                        }

                    }
                    Log.i(TAG, "immidiate time diff = " +(new Date().getTime() - curTime.getTime()));
                    Log.i(TAG, "added markers diff = " +(new Date().getTime() - startDate.getTime()));

                    break;
                }
                case DENSITY:
                    // Density maps get their overlay now and again through addMarkersCallback once
                    // the camera animation to the data bounds ends, each time with the provider
                    // holding the current projection.
                    densityTileOverlayOptions = new TileOverlayOptions();
                    densityMapTileProvider.setProjection(gMap.getProjection());
                    densityTileOverlay = gMap.addTileOverlay(densityTileOverlayOptions.tileProvider(densityMapTileProvider));
                    addMarkersCallback = new GoogleMap.CancelableCallback(){
                        @Override
                        public void onCancel() {
                            try {
                                Log.i(TAG, "onCancel");
                                densityMapTileProvider.setProjection(gMap.getProjection());
                                densityTileOverlay = gMap.addTileOverlay(densityTileOverlayOptions.tileProvider(densityMapTileProvider));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("Density", e.getMessage());
                            }
                        }
                        @Override
                        public void onFinish() {
                            try {
                                Log.i(TAG, "onFinish");
                                densityMapTileProvider.setProjection(gMap.getProjection());
                                densityTileOverlay = gMap.addTileOverlay(densityTileOverlayOptions.tileProvider(densityMapTileProvider));                                  
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("Density", e.getMessage());
                            }
                        }
                    };
                    break;
                default:
                    break;
            }
            
            // Applies images that already arrived for queued grid indexes; afterwards no data
            // shows a toast, otherwise the camera fits the points and, if configured, the first
            // marker's info window opens.
            updateMarkerImages();
            resetMarkers = false;
            
            if(helper.getLatLngPoints() == null || helper.getLatLngPoints().size() == 0) {
                if(helper.getGraphicType() == EnumGraphicType.AREA)
                    showAreaMapNotSupportedMsg();
                else
                    showNoMarkerFoundMsg();
            } else {
                moveToBoundingRect(addMarkersCallback);
                if (helper.showFirstIWByDefault() && markers != null && !markers.isEmpty()) {
                    if(lastSelectedMarkerIndex == null)
                        lastSelectedMarkerIndex = 0;
                    Log.i(TAG, "last selected marker index is: " + String.valueOf(lastSelectedMarkerIndex));
                    onMarkerClicked(markers.get(lastSelectedMarkerIndex));
                }
            }
            // The caller of updatePoints is told all event phases are done only after markers,
            // bounds and the first info window are handled.
            if (updatePointsHandleEventCallback != null) {
                updatePointsHandleEventCallback.notifyAllHandleEventPhases(mGMapWidgetViewerController.getTemplateViewerController());
            }
            isLoadingMarkers = false;
            
            getController().getCommander().enableUserAction();
            Log.i(TAG, "onPostExecuteFinish");
            Log.i(TAG, "post exec finish diff  = " +(new Date().getTime() - startDate.getTime()));
        }

        @Override
        protected void onCancelled() {
            // A task replaced by addMarkersToMap leaves the overlay to its successor.
            if (addMarkersTask == this)
                getController().getCommander().enableUserAction();
        }
            
    }
    
    private void initToasts() {
        // Builds one reusable toast with a custom layout, centered on screen; the application
        // context lets it outlive this view.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        toastLayout = (LinearLayout) inflater.inflate(R.layout.toast_gmap_info, (ViewGroup)findViewById(R.id.toast_gmap_layout));
        
        gMapToast = new Toast(mContext.getApplicationContext());
        gMapToast.setGravity(Gravity.CENTER, 0, 0);
        gMapToast.setDuration(Toast.LENGTH_SHORT);
        gMapToast.setView(toastLayout);
    }


    private void initRegionCanvas() {
        // The drawing canvas is added as a child once and hidden until a drawing region type is
        // chosen; re-initialisation only hides it.
        inRegionSelectionMode = false;
        if(regionCanvas == null ) {
            regionCanvas = new GMapRegionCanvas(mContext);
            regionCanvas.setVisibility(View.GONE);
            addView(regionCanvas);
        }
        else
            regionCanvas.setVisibility(View.INVISIBLE);
    }

    
    /**
     * Bubbles get a threshold icon from the helper. Markers use the cell's value as image URL when
     * thresholds apply and the cell has the base form type that generateMSTRInfoWindowView renders
     * as an image; otherwise the default style path. The second argument is a grid index at every
     * call site.
     */
    private BitmapDescriptor getMarkerThresholdBD(Integer mi, Integer gi, Boolean selected){
        BitmapDescriptor bd = null;
        
        RWGridCellValue cellValue = helper.getSelectedMetricData(gi);
        switch(helper.getGraphicType()) {
            case BUBBLE:
                bd = helper.getThresoldBubbleMarkerBD(cellValue, selected);
                break;
            case MARKER:
                String url = null;
                if(helper.useThresholds()) {
                    if(cellValue != null && 4 == cellValue.getBaseFormType())
                        url = cellValue.getValue();
                    else
                        url = helper.getFullMarkerStylePath();
                } else 
                    url = helper.getFullMarkerStylePath();
                
                // Selected markers read the 2x descriptor cache, so the same URL yields a larger
                // icon while selected.
                if (selected)
                    bd = Cache.getCache().getFromBD2xCache(url);
                else
                    bd = Cache.getCache().getFromBDCache(url);

                // On a cache miss only a local drawable hit returns true and allows a second cache
                // read; remote fetches return false, so the default marker is shown until
                // updateMarkersForImageUrl replaces it.
                if(bd == null) {
                    if(findOrStartImageFetch(url, gi)) {
                        if (selected) {
                            bd = Cache.getCache().getFromBD2xCache(url);
                        } else {
                            bd = Cache.getCache().getFromBDCache(url);
                        }
                    }

                }
                break;
            default:
                break;
        }
        
        if(bd == null) {
            bd =  BitmapDescriptorFactory.defaultMarker();
        }
        return bd;
    }
    
    /**
     * The last path segment is used as a drawable name, e.g. a/b/pin.png gives pin.png. A name
     * already known to be absent skips the drawable lookup; a found bitmap is cached under the
     * full URL and true is returned, every other path returns false.
     */
    private boolean findOrStartImageFetch(String url, int gridIndex) {
        String[] path = url.split("/");
        String imageWithExt = path[path.length -1 ];
        if(notInDrawables.contains(imageWithExt)) {
            startImageFetch(url, gridIndex);
        } else {
            //Try to find icon in local images
            Drawable drawable = Utils.getDrawableByName(imageWithExt, getContext());
            Bitmap bitmap = drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                //Cache bitmap for future use
                Cache.getCache().addImageToCache(url, bitmap);
                return true;
            } else {
                notInDrawables.add(imageWithExt);
                startImageFetch(url, gridIndex);
            }
        }
        return false;
    }

    /**
     * The first request for a URL creates its waiting list and starts the fetch; later requests
     * only append their grid index, so one download serves many markers. URLs in missingImages are
     * ignored, leaving those markers on the default icon.
     */
    private void startImageFetch(String url, int gridIndex) {
        if (!missingImages.contains(url)) {
            if (markerImageToGridIndexList.get(url) == null) {
                markerImageToGridIndexList.put(url, new ArrayList<Integer>());
                Log.i(TAG, "starting image service for : " + url);
                fetchImage(url);
            }
            markerImageToGridIndexList.get(url).add(gridIndex);
        }
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
    
    
    private void initPoints() {
        // An invalid grid leaves the map empty; no task is started.
        if (isEmptyMap()) {
            Log.i(TAG, "rwNode is not valid. No markers available");
        } else {
            Log.i(TAG, "rwNode is valid.");
            addMarkersToMap(null);
        }
    }

    private void removeMarkers() {
        // Removes every marker from the map and empties the list, so indexes from the old set
        // cannot resolve to stale markers.
        if(markers != null) {
            if(markers.size() > 0) {
                for (Marker marker:markers)
                    marker.remove();
                markers.clear();
            }
        }
    }

    public void withdrawInfoWindow(){
        // When the pager is not anchored, the refresh control's margin is moved back down by
        // GMAP_BOTTOM_PADDING. The pager is told the map was touched, the selected marker's icon
        // is reset, and the controller learns the layout info window closed.
        Log.i(TAG, "on map clicked");
        if(!mDraggableInfoWindowViewer.isAnchored())
            updateGMapControlPadding(GMAP_BOTTOM_PADDING * -1);
        mDraggableInfoWindowViewer.mapTouched();
        if(lastSelectedMarkerIndex != null)
            resetMarkerByMarkerIndex(lastSelectedMarkerIndex);
        getController().onLayoutInfoWindowDismissed();
    }

    public boolean toggleRegionMarkerSelection (Marker marker) {
        //Cancel out if we are not IN multi-select selection
        boolean handled = false;
        if (regionCanvas.getRegionSelector() != null) {
            if(regionCanvas.getRegionSelector() == EnumRegionSelector.INDIVIDUAL) {
                addRemoveRegionMarker(marker);
                handled = true;
            }
        }
        return handled;
    }
    private boolean onMarkerClicked (Marker marker){
        // Tapping the already selected marker changes nothing. Otherwise the old marker is reset
        // and the new one drawn selected. One of three info windows follows: a layout popup at the
        // marker's screen point, the PS info window anchored at a zero-size rectangle on that
        // point, or the map's own info window plus row selection. Returning true consumes the tap,
        // so the map does not apply its default camera move and info window.
        if(marker != null) {
            int markerIndex = Integer.valueOf(marker.getTitle());
            boolean multiSelectionConsumed = toggleRegionMarkerSelection(marker);
            if(!multiSelectionConsumed) {
                if(lastSelectedMarkerIndex != null) {
                    if (lastSelectedMarkerIndex == markerIndex)
                        return true;
                    resetMarkerByMarkerIndex(lastSelectedMarkerIndex);
                }
                lastSelectedMarkerIndex = markerIndex;
                List<Marker> markerList = new ArrayList<Marker>();
                markerList.add(marker);
                updateMarkersState(markerList, true);
                
                if(getController().useLayoutInfoWindow()) {
                    Point p = gMap.getProjection().toScreenLocation(marker.getPosition());
                    getController().invokeLayoutInfWndAsPopup(marker, p);
                    getController().onLayoutInfoWindowWillShow();
                } else {
                    int cIndex = helper.getLabelHeaderIndex();
                    int rIndex = getGridIndex(marker);
    
                    if(getController().usePSInfoWindow()) {
                        Point loc = gMap.getProjection().toScreenLocation(marker.getPosition());
                        getController().handleElementInfowinOnlyWithProperties(WidgetDataWrapper.EnumAxisType.EnumAxisTypeRow, rIndex, cIndex, mapFragmentWrapper, new Rect(loc.x, loc.y, loc.x , loc.y), true, true);
                        getController().registerListenerForIW(WidgetDataWrapper.EnumAxisType.EnumAxisTypeRow, cIndex, psIWStatusListener);
                    } else {
                        marker.showInfoWindow();
                        if (getController().isHeaderElementSelectable(WidgetDataWrapper.EnumAxisType.EnumAxisTypeRow, rIndex, cIndex)) {
                            Integer[] rIndexs = {rIndex};
                            getController().handleHeaderElementSelection(WidgetDataWrapper.EnumAxisType.EnumAxisTypeRow, rIndexs, cIndex);
                        }
                    }
                }
            }
        }
        return true;
    }

    private int getGridIndex(Marker marker) {
        // Title string to marker index, then the helper's mapping to the grid row.
        int mi = Integer.valueOf(marker.getTitle());
        return helper.getMarkerIndexToGridIndexMapping().get(mi);
    }
    
    private View.OnTouchListener dummyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
    };

    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        // Reacts only to camera moves the wrapper flags as user touches. The posted runnable shows
        // the refresh control unless it is already visible or the move followed an info-window
        // swipe, clears the touch flag, and leaves the home location state.
        @Override
        public void onCameraChange(CameraPosition position) {
            if(mapFragmentWrapper != null && mapFragmentWrapper.isMapTouched()) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(helper.showRefreshSearchButton() && refreshSearch != null 
                               && refreshSearch.getVisibility()!= View.VISIBLE &&
                               !infoWindowSwiped ) {
                                Log.i(TAG, "calling refresh view");
                                refreshSearch.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_enter));
                                refreshSearch.setVisibility(View.VISIBLE);
                            }
                            mapFragmentWrapper.setMapIsTouched(false);
                            isAtHome = false;
                            resetMyLocationButton();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                updateRefreshSearchText();
            }

            if(helper != null && helper.getGraphicType() == EnumGraphicType.DENSITY && !(position.zoom > 8.0f)
                    && markersOnScreen != null && markersOnScreen.size() > 0) {
            }
            // Cleared on every camera change, so a swipe suppresses the refresh control for just
            // the next change.
            infoWindowSwiped = false;
        }
    };
    
    private void updateGMapControlPadding(int padding) {
        // Moves the refresh control's bottom margin by padding and rejects any result outside 0 up
        // to but not including 2 times the padding's size. With 60, margin 0 becomes 60, another
        // +60 would give 120 and is refused, and -60 from 0 is refused, so the margin only toggles
        // between 0 and 60.
        if(gMap != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)refreshSearch.getLayoutParams();
            int newMargin = lp.bottomMargin + padding;
            if(newMargin < 0 || newMargin >= Math.abs(padding) * 2)
                return;
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, newMargin);
            if(refreshSearch.getVisibility() == View.VISIBLE)
                refreshSearch.requestLayout();
        }
    }
    
    private void addRemoveRegionMarker(Marker marker) {
        // index is a boxed Integer, so List.remove(Object) removes that value rather than the
        // element at that position; its boolean result tells whether the marker was already in the
        // region.
        Integer index = Integer.parseInt(marker.getTitle());
        
        boolean markerExisted =  markerIndicesInRegion.remove(index);
        
        //make it an array list as needed
        List<Marker> markerList = new ArrayList<Marker>();
        markerList.add(marker);
        // A marker that was in the region is drawn unselected and stays removed; one that was not
        // is drawn selected and appended.
        updateMarkersState(markerList, !markerExisted);

        if(!markerExisted)
            markerIndicesInRegion.add(index);
    }
    
    private void resetMarkerByMarkerIndex(Integer markerIndex) {
        // A null marker from an out-of-range index is passed on and skipped by updateMarkersState;
        // the selection is cleared either way.
        Marker marker = getMarkerFromList(markerIndex);
        List<Marker> markerList = new ArrayList<Marker>();
        markerList.add(marker);
        updateMarkersState(markerList, false);
        lastSelectedMarkerIndex = null;
    }
    
    private Marker getMarkerFromList(int markerIndex) {
        // Returns null for an empty list or an index outside 0 to size-1.
        if(markers == null || markers.size() == 0)
            return null;
        if(markerIndex < 0 || markerIndex >= markers.size())
            return null;
        
        return  markers.get(markerIndex);
    }
    
    private void updateMarkersState(List<Marker> markersList, boolean selected) {
        // Each marker's icon is recomputed from its title's marker index and the helper's grid
        // index, using the selected or normal cache; null entries are skipped.
        if (markersList == null || markersList.size() == 0)
            return;

        for(Marker marker : markersList) {
            if(marker != null) {
                int mi = Integer.valueOf(marker.getTitle());
                int gi = helper.getGridIndexFromMarkerIndex(mi);
                BitmapDescriptor bd = getMarkerThresholdBD(mi, gi, selected);
                marker.setIcon(bd);
            }
        }
    }
    
    private LatLngBounds getLatLngBounds(){
        // With a bounds builder the box is widened by 0.5 degrees on each side, e.g. a northeast
        // corner of (10, 20) adds (10.5, 20.5). Without one the helper's points give the bounds,
        // and with no points a default box is used.
        LatLngBounds result;
        if (helper.getLatLngPoints() != null && helper.getLatLngPoints().size() != 0) {
            if(mLatLngBoundsBuilder != null) {
                result = mLatLngBoundsBuilder.build(); 
                mLatLngBoundsBuilder.include(new LatLng(result.northeast.latitude + 0.5, result.northeast.longitude + 0.5));
                mLatLngBoundsBuilder.include(new LatLng(result.southwest.latitude - 0.5, result.southwest.longitude - 0.5));
                result = mLatLngBoundsBuilder.build();
            }
            else {
                result = MapsUtils.createLatLngBounds(helper.getLatLngPoints());
            }
        } else
            result = MapsUtils.getDefaultLatLngBounds();
        return result;
    }
    private void moveToBoundingRect(GoogleMap.CancelableCallback postCameraAnimate) {
        // Padding is 5 percent of the shorter side: a 1080 by 1920 container gets 54 pixels. The
        // camera animates over 300 ms and then runs the given callback.
        int width = mapFragmentWrapper.getWidth();
        int height = mapFragmentWrapper.getHeight();
        int padding = (int) Math.floor(Math.min(width, height) * 0.05);

        gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(getLatLngBounds(), width, height, padding), 300, postCameraAnimate);
    }

    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        // Ignored for an empty map. On phones with the layout info window the tap withdraws it;
        // otherwise triggered info windows are dismissed and the selected marker is reset.
        @Override
        public void onMapClick(LatLng point) {
            if(isEmptyMap())
                return;
            if(getController().useLayoutInfoWindow() && !getController().isTablet()) {
                try {
                    withdrawInfoWindow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (getController().useLayoutInfoWindow() || getController().usePSInfoWindow()) {
                    //this closes all the IWs including PS IW
                    getController().dismissAllTriggeredIWs();
                }
                if(lastSelectedMarkerIndex != null)
                    resetMarkerByMarkerIndex(lastSelectedMarkerIndex);
            }
        }
        
    };

    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if(lastSelectedMarkerIndex != null && lastSelectedMarkerIndex == Integer.valueOf(marker.getTitle()))
                return true;
            else
                return onMarkerClicked(marker);
        }
    };
    
    private void destroyAsyncTasks() {
        // Cancelling a task runs its onCancelled, which re-enables user actions because the field
        // still points to that task.
        if(addMarkersTask != null && addMarkersTask.getStatus() != AsyncTask.Status.FINISHED)
            addMarkersTask.cancel(true);
        if(updateMarkersTask != null && updateMarkersTask.getStatus() != AsyncTask.Status.FINISHED)
            updateMarkersTask.cancel(true);
    }

    @Override
    public void destroyViewer() {
        Log.i(TAG, "Destroy MapWidget");
        destroyAsyncTasks();
        uiHandler.removeCallbacksAndMessages(addMarkersCallback);
        try {
            getController().unregisterListenerForAllIWs(psIWStatusListener);
        } catch (Exception e) {
            Log.w(TAG, "destroy called before the service was registered. this is not an issue.");
        }
        if (densityTileOverlay != null) {
            densityTileOverlay.clearTileCache();
            densityTileOverlay.remove();
        }
        if(densityMapTileProvider != null)
            densityMapTileProvider.onDestroy();
        if(markers != null) {
            if(markers.size() > 0) {
                for (Marker marker:markers)
                    marker.remove();
                markers.clear();
            }
        }

        if(mstrRegionList != null)
            mstrRegionList.clear();
        if (googleApiClient != null) {
            try {
                googleApiClient.unregisterConnectionCallbacks(this);
                googleApiClient.unregisterConnectionFailedListener(this);
                googleApiClient.disconnect();
                googleApiClient = null;
            } catch (java.lang.IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(TAG , "destroy called before location client registered.");
            }
        }
        if (gMap != null) {
            gMap.clear();
        }
        try {
            FragmentManager fragmentManager = viewActivity.getFragmentManager();
            if(mapFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(mapFragment);
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    private boolean isEmptyMap() {
        // The grid's validity decides whether there is anything to put on the map.
        RWGrid grid = (RWGrid)getController().getRwNode();
        return !grid.isValid();
    }
    
    private void updateRefreshSearchText() {
        // Later assignments win, so offline beats low zoom and low zoom beats the default: zoom 4
        // while offline shows the no-connection text.
        if(gMap != null &&  refreshSearch != null) {
            ((TextView)refreshSearch.findViewById(R.id.refreshSearchText)).setText(R.string.redo_search);
            if (gMap.getCameraPosition().zoom < MIN_ZOOM_THRESHOLD)
                ((TextView)refreshSearch.findViewById(R.id.refreshSearchText)).setText(R.string.please_zoom_in);
            if (!MstrApplication.getInstance().isAppOnline()) {
                ((TextView)refreshSearch.findViewById(R.id.refreshSearchText)).setText(R.string.no_internet_connection);
            }        
        }
    }
    
    public View generateMSTRInfoWindowView(Marker marker, LinearLayout lv) {
        // Fills the given layout with one line per row attribute form for the marker's grid row.
        // currentRowTitle walks the row header one slot per single-form attribute and one per form
        // of a multi-form attribute, also advancing for skipped columns so later forms stay
        // aligned.
        if (marker != null) {
        int mi = Integer.valueOf(marker.getTitle());
        int gridIndex = helper.getMarkerIndexToGridIndexMapping().get(mi);
        
        lv.removeAllViews();
        
        int currentRowTitle = -1;
        int index = -1;
        
        RWGridImpl rwGrid = (RWGridImpl)getController().getRwNode();
        if (rwGrid != null) {
            RWGridHeaderRow rowData = rwGrid.getAllRowHeaders().getRow(gridIndex);
            int length = rwGrid.getRowTitleCount();
            for(int i = 0; i < length; i++) {
                int numForms = rwGrid.getRowTitle(i).getSubForms().length;
                if(numForms <= 1) {
                    currentRowTitle++;
                    if(!helper.skipThisColumn(i,0)) {
                        index = rowData.get(currentRowTitle).getElementIndex();
                        lv.addView(generateTextViewFromAttribute(rwGrid.getRowTitle(i).getName(), helper.getElementName(0, i, index)));
                    }
                } else {
                    for(int f = 0; f < numForms; f++) {
                        currentRowTitle++;
                        if(!helper.skipThisColumn(i,f)) {
                            index = rowData.get(currentRowTitle).getElementIndex();
                            lv.addView(generateTextViewFromAttributeForm(rwGrid.getRowTitle(i).getName(), rwGrid.getRowTitle(i).getSubFormName(f) , helper.getElementName(0, i, index)));
                        }
                    }
                }
            }
 
            // Each element of the first column title adds a bold name line: image-type cells show
            // a bitmap from the URL, prefixing the server base URL to relative paths, while other
            // cells append the value as text.
            if(rwGrid.getColTitle(0) != null && rwGrid.getColTitleCount() > 0 && rwGrid.getColTitle(0).getElementCount() > 0) {
                StringBuilder sb = new StringBuilder();
                length = rwGrid.getColTitle(0).getElementCount();
                for(int i = 0; i < length; i++) {
                    sb.setLength(0);
                    sb.append("<b>").append(rwGrid.getColTitle(0).getElement(i).getName()).append(": </b>");
                    RWGridCellValue metricValue = rwGrid.getCellValue(gridIndex, i);
                    String cellValue = metricValue.getValue();
                    if (4 == metricValue.getBaseFormType()) {
                        LinearLayout ll = new LinearLayout(mContext);
                        TextView tv = getNewLineView();
                        tv.setText(Html.fromHtml(sb.toString()));
                        ll.addView(tv);
                        ImageView iv = new ImageView(mContext);
                        if(cellValue.startsWith("http"))
                            iv.setImageBitmap(getBitmapForUrl(cellValue));
                        else
                            iv.setImageBitmap(getBitmapForUrl(new StringBuilder().append(((MstrApplication)mContext.getApplicationContext()).getServerBaseUrl()).append(cellValue).toString()));
                        ll.addView(iv);
                        lv.addView(ll);
                    } else {
                        sb.append(cellValue);
                        TextView tv = getNewLineView();
                        tv.setText(Html.fromHtml(sb.toString()));
                        lv.addView(tv);
                        
                    }
                }
            }
        }
        }
        return lv;
    }
    
    private Bitmap getBitmapForUrl(String urlString){
        // Returns a cached bitmap or null; on a miss a fetch starts, so the image can appear the
        // next time the info window is built.
        if (urlString == null) {
            return null;
        } else {
            Bitmap bmp = Cache.getCache().getFromBitmapCache(urlString);
            if (bmp == null) {
                fetchImage(urlString);
            }
            return bmp;
        }
    }
    
    private void fetchImage(String url) {
        // markerImageUrls de-duplicates requests. Bundled SDK images are applied directly;
        // otherwise the request manager or an ImageService is used, both reporting to
        // onServiceSuccess or onServiceFailure.
        if(url == null || url.length() == 0 ||  markerImageUrls.contains(url))
            return;
        markerImageUrls.add(url);
        
        Drawable drawable = FileUtils.getSDKBundleImage(url);
        if(drawable != null) {
            updateMarkersForImageUrl(url, ((BitmapDrawable) drawable).getBitmap());
        } else if (RequestServiceManager.ENABLE) {
            ImageRequest request = new ImageRequest(url, null);
            RequestServiceManager reqManager = RequestServiceManager.getInstance();
            reqManager.startRequest(request, this);
        } else {
            ImageService service = new ImageService(url, this);
            service.start();        
        }
    }
    
    private TextView getNewLineView() {
        // Single-line text view with a fixed ARGB text color shared by all info window lines.
        TextView tv = new TextView(mContext);
        tv.setTextColor(0xee323232);
        tv.setMaxLines(1);
        return tv;
    }
    private TextView generateTextViewFromAttribute(String attrName, String value ) {
        // The attribute name is bold and followed by its value, parsed as HTML.
        TextView tv = getNewLineView();
        tv.setText(Html.fromHtml("<b>" + attrName + ": </b>" +value + "<br>"));
        return tv;
    }
    private TextView generateTextViewFromAttributeForm(String attrName, String attrForm, String value ) {
        TextView tv = getNewLineView();
        tv.setText(Html.fromHtml("<b>" + attrName + " " + attrForm + ": </b>" +value + "<br>"));
        return tv;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if(regionCanvas != null && (regionCanvas.getRegionSelector() == EnumRegionSelector.SELECT || regionCanvas.getRegionSelector() == EnumRegionSelector.INDIVIDUAL)) {
            consumed = super.dispatchTouchEvent(event);

        }
        else {
            if(inRegionSelectionMode) {
                canDrawOnMap = false;
                  switch (event.getActionMasked()) {
                      case MotionEvent.ACTION_DOWN: {
                          // On each new stroke the canvas is sized to this view, given the current
                          // projection and moved to the next region color.
                          regionCanvas.setDiemensions(getWidth(), getHeight());
                          regionCanvas.setProjection(gMap.getProjection());
                          regionCanvas.advanceRegionColorIndex();
                          regionCanvas.dispatchTouchEvent(event);
                          break;
                      }
                      case MotionEvent.ACTION_MOVE: {
                          regionCanvas.dispatchTouchEvent(event);
                          break;
                      }
                      case MotionEvent.ACTION_UP: {
                          regionCanvas.dispatchTouchEvent(event);
                          canDrawOnMap = true;
                          invalidate();
                          lastRegionBitmap = null;
                          if(regionCanvas != null && regionCanvas.getMinBitmap() != null) {
                              lastRegionBitmap = Bitmap.createBitmap(regionCanvas.getMinBitmap());
                              lastRegionBoundingRect = regionCanvas.getBoundingRect();
                              hideRegionCanvas();
                          } else
                              return consumed;
                          break;

                      }
                      default:
                          break;
                  }
                  consumed = true;
            } else {
                consumed = super.dispatchTouchEvent(event);
            }
        }
        return consumed;
    } 
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        Object region = null;
        Object regionOptions = null;
        
        if(inRegionSelectionMode && canDrawOnMap) {
            ArrayList<Point> pointsList = regionCanvas.getPoints();
            if(pointsList == null || pointsList.size() == 0)
                return;
            Point firstPoint = pointsList.get(0);
            Point lastPoint = pointsList.get(pointsList.size() - 1);
            firstLatLng = gMap.getProjection().fromScreenLocation(firstPoint);
            lastLatLng = gMap.getProjection().fromScreenLocation(lastPoint);
            switch(regionCanvas.getRegionSelector()) {
                case CIRCLE:
                    // The distance is in kilometres and the radius in metres, so 2.5 km becomes a
                    // radius of 2500.
                    double d = MapsUtils.getDistanceFromLatLonInKm(firstLatLng, lastLatLng);
                    CircleOptions circleOptions = new CircleOptions();
                    circleOptions.center(firstLatLng);
                    circleOptions.fillColor(regionCanvas.getRegionFillColor());
                    circleOptions.radius(d * 1000);
                    circleOptions.strokeColor(regionCanvas.getRegionStrokeColor());
                    circleOptions.strokeWidth(regionCanvas.getStrokeWidth());
                    regionOptions = circleOptions;
                    Circle circle = gMap.addCircle(circleOptions);
                    region = circle;
                    break;
                case RECTANGLE:
                    polygonOptions = new PolygonOptions();
                    polygonOptions.geodesic(false);
                    polygonOptions.visible(true);
                    
                    polygonOptions.strokeColor(regionCanvas.getRegionStrokeColor());
                    polygonOptions.fillColor(regionCanvas.getRegionFillColor());
                    polygonOptions.strokeWidth(regionCanvas.getStrokeWidth());
                    
                    // Corners go first point, (last.x, first.y), last point, (first.x, last.y),
                    // and the first point again to close the ring.
                    polygonOptions.add(firstLatLng);
                    polygonOptions.add(gMap.getProjection().fromScreenLocation(new Point(lastPoint.x, firstPoint.y)) );
                    polygonOptions.add(lastLatLng);
                    polygonOptions.add(gMap.getProjection().fromScreenLocation(new Point(firstPoint.x, lastPoint.y)));
                    polygonOptions.add(firstLatLng);
                    regionOptions = polygonOptions;
                    Polygon rectangle  = gMap.addPolygon(polygonOptions);
                    polygonOptions = null;
                    region = rectangle;
                    break;
                    
                case FREEFORM:
                    polygonOptions = new PolygonOptions();
                    polygonOptions.visible(true);

                    polygonOptions.strokeColor(regionCanvas.getRegionStrokeColor());
                    polygonOptions.strokeWidth(regionCanvas.getStrokeWidth());
                    // Freeform regions use every stroke point, a transparent fill, and close back
                    // to the first point.
                    polygonOptions.fillColor(0x00000000);

                    for(Point onePoint:pointsList)
                        polygonOptions.add(gMap.getProjection().fromScreenLocation(onePoint));
                    
                    polygonOptions.add(firstLatLng);
                    regionOptions = polygonOptions;
                    Polygon freeform = gMap.addPolygon(polygonOptions);
                    polygonOptions = null;
                    region = freeform;
                    break;
                default:
                    break;
            }
            identifyMarkersInRegion(region, regionOptions);
            firstLatLng = lastLatLng = null;
            canDrawOnMap =  false;
            inRegionSelectionMode = false;
            resetRegionSelSpinner();
        }
    }
    
    private void postRegionCreate() {
        // Converts the whole selection union, not just the newest region, to grid indexes and
        // sends it as one row selection on the label column.
        Log.i(TAG, "post region create");

        int cIndex = helper.getLabelHeaderIndex();
        ArrayList<Integer> selectedGridIndex = new ArrayList<Integer>(selectedMarkerIndexes.size());
        for(Integer mi : selectedMarkerIndexes)
            selectedGridIndex.add(Integer.valueOf(helper.getMarkerIndexToGridIndexMapping().get(mi.intValue())));
        
        getController().handleHeaderElementSelection(WidgetDataWrapper.EnumAxisType.EnumAxisTypeRow, selectedGridIndex.toArray(new Integer[0]), cIndex);
    }
    
    
    private void identifyMarkersInRegion(final Object region, final Object regionOptions) {
        // Posted so the test runs after the current draw pass. Markers inside the shape are found;
        // an empty result removes the shape and steps back the color index advanced on
        // ACTION_DOWN. A hit extends the union, notifies the controller and records the region
        // before the working list is cleared, since addRegion copies it.
        if(region == null)
            return;
        
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(region instanceof Circle) {
                        markerIndicesInRegion = MapsUtils.getMarkersInCircle(helper.getLatLngPoints(), (Circle)region);
                        if(markerIndicesInRegion.size() == 0) {
                            ((Circle) region).remove();
                        }
                    }
                    else if(region instanceof Polygon) {
                        markerIndicesInRegion = MapsUtils.getMarkersInPolygon(helper.getLatLngPoints(), (Polygon)region);
                        if(markerIndicesInRegion == null || markerIndicesInRegion.size() == 0) {
                            ((Polygon) region).remove();
                        }
                    }
                    if(markerIndicesInRegion.size() > 0) {
                        Log.i(TAG, "total markers in region = " + markerIndicesInRegion.size());
                        selectedMarkerIndexes.addAll(markerIndicesInRegion);
                        postRegionCreate();
                        addRegion(region, regionOptions);
                        markerIndicesInRegion.clear();
                    }
                    else
                        regionCanvas.reduceRegionColorIndex();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    
    protected void addRegion(Object region, Object regionOptions) {
        // The marker indexes are copied into the region, so clearing the working list afterwards
        // keeps them. Multi-marker regions get a fixed icon in place of a stroke bitmap.
        Integer[] tempArray = new Integer[markerIndicesInRegion.size()];
        GMapRegion oneRegion = new GMapRegion(region, markerIndicesInRegion.toArray(tempArray), regionCanvas.getRegionFillColor(),regionCanvas.getRegionStrokeColor(), regionOptions);
        if(regionCanvas.getRegionSelector() == EnumRegionSelector.INDIVIDUAL)
            lastRegionBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.mstr_map_android_multi_marker_selection_icon); 
        oneRegion.setRegionImage(lastRegionBitmap);
        
        LatLng regionPoints[] = null;
        // The four corners of the stroke's screen bounds, top-left, top-right, bottom-left and
        // bottom-right, are stored as map coordinates.
        if(lastRegionBoundingRect != null) {
            regionPoints = new LatLng[] { gMap.getProjection().fromScreenLocation(new Point((int)lastRegionBoundingRect.left,(int) lastRegionBoundingRect.top)) ,
                        gMap.getProjection().fromScreenLocation(new Point((int)lastRegionBoundingRect.right, (int)lastRegionBoundingRect.top)),
                        gMap.getProjection().fromScreenLocation(new Point((int)lastRegionBoundingRect.left, (int)lastRegionBoundingRect.bottom)) ,
                        gMap.getProjection().fromScreenLocation(new Point((int)lastRegionBoundingRect.right, (int)lastRegionBoundingRect.bottom)) };
        }
        oneRegion.setRegionPoints(regionPoints);
        oneRegion.setRegionNum(mstrRegionList.size() + 1);
        mstrRegionList.add(oneRegion);
    }

    private void deleteAllRegions() {
        // Regions are removed from the last index down so removing entries from mstrRegionList
        // does not shift the ones still to visit; the selection union and color sequence then
        // restart.
        resetRegionsListGroup();
        int len = mstrRegionList.size();
        for(int i = len - 1; i >= 0; i--) {
            removeRegion(i);
        }
        
        resetSelectedMarkerIndexes();
        
        regionCanvas.resetRegionColorIndex();
    }

    protected void resetRegionsListGroup() {
        // Unhighlights the markers of the last opened list entry and restores label sorting for
        // both sort codes.
        if(regionsList != null)
            regionsList.removeAllViews();
        if(lastSelectedRegion != null) {
            setRegionMarkersUnselected(lastSelectedRegion);
            lastSelectedRegion = null;
        }
        sortAllRegionsMarkersListBy = 0;
        sortMarkerListBy = 0;
    }

    private void removeRegion(int pos) {
        if(mstrRegionList != null && mstrRegionList.size() >= pos) {
            GMapRegion oneRegion = mstrRegionList.get(pos);
            removeRegion(oneRegion);
        }
    }

    private void removeRegion(GMapRegion mstrRegion) {
        mstrRegionList.remove(mstrRegion);
        removeOneRegion(mstrRegion);
    }

    private void removeOneRegion(GMapRegion mstrRegion) {
        // Multi-marker regions hold a plain Object with no map shape, so neither branch removes
        // anything for them.
        if (mstrRegion.getRegion() instanceof Circle) {
            ((Circle) mstrRegion.getRegion()).remove();
        } else if (mstrRegion.getRegion() instanceof Polygon) {
            ((Polygon) mstrRegion.getRegion()).remove();
        }
    }
    
    public void addMarkersToMap(IViewerController.HandleEventCallback handleEventCallback){
        // With resetMarkers set, regions are dropped, the map cleared, the marker list emptied and
        // the helper's points recomputed. The first call posts task creation to the view's queue;
        // later calls with a reset cancel a running task and start a new one at once, and calls
        // without a reset start nothing.
        Log.i(TAG, "addMarkersToMap reset = " + resetMarkers);
        if(resetMarkers) {
            if(gMap != null) {
                deleteAllRegions();
                gMap.clear();
            }
            if(markers != null) {
                markers.clear();
            }
            helper.resetLatLngPoints();
        }
        
        updatePointsHandleEventCallback = handleEventCallback;

        if(addMarkersTask == null ) {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        addMarkersTask = new AddMarkersAsync();
                        addMarkersTask.execute((Void) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            if(resetMarkers) { 
                if(addMarkersTask.getStatus() != AsyncTask.Status.FINISHED) {
                    addMarkersTask.cancel(true);
                }
                addMarkersTask = null;
                addMarkersTask = new AddMarkersAsync();
                addMarkersTask.execute((Void) null);
            }
        }
    }

    private void setupMetricsSpinner() {
        // The metric spinner is hidden unless there are at least two metrics to choose from.
        if(selMetricDropdown != null) {
            if (helper.getMetricCount() < 2) {
                selMetricDropdown.setVisibility(View.GONE);
            } else {
                selMetricDropdown.setVisibility(View.VISIBLE);
                MetricSpinnerAdapter adapter = new MetricSpinnerAdapter(mContext, R.layout.gmap_spinner_dropdown_item,
                    helper.getMetricNames(), R.layout.metric_spinner_dropdown_item);
                selMetricDropdown.setAdapter(adapter);
                selMetricDropdown.setOnItemSelectedListener(metricDropDownSelectListener);
            }
            
        }
    }
    
    private void resetMarkers(List<Integer> indexes){
        for(int markerIndex:indexes) {
            resetMarkerByMarkerIndex(markerIndex);
        }
    }
    
    private void resetRegionSelSpinner() {
        // Leaves the Done button hidden, re-enables the spinner, restores the toolbar items and
        // selects the Select position.
        if(selRegion != null) {
            multiSelectDoneBtn.setVisibility(View.GONE);
            selRegion.setEnabled(true);
            showButtonBarItems();
            selRegion.setSelection(EnumRegionSelector.SELECT.ordinal());
        }
    }
    
    private void showButtonBarItems(){
        // Items return only when map view options are enabled, and the metric spinner only with
        // more than one metric.
        if(helper.showMapViewOptions(getContext())) {
            if(selectMapTypeBtn != null)
                selectMapTypeBtn.setVisibility(View.VISIBLE);
            if(helper.getMetricCount() > 1 && selMetricDropdown != null)
                selMetricDropdown.setVisibility(View.VISIBLE);
        }
    }
    
    private void hideButtonBarItems() {
        if(selectMapTypeBtn != null && selectMapTypeBtn.getVisibility() == View.VISIBLE)
            selectMapTypeBtn.setVisibility(View.GONE);
        if(helper.getMetricCount() > 1 && selMetricDropdown != null && selMetricDropdown.getVisibility() == View.VISIBLE)
            selMetricDropdown.setVisibility(View.GONE);
    }
    
    private void initDefaultMarkerBitmap() {
        // Preloads the default marker style image: a matching local drawable goes into the cache,
        // otherwise the path is recorded as absent and fetched.
        String defaultMarkerPath = helper.getFullMarkerStylePath();
        Drawable drawable = Utils.getDrawableByName(defaultMarkerPath, getContext());
        Bitmap bmp = drawable == null ? null : ((BitmapDrawable)drawable).getBitmap();
        if(bmp == null) {
            notInDrawables.add(defaultMarkerPath);
            fetchImage(defaultMarkerPath);
        } else {
            Cache.getCache().addImageToCache(defaultMarkerPath, bmp);
        }
    }
    
    private boolean moveToCurrentLocation(float newZoom, final GoogleMap.CancelableCallback callback) {
        // Does nothing while already at the current location and returns true. A zoom of 0 or less
        // keeps the current zoom. With no known location a dialog offers to open location settings
        // and false is returned; otherwise the camera animates there, and on finish the home icon
        // is set, the search refreshed and the caller's callback forwarded.
        boolean success = true;
        if(!isAtHome) {
            float zoom = gMap.getCameraPosition().zoom;
            if(newZoom > 0)
                zoom = newZoom;

            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            mapFragmentWrapper.setMapIsTouched(false);
            if (mCurrentLocation == null) {
                AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(R.string.title_location_service_disabled, R.string.msg_location_service_disabled, R.string.enable, R.string.button_cancel ,ALERT_LOCATION_SERVICES);  
                alertDialog.setCallback(this);
                alertDialog.show(viewActivity.getFragmentManager(), "alertDialog") ;
                success = false;
            } else {
                LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                gMap.setMyLocationEnabled(true);
                gMap.getUiSettings().setMyLocationButtonEnabled(false);
                
                gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom), new GoogleMap.CancelableCallback() {

                    @Override
                    public  void onFinish() {
                        myLocationBtn.setImageDrawable(getResources().getDrawable(R.drawable.mstr_ic_location_home));
                        refreshSearch();
                        isAtHome = true;
                        if(callback != null)
                            callback.onFinish();
                    }

                    @Override
                    public void onCancel() {
                        if(callback != null)
                            callback.onCancel();
                    }
                });

            }
        }
        return success;
    }
    
    private void refreshSearch() {
        // Only for documents that show the refresh control. Offline or below MIN_ZOOM_THRESHOLD
        // only a toast is shown. Otherwise the visible region's far-left and near-right corners go
        // to the commander as four answers, markers are removed and flagged for reset, and the
        // info window is hidden.
        Log.i(TAG, "refreshSearch");
        
        if (helper.showRefreshSearchButton()) {
            updateGMapControlPadding(GMAP_BOTTOM_PADDING * -1);
            if(toastLayout == null)
                initToasts();
            if (!MstrApplication.getInstance().isAppOnline()) {
                hideRefreshSearch();
                ((TextView)toastLayout.findViewById(R.id.toast_gmap_text)).setText(R.string.msg_pls_check_network);
                gMapToast.show();
            } else if (gMap.getCameraPosition().zoom < MIN_ZOOM_THRESHOLD) {
                ((TextView)toastLayout.findViewById(R.id.toast_gmap_text)).setText(R.string.msg_pls_zoom_for_search);
                gMapToast.show();
            } else {
                Log.d(TAG, "update prompt answer to redo search now");
                Commander lCommander = getController().getCommander();
                Commander.disableUserAction(lCommander.getDocumentViewerActivity(),
                    Commander.EnumDocumentDisableActionType.EnumDisableTypeExecuteManipulation);
                // Answer order is far-left latitude, far-left longitude, near-right latitude,
                // near-right longitude.
                List<Double> answers = new ArrayList<Double>(4);
                VisibleRegion currentRegion = gMap.getProjection().getVisibleRegion();
                answers.add(currentRegion.farLeft.latitude);
                answers.add(currentRegion.farLeft.longitude);
                answers.add(currentRegion.nearRight.latitude);
                answers.add(currentRegion.nearRight.longitude);
                getController().getCommander().handleLocationPromptsUpdate(answers);
                resetMarkers = true;
                removeMarkers();
                hideRefreshSearch();
                mDraggableInfoWindowViewer.getController().hideInfoWindow();
                lastSelectedMarkerIndex = null;
            }
        }
    }
    
    private void hideRefreshSearch() {
        // Slides the refresh control out and leaves it INVISIBLE so its layout slot is kept.
        refreshSearch.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_exit));
        refreshSearch.setVisibility(View.INVISIBLE);
    }
    
    private void showNoMarkerFoundMsg() {
        // Creates the toast lazily if initToasts has not run yet.
        if(gMapToast == null)
            initToasts();
        ((TextView)toastLayout.findViewById(R.id.toast_gmap_text)).setText(R.string.msg_no_result_for_selection);
        gMapToast.show();
    }
    
    private void showAreaMapNotSupportedMsg() {
        if(gMapToast == null)
            initToasts();
        ((TextView)toastLayout.findViewById(R.id.toast_gmap_text)).setText("Sorry, area map is not supported.");
        gMapToast.show();
    }
    
    private void onRegionSelectorClick(int pos, long id) {
        // Delete removes all regions, returns the spinner to Select and sends a title deselection
        // on the label column, taking the element index from the first marker's row header, so at
        // least one marker must exist. Other positions become the canvas selector; drawing types
        // show the canvas.
        if (EnumRegionSelector.values()[pos] == EnumRegionSelector.DELETE) {
            deleteAllRegions();
            resetRegionSelSpinner();
            if(helper != null) {
                int firstGridIndex = helper.getMarkerIndexToGridIndexMapping().get(0);
                RWGridHeaderRow rowHeader = ((RWGrid)getController().getRwNode()).getAllRowHeaders().getRow(firstGridIndex);
                if (rowHeader != null) {
                    int cIndex = rowHeader.get((helper.useAttribute() ? helper.getLabelAttrIndex() : helper.getLabelAttrFormIndex())).getElementIndex();
                    getController().handleHeaderTitleSelection(WidgetDataWrapper.EnumAxisType.EnumAxisTypeRow, cIndex, false);
                }
            }
        } else {
            regionCanvas.setRegionSelector(pos);
            if (EnumRegionSelector.values()[pos] != EnumRegionSelector.SELECT) {
                inRegionSelectionMode = true;
                showRegionCanvas();
                
                // Multi-marker mode hides the canvas again so taps reach the map markers, hides
                // toolbar items, locks the spinner and shows Done.
                if (regionCanvas.getRegionSelector() == EnumRegionSelector.INDIVIDUAL) {
                    hideButtonBarItems();
                    hideRegionCanvas();
                    selRegion.setEnabled(false);
                    multiSelectDoneBtn.setVisibility(View.VISIBLE);
                    
                }
            } else {
                hideRegionCanvas();
                inRegionSelectionMode = false;
            }
        }
    }
    
    private void showRegionCanvas() {
        // bringToFront keeps the canvas above the map so it receives the stroke.
        if(regionCanvas == null)
            initRegionCanvas();
        if(regionCanvas.getVisibility() != View.VISIBLE) {
            regionCanvas.bringToFront();
            regionCanvas.setVisibility(View.VISIBLE);
        }
    }
    
    private void hideRegionCanvas() {
        if(regionCanvas != null && regionCanvas.getVisibility() != View.GONE) {
            regionCanvas.setVisibility(View.GONE);
        }
    }
    
    private void updateMarkersForImageUrl(final String url, final Bitmap bitmap) {
        // Runs on the main thread after 1000 ms. With no bitmap the cached descriptor is used, and
        // if that is missing the waiting list is kept for a later call. Each waiting grid index
        // becomes a marker index and is patched and removed; a failure keeps the URL's entry so a
        // later pass can retry.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (markers == null || markers.size() == 0)
                    return;
                boolean removeAfterUpdating = true;
                List<Integer> thresholdIndexes = markerImageToGridIndexList.get(url);
                if (thresholdIndexes != null && thresholdIndexes.size() > 0) {
                    BitmapDescriptor iconBD;
                    if (bitmap == null) {
                        iconBD = Cache.getCache().getFromBDCache(url);
                        if (iconBD == null) {
                            return;
                        }
                    } else {
                        iconBD = BitmapDescriptorFactory.fromBitmap(bitmap);
                    }
                    for (Iterator<Integer> iter = thresholdIndexes.iterator(); iter.hasNext();) {
                        int pos = helper.getMarkerIndexFromGridIndex(iter.next());
                        try {
                            Marker marker = markers.get(pos);
                            if (marker != null && iconBD != null)
                                marker.setIcon(iconBD);
                            iter.remove();
                        } catch (Exception e) {
                            e.printStackTrace();
                            removeAfterUpdating = false;
                        }
                    }
                }
                if (removeAfterUpdating)
                    markerImageToGridIndexList.remove(url);
            }
        }, 1000);
         
    }
    
    private void updateMarkerImages() {
        // Schedules a patch for every URL still holding waiting grid indexes; does nothing when
        // there are no markers.
        if(markerImageToGridIndexList == null || markerImageToGridIndexList.size() ==0 || markers == null || markers.size() == 0) {
            return;
        }
        Set<Map.Entry<String, List<Integer>>> urls = markerImageToGridIndexList.entrySet(); 
        Iterator<Map.Entry<String, List<Integer>>> it = urls.iterator();
        while(it.hasNext()) {
            Map.Entry<String, List<Integer>> entry = it.next();
            String url = entry.getKey();
            updateMarkersForImageUrl(url, null);
        }
    }
    
    private void showRegionsMarkersList(int pos) {
        // Position 0 uses the shared sort code for all selected markers; position n uses the sort
        // code stored on region n-1.
        if(pos < 0)
            return;
        if(pos == 0)
            sortMarkerListBy = sortAllRegionsMarkersListBy;
        else
            sortMarkerListBy = mstrRegionList.get(pos - 1).getSortBy();
        
        List<MarkerListItem> listValues = generateMarkerListForRegion(pos, sortMarkerListBy);
        MarkersListViewAdapter adapter = new MarkersListViewAdapter(mContext, R.layout.list_row, listValues, 0, helper, this);
        regionMarkersList.setAdapter(adapter);
        
        Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_enter);
        regionMarkersView.setAnimation(slideIn);
        slideIn.start();
        regionMarkersList.setVisibility(View.VISIBLE);
        regionMarkersView.setVisibility(View.VISIBLE);
    }
    
    private List<MarkerListItem> generateMarkerListForRegion(int pos, int sortBy) {
        // Returns null for a negative position. Position 0 lists the selection union in set
        // iteration order, other positions a region's markers. After sorting, posToMarkerIndexList
        // is rebuilt so list rows map back to marker indexes.
        posToMarkerIndexList.clear();
        
        EnumSortOrder sortOrder = EnumSortOrder.ASC;
        Integer[] markerIndexes = null;
        
        if (pos >= 0) {
            if(pos > 0 ) {
                GMapRegion mstrRegion = mstrRegionList.get(pos-1);
                markerIndexes = mstrRegion.getRegionMarkerIndexes();
            } else if(pos == 0 ) {
                int i = 0;
                markerIndexes = new Integer[selectedMarkerIndexes.size()];
                for (int index : selectedMarkerIndexes)
                    markerIndexes[i++] = index;
            }
            int listSize = markerIndexes.length;
            Object[] rawListValues;
            String[] listNames;
            String[] metricValues;
            
            List<MarkerListItem> listItems = new ArrayList<MarkerListItem>(listSize);
            
            if(helper.getMetricCount() == 0) {
                sortBy = 0;
            }
            
            // 0 sorts by the attribute label, odd values descending and even values ascending by metric
            if (sortBy == 0) {
                rawListValues = helper.getMarkerDisplayValueList(markerIndexes);
                listNames = (String[]) rawListValues;
                metricValues = helper.getMetricDisplayValues(markerIndexes, helper.getSelectedMetric());
            }
            else {
                // Sort code 1 gives metric 0 descending, 2 metric 0 ascending, 3 metric 1
                // descending, 4 metric 1 ascending: the code is halved rounding up and then made
                // zero-based.
                if (sortBy % 2 == 1) {
                    sortOrder = EnumSortOrder.DESC;
                }
                sortBy = (sortBy + 1) / 2;
                rawListValues = helper.getMarkerMetricValueList(markerIndexes, sortBy - 1);
                metricValues = helper.getMetricDisplayValues(markerIndexes, sortBy - 1);
                listNames = helper.getMarkerDisplayValueList(markerIndexes);
            }
            
            for (int listIndex = 0; listIndex < listSize; listIndex++) {
                listItems.add(new MarkerListItem(markerIndexes[listIndex], rawListValues[listIndex], listNames[listIndex], metricValues[listIndex]));
            }
            
            switch (sortOrder) {
                case ASC:
                    Collections.sort(listItems);
                    break;
                case DESC:
                    Collections.sort(listItems, Collections.reverseOrder());
                    break;
                default:
                    break;
            }
            
            for (int index = 0; index < listItems.size(); index++) {
                posToMarkerIndexList.add(index, listItems.get(index).getKey());
            }

            return listItems;
        }
        return null;
    }

    private void setRegionMarkersUnselected(int regionNum) {
        
        if(regionNum < 0 || mstrRegionList.size() == 0)
            return;
        if(regionNum == 0) {
            for(Integer markerIndex:selectedMarkerIndexes)
                resetMarkerByMarkerIndex(markerIndex);
        } else {
            Integer[] markerIndexes = mstrRegionList.get(regionNum - 1).getRegionMarkerIndexes();
            for(Integer markerIndex:markerIndexes)
                resetMarkerByMarkerIndex(markerIndex);
        }
    }
    
    private void selectMarkerByMarkerIndex(Integer index) {
        // Draws the marker selected and records it; an out-of-range index yields a null marker,
        // which updateMarkersState skips.
        Marker marker = getMarkerFromList(index);
        List<Marker> markerList = new ArrayList<Marker>();
        markerList.add(marker);
        updateMarkersState(markerList, true);
        lastSelectedMarkerIndex = index;
    }

    private void selectMarkerWithIndex(int index) {
        
        if(lastSelectedMarkerIndex != null)
            resetMarkerByMarkerIndex(lastSelectedMarkerIndex);
        lastSelectedMarkerIndex = index;
        selectMarkerByMarkerIndex(lastSelectedMarkerIndex);
        Marker marker = getMarkerFromList(index);
        if(marker != null) {
            marker.setTitle("" + index);
            onMarkerClicked(marker);
        }
    }

    @Override
    public void onInfoWindowSwiped(int newIndex) {
        Log.i(TAG, "onInfoWindowSwiped index=" + newIndex);
        infoWindowSwiped = true;
        mapFragmentWrapper.setMapIsTouched(false);
        alignMarkerToTopCenter(Integer.valueOf(newIndex));
        if(lastSelectedMarkerIndex == null || lastSelectedMarkerIndex != newIndex ) {
            if(lastSelectedMarkerIndex != null)
                resetMarkerByMarkerIndex(lastSelectedMarkerIndex);
            selectMarkerByMarkerIndex(newIndex);
            lastSelectedMarkerIndex = newIndex;
            renderDraggableLayoutIW(true);
        }
    }

    private void renderDraggableLayoutIW(final boolean swiped){
        // A null selection is treated as marker 0; the grid index is resolved now and the pager
        // controller updated on the next frame.
        final int currIndex = (lastSelectedMarkerIndex == null ? 0 : lastSelectedMarkerIndex);
        markers.size();
        final int gridIndex = helper.getMarkerIndexToGridIndexMapping().get(currIndex);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mDraggableInfoWindowViewer != null && mDraggableInfoWindowViewer.getController() != null)
                        mDraggableInfoWindowViewer.getController().handleObjectSelection(currIndex, helper.getElementIdForIndex(gridIndex), swiped);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    private void alignMarkerToTopCenter(final Integer markerIndex) {
        // The marker is resolved immediately, but the camera work runs later on the UI handler.
        final Marker marker = getMarkerFromList(markerIndex);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    alignMarkerToTopCenter(marker); 
                } catch  (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    
    private void alignMarkerToTopCenter(final Marker marker) {
        // Only markers outside the visible area move the camera. Unanchored, the camera centers on
        // the marker. Anchored, visibleBottom = top + bottom * anchorPercent / 100 and the
        // proposed y is (top + visibleBottom) * 0.75: with a 1000 px tall map and 50 percent, that
        // is 375. With the camera target at y 500 the shift is 125, so the marker lands at y 375.
        Log.i(TAG, "align marker to top index");
        if (marker != null && markerNeedsRealignment(marker)) {
            if(mDraggableInfoWindowViewer.isAnchored()) {
                Projection proj = gMap.getProjection();
                if (proj != null ) {
                    VisibleRegion vr = proj.getVisibleRegion();
                    if(vr != null) {
                        LatLng currentTarget = gMap.getCameraPosition().target;
                        Point targetPt = proj.toScreenLocation(currentTarget);
                        LatLng markerPos = marker.getPosition();
                        Point markerPt = proj.toScreenLocation(markerPos);
                        Point topLeftPt = proj.toScreenLocation(vr.farLeft);
                        Point bottomRightPt = proj.toScreenLocation(vr.nearRight);
                        int visibleBottomRightY =
                            topLeftPt.y + (bottomRightPt.y * mDraggableInfoWindowViewer.getanchorPercent()/100);
                        Point proposedCenterPt = new Point((int)((topLeftPt.x + bottomRightPt.x)*0.5) ,(int)((topLeftPt.y + visibleBottomRightY) * 0.75));
                        int diffY = targetPt.y - proposedCenterPt.y;
                        Point newTargetPt = new Point(markerPt.x,markerPt.y+diffY);
                        proj.fromScreenLocation(newTargetPt);
                        LatLng newTarget = proj.fromScreenLocation(newTargetPt);
                        final CameraUpdate update =  CameraUpdateFactory.newLatLng(newTarget);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    gMap.animateCamera(update);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
            else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            gMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });
            }
        }
    }
    
    private boolean markerNeedsRealignment(Marker marker) {
        // Anchored pagers shrink the test area to the part above them, using getAnchoredSouthwest;
        // otherwise the whole visible bounds are used.
        boolean needsRealignment = false;
        if(gMap != null) {
            Projection proj = gMap.getProjection();

            VisibleRegion vr = proj.getVisibleRegion();
            LatLngBounds latLngBounds = vr.latLngBounds;

            if (mDraggableInfoWindowViewer.isAnchored()) {
                LatLngBounds lb =
                        new LatLngBounds(getAnchoredSouthwest(latLngBounds), latLngBounds.northeast);
                if (!lb.contains(marker.getPosition())) {
                    needsRealignment = true;
                }

            } else if (!latLngBounds.contains(marker.getPosition())) {
                needsRealignment = true;
            }
        }    
        return needsRealignment;
    }

    private LatLng getAnchoredSouthwest(LatLngBounds bounds) {
        // Moves the southwest corner's screen y to the anchor line: northeast y 0, southwest y
        // 1000 and anchor 40 give y 400, converted back to a map coordinate.
        Projection proj = gMap.getProjection();
        Point northeastXY = proj.toScreenLocation(bounds.northeast);
        Point southwestXY = proj.toScreenLocation(bounds.southwest);
        int newY = northeastXY.y 
                + ((southwestXY.y * mDraggableInfoWindowViewer.getanchorPercent()) / 100);
        southwestXY.y = newY;
        return proj.fromScreenLocation(southwestXY);
    }
    
    /**
     * MyLocation click listener
     */
    private OnClickListener myLocationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 keeps the current camera zoom.
            moveToCurrentLocation(-1, null);
        }
    };
    
    private void resetMyLocationButton() {
        myLocationBtn.setImageDrawable(getResources().getDrawable(R.drawable.mstr_ic_location_found));
    }

    //metric spinner listener
    private AdapterView.OnItemSelectedListener metricDropDownSelectListener = new AdapterView.OnItemSelectedListener() {
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
           // Spinner position is the metric index given to the helper.
           toggleMetric(pos);
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        
        }
    };

    //region select done listener
    private OnClickListener individualSelDoneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
                onIndividualSelDoneClick(v);
        }
    };
    
    private OnClickListener refreshSearchClicked = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Log.i(TAG, "refresh search clicked called");
            refreshSearch();
        }
    };
    
    private void toggleMetric(int selm){
        // Ignored while markers load or when none exist. A running re-icon task is cancelled
        // before the new one starts, and the null argument makes it use the markers field.
        if(isLoadingMarkers || markers == null || markers.size() == 0)
            return;
        helper.setSelectedMetric(selm);
        if(updateMarkersTask != null && updateMarkersTask.getStatus() != AsyncTask.Status.FINISHED)
            updateMarkersTask.cancel(true);
        updateMarkersTask = new UpdateMarkerIconsAsync();
        updateMarkersTask.execute((ArrayList<Marker>)null);
    }

    //region select done click listener 
    private void onIndividualSelDoneClick(View view) {
        // Ends multi-marker mode: the Done button hides, the spinner unlocks, the toolbar returns
        // and tapped markers become a region.
        multiSelectDoneBtn.setVisibility(View.GONE);
        selRegion.setEnabled(true);
        showButtonBarItems();
        finishAddingIndividualMarkers();
        resetRegionSelSpinner();
    }

    private void finishAddingIndividualMarkers() {
        // Multi-marker regions have no map shape, so a plain Object stands in as the region and
        // the index list as its options; the list is copied by addRegion before clearing.
        if(markerIndicesInRegion != null && markerIndicesInRegion.size() > 0){
            selectedMarkerIndexes.addAll(markerIndicesInRegion);
            postRegionCreate();
            addRegion(new Object(), markerIndicesInRegion);
            markerIndicesInRegion.clear();
        }
    }
    
    private AdapterView.OnItemSelectedListener regionSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Region types are ignored when the grid has no data.
            if (!isEmptyMap())
                onRegionSelectorClick(position, id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    /**
     * Toggles between the normal and the satellite map type
     */
    private View.OnClickListener mapTypeToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            onMapTypeToggle(v);
        }
    };

    /**
     * getInfoWindow returns null, so the map draws its default frame around getInfoContents. One
     * inflated view is reused for every marker, and its lines are rebuilt only when the default
     * info window is in use.
     */
    private GoogleMap.InfoWindowAdapter mapInfWndAdapter = new GoogleMap.InfoWindowAdapter() {

        View infoWndView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info_window, null);
        View infoWndWrapper = infoWndView.findViewById(R.id.mstrInfoLayout);
        
        @Override
        public View getInfoWindow (final Marker marker) {
            return null;
        }
        
        @Override
        public View getInfoContents(final Marker marker) {

            if (getController().useDefaultInfoWindow()) {
                infoWndWrapper = generateMSTRInfoWindowView(marker, (LinearLayout) infoWndWrapper);
            }
            infoWndWrapper.setVisibility(View.VISIBLE);
            
            return infoWndView;
        }
    };
    
    private void initMapTypeFromDoc(View view){
        
        if(view != null && gMap != null) {
            if(view.getVisibility() == View.GONE)
                return;
           int mapType = helper.getMapType();
           gMap.setMapType(mapType);
           setMapTypeIcon(view); 

           view.setVisibility(View.VISIBLE);
        }
    }
    
    private void onMapTypeToggle (View view){
        // Only normal and satellite switch; any other map type is left as it is.
        switch(gMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            default:
                break;
        }
        setMapTypeIcon(view);
    }
    
    private void setMapTypeIcon(View view ) {
        // The icon shows the type a tap switches to: satellite art while the map is normal, and
        // the reverse.
        switch (gMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                view.setBackgroundResource(R.drawable.mstr_map_android_satellite_icon_with_background);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                view.setBackgroundResource(R.drawable.mstr_map_android_standard_map_icon_with_background);
                break;
            default:
                break;
        }        
    }

    @Override
    public void doPositiveClick(int type) {
        switch(type) {
            case ALERT_LOCATION_SERVICES:
                startLocationServices();
                break;

            default:
                break;
        }
    }

    @Override
    public void doNegativeClick(int type) {
        
    }

    private void startLocationServices() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        IntentHelper.checkAndStartActivity(viewActivity, intent);
    }
    
    /**
     * Currently handles only image requests
     * @param request
     * @param data
     */
    @Override
    public void onServiceSuccess(DataRequest request, byte[] data) {
        // Non-image requests are ignored and undecodable data is handled as a failure. The bitmap
        // is cached, waiting markers are patched from the cache, and the URL leaves
        // markerImageUrls so it may be fetched again later.
        if(!(request instanceof ImageRequest))
            return;
        Bitmap bmp = ImageService.decodeBitmap(data, null);
        if(bmp == null) {
            onServiceFailure(request, null);
            return;
        }
        String url = request.getUrl();
        Log.i(TAG, "success for url : " + url);
        Cache.getCache().addImageToCache(url, bmp);
        updateMarkersForImageUrl(url, null);
        markerImageUrls.remove(url);
        bmp.recycle();
    }

    @Override
    public void onServiceFailure(DataRequest request, String errormessage) {
        // Waiting grid indexes for the URL are dropped and the URL is recorded as missing, so
        // startImageFetch stops queueing it; it also stays in markerImageUrls, so fetchImage will
        // not request it again.
        if(request instanceof ImageRequest){
            String url = request.getUrl();
            markerImageToGridIndexList.remove(url);
            missingImages.add(url);
            Log.i(TAG, "failed for url: " + url);
        }
    }

    public void popoverDismissed() {
        // Called when the PS info window closes: the highlighted marker returns to its normal icon
        // and, for layout info windows, the controller is told.
        Log.i(TAG, "popover dismissed");
        if(lastSelectedMarkerIndex != null) {
            resetMarkerByMarkerIndex(lastSelectedMarkerIndex);
            lastSelectedMarkerIndex = null;
        }
        if(getController().useLayoutInfoWindow())
            getController().onLayoutInfoWindowDismissed();
    }
    
    public String getThresholdUrl(int gridIndex) {
        // The selected metric's cell value when present, otherwise the default marker style path;
        // unlike getMarkerThresholdBD the cell's base form type is not checked.
        String thresholdUrl = helper.getFullMarkerStylePath();
        RWGridCellValue metricValue = helper.getSelectedMetricData(gridIndex);
        if(metricValue != null)
            thresholdUrl = metricValue.getValue();
        Log.i(TAG, "gridIndex= " + gridIndex + "   thresholdUrl=" + thresholdUrl);
        return  thresholdUrl;
    }
    
    public static List<Integer> getGMapFragmentIDs(){
        return gMapFragmentIds;
    }

    public void takeSnapshot(GoogleMap.SnapshotReadyCallback callback) { 
        // Needs onMapReady to have run, since gMap is used directly.
        gMap.snapshot(callback);
    }

    public Point getMarkerScreenLocation(int gridIndex){
        // -1 is the default for grid rows with no marker; null is returned then, or when
        // projecting the point throws.
        int markerIndex = helper.getGridToMarkerIndexMapping().get(gridIndex, -1);
        Point p = null;
        if (markerIndex != -1) {
            try {
                p = gMap.getProjection().toScreenLocation(
                                helper.getLatLngPoints().get(markerIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
    }
}
