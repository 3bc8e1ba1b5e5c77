package app.interactor;

import java.util.List;

import app.model2.Board;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.Folder;
import app.model2.Note;
import app.model2.Todo;
import app.model2.User;
import app.model2.UserBinder;

import app.workflow.DataListener;

import app.chat.ChatSettings;

import app.chat.MessageInterceptor;

import app.conversation.Conversation;

public interface BoardService {

    /**
     * Receives two parallel groups of events, Feed lists and Folder lists, each as added, loaded
     * or updated, plus the end signals onComplete, onCancelled and onFinished.
     */
    interface BoardListener {
        void onBoardsAdded(List<Feed> entries);

        void onBoardsLoaded(List<Feed> entries);

        void onBoardsUpdated(List<Feed> entries);

        void onComplete();

        void onCancelled();

        void onEntriesAdded(List<Folder> entries);

        void onEntriesLoaded(List<Folder> entries);

        void onEntriesUpdated(List<Folder> entries);

        void onFinished();
    }

    void bindListener(MessageInterceptor wrapper);

    void createEntry(Note entries, String size, String title, List<String> filter, Conversation callback, ChatSettings sort, ResultCallback<Void> from);

    void deleteBoard(long item, ResultCallback<Void> callback);

    void deleteEntry(Folder item, ResultCallback<Void> callback);

    void addEntry(Note item, ResultCallback<Void> callback);

    void fetchBoardDetail(Board name, String entries, String filter, boolean callback, ResultCallback<Todo> values);

    void fetchUserBoard(UserBinder values, ResultCallback<Todo> filter);

    void removeItems(List<Entity> values, ResultCallback<Void> filter);

    void loadEntries(ResultCallback<List<Folder>> callback);

    void loadFeed(long feed, boolean options, boolean callback, ResultCallback<Void> sort);

    void loadItems(ResultCallback<List<Feed>> callback);

    void markRead(long values, boolean filter, ResultCallback<Void> callback);

    /**
     * Reports through a BoardListener rather than a single ResultCallback, so it can deliver
     * several batches over time.
     */
    void openBoard(Todo callback, BoardListener feed);

    void refresh(ResultCallback<Void> callback);

    void release();

    void renameBoard(String callback, String entries, ResultCallback<Void> filter);

    void saveItems(List<Entity> item, boolean entries, ResultCallback<Void> callback);

    void searchBoards(String entries, String title, List<String> filter, String callback, long size, Conversation item, ChatSettings values, ResultCallback<Note> sort);

    void setMuted(boolean item, ResultCallback<Void> callback);

    void setSync(boolean values, boolean item, ResultCallback<Void> filter);

    void subscribe4(DataListener<ChatSettings> callback);

    /**
     * Default alias that only delegates to subscribe4, so implementations supply subscribe4 alone
     * and both names register the same listener.
     */
    default void setProgressListener(DataListener<ChatSettings> listener) {
        subscribe4(listener);
    }

    void updateBoard(String callback, boolean entries, boolean values, ResultCallback<Void> filter);

    void updateSettings(User values, boolean values2, boolean entries, boolean extra, ResultCallback<Void> size);
}
