/*
 * Queued action that runs only on a chat or project activity. It waits one second, then asks the
 * chat controller cached under the binder's board id to open the signature item.
 */
package app.actionitems;

import android.app.Activity;
import android.os.Handler;

import com.belrazo.mepsdk.domain.OpenChat;

import app.media2.UniqueAction;

import app.model2.SignDocument;
import app.model2.UserBinder;

import app.core.ValueCache;
import app.chat3.ChatController;
import app.roles.ProjectActivity;

class TransactionChatListener extends UniqueAction {
    final TransactionCallback callback;

    TransactionChatListener(TransactionCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean canRun(Activity activity) {
        return activity instanceof OpenChat.ChatActivity
                || activity instanceof ProjectActivity;
    }

    @Override
    public void run(Activity activity) {
        Handler handler = new Handler();
        final UserBinder binder = callback.binder;
        // Runs one second after run, on the calling thread's looper.
        handler.postDelayed(() -> sendTransactionUpdate(binder), 1_000);
    }

    // Passes the item to the chat controller cached for the binder, if there is one.

    private static void sendTransactionUpdate(UserBinder binder) {
        // A SignDocument is built from the board id and item id; its sequence, as text, is what
        // openSignature receives.
        SignDocument transaction = new SignDocument();
        transaction.setBinderId(binder.getBoardId());
        transaction.setItemId(binder.getItemId());
        ChatController controller = (ChatController) ValueCache.getInstance().get(
            binder.getBoardId(),
            "ChatController"
        );
        if (controller != null) {
            controller.openSignature(String.valueOf(transaction.getSequence()));
        }
    }
}
