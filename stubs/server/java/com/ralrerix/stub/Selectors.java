package com.ralrerix.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The selector, panel, info window and page-by tasks of the stand-in server (part of the stand-in for the product's
 * server), with the unit types they need in a document of Documents' format:
 * <pre>
 * document:   "dataset": {"attributes": [{"id", "n"}], "metrics": [{"id", "n"}], "rows": [[names..., numbers...]]};
 *             a grid (graph, widget) without rows of its own shows these rows, filtered, summed up to its attributes
 * selector:   {"style": 0-9, "attribute": id | "metric": id | "panels": panel stack key, "targets": [unit keys],
 *             "multi"?, "all"?, "horiz"?, "selected"?: [names]}  (styles: drop-down, slider, list, radio, check box,
 *             button bar, link bar, metric slider, metric qualification, search box)
 * panelstack: {"swipe"?, "infoWindow"?, "children": [panel...]}; panel: {"title", "children": [units]}
 * pageby:     {"attribute": id, "block"?: n, "children": [sections]}, a section of a layout: it shows one element's rows;
 *             one inside another lists the elements under the outer one's; its elements are sent n at a time
 * grid:       "targets"?: [unit keys] makes it a selector on its first attribute; so do a graph's (a tapped bar, see
 *             GridActions) and a widget's (its web page's selection)
 * </pre>
 * Each execution keeps what its user chose; view() is the document as the execution sees it: grids hold their rows,
 * and units and layouts carry _def (added to the unit or layout definition), _node / _data (added to the data node)
 * and _children (the name of the children in the data). A selector filters the grids it targets and those inside
 * its targets; a metric selector keeps the rows whose metric meets its expression; an empty selection filters
 * nothing; metric expressions compare values. Element ids are "attribute id:name"; "u;" and "OA:(All)" stand for All.
 * The first panel of a stack is current and loaded; requestNewPanel loads another.
 */
public class Selectors {
    private static final String RS = "\u001e", US = "\u001f", ALL = "u;";

    /** A user's choice on a selector (or a grid as selector): element names (null: all) or a metric expression. */
    static class Choice {
        List<String> names;
        boolean exclude;
        String[] expression;
    }

    /** What the user of one execution chose. */
    static class State {
        final Map<String, Choice> choices = new HashMap<>();
        final Map<String, String> panels = new HashMap<>(), pages = new HashMap<>();
        final Set<String> loaded = new HashSet<>();
    }

    private final StubServer server;
    private final Map<Documents.Execution, State> states = Collections.synchronizedMap(new WeakHashMap<>());

    Selectors(StubServer server) {
        this.server = server;
    }

    private State state(Documents.Execution e) {
        synchronized (states) {
            return states.computeIfAbsent(e, x -> new State());
        }
    }

    // ---- tasks

    /** A selector's (or a grid's) new elements; its targets come back filtered. */
    public Object androidSetDocSelectorElements(StubServer.Req r) throws Exception {
        return choose(server.documents.current(r), Collections.singletonMap(r.param("ctlKey", ""), choice(r.param("elemList", ""), r.param("include", "true"))));
    }

    /** A web widget's selection: each of its selector objects ({ctlKey, elemList, include?}, named as above) chooses. */
    public Object setMultiDocSelectorElements(StubServer.Req r) throws Exception {
        Map<String, Choice> chosen = new LinkedHashMap<>();
        JSONArray objects = new JSONArray(r.param("selectorObjects", "[]"));
        for (int i = 0; i < objects.length(); i++) {
            JSONObject o = objects.getJSONObject(i);
            chosen.put(o.getString("ctlKey"), choice(o.optString("elemList"), o.optString("include", "true")));
        }
        return choose(server.documents.current(r), chosen);
    }

    /** A graph's selection (ctrlKeys): the element of the bar the native stand-in found at the tap; no bar there, all. */
    public Object applyGraphSelectorAction(StubServer.Req r) throws Exception {
        Documents.Execution e = server.documents.current(r);
        String key = r.param("ctrlKeys", "");
        JSONArray rows = GridActions.graphed(server.documents.document(e), key).getJSONArray("rows");
        int bar = Integer.parseInt(r.param("bar", "-1"));
        Choice c = new Choice();
        c.names = bar >= 0 && bar < rows.length() ? new ArrayList<>(Collections.singleton(rows.getJSONArray(bar).getString(0))) : null;
        return choose(e, Collections.singletonMap(key, c));
    }

