/*
 * Turns feeds from the sync manager into flat lists of BinderInfo items. fetchFeedsOf and
 * fetchAllFeeds ask the sync manager for one board's feeds or for all feeds. They pass each Feed
 * through toFeedData, join the non-empty results and hand the combined list to the caller's
 * callback. toFeedData parses the JSON card embedded in the feed's board comment and stamps each
 * decoded item with the feed's ids, sequence, actor name and creation time. getNewestFirst exposes
 * a comparator that orders stamped items by that timestamp, newest first.
 */
package app.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.util.Log;

import app.actionitems.BinderInfo;
import app.binder2.MepCoreManager;
import app.binder2.GeneralSubscriptionManager;
import app.interactor.ResultCallback;
import app.media2.DisplayNames;
import app.model2.Feed;
import app.model2.Note;
import app.model2.User;
import app.model2.UserBinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralFeedsUtil {
    private static final String TAG = "GeneralFeedsUtil";
    /**
     * Orders a pair only when both sides have a non-empty parent id, which toFeedData sets on
     * every item it builds; if either side lacks one, the pair compares equal. Otherwise the
     * larger timestamp sorts first: timestamps 200 and 100 give -1, so the 200 item comes before
     * the 100 item, and equal timestamps give 0.
     */
    private static final Comparator<BinderInfo> newestFirst = new Comparator<BinderInfo>() {
        @Override
        public int compare(BinderInfo binderInfo, BinderInfo binderInfo2) {
            if (!TextUtils.isEmpty(binderInfo.getParentId())) {
                if (TextUtils.isEmpty(binderInfo2.getParentId())) {
                    return 0;
                }
                if (binderInfo.getTimestamp() > binderInfo2.getTimestamp()) {
                    return -1;
                }
                return binderInfo.getTimestamp() < binderInfo2.getTimestamp() ? 1 : 0;
            }
            return 0;
        }
    };

    /**
     * Results arrive asynchronously through resultCallback. If the sync manager is not available,
     * no request is sent and neither callback method runs. A null feed list, or feeds that yield
     * no items, still produce a success call with an empty list, never null.
     */
    public static void fetchFeedsOf(UserBinder userBinder, ResultCallback<List<BinderInfo>> resultCallback) {
        GeneralSubscriptionManager syncManager = MepCoreManager.getInstance().getSyncManager();
        if (syncManager != null) {
            syncManager.getBoardFeeds(userBinder, new ResultCallback<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> list) {
                    // Feeds are added in the order the sync manager returns them, and each feed's
                    // items keep their order from its data array.
                    ArrayList arrayList = new ArrayList(3);
                    if (list != null) {
                        for (Feed feed : list) {
                            List<BinderInfo> feedData = GeneralFeedsUtil.toFeedData(feed);
                            if (feedData != null && !feedData.isEmpty()) {
                                arrayList.addAll(feedData);
                            }
                        }
                    }
                    ResultCallback resultCallback2 = resultCallback;
                    if (resultCallback2 != null) {
                        resultCallback2.onSuccess(arrayList);
                    }
                }

                @Override
                public void onError2(int i, String str) {
                    ResultCallback resultCallback2 = resultCallback;
                    if (resultCallback2 != null) {
                        resultCallback2.onError2(i, str);
                    }
                }
            });
        }
    }

    /**
     * Same flow as fetchFeedsOf, but over every feed the sync manager returns rather than one
     * board's feeds. The same behaviour applies for a missing manager, an empty list and error
     * pass-through.
     */
    public static void fetchAllFeeds(ResultCallback<List<BinderInfo>> resultCallback) {
        GeneralSubscriptionManager syncManager = MepCoreManager.getInstance().getSyncManager();
        if (syncManager != null) {
            syncManager.getAllFeeds(new ResultCallback<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> list) {
                    ArrayList arrayList = new ArrayList(3);
                    if (list != null) {
                        for (Feed feed : list) {
                            List<BinderInfo> feedData = GeneralFeedsUtil.toFeedData(feed);
                            if (feedData != null && !feedData.isEmpty()) {
                                arrayList.addAll(feedData);
                            }
                        }
                    }
                    ResultCallback resultCallback2 = resultCallback;
                    if (resultCallback2 != null) {
                        resultCallback2.onSuccess(arrayList);
                    }
                }

                @Override
                public void onError2(int i, String str) {
                    ResultCallback resultCallback2 = resultCallback;
                    if (resultCallback2 != null) {
                        resultCallback2.onError2(i, str);
                    }
                }
            });
        }
    }

    public static Comparator<BinderInfo> getNewestFirst() {
        return newestFirst;
    }

    /**
     * Returns null rather than an empty list in these cases: the feed, its board comment or the
     * comment's rich text is missing, the rich text is not a JSON object, or it has no card of
     * type general. The expected shape is a card object with type general and a data value that,
     * read as a string, parses to a JSON array of BinderInfo objects.
     */
    public static List<BinderInfo> toFeedData(Feed feed) {
        if (feed == null) {
            Log.w(TAG, "toFeedData: invalid feed!");
            return null;
        }
        Note comment = feed.getBoardComment();
        if (comment == null) {
            Log.w(TAG, "toFeedData: invalid comment!");
            return null;
        }
        String richText = comment.getRichText();
        Log.d(TAG, "toFeedData: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            Log.w(TAG, "toFeedData: invalid rich text");
            return null;
        }
        User creator = feed.getActor2();
        try {
            // A JSONException from malformed rich text is caught at the end and leads to the final
            // null return.
            JSONObject card = new JSONObject(richText).optJSONObject("card");
            Log.d(TAG, "toFeedData: card={}", card);
            // only "general" cards carry a JSON array of feed items in "data"
            if (card != null && "general".equals(card.optString("type"))) {
                JsonParser parser = new JsonParser();
                try {
                    // If data is absent or is not an array, getAsJsonArray throws
                    // IllegalStateException, and malformed JSON throws JsonSyntaxException. Each
                    // is caught below and the whole feed yields null, so one bad item discards all
                    // of that feed's items.
                    JsonArray items = parser.parse(card.optString("data")).getAsJsonArray();
                    Gson gson = new Gson();
                    List<BinderInfo> list = new ArrayList<>();
                    for (JsonElement item : items) {
                        BinderInfo binderInfo = gson.fromJson(item, BinderInfo.class);
                        binderInfo.setBinderId(feed.getObjectId());
                        // Every item built here gets a parent id, which is what lets newestFirst
                        // order these items.
                        binderInfo.setParentId(feed.getId());
                        binderInfo.setSequence(feed.getFeedSequence());
                        // A deleted actor leaves the owner id null instead of a display name.
                        if (creator != null && creator.isDeleted()) {
                            binderInfo.setOwnerId(null);
                        } else {
                            binderInfo.setOwnerId(DisplayNames.actorFullNameFromFeed(feed));
                        }
                        // All items from one feed share the feed's creation time, so newestFirst
                        // treats them as equal to each other.
                        binderInfo.setTimestamp(feed.getCreatedTime());
                        list.add(binderInfo);
                    }
                    return list;
                } catch (com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                    return null;
                } catch (com.google.gson.JsonIOException e) {
                    e.printStackTrace();
                    return null;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
