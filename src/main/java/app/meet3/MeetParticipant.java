/*
 * Adapts a UserBinder to the FeedContract view of a meet. The constructor copies the scalar values
 * out of the binder once, while isActiveMeet and hasMuteOnEntry read the held binder live each
 * time. Settings come from the meet's statistics JSON, which Gson parses only for an ended meet.
 * Identity and parcelling go by the binder: equals and hashCode compare it, and a parcel carries
 * only its id and display name.
 */
package app.meet3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;

import app.model2.FileResource;
import app.model2.KeyValue;
import app.model2.UserBinder;

import app.core.UserModel;

import app.user.ChatFileContract;

import feed.FeedContract;
import meeting.MeetConfig;

public class MeetParticipant implements FeedContract {
    private long versionId;
    private final String sessionId;
    private final String name;
    private final ChatFileContract audioState;
    private final boolean audioEnabled;
    // 开始时间
    private final long startTime;
    //结束时间
    private final long endTime;

    private final long createTime;
    private final long updateTime;

    private final String hostName;

    private final boolean isRecordable;
    // 是否锁定
    private final boolean isLocked;
    // 会议主题
    private final String topic;

    private final String meetNumber;

    private final String hostId;

    private final boolean isScreenShareAllowed;

    private final boolean isVideoAllowed;

    private final int type;

    private final boolean muteOnEntry;

    private final MeetConfig config;

    public static final Parcelable.Creator<MeetParticipant> CREATOR = new Parcelable.Creator<MeetParticipant>() {
        @Override
        public MeetParticipant createFromParcel(Parcel source) {
            // Must read in the order writeToParcel writes: id, then name. Only the id is needed:
            // every other field, the name included, is read back from the store by the id.
            String sessionId = source.readString();
            String name = source.readString();
            // Only the id goes into the new binder, and the constructor then reads every other
            // value from that binder.
            UserBinder binder = new UserBinder();
            binder.setId(sessionId);
            return new MeetParticipant(binder);
        }

        @Override
        public MeetParticipant[] newArray(int size) {
            return new MeetParticipant[size];
        }
    };

    /**
     * Starts at 10, and setMaxParticipants can change it after construction.
     */
    private int maxParticipants = 10;
    private final UserBinder meetSession;

    public MeetParticipant(UserBinder meetSession) {
        this.versionId = meetSession.getRevision();
        this.sessionId = meetSession.getMeetSessionKey();
        this.name = meetSession.getDisplayName();
        this.audioState = new UserModel(meetSession.getBoard());
        this.audioEnabled = meetSession.isMeetStarted();
        this.startTime = meetSession.getMeetStartTime();
        this.endTime = meetSession.getMeetEndTime();
        this.createTime = meetSession.getScheduledStartTime();
        this.updateTime = meetSession.getScheduledEndTime();
        FileResource resourceBinder = meetSession.getMeetRecordBinder();
        // A meet with no record binder leaves both hostName and hostId null.
        String orgId = resourceBinder != null ? resourceBinder.getUrl() : null;
        String orgName = resourceBinder != null ? resourceBinder.getDisplayName() : null;
        this.hostName = orgId;
        this.isRecordable = meetSession.isRecurringMeet();
        this.isLocked = meetSession.getRsvpStatusIgnoringDismiss(true) == 10;
        this.topic = meetSession.getMeetTopic();
        this.meetNumber = meetSession.getMeetUrl();
        this.hostId = orgName;
        this.isScreenShareAllowed = meetSession.isPasswordProtected();
        this.isVideoAllowed = meetSession.isPrivate();
        this.type = meetSession.getVendorServiceType();
        // Example: a meet still running, or an ended one with empty statistics, gets a null
        // config. getSettings then hands out defaults, and muteOnEntry is false.
        if(meetSession.isMeetEnded()) {
            String config = meetSession.getMeetStatistics();
            if(!TextUtils.isEmpty(config)) {
                this.config = new Gson().fromJson(config, MeetConfig.class);
            }else {
                this.config = null;
            }
        }else {
            this.config = null;
        }
        // This call must come after config is assigned, because it reads config; placed earlier,
        // it would see null.
        this.muteOnEntry = resolveMuteOnEntry();
        this.meetSession = meetSession;
    }

    /** The meet's settings as its JSON text holds them; a meet without them has the defaults. */
    public MeetConfig getSettings() {
        return config != null ? config : new MeetConfig();
    }

    public MeetConfig getConfig() {
        return getSettings();
    }

    private boolean resolveMuteOnEntry() {
        return config != null && config.isMuteOnEntry();
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    public int getMaxParticipants() {
        return this.maxParticipants;
    }

    public int getType() {
        return this.type;
    }

    public UserBinder getMeetSession() {
        return this.meetSession;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass() || !(o instanceof MeetParticipant)) {
            return false;
        }

        MeetParticipant that = (MeetParticipant) o;
        // Two participants are equal when they wrap equal binders, with no other field compared.
        // This keeps equals consistent with hashCode.
        return this.meetSession.equals(that.meetSession);
    }

    public boolean hasMuteOnEntry() {
        // Reads the binder's tags live rather than the parsed config, so the result can differ
        // from the muteOnEntry field. It is true only for a tag with exactly this key and the
        // value "1"; a null list gives false, and null entries are skipped.
        List<KeyValue> liveTags = meetSession.getTags();
        if (liveTags != null) {
            for (KeyValue tag : liveTags) {
                if (tag == null) {
                    continue;
                }
                if ("API_mute_participants_upon_entry".equals(tag.getKey())
                        && tag.getValue().equals("1")) {
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.meetSession);
    }

    @Override
    public String getName() {
        return this.name;
    }

    public boolean isActiveMeet() {
        // Reads the flag live from the held binder; it is the same flag MeetJoiner checks to
        // choose the audio-call path.
        return getMeetSession().isMxCallFlagEnabled();
    }

    public void setMaxParticipants(int maxParticipants) {
        this.maxParticipants = maxParticipants;
    }

    @Override
    public ChatFileContract getPeer() {
        return audioState;
    }

    @Override
    public boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id and then the display name, the order CREATOR reads them in. This id is the
        // binder's id, not the meet session key held in sessionId.
        dest.writeString(this.meetSession.getId());
        dest.writeString(this.meetSession.getDisplayName());
    }
}
