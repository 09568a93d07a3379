package com.ralrerix.android.infrastructure.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.utils.GCMUtils;
import com.ralrerix.android.websdk.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MstrGcmListenerService extends GcmListenerService {

    private static final String EVT = "evt";
    private static final String SUBJECT = "subject";
    private static final String MESSAGE = "message";
    @SuppressWarnings("WeakerAccess")
    public static final String ALERT_EVENTS_COUNT = "alertEventsCount";

    @SuppressWarnings("WeakerAccess")
    public static final String ALERT_EVENTS = "alertEvents";
    @SuppressWarnings("WeakerAccess")
    public static final String SUBSCRIPTION_ID = "subscriptionID";
    private static final String TARGET_DOCUMENT_ID = "targetDocumentID";
    private static final String TAG = "MstrGcmListenerService";
    /**
     * When true, the project, document and built link of every received message are written to the
     * debug log.
     */
    private static final boolean DEBUG = true;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // A null config skips both the push setting check and the user check, so the message is
        // still shown.
        MobileConfig mobileConfig = MstrApplication.getInstance().getConfigObject();
        if (mobileConfig != null && !mobileConfig.getGeneralSettingsObj().isPushNotificationEnabled()) {
            return;
        }

        String pid = data.getString("projectID");
        String userid = data.getString("userID");

        // on servers of version 10.7 or above, ignore notifications
        // addressed to a user other than the one of the saved project
        if (mobileConfig != null) {
            MobileProjectSettings project = mobileConfig.getProject(pid);
            if (project != null && !project.getUserID().equalsIgnoreCase(userid) && GCMUtils.isVersion107OrAbove(project.getServerVersion())) {
                return;
            }
        }

        String did = data.getString("documentID");
        String dname = data.getString("documentName");

        String subscriptionID = data.getString(SUBSCRIPTION_ID);
        String tdid = data.getString(TARGET_DOCUMENT_ID);

        String evt = data.getString(EVT);
        // the key identifying the alert events of this document
        String token = getKey(pid, did, subscriptionID, tdid);

        // Must run before saveNewEvent: the badge only grows while no event set is stored under
        // the key, so the first message for a document adds one and later ones with the same key
        // add nothing.
        applyBadgeCount(this, token, true);

        String fullDocumentLink = getDocumentLink(evt, did, dname, pid, token, subscriptionID, tdid, userid);

        if (DEBUG) {
            Log.d(TAG, String.format("project ID %s, document ID %s, document name %s, link %s", pid, did, dname, fullDocumentLink));
        }

        sendNotification(getPendingIntent(fullDocumentLink, token, subscriptionID != null), token, data);
    }

    private void sendNotification(PendingIntent pi, String token, Bundle data) {
        String subject = data.getString(SUBJECT);
        String message = data.getString(MESSAGE);

        // The id comes from the key, so a new message for the same document replaces its
        // notification instead of adding another; both pending intents use the same value as
        // request code.
        int id = token.hashCode();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        Set<String> events = saveNewEvent(token, subject, message);
        for (String event : events) {
            inboxStyle.addLine(event);
        }

        // With one stored line the subject is the title; with three lines it reads "3 " followed
        // by the NEW_NOTIFICATIONS string.
        String contentTitle = events.size() == 1 ? subject : (events.size() + " " + getString(R.string.NEW_NOTIFICATIONS));
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.mstr_notification_icon)
                .setContentTitle(contentTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pi)
                .setStyle(inboxStyle)
                .setDeleteIntent(getDeleteIntent(token))
                ;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Only the document name and user ID are URL-encoded, and if encoding throws they are kept as
     * they were. userID and subscriptionID are added only when present; other null values appear
     * in the link as the text null.
     */
    private String getDocumentLink(String evt, String did, String dname, String pid, String token, String subscriptionID, String tdid, String userID) {
        try {
            if (dname != null) {
                dname = URLEncoder.encode(dname, "UTF-8");
            }
            if (userID != null) {
                userID = URLEncoder.encode(userID, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder builder = new StringBuilder();

        did = tdid == null ? did : tdid; // if a target document is given, open it instead
        builder.append("mstr://")
                .append("?").append(EVT).append("=").append(evt)
                .append("&").append("documentID").append("=").append(did)
                .append("&").append("documentName").append("=").append(dname)
                .append("&").append("projectID").append("=").append(pid)
                .append("&").append(ALERT_EVENTS).append("=").append(token);

        if (userID != null) {
            builder.append("&").append("userID").append("=").append(userID);
        }

        if (subscriptionID != null) {
            builder.append("&").append(SUBSCRIPTION_ID).append("=").append(subscriptionID);
        }
        return builder.toString();
    }

    /**
     * For project P, document D, no subscription and target T the key is "P:D:T:events"; a
     * subscription ID, when present, takes the third slot instead.
     */
    private String getKey(String pid, String did, String subscriptionID, String tdid) {
        return pid + ":" + did + ":" + (subscriptionID == null ? tdid : subscriptionID) + ":events";
    }

    private Set<String> saveNewEvent(String token, String subject, String message) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The set returned by getStringSet must not be modified, which is why it is copied before
        // the new line is added.
        Set<String> events = sharedPreferences.getStringSet(token, new HashSet<>());

        // Subject and message are joined by a space, and a subject alone keeps its trailing space.
        // With neither, the default alert text is used.
        String event = "";
        if (subject == null && message == null) {
            event = getString(R.string.DEFAULT_ALERT_MESSAGE);
        } else {
            if (subject != null) {
                event += (subject + " ");
            }
            if(message != null) {
                event += message;
            }
        }

        Set<String> newEvents = new HashSet<>(events);

        // the set will not add the element if duplicate
        if (!newEvents.contains(event)) {
            newEvents.add(event);
        }

        // if not saved successfully, return old events
        if (!sharedPreferences.edit().putStringSet(token, newEvents).commit()) {
            newEvents = events;
        }

        return newEvents;
    }

    private PendingIntent getPendingIntent(String link, String token, boolean isSubscription) {
        int id = token.hashCode();

        Intent intent = new Intent(this, MstrStartupActivity.class);
        intent.setData(Uri.parse(link));
        intent.putExtra(ALERT_EVENTS, token);
        // A tap starts the startup activity in a fresh task, clearing any existing one;
        // FLAG_UPDATE_CURRENT replaces the link and extras of an earlier intent with the same key.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getDeleteIntent(String token) {
        int id = token.hashCode();
        Intent intent = new Intent(this, AlertNotificationCancelledReceiver.class);
        intent.putExtra(ALERT_EVENTS, token);
        return PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Counts documents with unread alerts, not single messages. Increasing adds one only if no
     * event set is stored for the token yet; decreasing subtracts one without looking at the token
     * and stops at zero.
     */
    @SuppressWarnings("WeakerAccess")
    public static void applyBadgeCount(Context context, String token, boolean increase) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int count = sharedPreferences.getInt(ALERT_EVENTS_COUNT, 0);

        if (increase) {
            if (!sharedPreferences.contains(token)) {
                count++;
            }
        } else {
            count--;
            if (count < 0) {
                count = 0;
            }
        }
        // Preferences and the launcher badge are touched only when the count changed, so
        // decreasing from 0 leaves both alone.
        if (count != sharedPreferences.getInt(ALERT_EVENTS_COUNT, 0)) {
            sharedPreferences.edit().putInt(ALERT_EVENTS_COUNT, count).apply();

            ShortcutBadger.applyCount(context, count);
        }
    }
}
