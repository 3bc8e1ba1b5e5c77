package com.belrazo.binder.ui.chat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model2.Board;

/**
 * The chat's state shared by the fragments of one activity: the binder it shows and whether the
 * user is searching in it.
 */
public class ChatViewModel extends ViewModel {

    private final Board board;
    private final MutableLiveData<Board> binder = new MutableLiveData<>();
    private final MutableLiveData<Boolean> searching = new MutableLiveData<>(false);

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
}
