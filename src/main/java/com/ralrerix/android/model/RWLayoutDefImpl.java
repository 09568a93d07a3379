/*
 * Parses a layout definition from JSON: page size, margins, zoom, orientation and flags, then
 * every unit under "units", creating or reusing one definition object per unit key. Alongside the
 * units it builds three lookups: target key to the units that name it in "tks", unit key to
 * transaction definitions from "txi", and the "cgbMap" string map. populate builds from scratch;
 * partialUpdate runs the same routine with a flag that makes units call partialUpdate instead of
 * populate. The maps are created lazily and this class only adds or overwrites entries, so
 * repeated updates merge into earlier state.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.EnumRWControlStyle;
import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.transaction.RWTransactionDef;
import com.ralrerix.android.model.transaction.RWTransactionDefImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

class RWLayoutDefImpl extends RWNodeDefImpl implements RWLayoutDef {

    private static final long serialVersionUID = -4630223673433696517L;
    private boolean isInfoWindow;
    private int pageWidth;
    private int pageHeight;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private double zoomFactor;
    private boolean usePageWidthAsLayoutWidth;
    /**
     * Unit definitions by node key. They are kept across updates so that later payloads update the
     * same objects.
     */
    private HashMap<String, RWNodeDef> units;
    /**
     * Filled from "cgbMap". It is created empty on the first populate even when that member is
     * missing.
     */
    private HashMap<String, String> cgbMap;
    private boolean displayPageByBar;
    private boolean displayRepromptIcon;

    private RWDocModel.EnumRWDocOrientationType orientation;

    private String visName;

    private String visGridKey;

    private String title;

    /**
     * For each target key, the units whose "tks" list names it. Stays null until a payload carries
     * a "units" object.
     */
    private HashMap<String, ArrayList<RWNodeDef>> mapTargetToControlNodes;

    /**
     * Transaction definitions by unit key; null until some unit carries "txi".
     */
    private HashMap<String, RWTransactionDef> transactionDefMap;

    /**
     * populate only ORs the payload's "loaded" flag into this, so only setIsLoaded can set it back
     * to false.
     */
    private boolean isLoaded = false;

    @Override
    public HashMap<String, RWTransactionDef> getTransactionDefMap() {
        return transactionDefMap;
    }

    void populate(JSONObject json, boolean partialUpdate) {
        // Base node fields are read with the full populate first, even on a partial update.
        super.populate(json);

        JSONObject unitsJson = json.optJSONObject("units");

        // Top-level fields are overwritten on every call, partial or not. A missing member gives
        // an empty string from optString and false from optBoolean.
        this.title = json.optString("title");

        // remember if a section has been loaded before
        boolean lIsLoaded = json.optBoolean("loaded");
        isLoaded |= lIsLoaded;

        // A missing "or" reads as 0 before the enum lookup.
        this.orientation = RWDocModel.EnumRWDocOrientationType.getEnumViaValue(json.optInt("or"));

        // visualization info is read only for a loaded layout
        if (lIsLoaded) {
            visName = json.optString("visName");
            visGridKey = json.optString("visGK");
        }

        this.isInfoWindow = json.optBoolean("iw");
        this.displayPageByBar = json.optBoolean("dpb");
        this.displayRepromptIcon = json.optBoolean("dri");
        // Every layout is marked as a generic section, whatever the payload says.
        sectionType = RWEnums.EnumRWSectionType.DssRWSectionGeneric;

        // optDouble yields NaN when "zf" is missing, while "upw" defaults to true.
        this.zoomFactor = json.optDouble("zf");
        this.usePageWidthAsLayoutWidth = json.optBoolean("upw", true);

        // All six dimensions go through the shared format parser, are stored as ints and are
        // returned as floats.
        this.pageWidth = RWNodeFormatImpl.getDimension(json.optString("pagewidth"));
        this.pageHeight = RWNodeFormatImpl.getDimension(json.optString("pageheight"));

        this.marginLeft = RWNodeFormatImpl.getDimension(json.optString("marginLeft"));
        this.marginTop = RWNodeFormatImpl.getDimension(json.optString("marginTop"));
        this.marginRight = RWNodeFormatImpl.getDimension(json.optString("marginRight"));
        this.marginBottom = RWNodeFormatImpl.getDimension(json.optString("marginBottom"));

        if (units == null) {
            units = new HashMap<String, RWNodeDef>();
        }
        if (unitsJson != null) {
            Iterator<String> keys = unitsJson.keys();
            if (mapTargetToControlNodes == null) {
                mapTargetToControlNodes = new HashMap<String, ArrayList<RWNodeDef>>();
            }
            while (keys.hasNext()) {
                String key = keys.next();

                JSONObject unitJson = unitsJson.optJSONObject(key);
                int type = unitJson.optInt("t");
                int nodeType = unitJson.optInt("nt", -1);// RWNODETYPE for field groups &
                // sections
                RWNodeDefImpl unit = (RWNodeDefImpl) getNodeDef(key);
                // An existing definition for the key is reused, so a partial update keeps its
                // state. Only unknown keys get a new object.
                if (unit == null) {
                    // newRWUnit returns null for unrecognized types. Such a unit is not stored,
                    // but its transaction info below is still read.
                    unit = newRWUnit(unitJson, type, nodeType);
                }

                if (unit != null) {
                    // The key and doc model are set before the unit reads its JSON.
                    unit.setNodeKey(key);
                    unit.setDocModel(docModel);
                    if (partialUpdate) {
                        unit.partialUpdate(unitJson);
                    } else {
                        unit.populate(unitJson);
                    }
                    units.put(key, unit);
                    if (unitJson.has("tks")) {
                        String targetSet = unitJson.optString("tks");

                        if (targetSet != null && targetSet.length() > 0) {
                            String[] targets = targetSet.split("\u001E");
                            for (int i = 0; targets != null && i < targets.length; i++) {
                                ArrayList<RWNodeDef> lControlNodes = mapTargetToControlNodes.get(targets[i]);
                                if (lControlNodes == null) {
                                    lControlNodes = new ArrayList<RWNodeDef>();
                                }
                                // The lists only grow: a unit is added once for every target it
                                // names.
                                if (!lControlNodes.contains(unit)) {
                                    lControlNodes.add(unit);
                                }
                                // Needed to store a newly created list; for an existing list it
                                // puts the same list back.
                                mapTargetToControlNodes.put(targets[i], lControlNodes);
                            }
                        }
                    }
                }

                // Get the transaction info
                JSONObject txiJson = unitJson.optJSONObject("txi");
                if (txiJson != null) {
                    // A fresh transaction definition replaces any earlier one for this key on each
                    // update.
                    RWTransactionDefImpl transactionDef = new RWTransactionDefImpl();

                    // Check whether this is a field group
                    if (unitJson.has("fgk")) {
                        // Field-group details are set before populate reads "txi".
                        transactionDef.setFieldGroup(true);
                        transactionDef.setFieldGroupKey(unitJson.optString("fgk"));
                        transactionDef.setTreeType(unitJson.optInt("tt"));
                    }

                    transactionDef.populate(txiJson);

                    transactionDef.setUnitKey(key);
                    transactionDef.setUnitType(type);

                    if (transactionDefMap == null) {
                        transactionDefMap = new HashMap<String, RWTransactionDef>();
                    }

                    transactionDefMap.put(key, transactionDef);
                }
            }
        }

        // CGB map
        JSONObject cgbJson = json.optJSONObject("cgbMap");
        // The map is merged: new keys are added, existing keys overwritten, and keys absent from
        // the payload kept.
        if (cgbMap == null) {
            cgbMap = new HashMap<String, String>();
        }

        if (cgbJson != null) {
            // Fill up CGB map
            Iterator<String> keys = cgbJson.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                cgbMap.put(key, cgbJson.optString(key));
            }
        }
    }

    @Override
    void populate(JSONObject json) {
        // A plain populate is the non-partial case, so every unit, new or existing, is fully
        // populated.
        populate(json, false);
    }

    /**
     * Chooses the concrete definition class from the unit type, and splits controls further by
     * their "style". Types outside the listed cases fall back to the node type: a field group
     * becomes a plain node def tagged RWUNIT_FIELDGROUP and a section becomes a section def.
     * Anything else yields null.
     */
    private RWNodeDefImpl newRWUnit(JSONObject json, int unitType, int nodeType) {
        RWNodeDefImpl unit = null;
        switch (unitType) {
            case EnumRWUnitTypes.RWUNIT_HEADER:
            case EnumRWUnitTypes.RWUNIT_FOOTER:
            case EnumRWUnitTypes.RWUNIT_DETAILS:
            case EnumRWUnitTypes.RWUNIT_PAGE_HEADER:
            case EnumRWUnitTypes.RWUNIT_PAGE_FOOTER:
                unit = new RWSectionDefImpl();
                break;
            case EnumRWUnitTypes.RWUNIT_SUBSECTION:
                unit = new RWSubSectionDefImpl();
                break;
            case EnumRWUnitTypes.RWUNIT_PANEL_STACK:
                unit = new RWPanelStackDefImpl();
                break;
            case EnumRWUnitTypes.RWUNIT_PANEL:
                unit = new RWPanelDefImpl();
                break;
            case EnumRWUnitTypes.RWUNIT_SHAPE:
            case EnumRWUnitTypes.RWUNIT_IMAGE:
            case EnumRWUnitTypes.RWUNIT_LINE:
            case EnumRWUnitTypes.RWUNIT_TEXT:
            case EnumRWUnitTypes.RWUNIT_SHAPE_ROUND:
                unit = new RWValueObjectDefImpl();
                break;
            case EnumRWUnitTypes.RWUNIT_HTML:
                unit = new RWHTMLContainerDefImpl();
                break;
            case EnumRWUnitTypes.RWUNIT_CONTROL:
                // controls: metric qualification and metric slider styles are condition selectors
                int controlStyle = json.optInt("style");
                if (controlStyle == EnumRWControlStyle.METRIC_QUALIFICATION || controlStyle == EnumRWControlStyle.METRIC_SLIDER) {
                    unit = new RWConditionSelectorDefImpl();
                } else {
                    unit = new RWSelectorDefImpl();
                }
                break;
            case EnumRWUnitTypes.RWUNIT_MOJOVISUALIZATION:
            case EnumRWUnitTypes.RWUNIT_GRID:
            case EnumRWUnitTypes.RWUNIT_GRAPH:
            case EnumRWUnitTypes.RWUNIT_GRIDGRAPH:
                unit = new RWTemplateDefImpl();
                break;
            default:
                // First check if we have it as a NodeType
                if (nodeType == RWEnums.EnumRWNodeType.DssRWNodeFieldGroup.ordinal()) {
                    unit = new RWNodeDefImpl();
                    unit.unitType = EnumRWUnitTypes.RWUNIT_FIELDGROUP;
                } else if (nodeType == RWEnums.EnumRWNodeType.DssRWNodeSection.ordinal()) {
                    unit = new RWSectionDefImpl();
                }
                break;
        }
        return unit;
    }

    @Override
    public RWNodeDef getNodeDef(String key) {
        // Null when the key is unknown or before the first populate.
        return units != null ? units.get(key) : null;
    }

    @Override
    public Map<String, String> getCGBMap() {
        return cgbMap;
    }

    @Override
    public boolean isInfoWindow() {
        return isInfoWindow;
    }

    @Override
    public boolean showPageByBar() {
        return displayPageByBar;
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public RWDocModel.EnumRWDocOrientationType getOrientation() {
        return orientation;
    }

    @Override
    public String getVisName() {
        return visName;
    }

    @Override
    public String getVisGridKey() {
        return visGridKey;
    }

    @Override
    public boolean showRepromptIcon() {
        return displayRepromptIcon;
    }

    @Override
    public boolean isSection() {
        // A layout always reports itself as a section, and getUnitType always returns
        // RWUNIT_LAYOUT.
        return true;
    }

    @Override
    public void partialUpdate(JSONObject json) {
        populate(json, true);
    }

    @Override
    public int getUnitType() {
        return EnumRWUnitTypes.RWUNIT_LAYOUT;
    }

    @Override
    public double getZoomFactor() {
        return this.zoomFactor;
    }

    @Override
    public boolean usePageWidthAsLayoutWidth() {
        return this.usePageWidthAsLayoutWidth;
    }

    @Override
    public float getPageWidth() {
        return this.pageWidth;
    }

    @Override
    public float getPageHeight() {
        return this.pageHeight;
    }

    @Override
    public float getMarginLeft() {
        return this.marginLeft;
    }

    @Override
    public float getMarginTop() {
        return this.marginTop;
    }

    @Override
    public float getMarginRight() {
        return this.marginRight;
    }

    @Override
    public float getMarginBottom() {
        return this.marginBottom;
    }

    @Override
    public float getPageWidthExcludeMargins() {
        // Page width minus the left and right margins: pageWidth 800 with margins 20 and 30 gives
        // 750.
        return this.pageWidth - this.marginLeft - this.marginRight;
    }

    @Override
    public float getPageHeightExcludeMargins() {
        // Page height minus the top and bottom margins: pageHeight 1000 with margins 40 and 60
        // gives 900.
        return this.pageHeight - this.marginTop - this.marginBottom;
    }

    @Override
    public HashMap<String, ArrayList<RWNodeDef>> getMapTargetToControlNodes() {
        // Returns the map itself, which is null if no payload has had "units".
        return this.mapTargetToControlNodes;
    }

    @Override
    public void setIsLoaded(boolean loaded) {
        this.isLoaded = loaded;
    }
}
