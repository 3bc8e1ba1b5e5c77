package app.actionitems;

import android.app.Activity;
import android.os.Handler;

import com.belrazo.mepsdk.domain.OpenChat;

import app.media2.UniqueAction;

import app.model2.Todo;
import app.model2.UserBinder;

import app.core.ValueCache;
import app.chat3.ChatController;
import app.roles.ProjectActivity;

class SignatureChatListener extends UniqueAction {
    final SignatureCallback callback;

    SignatureChatListener(SignatureCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean canRun(Activity activity) {
        return activity instanceof OpenChat.ChatActivity
                || activity instanceof ProjectActivity;
    }

    @Override
    public void run(Activity activity) {
        // new Handler() binds to the looper of the thread calling run, and the 500 ms wait is
        // counted on that looper.
        Handler handler = new Handler();
        final UserBinder binder = callback.binder;
        final Todo todo = callback.todo;
        handler.postDelayed(() -> notifyChatController(binder, todo), 500);
    }

    // Passes the item to the chat controller cached for the binder, if there is one.

    private static void notifyChatController(UserBinder binder, Todo todo) {
        ChatController controller = (ChatController) ValueCache.getInstance().get(
            binder.getBoardId(),
            "ChatController"
        );
        if (controller != null) {
            controller.openTodo(String.valueOf(todo.getSequence()));
        }
    }
}
