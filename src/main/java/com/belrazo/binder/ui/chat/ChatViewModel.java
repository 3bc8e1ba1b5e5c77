package com.belrazo.binder.ui.chat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model2.Board;

/**
 * The chat's state shared by the fragments of one activity: the binder it shows, whether the
 * user is searching in it, and the attachment panel's progress, badge and keep-open switch.
 */
public class ChatViewModel extends ViewModel {

    private final Board board;
    private final MutableLiveData<Board> binder = new MutableLiveData<>();
    private final MutableLiveData<Boolean> searching = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> progress = new MutableLiveData<>(0);
    private final Badge badge = new Badge();
    private final MutableLiveData<Boolean> keepOpen = new MutableLiveData<>(false);

    private ChatViewModel(Board board) {
        this.board = board;
    }

    /** A view model for the given binder; hand it to a ChatViewModelFactory. */
    public static ChatViewModel forBinder(Board board) {
        return new ChatViewModel(board);
    }

    /** Publishes the binder to the observers. */
    public void load() {
        binder.setValue(board);
    }

    public LiveData<Board> getBinder() {
        return binder;
    }

    public void setSearching(boolean searching) {
        this.searching.setValue(searching);
    }

    public LiveData<Boolean> getSearching() {
        return searching;
    }

    /** The progress of the attachment panel's upload, 0 when none runs. */
    public MutableLiveData<Integer> getProgress() {
        return progress;
    }

    /** The count shown on the attachment panel's button. */
    public Badge getBadge() {
        return badge;
    }

    /** Whether the attachment panel stays open after a pick. */
    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen.setValue(keepOpen);
    }

    /** The count on a button. */
    public static final class Badge {
        private final MutableLiveData<Integer> count = new MutableLiveData<>(0);

        public void setCount(int count) {
            this.count.setValue(count);
        }
    }
}
