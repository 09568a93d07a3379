package com.ralrerix.stub;

import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The prompt tasks of the stand-in server (part of the stand-in for the product's server). A document whose file has
 * "prompts" executes to status 2 (prompts wait) until its execution gets answers, from answerPrompts or from
 * promptsAnswerXML on RWExecute; getPrompts sends the prompts as stored (with the execution's answers as "ans"), in
 * locale 1033. A prompt's "on" names the grid column it filters and "op" how (">=" unless "<="): an elements prompt
 * keeps the rows of its answered elements; a value prompt keeps the rows whose number or date (M/d/yyyy) is on that
 * side of the answer. An unanswered prompt filters nothing.
 */
public class Prompts {
    private static final String[] DATES = {"M/d/yyyy h:mm:ss a", "M/d/yyyy h:mm a", "M/d/yyyy"};

    private final StubServer server;
    /** Per execution: prompt location id -> answer (a JSONArray of elements {n, v}, or the value's text). */
    private final Map<Documents.Execution, Map<String, Object>> answers = new ConcurrentHashMap<>();

    Prompts(StubServer server) {
        this.server = server;
    }

    public Object getPrompts(StubServer.Req r) throws Exception {
        Documents.Execution e = execution(r, "msgID");
        JSONArray prompts = new JSONArray(server.documents.document(e.did).getJSONArray("prompts").toString());
        Map<String, Object> given = answers.get(e);
        for (int i = 0; given != null && i < prompts.length(); i++) {
            JSONObject p = prompts.getJSONObject(i);
            Object a = given.get(p.getJSONObject("loc").getString("did"));
            if (a != null) p.put("ans", a instanceof JSONArray ? new JSONObject().put("elms", a) : new JSONObject().put("text", a));
        }
        return new JSONObject().put("lcl", 1033).put("prompts", prompts);
    }

    public Object answerPrompts(StubServer.Req r) throws Exception {
        Documents.Execution e = execution(r, "messageID");
        answers.put(e, parse(r.param("promptAnswerXML", "")));
        return new JSONObject().put("id", e.mid).put("status", 1);
    }

    /** RWExecute's status: 2 while a prompted document's execution has no answers (none came with it), else 4. */
    int execute(Documents.Execution e, JSONObject doc, StubServer.Req r) throws Exception {
        if (!doc.has("prompts")) return 4;
        String xml = r.param("promptsAnswerXML", null);
        if (xml == null) return 2;
        answers.put(e, parse(xml));
        return 4;
    }

    /** The document as its execution's answers show it: each grid keeps the rows the answered prompts let through. */
    JSONObject answered(Documents.Execution e, JSONObject doc) throws Exception {
        Map<String, Object> given = answers.get(e);
        if (given == null) return doc;
        JSONObject copy = new JSONObject(doc.toString());
        filter(copy.getJSONArray("layouts"), copy.getJSONArray("prompts"), given);
        return copy;
    }

    private Documents.Execution execution(StubServer.Req r, String key) throws Exception {
        server.session(r);
        Documents.Execution e = server.documents.byMessage.get(r.param(key, ""));
        if (e == null) throw new StubServer.TaskError(500, StubServer.NOT_FOUND, "Message not found: " + r.param(key, ""));
        return e;
    }

    /** The answer XML: {@code <rsl><pa did=…><mi><es><at/><e ei disp_n/>…</es></mi></pa><pa did=…>text</pa></rsl>}. */
    private static Map<String, Object> parse(String xml) throws Exception {
        Map<String, Object> out = new ConcurrentHashMap<>();
        NodeList pas = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getElementsByTagName("pa");
        for (int i = 0; i < pas.getLength(); i++) {
            Element pa = (Element) pas.item(i);
            NodeList es = pa.getElementsByTagName("e");
            if (pa.getElementsByTagName("mi").getLength() > 0) {
                JSONArray elements = new JSONArray();
                for (int j = 0; j < es.getLength(); j++) {
                    Element el = (Element) es.item(j);
                    elements.put(new JSONObject().put("n", el.getAttribute("disp_n")).put("v", el.getAttribute("ei")));
                }
                if (elements.length() > 0) out.put(pa.getAttribute("did"), elements);
            } else if (!pa.getTextContent().trim().isEmpty()) {
                out.put(pa.getAttribute("did"), pa.getTextContent().trim());
            }
        }
        return out;
    }

    private static void filter(JSONArray units, JSONArray prompts, Map<String, Object> given) throws Exception {
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            if ("grid".equals(u.optString("type"))) {
                JSONArray rows = u.getJSONArray("rows"), kept = new JSONArray();
                for (int j = 0; j < rows.length(); j++) if (keeps(u, rows.getJSONArray(j), prompts, given)) kept.put(rows.get(j));
                u.put("rows", kept);
            }
            filter(u.optJSONArray(u.has("sections") ? "sections" : "children"), prompts, given);
        }
    }

    private static boolean keeps(JSONObject grid, JSONArray row, JSONArray prompts, Map<String, Object> given) throws Exception {
        for (int i = 0; i < prompts.length(); i++) {
            JSONObject p = prompts.getJSONObject(i);
            Object a = given.get(p.getJSONObject("loc").getString("did"));
            int column = column(grid, p.optString("on"));
            if (a == null || column < 0) continue;
            if (a instanceof JSONArray) {
                boolean in = false;
                for (int j = 0; j < ((JSONArray) a).length(); j++) in |= ((JSONArray) a).getJSONObject(j).getString("n").equals(row.getString(column));
                if (!in) return false;
            } else {
                double have = p.optInt("datatp") == 14 ? date(row.getString(column)) : row.getDouble(column);
                double want = p.optInt("datatp") == 14 ? date((String) a) : Double.parseDouble(((String) a).replace(",", ""));
                if ("<=".equals(p.optString("op")) ? have > want : have < want) return false;
            }
        }
        return true;
    }

    /** The row index of an attribute's or a metric's column; -1 when the grid has no such column. */
    private static int column(JSONObject grid, String id) throws Exception {
        JSONArray attributes = grid.getJSONArray("attributes"), metrics = grid.getJSONArray("metrics");
        for (int i = 0; i < attributes.length(); i++) if (attributes.getJSONObject(i).getString("id").equals(id)) return i;
        for (int i = 0; i < metrics.length(); i++) if (metrics.getJSONObject(i).getString("id").equals(id)) return attributes.length() + i;
        return -1;
    }

    private static double date(String s) throws Exception {
        for (String pattern : DATES) {
            ParsePosition at = new ParsePosition(0);
            Date d = new SimpleDateFormat(pattern, Locale.US).parse(s, at);
            if (d != null && at.getIndex() == s.length()) return d.getTime();
        }
        throw new StubServer.TaskError(500, StubServer.FAILED, "Not a date: " + s);
    }
}
