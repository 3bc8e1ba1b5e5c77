/*
 * Queued action that, on a chat or project activity, hands the opened transaction row to the
 * adapter's ItemListener after a 500 ms wait.
 */
package app.actionitems;

import android.app.Activity;
import android.os.Handler;

import com.belrazo.mepsdk.domain.OpenChat;

import app.media2.UniqueAction;

import app.model2.Transaction;
import app.model2.UserBinder;

import app.roles.ProjectActivity;

class TaskChatListener extends UniqueAction {
    final TaskCallback callback;

    TaskChatListener(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean canRun(Activity activity) {
        return activity instanceof OpenChat.ChatActivity
                || activity instanceof ProjectActivity;
    }

    @Override
    public void run(Activity activity) {
        // Runs 500 ms after run, on the calling thread's looper.
        Handler handler = new Handler();
        final UserBinder binder = callback.binder;
        handler.postDelayed(() -> dispatchItemSelected(binder), 500);
    }

    /**
     * Builds a Transaction from the board id, not the inner board id used when the row was bound,
     * plus the item id; without a listener the selection is dropped.
     */
    private void dispatchItemSelected(UserBinder binder) {
        if (callback.adapter.listener != null) {
            Transaction action = new Transaction();
            action.setBinderId(binder.getBoardId());
            action.setItemId(binder.getItemId());
            callback.adapter.listener.onItemSelected(action);
        }
    }
}
