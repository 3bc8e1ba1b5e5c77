/*
 * Finds feeds that mention the current user or one of the user's teams, and exposes them and
 * related results as LiveData streams. Matching uses regex patterns built in the constructor: the
 * user's name at once, and team names when the team lookup returns. fetchMentionsList requests
 * pages of 200 through the interactor. MentionsListCallback and MentionsListTask filter them off
 * the main thread, advance nextBeforeTime and hasMore, and keep cachedMentions in step with what
 * was loaded. removeAllMentions removes everything up to the newest cached timestamp, so it needs
 * a loaded list first; removeMention removes one entry.
 */
package app.mentions;

import android.app.Application;
import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import app.media2.BinderUtil;
import app.media2.CommentUtil;
import app.media2.StatusMessages;

import app.workflow.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import app.model2.Team;
import app.model2.Note;
import app.model2.UserBinder;
import app.model2.User;
import app.model2.Feed;

import app.interactor.BoardListInteractor;
import app.interactor.BoardListInteractor.BoardListListener;
import app.interactor.MxTag;
import app.interactor.UserTeamsInteractor;
import app.interactor.BoardFlowService;
import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import app.binder2.ConversationManager;

import session.Session;

import resource.Resource;
import resource.Resource.ResourceStatus;

public class MentionsViewModel extends AndroidViewModel {
    private static final String TAG = "MentionsViewModel";

    private final BoardListInteractor mentionRepository;

    private final ConversationManager sessionRepository;

    /**
     * Main stream of mention lists; MentionsListCallback and MentionsListTask post to it from
     * background threads, hence postValue.
     */
    final MutableLiveData<Resource<List<MentionFeed>>> mentions = new MutableLiveData<>();

    private final MutableLiveData<Resource<List<Feed>>> feeds = new MutableLiveData<>();

    private final MutableLiveData<Resource<Long>> latestUpdatedTime = new MutableLiveData<>();

    private final MutableLiveData<Resource<MentionFeed>> removeResult = new MutableLiveData<>();

    private final MutableLiveData<Resource<Boolean>> removeAllResult = new MutableLiveData<>();

    /**
     * Set by MentionsListCallback after each page; true when that page held at least 200 feeds.
     */
    final ObservableBoolean hasMore = new ObservableBoolean();

    /**
     * Paging cursor for the next fetchMentionsList call; -1 before any page arrives, then set by
     * MentionsListCallback from a key of the returned map.
     */
    long nextBeforeTime = -1L;

    /**
     * Mentions loaded so far, replaced on a first load and extended on load-more by
     * MentionsListTask; removeAllMentions reads its newest timestamp.
     */
    final List<MentionFeed> cachedMentions = new ArrayList<>();

    /**
     * Copy-on-write, so team patterns added from the team lookup callback can arrive while
     * matchesMention iterates over a snapshot.
     */
    private List<String> mentionPatterns = new CopyOnWriteArrayList<>();

    private final BoardFlowService userSession;

    private final Comparator<MentionFeed> newestFirst = (mentionFeed, mentionFeed2) -> compareByTimestamp(mentionFeed, mentionFeed2);

