package com.ralrerix.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data input (transactions) of the stand-in server (part of the stand-in for the product's server): a document's
 * input fields and action buttons, the changes an execution makes to them, their rules, and the submit that writes
 * them into the document's data (kept in memory), so that the document shows them when it runs again.
 * <pre>
 * fieldgroup: "transaction": {"sci"?}: its text fields that carry a "control" take input
 * text:       "control": {control properties as the app reads them: t (type), dt, req, ml, mnl, emin/emax/min/max,
 *             vm (1 phone, 2 e-mail, 3 ZIP, 4 SSN, 5 "rgx"), vls [{n, v}]…}; "v" is the value the data holds,
 *             "vls" the dataset a barcode matches against
 * action:     {"v": label, "aa": 4 discard | 8 submit | 16 recalculate, "sac"?, "msg"?, "targets": [field group or grid keys]}
 * grid:       "input": {"mark"?: true (its rows can be marked), "sci"?, "columns": {metric id: control}} takes input in
 *             those metrics' cells; "marked": [[element name per attribute]] are the rows the data holds marked
 * grid, widget: "rows": a unit key shows that unit's rows, its columns (attributes and metrics) by id
 * </pre>
 * The app gets a field's control as its unit's txi.dic (with fgk, the field group's key) and its value as v and rv; an
 * action is an action selector (t 111, ct 4, button style 5). Submit checks each changed field against its control's
 * rules and refuses the first value they refuse with the rule's message. An input grid's definition has txi {tca 2 when
 * it marks rows, sci, dic.mtx: its columns' controls}; its slice marks the editable cells (at 32) and carries "marked"
 * [{o: row ordinal}], the rows marked so far in the execution. Its edited cells (changeData) and marked or unmarked rows
 * (markRow) are kept by the row's elements as the execution's grid shows them, and show in the execution's grids until
 * the submit writes them. The app does not wait for a change's reply before it sends the next, so one execution's
 * changes can arrive out of order: each field, cell and row keeps the change the app made last (see made). Offline
 * submits wait in the native stand-in's queue, which hands them over with submitOfflineTransaction (and one with
 * editOfflineTransaction).
 */
public class Transactions {
    private static final int REQUIRED_MISSING = -2147212061;
    private static final String US = "\u001f";
    private static final Pattern REQUEST_ID = Pattern.compile("(\\d+)\\D+(\\d+)");

    private final StubServer server;
    /**
     * Each execution's (document pool id's) changes not yet submitted, in order: field key -> value, grid key US row
     * (its elements as a JSON array) US metric id -> value, grid key US row -> "1" marked or "0" unmarked.
     */
    private final Map<String, Map<String, String>> edits = new ConcurrentHashMap<>();
    /** When the app made the change that each key of an execution's edits holds (see made). */
    private final Map<String, Map<String, long[]>> times = new ConcurrentHashMap<>();

    Transactions(StubServer server) {
        this.server = server;
    }

    /** The value a document's data holds for a field. */
    public String value(String did, String field) throws Exception {
        return Documents.unit(server.documents.document(did), field).optString("v");
    }

    // ---- the document format

    /** Gives each input field of a document its field group's key (and the group's sci). */
    static JSONObject prepare(JSONObject doc) throws Exception {
        prepare(doc.getJSONArray("layouts"), null);
        return doc;
    }

    private static void prepare(JSONArray units, JSONObject group) throws Exception {
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            if (group != null && u.has("control")) u.put("fgk", group.getString("k")).put("sci", group.getJSONObject("transaction").optBoolean("sci"));
            prepare(u.optJSONArray(u.has("sections") ? "sections" : "children"), u.has("transaction") ? u : null);
        }
    }

    /** A unit's definition: an input field's transaction info, an action's selector definition. */
    static JSONObject def(JSONObject u, JSONObject def) throws Exception {
        if (u.has("control")) {
            JSONObject dic = new JSONObject(u.getJSONObject("control").toString()).put("k", u.getString("k"));
            def.put("txi", new JSONObject().put("sci", u.optBoolean("sci")).put("dic", dic)).put("fgk", u.getString("fgk"));
        } else if (u.getString("type").equals("action")) {
            def.put("t", 111).put("ct", 4).put("style", 5).put("dpTxt", u.optString("v")).put("ck", "W1\u001e" + u.getString("k"))
                    .put("aa", u.getInt("aa")).put("sac", u.optInt("sac")).put("msg", u.optString("msg"))
                    .put("tks", u.getJSONArray("targets").join("\u001e").replace("\"", ""));
        } else if (u.has("input")) {
            JSONObject input = u.getJSONObject("input");
            def.put("txi", new JSONObject().put("tca", input.optBoolean("mark") ? 2 : 0).put("sci", input.optBoolean("sci"))
                    .put("dic", new JSONObject().put("mtx", input.getJSONObject("columns"))));
        }
        return def;
    }

    /** A field's data node: the value as shown and raw, and a barcode's dataset. */
    static JSONObject node(JSONObject u, JSONObject node) throws Exception {
        if (u.has("control")) {
            node.put("v", u.optString("v")).put("rv", u.optString("v"));
            if (u.has("vls")) node.put("vls", u.get("vls"));
        }
        return node;
    }

    /** An input grid's slice: its metric headers' indexes (the app finds a cell's control by them), its editable cells, its marked rows. */
    static JSONObject grid(JSONObject u, JSONObject slice) throws Exception {
        JSONObject input = u.optJSONObject("input");
        if (input == null) return slice;
        JSONArray metrics = u.getJSONArray("metrics"), rows = u.getJSONArray("rows"), values = slice.getJSONObject("gvs").getJSONArray("items");
        JSONArray headers = slice.getJSONObject("ghs").getJSONObject("chs").getJSONArray("items").getJSONObject(0).getJSONArray("items");
        for (int m = 0; m < headers.length(); m++) headers.getJSONObject(m).put("mix", m);
        for (int i = 0; i < values.length(); i++) {
            for (int m = 0; m < metrics.length(); m++) {
                JSONObject cell = values.getJSONObject(i).getJSONArray("items").getJSONObject(m);
                if (input.getJSONObject("columns").has(metrics.getJSONObject(m).getString("id"))) cell.put("at", cell.optInt("at") | 32);
            }
        }
        JSONArray marked = new JSONArray();
        List<String> ids = new ArrayList<>();
        for (int i = 0; u.has("marked") && i < u.getJSONArray("marked").length(); i++) ids.add(u.getJSONArray("marked").getJSONArray(i).toString());
        JSONObject window = slice.getJSONObject("rw").getJSONObject("row");
        for (int i = window.getInt("bb") - 1; i < Math.min(window.getInt("bb") - 1 + window.getInt("bc"), rows.length()); i++) {
            if (ids.contains(row(u, rows.getJSONArray(i)))) marked.put(new JSONObject().put("o", i));
        }
        return slice.put("marked", marked);
    }

    /** An execution's document: its grid changes not yet submitted in place, and the rows of units that show another's. */
    JSONObject view(Documents.Execution e, JSONObject doc) throws Exception {
        JSONObject v = new JSONObject(doc.toString());
        for (Map.Entry<Integer, Documents.Execution> p : server.documents.byPool.entrySet()) {
            if (p.getValue() != e) continue;
            Map<String, String> changes = edits.getOrDefault(String.valueOf(p.getKey()), Map.of());
            synchronized (changes) {
                for (Map.Entry<String, String> c : changes.entrySet()) {
                    if (c.getKey().contains(US)) write(v, c.getKey(), c.getValue());
                }
            }
        }
        List<JSONObject> all = new ArrayList<>();
        JSONArray layouts = v.getJSONArray("layouts");
        for (int i = 0; i < layouts.length(); i++) Documents.flatten(layouts.getJSONObject(i).getJSONArray("sections"), all);
        for (JSONObject u : all) {
            if (!(u.opt("rows") instanceof String)) continue;
            JSONObject from = Documents.unit(v, u.getString("rows"));
            List<Integer> columns = new ArrayList<>();
            for (String part : new String[]{"attributes", "metrics"}) {
                for (int c = 0; c < u.getJSONArray(part).length(); c++) columns.add(column(from, u.getJSONArray(part).getJSONObject(c).getString("id")));
            }
            JSONArray rows = new JSONArray();
            for (int i = 0; i < from.getJSONArray("rows").length(); i++) {
                JSONArray row = new JSONArray();
                for (int c : columns) row.put(from.getJSONArray("rows").getJSONArray(i).get(c));
                rows.put(row);
            }
            u.put("rows", rows);
        }
        return v;
    }

    /** A row's key: its attributes' elements, as a JSON array. */
    private static String row(JSONObject grid, JSONArray row) throws Exception {
        JSONArray elements = new JSONArray();
        for (int a = 0; a < grid.getJSONArray("attributes").length(); a++) elements.put(row.getString(a));
        return elements.toString();
    }

    /** A column's index in a grid's rows: an attribute's or a metric's, by id. */
    private static int column(JSONObject grid, String id) throws Exception {
        JSONArray attributes = grid.getJSONArray("attributes"), metrics = grid.getJSONArray("metrics");
        for (int a = 0; a < attributes.length(); a++) if (attributes.getJSONObject(a).getString("id").equals(id)) return a;
        for (int m = 0; m < metrics.length(); m++) if (metrics.getJSONObject(m).getString("id").equals(id)) return attributes.length() + m;
        throw new StubServer.TaskError(500, StubServer.NOT_FOUND, "Column not found: " + id);
    }

    /**
     * The key a change is kept under (see edits): a field group's cell {fieldKey}, an input grid's cell {colOrdinal,
     * rowOrdinal} of its metrics, or its row ordinal when mark is set; doc is the document as the execution shows it.
     */
    private static String key(JSONObject doc, String node, JSONObject cell, boolean mark) throws Exception {
        if (cell.has("fieldKey")) {
            Documents.unit(doc, cell.getString("fieldKey"));
            return cell.getString("fieldKey");
        }
        JSONObject grid = GridActions.shown(Documents.unit(doc, node)), input = grid.optJSONObject("input");
        JSONArray rows = grid.getJSONArray("rows"), metrics = grid.getJSONArray("metrics");
        int o = cell.optInt("rowOrdinal", -1), c = cell.optInt("colOrdinal", -1);
        String metric = c >= 0 && c < metrics.length() ? metrics.getJSONObject(c).getString("id") : "";
        if (input == null || o < 0 || o >= rows.length() || (mark ? !input.optBoolean("mark") : !input.getJSONObject("columns").has(metric))) {
            throw new StubServer.TaskError(500, StubServer.FAILED, "Not an input field.");
        }
        String key = node + US + row(grid, rows.getJSONArray(o));
        return mark ? key : key + US + metric;
    }

    /** A change's control: a field's, or an input grid column's (none for a mark). */
    private static JSONObject control(JSONObject doc, String key) throws Exception {
        String[] k = key.split(US);
        JSONObject u = Documents.unit(doc, k[0]);
        return k.length == 1 ? u.optJSONObject("control") : k.length == 3 ? u.getJSONObject("input").getJSONObject("columns").optJSONObject(k[2]) : null;
    }

    /** Writes a change into a document: a field's value, a grid cell's (a number where the cell holds one), a row's mark. */
    private static void write(JSONObject doc, String key, String value) throws Exception {
        String[] k = key.split(US);
        JSONObject u = Documents.unit(doc, k[0]);
        if (k.length == 1) {
            u.put("v", value);
        } else if (k.length == 2) {
            JSONArray marked = new JSONArray();
            for (int i = 0; u.has("marked") && i < u.getJSONArray("marked").length(); i++) {
                if (!u.getJSONArray("marked").getJSONArray(i).toString().equals(k[1])) marked.put(u.getJSONArray("marked").get(i));
            }
            if (value.equals("1")) marked.put(new JSONArray(k[1]));
            u.put("marked", marked);
        } else {
            JSONArray rows = u.getJSONArray("rows");
            int c = column(u, k[2]);
            for (int i = 0; i < rows.length(); i++) {
                if (!row(u, rows.getJSONArray(i)).equals(k[1])) continue;
                Object number = null;
                try {
                    if (rows.getJSONArray(i).opt(c) instanceof Number) number = Double.valueOf(value);
                } catch (NumberFormatException e) {
                    // kept as text
                }
                rows.getJSONArray(i).put(c, number != null ? number : value);
                return;
            }
            throw new StubServer.TaskError(500, StubServer.NOT_FOUND, "Row not found: " + k[1]);
        }
    }

    /** When the app made a request, from its id (the time in milliseconds, the task, a count): a later one compares greater. */
    private static long[] made(String requestID) {
        Matcher m = REQUEST_ID.matcher(requestID);
        return m.matches() ? new long[]{Long.parseLong(m.group(1)), Long.parseLong(m.group(2))} : new long[0];
    }

    /** Keeps a change unless one the app made later to the same field, cell or row is kept already. */
    private static void keep(Map<String, String> changes, Map<String, long[]> times, String key, String value, String requestID) {
        long[] made = made(requestID);
        synchronized (changes) {
            if (Arrays.compare(times.getOrDefault(key, new long[0]), made) > 0) return;
            times.put(key, made);
            changes.put(key, value);
        }
    }

    /** Keeps a change in the edits of the request's execution (see keep). */
    private void keep(StubServer.Req r, String key, String value) {
        String pool = r.param("currentDocument", "");
        keep(edits.computeIfAbsent(pool, k -> new LinkedHashMap<>()), times.computeIfAbsent(pool, k -> new HashMap<>()), key, value,
                r.param("requestID", ""));
    }

    // ---- tasks

    /**
     * Changed cells of a field group ([{fieldKey, wid, dataType, newValue}]) or of the grid nodeKey ([{colOrdinal,
     * rowOrdinal, dataType, newValue}]), kept until submit or discard.
     */
    public Object changeData(StubServer.Req r) throws Exception {
        JSONObject doc = server.documents.document(server.documents.current(r));
        JSONArray cells = new JSONArray(r.param("cells", "[]"));
        for (int i = 0; i < cells.length(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            keep(r, key(doc, r.param("nodeKey", ""), cell, false), cell.optString("newValue"));
        }
        return new JSONObject();
    }

    /** A row of the grid nodeKey marked (actionType 2) or unmarked (1) by its ordinal, kept until submit or discard. */
    public Object markRow(StubServer.Req r) throws Exception {
        JSONObject doc = server.documents.document(server.documents.current(r));
        String key = key(doc, r.param("nodeKey", ""), new JSONObject().put("rowOrdinal", Integer.parseInt(r.param("rowOrdinal", "-1"))), true);
        keep(r, key, r.param("actionType", "").equals("2") ? "1" : "0");
        return new JSONObject();
    }

    /** A field group's required fields that hold no value (with the execution's changes) are refused. */
    public Object validateTransaction(StubServer.Req r) throws Exception {
        JSONObject doc = server.documents.document(server.documents.current(r).did);
        Map<String, String> changes = edits.getOrDefault(r.param("currentDocument", ""), Map.of());
        JSONArray fields = Documents.unit(doc, r.param("nodeKey", "")).optJSONArray("children");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            if (f.has("control") && f.getJSONObject("control").optInt("req") == 1
                    && changes.getOrDefault(f.getString("k"), f.optString("v")).trim().isEmpty()) {
                throw new StubServer.TaskError(500, REQUIRED_MISSING, "This field is required.");
            }
        }
        return new JSONObject();
    }

    /** An action button: submit writes the execution's changes into the data (after the rules), discard drops them. */
    public Object DocTransaction(StubServer.Req r) throws Exception {
        Documents.Execution e = server.documents.current(r);
        String[] context = r.param("keyContext", "").split("\u001e");
        Map<String, String> changes = edits.remove(r.param("currentDocument", ""));
        apply(server.documents.document(e.did), context[context.length - 1], Integer.parseInt(r.param("actions", "0")),
                changes != null ? changes : Map.of());
        return new JSONObject();
    }

    /** The device's queued offline transactions of a project, each submitted in turn; the refused ones come back "failed". */
    public Object submitOfflineTransaction(StubServer.Req r) throws Exception {
        server.session(r);
        JSONArray queued = new JSONArray(r.param("transactions", "[]")), failed = new JSONArray();
        for (int i = 0; i < queued.length(); i++) {
            try {
                replay(queued.getJSONObject(i), true);
            } catch (StubServer.TaskError e) {
                failed.put(queued.getJSONObject(i).getString("timestamp"));
            }
        }
        return new JSONObject().put("failed", failed);
    }

    /** A queued offline transaction opened again: a new run of its document holding its changes, not yet submitted. */
    public Object editOfflineTransaction(StubServer.Req r) throws Exception {
        JSONObject queued = new JSONArray(r.param("transactions", "[]")).getJSONObject(0);
        StubServer.Req run = new StubServer.Req(r.exchange);
        run.params.putAll(r.params);
        run.params.put("objectID", queued.getString("did"));
        JSONObject started = (JSONObject) server.documents.RWExecute(run);
        run.params.put("messageID", started.getString("id"));
        Map<String, String> changes = replay(queued, false);
        edits.put(started.getString("pendingDocument"), changes);
        JSONObject json = (JSONObject) server.documents.androidRWExecute(run);
        JSONArray layouts = json.getJSONObject("data").getJSONArray("layouts");
        for (int i = 0; i < layouts.length(); i++) show(layouts.getJSONObject(i).optJSONArray("sections"), changes);
        return json.put("pendingDocument", started.getInt("pendingDocument"));
    }

    /** A queued transaction's changes (with those its run made online), then its submit when asked to. */
    private Map<String, String> replay(JSONObject queued, boolean submit) throws Exception {
        JSONObject doc = server.documents.document(queued.getString("did"));
        JSONArray requests = queued.getJSONArray("requests");
        Map<String, String> changes = new LinkedHashMap<>();
        Map<String, long[]> made = new HashMap<>();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject q = requests.getJSONObject(i);
            Map<String, String> online = edits.remove(q.optString("currentDocument"));
            if (online != null) changes.putAll(online);
            Documents.Execution e = server.documents.byPool.get(q.optInt("currentDocument"));
            JSONObject shown = e != null ? server.documents.document(e) : doc;
            String node = q.optString("nodeKey");
            String id = q.optString("requestID");
            if (q.optString("taskId").equals("markRow")) keep(changes, made, key(shown, node, q, true), q.optString("actionType").equals("2") ? "1" : "0", id);
            JSONArray cells = new JSONArray(q.optString("cells", "[]"));
            for (int j = 0; j < cells.length(); j++) keep(changes, made, key(shown, node, cells.getJSONObject(j), false), cells.getJSONObject(j).optString("newValue"), id);
            if (submit && q.optString("taskId").equals("DocTransaction")) {
                String[] context = q.optString("keyContext").split("\u001e");
                apply(doc, context[context.length - 1], q.optInt("actions"), changes);
            }
        }
        return changes;
    }

    /** Shows changed values in a document's data nodes, marked as modified. */
    private static void show(JSONArray nodes, Map<String, String> changes) throws Exception {
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String v = changes.get(node.optString("k"));
            if (v != null) node.put("v", v).put("rv", v).put("mdf", 1);
            for (String children : new String[]{"sections", "subsections", "objects", "fields"}) show(node.optJSONArray(children), changes);
        }
    }

    private void apply(JSONObject doc, String action, int type, Map<String, String> changes) throws Exception {
        if (type != 8) return;
        synchronized (doc) {
            for (Map.Entry<String, String> c : changes.entrySet()) {
                String refused = c.getKey().split(US).length == 2 ? null : refused(control(doc, c.getKey()), c.getValue());
                if (refused != null) throw new StubServer.TaskError(500, StubServer.FAILED, refused);
            }
            JSONArray targets = Documents.unit(doc, action).getJSONArray("targets");
            for (int i = 0; i < targets.length(); i++) {
                JSONArray fields = Documents.unit(doc, targets.getString(i)).optJSONArray("children");
                for (int j = 0; fields != null && j < fields.length(); j++) {
                    JSONObject f = fields.getJSONObject(j);
                    String value = changes.getOrDefault(f.getString("k"), f.optString("v"));
                    if (f.has("control") && f.getJSONObject("control").optInt("req") == 1 && value.trim().isEmpty()) {
                        throw new StubServer.TaskError(500, StubServer.FAILED, "This field is required.");
                    }
                }
            }
            for (Map.Entry<String, String> c : changes.entrySet()) write(doc, c.getKey(), c.getValue());
        }
    }

    /** What a control's rules say against a value, or null when they take it. */
    static String refused(JSONObject c, String v) {
        if (c == null) return "Not an input field.";
        if (v.trim().isEmpty()) return c.optInt("req") == 1 ? "This field is required." : null;
        if (c.has("ml") && c.optInt("ml") > 0 && v.length() > c.optInt("ml")) return "This field should be less than " + c.optInt("ml") + " characters.";
        if (v.length() < c.optInt("mnl")) return "This field should be greater than " + c.optInt("mnl") + " characters.";
        boolean ranged = c.optInt("t") == 4 || c.optInt("t") == 12;
        if (ranged || c.optBoolean("emin") || c.optBoolean("emax")) {
            double d;
            try {
                d = Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return "Not a number";
            }
            if ((ranged || c.optBoolean("emax")) && d > c.optDouble("max")) {
                return "Invalid number: " + v + ". Number is bigger than the maximum limit: " + c.optString("max") + ".";
            }
            if ((ranged || c.optBoolean("emin")) && d < c.optDouble("min")) {
                return "Invalid number: " + v + ". Number is smaller than the minimum limit: " + c.optString("min") + ".";
            }
        }
        String[] patterns = {null, "[0-9 ()+-]{7,}", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+", "[0-9]{5}(-[0-9]{4})?", "[0-9]{3}-?[0-9]{2}-?[0-9]{4}", c.optString("rgx")};
        int vm = c.optInt("vm");
        if (vm > 0 && vm < patterns.length && !v.matches(patterns[vm])) return "The value is not valid: " + v;
        JSONArray values = c.optJSONArray("vls");
        if (values != null && c.optInt("t") != 4) {
            for (int i = 0; i < values.length(); i++) if (values.optJSONObject(i).optString("v").equals(v)) return null;
            return "The value is not one of the choices: " + v;
        }
        return null;
    }
}
