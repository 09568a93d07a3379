package com.ralrerix.stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's background tasks (part of StubServer, replacing the same server side): subscription and report
 * preloads, cache update times and push address registration. A subscription's or object's update time is its "utm"
 * in the data (ms), else the time the server started. The native stand-in sends what it holds as "cached"
 * (id~utm,…); a preload counts, and with preload=true delivers, what is missing or older. A subscription's cache id is
 * its sub_id, a report's its did. A document's run and the cache check use the same times (Documents).
 */
public class Background {
    private static final String TOKEN_SENT_RESPONSE = "<xmlAPIResponse status=\"0\" mid=\"00000000000000000000000000000000\">"
            + "<address id=\"00000000000000000000000000000000\"/></xmlAPIResponse>";
    private static final Pattern ADDRESS = Pattern.compile("address_value=\"([^\"]*)\"");

    private final StubServer server;
    private final long started = System.currentTimeMillis();
    /** Saved push addresses (device token + "_" + project id) -> user. */
    public final Map<String, String> addresses = new ConcurrentHashMap<>();
    /** The cache ids of what preloads handed over, in order. */
    public final List<String> delivered = new CopyOnWriteArrayList<>();

    Background(StubServer server) {
        this.server = server;
    }

    public Object preloadSubscription(StubServer.Req r) throws Exception {
        JSONArray mine = server.subscriptions.optJSONArray(server.session(r).user), items = new JSONArray();
        for (int i = 0; mine != null && i < mine.length(); i++) {
            JSONObject sub = mine.getJSONObject(i);
            if (sub.optString("pid").equals(r.param("projectID", ""))) {
                items.put(server.item(sub.getString("did")).put("sub_id", sub.getString("sub_id"))
                        .put("unread", sub.optBoolean("unread")).put("cid", sub.getString("sub_id")).put("utm", sub.optLong("utm", started)));
            }
        }
        return delivery(r, items, true);
    }

    public Object preloadReport(StubServer.Req r) throws Exception {
        server.session(r);
        JSONArray asked = new JSONArray(r.param("items", "[]")), items = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String did = asked.getJSONObject(i).getString("did");
            items.put(server.item(did).put("cid", did).put("utm", server.objects.getJSONObject(did).optLong("utm", started)));
        }
        return delivery(r, items, false);
    }

    /** Counts the items the device lacks or holds older, names the new subscriptions, and hands them over on preload. */
    private JSONObject delivery(StubServer.Req r, JSONArray items, boolean subscriptions) throws Exception {
        Map<String, Long> cached = cached(r);
        JSONArray fresh = new JSONArray(), names = new JSONArray();
        int unread = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            unread += item.optBoolean("unread") ? 1 : 0;
            if (cached.getOrDefault(item.getString("cid"), 0L) < item.getLong("utm")) {
                fresh.put(item);
                if (subscriptions) names.put(new JSONObject().put("n", item.optString("n")));
            }
        }
        JSONObject reply = new JSONObject().put("count", fresh.length()).put("unread", unread).put("newReports", names);
        if (!"true".equals(r.param("preload", ""))) return reply;
        for (int i = 0; i < fresh.length(); i++) delivered.add(fresh.getJSONObject(i).getString("cid"));
        return reply.put("items", fresh);
    }

    /** What the device holds, as the native stand-in sends it: cached=cid~utm,… */
    static Map<String, Long> cached(StubServer.Req r) {
        Map<String, Long> cached = new HashMap<>();
        for (String t : r.param("cached", "").split(",")) {
            if (t.contains("~")) cached.put(t.substring(0, t.indexOf('~')), Long.parseLong(t.substring(t.indexOf('~') + 1)));
        }
        return cached;
    }

    /** tupleString "cid~type,…": one ci with its update time for each cache the server still has. */
    public Object getCachesUpdateTimes(StubServer.Req r) throws Exception {
        String user = server.session(r).user;
        StringBuilder xml = new StringBuilder("<cis>");
        for (String tuple : r.param("tupleString", "").split(",")) {
            String cid = tuple.split("~")[0];
            Long utm = updateTime(user, cid);
            if (utm != null) xml.append("<ci cid=\"").append(cid).append("\" utm=\"").append(utm).append("\"/>");
        }
        return xml.append("</cis>");
    }

    /** The current update time of a cache the server has (a subscription of the user's or an object), else null. */
    Long updateTime(String user, String cid) throws Exception {
        JSONArray mine = server.subscriptions.optJSONArray(user);
        Long utm = server.objects.has(cid) ? (Long) server.objects.getJSONObject(cid).optLong("utm", started) : null;
        for (int i = 0; mine != null && i < mine.length(); i++) {
            if (mine.getJSONObject(i).optString("sub_id").equals(cid)) utm = mine.getJSONObject(i).optLong("utm", started);
        }
        return utm;
    }

    /** The XML API call the push registration makes: save_address (or its removal) for the session's user. */
    public Object invokeXMLAPI(StubServer.Req r) throws Exception {
        String user = server.session(r).user, command = r.param("xmlCommand", "");
        Matcher m = ADDRESS.matcher(command);
        if (!command.contains("<save_address") || !m.find()) throw new StubServer.TaskError(500, StubServer.FAILED, "Unsupported command");
        if (command.contains("remove=\"1\"")) addresses.remove(m.group(1));
        else addresses.put(m.group(1), user);
        return TOKEN_SENT_RESPONSE;
    }
}
