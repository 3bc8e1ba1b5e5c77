/*
 * Mutable LiveChat value that LiveChatManager creates and then updates in place through the two
 * setters, so the host may see the same object in later change lists. Status starts as
 * MEPLiveChatClosed and the name is null until set.
 */
package app.livechat;

import api.LiveChat;
import api.LiveChatStatus;

public class MEPLiveChatImpl implements LiveChat {
    private String name;
    private LiveChatStatus status;

    public MEPLiveChatImpl() {
        this.status = LiveChatStatus.MEPLiveChatClosed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(LiveChatStatus status) {
        this.status = status;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public LiveChatStatus getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        return "MEPLiveChatImpl{mName='" + this.name + '\'' + ", mStatus=" + this.status + '}';
    }
}
