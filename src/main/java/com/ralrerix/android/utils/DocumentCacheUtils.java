/*
 * Decides whether a document, or its copy delivered by subscription, is available in the offline
 * cache. It combines the document's own cache check with a lookup in the application's
 * subscription list. The did, pid, sub_id and st fields are read from the JSON records and passed
 * to RequestHelper's cache checks.
 */
package com.ralrerix.android.utils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentCacheUtils {
    /**
     * Utility that determines if a document has been cached for offline viewing.
     */
    public static boolean isDocumentCached(JSONObject documentObject, String projectID, boolean searchSubscriptions) {
        boolean isCached = false;

        String documentID = null;
        if (documentObject != null) {
            // optString returns an empty string, not null, for a missing key, so documentID is
            // null only when documentObject is null.
            documentID = documentObject.optString("did");
        }

        if (documentID == null) {
            isCached = false;
        } else {
            // A missing st field reads as 0 through optInt.
            isCached = RequestHelper.isDocumentCached(projectID, documentID, documentObject.optInt("st"), true);

            // With the flag set, the result is true if either the document itself or its
            // subscription record is cached. The subscription lookup runs even when the document
            // check has already succeeded.
            if (searchSubscriptions) {
                JSONObject cachedSubscription = fetchSubscriptionInfoIfExists(documentID, projectID);
                if (!isCached && !isSubscriptionCached(cachedSubscription, projectID)) {
                    // Document is not cached, and the instance of the document from the subscription is not cached. So, we return false.
                    isCached = false;
                } else {
                    isCached = true;
                }
            }
        }

        return isCached;
    }

    /**
     * Utility that determines if a subscription has been cached.
     */
    public static boolean isSubscriptionCached(JSONObject subscriptionObject, String projectID) {
        return subscriptionObject == null ? false : RequestHelper.isSubscriptionCached(projectID, subscriptionObject.optString("sub_id"), subscriptionObject.optInt("st"), true);
    }

    /**
     * Utility that fetches subscription info for a document that was delivered by subscription.
     */
    public static JSONObject fetchSubscriptionInfoIfExists(String documentID, String projectID) {
        // Scans the application's subscription list in order for the first item whose did and pid
        // both equal the arguments. Returns null when nothing matches, when documentID is null, or
        // when no list is loaded.
        JSONObject subscriptionObject = null;

        if (documentID != null) {
            JSONObject subscriptionsResponse = MstrApplication.getInstance().getSubscriptionsInfo();
            JSONArray subscriptionItems = null;

            if (subscriptionsResponse != null) {
                subscriptionItems = subscriptionsResponse.optJSONArray("items");
            }

            if (subscriptionItems != null && subscriptionItems.length() > 0) {
                for (int i = 0; i < subscriptionItems.length(); ++i) {
                    subscriptionObject = subscriptionItems.optJSONObject(i);
                    if (subscriptionObject != null) {
                        String subscriptionDocumentID = subscriptionObject.optString("did", "");
                        String subscriptionProjectID = subscriptionObject.optString("pid", "");

                        // A null projectID never matches here, because equals(null) is false.
                        if (subscriptionDocumentID.equals(documentID)
                                && subscriptionProjectID.equals(projectID)) {
                            break;
                        }
                    }

                    // Cleared on each pass that does not match, so the loop ends with null unless
                    // it broke on a match.
                    subscriptionObject = null;
                }
            }
        }

        return subscriptionObject;
    }
}
