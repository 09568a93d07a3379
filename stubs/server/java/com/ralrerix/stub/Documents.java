package com.ralrerix.stub;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The document tasks of the stand-in server (part of the stand-in for the product's server): execute, poll, the
 * document JSON, layouts, refresh, cache check, grid slices and embedded images. StubServer hands it the tasks it has
 * no method of its own for.
 * <p>
 * Data: documents/ID.json for an object of objects.json (a document, or a report opened as one), images/NAME.png.
 * <pre>
 * document: {"layouts": [layout...]}                  the first layout opens first
 *   "refresh": seconds                               the app checks for newer data this often and runs it again (auto-refresh)
 * layout:   {"k", "title", "width", "height", "sections": [unit...]}
 * unit:     {"k", "type", "left", "top", "width", "height", "fmt": {format properties}, "children": [unit...]}
 *   header, details: a section; its children are subsections
 *   subsection: its children are field groups and grids
 *   fieldgroup: its children are fields: text {"v", "url"?}, image {"v": image name}, shape
 *   grid: {"attributes": [{"id", "n", "width"?}], "metrics": [{"id", "n", "format"?, "width"?}], "columnWidth"?,
 *          "rows": [[element name per attribute..., number (or text) per metric...]]}
 *   graph, html, and a grid's sort, drill and link: see GridActions
 * </pre>
 * The app gets {oid, n, mid, currlaykey, zt, wm, defn: {layouts: [{k, title, loaded, or, pagewidth, units: {key: def}}]},
 * data: {layouts: [{k, loaded, sections: [node tree], xtabStyles: {grid key: {css: {style: formatting sets}}}}]}}:
 * a def holds fmts (position and format) and t/st/nt (unit, section and node type), a node holds k and its children
 * under subsections/objects/fields; a grid node is a slice built from the rows (see grid). An execution gets a message
 * id and a document pool id (pendingDocument, sent back as currentDocument) and keeps its current layout; only that
 * layout is sent loaded, loadDocLayout sends another as a partial update.
 * <p>
 * A run also carries rf (the document's refresh) and ci, the cache it shows: its cache id (a subscription's sub_id, else
 * the did), type (t) and update time (Background.updateTime). A run with csp=true of a cache the device holds (the
 * native stand-in sends cached=cid~utm,…) is shown from the device's cache (ifc) with the device's time; checkCache
 * finds an update needed when the server's time is newer than the one the app sends.
 */
public class Documents {
    private static final int ROWS_PER_SLICE = 50;

    /** One execution of a document: its message and its current layout. */
    static class Execution {
        final String did;
        volatile String mid, layout, cid;
        volatile Long utm;
        volatile boolean fromCache;

        Execution(String did, String mid, String layout) {
            this.did = did;
            this.mid = mid;
            this.layout = layout;
        }
    }

    private final StubServer server;
    private final Path images;
    private final Map<String, JSONObject> documents = new ConcurrentHashMap<>();
    final Map<String, Execution> byMessage = new ConcurrentHashMap<>();
    final Map<Integer, Execution> byPool = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public Documents(StubServer server, Path data) throws Exception {
        this.server = server;
        images = data.resolve("images");
        if (Files.isDirectory(data.resolve("documents"))) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(data.resolve("documents"), "*.json")) {
                for (Path f : files) documents.put(f.getFileName().toString().replace(".json", ""), Transactions.prepare(new JSONObject(Files.readString(f))));
            }
        }
    }

    // ---- executions

    public Object RWExecute(StubServer.Req r) throws Exception {
        server.session(r);
        String did = r.param("objectID", r.param("reportID", r.param("did", "")));
        JSONObject doc = document(did);
        int pool = ids.incrementAndGet();
        Execution e = new Execution(did, "M" + pool, doc.getJSONArray("layouts").getJSONObject(0).getString("k"));
        e.cid = r.param("sub_id", did);
        Long held = "true".equals(r.param("csp", "")) ? Background.cached(r).get(e.cid) : null;
        e.fromCache = held != null;
        e.utm = held != null ? held : server.background.updateTime(server.session(r).user, e.cid);
        byMessage.put(e.mid, e);
        byPool.put(pool, e);
        return new JSONObject().put("id", e.mid).put("status", server.prompts.execute(e, doc, r)).put("pendingDocument", pool);
    }

    public Object reportExecute(StubServer.Req r) throws Exception {
        return RWExecute(r);
    }

    /** An execution is running (4) until the first poll, which finds it complete (1). */
    public Object pollStatus(StubServer.Req r) throws Exception {
        message(r);
        return new JSONObject().put("status", 1);
    }

    public Object androidRWExecute(StubServer.Req r) throws Exception {
        return documentJSON(message(r));
    }

    public Object getDocumentJSON(StubServer.Req r) throws Exception {
        return documentJSON(current(r));
    }

    /** A new run of the current document: a new message, then fetched with androidRWExecute. */
    public Object docRefresh(StubServer.Req r) throws Exception {
        Execution e = current(r);
        byMessage.remove(e.mid);
        e.mid = "M" + ids.incrementAndGet();
        byMessage.put(e.mid, e);
        e.fromCache = false;
        e.utm = server.background.updateTime(server.session(r).user, e.cid);
        return new JSONObject().put("downloadBinary", true).put("id", e.mid);
    }

    public Object checkCache(StubServer.Req r) throws Exception {
        Long utm = server.background.updateTime(server.session(r).user, r.param("cid", ""));
        return new JSONObject().put("needUpdate", utm != null && utm > Long.parseLong(r.param("utm", "0")));
    }

    public Object setCurrentView(StubServer.Req r) throws Exception {
        server.session(r);
        JSONArray closed = new JSONArray(r.param("closed", "[]"));
        for (int i = 0; i < closed.length(); i++) {
            Execution e = byPool.remove(closed.getInt(i));
            if (e != null) byMessage.remove(e.mid);
        }
        return new JSONObject();
    }

    // ---- layouts

    /** Switches to a layout and sends it loaded (definition and data) as a partial update. */
    public Object loadDocLayout(StubServer.Req r) throws Exception {
        Execution e = current(r);
        JSONObject layout = layout(document(e), r.param("layoutKey", ""));
        e.layout = layout.getString("k");
        return new JSONObject().put("currlaykey", e.layout)
                .put("defn", new JSONObject().put("layouts", new JSONArray().put(layoutDef(layout, true))))
                .put("data", new JSONObject().put("layouts", new JSONArray().put(layoutData(layout, true))));
    }

    /** Switches to a layout the app already holds. */
    public Object setDocLayout(StubServer.Req r) throws Exception {
        Execution e = current(r);
        e.layout = layout(document(e), r.param("layoutKey", "")).getString("k");
        return new JSONObject().put("currlaykey", e.layout);
    }

    // ---- grid slices and images

    /** A node of the current document: a grid's first slice. */
    public Object getNodeData(StubServer.Req r) throws Exception {
        return grid(unit(document(current(r)), r.param("nodeKey", "")), 1, ROWS_PER_SLICE);
    }

    /** A grid's rows from rowPosition (1-based), as a partial update of the layout that holds it. */
    public Object DocXtabIncrementalFetch(StubServer.Req r) throws Exception {
        Execution e = message(r);
        JSONObject unit = unit(document(e), r.param("nodeKey", ""));
        JSONObject layout = new JSONObject().put("k", e.layout).put("xtabStyles", new JSONObject().put(unit.getString("k"), styles(unit)))
                .put("sections", new JSONArray().put(grid(unit, Integer.parseInt(r.param("rowPosition", "1")),
                        Integer.parseInt(r.param("maxRows", "" + ROWS_PER_SLICE)))));
        return new JSONObject().put("data", new JSONObject().put("layouts", new JSONArray().put(layout)));
    }

    public Object getRWEmbeddedImage(StubServer.Req r) throws Exception {
        server.session(r);
        return image(r.param("oid", "") + ".png");
    }

    /** An image of images/ by its file name (embedded images, and images by path through Widgets). */
    byte[] image(String name) throws Exception {
        Path image = images.resolve(name);
        if (!Files.exists(image)) throw new StubServer.TaskError(404, StubServer.NOT_FOUND, "Image not found: " + name);
        return Files.readAllBytes(image);
    }

    /** Runs a document another task made (a drill's report) as object did named n: its document JSON, as executed. */
    JSONObject run(String did, String n, JSONObject doc) throws Exception {
        documents.put(did, doc);
        server.objects.put(did, new JSONObject().put("n", n).put("t", 3));
        int pool = ids.incrementAndGet();
        Execution e = new Execution(did, "M" + pool, doc.getJSONArray("layouts").getJSONObject(0).getString("k"));
        byMessage.put(e.mid, e);
        byPool.put(pool, e);
        return documentJSON(e).put("id", e.mid).put("pendingDocument", pool);
    }

    // ---- lookups

    /** An execution's document, its grids' rows as its prompt answers filter them and its user sorted or drilled them. */
    JSONObject document(Execution e) throws Exception {
        return server.gridActions.viewed(e, server.selectors.view(e, server.prompts.answered(e, server.transactions.view(e, document(e.did)))));
    }

    /** A document's data as the server holds it (what its runs show from then on). */
    public JSONObject document(String did) throws Exception {
        JSONObject doc = documents.get(did);
        if (doc == null) throw new StubServer.TaskError(500, StubServer.NOT_FOUND, "Object not found: " + did);
        return doc;
    }

    Execution message(StubServer.Req r) throws Exception {
        server.session(r);
        Execution e = byMessage.get(r.param("messageID", ""));
        if (e == null) throw new StubServer.TaskError(500, StubServer.NOT_FOUND, "Message not found: " + r.param("messageID", ""));
        return e;
    }

    Execution current(StubServer.Req r) throws Exception {
        server.session(r);
        Execution e = byPool.get(Integer.parseInt(r.param("currentDocument", "0")));
        if (e == null) throw new StubServer.TaskError(500, StubServer.NOT_FOUND, "Document not found: " + r.param("currentDocument", ""));
        return e;
    }

    static JSONObject layout(JSONObject doc, String key) throws Exception {
        JSONArray layouts = doc.getJSONArray("layouts");
        for (int i = 0; i < layouts.length(); i++) {
            if (layouts.getJSONObject(i).getString("k").equals(key)) return layouts.getJSONObject(i);
        }
        throw new StubServer.TaskError(500, StubServer.NOT_FOUND, "Layout not found: " + key);
    }

    static JSONObject unit(JSONObject doc, String key) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        JSONArray layouts = doc.getJSONArray("layouts");
        for (int i = 0; i < layouts.length(); i++) flatten(layouts.getJSONObject(i).getJSONArray("sections"), all);
        for (JSONObject u : all) if (u.getString("k").equals(key)) return u;
        throw new StubServer.TaskError(500, StubServer.NOT_FOUND, "Node not found: " + key);
    }

    static void flatten(JSONArray units, List<JSONObject> out) throws Exception {
        for (int i = 0; units != null && i < units.length(); i++) {
            out.add(units.getJSONObject(i));
            flatten(units.getJSONObject(i).optJSONArray("children"), out);
        }
    }

    // ---- the document JSON

    private JSONObject documentJSON(Execution e) throws Exception {
        JSONObject doc = document(e);
        JSONArray defs = new JSONArray(), data = new JSONArray();
        JSONArray layouts = doc.getJSONArray("layouts");
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layout = layouts.getJSONObject(i);
            boolean current = layout.getString("k").equals(e.layout);
            defs.put(layoutDef(layout, current));
            data.put(layoutData(layout, current));
        }
        JSONObject ci = e.utm == null ? null : new JSONObject().put("cid", e.cid).put("tp", server.objects.getJSONObject(e.did).optInt("t")).put("utm", e.utm);
        return new JSONObject().put("oid", e.did).put("n", server.objects.getJSONObject(e.did).optString("n"))
                .put("rf", document(e.did).opt("refresh")).put("ci", ci).put("ifc", e.fromCache)
                .put("mid", e.mid).put("currlaykey", e.layout).put("zt", 1).put("wm", new JSONObject())
                .put("defn", new JSONObject().put("layouts", defs)).put("data", new JSONObject().put("layouts", data));
    }

    /** A layout's definition; a loaded one has its units by key. */
    static JSONObject layoutDef(JSONObject layout, boolean loaded) throws Exception {
        JSONObject def = new JSONObject().put("k", layout.getString("k")).put("title", layout.optString("title"))
                .put("loaded", loaded).put("or", 3).put("pagewidth", layout.optInt("width") + "px")
                .put("pageheight", layout.optInt("height") + "px").put("dri", layout.optBoolean("dri"));
        Selectors.merge(layout, "_def", def);
        if (loaded) {
            List<JSONObject> all = new ArrayList<>();
            flatten(layout.getJSONArray("sections"), all);
            JSONObject units = new JSONObject();
            for (JSONObject u : all) units.put(u.getString("k"), Transactions.def(u, unitDef(u)));
            def.put("units", units);
        }
        return def;
    }

    private static JSONObject unitDef(JSONObject u) throws Exception {
        JSONObject fmts = new JSONObject(u.optJSONObject("fmt") != null ? u.getJSONObject("fmt").toString() : "{}");
        for (String k : new String[]{"left", "top", "width", "height"}) fmts.put(k, u.optInt(k) + "px");
        JSONObject def = Selectors.merge(u, "_def", new JSONObject().put("fmts", fmts));
        switch (u.getString("type")) {
            case "header": return def.put("t", 2).put("st", 2);
            case "details": return def.put("t", 5).put("st", 11);
            case "subsection": return def.put("t", 4).put("st", 13);
            case "fieldgroup": return def.put("nt", 4);
            case "text": return def.put("t", 106).put("url", u.optString("url"));
            case "image": return def.put("t", 102);
            case "shape": return def.put("t", 101);
            case "grid": return def.put("t", 521);
            case "graph": return def.put("t", 522);
            case "html": return def.put("t", 107).put("ht", u.optInt("ht"));
            case "widget": return def.put("t", 115);
            default: return def;
        }
    }

    /** A layout's data: its node tree (children under the names the model reads) and the grids' styles. */
    private JSONObject layoutData(JSONObject layout, boolean loaded) throws Exception {
        JSONObject data = new JSONObject().put("k", layout.getString("k")).put("loaded", loaded);
        if (loaded) {
            JSONObject styles = new JSONObject();
            data.put("sections", nodes(layout.getJSONArray("sections"), styles)).put("xtabStyles", styles);
            Selectors.merge(layout, "_data", data);
        }
        return data;
    }

    JSONArray nodes(JSONArray units, JSONObject styles) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            String type = u.getString("type");
            JSONObject node;
            if (type.equals("grid") || type.equals("widget")) {
                node = grid(u, 1, ROWS_PER_SLICE);
                styles.put(u.getString("k"), styles(u));
            } else {
                node = new JSONObject().put("k", u.getString("k"));
                if (type.equals("text") || type.equals("html")) node.put("v", u.optString("v"));
                if (type.equals("image")) node.put("v", u.optString("v")).put("isEmbeddedImage", true);
                Transactions.node(u, node);
                if (u.has("children")) {
                    String name = type.equals("subsection") ? "objects" : type.equals("fieldgroup") ? "fields" : "subsections";
                    node.put(name, nodes(u.getJSONArray("children"), styles));
                }
                Selectors.node(u, node);
            }
            out.put(node);
        }
        return out;
    }

    // ---- grids

    /**
     * A grid's slice of rows from start (1-based): one row title per attribute (its elements are the slice's values),
     * the metrics as the one column title, a header row per data row and the formatted values. Style indexes: 0 titles,
     * 1 headers, 2 values. The row headers' widths have one more entry, for the column the app adds for the titles.
     */
    static JSONObject grid(JSONObject u, int start, int count) throws Exception {
        u = GridActions.shown(u);
        JSONArray attributes = u.getJSONArray("attributes"), metrics = u.getJSONArray("metrics"), rows = u.getJSONArray("rows");
        int from = Math.max(start - 1, 0), to = Math.min(from + count, rows.length());
        List<List<String>> elements = new ArrayList<>();
        JSONArray rowTitles = new JSONArray(), rowHeaders = new JSONArray(), values = new JSONArray(), rowWidths = new JSONArray();
        for (int a = 0; a < attributes.length(); a++) {
            List<String> names = new ArrayList<>();
            for (int i = from; i < to; i++) if (!names.contains(rows.getJSONArray(i).getString(a))) names.add(rows.getJSONArray(i).getString(a));
            elements.add(names);
            JSONArray es = new JSONArray();
            String id = attributes.getJSONObject(a).getString("id");
            for (String n : names) es.put(new JSONObject().put("n", n).put("v", id + ":" + n));
            rowTitles.put(new JSONObject().put("n", attributes.getJSONObject(a).getString("n")).put("id", id).put("es", es)
                    .put("fs", new JSONArray()).put("cni", 0));
            rowWidths.put(width(u, attributes.getJSONObject(a)));
        }
        rowWidths.put(new JSONObject().put("w", "0px"));
        for (int i = from; i < to; i++) {
            JSONArray row = rows.getJSONArray(i), headers = new JSONArray(), cells = new JSONArray();
            for (int a = 0; a < attributes.length(); a++) {
                headers.put(new JSONObject().put("tui", a).put("idx", elements.get(a).indexOf(row.getString(a))).put("o", i - from).put("cni", 1));
            }
            for (int m = 0; m < metrics.length(); m++) {
                Object v = row.get(attributes.length() + m);
                boolean number = v instanceof Number;
                cells.put(new JSONObject().put("v", number ? new DecimalFormat(metrics.getJSONObject(m).optString("format", "#,##0.##"))
                        .format(((Number) v).doubleValue()) : v).put("rv", number ? String.valueOf(((Number) v).doubleValue()) : v)
                        .put("cni", 2).put("mix", m));
            }
            rowHeaders.put(new JSONObject().put("items", headers));
            values.put(new JSONObject().put("items", cells));
        }
        JSONArray metricElements = new JSONArray(), colHeaders = new JSONArray(), colWidths = new JSONArray();
        for (int m = 0; m < metrics.length(); m++) {
            JSONObject metric = metrics.getJSONObject(m);
            metricElements.put(new JSONObject().put("n", metric.getString("n")).put("oid", metric.getString("id")).put("v", metric.getString("id")));
            colHeaders.put(new JSONObject().put("tui", 0).put("idx", m).put("cni", 1));
            colWidths.put(width(u, metric));
        }
        JSONObject titles = new JSONObject().put("rec", true).put("row", rowTitles).put("col", new JSONArray().put(new JSONObject()
                .put("n", "Metrics").put("id", "").put("es", metricElements).put("fs", new JSONArray()).put("cni", 0)));
        JSONObject headers = new JSONObject()
                .put("rhs", new JSONObject().put("items", rowHeaders).put("cws", rowWidths))
                .put("chs", new JSONObject().put("items", new JSONArray().put(new JSONObject().put("items", colHeaders)))
                        .put("cws", colWidths).put("hasMetrics", true));
        JSONArray css = new JSONArray();
        for (String s : new String[]{"title", "header", "value"}) css.put(new JSONObject().put("n", u.getString("k") + "_" + s));
        return Transactions.grid(u, Selectors.grid(u, GridActions.decorate(u, Widgets.slice(u, new JSONObject().put("k", u.getString("k")).put("ghs", headers).put("gts", titles)
                .put("gvs", new JSONObject().put("items", values).put("cws", colWidths)).put("css", css).put("rh", 24)
                .put("rw", new JSONObject().put("row", new JSONObject().put("bb", start).put("bc", count).put("tc", rows.length()))
                        .put("col", new JSONObject().put("bb", 1).put("bc", metrics.length()).put("tc", metrics.length())))))));
    }

    private static JSONObject width(JSONObject grid, JSONObject column) throws Exception {
        return new JSONObject().put("w", column.optInt("width", grid.optInt("columnWidth", 90)) + "px");
    }

    /** A grid's styles (colours are BGR): grey bold titles, bold headers, right-aligned values, thin grey borders. */
    private static JSONObject styles(JSONObject u) throws Exception {
        String k = u.getString("k");
        JSONObject border = new JSONObject();
        for (String side : new String[]{"Top", "Left", "Bottom", "Right"}) border.put(side + "Style", 1).put(side + "Color", 0xBBBBBB);
        JSONObject css = new JSONObject()
                .put(k + "_title", new JSONObject().put("FormattingFont", new JSONObject().put("Bold", true))
                        .put("FormattingPatterns", new JSONObject().put("FillColor", 0xDDDDDD)).put("FormattingBorder", border))
                .put(k + "_header", new JSONObject().put("FormattingFont", new JSONObject().put("Bold", true)).put("FormattingBorder", border))
                .put(k + "_value", new JSONObject().put("FormattingAlignment", new JSONObject().put("Horizontal", 4)).put("FormattingBorder", border))
                .put("sc_" + k, new JSONObject().put("SelectorSelectionColor", 0xE0C080))
                .put("r-cssDefault_" + k, new JSONObject().put("FormattingBorder", border));
        return new JSONObject().put("css", css);
    }
}