    public MentionsViewModel(Application application, BoardListInteractor boardListInteractor, BoardFlowService userSession, ConversationManager sessionRepository) {
        super(application);
        mentionRepository = boardListInteractor;
        this.userSession = userSession;
        this.sessionRepository = sessionRepository;
        User user = userSession.getCurrentUser();
        // Quoting makes characters in the name match literally; for example, a dot in a name is
        // not a wildcard.
        String quotedName = Pattern.quote("@" + user.getName());
        // Matches "@Name" at the start of the text or after whitespace, so "x@Ann" does not match
        // "Ann". No word character may follow the name, so "@Annabel" does not match "Ann".
        mentionPatterns.add(String.format("(?:^%s|\\s%s)(?!\\w)", quotedName, quotedName));
        UserTeamsInteractor userTeamsInteractor = new UserTeamsInteractor();
        // Team patterns arrive asynchronously, so feeds matched before this returns are checked
        // against the user's own name only; an error or an empty team list leaves only that
        // pattern.
        userTeamsInteractor.retrieveTeams2(new ResultCallback<Collection<Team>>() {
            @Override
            public void onSuccess(Collection<Team> teams) {
                if (teams == null || teams.isEmpty()) {
                    return;
                }
                // All teams
                Iterator<Team> it = teams.iterator();
                while (it.hasNext()) {
                    String quotedName = Pattern.quote("@" + it.next().getName());
                    mentionPatterns.add(String.format("(?:^%s|\\s%s)(?!\\w)", quotedName, quotedName));
                }

            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
        // Every change from the board subscription, whether add, update or remove, is posted the
        // same way, as a COMPLETED list on the feeds stream without mention filtering.
        boardListInteractor.subscribe(user, new BoardListListener() {
            @Override
            public void onAdded(List<Feed> list) {
                feeds.postValue(new Resource<>(list, ResourceStatus.COMPLETED));
            }

            @Override
            public void onUpdated(List<Feed> list) {
                feeds.postValue(new Resource<>(list, ResourceStatus.COMPLETED));
            }

            @Override
            public void onRemoved(List<Feed> list) {
                feeds.postValue(new Resource<>(list, ResourceStatus.COMPLETED));
            }
        });
    }


    /**
     * A feed counts as a mention only if it is non-null, its binder is not closed or hidden, it
     * has a note, and the note text matches a pattern case-insensitively; a missing binder does
     * not exclude the feed. Patterns are compiled on every call.
     */
    private boolean matchesMention(Feed feed) {
        if (feed == null) {
            return false;
        }
        UserBinder user = sessionRepository.getUserBinder(feed.getBoardId());
        if (user != null && (user.isClosed() || user.isHidden())) {
            return false;
        }
        Note note = StatusMessages.getNote(feed);
        if (note != null) {
            String content = CommentUtil.getText(note);
            // Looking for quoted Mentions
            for (String mentionPattern : mentionPatterns) {
                // find searches anywhere in the text, so the prefix and look-ahead in the pattern
                // alone decide the boundaries; the first match ends the search.
                if (Pattern.compile(mentionPattern, Pattern.CASE_INSENSITIVE).matcher(content).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Orders by timestamp, descending: for times 5 and 9 it returns 1, so the feed at 9 sorts
     * first.
     */
    private static int compareByTimestamp(MentionFeed mentionFeed, MentionFeed mentionFeed2) {
        long time1 = mentionFeed.getTimestamp();
        long time2 = mentionFeed2.getTimestamp();
        if (time1 < time2) {
            return 1;
        }
        if (time1 > time2) {
            return -1;
        }
        return 0;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Lets the interactor release its resources when the view model is discarded.
        mentionRepository.cleanup();
    }

    public void fetchLatestUpdatedTime() {
        Log.d(TAG, "fetchLatestUpdatedTime()");
        latestUpdatedTime.postValue(new Resource<>(ResourceStatus.REQUESTING));
        // -1 equals nextBeforeTime's starting value, so this requests the same 200-feed first page
        // a fresh list load does, without changing the list paging state.
        mentionRepository.fetchMentions(new ResultCallback<HashMap<Long, List<Feed>>>() {
            @Override
            public void onSuccess(HashMap<Long, List<Feed>> data) {
                Log.d(TAG, "fetchLatestUpdatedTime() onCompleted");
                // Matching runs on a CPU thread; the result is the newest matching updated time,
                // or 0.
                ThreadHelper.executeByCpu(new ThreadHelper.Task<Long>() {
                    @Override
                    public Long doInBackground() {
                        List<Feed> feeds = new ArrayList<>();
                        for (Map.Entry<Long, List<Feed>> entry : data.entrySet()) {
                            feeds.addAll(entry.getValue());
                        }
                        return getLastFeedTime(feeds);
                    }

                    @Override
                    public void onSuccess(Long result) {
                        latestUpdatedTime.postValue(new Resource<>(result, ResourceStatus.COMPLETED));
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFail(Throwable error) {
                        latestUpdatedTime.postValue(new Resource<>(ResourceStatus.FAILED, error));
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String message) {
                latestUpdatedTime.postValue(new Resource<>(ResourceStatus.FAILED, errorCode, message));
            }
        }, -1L, 200L);
    }

    /**
     * Returns the latest updated time among the matching feeds, or 0 when there is none.
     */
    private long getLastFeedTime(List<Feed> feeds) {
        long time = 0;
        if (feeds == null || feeds.isEmpty()) {
            return time;
        }
        for (Feed feed : feeds) {
            // Feeds without an id get one from the SDK configuration under the last_feed key
            // before matching; this changes the feed object itself.
            if (TextUtils.isEmpty(feed.getId())) {
                feed.setId(ServiceLocator.getSdkClient().getConfigValue(feed.getObjectId(), "", "last_feed"));
            }
            if (matchesMention(feed)) {
                // Keeps the largest updated time; for example, matching feeds at 40 and 75 give
                // 75. Non-matching feeds never count.
                time = Math.max(time, feed.getUpdatedTime());
            }
        }
        return time;
    }

    public void fetchMentionsList(boolean fetchMore) {
        Log.d(TAG, "fetchMentionsList()");
        // The two loading states let observers tell a first load from a load-more before the
        // result arrives.
        if (!fetchMore) {
            mentions.postValue(new Resource<>(ResourceStatus.REQUESTING));
        } else {
            mentions.postValue(new Resource<>(ResourceStatus.LOAD_MORE_REQUESTING));
        }
        // A first load still sends the current nextBeforeTime, which is -1 only until a page has
        // arrived.
        mentionRepository.fetchMentions(new MentionsListCallback(this, fetchMore), nextBeforeTime, 200L);
    }

    /**
     * Returns null, not an empty list, for null or empty input. Otherwise it returns a list,
     * possibly empty, holding one MentionFeed per matching feed in input order, built from its
     * binder, note and metadata.
     */
    final List<MentionFeed> toMentionFeeds(List<Feed> feeds) {
        List<MentionFeed> mentionFeeds = null;
        if (feeds != null && !feeds.isEmpty()) {
            mentionFeeds = new ArrayList<>();
            for (Feed feed : feeds) {
                if (matchesMention(feed)) {
                    Note note = StatusMessages.getNote(feed);
                    MentionFeed mentionFeed = new MentionFeed();
                    mentionFeed.setObjectId(feed.getObjectId());
                    mentionFeed.setSequence(feed.getFeedSequence());
                    mentionFeed.setCreatedTime(feed.getCreatedTime());
                    mentionFeed.setCreator(feed.getCreator());
                    mentionFeed.setBinderName(feed.getBinder().getName());
                    mentionFeed.setTitle(feed.getTitle());
                    mentionFeed.setSourceName(BinderUtil.getSourceName(feed));
                    mentionFeed.setBinderId(feed.getBoardId());
                    mentionFeed.setNote(note);
                    mentionFeeds.add(mentionFeed);
                }
            }
        }
        return mentionFeeds;
    }

    public MutableLiveData<Resource<List<MentionFeed>>> getMentions() {
        return mentions;
    }

    public MutableLiveData<Resource<List<Feed>>> getFeeds() {
        return feeds;
    }

    public ObservableBoolean getHasMore() {
        return hasMore;
    }

    public MutableLiveData<Resource<Long>> getLatestUpdatedTime() {
        return latestUpdatedTime;
    }

    public MutableLiveData<Resource<Boolean>> getRemoveAllResult() {
        return removeAllResult;
    }

    public MutableLiveData<Resource<MentionFeed>> getRemoveResult() {
        return removeResult;
    }

    public void removeAllMentions() {
        removeAllResult.postValue(new Resource<>(ResourceStatus.REQUESTING));
        ThreadHelper.executeByCpu(new ThreadHelper.Task<Long>() {
            @Override
            public Long doInBackground() throws Throwable {
                // Copies the cache before sorting, so its order is left unchanged; the newest
                // timestamp becomes the cutoff.
                if (!cachedMentions.isEmpty()) {
                    List<MentionFeed> list = new ArrayList<>(cachedMentions);
                    Collections.sort(list, newestFirst);
                    return list.get(0).getTimestamp();
                }
                // -1 marks an empty cache, which onSuccess reports as FAILED without calling the
                // interactor.
                return -1L;
            }

            @Override
            public void onSuccess(Long beforeTime) {
                Log.d(TAG, "removeAllMentions(), beforeTime={}", beforeTime);
                if (beforeTime != -1L) {
                    mentionRepository.removeMentionsBefore(beforeTime, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            Log.d(TAG, "removeAllMentions() omCompleted");
                            removeAllResult.postValue(new Resource<>(ResourceStatus.COMPLETED));
                            // After a successful removal the cache is emptied, so a later call
                            // fails until a list is loaded again.
                            cachedMentions.clear();
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "removeAllMentions() onError, errorCode={}, message={}", errorCode, message);
                            removeAllResult.postValue(new Resource<>(ResourceStatus.FAILED, errorCode, message));
                        }
                    });
                } else {
                    removeAllResult.postValue(new Resource<>(ResourceStatus.FAILED));
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(Throwable error) {
                removeAllResult.postValue(new Resource<>(ResourceStatus.FAILED, error));
            }
        });
    }

    public void removeMention(MentionFeed mention) {
        Log.d(TAG, "removeMention(), feedWrapper={}", mention);
        removeResult.postValue(new Resource<>(ResourceStatus.REQUESTING));
        // The removal is keyed by the mention's feed id; on success the mention itself is posted
        // back so observers know which entry went.
        mentionRepository.removeMention(mention.getFeedId(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.d(TAG, "removeMention() omCompleted");
                removeResult.postValue(new Resource<>(mention, ResourceStatus.COMPLETED));
                cachedMentions.remove(mention);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "removeMention() onError, errorCode={}, message={}", errorCode, message);
                // Error codes 404 and 406 are reported as COMPLETED with the mention, the same as
                // a success.
                if (errorCode == 404 || errorCode == 406) {
                    removeResult.postValue(new Resource<>(mention, ResourceStatus.COMPLETED));
                } else {
                    removeResult.postValue(new Resource<>(ResourceStatus.FAILED, errorCode, message));
                }
            }
        });
    }

    public void refresh() {
        mentionRepository.refresh(null, false);
    }

    public void saveLastTimestamp() {
        // The stored value is written only after the session load calls back.
        Session.getInstance().load(new Session.Callback(null) {
            @Override
            public void onResult(Map<String, String> flows) {
                // The timestamp is taken when the session finishes loading, not when
                // saveLastTimestamp is called.
                long timestamp = System.currentTimeMillis();
                MxTag flowRecord = MyProfileInteractorImpl.getInstance().getFlowById("Mention_List_Last_Timestamp");
                // Creates the Mention_List_Last_Timestamp record with the current time in
                // milliseconds if it does not exist; otherwise it updates the existing one.
                if (flowRecord == null) {
                    MyProfileInteractorImpl.getInstance().moveFlow("Mention_List_Last_Timestamp", String.valueOf(timestamp), null);
                } else {
                    MyProfileInteractorImpl.getInstance().moveFlowTo(flowRecord, String.valueOf(timestamp), null);
                }
            }
        });
    }
}