    /** A metric selector's expression: its type, function and constants (RS between them). */
    public Object setDocSelectorExpression(StubServer.Req r) throws Exception {
        Choice c = new Choice();
        c.expression = new String[]{r.param("expFunctionType", "1"), r.param("expFunction", "-1"), r.param("expConstants", "")};
        return choose(server.documents.current(r), Collections.singletonMap(r.param("ctlKey", ""), c));
    }

    public Object setCurrentPanel(StubServer.Req r) throws Exception {
        return panel(r, false);
    }

    /** Switches to a panel not loaded yet: its definition and data come along. */
    public Object requestNewPanel(StubServer.Req r) throws Exception {
        return panel(r, true);
    }

    /** The page-by elements (gbUnits: attribute id, element id; gbNodes: page-by key, element id); the page is rebuilt. */
    public Object changeDocGroupBy(StubServer.Req r) throws Exception {
        Documents.Execution e = server.documents.message(r);
        Set<String> keys = pages(Documents.layout(server.documents.document(e), e.layout), r.param("gbUnits", r.param("gbNodes", "")), state(e).pages);
        JSONObject out = update(e, keys, false).put("updategb", e.layout).put("pukeys", e.layout);
        out.getJSONObject("data").getJSONArray("layouts").getJSONObject(0).put("gbys", gbys(server.documents.document(e), e, 1));
        return out;
    }

