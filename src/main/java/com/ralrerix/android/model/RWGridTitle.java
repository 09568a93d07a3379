/*
 * Parses one header-axis cell from JSON: its name and id, its attribute elements, its sub-forms
 * with their names, form and object types, spans, style index and action type, and its link,
 * selector and drill-path settings. Link data is kept two ways. One list holds only the first link
 * of each "lm" entry. Parallel lists hold all links of each entry and its default link index.
 * Getters return the parsed arrays and lists themselves.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWSelectorDef;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of a cell in a grid header axis.
 * Internal use only.
 *
 */
public class RWGridTitle implements Serializable {

    public static RWGridTitle fromJson(JSONObject json) {
        RWGridTitle rwGridTitle = new RWGridTitle();
        rwGridTitle.populate(json);
        return rwGridTitle;
    }

    private void populate(JSONObject json) {
        if(json != null) {
            // optString yields an empty string when a key is missing, so name, id and formID are
            // never null after parsing.
            name = json.optString("n");
            id = json.optString("id");

            JSONArray elementsJson = json.optJSONArray("es");

            // When "es" is missing the elements array stays null and getElementCount reports 0.
            if(elementsJson != null) {
                elements = new Element[elementsJson.length()];

                for(int i = 0; i < elementsJson.length(); ++i) {
                    ElementImpl element = new ElementImpl();
                    element.populate(elementsJson.optJSONObject(i));
                    elements[i] = element;
                }
            }

            JSONArray subFormsJson = json.optJSONArray("fs");
            if (subFormsJson != null) {
                // The two arrays are filled in parallel, so index i of each refers to the same
                // sub-form. A sub-form without "n" takes the cell's own name. An entry that is not
                // an object prints the exception and leaves both slots null, and the loop goes on
                // with the next entry.
                subForms = new String[subFormsJson.length()];
                subFormNames = new String[subFormsJson.length()];

                for (int i = 0; i < subFormsJson.length(); ++i) {
                    try {
                        subForms[i] = subFormsJson.getJSONObject(i).optString("id");
                        subFormNames[i] = subFormsJson.getJSONObject(i).optString("n", name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            formID = json.optString("fid");
            formType = json.optInt("ftp");
            objectType = json.optInt("otp");

            // Spans default to 1 when missing, while the other integer fields default to 0.
            colSpan = json.optInt("cs", 1);
            rowSpan = json.optInt("rs", 1);

            cssIndex = json.optInt("cni");
            actionType = json.optInt("at");
            baseFormType = json.optInt("ts");

            linkParameters = new ArrayList<RWLinkParameter>();
            JSONArray lm = json.optJSONArray("lm");

            // This list always has at least one entry: a single null when "lm" is missing or
            // empty, otherwise one slot per "lm" entry. Example: three entries where the second
            // has no links give [first link of entry 0, null, first link of entry 2].
            if ((lm == null) || (lm.length() == 0)) {
                linkParameters.add(null);
            }
            else
            {
                for (int i = 0; i < lm.length(); i++) {
                    JSONArray links = lm.optJSONObject(i).optJSONArray("links");
                    if ((links != null) && (links.length() > 0)) {
                        RWLinkParameter linkParameter = new RWLinkParameter();
                        linkParameter.populate(links.optJSONObject(0));
                        linkParameters.add(linkParameter);
                    }
                    else{
                        linkParameters.add(null);
                    }

                }
            }

            // Both lists grow together, so index i of each refers to the same "lm" entry. An entry
            // without "di" gets default index 0, and an entry without links gets an empty list. A
            // missing "lm" leaves both lists empty.
            linkParametersForGrid = new ArrayList<ArrayList<RWLinkParameter>>();
            defaultLinkIndex = new ArrayList<Integer>();

            if(null != lm)
            {
                for(int i = 0; i < lm.length(); ++i)
                {
                    JSONObject oneElement = lm.optJSONObject(i);
                    int defaultIndex =0;
                    ArrayList<RWLinkParameter> links = new ArrayList<RWLinkParameter>();
                    if(oneElement.has("di"))
                    {
                        defaultIndex = oneElement.optInt("di");
                    }

                    JSONArray linksArray = oneElement.optJSONArray("links");
                    if(linksArray != null && linksArray.length() > 0)
                    {
                        for(int j = 0; j < linksArray.length(); ++j)
                        {
                            RWLinkParameter linkParameter = new RWLinkParameter();
                            linkParameter.populate(linksArray.optJSONObject(j));
                            links.add(linkParameter);
                        }
                    }
                    linkParametersForGrid.add(links);
                    defaultLinkIndex.add(Integer.valueOf(defaultIndex));
                }
            }

            JSONObject sc = json.optJSONObject("sc");
            // A missing or empty "sc" object leaves the selector parameter null.
            if((sc == null) || (sc.length() == 0))
            {
                selectorParameter = null;
            }
            else
            {
                selectorParameter = new RWSelectorParameter();
                selectorParameter.populate(sc);
            }

            // One inner list per "dpsArray" entry. An entry that is not an array gives an empty
            // list, and null or empty drill-path objects are skipped, so an inner list can be
            // shorter than its JSON array.
            drillPathsArray = new ArrayList<ArrayList<RWDrillPath>>();
            JSONArray dpsArray = json.optJSONArray("dpsArray");
            if(dpsArray != null)
            {
                for(int i = 0; i < dpsArray.length(); ++i)
                {
                    ArrayList<RWDrillPath> drillPaths = new ArrayList<RWDrillPath>();
                    JSONArray dps = dpsArray.optJSONArray(i);

                    if(dps != null)
                    {
                        for(int j = 0; j < dps.length(); ++j)
                        {
                            JSONObject dp = dps.optJSONObject(j);
                            if((dp != null) && (dp.length() != 0))
                            {
                                RWDrillPath drillPath = new RWDrillPath();
                                drillPath.populate(dp);
                                drillPaths.add(drillPath);
                            }
                        }
                    }

                    drillPathsArray.add(drillPaths);
                }
            }
        }
    }

    private Element[] elements;

    private String name;
    private String id;

    private String formID;

    private int formType;
    private int objectType;

    private int colSpan;
    private int rowSpan;
    private int cssIndex;
    private int actionType;
    private String[] subForms;
    private String[] subFormNames;
    private int baseFormType;

    private ArrayList<RWLinkParameter> linkParameters;   //Holds only the first link of each element.
    private ArrayList<ArrayList<RWLinkParameter>> linkParametersForGrid; //All links of each element.
    private ArrayList<Integer> defaultLinkIndex;
    private ArrayList<ArrayList<RWDrillPath>> drillPathsArray;

    private RWSelectorDefImpl templateSelector;
    private RWSelectorParameter selectorParameter;

    public Element getElement(int i) {
        // An index of -1 means no element and returns null.
        return i == -1 ? null : elements[i];
    }

    public int getElementCount() {
        return elements == null ? 0 : elements.length;
    }

    public String[] getSubForms() {
        return subForms;
    }

    public String getSubFormName(int index) {
        // A missing array or an index past its end gives an empty string.
        return  subFormNames != null && index < subFormNames.length ? subFormNames[index] : "";
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getColSpan() {
        return colSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getCSSIndex() {
        return cssIndex;
    }

    public int getActionType(){
        return actionType;
    }

    public ArrayList<RWLinkParameter> getLinkParameters(){
        return linkParameters;
    }

    public ArrayList<ArrayList<RWLinkParameter>> getLinkParametersForGrid(){
        return linkParametersForGrid;
    }

    public ArrayList<Integer> getDefaultLinkIndex(){
        return defaultLinkIndex;
    }

    public ArrayList<ArrayList<RWDrillPath>> getDrillPathsArray(){
        return drillPathsArray;
    }

    public RWSelectorDef getTemplateSelector()
    {
        return templateSelector;
    }

    public RWSelectorParameter getSelectorParameter()
    {
        return selectorParameter;
    }

    public String getFormID()
    {
        return formID;
    }

    public int getBaseFormType()
    {
        return baseFormType;
    }
}
