/*
 * Turns quick-link definitions into AppItem lists from two sources. One is board feed comments
 * whose rich text holds a "quicklink" card, fetched asynchronously through the subscription
 * manager. The other is a JSON array in the current user's profile, under a key chosen by whether
 * the user is internal. Both paths parse with Gson and drop items whose platform list lacks
 * "android"; the profile path also drops items missing the requested display bits. Feed items are
 * stamped with data from their feed, and the shared comparator orders them by order number and
 * then by newest sync.
 */
package app.util;

import app.actionitems.AppItem;
import app.binder2.MepCoreManager;
import app.binder2.SubscriptionManager;
import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;
import app.model2.Feed;
import app.model2.Note;
import app.model2.UserBinder;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinkUtils {
    private static final String TAG = "QuickLinksUtil";
    /**
     * Sorts by order number, ascending. Ties are broken by newer sync time first, but only when
     * both items have an owner id, which feedToQuickLinks always sets. For example, two order-2
     * feed items with sync times 500 and 300 put the 500 item first. Profile items without owners
     * stay tied at 0.
     */
    private static final Comparator<AppItem> quickLinkComparator = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem lhs, AppItem rhs) {
            if (lhs.getOrderNumber() > rhs.getOrderNumber()) {
                return 1;
            }
            if (lhs.getOrderNumber() < rhs.getOrderNumber()) {
                return -1;
            }
            if (!TextUtils.isEmpty(lhs.getOwnerId()) && !TextUtils.isEmpty(rhs.getOwnerId())) {
                if (lhs.getSyncTime() > rhs.getSyncTime()) {
                    return -1;
                } else if (lhs.getSyncTime() < rhs.getSyncTime()) {
                    return 1;
                }
            }
            return 0;
        }
    };

    public static void fetchQuickLinks(@NonNull UserBinder item, @Nullable final ResultCallback<List<AppItem>> callback) {
        SubscriptionManager manager = MepCoreManager.getInstance().getFileManager();
        if (manager != null) {
            // Links from all feeds are appended in feed order, and feeds that yield null or an
            // empty list add nothing. A null feed list produces an empty result. The list is not
            // sorted here, so callers use getComparator for ordering.
            manager.fetchFeedsForUser(item, new ResultCallback<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> feeds) {
                    List<AppItem> links = new ArrayList<>(3);
                    if (feeds != null) {
                        for (Feed feed : feeds) {
                            List<AppItem> q = feedToQuickLinks(feed);
                            if (q != null && !q.isEmpty()) {
                                links.addAll(q);
                            }
                        }
                    }

                    filterForPlatform(links);

                    // The callback is optional, and when it is null the fetched links are simply
                    // dropped.
                    if (callback != null) {
                        callback.onSuccess(links);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError2(errorCode, errorMsg);
                    }
                }
            });
        }
    }

    public static void fetchSubscribedQuickLinks(@Nullable final ResultCallback<List<AppItem>> callback) {
        SubscriptionManager manager = MepCoreManager.getInstance().getFileManager();
        if (manager != null) {
            // Uses the same aggregation as fetchQuickLinks, but over every feed the manager
            // returns instead of one user's feeds.
            manager.fetchAllFeeds(new ResultCallback<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> feeds) {
                    Log.d(TAG, "fetchSubscriptionFeeds() omCompleted, response size={}", feeds.size());
                    List<AppItem> quickLinks = new ArrayList<>(3);
                    for (Feed feed : feeds) {
                        List<AppItem> q = feedToQuickLinks(feed);
                        if (q != null && !q.isEmpty()) {
                            quickLinks.addAll(q);
                        }
                    }
                    filterForPlatform(quickLinks);
                    if (callback != null) {
                        callback.onSuccess(quickLinks);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError2(errorCode, errorMsg);
                    }
                }
            });
        }
    }

    /**
     * Keeps an item only when its display options share at least one bit with mask. For example,
     * options 1 with mask 2 is removed, and options 1 with mask 3 is kept. Null elements stay. The
     * list must support iterator removal.
     */
    private static void filterByMask(@Nullable List<AppItem> quickLinks, int mask) {
        if (quickLinks != null) {
            Iterator<AppItem> it = quickLinks.iterator();
            while (it.hasNext()) {
                AppItem quickLink = it.next();
                if (quickLink != null && (quickLink.getDisplayOptions() & mask) == 0) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Removes items in place, so the caller must pass a mutable list. Null items survive because
     * isAndroidCompatible treats them as compatible.
     */
    public static void filterForPlatform(@Nullable List<AppItem> quickLinks) {
        if (quickLinks != null) {
            Iterator<AppItem> it = quickLinks.iterator();
            while (it.hasNext()) {
                AppItem quickLink = it.next();
                if (!isAndroidCompatible(quickLink)) {
                    it.remove();
                }
            }
        }
    }

    public static Comparator<AppItem> getComparator() {
        return quickLinkComparator;
    }

    /**
     * Load the "Quick Links" configured in the profile settings.
     *
     * @return quick link list
     */
    public static List<AppItem> loadQuickLinks(int mask) {
        // Internal users read "Quick_Links_Internal" and client accounts read
        // "Quick_Links_Client". The value is a string holding a JSON array of items.
        List<AppItem> quickLinks;
        JSONObject json = MyProfileInteractorImpl.getInstance().toJson();
        String quickLinkKey = "Quick_Links_Internal";
        if (!MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) { //customer account
            quickLinkKey = "Quick_Links_Client";
        }
        if (json != null) {
            // A missing key gives an empty string and leads to the empty fallback.
            String linkText = json.optString(quickLinkKey, "");
            if (!TextUtils.isEmpty(linkText)) {
                try {
                    // A non-array value makes getAsJsonArray throw IllegalStateException, and
                    // malformed text throws JsonSyntaxException. Either way the whole list is
                    // dropped rather than returned in part.
                    JsonArray infoArray = JsonParser.parseString(linkText).getAsJsonArray();
                    Gson gson = new Gson();
                    quickLinks = new ArrayList<>();
                    for (JsonElement info : infoArray) {
                        AppItem quickLink = gson.fromJson(info, AppItem.class);
                        quickLinks.add(quickLink);
                    }
                    // The platform filter runs before the mask filter. The list returned here is a
                    // mutable ArrayList, but the fallback below is an immutable empty list, so
                    // callers must not modify the result.
                    filterForPlatform(quickLinks);
                    filterByMask(quickLinks, mask);
                    return quickLinks;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (com.google.gson.JsonIOException e) {
                    e.printStackTrace();
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * A null item, or one with a null or empty platform list, counts as compatible. Otherwise the
     * list needs an exact, case-sensitive "android" entry. For example, ["ios"] gives false and []
     * gives true.
     */
    public static boolean isAndroidCompatible(AppItem item) {
        if (!(item != null && item.getPlatforms() != null && !item.getPlatforms().isEmpty())) {
            return true;
        }
        return item.getPlatforms().contains("android");
    }

    /**
     * Returns null, not an empty list, when the feed or its comment is missing, the rich text is
     * empty, the card type differs, or parsing fails. That is why callers check for both null and
     * empty.
     */
    public static List<AppItem> feedToQuickLinks(Feed feed) {
        if (feed == null) {
            Log.w(TAG, "toQuickLink: invalid feed!");
            return null;
        }
        Note comment = feed.getBoardComment();
        if (comment == null) {
            Log.w(TAG, "toQuickLink: invalid comment!");
            return null;
        }
        String content = comment.getRichText();
        Log.d(TAG, "toQuickLink: richText={}", content);

        if (TextUtils.isEmpty(content)) {
            Log.w(TAG, "toQuickLink: invalid rich text");
            return null;
        }

        try {
            // The rich text must be a JSON object whose "card" object has type "quicklink" and a
            // "data" string that itself holds a JSON array.
            JSONObject json = new JSONObject(content);
            JSONObject card = json.optJSONObject("card");
            Log.d(TAG, "toQuickLink: card={}", card);
            if (card != null && "quicklink".equals(card.optString("type"))) {
                try {
                    // "data" is JSON inside a string, so it is parsed a second time. A missing
                    // "data" becomes an empty string, which Gson parses to JsonNull, and the array
                    // conversion then throws an exception that is caught below.
                    JsonArray infoArray = JsonParser.parseString(card.optString("data")).getAsJsonArray();
                    Gson gson = new Gson();
                    List<AppItem> quickLinks = new ArrayList<>();
                    for (JsonElement info : infoArray) {
                        AppItem quickLink = gson.fromJson(info, AppItem.class);
                        // The target is the feed's object id and the owner is the feed id, which
                        // enables the comparator's sync-time tie-break. Display option 1 means a
                        // mask that includes bit 1 keeps these items.
                        quickLink.setTarget(feed.getObjectId());
                        quickLink.setOwnerId(feed.getId());
                        quickLink.setSyncTime(feed.getTimestamp());
                        quickLink.setDisplayOptions(1);
                        quickLinks.add(quickLink);
                    }
                    return quickLinks;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (com.google.gson.JsonIOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
