/*
 * Declares workspace operations on folders, transactions and files. Each reports asynchronously
 * through a ResultCallback except clearCache, release and fetchTransaction. fetchTransaction is
 * the streaming call: it pushes Folder lists and TransactionStep lists to an EntryListener as they
 * load, change or disappear. The two search methods take an EntryMatcher and report a Boolean.
 */
package app.interactor;

import java.util.List;

import app.model2.FileItem;
import app.model2.Folder;
import app.model2.FolderItem;
import app.model2.Transaction;

import settings.BoardOptions;

import org.json.JSONArray;

public interface WorkspaceService {
    /**
     * Decides for each Transaction whether it matches, given two JSON arrays. Implementations are
     * passed into searchAggregated and searchEntries.
     */
    interface EntryMatcher {
        boolean matches(Transaction entry, JSONArray exactJson, JSONArray matchJson);
    }

    /**
     * Delivers two event groups: Folder lists are added, loaded or updated, while TransactionStep
     * lists are loaded, removed or updated. There is no removal event for folders.
     */
    interface EntryListener {
        void onEntriesAdded(List<Folder> entries);

        void onEntriesLoaded(List<Folder> entries);

        void onEntriesUpdated(List<Folder> entries);

        void onItemsLoaded(List<Transaction.TransactionStep> items);

        void onItemsRemoved(List<Transaction.TransactionStep> items);

        void onItemsUpdated(List<Transaction.TransactionStep> items);
    }

    void addComment(Transaction.TransactionStep entry, Transaction.Action item, int version, String text, String token, ResultCallback<Void> callback);

    void checkExists(long timeout, ResultCallback<Boolean> callback);

    void clearCache();

    void createBoard(String entry, String filter, long item, Boolean token, String callback, Boolean sort, BoardOptions version, ResultCallback<Void> text);

    void deleteEntries(List<String> entries, ResultCallback<Void> callback);

    void fetchTransaction(Transaction item, EntryListener callback);

    void loadEntries(ResultCallback<List<Folder>> callback);

    void loadEntriesFiltered(boolean token, ResultCallback<List<Folder>> callback);

    void loadBoard(String entries, ResultCallback<Void> callback);

    void moveItem(Transaction.TransactionStep entry, Transaction.Action filter, String values, ResultCallback<Void> callback);

    void release();

    void removeEntry(long entry, ResultCallback<Void> callback);

    void refresh(ResultCallback<Void> callback);

    void saveEntries(List<Folder> entries, ResultCallback<Void> callback);

    /**
     * Takes an extra int and an extra boolean compared with searchEntries. Both use the same
     * matcher type and Boolean result.
     */
    void searchAggregated(String entry, String filter, long item, int values, Boolean token, String callback, boolean sort, String version, EntryMatcher text, boolean counted, boolean limit, ResultCallback<Boolean> timestamp);

    void searchEntries(String entry, String filter, long item, Boolean values, String token, boolean callback, String sort, EntryMatcher version, boolean text, boolean counted, ResultCallback<Boolean> limit);

    void updateItem(Transaction.TransactionStep entry, String filter, String values, Boolean token, ResultCallback<Void> callback);

    void updateNotification(boolean entry, ResultCallback<Void> callback);

    void submitRequest(FolderItem entries, ResultCallback<Void> callback);

    void uploadFile(FileItem callback, boolean entry, ResultCallback<Void> filter);
}
