// Stand-in for Play services' TagManager, written from this project's callers: a container is read from the default
// container raw resource the code names, taken as a JSON object of key/values; there is no network to load a fresher
// one. An unreadable resource gives an empty container with a failure status.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TagManager {
    private static TagManager instance;
    private final Context context;

    private TagManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) instance = new TagManager(context);
        return instance;
    }

    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        JSONObject values = new JSONObject();
        int code = 0;
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            values = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            code = 13;
        }
        return new PendingResult<>(new ContainerHolder(new Container(values), new Status(code)));
    }
}
