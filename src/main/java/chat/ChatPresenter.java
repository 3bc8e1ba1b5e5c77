package chat;

import app.conversation.Conversation;

/**
 * A screen that uploads into a chat: asked, before each upload, whether the message may be sent.
 */
public interface ChatPresenter {

    /**
     * The callback hears exactly once whether the upload may go ahead.
     */
    void checkUploadAllowed(Conversation message, PermissionCallback callback);
}
