/*
 * Turns a report grid and its visualization properties into what a map widget needs: marker
 * positions, labels, metric values, bubble sizes and threshold colors. Construction stores the
 * grid and property source, then locates the row titles (or their sub-forms) that hold the point,
 * latitude, longitude and label data. getLatLngPoints reads those columns row by row into LatLng
 * points and fills two index maps linking marker positions to grid rows. Most settings are read
 * lazily from short property keys and cached in boxed or enum fields, where null or NONE means not
 * read yet. Bubble sizing needs the points filled first, then calculateBubbleValues, then
 * getMarkerRadius.
 */
package com.ralrerix.android.ui.view.helper;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.ralrerix.android.model.RWGridCellValue;
import com.ralrerix.android.model.RWGridHeaderRow;
import com.ralrerix.android.model.RWGridTitle;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.websdk.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MapWidgetHelper {

	private Context context;
	/**
	 * Threshold index to color, built once on the first getThresholdColor call that finds
	 * threshold properties.
	 */
	private SparseIntArray thColorMap;

	/**
	 * Marker position (dense, 0..n-1) to grid row header index; rows whose coordinates fail to
	 * parse get no marker, so grid indexes can have gaps.
	 */
	private SparseIntArray markerIndexToGridIndex;
	private SparseIntArray gridIndexToMarkerIndex;

	/**
	 * Cached marker positions; an empty list means not filled yet, so getLatLngPoints refills it.
	 */
	private List<LatLng> latLngPoints;

	RWGrid rwGrid;
	WidgetVizHelper vizHelper;

	protected static String TAG = "MapWidgetHelper";

	protected EnumBaseMapType baseMapType;

	protected String markerStyle;
	protected EnumMarkerType markerType;
	protected EnumGraphicType graphicType;
	protected Integer mapType;

	protected EnumGraphicType lastGraphicType;

	protected Boolean useThresholds;
	protected Boolean useAttribute;
	protected Boolean useAttributeForm;
	protected Boolean usePoint;
	protected Boolean showRefreshSearch;
	protected Boolean showFistIWByDefault;
	protected Boolean showMapToolbar;
	protected Boolean showMapViewOptions;
	protected Boolean showSelectionListBucket;
	protected Boolean showCurrrentLocationButton;
	protected Boolean useDefaultInfoWindow;
	protected Boolean useLayoutAsInfoWindow;

	protected String formAttributeId;
	protected String latId;
	protected String lngId;
	protected String ptId;
	protected String displayAttrId;
	protected String displayAttrFormId;
	protected String layoutKey;

	/**
	 * Axis selectors for getElementName and getElementID.
	 */
	public static final int ROW = 0;
	public static final int COL = 1;

	/**
	 * Index into the metric columns of the first column title; picks the value used for bubble
	 * size and getSelectedMetricData.
	 */
	private int selectedMetric = 0;

	private Locale currentLocale;
	private NumberFormat numFormat;

	/**
	 * A title index of -1 means no row title matched that ID; the matching form index defaults to
	 * 0.
	 */
	private int ptAttrIndex = -1;
	private int ptAttrFormIndex = 0;

	private int latAttrIndex = -1;
	private int latAttrFormIndex = 0;

	private int lngAttrIndex = -1;
	private int lngAttrFormIndex = 0;

	private int labelAttrIndex = -1;
	private int labelAttrFormIndex = 0;

	/**
	 * Largest value seen per metric, floored at 7; the divisor in getMarkerRadius.
	 */
	private float[] mMaxBubbleMetricValue;

	private Integer maxBubbleRadius;
	private Integer metricCount;
	private String[] metricNames;

	private String serverBaseUrl;

	/**
	 * Leaves the grid and property source unset, so init cannot run until both exist.
	 */
	public MapWidgetHelper() {
		initMapHelperVars();
	}

	public MapWidgetHelper(Context context, RWNode rwGrid, WidgetVizHelper vizHelper, Locale locale, String serverBaseUrl) {
		// Fields are assigned before init because setAttrIndexValues reads both the grid and the
		// property source.
		this.context = context;
		this.rwGrid = (RWGrid) rwGrid;
		this.vizHelper = vizHelper;
		currentLocale = locale;
		numFormat = NumberFormat.getInstance(currentLocale);
		this.serverBaseUrl = serverBaseUrl;
		init();
	}

	/**
	 * Resets the point cache, both index maps and the enum caches, then locates the data columns
	 * again for the current grid and properties.
	 */
	public void init() {
		initMapHelperVars();
		setAttrIndexValues();
	}

	private void initMapHelperVars() {
		latLngPoints = new ArrayList<LatLng>();

		markerIndexToGridIndex = new SparseIntArray();
		gridIndexToMarkerIndex = new SparseIntArray();

		lastGraphicType = EnumGraphicType.NONE;
		graphicType = EnumGraphicType.NONE;
		baseMapType = EnumBaseMapType.NONE;
		markerType = EnumMarkerType.NONE;
	}

	/**
	 * In attribute mode nsubForms never leaves 0, so every form index found there is 0; the choice
	 * of mode comes from the cached useAttribute, so one call only takes one branch. A later match
	 * overwrites an earlier one for the same ID.
	 */
	private void setAttrIndexValues() {
		final int rowAxisCount = rwGrid.getRowTitleCount();
		int nsubForms = 0;
		for (int i = 0; i < rowAxisCount; i++) {
			String rowAxisId = rwGrid.getRowTitle(i).getId();
			if (useAttribute()) {
				if (usePoint()) {
					if (rowAxisId.equals(getPtId())) {
						ptAttrIndex = i;
						ptAttrFormIndex = nsubForms;
					}
				} else // LatLng
				{
					if (rowAxisId.equals(getLngId())) {
						lngAttrIndex = i;
						lngAttrFormIndex = nsubForms;
					} else if (rowAxisId.equals(getLatId())) {
						latAttrIndex = i;
						latAttrFormIndex = nsubForms;
					}
				}
				if (rowAxisId.equals(getDisplayAttrId())) {
					labelAttrIndex = i;
					labelAttrFormIndex = nsubForms;
				}
			} else { // useAttributeForm
				// Only the title whose ID equals the form attribute ID is searched; its sub-form
				// IDs are then matched and the form index is the sub-form position k.
				if (getFormAttributeId().equals(rowAxisId)) {
					// Get info for grid headers that belong to this attribute form
					nsubForms = rwGrid.getRowTitle(i).getSubForms().length;
					for (int k = 0; k < nsubForms; k++) {
						rowAxisId = rwGrid.getRowTitle(i).getSubForms()[k];
						if (usePoint()) {
							if (rowAxisId.equals(getPtId())) {
								ptAttrIndex = i;
								ptAttrFormIndex = k;
							}
						} else // LatLng
						{
							if (rowAxisId.equals(getLngId())) {
								lngAttrIndex = i;
								lngAttrFormIndex = k;
							} else if (rowAxisId.equals(getLatId())) {
								latAttrIndex = i;
								latAttrFormIndex = k;
							}
						}
						if (rowAxisId.equals(getDisplayAttrFormId())) {
							labelAttrIndex = i;
							labelAttrFormIndex = k;
						}
					} /* end loop - sub forms */
				} /* end if */
			} /* end else */
		}
	}

	/**
	 * Replaces only the grid; the found column indexes and cached points stay as they were until
	 * init or resetLatLngPoints runs.
	 */
	public void setRWGrid(RWNode rwGrid) {
		this.rwGrid = (RWGrid) rwGrid;
	}

	/**
	 * Any failure reading "ga" caches an empty string, which then matches no row title ID.
	 */
	public String getFormAttributeId() {
		if (formAttributeId == null)
			try {
				formAttributeId = vizHelper.getVisProperty("ga");
			} catch (Exception e) {
				formAttributeId = "";
			}
		return formAttributeId;
	}

	/**
	 * An empty or missing "flat" falls back to "lat"; the result is cached even if it is null.
	 */
	public String getLatId() {
		if (latId == null) {
			latId = vizHelper.getVisProperty("flat");
			if (latId == null || latId.isEmpty())
				latId = vizHelper.getVisProperty("lat");
		}
		return latId;
	}

	public String getLngId() {
		if (lngId == null) {
			lngId = vizHelper.getVisProperty("flong");
			if (lngId == null || lngId.isEmpty())
				lngId = vizHelper.getVisProperty("lng");
		}
		return lngId;
	}

	/**
	 * When "pt" is empty, "fpt" is read instead and cached.
	 */
	public String getPtId() {
		if (ptId == null) {
			ptId = vizHelper.getVisProperty("pt");
			if (ptId.equals("")) {
				// We need to check for two pt properties, "pt" or "fpt"
				ptId = vizHelper.getVisProperty("fpt");
			}
		}
		return ptId;
	}

	public String getDisplayAttrId() {
		if (displayAttrId == null)
			displayAttrId = vizHelper.getVisProperty("atf");
		return displayAttrId;
	}

	public String getDisplayAttrFormId() {
		if (displayAttrFormId == null) {
			displayAttrFormId = vizHelper.getVisProperty("satf");
			if (displayAttrFormId.equals("")) {
				// We need to check for two satf properties, "satf" or "fpt"
				displayAttrFormId = vizHelper.getVisProperty("fpt");
			}
		}
		return displayAttrFormId;
	}

	/**
	 * True only when "af" is exactly "0"; the result decides which branch setAttrIndexValues and
	 * the point fillers take.
	 */
	public boolean useAttribute() {
		// false - use attribute form, true - use attribute
		if (useAttribute == null) {
			useAttribute = vizHelper.getVisProperty("af").equals("0");
		}
		return useAttribute;
	}

	/**
	 * A missing "af" gives false through the caught NullPointerException.
	 */
	public boolean useAttributeForm() {
		if (useAttributeForm == null) {
			try {
				useAttributeForm = vizHelper.getVisProperty("af").equals("1");
			} catch (NullPointerException e) {
				useAttributeForm = false;
			}
		}
		return useAttributeForm;
	}

	public boolean showRefreshSearchButton() {
		if (showRefreshSearch == null) {
			try {
				showRefreshSearch = vizHelper.getVisProperty("bpz").equals("1");
			} catch (NullPointerException e) {
				showRefreshSearch = false;
			}
		}
		return showRefreshSearch;
	}

	public boolean usePoint() {
		if(usePoint == null) {
			try {
				usePoint = vizHelper.getVisProperty("gr").equals("1");
			} catch (NullPointerException e) {
				usePoint = false;
			}
		}
		return usePoint;
	}

	/**
	 * Decided by graphic type, not by properties: marker, bubble, density and path all need
	 * coordinates.
	 */
	public boolean useLatLng() {
		EnumGraphicType graphicType = getGraphicType();
		return graphicType == EnumGraphicType.MARKER || graphicType == EnumGraphicType.BUBBLE
				|| graphicType == EnumGraphicType.DENSITY || graphicType == EnumGraphicType.PATH;
	}

	public boolean useThresholds() {
		if (useThresholds == null) {
			useThresholds = vizHelper.getVisProperty("at").equals("1");
		}
		return useThresholds;
	}

	public boolean showFirstIWByDefault() {
		if (showFistIWByDefault == null) {
			try {
				showFistIWByDefault = vizHelper.getVisProperty("oiwbd").equals("1");
			} catch (NullPointerException e) {
				showFistIWByDefault = false;
			}
		}
		return showFistIWByDefault;
	}

	/**
	 * A non-empty "mt" decides directly ("1" shows); otherwise the string resource must equal
	 * "true", and a failure reading the resource shows the toolbar.
	 */
	public boolean showMapToolbar(Context context) {
		if (showMapToolbar == null) {
			String mtvalue = vizHelper.getVisProperty("mt");
			if (mtvalue != null && mtvalue.length() > 0) {
				showMapToolbar = vizHelper.getVisProperty("mt").equals("1");
			} else {
				try {
					showMapToolbar = context.getResources().getString(R.string.mt).equals("true");
				} catch (Exception e) {
					showMapToolbar = true;
				}
			}
		}
		return showMapToolbar;
	}

	public boolean showMapViewOptions(Context context) {
		if (showMapViewOptions == null) {
			String mvovalue = vizHelper.getVisProperty("mvo");
			if (mvovalue != null && mvovalue.length() > 0) {
				showMapViewOptions = mvovalue.equals("1");
			} else {
				try {
					showMapViewOptions = context.getResources().getString(R.string.mvo).equals("true");
				} catch (Exception e) {
					showMapViewOptions = true;
				}
			}
		}
		return showMapViewOptions;
	}

	public boolean showSelectionListBucket(Context context) {
		if (showSelectionListBucket == null) {
			String value = vizHelper.getVisProperty("slb");
			if (value != null && value.length() > 0) {
				showSelectionListBucket = value.equals("1");
			} else {
				try {
					showSelectionListBucket = context.getResources().getString(R.string.slb).equals("true");
				} catch (Exception e) {
					showSelectionListBucket = true;
				}
			}
		}
		return showSelectionListBucket;
	}

	/**
	 * An empty or missing "sclb" shows the button; a set value shows it only for "1" or "true".
	 */
	public boolean showCurrentLocationButton() {
		if (showCurrrentLocationButton == null) {
			String value = vizHelper.getVisProperty("sclb");
			if (value != null && value.length() > 0) {
				showCurrrentLocationButton = value.equals("1") || value.equals("true");
			} else {
				showCurrrentLocationButton = true;
			}
		}
		return showCurrrentLocationButton;
	}


	/**
	 * Reads "gtp", falling back to "mtp" when empty; no value or any parse failure gives MARKER.
	 * The previous type is kept in lastGraphicType, and DENSITY is returned as is here.
	 */
	public EnumGraphicType resetGraphicType() {
		lastGraphicType = graphicType;
		try {
			String gtype = vizHelper.getVisProperty("gtp");
			if (gtype == null || gtype.isEmpty())
				gtype = vizHelper.getVisProperty("mtp");
			if (gtype != null && gtype.length() > 0)
				graphicType = EnumGraphicType.getGraphicType(Integer.valueOf(gtype));
			else
				graphicType = EnumGraphicType.MARKER;
		} catch (Exception e) {
			graphicType = EnumGraphicType.MARKER;
		}
		return graphicType;
	}

	/**
	 * Resolves only while the type is NONE, and then turns DENSITY into MARKER; later calls return
	 * the cached type.
	 */
	public EnumGraphicType getGraphicType() {
		if (graphicType == EnumGraphicType.NONE) {
			graphicType = resetGraphicType();
			if (graphicType == EnumGraphicType.DENSITY) // density falls back to marker
				graphicType = EnumGraphicType.MARKER;
		}

		return graphicType;
	}

	// Call this only after latLng points have been filled
	public void calculateBubbleValues() {

		// The array is created once, so later calls can only raise each maximum, never lower it.
		if (mMaxBubbleMetricValue == null) // First time
		{
			mMaxBubbleMetricValue = new float[getMetricCount()];
			for (int metric = 0; metric < getMetricCount(); metric++)
				mMaxBubbleMetricValue[metric] = 7f; // minimum radius
		}

		// Uses the marker map, so getLatLngPoints must have run; with no markers every maximum
		// stays 7. For example metric values 3, 12 and "n/a" give 12, the non-numeric cell being
		// skipped.
		int marker_count = markerIndexToGridIndex.size();
		for (int metric = 0; metric < getMetricCount(); metric++) {
			for (int marker = 0; marker < marker_count; marker++) {
				int gridIndex = markerIndexToGridIndex.get(marker);
				try {
					mMaxBubbleMetricValue[metric] = Math.max(
							Float.parseFloat(rwGrid.getCellValue(gridIndex, metric).getRealValue()),
							mMaxBubbleMetricValue[metric]);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	public int getMaxBubbleRadius() {
		if (maxBubbleRadius == null) {
			try {
				String str = vizHelper.getVisProperty("mbs");
				// Half of the "mbs" value, floored at MIN_BUBBLE_RADIUS: "30" gives 15, "10" gives
				// 7. Any parse failure gives MAX_BUBBLE_RADIUS.
				maxBubbleRadius = Integer.valueOf(str) / 2;
				if (maxBubbleRadius < BubbleMarkerIconFactory.MIN_BUBBLE_RADIUS)
					maxBubbleRadius = BubbleMarkerIconFactory.MIN_BUBBLE_RADIUS;

			} catch (Exception e) {
				maxBubbleRadius = BubbleMarkerIconFactory.MAX_BUBBLE_RADIUS;
			}
		}

		return maxBubbleRadius;
	}

	/**
	 * Needs calculateBubbleValues to have run first. The radius grows with the square root of
	 * value/max, so bubble area is proportional to the value. Example: max 100, value 25, max
	 * radius 25 gives sqrt(0.25) * 25 = 12.5, which becomes 12. Non-positive or non-numeric
	 * values, and null cells, get MIN_BUBBLE_RADIUS.
	 */
	public int getMarkerRadius(RWGridCellValue cellValue) {
		int markerRadius = BubbleMarkerIconFactory.MIN_BUBBLE_RADIUS;

		if (cellValue == null)
			return markerRadius;

		try {
			float value = Float.parseFloat(cellValue.getRealValue());

			if (value <= 0.0f)
				markerRadius = BubbleMarkerIconFactory.MIN_BUBBLE_RADIUS;
			else {
				int selectedMetric = getSelectedMetric();
				float ratio = value / mMaxBubbleMetricValue[selectedMetric];
				// Area = PI * r^2
				int radiusForMaxValue = getMaxBubbleRadius();

				markerRadius = (int) Math.max(Math.sqrt(ratio) * radiusForMaxValue, BubbleMarkerIconFactory.MIN_BUBBLE_RADIUS);
			}
		} catch (NumberFormatException e) {
		}

		return markerRadius;
	}

	public String getMarkerStyle() {
		if (markerStyle == null)
			markerStyle = vizHelper.getVisProperty("mstyl");
		return markerStyle;
	}

	public String getLayoutKey() {
		if (layoutKey == null) {
			try {
				layoutKey = vizHelper.getVisProperty("lyt");
			} catch (Exception e) {
				layoutKey = null;
			}
		}
		return layoutKey;
	}

	/**
	 * Cached after the first call; an ESRI base map or a failure reading "dv" gives 0 before
	 * mapping to the map type constant.
	 */
	public int getMapType() {
		if (mapType == null) {
			try {
				if (getBaseMapType() == EnumBaseMapType.ESRI) { // ESRI Map
																// doesn't care
																// about terrain
																// vs road
					mapType = 0; // it is road
				} else
					mapType = Integer.valueOf(vizHelper.getVisProperty("dv"));
			} catch (Exception e) {
				mapType = 0;
			}

			// Maps the stored 0/1 onto the Google Maps map type constants for normal (road) and
			// satellite. Any other value falls back to road.
			if (mapType == 1) {
				mapType = GoogleMap.MAP_TYPE_SATELLITE;
			} else if (mapType == 0) {
				mapType = GoogleMap.MAP_TYPE_NORMAL;
			} else {
				mapType = GoogleMap.MAP_TYPE_NORMAL;
			}
		}

		return mapType;
	}

	/**
	 * A missing or non-numeric "bmt" gives GOOGLE.
	 */
	public EnumBaseMapType getBaseMapType() {
		if (baseMapType == EnumBaseMapType.NONE) {
			try {
				baseMapType = EnumBaseMapType.getBaseMapType(Integer.valueOf(vizHelper.getVisProperty("bmt")));
			} catch (Exception e) {
				baseMapType = EnumBaseMapType.GOOGLE;
			}
		}
		return baseMapType;
	}

	public EnumMarkerType getMarkerType() {
		if (markerType == EnumMarkerType.NONE) {
			try {
				markerType = EnumMarkerType.getMarkerType(Integer.valueOf(vizHelper.getVisProperty("")));
			} catch (Exception e) {
				markerType = EnumMarkerType.IMAGE;
			}
		}
		return markerType;
	}

	public int getRowCount() {
		return rwGrid.getRowCount();
	}

	/**
	 * A non-empty list is returned as is; otherwise it fills from point strings when usePoint is
	 * set, else from separate latitude and longitude columns when the graphic type needs
	 * coordinates.
	 */
	public List<LatLng> getLatLngPoints() {
		if (latLngPoints != null && latLngPoints.size() > 0) {
			return latLngPoints;
		}

		if (usePoint()) {
			fillLatLngPointsUsingPoints();
		} else {
			if (useLatLng()) {
				fillLatLngPointsUsingLatLngValues();
			}
		}

		return latLngPoints;
	}

	/**
	 * Clears points and both index maps before refilling, so the maps never hold entries from an
	 * earlier fill.
	 */
	public List<LatLng> resetLatLngPoints() {
		if (latLngPoints != null)
			latLngPoints.clear();

		if (gridIndexToMarkerIndex != null)
			gridIndexToMarkerIndex.clear();

		if (markerIndexToGridIndex != null)
			markerIndexToGridIndex.clear();

		return getLatLngPoints();
	}

	/**
	 * The locale format is used as set in the constructor; US applies only when none was given.
	 */
	private void fillLatLngPointsUsingPoints() {

		if (numFormat == null) {
			numFormat = NumberFormat.getInstance(Locale.US);
		}

		if (ptAttrIndex == -1 || ptAttrFormIndex == -1)
			return;

		// One marker per row header row whose point parses; a parse failure skips the row without
		// using a marker index.
		final int rowCount = rwGrid.getRowHeaderCount();
		int markerIndex = 0;

		for (int rowHeaderIndex = -1; ++rowHeaderIndex < rowCount;) {
			RWGridHeaderRow rowHeader = rwGrid.getAllRowHeaders().getRow(rowHeaderIndex);
			final int elemIdx;
			if (useAttribute()) {
				elemIdx = rowHeader.get(getHeaderIndexForAttribute(ptAttrIndex)).getElementIndex();
			} else {
				elemIdx = rowHeader.get(getHeaderIndexForAttributeForm(ptAttrFormIndex, ptAttrIndex)).getElementIndex();
			}

			double lat = 0;
			double lon = 0;
			try {
				// The element name holds a point string that getFromPoint splits; the same title
				// element supplies both latitude and longitude.
				lat = numFormat.parse(getFromPoint("lat", rwGrid.getRowTitle(ptAttrIndex).getElement(elemIdx).getName()))
						.doubleValue();
				lon = numFormat.parse(getFromPoint("lon", rwGrid.getRowTitle(ptAttrIndex).getElement(elemIdx).getName()))
						.doubleValue();
			} catch (Exception e) {
				continue;
			}

			latLngPoints.add(new LatLng(lat, lon));

			// Map grid index and marker index both ways
			gridIndexToMarkerIndex.append(rowHeaderIndex, markerIndex);

			markerIndexToGridIndex.append(markerIndex, rowHeaderIndex);

			++markerIndex;
		}
	}

	private void fillLatLngPointsUsingLatLngValues() {

		if (numFormat == null) {
			numFormat = NumberFormat.getInstance(Locale.US);
		}

		// Both coordinate columns must have been found in setAttrIndexValues, or nothing is added.
		if (latAttrIndex == -1 || lngAttrIndex == -1)
			return;

		RWGridTitle rowTitle = rwGrid.getRowTitle(latAttrIndex);
		if (rowTitle == null)
			return;

		int subFormCount = rowTitle.getSubForms().length;
		int markerIndex = 0;
		int rowHeaderCount = rwGrid.getRowHeaderCount();
		int elemIdxLat;
		int elemIdxLng;

		int latHeaderIndex;
		int lngHeaderIndex;

		// The header columns depend only on the found indexes, so they are computed once outside
		// the row loop.
		if (useAttribute()) {
			latHeaderIndex = getHeaderIndexForAttribute(latAttrIndex);
			lngHeaderIndex = getHeaderIndexForAttribute(lngAttrIndex);
		} else {
			latHeaderIndex = getHeaderIndexForAttributeForm(latAttrFormIndex, latAttrIndex);
			lngHeaderIndex = getHeaderIndexForAttributeForm(lngAttrFormIndex, lngAttrIndex);

		}

		for (int rowHeaderIndex = -1; ++rowHeaderIndex < rowHeaderCount;) {
			final RWGridHeaderRow rowHeader = rwGrid.getAllRowHeaders().getRow(rowHeaderIndex);

			if (useAttribute()) {
				elemIdxLat = rowHeader.get(latHeaderIndex).getElementIndex();
				elemIdxLng = rowHeader.get(lngHeaderIndex).getElementIndex();
			} else {
				elemIdxLat = rowHeader.get(latHeaderIndex).getElementIndex();
				elemIdxLng = rowHeader.get(lngHeaderIndex).getElementIndex();
			}

			double lat = 0;
			double lon = 0;
			try {
				// Latitude and longitude come from separate row titles, each indexed by its own
				// header column's element index.
				lat = numFormat.parse(rwGrid.getRowTitle(latAttrIndex).getElement(elemIdxLat).getName()).doubleValue();
				lon = numFormat.parse(rwGrid.getRowTitle(lngAttrIndex).getElement(elemIdxLng).getName()).doubleValue();
			} catch (Exception e) {
				continue;
			}

			latLngPoints.add(new LatLng(lat, lon));

			// Map grid index and marker index both ways
			gridIndexToMarkerIndex.append(rowHeaderIndex, markerIndex);
			markerIndexToGridIndex.append(markerIndex, rowHeaderIndex);

			++markerIndex;
		}
	}

	/**
	 * Row headers hold one column per sub-form of every title, so a title's first column is the
	 * sum of sub-form counts of the titles before it. Example: titles with 2, 1 and 3 sub-forms
	 * give title 2 column 3. An index of 0, of -1, or above the title count gives 0.
	 */
	private int getHeaderIndexForAttribute(int attrIndex) {
		if (attrIndex == 0)
			return attrIndex;

		int howmanyTitles = rwGrid.getRowTitleCount();
		if (attrIndex > howmanyTitles)
			return 0;

		int index = 0;
		RWGridTitle title;

		for (int i = 0; i < attrIndex; i++) {
			title = rwGrid.getRowTitle(i);
			if (title != null && title.getSubForms() != null) {
				index += title.getSubForms().length;
			}
		}
		return index;
	}

	/**
	 * Example: form 1 of the title starting at column 3 is column 4.
	 */
	private int getHeaderIndexForAttributeForm(int formIndex, int attrIndex) {
		int index = getHeaderIndexForAttribute(attrIndex);
		return index + formIndex;
	}

	public SparseIntArray getGridToMarkerIndexMapping() {
		return gridIndexToMarkerIndex;
	}

	public SparseIntArray getMarkerIndexToGridIndexMapping() {
		return markerIndexToGridIndex;
	}

	/**
	 * SparseIntArray.get yields 0 for a key with no entry.
	 */
	public int getMarkerIndexFromGridIndex(int gridIndex) {
		return gridIndexToMarkerIndex.get(gridIndex);
	}

	public int getGridIndexFromMarkerIndex(int markerIndex) {
		return markerIndexToGridIndex.get(markerIndex);
	}

	// String latOrLon can pass "lat" or "lon"
	private String getFromPoint(String latOrLon, String pointStr) {
		pointStr = pointStr.replaceAll("POINT\\s*\\(|\\)", "");
		String[] coords = pointStr.split("\\s");
		if ("lat".equals(latOrLon))
			return coords[1]; // latitude
		else
			return coords[0]; // longitude
	}

	public int getSelectedMetric() {
		return selectedMetric;
	}

	public void setSelectedMetric(int mc) {
		selectedMetric = mc;
	}

	public boolean useDefaultInfoWindow() {
		if (useDefaultInfoWindow == null) {
			useDefaultInfoWindow = true;
			boolean useInfoWindowLayout = vizHelper.getVisProperty("dl").equals("1");
			Log.i(TAG, "LayoutASInfoWindow = " + useInfoWindowLayout);
		}
		return useDefaultInfoWindow;
	}

	public boolean useLayoutAsInfoWindow() {
		if (useLayoutAsInfoWindow == null) {
			useLayoutAsInfoWindow = vizHelper.getVisProperty("dl").equals("1");
		}
		return useLayoutAsInfoWindow;
	}

	/**
	 * Takes a grid row header index, finds its element in the label column and returns that
	 * element's ID from the label title.
	 */
	public String getElementIdForIndex(int index) {
		RWGridHeaderRow rwGridHeaderRow = rwGrid.getAllRowHeaders().getRow(index);
		final int elemId = rwGridHeaderRow.get(getLabelHeaderIndex()).getElementIndex();
		return getElementID(ROW, labelAttrIndex, elemId);
	}

	/**
	 * Example: 0xFFABCDEF gives hex "ffabcdef", padded to "000000ffabcdef", whose last six
	 * characters give "#abcdef"; 0xFF gives "#0000ff".
	 */
	public String getThresholdColorRGB(int thresholdIndex, int thresholdColorDefaultValue) {
		int thresholdColor = getThresholdColor(thresholdIndex, thresholdColorDefaultValue);
		// Get 6 digit hex value - thresholdColor could have hex value of
		// FFABCDEF, so skip first two char
		final String color = "000000" + Integer.toHexString(thresholdColor);
		return "#" + color.substring(color.length() - 6);
	}

	public int getThresholdColor(int thresholdIndex, int thresholdColorDefaultValue) {
		int thresholdColor = thresholdColorDefaultValue;
		// With no threshold properties the default returns without building the map, so the
		// properties are read again on the next call.
		if (thColorMap == null) {
			JSONArray th = rwGrid.getThresholdProperties();
			if (th == null || th.length() == 0) {
				return thresholdColorDefaultValue;
			}

			thColorMap = new SparseIntArray(th.length());

			if (th != null) {
				for (int i = 0; i < th.length(); i++) {
					thresholdColor = thresholdColorDefaultValue;
					try {
						// The "n" value of each threshold is parsed as hex after removing "#"; an
						// unparsable color stores the default for that index.
						thresholdColor = parseColorString(th.getJSONObject(i).getString("n").replace("#", ""));
					} catch (NumberFormatException e) {
						thresholdColor = thresholdColorDefaultValue;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					thColorMap.put(i, thresholdColor);
				}
			}
		}

		// A negative index means no threshold and gives the default; an index with no map entry
		// yields 0.
		if (thresholdIndex >= 0) {
			thresholdColor = thColorMap.get(thresholdIndex);
		} else {
			thresholdColor = thresholdColorDefaultValue;
		}

		return thresholdColor;
	}

	public String getMetricName(int metricIndex) {
		final RWGridTitle colAxisTitle = rwGrid.getColTitle(0);
		return colAxisTitle.getElement(metricIndex).getName();
	}

	/**
	 * A three-digit value has each digit doubled, so "F0A" becomes "FF00AA" before parsing base
	 * 16.
	 */
	private int parseColorString(String hex) throws NumberFormatException {
		String finalColorString = hex;
		if (hex.length() == 3) {
			// pick out 3 characters, expand them to 6
			finalColorString = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2)
					+ hex.charAt(2);
		}
		return Integer.parseInt(finalColorString, 16);
	}

	private String getElementID(int group, int titleIndex, int elementIndex) {
		String value = "";
		if (group == ROW) {
			final RWGridTitle rowAxisTitle = rwGrid.getRowTitle(titleIndex);
			value = rowAxisTitle.getElement(elementIndex).getElementID();
		}
		return value;
	}

	/**
	 * For ROW, the element name from the given row title; otherwise the display value of the cell
	 * at (colIndex, elementIndex).
	 */
	public String getElementName(int group, int colIndex, int elementIndex) {
		String value;
		if (group == ROW) {
			final RWGridTitle rowAxisTitle = rwGrid.getRowTitle(colIndex);
			value = rowAxisTitle.getElement(elementIndex).getName();
		} else {
			final RWGridCellValue cValue = rwGrid.getCellValue(colIndex, elementIndex);
			value = cValue.getValue();
		}
		return value;
	}

	/**
	 * Returns null when there is no column axis; otherwise one cell per element of the first
	 * column title, in column order.
	 */
	private List<RWGridCellValue> getMetricValues(int row) {
		List<RWGridCellValue> metricValues;
		if (rwGrid.getColTitleCount() == 0) {
			metricValues = null;
		} else {
			// metric columns appear only on the first column axis
			int numMetricColumns = rwGrid.getColTitle(0).getElementCount();
			metricValues = new ArrayList<RWGridCellValue>(numMetricColumns);
			for (int i = 0; i < numMetricColumns; i++)
				metricValues.add(rwGrid.getCellValue(row, i));
		}
		return metricValues;
	}

	/**
	 * Row title elements are laid out form by form for each row, so the row index is scaled by the
	 * form count. Example: 2 forms and index 3 read elements 6 and 7; in attribute mode non-empty
	 * names join with " : ".
	 */
	public String getMarkerDisplayValue(int index) {

		String displayValue;

		final int number_of_forms = rwGrid.getRowTitle(labelAttrIndex).getSubForms().length;

		index = index * number_of_forms;

		if (useAttribute()) {

			StringBuilder buffer = new StringBuilder();
			String tempValue;

			for (int cn = 0; cn < number_of_forms; cn++) {

				tempValue = rwGrid.getRowTitle(labelAttrIndex).getElement(index + cn).getName();
				if (!tempValue.equals("")) {
					if (buffer.length() > 0) {
						buffer.append(" : ");
					}
					buffer.append(tempValue);
				}
			}

			displayValue = buffer.toString();

		} else {

			// In attribute form mode only the label form of that row is shown.
			displayValue = rwGrid.getRowTitle(labelAttrIndex).getElement(labelAttrFormIndex + index).getName();

		}

		return displayValue;
	}

	/**
	 * True for a location column (point, latitude or longitude) that is not also the label column,
	 * so it can be left out of displayed data.
	 */
	public boolean skipThisColumn(int rowIndex, int columnIndex) {
		boolean isMatch = false;
		if (useAttribute()) { // Entire attribute
			if (usePoint()) {
				isMatch = rowIndex == ptAttrIndex && rowIndex != labelAttrIndex;
			} else {
				isMatch = (rowIndex == latAttrIndex || rowIndex == lngAttrIndex) && rowIndex != labelAttrIndex;
			}

		} else { // Attribute form
			if (usePoint()) {
				isMatch = rowIndex == ptAttrIndex && columnIndex == ptAttrFormIndex
						&& (columnIndex != labelAttrFormIndex || rowIndex != labelAttrIndex);

			} else {
				isMatch = (((rowIndex == latAttrIndex) && (columnIndex == latAttrFormIndex))
						|| ((rowIndex == lngAttrIndex) && (columnIndex == lngAttrFormIndex)))
						&& ((columnIndex != labelAttrFormIndex) || rowIndex != labelAttrIndex);
			}
		}

		return isMatch;
	}

	/**
	 * Null when there is no column axis or no metric columns; otherwise the cell of the selected
	 * metric.
	 */
	public RWGridCellValue getSelectedMetricData(int row) {
		RWGridCellValue cV = null;
		List<RWGridCellValue> v = null;
		v = getMetricValues(row);
		if (v != null && v.size() > 0)
			cV = v.get(getSelectedMetric());

		return cV;
	}

	/**
	 * With a null metric a default color and size 10 are used; the threshold color applies only
	 * when "at" is "1". Without a factory the map library's default marker is returned.
	 */
	public BitmapDescriptor getThresoldBubbleMarkerBD(RWGridCellValue metricValue, boolean isSelected) {

		BubbleMarkerIconFactory bubbleBDFactory = BubbleMarkerIconFactory.getInstance(context);

		int color = 0x8FFE766A;
		int size = 10;

		if (metricValue != null) {
			if (useThresholds())
				color = getThresholdColor(metricValue.getThresholdIndex(), color);

			size = getMarkerRadius(metricValue);
		}

		if (bubbleBDFactory != null) {
			bubbleBDFactory.setRadius(size);
			bubbleBDFactory.setBubbleColor(color);
			bubbleBDFactory.setSelected(isSelected);
			// The maximum radius is passed so bubbles of different sizes share one bitmap scale.
			return bubbleBDFactory.toBitmapBD(getMaxBubbleRadius());
		} else {
			return BitmapDescriptorFactory.defaultMarker();
		}

	}

	/**
	 * The element count of the first column title; any failure, such as no column axis, caches 0.
	 */
	public int getMetricCount() {
		if (metricCount == null) {
			try {
				metricCount = rwGrid.getColTitle(0).getElementCount();
			} catch (Exception e) {
				metricCount = 0;
			}
		}
		return metricCount;
	}

	public String[] getMarkerDisplayValueList(Integer[] indexes) {
		int listLength = indexes.length;
		String[] listValues = new String[listLength];
		if (listLength != 0) {
			for (int index = 0; index < indexes.length; index++) {
				listValues[index] = getMarkerDisplayValue(indexes[index]);
			}
		}
		return listValues;
	}
	/**
	 * Each entry is the raw value of column col for that row, or "" when there is no column axis.
	 */
	public String[] getMetricDisplayValues(Integer[] rowIndex, int col) {

		int listLength = rowIndex.length;
		String[] listValues = new String[listLength];
		for (int indexInRowIndex = 0; indexInRowIndex < listLength; indexInRowIndex++) {

			List<RWGridCellValue> list = getMetricValues(rowIndex[indexInRowIndex]);
			String value = "";
			if (list != null) {
				value = list.get(col).getRealValue();
			}
			listValues[indexInRowIndex] = value;
		}
		return listValues;
	}

	public RWGrid getRWGrid() {
		return rwGrid;
	}

	/**
	 * Each entry is the parsed value of column col, or NaN when there is no column axis or the
	 * value is not numeric.
	 */
	public Double[] getMarkerMetricValueList(Integer[] rowIndex, int col) {

		int listLength = rowIndex.length;
		Double[] doubleValues = new Double[listLength];

		int rowInt;
		for (int indexInRowIndex = 0; indexInRowIndex < listLength; indexInRowIndex++) {
			rowInt = rowIndex[indexInRowIndex];
			List<RWGridCellValue> cV = getMetricValues(rowInt);
			if (cV == null)
				doubleValues[indexInRowIndex] = Double.NaN;
			else {

				try {
					doubleValues[indexInRowIndex] = Double.parseDouble(cV.get(col).getRealValue());
				} catch (NumberFormatException e) {
					doubleValues[indexInRowIndex] = Double.NaN;
				}
			}
		}
		return doubleValues;
	}

	/**
	 * Built once from the first column title and cached.
	 */
	public String[] getMetricNames() {
		if (this.metricNames != null)
			return this.metricNames;
		int metricCount = getMetricCount();
		this.metricNames = new String[metricCount];
		for (int index = 0; index < metricCount; index++) {
			this.metricNames[index] = getMetricName(index);

		}
		return this.metricNames;
	}

	/**
	 * Relative styles are prefixed with the server base URL, so "images/pin.png" becomes the base
	 * URL followed by it; anything starting "http" or "ftp" is kept as is.
	 */
	public String getFullMarkerStylePath() {
		String bitmapPath = getMarkerStyle();
		if (!bitmapPath.startsWith("http") && !bitmapPath.startsWith("ftp")) {
			bitmapPath = serverBaseUrl + bitmapPath;
		}
		return bitmapPath;
	}

	public int getLabelAttrIndex() {
		return this.labelAttrIndex;
	}
	public int getLabelAttrFormIndex() {
		return this.labelAttrFormIndex;
	}

	/**
	 * The row header column of the label attribute (form). A missing label (-1) gives column 0.
	 */
	public int getLabelHeaderIndex() {
		return getHeaderIndexForAttributeForm(labelAttrFormIndex, labelAttrIndex);
	}
}
