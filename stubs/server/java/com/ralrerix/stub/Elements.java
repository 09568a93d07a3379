package com.ralrerix.stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The element browse task of the stand-in server (part of the stand-in for the product's server): an attribute's
 * elements, searched and paged as the app asks. Data: elements.json, attribute id -> [{"n", "v", "f": {form id ->
 * value}}]. A search pattern matches (as a substring; case-insensitive unless matchCase) the value of the form named
 * by searchForms, or the name when no form is named. blockBegin is 1-based; blockCount 0 means all.
 */
public class Elements {
    private final StubServer server;
    private final JSONObject elements;

    Elements(StubServer server, Path data) throws Exception {
        this.server = server;
        Path file = data.resolve("elements.json");
        elements = Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
    }

    public Object browseElements(StubServer.Req r) throws Exception {
        server.session(r);
        JSONArray all = elements.optJSONArray(r.param("attributeID", ""));
        if (all == null) throw new StubServer.TaskError(500, StubServer.NOT_FOUND, "Attribute not found: " + r.param("attributeID", ""));
        boolean matchCase = "true".equals(r.param("matchCase", ""));
        String pattern = r.param("searchPattern", ""), form = r.param("searchForms", null);
        JSONArray found = new JSONArray(), items = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            JSONObject forms = e.optJSONObject("f");
            String value = form == null ? e.optString("n") : forms == null ? "" : forms.optString(form);
            if (matchCase ? value.contains(pattern) : value.toLowerCase(Locale.ROOT).contains(pattern.toLowerCase(Locale.ROOT))) {
                found.put(new JSONObject().put("n", e.getString("n")).put("v", e.getString("v")));
            }
        }
        int begin = Integer.parseInt(r.param("blockBegin", "1")), count = Integer.parseInt(r.param("blockCount", "0"));
        for (int i = begin - 1; i < found.length() && (count <= 0 || i < begin - 1 + count); i++) items.put(found.get(i));
        return new JSONObject().put("totalSize", found.length()).put("blockBegin", begin).put("blockCount", count).put("items", items);
    }
}
