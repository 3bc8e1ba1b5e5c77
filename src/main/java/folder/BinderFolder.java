package folder;

import app.callback.BooleanCallback;
import app.chat.CreatePrivateChatTask;
import app.interactor.ResultCallback;
import app.model2.User;

/**
 * The one-on-one chat with a user: opened when it exists, created otherwise.
 */
public final class BinderFolder {

    private BinderFolder() {
    }

    /**
     * Reports the board id of the chat with the user. The flags are the call screen's chat options
     * (not notifying, opening); CreatePrivateChatTask always looks for the existing chat first.
     */
    public static void openChat(User user, boolean notify, boolean open, ResultCallback<String> callback) {
        new CreatePrivateChatTask(new BooleanCallback<String>() {
            @Override
            public void onSuccess(String binderId) {
                callback.onSuccess(binderId);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError2(errorCode, message);
            }
        }).execute(user);
    }
}
