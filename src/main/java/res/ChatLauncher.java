package res;

import app.callback.BooleanCallback;
import app.res.MEPClient;

/**
 * Opens a binder's chat from anywhere in the app: MEPClient.openChat, with no options.
 */
public final class ChatLauncher {

    private ChatLauncher() {
    }

    /**
     * Opens the chat of the binder, at the feed of feedSequence when it is above 0; the callback,
     * which may be null, hears once the chat is started or the lookup failed.
     */
    public static void openChat(String binderId, long feedSequence, BooleanCallback<Void> callback) {
        MEPClient.openChat(binderId, feedSequence, null, callback);
    }
}
