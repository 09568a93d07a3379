package com.ralrerix.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The widget tasks of the stand-in server (part of the stand-in for the product's server): widget units of documents,
 * photo uploads, images by path and the multimedia widget's content.
 * <pre>
 * widget: a grid unit (attributes, metrics, rows) with "style", the visualization style the app turns into a widget
 *         (AndroidMapStyle, AndroidESRIMapStyle, AndroidPhotoUploaderStyle, MultimediaStyle,
 *         ImageViewerVisualizationStyle, or a style of the app's vismapping.properties), and "props", its properties
 * </pre>
 * A widget is sent as unit type 115; its node is its grid slice with visName and vp, and each attribute title has one
 * form (fs), its own id, so the widgets find an attribute's column in the row headers. An uploaded photo is kept in
 * memory under images/upload-N-NAME; an image by path (a request without a task) is an uploaded photo or a file of
 * images/, by the path's last name. The multimedia widget's content is a file of webdav/ (its url's last name).
 */
public class Widgets {
    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(; filename=\"[^\"]*\")?");

    private final StubServer server;
    private final Path webdav;
    /** Uploaded photos: file name -> content. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    Widgets(StubServer server, Path data) {
        this.server = server;
        webdav = data.resolve("webdav");
    }

    /** A grid unit's slice as sent; a widget's gets its style, properties and forms. */
    static JSONObject slice(JSONObject u, JSONObject slice) throws Exception {
        if (!"widget".equals(u.getString("type"))) return slice;
        JSONArray titles = slice.getJSONObject("gts").getJSONArray("row");
        for (int i = 0; i < titles.length(); i++) {
            JSONObject t = titles.getJSONObject(i);
            t.put("fs", new JSONArray().put(new JSONObject().put("id", t.getString("id")).put("n", t.getString("n"))));
        }
        return slice.put("visName", u.getString("style")).put("vp", u.optJSONObject("props"));
    }

    /** A multipart body's parts: text parts as parameters, file parts as files. */
    static void parts(StubServer.Req r, byte[] body, String type) {
        String all = new String(body, StandardCharsets.ISO_8859_1), boundary = "--" + type.replaceAll(".*boundary=([^;\\s]+).*", "$1");
        for (String part : all.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher m = PART.matcher(split < 0 ? "" : part.substring(0, split));
            if (!m.find()) continue;
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (m.group(2) != null) r.files.put(m.group(1), content);
            else r.params.put(m.group(1), new String(content, StandardCharsets.UTF_8));
        }
    }

    // ---- tasks

    /** Keeps the uploaded photo and answers its path on the server, which the app prefixes with "../". */
    public Object uploadImageFile(StubServer.Req r) throws Exception {
        server.session(r);
        byte[] photo = r.files.get(r.param("fileName", ""));
        if (photo == null) throw new StubServer.TaskError(500, StubServer.FAILED, "No file uploaded.");
        String name = "upload-" + ids.incrementAndGet() + "-" + r.param("fileName", "").replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(name, photo);
        return new JSONObject().put("file", "images/" + name);
    }

    /** The plugin visualizations (JavaScript widgets) the server has: none. */
    public Object getPluginVisList(StubServer.Req r) {
        return new JSONObject();
    }

    /** The multimedia widget's content: the file of webdav/ named by the (first) content url's last part. */
    public Object wcDataService(StubServer.Req r) throws Exception {
        server.session(r);
        String url = new JSONArray(r.param("contentUrls", "[]")).optString(0), name = url.replaceAll(".*/", "");
        Path file = webdav.resolve(name);
        if (name.isEmpty() || !Files.exists(file)) throw new StubServer.TaskError(404, StubServer.NOT_FOUND, "Content not found: " + url);
        return Files.readAllBytes(file);
    }

    /** An image by its path. */
    public Object image(StubServer.Req r) throws Exception {
        String name = r.exchange.getRequestURI().getPath().replaceAll(".*/", "");
        byte[] uploaded = uploads.get(name);
        return uploaded != null ? uploaded : server.documents.image(name);
    }
}
