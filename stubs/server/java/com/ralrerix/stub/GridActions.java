package com.ralrerix.stub;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The grid actions of the stand-in server (part of the stand-in for the product's server): sort (applySorts), drill
 * within the document (DrillWithin) or to a new report (RWGridDrillToReport; GridDrill from a report), and the slice
 * a graph is drawn from (the graph tasks, which the native stand-in forwards and draws from the reply). What they
 * read in a document of Documents' format:
 * <pre>
 * grid:   "sort": true                            its titles and headers offer sorting
 *         attribute "child": {"id", "n"}          drills to the child attribute: each row holds the child's element
 *                                                 right after the attribute's, the grid shows the rows summed per attribute
 *         metric "link": {"n", "did", "t", "st"}  its values link to that object
 * graph:  {"grid": key}                           a bar per row of that grid, its first metric; a graph without one
 *                                                 has its own attributes, metrics and rows (or the dataset's, see Selectors)
 *         "targets": [unit keys]                  makes it a selector on its bars' first attribute (see Selectors)
 * html:   {"v", "ht"}                             an HTML container: a URL (ht 0) or HTML text (ht 1)
 * </pre>
 * Each execution keeps its grids as its user sorted or drilled them; viewed() puts them into its document.
 */
public class GridActions {
    private final StubServer server;
    private final Map<Documents.Execution, Map<String, JSONObject>> views = Collections.synchronizedMap(new WeakHashMap<>());
    private final AtomicInteger reports = new AtomicInteger();

    GridActions(StubServer server) {
        this.server = server;
    }

    // ---- tasks

    /** Sorts a grid's rows by an attribute's elements or a metric's values (the first of sortList), or back (clearSort). */
    public Object applySorts(StubServer.Req r) throws Exception {
        Documents.Execution e = server.documents.current(r);
        JSONObject grid = shown(new JSONObject(Documents.unit(server.documents.document(e), r.param("key", "")).toString()));
        if (!grid.has("base")) grid.put("base", grid.getJSONArray("rows"));
        List<JSONArray> rows = new ArrayList<>();
        for (int i = 0; i < grid.getJSONArray("base").length(); i++) rows.add(grid.getJSONArray("base").getJSONArray(i));
        if (!r.param("clearSort", "false").equals("true")) {
            JSONObject sort = new JSONArray(r.param("sortList", "[]")).getJSONObject(0);
            int c = column(grid, sort.getString("id"));
            Comparator<JSONArray> by = c < grid.getJSONArray("attributes").length() ? Comparator.comparing(row -> row.optString(c))
                    : Comparator.comparingDouble(row -> row.optDouble(c));
            rows.sort(sort.getBoolean("asc") ? by : by.reversed());
        }
        return update(e, grid.put("rows", new JSONArray(rows)));
    }

    /** Drills within the document: the grid shows the child of the attribute drilled on, for that element's rows. */
    public Object DrillWithin(StubServer.Req r) throws Exception {
        Documents.Execution e = server.documents.message(r);
        return update(e, drill(e, r));
    }

    /** Drills to a new report: the drilled grid alone, run as a new execution. */
    public Object RWGridDrillToReport(StubServer.Req r) throws Exception {
        Documents.Execution e = server.documents.message(r);
        JSONObject grid = drill(e, r).put("left", 10).put("top", 10);
        int w = grid.optInt("width") + 20, h = grid.optInt("height") + 20;
        String name = server.objects.getJSONObject(e.did).optString("n") + ": "
                + grid.getJSONArray("attributes").getJSONObject(0).getString("n");
        JSONObject details = unit("R1D", "details", w, h, unit("R1S", "subsection", w, h, grid));
        JSONObject doc = new JSONObject().put("layouts", new JSONArray().put(new JSONObject().put("k", "R1").put("title", name)
                .put("width", w).put("height", h).put("sections", new JSONArray().put(details))));
        return server.documents.run(String.format("R%031X", reports.incrementAndGet()), name, doc);
    }

    /** A report's drill: to a new report. */
    public Object GridDrill(StubServer.Req r) throws Exception {
        return RWGridDrillToReport(r);
    }

    public Object getRWGraphImage(StubServer.Req r) throws Exception {
        return slice(r);
    }

    public Object getReportGraphImage(StubServer.Req r) throws Exception {
        return slice(r);
    }

    public Object handleUserSingleTap(StubServer.Req r) throws Exception {
        return slice(r);
    }

    public Object getGraphElementPosition(StubServer.Req r) throws Exception {
        return slice(r);
    }

    // ---- for Documents

    /** The document with the execution's sorted or drilled grids in place of its own. */
    JSONObject viewed(Documents.Execution e, JSONObject doc) throws Exception {
        Map<String, JSONObject> mine = views.get(e);
        if (mine == null) return doc;
        JSONObject v = new JSONObject(doc.toString());
        for (int i = 0; i < v.getJSONArray("layouts").length(); i++) replace(v.getJSONArray("layouts").getJSONObject(i).getJSONArray("sections"), mine);
        return v;
    }

    /** A grid as shown: with attributes that have children, its rows summed per attribute, the children as drill paths. */
    static JSONObject shown(JSONObject u) throws Exception {
        boolean children = false;
        for (int a = 0; a < u.getJSONArray("attributes").length(); a++) children |= u.getJSONArray("attributes").getJSONObject(a).has("child");
        if (!children) return u;
        JSONObject v = new JSONObject(u.toString());
        JSONArray attributes = v.getJSONArray("attributes"), metrics = v.getJSONArray("metrics"), rows = v.getJSONArray("rows");
        Map<List<String>, JSONArray> sums = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            List<String> key = new ArrayList<>();
            int c = 0;
            for (int a = 0; a < attributes.length(); c += attributes.getJSONObject(a++).has("child") ? 2 : 1) key.add(rows.getJSONArray(i).getString(c));
            JSONArray sum = sums.computeIfAbsent(key, k -> new JSONArray(k));
            for (int m = 0; m < metrics.length(); m++) sum.put(key.size() + m, sum.optDouble(key.size() + m, 0) + rows.getJSONArray(i).getDouble(c + m));
        }
        for (int a = 0; a < attributes.length(); a++) {
            if (attributes.getJSONObject(a).has("child")) attributes.getJSONObject(a).put("drill", attributes.getJSONObject(a).remove("child"));
        }
        return v.put("rows", new JSONArray(sums.values()));
    }

    /** A grid slice's actions: sort on titles and headers, drill paths on attributes with a child, links on metrics' values. */
    static JSONObject decorate(JSONObject u, JSONObject slice) throws Exception {
        JSONArray attributes = u.getJSONArray("attributes"), metrics = u.getJSONArray("metrics"), lm = new JSONArray();
        int sort = u.optBoolean("sort") ? 8 : 0, any = sort;
        int[] at = new int[attributes.length()], link = new int[metrics.length()];
        for (int a = 0; a < attributes.length(); a++) any |= at[a] = sort | (attributes.getJSONObject(a).has("drill") ? 1 : 0);
        for (int m = 0; m < metrics.length(); m++) {
            JSONObject target = metrics.getJSONObject(m).optJSONObject("link");
            any |= link[m] = target != null ? 4 : 0;
            lm.put(new JSONObject().put("links", target == null ? new JSONArray() : new JSONArray().put(new JSONObject()
                    .put("n", target.getString("n")).put("target", new JSONObject().put("did", target.getString("did"))
                            .put("t", target.optInt("t", 55)).put("st", target.optInt("st", 14081)).put("n", target.getString("n"))))));
        }
        if (any == 0) return slice;
        for (int a = 0; a < attributes.length(); a++) {
            JSONObject drill = attributes.getJSONObject(a).optJSONObject("drill"), title = slice.getJSONObject("gts").getJSONArray("row").getJSONObject(a);
            title.put("at", title.optInt("at") | sort);
            if (drill != null) title.put("dpsArray", new JSONArray().put(new JSONArray().put(path(a, drill.getString("n"), 0, true))
                    .put(path(a, drill.getString("n") + " (report)", 1, false))));
        }
        slice.getJSONObject("gts").getJSONArray("col").getJSONObject(0).put("lm", lm);
        JSONArray rows = slice.getJSONObject("ghs").getJSONObject("rhs").getJSONArray("items"), values = slice.getJSONObject("gvs").getJSONArray("items");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray headers = rows.getJSONObject(i).getJSONArray("items"), cells = values.getJSONObject(i).getJSONArray("items");
            for (int h = 0; h < headers.length(); h++) headers.getJSONObject(h).put("at", headers.getJSONObject(h).optInt("at") | at[headers.getJSONObject(h).getInt("tui")]);
            for (int c = 0; c < cells.length(); c++) cells.getJSONObject(c).put("at", cells.getJSONObject(c).optInt("at") | link[c]);
        }
        JSONArray metricHeaders = slice.getJSONObject("ghs").getJSONObject("chs").getJSONArray("items").getJSONObject(0).getJSONArray("items");
        for (int m = 0; m < metricHeaders.length(); m++) metricHeaders.getJSONObject(m).put("at", metricHeaders.getJSONObject(m).optInt("at") | sort);
        return slice;
    }

    // ---- helpers

    /** The execution's grid drilled on the first element of elementList ("xAyA" + attribute id + ":" + element name). */
    private JSONObject drill(Documents.Execution e, StubServer.Req r) throws Exception {
        JSONObject doc = server.documents.document(e.did);
        String key = r.param("nodeKey", null);
        if (key == null) {
            for (JSONObject u : units(Documents.layout(doc, e.layout).getJSONArray("sections"))) if (key == null && u.has("attributes")) key = u.getString("k");
        }
        JSONObject grid = new JSONObject(Documents.unit(doc, key).toString());
        String element = new JSONArray(r.param("elementList", "[]")).getString(0).replaceFirst("^\\d+A\\d+A", "");
        String id = element.substring(0, element.indexOf(':')), name = element.substring(element.indexOf(':') + 1);
        JSONArray attributes = grid.getJSONArray("attributes"), rows = grid.getJSONArray("rows"), kept = new JSONArray();
        int c = column(grid, id);
        for (int i = 0; i < rows.length(); i++) {
            if (!rows.getJSONArray(i).getString(c).equals(name)) continue;
            JSONArray row = new JSONArray(rows.getJSONArray(i).toString());
            row.remove(c);
            kept.put(row);
        }
        for (int a = 0; a < attributes.length(); a++) {
            if (attributes.getJSONObject(a).getString("id").equals(id)) attributes.put(a, attributes.getJSONObject(a).getJSONObject("child"));
        }
        return shown(grid.put("rows", kept));
    }

    /** Keeps the execution's grid and sends it as a partial update, with the graphs drawn from it (to be drawn again). */
    private JSONObject update(Documents.Execution e, JSONObject grid) throws Exception {
        String k = grid.getString("k");
        views.computeIfAbsent(e, x -> new ConcurrentHashMap<>()).put(k, grid);
        JSONObject layout = Documents.layout(server.documents.document(e), e.layout);
        Map<String, JSONObject> nodes = new LinkedHashMap<>();
        nodes.put(k, Documents.grid(grid, 1, grid.getJSONArray("rows").length()));
        for (JSONObject u : units(layout.getJSONArray("sections"))) if (k.equals(u.optString("grid"))) nodes.put(u.getString("k"), new JSONObject().put("k", u.getString("k")));
        return new JSONObject().put("pukeys", String.join("\u001e", nodes.keySet())).put("data", new JSONObject().put("layouts", new JSONArray()
                .put(new JSONObject().put("k", e.layout).put("sections", path(layout.getJSONArray("sections"), nodes)))));
    }

    /** The grid a graph's bars stand for, as shown: the grid it names, or itself. */
    static JSONObject graphed(JSONObject doc, String key) throws Exception {
        JSONObject graph = Documents.unit(doc, key);
        return shown(graph.has("grid") ? Documents.unit(doc, graph.getString("grid")) : graph);
    }

    /**
     * The slice a graph is drawn from, for the native stand-in: its grid's row names (n), first metric (v) and its text
     * (f), and the targets (tks) of a graph used as a selector.
     */
    private Object slice(StubServer.Req r) throws Exception {
        JSONObject doc = server.documents.document(server.documents.current(r));
        String key = r.param("nodeKey", r.param("nodekey", ""));
        JSONObject grid = graphed(doc, key);
        int attributes = grid.getJSONArray("attributes").length();
        DecimalFormat format = new DecimalFormat(grid.getJSONArray("metrics").getJSONObject(0).optString("format", "#,##0.##"));
        JSONArray rows = grid.getJSONArray("rows"), n = new JSONArray(), v = new JSONArray(), f = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            List<String> names = new ArrayList<>();
            for (int a = 0; a < attributes; a++) names.add(rows.getJSONArray(i).getString(a));
            n.put(String.join(" ", names));
            v.put(rows.getJSONArray(i).getDouble(attributes));
            f.put(format.format(rows.getJSONArray(i).getDouble(attributes)));
        }
        JSONArray targets = Documents.unit(doc, key).optJSONArray("targets");
        return new JSONObject().put("n", n).put("v", v).put("f", f).putOpt("tks", targets == null ? null : targets.join("\u001e").replace("\"", ""));
    }

    private static int column(JSONObject grid, String id) throws Exception {
        JSONArray attributes = grid.getJSONArray("attributes"), metrics = grid.getJSONArray("metrics");
        int c = 0;
        for (int a = 0; a < attributes.length(); c += attributes.getJSONObject(a++).has("child") ? 2 : 1) {
            if (attributes.getJSONObject(a).getString("id").equals(id)) return c;
        }
        for (int m = 0; m < metrics.length(); m++) if (metrics.getJSONObject(m).getString("id").equals(id)) return c + m;
        throw new StubServer.TaskError(500, StubServer.NOT_FOUND, "Not in the grid: " + id);
    }

    private static JSONObject path(int attribute, String name, int index, boolean within) throws Exception {
        return new JSONObject().put("n", name).put("k", "DP" + attribute).put("dpi", index).put("t", 2).put("im", within ? 1 : 2).put("within", within);
    }

    private static JSONObject unit(String k, String type, int w, int h, JSONObject child) throws Exception {
        return new JSONObject().put("k", k).put("type", type).put("width", w).put("height", h).put("children", new JSONArray().put(child));
    }

    private static List<JSONObject> units(JSONArray units) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        Documents.flatten(units, all);
        return all;
    }

    private static void replace(JSONArray units, Map<String, JSONObject> with) throws Exception {
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            if (with.containsKey(u.getString("k"))) units.put(i, with.get(u.getString("k")));
            else if (u.has("children")) replace(u.getJSONArray("children"), with);
        }
    }

    /** The data nodes of these units that lead down to the given nodes (by key), holding only those. */
    private static JSONArray path(JSONArray units, Map<String, JSONObject> nodes) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            String type = u.getString("type");
            JSONArray below = u.has("children") ? path(u.getJSONArray("children"), nodes) : new JSONArray();
            if (nodes.containsKey(u.getString("k"))) out.put(nodes.get(u.getString("k")));
            else if (below.length() > 0) out.put(new JSONObject().put("k", u.getString("k"))
                    .put(type.equals("subsection") ? "objects" : type.equals("fieldgroup") ? "fields" : "subsections", below));
        }
        return out;
    }
}
