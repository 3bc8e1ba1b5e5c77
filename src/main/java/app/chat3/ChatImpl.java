/*
 * Adapts a model UserBinder to the chat contract by reading its id, topic, counts, flags and
 * related contacts once in the constructor and keeping them in fields. Equality and hash follow
 * the binder alone. Parcelling carries only the id and the cover path, so a chat read back from a
 * parcel is built on a fresh UserBinder holding just those two values, and every other field comes
 * from that near-empty binder.
 */
package app.chat3;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.EntityConverters;
import app.core.UserModel;
import app.media2.BinderUtil;
import app.media2.StatusMessages;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;

import java.util.List;
import java.util.Objects;

import app.entity.CategoryContract;
import app.entity.ChatContract;
import app.entity.ChatMemberContract;

import app.user.ChatFileContract;

public class ChatImpl implements ChatContract {

    private static final String TAG = ChatContract.class.getSimpleName();

    public static final Parcelable.Creator<ChatContract> CREATOR = new Parcelable.Creator<ChatContract>() {
        @Override
        public ChatContract createFromParcel(Parcel source) {
            // Reads in the order that writeToParcel writes, id first and then cover path; changing
            // one side without the other swaps the two values.
            String id = source.readString();
            String coverPath = source.readString();
            UserBinder binder = new UserBinder();
            binder.setBoardId(id);
            binder.setCoverPath(coverPath);
            return new ChatImpl(binder);
        }

        @Override
        public ChatContract[] newArray(int size) {
            return new ChatContract[size];
        }
    };

    private final UserBinder binder;
    private final String id;
    private final boolean isIndividualChat;
    private final String topic;
    private final boolean isOwner;
    private final long lastFeedTimestamp;
    private final int unreadFeedCount;
    private final String lastFeedContent;
    private final ChatFileContract lastFeedMember;
    private final CategoryContract category;
    private final int openTodosCount;
    private final int assignToMeTodosCount;
    private long lastUpdate;
    private final ChatMemberContract chatMember;

    private final int totalTodosCount;
    private final boolean isFavorite;
    private final boolean hasPushNotification;
    private final boolean isExternal;
    private final boolean isActive;
    private final ChatFileContract lastFeedMemberRef;
    private final long createdTime;
    private final long totalSignatures;
    private final long waitingSignatures;

    public ChatImpl(UserBinder binder) {
        // lastUpdate starts as the binder's revision and is the only field that is not final.
        this.lastUpdate = binder.getRevision();
        this.binder = binder;
        this.id = binder.getBoardId();
        this.isIndividualChat = binder.isConversation();
        this.topic = BinderUtil.getMeetTitle(binder);
        this.isOwner = binder.isOwner();
        // Falls back to the creation time when the feed timestamp is 0 or negative, e.g. last feed
        // 0 and created 1000 gives 1000; any positive timestamp is kept.
        this.lastFeedTimestamp = binder.getLastFeedTimestamp() > 0 ? binder.getLastFeedTimestamp() : binder.getCreatedTime();
        this.unreadFeedCount = binder.getFeedUnreadCount();
        this.lastFeedContent = StatusMessages.getMessageFor(binder);
        this.lastFeedMember = EntityConverters.toContact(binder);
        this.category = EntityConverters.toConversation(binder);
        this.totalTodosCount = binder.getTotalTodos();
        this.openTodosCount = binder.getTotalOpenTodos();
        this.assignToMeTodosCount = binder.getBoardLevel();
        this.isFavorite = binder.isFavorite();
        // Any level other than 0 counts as notifications on, while only status 0 counts as active.
        this.hasPushNotification = binder.getPushNotificationLevel() != 0;
        this.isExternal = binder.isExternal();
        this.isActive = binder.getStatus() == 0;

        this.lastFeedMemberRef = new UserModel(binder.getBoard());
        this.createdTime = binder.getCreatedTime();
        this.totalSignatures = binder.getBoardTotalSignatures();
        this.waitingSignatures = binder.getUserBoardWaitingSignatures();
        // Must come after binder is assigned, because buildChatMember reads that field.
        chatMember = buildChatMember();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    public UserBinder getBinder(){
        return binder;
    }

    /**
     * Only the binders are compared; none of the copied fields, lastUpdate included, take part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatImpl chat = (ChatImpl) o;
        return binder.equals(chat.binder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(binder);
    }

    // In a two-member conversation, the member who is not the current user
    private ChatMemberContract buildChatMember() {
        ChatMemberContract chatMember = null;
        // Returns null when the chat is not a conversation, has any member count other than 2, has
        // an empty user list, or lists only the current user; e.g. a 3-member conversation gives
        // null. The first collaborator that is not the current user wins.
        if (binder.isConversation()) {
            int totalMembers = binder.getTotalMembers();
            if (totalMembers == 2) {
                List<BoardCollaborator> boardCollaborators = binder.getRecordingSettings().getUsers();
                if (!boardCollaborators.isEmpty()) {
                    for (BoardCollaborator collaborator : boardCollaborators) {
                        if (!collaborator.isMyself2()) {
                            chatMember = new ChatMemberImpl(collaborator);
                            break;
                        }
                    }
                }
            }
        }

        return chatMember;
    }

    @Override
    public String toString() {
        return "Chat{" +
                "mId='" + id + '\'' +
                ", mIsIndividualChat=" + isIndividualChat +
                ", mTopic='" + topic + '\'' +
                ", mIsOwner=" + isOwner +
                ", mLastFeedTimeStamp=" + lastFeedTimestamp +
                ", mUnreadFeedCount=" + unreadFeedCount +
                ", mLastFeedContent='" + lastFeedContent + '\'' +
                ", mLastFeedMember=" + lastFeedMember +
                ", mCategory=" + category +
                ", mOpenTodosCount=" + openTodosCount +
                ", mAssignToMeTodosCount=" + assignToMeTodosCount +
                '}';
    }

    // region Parcelable implements

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two values go into the parcel, and their order must match createFromParcel.
        dest.writeString(id);
        dest.writeString(binder.getCoverPath());
    }

    // endregion

}
