/*
 * Wraps a chat contract as a Parcelable value whose identity is its id: equals and hashCode look
 * only at the id. Both constructors copy the id and topic from the contract and derive the type
 * and active flag from its binder. A parceled copy rebuilds all of them from the one thing
 * written, the chat itself. Both constructors cast the contract to ChatImpl, so any other
 * ChatContract throws ClassCastException.
 */
package app.livechat;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.util.Log;

import app.media2.BinderUtil;

import java.util.Objects;

import app.model2.UserBinder;

import app.chat3.ChatImpl;

import app.entity.ChatContract;

import api.ChatType;

public class MEPChat implements Parcelable {
    private final ChatContract chat;
    private final String id;
    private String name;
    private ChatType type;
    private boolean active;

    public MEPChat(ChatContract chat) {
        this.chat = chat;
        this.id = chat.getId();
        this.name = chat.getTopic();
        this.assignType(chat);
        this.updateActive(chat);
    }

    /**
     * The active flag is false exactly when BinderUtil reports the binder as an unavailable meet.
     */
    private void updateActive(ChatContract chat) {
        UserBinder binder = ((ChatImpl)chat).getBinder();
        this.active = !BinderUtil.isUnavailableMeet(binder);
    }

    /**
     * Type stays null when there is no binder or no branch matches. For a binder that is not a
     * channel meet, the first true check wins, in order: relation, conversation, board type, plain
     * board. For a channel meet, only status 10 or 30 picks a type; any other status leaves it
     * null.
     */
    private void assignType(ChatContract chat) {
        UserBinder binder = ((ChatImpl)chat).getBinder();
        if (binder == null) {
            Log.w("MEPChat", "assignType: invalid chat object!");
        } else {
            if (!BinderUtil.isChannelMeet(binder)) {
                if (binder.isRelation()) {
                    this.type = ChatType.RelationChat;
                } else if (binder.isConversation()) {
                    this.type = ChatType.PrivateChat;
                } else if (binder.isBoardType100()) {
                    this.type = ChatType.FlowChat;
                } else if (binder.isPlainBoard()) {
                    this.type = ChatType.GroupChat;
                }
            } else if (binder.getStatus() == 10) {
                this.type = ChatType.WeChat;
            } else if (binder.getStatus() == 30) {
                this.type = ChatType.WhatsApp;
            }
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            MEPChat mepChat = (MEPChat)o;
            // Only ids are compared, so two wrappers of the same chat with different names or
            // types are equal.
            return Objects.equals(this.id, mepChat.id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.id});
    }

    @Override
    public String toString() {
        return "MEPChat{mId='" + this.id + '\'' + ", mType=" + this.type + ", mIsActive=" + this.active + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the chat is written; id, name, type and active are recomputed when the parcel is
        // read.
        dest.writeParcelable(this.chat, flags);
    }

    MEPChat(Parcel in) {
        // ChatImpl's class loader is used to find the parceled chat's class when reading it back.
        this.chat = (ChatContract)in.readParcelable(ChatImpl.class.getClassLoader());
        this.id = this.chat.getId();
        this.name = this.chat.getTopic();
        this.assignType(chat);
        this.updateActive(chat);
    }

    public static final Creator<MEPChat> CREATOR = new Creator<MEPChat>() {
        @Override
        public MEPChat createFromParcel(Parcel in) {
            return new MEPChat(in);
        }

        @Override
        public MEPChat[] newArray(int size) {
            return new MEPChat[size];
        }
    };

}