    /** The page-by dialog's choice of an element (changedUnit) under those chosen (gbUnits): the page-bys below it. */
    public Object groupbyElements(StubServer.Req r) throws Exception {
        Documents.Execution e = server.documents.message(r);
        JSONObject gbys = gbys(withPages(e, r), e, 3);
        JSONArray all = gbys.getJSONArray("groupbys"), below = new JSONArray();
        int level = Integer.MAX_VALUE;
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            if (g.getJSONObject("unit").getJSONObject("target").getString("did").equals(r.param("changedUnit", "").split(US)[0])) level = g.getInt("lvl");
            else if (g.getInt("lvl") > level) below.put(g);
        }
        return new JSONObject().put("gbys", gbys.put("groupbys", below));
    }

    /** A page-by's elements from startIndex to endIndex under those chosen (gbUnits), as the dialog scrolls. */
    public Object groupbyIncrementalFetch(StubServer.Req r) throws Exception {
        Documents.Execution e = server.documents.message(r);
        String key = r.param("nodeKey", "");
        JSONArray all = Documents.unit(withPages(e, r), key).getJSONArray("_elms"), elms = new JSONArray();
        int from = Math.max(0, Integer.parseInt(r.param("startIndex", "0"))), to = Math.min(all.length() - 1, Integer.parseInt(r.param("endIndex", "0")));
        for (int i = from; i <= to; i++) elms.put(all.get(i));
        JSONObject unit = new JSONObject().put("sidx", from).put("eidx", to).put("elms", elms);
        return new JSONObject().put("gbys", new JSONObject().put("status", 2)
                .put("groupbys", new JSONArray().put(new JSONObject().put("k", key).put("unit", unit))));
    }

    private Object choose(Documents.Execution e, Map<String, Choice> chosen) throws Exception {
        state(e).choices.putAll(chosen);
        JSONObject view = server.documents.document(e);
        Set<String> keys = new LinkedHashSet<>(chosen.keySet());
        for (String key : chosen.keySet()) {
            JSONArray targets = Documents.unit(view, key).optJSONArray("targets");
            for (int i = 0; targets != null && i < targets.length(); i++) keys.addAll(grids(Documents.unit(view, targets.getString(i))));
        }
        return update(e, keys, false);
    }

    /** Element names (null: all) of an elemList (element ids, RS between them), and whether they are excluded. */
    private static Choice choice(String elemList, String include) {
        Choice c = new Choice();
        c.names = new ArrayList<>();
        for (String part : elemList.split(RS)) {
            String id = part.split(US)[0];
            if (id.equals(ALL) || id.endsWith(":(All)")) {
                c.names = null;
                break;
            }
            if (!id.isEmpty()) c.names.add(id.substring(id.indexOf(':') + 1));
        }
        c.exclude = "false".equals(include);
        return c;
    }

    /** Puts the page-by elements of pairs (page-by key or attribute id, element id; US between all) into pages; their keys. */
    private static Set<String> pages(JSONObject layout, String pairs, Map<String, String> pages) throws Exception {
        String[] p = pairs.split(US);
        Set<String> keys = new LinkedHashSet<>();
        for (int i = 0; i + 1 < p.length; i += 2) {
            for (JSONObject u : units(layout.getJSONArray("sections"))) {
                if (u.optString("type").equals("pageby") && (u.getString("k").equals(p[i]) || u.getString("attribute").equals(p[i]))) {
                    pages.put(u.getString("k"), p[i + 1].substring(p[i + 1].indexOf(':') + 1));
                    keys.add(u.getString("k"));
                }
            }
        }
        return keys;
    }

    /** The document as the execution sees it with the request's page-by elements (gbUnits) in place of its own. */
    private JSONObject withPages(Documents.Execution e, StubServer.Req r) throws Exception {
        State s = state(e), t = new State();
        t.choices.putAll(s.choices);
        t.panels.putAll(s.panels);
        t.pages.putAll(s.pages);
        t.loaded.addAll(s.loaded);
        JSONObject doc = server.prompts.answered(e, server.documents.document(e.did));
        pages(Documents.layout(doc, e.layout), r.param("gbUnits", ""), t.pages);
        return view(doc, t);
    }

    /** The current layout's page-bys (status: how the app takes them, see RWGroupBysImpl). */
    private static JSONObject gbys(JSONObject view, Documents.Execution e, int status) throws Exception {
        return Documents.layout(view, e.layout).getJSONObject("_data").getJSONObject("gbys").put("status", status);
    }

    private Object panel(StubServer.Req r, boolean load) throws Exception {
        Documents.Execution e = server.documents.current(r);
        String stack = r.param("panelStackKey", ""), key = r.param("key", "");
        state(e).panels.put(stack, key);
        if (load) state(e).loaded.add(key);
        JSONObject view = server.documents.document(e);
        Set<String> keys = grids(Documents.unit(view, stack));
        for (JSONObject u : units(Documents.layout(view, e.layout).getJSONArray("sections"))) {
            if (stack.equals(u.optString("panels"))) keys.add(u.getString("k"));
        }
        return update(e, keys, load);
    }

    /** A partial update: the units of these keys in the current layout, with the way down to them (and its definition). */
    private JSONObject update(Documents.Execution e, Set<String> keys, boolean defn) throws Exception {
        JSONObject layout = Documents.layout(server.documents.document(e), e.layout), styles = new JSONObject();
        JSONArray sections = server.documents.nodes(prune(layout.getJSONArray("sections"), keys), styles);
        JSONObject out = new JSONObject().put("currlaykey", e.layout).put("pukeys", String.join(RS, keys))
                .put("data", new JSONObject().put("layouts", new JSONArray().put(new JSONObject().put("k", e.layout)
                        .put("sections", sections).put("xtabStyles", styles))));
        return defn ? out.put("defn", new JSONObject().put("layouts", new JSONArray().put(Documents.layoutDef(layout, true)))) : out;
    }

    private static JSONArray prune(JSONArray units, Set<String> keys) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            JSONArray children = u.has("children") ? prune(u.getJSONArray("children"), keys) : new JSONArray();
            if (keys.contains(u.getString("k"))) out.put(u);
            else if (children.length() > 0) out.put(new JSONObject(u.toString()).put("children", children));
        }
        return out;
    }

    /** The unit and the grids inside it. */
    private static Set<String> grids(JSONObject unit) throws Exception {
        Set<String> keys = new LinkedHashSet<>(Collections.singleton(unit.getString("k")));
        for (JSONObject u : units(unit.optJSONArray("children"))) if (u.optString("type").equals("grid")) keys.add(u.getString("k"));
        return keys;
    }

    private static List<JSONObject> units(JSONArray units) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        Documents.flatten(units, all);
        return all;
    }

    // ---- the document as an execution sees it

    /** For Documents: the fields of from's member name put into into. */
    static JSONObject merge(JSONObject from, String name, JSONObject into) throws Exception {
        JSONObject extra = from.optJSONObject(name);
        for (Iterator<String> k = extra != null ? extra.keys() : Collections.emptyIterator(); k.hasNext(); ) {
            String key = k.next();
            into.put(key, extra.get(key));
        }
        return into;
    }

    /** For Documents: a unit's data node gets its _node fields, and its children their name. */
    static void node(JSONObject u, JSONObject node) throws Exception {
        merge(u, "_node", node);
        if (u.has("_children") && node.has("subsections")) node.put(u.getString("_children"), node.remove("subsections"));
    }

    /** For Documents: a grid slice whose first attribute is a selector (its "sc") offers its titles and headers for selecting. */
    static JSONObject grid(JSONObject u, JSONObject slice) throws Exception {
        JSONObject sc = u.getJSONArray("attributes").getJSONObject(0).optJSONObject("sc");
        if (sc == null) return slice;
        JSONObject title = slice.getJSONObject("gts").getJSONArray("row").getJSONObject(0);
        title.put("sc", sc).put("at", title.optInt("at") | 2);
        JSONArray rows = slice.getJSONObject("ghs").getJSONObject("rhs").getJSONArray("items");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject header = rows.getJSONObject(i).getJSONArray("items").getJSONObject(0);
            header.put("at", header.optInt("at") | 2);
        }
        return slice;
    }

    JSONObject view(Documents.Execution e, JSONObject doc) throws Exception {
        return view(doc, state(e));
    }

    private static JSONObject view(JSONObject doc, State s) throws Exception {
        JSONObject v = new JSONObject(doc.toString()), ds = v.optJSONObject("dataset");
        if (ds == null) return v;
        Map<JSONObject, List<String>> paths = new LinkedHashMap<>();
        JSONArray layouts = v.getJSONArray("layouts");
        for (int i = 0; i < layouts.length(); i++) walk(layouts.getJSONObject(i), layouts.getJSONObject(i).getJSONArray("sections"), new ArrayList<>(), paths);
        Map<String, JSONObject> byKey = new HashMap<>();
        for (JSONObject u : paths.keySet()) byKey.put(u.getString("k"), u);
        for (Map.Entry<JSONObject, List<String>> p : paths.entrySet()) {
            JSONObject u = p.getKey();
            String k = u.getString("k");
            switch (u.optString("type")) {
                case "grid":
                case "graph":
                case "widget":
                    if (!u.has("rows") && u.has("attributes")) u.put("rows", rows(ds, u, p.getValue(), paths, s));
                    if (u.has("targets")) {
                        JSONObject sc = new JSONObject().put("tks", join(u.getJSONArray("targets"))).put("ckey", k).put("ck", k + RS + k).put("all", true);
                        if (u.getString("type").equals("grid")) u.getJSONArray("attributes").getJSONObject(0).put("sc", sc);
                        else u.put("_def", new JSONObject().put("ck", k + RS + k).put("sc", sc));
                    }
                    break;
                case "selector":
                    selector(ds, u, byKey, s);
                    break;
                case "panelstack": {
                    JSONArray panels = u.getJSONArray("children");
                    String current = s.panels.getOrDefault(k, panels.getJSONObject(0).getString("k"));
                    u.put("_def", new JSONObject().put("t", 8).put("st", 16).put("n", k).put("ttl", u.optString("title"))
                            .put("sw", u.optBoolean("swipe")).put("ifw", u.optBoolean("infoWindow")).put("iwm", 1).put("iwp", 1).put("iwpl", 1))
                            .put("_node", new JSONObject().put("selKey", current)).put("_children", "panels");
                    for (int i = 0; i < panels.length(); i++) {
                        JSONObject panel = panels.getJSONObject(i);
                        boolean loaded = i == 0 || s.loaded.contains(panel.getString("k"));
                        panel.put("_def", new JSONObject().put("t", 9).put("st", 17).put("ttl", panel.optString("title"))
                                .put("l", loaded).put("pnk", k)).put("_children", "objects");
                    }
                    break;
                }
                case "pageby": {
                    String attribute = u.getString("attribute");
                    Set<String> above = new HashSet<>(p.getValue()), under = new LinkedHashSet<>();
                    JSONArray all = ds.getJSONArray("rows");
                    for (int i = 0; i < all.length(); i++) {
                        if (paged(ds, all.getJSONArray(i), paths.keySet(), above)) under.add(all.getJSONArray(i).getString(column(ds, attribute)));
                    }
                    List<String> names = new ArrayList<>(under);
                    String current = names.contains(s.pages.get(k)) ? s.pages.get(k) : names.get(0);
                    int level = 1, idx = names.indexOf(current), block = u.optInt("block", names.size()), end = Math.min(names.size(), Math.max(block, idx + 1)) - 1;
                    for (String key : above) if (byKey.get(key).optString("type").equals("pageby")) level++;
                    u.put("_def", new JSONObject().put("t", 1).put("nt", 1).put("st", 6).put("gby", k)).put("_children", "sections")
                            .put("_page", current).put("_elms", elements(attribute, names));
                    JSONObject layout = byKey.get(p.getValue().get(0));
                    JSONObject target = new JSONObject().put("did", attribute).put("t", 12).put("n", attribute(ds, attribute).getString("n"));
                    JSONObject unit = new JSONObject().put("t", 2).put("style", 1).put("idx", idx).put("sidx", 0).put("eidx", end).put("cnt", block)
                            .put("all_cnt", names.size()).put("target", target).put("elms", elements(attribute, names.subList(0, end + 1)));
                    if (!layout.has("_data")) layout.put("_def", new JSONObject().put("dpb", true))
                            .put("_data", new JSONObject().put("gbys", new JSONObject().put("groupbys", new JSONArray())));
                    layout.getJSONObject("_data").getJSONObject("gbys").getJSONArray("groupbys").put(new JSONObject().put("k", k).put("lvl", level).put("unit", unit));
                    break;
                }
                default:
            }
        }
        for (JSONObject u : paths.keySet()) {
            if (u.optString("type").equals("panel") && !u.getJSONObject("_def").getBoolean("l")) u.remove("children");
        }
        return v;
    }

    /** Each unit with the keys of its layout and of the units above it. */
    private static void walk(JSONObject layout, JSONArray units, List<String> above, Map<JSONObject, List<String>> paths) throws Exception {
        if (above.isEmpty()) {
            above = new ArrayList<>(Collections.singleton(layout.getString("k")));
            paths.put(layout, new ArrayList<>());
        }
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            paths.put(u, above);
            List<String> path = new ArrayList<>(above);
            path.add(u.getString("k"));
            walk(layout, u.optJSONArray("children"), path, paths);
        }
    }

    /** A selector's definition and data: its elements (or its stack's panels) and which of them are chosen. */
    private static void selector(JSONObject ds, JSONObject u, Map<String, JSONObject> byKey, State s) throws Exception {
        String k = u.getString("k");
        Choice c = s.choices.get(k);
        JSONObject def = new JSONObject().put("t", 111).put("nt", 6).put("style", u.getInt("style")).put("ct", 1).put("n", k)
                .put("ttl", u.optString("title")).put("ckey", k).put("ck", k + RS + k).put("multi", u.optBoolean("multi"))
                .put("showall", u.optBoolean("all")).put("horiz", u.optBoolean("horiz")).put("include", c == null || !c.exclude).put("ssc", 0xF6B160)
                .put("tks", u.has("panels") ? u.getString("panels") : join(u.getJSONArray("targets")));
        JSONObject node = new JSONObject();
        JSONArray elms = new JSONArray(), cs = new JSONArray(), indexes = new JSONArray();
        if (u.has("metric")) {
            List<Double> values = new ArrayList<>();
            int m = column(ds, u.getString("metric"));
            for (Object[] row : sum(ds, ds.getJSONArray("rows"), byKey.get(u.getJSONArray("targets").getString(0)))) values.add((Double) row[m]);
            for (String v : c == null ? new String[0] : c.expression[2].split(RS)) if (!v.isEmpty()) cs.put(new JSONObject().put("v", v.replace("%", "")));
            node.put("min", Collections.min(values)).put("max", Collections.max(values)).put("cnt", values.size()).put("qt", 0)
                    .put("f", c == null ? -1 : Integer.parseInt(c.expression[1])).put("ft", c == null ? 0 : Integer.parseInt(c.expression[0]))
                    .put("cs", cs);
            JSONObject metric = ds.getJSONArray("metrics").getJSONObject(m - ds.getJSONArray("attributes").length());
            u.put("_def", def.put("ct", 2).put("srcid", u.getString("metric")).put("srct", 4)
                    .put("numFmts", new JSONObject().put("fm", metric.optString("format", "#,##0")).put("dp", 0))).put("_node", node);
            return;
        }
        if (u.has("panels")) {
            JSONObject stack = byKey.get(u.getString("panels"));
            JSONArray panels = stack.getJSONArray("children");
            String current = s.panels.getOrDefault(stack.getString("k"), panels.getJSONObject(0).getString("k"));
            for (int i = 0; i < panels.length(); i++) {
                elms.put(new JSONObject().put("n", panels.getJSONObject(i).optString("title")).put("v", panels.getJSONObject(i).getString("k")));
                if (panels.getJSONObject(i).getString("k").equals(current)) indexes.put(new JSONObject().put("idx", i));
            }
            def.put("ct", 3);
        } else {
            List<String> names = distinct(ds, u.getString("attribute")), chosen = chosen(ds, u, s);
            if (u.optBoolean("all")) elms.put(new JSONObject().put("n", "(All)").put("v", ALL));
            for (int i = 0; i < names.size(); i++) elms.put(new JSONObject().put("n", names.get(i)).put("v", u.getString("attribute") + ":" + names.get(i)));
            for (int i = 0; i < elms.length(); i++) {
                boolean all = i == 0 || !u.optBoolean("all");
                if (chosen == null ? all : chosen.contains(elms.getJSONObject(i).getString("n"))) indexes.put(new JSONObject().put("idx", i));
            }
            // a search box searches the server only with a data set id
            node.put("objID", u.getString("attribute")).put("cnt", elms.length()).put("cubeId", "5E1EC7000000000000000000000DA7A5");
        }
        for (int i = 0; i < indexes.length(); i++) cs.put(elms.get(indexes.getJSONObject(i).getInt("idx")));
        u.put("_def", def).put("_node", node.put("elms", elms).put("cs", cs).put("selectedIndexs", indexes));
    }

    /** A selector's chosen element names, null for all: the user's, the stored ones, all (with All or several) or the first. */
    private static List<String> chosen(JSONObject ds, JSONObject u, State s) throws Exception {
        Choice c = s.choices.get(u.getString("k"));
        if (c != null) return c.names;
        if (u.has("selected")) return toList(u.getJSONArray("selected"));
        return u.optBoolean("all") || u.optBoolean("multi") || u.has("attributes") ? null : distinct(ds, u.getString("attribute")).subList(0, 1);
    }

    // ---- rows

    /** A grid's rows: the dataset's rows the page-bys and selectors over it leave, summed up, then its metric selectors. */
    private static JSONArray rows(JSONObject ds, JSONObject grid, List<String> above, Map<JSONObject, List<String>> paths, State s) throws Exception {
        Set<String> over = new HashSet<>(above);
        over.add(grid.getString("k"));
        JSONArray kept = new JSONArray(), all = ds.getJSONArray("rows");
        for (int i = 0; i < all.length(); i++) {
            JSONArray row = all.getJSONArray(i);
            boolean keep = paged(ds, row, paths.keySet(), over);
            for (JSONObject u : paths.keySet()) {
                String k = u.getString("k");
                if (u.has("targets") && !u.has("metric") && !Collections.disjoint(over, toList(u.getJSONArray("targets")))) {
                    List<String> names = chosen(ds, u, s);
                    String attribute = u.has("attribute") ? u.getString("attribute") : u.getJSONArray("attributes").getJSONObject(0).getString("id");
                    boolean exclude = s.choices.containsKey(k) && s.choices.get(k).exclude;
                    if (names != null && !names.isEmpty()) keep &= names.contains(row.getString(column(ds, attribute))) != exclude;
                }
            }
            if (keep) kept.put(row);
        }
        List<Object[]> summed = sum(ds, kept, grid);
        JSONArray out = new JSONArray();
        for (Object[] row : summed) {
            boolean keep = true;
            for (JSONObject u : paths.keySet()) {
                Choice c = s.choices.get(u.getString("k"));
                if (u.has("metric") && c != null && !Collections.disjoint(over, toList(u.getJSONArray("targets")))) {
                    keep &= meets(c, (Double) row[column(ds, u.getString("metric"))]);
                }
            }
            if (!keep) continue;
            JSONArray r = new JSONArray();
            for (String id : ids(grid.getJSONArray("attributes"))) r.put(row[column(ds, id)]);
            for (String id : ids(grid.getJSONArray("metrics"))) r.put(row[column(ds, id)]);
            out.put(r);
        }
        return out;
    }

    /** Whether a row is on the current page of each page-by among these units whose key is in over. */
    private static boolean paged(JSONObject ds, JSONArray row, Set<JSONObject> units, Set<String> over) throws Exception {
        for (JSONObject u : units) {
            if (u.optString("type").equals("pageby") && over.contains(u.getString("k"))
                    && !row.getString(column(ds, u.getString("attribute"))).equals(u.getString("_page"))) return false;
        }
        return true;
    }

    /** Rows summed up to the grid's attributes (in the order they first come), as dataset-wide columns. */
    private static List<Object[]> sum(JSONObject ds, JSONArray rows, JSONObject grid) throws Exception {
        Map<List<String>, Object[]> groups = new LinkedHashMap<>();
        List<String> attributes = ids(grid.getJSONArray("attributes"));
        int width = ds.getJSONArray("attributes").length() + ds.getJSONArray("metrics").length();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            List<String> key = new ArrayList<>();
            for (String id : attributes) key.add(row.getString(column(ds, id)));
            Object[] group = groups.computeIfAbsent(key, x -> new Object[width]);
            for (int c = 0; c < width; c++) {
                if (c < ds.getJSONArray("attributes").length()) group[c] = row.getString(c);
                else group[c] = (group[c] == null ? 0 : (Double) group[c]) + row.getDouble(c);
            }
        }
        return new ArrayList<>(groups.values());
    }

    /** Whether a value meets a metric expression (by value; constants separated by RS). */
    private static boolean meets(Choice c, double x) {
        List<Double> constants = new ArrayList<>();
        for (String v : c.expression[2].split(RS)) if (!v.isEmpty()) constants.add(Double.parseDouble(v.replace("%", "")));
        double lo = constants.isEmpty() ? 0 : constants.get(0), hi = constants.size() > 1 ? constants.get(1) : lo;
        switch (Integer.parseInt(c.expression[1])) {
            case 6: return x == lo;
            case 7: return x != lo;
            case 8: return x > lo;
            case 9: return x < lo;
            case 10: return x >= lo;
            case 11: return x <= lo;
            case 17: return x >= lo && x <= hi;
            case 44: return x < lo || x > hi;
            case 22: return constants.contains(x);
            case 57: return !constants.contains(x);
            case 54: return false;
            default: return true;
        }
    }

    // ---- dataset lookups

    private static int column(JSONObject ds, String id) throws Exception {
        List<String> all = ids(ds.getJSONArray("attributes"));
        all.addAll(ids(ds.getJSONArray("metrics")));
        return all.indexOf(id);
    }

    private static JSONObject attribute(JSONObject ds, String id) throws Exception {
        return ds.getJSONArray("attributes").getJSONObject(column(ds, id));
    }

    /** An attribute's elements in the order they first come in the rows. */
    private static List<String> distinct(JSONObject ds, String attribute) throws Exception {
        Set<String> names = new LinkedHashSet<>();
        JSONArray rows = ds.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) names.add(rows.getJSONArray(i).getString(column(ds, attribute)));
        return new ArrayList<>(names);
    }

    private static JSONArray elements(String attribute, List<String> names) throws Exception {
        JSONArray out = new JSONArray();
        for (String n : names) out.put(new JSONObject().put("n", n).put("v", attribute + ":" + n));
        return out;
    }

    private static List<String> ids(JSONArray columns) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < columns.length(); i++) out.add(columns.getJSONObject(i).getString("id"));
        return out;
    }

    private static List<String> toList(JSONArray a) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static String join(JSONArray a) throws Exception {
        return String.join(RS, toList(a));
    }
}
