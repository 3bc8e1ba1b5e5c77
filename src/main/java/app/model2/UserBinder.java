/*
 * Wraps one user's entry for a board and reads its fields through the inherited property getters,
 * caching many of them lazily. Static factories build paged action lists from comma-joined filter
 * names. Each list pairs a search interactor with a criteria supplier. Meet and feed fields are
 * cached only while caching is enabled, and clearCache or setCacheEnabled empties that set. A few
 * other values (the meet flag, the board and inner board ids, the board types and the session key)
 * are cached whether or not caching is on. The tag checks all go through getTags, and cover
 * uploads share one running fetch among all callers; only the object id and item id travel through
 * a Parcel.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import app.interactor.ResultCallback;
import app.network.SdkClient;
import app.workflow.ResponseCallback;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class UserBinder extends Entity implements Parcelable {

    /** Changes the criteria of an action search, such as who made the actions or is assigned them. */
    public interface CriteriaModifier {
        /**
         * Whatever this returns is used by actionCriteria in place of the default criteria for the
         * filters.
         */
        app.interactor.SearchInteractor.AggregatedCriteria modify(app.interactor.SearchInteractor.AggregatedCriteria criteria);
    }

    /** The action filters of every type, as the action overview names them when none is chosen. */
    private static final String MY_TURN_ACTIONS = "acknowledge_my_turn,esign_my_turn,approval_my_turn,"
            + "file_request_my_turn,form_request_my_turn,todo_my_turn,transaction_my_turn,integration_my_turn";
    /**
     * The same eight action types as MY_TURN_ACTIONS, in the state where they wait on others.
     */
    private static final String PENDING_ACTIONS = "acknowledge_pending,esign_pending,approval_pending,"
            + "file_request_pending,form_request_pending,todo_pending,transaction_pending,integration_pending";
    /**
     * The completed states of the same eight types; approval comes before esign here, which only
     * changes the joined text.
     */
    private static final String COMPLETED_ACTIONS = "acknowledge_completed,approval_completed,esign_completed,"
            + "file_request_completed,form_request_completed,todo_completed,transaction_completed,integration_completed";

    /** The user's actions of every type that wait on others. */
    public static app.binder.files.PagedListCache createPendingActionsRepo() {
        // A null modifier means the default criteria for these filters are used, and the last
        // argument is passed through as the cache's tag.
        return createFilterRepo(PENDING_ACTIONS, null, "createPendingActionsRepo");
    }

    /** The user's actions of every type that wait on the user. */
    public static app.binder.files.PagedListCache createYourTurnActionsRepo() {
        return createFilterRepo(MY_TURN_ACTIONS, null, "createYourTurnActionsRepo");
    }

    /** The user's open actions of every type, waiting on the user or on others. */
    public static app.binder.files.PagedListCache createOpenActionsRepo() {
        // Joining with a comma gives one list of sixteen filter names, e.g.
        // "...integration_my_turn,acknowledge_pending,...", so both states are searched together.
        return createFilterRepo(MY_TURN_ACTIONS + "," + PENDING_ACTIONS, null, "createOpenActionsRepo");
    }

    /** The user's completed actions of every type. */
    public static app.binder.files.PagedListCache createCompletedActionsRepo() {
        // Uses the completed variant, which passes no event filter to the cache.
        return createCompletedFilterRepo(COMPLETED_ACTIONS, null, "createCompletedActionsRepo");
    }

    /**
     * The open actions that the filters (comma-separated names) select, with the criteria that the
     * modifier (null: none) sets; signatures seen completed, declined or deleted meanwhile are left
     * out of the pages.
     */
    public static app.binder.files.PagedListCache createFilterRepo(String filters, CriteriaModifier modifier, String tag) {
        // The criteria come from a supplier, so actionCriteria runs again each time the cache asks
        // for them, and the modifier is applied to freshly built criteria each time.
        return new app.binder.files.PagedListCache(new app.interactor.GlobalSearchInteractorImpl(),
                () -> actionCriteria(filters, modifier), new app.binder.files.ESignEventFilter(), tag);
    }

    /** As createFilterRepo, for completed actions, which no event takes out of the pages. */
    public static app.binder.files.PagedListCache createCompletedFilterRepo(String filters, CriteriaModifier modifier, String tag) {
        // Identical to createFilterRepo except that null takes the place of the ESignEventFilter.
        return new app.binder.files.PagedListCache(new app.interactor.GlobalSearchInteractorImpl(),
                () -> actionCriteria(filters, modifier), null, tag);
    }

    /**
     * Starts from the category criteria for the filter string; only when a modifier is given does
     * its return value replace them.
     */
    private static app.interactor.SearchInteractor.AggregatedCriteria actionCriteria(String filters, CriteriaModifier modifier) {
        app.interactor.SearchInteractor.AggregatedCriteria criteria =
                app.interactor.SearchInteractor.AggregatedCriteria.forCategory(filters);
        return modifier == null ? criteria : modifier.modify(criteria);
    }

    private static final String TAG = "UserBinder";

    /**
     * These two caches fill on first read whether or not caching is enabled, and clearCache does
     * not reset them.
     */
    private AtomicReference<String> boardIdCache = new AtomicReference<>();
    private AtomicReference<String> innerBoardIdCache = new AtomicReference<>();
    /**
     * Also cached whether caching is on or off; clearCache leaves it, and only setMeet can
     * overwrite it (null makes the next isMeet read is_meet again).
     */
    private AtomicReference<Boolean> meetFlag = new AtomicReference<>();
    /**
     * Null in these references means "not read yet"; clearCache sets each of them from here to
     * membersCache back to null, but not the board-type flags below.
     */
    private AtomicReference<Long> lastFeedTimestamp = new AtomicReference<>();
    private AtomicReference<String> meetTopic = new AtomicReference<>();
    private AtomicReference<Boolean> meetStarted = new AtomicReference<>();
    private AtomicReference<Boolean> meetEnded = new AtomicReference<>();
    /**
     * Set only through setCoverPath; when non-null, getCoverPath returns it instead of the
     * cover_path property.
     */
    private String coverPath;
    private AtomicReference<Long> meetStartTime = new AtomicReference<>();
    private AtomicReference<Long> meetEndTime = new AtomicReference<>();
    private AtomicReference<Long> scheduledStartTime = new AtomicReference<>();
    private AtomicReference<Long> scheduledEndTime = new AtomicReference<>();
    private AtomicReference<BoardCollaborator> boardCache = new AtomicReference<>();
    /**
     * getMeetSessionKey fills this even with caching off, and setMeetSessionKey can preset it.
     */
    private AtomicReference<String> meetSessionKey = new AtomicReference<>();
    private AtomicReference<Integer> totalMembers = new AtomicReference<>();
    private AtomicReference<List<BoardCollaborator>> membersCache = new AtomicReference<>();
    /**
     * Results of comparing board_type with a fixed number; each is computed once and never reset
     * by clearCache.
     */
    private AtomicReference<Boolean> boardTypeIs100 = new AtomicReference<>();
    private AtomicReference<Boolean> boardTypeIs200 = new AtomicReference<>();
    private AtomicReference<Boolean> boardTypeIs500 = new AtomicReference<>();
    private AtomicReference<Boolean> boardTypeIs700 = new AtomicReference<>();
    /**
     * Flags read lazily once: null until the first read, then mostly kept for the object's
     * lifetime, though isConversation and isRelation re-read in one direction.
     */
    private Boolean local;
    private Boolean subscription;
    private Boolean conversation;
    private Boolean sr;
    private Boolean relation;
    private Boolean transaction;
    private Boolean acd;
    private Integer socialType;
    /**
     * Tokens of the banner and cover fetches; a non-empty token stops a new fetch of that path
     * from starting.
     */
    private String bannerToken;
    private String coverToken;
    /**
     * Wrappers that are reused while their id stays the same; see getCategory and
     * getMeetRecordBinder.
     */
    private Category categoryBinder;
    private FileResource meetRecordBinder;
    /**
     * False by default, so the gated getters read the property on every call until
     * setCacheEnabled(true).
     */
    private boolean cacheEnabled = false;
    /**
     * Callers waiting on the current cover upload; ArraySet stores equal callbacks once, so a
     * callback added twice is notified once.
     */
    private final ArraySet<Callback> fanoutListeners = new ArraySet<>();
    // Forwards cover upload events to every registered listener.
    private final Callback fanoutListener = new Callback() {
        @Override
        public void onSuccess(String oldValue, String newValue) {
            // Copying the set first lets a listener add or remove listeners during dispatch
            // without breaking the loop; the other two events copy the same way.
            List<Callback> listeners = new ArrayList<>(fanoutListeners);
            for (Callback listener : listeners) {
                listener.onSuccess(oldValue, newValue);
            }
        }

        @Override
        public void onProgress(String key, long oldValue, long newValue) {
            List<Callback> listeners = new ArrayList<>(fanoutListeners);
            for (Callback listener : listeners) {
                listener.onProgress(key, oldValue, newValue);
            }
        }

        @Override
        public void onError(String key, int oldValue, String newValue) {
            List<Callback> listeners = new ArrayList<>(fanoutListeners);
            for (Callback listener : listeners) {
                listener.onError(key, oldValue, newValue);
            }
        }
    };
    /**
     * Settings object cached by getRecordingSettings for the current inner board id.
     */
    private GroupRecordingSettings recordingSettings;

    /**
     * Empty entry whose ids are set afterwards, e.g. by copyForRecurrence, setUserBoardId or
     * setOwnerId.
     */
    public UserBinder() {
    }

    public UserBinder(String binderId, String innerBoardId) {
        super(binderId, innerBoardId);
    }

    public String getPassword() {
        return getStringProperty("password");
    }

    /**
     * True only if some tag has the key API_participant_video_on and the value exactly "1"; the
     * loop stops at the first such tag, and an empty tag list gives false.
     */
    public boolean isParticipantVideoOn() {
        boolean value = false;

        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue keyValue : tags) {
                if (keyValue != null && "API_participant_video_on".equals(keyValue.getKey()) &&
                        keyValue.getValue().equals("1")) {
                    value = true;
                    break;
                }
            }
        }

        return value;
    }

    public FileResource getMeetRecordBinder() {
        // The record resource id comes from the configuration of the inner board. The FileResource
        // is reused while that id is unchanged, rebuilt when it changes, and dropped to null when
        // the value is empty.
        String innerBoardId = getInnerBoardId();
        String meetRecordId = ApiClient.getConfigValue(innerBoardId, "", "meet_record_resource");
        if (!TextUtils.isEmpty(meetRecordId)) {
            if (meetRecordBinder == null || !Objects.equals(meetRecordBinder.getId(), meetRecordId)) {
                meetRecordBinder = new FileResource();
                meetRecordBinder.setId(meetRecordId);
                meetRecordBinder.setObjectId(innerBoardId);
            }
        } else
            meetRecordBinder = null;

        return meetRecordBinder;
    }

    public boolean hasUserReminderInterval() {
        return getBooleanProperty("has_user_reminder_interval");
    }

    /**
     * Returns -1 whenever has_meet_reminder_interval is false, whatever meet_reminder_interval
     * holds.
     */
    public long getMeetReminderInterval() {
        if (hasMeetReminderInterval())
            return getLongProperty("meet_reminder_interval");
        else
            return -1;
    }

    public boolean isAcd() {
        // Read once; a later change to is_acd is not seen by this object.
        if (acd == null)
            acd = getBooleanProperty("is_acd");
        return acd;
    }

    public long getMeetStartTime() {
        // Gated cache: with caching on, the first call stores the property and later calls return
        // the stored value until clearCache; with caching off the property is read every time.
        if (cacheEnabled) {
            if (meetStartTime.get() == null)
                meetStartTime.set(super.getLongProperty("meet_start_time"));

            return meetStartTime.get();
        } else {
            return super.getLongProperty("meet_start_time");
        }
    }

    /**
     * Only the presence of the API_Is_ACD_Leave_Message key counts; its value is not checked.
     */
    public boolean isAcdLeaveMessage() {
        boolean value = false;

        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue keyValue : tags) {
                if (keyValue != null && "API_Is_ACD_Leave_Message".equals(keyValue.getKey())) {
                    value = true;
                    break;
                }
            }
        }

        return value;
    }

    public String getMeetTopic() {
        if (cacheEnabled) {
            if (meetTopic.get() == null)
                meetTopic.set(super.getStringProperty("meet_topic"));

            return meetTopic.get();
        } else {
            return super.getStringProperty("meet_topic");
        }
    }

    public boolean isConversation() {
        // Re-read while unknown or true, and kept once a read returns false. E.g. reads of true,
        // true, then false: the third call stores false, and no later call reads the property
        // again.
        if (conversation == null || conversation)
            conversation = getBooleanProperty("isconversation");
        return conversation;
    }

    public String getMeetUrl() {
        return super.getStringProperty("meet_url");
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    public int getTotalMembers()
    {
        if (cacheEnabled) {
            if (totalMembers.get() == null)
                totalMembers.set((int)super.getLongProperty("total_members"));

            return totalMembers.get();
        } else {
            // The cast keeps only the low 32 bits of the long.
            return (int)super.getLongProperty("total_members");
        }
    }

    /**
     * Only a recurring meet can be an exception; for any other binder is_exception_meet is not
     * consulted.
     */
    public boolean isExceptionMeet() {
        if (isRecurringMeet())
            return super.getBooleanProperty("is_exception_meet");
        else
            return false;
    }

    /** The binder's plain name (a meet's topic is not used). */
    public String getName() {
        return super.getStringProperty("name");
    }

    public String getDisplayName() {
        // For a meet, a non-empty topic (cached or not, as getMeetTopic decides) is shown. An
        // empty topic, or any binder that is not a meet, falls back to the plain name.
        if (isMeet()) {
            String displayName = getMeetTopic();
            if (!TextUtils.isEmpty(displayName)) return displayName;
        }

        return super.getStringProperty("name");
    }

    public boolean isExternal()
    {
        return getBooleanProperty("is_external");
    }

    public int getPushNotificationLevel() {
        return super.getIntProperty("push_notification_level");
    }

    public boolean isExternalMeet() {
        return super.getBooleanProperty("is_external_meet");
    }

    public int getTotalOpenTodos() {
        return (int)super.getLongProperty("total_open_todos");
    }

    public boolean isFavorite() {
        return super.getBooleanProperty("is_favorite");
    }

    public String getMeetOriginalBoardId() {
        return super.getStringProperty("meet_original_board_id");
    }

    public boolean isHostJoined() {
        return getBooleanProperty("is_host_joined");
    }

    /** True when the current user hosts this meet. */
    public boolean isMeetHost() {
        return getBooleanProperty("is_meet_host");
    }

    /** True for a meet started as a unified-communications call. */
    public boolean isUcMeet() {
        return getBooleanProperty("is_uc_meet");
    }

    /**
     * Get a new UserBinder contains original_recurrent_meet_userboard
     */
    public UserBinder copyForRecurrence() {
        // The copy shares only the object id. Its id is the original recurring meet's entry id,
        // and none of this object's caches, flags or cache setting carry over.
        UserBinder binder = new UserBinder();
        binder.setObjectId(getObjectId());
        binder.setId(super.getStringProperty("original_recurrent_meet_userboard"));
        return binder;
    }

    public boolean isInactive() {
        return getBooleanProperty("is_inactive");

    }

    public String getOriginalSessionKey() {
        return super.getStringProperty("original_session_key");
    }

    public boolean isInbox() {
        return super.getBooleanProperty("is_inbox");
    }

    /**
     * The collaborator of the recording settings. While caching is on, the cached value stays even
     * if the inner board id changes later, until clearCache.
     */
    public BoardCollaborator getBoard() {
        if (cacheEnabled) {
            if (boardCache.get() == null)
                boardCache.set(getRecordingSettings().getCollaborator());

            return boardCache.get();
        } else {
            return getRecordingSettings().getCollaborator();
        }
    }

    public boolean isJbhMeet() {
        return super.getBooleanProperty("is_jbh_meet");
    }

    public String getRrule() {
        return super.getStringProperty("rrule");
    }

    public boolean isLocal() {
        // Read once and kept for the object's lifetime.
        if (local == null)
            local = getBooleanProperty("is_local");
        return local;
    }

    public int getRsvpStatus() {
        return getIntProperty("rsvp_status");
    }

    /** A closed binder: one that is no longer active. */
    public boolean isClosed() {
        return isInactive();
    }

    /** A hidden binder: one that is archived out of the lists. */
    public boolean isHidden() {
        return isArchive();
    }

    public boolean isArchive() {
        return getBooleanProperty("is_archive");
    }

    public boolean isMeet() {
        // Cached whether or not caching is on.
        if (meetFlag.get() == null)
            meetFlag.set(super.getBooleanProperty("is_meet"));

        return meetFlag.get();
    }

    public boolean isMeetEnded() {
        if (cacheEnabled) {
            if (meetEnded.get() == null)
                meetEnded.set(super.getBooleanProperty("is_meet_ended"));

            return meetEnded.get();
        } else {
            return super.getBooleanProperty("is_meet_ended");
        }
    }

    /**
     * With dismissed true, reads the separate rsvp_status_ignore_dismiss property; otherwise
     * returns the normal RSVP status.
     */
    public int getRsvpStatusIgnoringDismiss(boolean dismissed) {
        if (dismissed)
            return getIntProperty("rsvp_status_ignore_dismiss");
        else
            return getRsvpStatus();
    }

    public boolean hasParticipants() {
        return getBooleanProperty("has_participants");
    }

    public long getReminderInterval() {
        // The user's own interval wins over the meet's. E.g. user 600 and meet 900 give 600, meet
        // alone gives 900, and neither gives -1.
        if (hasUserReminderInterval()) {
            return getUserReminderInterval();
        } else if (hasMeetReminderInterval()) {
            return getMeetReminderInterval();
        } else {
            return -1;
        }
    }

    public boolean isMeetStarted() {
        if (cacheEnabled) {
            if (meetStarted.get() == null)
                meetStarted.set(super.getBooleanProperty("is_meet_started"));

            return meetStarted.get();
        } else {
            return super.getBooleanProperty("is_meet_started");
        }
    }

    public long getReopenTime() {
        // Stays 0 when no API_REOPEN tag is found; otherwise the first such tag's int value is
        // widened to long.
        long reopenTime = 0;
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue keyValue : tags) {
                if (keyValue != null && "API_REOPEN".equals(keyValue.getKey())) {
                    reopenTime = keyValue.getIntValue();
                    break;
                }
            }
        }
        return reopenTime;
    }

    public boolean isOrgPublicBoard() {
        return super.getBooleanProperty("is_org_public_board");
    }

    public long getRevision() {
        return super.getLongProperty("revision");
    }

    public boolean isOwner() {
        return super.getBooleanProperty("is_owner");
    }

    public long getAcdSrStatus() {
        return getLongProperty("acd_sr_status");
    }

    public boolean isPasswordProtected() {
        return super.getBooleanProperty("is_password_protected");
    }

    public long getScheduledEndTime() {
        if (cacheEnabled) {
            if (scheduledEndTime.get() == null)
                scheduledEndTime.set(super.getLongProperty("scheduled_end_time"));

            return scheduledEndTime.get();
        } else {
            return super.getLongProperty("scheduled_end_time");
        }
    }

    public boolean isPrivate() {
        return super.getBooleanProperty("is_private");
    }

    /**
     * Resets the gated caches plus the session key. The meet flag, both board ids, the board-type
     * flags and the plain Boolean flags keep their values.
     */
    public void clearCache() {
        lastFeedTimestamp.set(null);
        meetTopic.set(null);
        meetStarted.set(null);
        meetEnded.set(null);
        meetStartTime.set(null);
        meetEndTime.set(null);
        scheduledStartTime.set(null);
        scheduledEndTime.set(null);
        boardCache.set(null);
        meetSessionKey.set(null);
        totalMembers.set(null);
        membersCache.set(null);
    }

    public long getScheduledStartTime() {
        if (cacheEnabled) {
            if (scheduledStartTime.get() == null)
                scheduledStartTime.set(super.getLongProperty("scheduled_start_time"));

            return scheduledStartTime.get();
        } else {
            return super.getLongProperty("scheduled_start_time");
        }
    }

    /**
     * Short-circuits, so the first kind that is true ends the check and later properties are not
     * read. Board types 100 and 200 count as special kinds here.
     */
    public boolean isPlainBoard() {
        return !isAcd() &&
                !isConversation() &&
                !isInbox() &&
                !isMeet() &&
                !isRelation() &&
                !isSr() &&
                !isSubscription() &&
                !isTransaction() &&
                !isBoardType100() &&
                !isBoardType200();
    }

    /**
     * Starts a fetch of banner_path with a fresh random token only when no token is set. The token
     * is cleared only when the fetch finishes without success, so after a success later calls
     * start nothing. A caller arriving while a token is set has its callback ignored.
     */
    public void uploadBanner(final Callback callback) {
        if (TextUtils.isEmpty(bannerToken)) {
            bannerToken = UUID.randomUUID().toString();
            super.fetchPath("banner_path", bannerToken, new ResponseCallback("banner_path", callback) {
                @Override
                public void onError(ApiResponse err, String msg) {
                    // The base handler, built around the caller's callback, runs before the token
                    // is cleared.
                    super.onError(err, msg);
                    if (err.isFinished() && !err.isSuccess())
                        bannerToken = null;
                }
            });
        }
    }

    public String getMeetSessionKey() {
        // Unlike the gated getters, this caches even with caching off; clearCache or
        // setMeetSessionKey replaces the stored value.
        if (meetSessionKey.get() == null)
            meetSessionKey.set(super.getStringProperty("meet_session_key"));

        return meetSessionKey.get();
    }

    public boolean isRecurringMeet() {
        return getBooleanProperty("is_recurring_meet");
    }

    /**
     * Every caller joins the fan-out set, even while an upload is already running, so all of them
     * hear the one fetch's progress and result. A new fetch starts only when no token is set.
     */
    public void uploadCover(final Callback callback) {
        fanoutListeners.add(callback);
        if (TextUtils.isEmpty(coverToken)) {
            coverToken = UUID.randomUUID().toString();
            super.fetchPath("cover_path", coverToken, new ResponseCallback("cover_path", fanoutListener) {
                @Override
                public void onError(ApiResponse err, String msg) {
                    super.onError(err, msg);
                    // Once the upload finishes, both the token and all waiting listeners are
                    // cleared, and the next call starts over.
                    if (err.isFinished()) {
                        coverToken = null;
                        fanoutListeners.clear();
                    }
                }
            });
        }
    }

    public int getSocialType() {
        // Read once; 0 means no social type, which isSharedChannel relies on.
        if (socialType == null)
            socialType = getIntProperty("social_type");
        return socialType;
    }

    public boolean isRelation() {
        // The mirror of isConversation: re-read while unknown or false, and kept once a read
        // returns true.
        if (relation == null || !relation)
            relation = getBooleanProperty("is_relation");
        return relation;
    }

    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    /** The sequence of the service request channel that the binder was routed to. */
    public long getChannelSequence() {
        return getRoutingChannel();
    }

    public long getRoutingChannel() {
        // Read as an int and widened to long.
        return getIntProperty("routing_channel");
    }

    public int getStatus() {
        return super.getIntProperty("status");
    }

    public boolean isSr() {
        if (sr == null)
            sr = getBooleanProperty("is_sr");
        return sr;
    }

    public int getAccessType() {
        return super.getIntProperty("access_type");
    }

    /**
     * Asks the server for the inner board's tags property and returns the list that the response
     * callback fills. Each call sends a new request, and nothing is cached between calls.
     */
    public List<KeyValue> getTags() {
        final List<KeyValue> tags = new ArrayList<>();

        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        final String innerBoardId = getInnerBoardId();
        req.setObjectId(innerBoardId);
        req.put("property", "tags");

        ApiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse err, String msg) {
                // Entries are added only for a successful response, one per listed item, each
                // carrying its id and the inner board id as object id. On failure the list stays
                // empty, and every tag check built on it gives false.
                if (err.isSuccess()) {
                    ResponseData data = err.getData();
                    if (data != null) {
                        List<ResponseData> infos = data.getList("tags");
                        if (infos != null) {
                            for (ResponseData info : infos) {
                                KeyValue key = new KeyValue();
                                key.setId(info.getString("id"));
                                key.setObjectId(innerBoardId);
                                tags.add(key);
                            }
                        }
                    }
                }
            }
        });

        return tags;
    }

    /**
     * Compared with 500 once and stored; a later change of board_type is not seen.
     */
    public boolean isBoardType500() {
        if (boardTypeIs500.get() == null)
            boardTypeIs500.set((super.getIntProperty("board_type") == 500));
        return boardTypeIs500.get();
    }

    public long getEnabledTime() {
        return super.getLongProperty("enabled_time");
    }

    public String getCoverPath() {
        // A cover path set through setCoverPath takes precedence; otherwise the property is read
        // on every call.
        return coverPath != null ? coverPath : super.getStringProperty("cover_path");
    }

    /** A cover path restored from a parcel; it wins over the binder's own property. */
    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public boolean isSubscription() {
        if (subscription == null)
            subscription = getBooleanProperty("is_subscription");
        return subscription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getItemId() {
        return super.getStringProperty("item_id");
    }

    public String getMeetTimezone() {
        return super.getStringProperty("meet_timezone");
    }

    public boolean isSocialSuspended() {
        boolean value = false;

        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue keyValue : tags) {
                // Only the first API_BELRAZO_SOCIAL_SUSPENDED tag counts: the value "1" gives
                // true, any other value gives false, and the loop stops there.
                if (keyValue != null && "API_BELRAZO_SOCIAL_SUSPENDED".equals(keyValue.getKey())) {
                    value = keyValue.getValue().equals("1");
                    break;
                }
            }
        }

        return value;
    }

    public long getFeedSequence() {
        return super.getLongProperty("feed_sequence");
    }

    public long getBoardTotalSignatures() {
        return super.getLongProperty("board_total_signatures");
    }

    public boolean isTransaction() {
        if (transaction == null)
            transaction = getBooleanProperty("is_transaction");
        return transaction;
    }

    public String getItemType() {
        return super.getStringProperty("item_type");
    }

    public String getMeetAgenda() {
        return super.getStringProperty("meet_agenda");
    }

    public int getTotalTodos() {
        return (int)super.getLongProperty("total_todos");
    }

    /**
     * Unlike hasMxCallFlag, the value must be the text "true"; a tag whose value is "1" gives
     * false.
     */
    public boolean isMxCallFlagEnabled() {
        boolean value = false;

        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue keyValue : tags) {
                if (keyValue != null && "API_MXCallFlag".equals(keyValue.getKey()) &&
                        Boolean.TRUE.toString().equals(keyValue.getValue())) {
                    value = true;
                    break;
                }
            }
        }

        return value;
    }

    public int getFeedUnreadCount() {
        // An inactive binder always reports 0 unread, whatever feed_unread_count holds, which also
        // makes isRead true for it.
        return isInactive() ? 0 : (int)super.getLongProperty("feed_unread_count");
    }

    /** A meet that has started and not ended. */
    public boolean isLiveMeet() {
        // With caching on, the stored started and ended flags are used, so the answer reflects the
        // values read before the last clearCache.
        return isMeet() && isMeetStarted() && !isMeetEnded();
    }

    /** A channel shared with a social app (its social type is set). */
    public boolean isSharedChannel() {
        return getSocialType() != 0;
    }

    /** No feed is left unread. */
    public boolean isRead() {
        return getFeedUnreadCount() == 0;
    }

    public boolean isWaitingRoomEnabled() {
        return getBooleanProperty("enable_waiting_room");
    }

    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    public boolean isBoardType100() {
        if (boardTypeIs100.get() == null)
            boardTypeIs100.set((super.getIntProperty("board_type") == 100));
        return boardTypeIs100.get();
    }

    public int getBoardLevel() {
        int level = 0;
        Board board = getRecordingSettings();
        if (board != null)
            level = board.getAssignToMeTodoCount();
        return level;
    }

    public long getUserReminderInterval() {
        // Returns -1 whenever has_user_reminder_interval is false.
        if (hasUserReminderInterval())
            return getLongProperty("user_reminder_interval");
        else
            return -1;
    }

    public boolean isDelegated() {
        return super.getBooleanProperty("is_delegated");
    }

    public int getChatType() {
        return super.getIntProperty("chat_type");
    }

    public boolean isBoardType200() {
        if (boardTypeIs200.get() == null)
            boardTypeIs200.set((super.getIntProperty("board_type") == 200));
        return boardTypeIs200.get();
    }

    /** The binder of the user's entry is its board (as getBoardId), not the user that holds the entry. */
    @Override
    public String getBinderId() {
        return getBoardId();
    }

    public String getBoardId() {
        // setBoardId can preset or override this value; setting null lets the next call read
        // board_id again.
        if (boardIdCache.get() == null)
            boardIdCache.set(super.getStringProperty("board_id"));
        return boardIdCache.get();
    }

    public String getVendorJoinMeetUrl() {
        return getStringProperty("vendor_join_meet_url");
    }

    public boolean isBoardType700() {
        if (boardTypeIs700.get() == null)
            boardTypeIs700.set((super.getIntProperty("board_type") == 700));
        return boardTypeIs700.get();
    }

    public Category getCategory() {
        // Keeps one Category per id: reused while the category property is unchanged, rebuilt with
        // the owner's object id when it changes, and null when it is empty.
        String categoryId = super.getStringProperty("category");
        if (!TextUtils.isEmpty(categoryId)) {
            if (categoryBinder == null || !Objects.equals(categoryBinder.getId(), categoryId)) {
                categoryBinder = new Category();
                categoryBinder.setId(categoryId);
                categoryBinder.setObjectId(objectId);
            }
        } else
            categoryBinder = null;

        return categoryBinder;
    }

    public String getVendorMeetId() {
        return getStringProperty("vendor_meet_id");
    }

    public String getClientsAndTeams() {
        return getStringProperty("clients_and_teams");
    }

    public int getVendorServiceType() {
        return getIntProperty("vendor_service_type");
    }

    public void markAsRead(final ResultCallback<Void> callback) {
        // Passes false, so the server is not asked to keep the unread feed timestamp.
        markAsReadWithTimestamp(false, callback);
    }

    public long getDismissedTime() {
        return getLongProperty("dismissed_time");
    }

    public String getVendorStartMeetUrl() {
        return getStringProperty("vendor_start_meet_url");
    }

    /**
     * Mark the BOARD as read.
     *
     * @param keepUnreadFeedTimestampValue if it's true means should keep the new feed unread timestamp.
     * @param callback                     result callback.
     */
    public void markAsReadWithTimestamp(boolean keepUnreadFeedTimestampValue, final ResultCallback<Void> callback) {
        // Org public boards are marked read through their OrgBoardEntity view with the same
        // arguments, and no request is sent from here.
        if (isOrgPublicBoard()) {
           OrgBoardEntity.fromBoard(this).markAsReadWithTimestamp(keepUnreadFeedTimestampValue, callback);
        } else {
            Request request = new Request("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(objectId);
            // The entry's own id names the user board to clear, while the object id set above
            // names the owner.
            request.put("userboard_id", this.binder);
            request.put("keep_unread_feed_timestamp", keepUnreadFeedTimestampValue);
            Log.d(TAG, "markAsRead(), req={}", request);
            ApiClient.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onError(ApiResponse err, String msg) {
                    // Any status other than SUCCESS goes to onError2 with the response's code and
                    // message. A null callback is allowed and simply gets nothing.
                    if (err.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (null != callback) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (null != callback) {
                            callback.onError2(err.getErrorCode(), err.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLongProperty("first_unread_feed_timestamp");
    }

    public long getUserBoardWaitingSignatures() {
        return super.getLongProperty("user_board_waiting_signatures");
    }

    /** Whether the binder's transactions can be read with it: they are read from its inner board. */
    public boolean isTransactionsLoaded() {
        return !TextUtils.isEmpty(getInnerBoardId());
    }

    /**
     * Get all transactions it contains.
     */
    public List<ActionStep> retrieveTransactions() {
        final String TAG = UserBinder.class.getSimpleName();

        // ArraySet stores equal steps once and orders entries by hash, so the returned order need
        // not match the response.
        final ArraySet<ActionStep> transactions = new ArraySet<>();
        String innerBoardId = getInnerBoardId();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(innerBoardId);
        req.put("property", "transactions");
        Log.d(TAG, "retrieveTransactions, req={}", req);
        ApiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            private Collection<ActionStep> parseTransactions(ResponseData r) {
                Collection<ActionStep>  transactions = new ArrayList<>();
                if (r != null) {
                    List<ResponseData> trans = r.getList("transactions");
                    if (trans != null) {
                        for (ResponseData t : trans) {
                            String tId = t.getString("id");
                            // Each step is bound to this binder and to the transaction id from the
                            // response.
                            transactions.add(ActionStep.create(UserBinder.this, tId));
                        }
                    }
                }
                return transactions;
            }

            @Override
            public void onError(ApiResponse err, String msg) {
                if (err.isSuccess()) {
                    ResponseData r = err.getData();
                    Collection<ActionStep>  transCols = parseTransactions(r);
                    transactions.addAll(transCols);

                    Log.d(TAG, "retrieveTransactions, transactions={}", transactions.toArray());
                } else {
                    int code = err.getErrorCode();
                    msg = err.getErrorMessage();
                    Log.w(TAG, "retrieveTransactions failed, code={}, msg={}", code, msg);
                }
            }
        });

        // Returns a new ArrayList built from the set.
        return new ArrayList<>(transactions);
    }

    public long getInactiveTime() {
        return getLongProperty("inactive_time");
    }

    public Workflow getWorkflow() {
        // Builds a new Workflow on each call from the inner board id and the stored id; returns
        // null when no id is stored.
        String wfId = super.getStringProperty("workflow");
        if (!TextUtils.isEmpty(wfId))
            return new Workflow(getInnerBoardId(), wfId);
        else
            return null;
    }

    /** True when a workflow id is stored for this binder. */
    public boolean hasWorkflow() {
        return !TextUtils.isEmpty(super.getStringProperty("workflow"));
    }

    public void setBoardId(String boardId) {
        // Overrides the cached board id; clearCache does not undo it.
        boardIdCache.set(boardId);
    }

    /** The binder (board) of this entry; the same object as getRecordingSettings. */
    public GroupRecordingSettings getBoardBinder() {
        return getRecordingSettings();
    }

    /**
     * Reuses the cached settings while their object id equals the inner board id, and otherwise
     * builds settings for that id. With no inner board id, a new settings object without an object
     * id is returned on every call.
     */
    public GroupRecordingSettings getRecordingSettings() {
        String innerBoardId = getInnerBoardId();
        if (!TextUtils.isEmpty(innerBoardId)) {
           if (recordingSettings == null || !innerBoardId.equals(recordingSettings.getObjectId())) {
               recordingSettings = new GroupRecordingSettings();
               recordingSettings.setObjectId(innerBoardId);
           }
        } else
            recordingSettings = new GroupRecordingSettings();

        return recordingSettings;
    }

    public String getWorkflowTemplateName() {
        return getStringProperty("workflow_template_name");
    }

    public void setMeetSessionKey(String meetSessionKey) {
        // Presets the cache that getMeetSessionKey reads, whether or not caching is on.
        this.meetSessionKey.set(meetSessionKey);
    }

    public String getInnerBoardId() {
        // Cached on first read whether or not caching is on; the transaction, tag, workflow and
        // settings lookups all depend on it.
        if (innerBoardIdCache.get() == null)
            innerBoardIdCache.set(super.getStringProperty("inner_board_id"));

        return innerBoardIdCache.get();
    }

    /** The meet's private setting (isPrivate), which its editor loads and saves as the Lock switch's value. */
    public boolean isVideoEnabled() {
        return isPrivate();
    }

    public boolean hasAllVideoOn() {
        // True only if some tag has the key API_all_video_on and the value exactly "1".
        boolean value = false;

        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue keyValue : tags) {
                if (keyValue != null && "API_all_video_on".equals(keyValue.getKey()) &&
                        keyValue.getValue().equals("1")) {
                    value = true;
                    break;
                }
            }
        }

        return value;
    }

    public void setMeet(Boolean meet) {
        // Null clears the flag so that the next isMeet reads is_meet again.
        meetFlag.set(meet);
    }

    public long getAccessedTime() {
        return super.getLongProperty("accessed_time");
    }

    public boolean hasBanner() {
        return super.getBooleanProperty("has_banner");
    }

    public void setLastFeedTimestamp(Long value) {
        // Presets the cache, which getLastFeedTimestamp returns only while caching is on;
        // clearCache and setCacheEnabled drop it.
        lastFeedTimestamp.set(value);
    }

    @Override
    public String toString() {
        // Calling getBoardId here fills its cache as a side effect.
        return "UserBinder{" +
                "mItemId='" + binder + '\'' +
                ", mBinderId='" + getBoardId() + '\'' +
                '}';
    }

    public long getLastFeedTimestamp() {
        if (cacheEnabled) {
            if (lastFeedTimestamp.get() == null)
                lastFeedTimestamp.set(super.getLongProperty("last_feed_timestamp"));

            return lastFeedTimestamp.get();
        } else {
            return super.getLongProperty("last_feed_timestamp");
        }
    }

    /**
     * Only the presence of the API_MXCallFlag key counts, whatever its value.
     */
    public boolean hasMxCallFlag() {
        boolean value = false;

        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue keyValue : tags) {
                if (keyValue != null && "API_MXCallFlag".equals(keyValue.getKey())) {
                    value = true;
                    break;
                }
            }
        }

        return value;
    }

    public void setCacheEnabled(boolean enabled) {
        // Clears the caches on every switch, so turning caching on starts from fresh property
        // reads rather than values stored earlier.
        cacheEnabled = enabled;

        clearCache();
    }

    public long getLastModifiedTime() {
        return getLongProperty("last_modified_time");
    }

    public boolean hasCover() {
        return super.getBooleanProperty("has_cover");
    }

    public String getMeetStatistics() {
        return getStringProperty("meet_statistics");
    }

    /**
     * True only if some tag has the key API_mute_participants_upon_entry and the value exactly
     * "1".
     */
    public boolean isMuteParticipantsOnEntry() {
        boolean value = false;

        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue keyValue : tags) {
                if (keyValue != null && "API_mute_participants_upon_entry".equals(keyValue.getKey()) &&
                        keyValue.getValue().equals("1")) {
                    value = true;
                    break;
                }
            }
        }

        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (object id, then item id) must match the read order in
        // UserBinder(Parcel); nothing else is written.
        dest.writeString(this.objectId);
        dest.writeString(this.binder);
    }

    public long getMeetEndTime() {
        if (cacheEnabled) {
            if (meetEndTime.get() == null)
                meetEndTime.set(super.getLongProperty("meet_end_time"));

            return meetEndTime.get();
        } else {
            return super.getLongProperty("meet_end_time");
        }
    }

    /**
     * True only if some tag has the key API_host_video_on and the value exactly "1".
     */
    public boolean isHostVideoOn() {
        boolean value = false;

        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue keyValue : tags) {
                if (keyValue != null && "API_host_video_on".equals(keyValue.getKey()) &&
                        keyValue.getValue().equals("1")) {
                    value = true;
                    break;
                }
            }
        }

        return value;
    }

    public String getExdate() {
        return super.getStringProperty("exdate");
    }

    public boolean hasMeetReminderInterval() {
        return getBooleanProperty("has_meet_reminder_interval");
    }

    public List<BoardCollaborator> getMembers() {
        // With caching on, the first list read is kept until clearCache, even if the members
        // change.
        if (cacheEnabled) {
            if (membersCache.get() == null)
                membersCache.set(getRecordingSettings().getUsers());

            return membersCache.get();
        } else {
            return getRecordingSettings().getUsers();
        }
    }

    public boolean hasPushNotificationLevel() {
        return super.getBooleanProperty("has_push_notification_level");
    }

    protected UserBinder(Parcel in) {
        // Reads in the same order that writeToParcel wrote; the rebuilt entry starts with empty
        // caches and caching off.
        this.setObjectId(in.readString());
        this.setId(in.readString());
    }

    /**
     * Android looks up this static field to rebuild entries from a Parcel.
     */
    public static final Creator<UserBinder> CREATOR = new Creator<UserBinder>() {
        @Override
        public UserBinder createFromParcel(Parcel source) {
            return new UserBinder(source);
        }

        @Override
        public UserBinder[] newArray(int size) {
            return new UserBinder[size];
        }
    };

    private boolean calendarItem;

    /** Marks the binder as a row of the calendar. */
    public void setCalendarItem(boolean calendarItem) {
        this.calendarItem = calendarItem;
    }

    private boolean created;

    /** Marks the binder as one just created. */
    public void setCreated(boolean created) {
        this.created = created;
    }

    /** The owner administers the binder. */
    public boolean isAdmin() {
        return isOwner();
    }

    /** Whether the binder hides its external members' profiles from the other members. */
    public boolean isExternalProfileHidden() {
        return super.getBooleanProperty("is_external_profile_hidden");
    }

    /** Whether a mention of the signed-in user in this binder uses their display name. */
    public boolean usesDisplayNameForSelf() {
        return super.getBooleanProperty("use_display_name_for_self");
    }

    /** In a one-to-one conversation, the member who is not the signed-in user; null when none. */
    public BoardCollaborator getPeerMember() {
        // Returns the first non-null member not marked as the current user; with caching on, this
        // scans the cached member list.
        for (BoardCollaborator member : getMembers()) {
            if (member != null && !member.isMyself2()) {
                return member;
            }
        }
        return null;
    }

    /** The same as getMeetTopic. */
    public String getTopic() {
        return getMeetTopic();
    }

    public int getTotalItemCount() {
        return super.getIntProperty("total_items");
    }

    /** Names the user's binder item (its id). */
    public void setUserBoardId(String userBoardId) {
        setId(userBoardId);
    }

    /** Names the user whose binder item this is (its object id). */
    public void setOwnerId(String userId) {
        setObjectId(userId);
    }

    // The names that the dashboard calls.

    /** A favourite binder is pinned on the dashboard. */
    public boolean isPinned() {
        return isFavorite();
    }

    public boolean isRelationBinder() {
        return isRelation();
    }

    /** A group workspace: a conversation that is not a relation's. */
    public boolean isProject() {
        return isConversation() && !isRelation();
    }

    public int getUnreadCount() {
        return getFeedUnreadCount();
    }

    /** The meet's id: its session key. */
    public String getMeetId() {
        return getMeetSessionKey();
    }
}
