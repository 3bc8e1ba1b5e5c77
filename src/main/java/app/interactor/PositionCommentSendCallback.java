/*
 * Captures every argument of a position comment send in final fields at construction, so a call
 * resumed later works from exactly these values. The constructor makes no checks, so a null text,
 * uri or callback stays null.
 */
package app.interactor;

import java.util.List;

import app.base.PendingCall;
import app.chat.ChatSettings;
import app.conversation.Conversation;

/**
 * The arguments of a position comment that a MessageInterceptor took over, with the
 * PageInteractorImpl that sends it when the call is resumed.
 */
public final class PositionCommentSendCallback implements PendingCall {
    public final PageInteractorImpl owner;
    public final Conversation message;
    /**
     * indexX and indexY are the two int coordinates passed in, accepted without bounds checks.
     */
    public final int indexX;
    public final int indexY;
    public final String text;
    public final String richText;
    public final String uri;
    public final long duration;
    /**
     * The caller's list itself is stored, not a copy, so changes the caller makes to it afterwards
     * show through this field.
     */
    public final List<String> mentionedUserIds;
    public final ChatSettings originContent;
    public final ResultCallback callback;

    public PositionCommentSendCallback(PageInteractorImpl owner, Conversation message, int indexX, int indexY,
                                       String text, String richText, String uri, long duration,
                                       List<String> mentionedUserIds, ChatSettings originContent,
                                       ResultCallback callback) {
        this.owner = owner;
        this.message = message;
        this.indexX = indexX;
        this.indexY = indexY;
        this.text = text;
        this.richText = richText;
        this.uri = uri;
        this.duration = duration;
        this.mentionedUserIds = mentionedUserIds;
        this.originContent = originContent;
        this.callback = callback;
    }
}
