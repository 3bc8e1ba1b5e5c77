/*
 * Declares two callback-based Board operations: updateItems answers with a Transaction for given
 * users and a notify flag, and fetchItems answers with Folder lists from an index in a direction.
 */
package app.interactor;

import java.util.List;

import app.model2.Board;
import app.model2.FileItem;
import app.model2.Folder;
import app.model2.Transaction;
import app.model2.User;

public interface ItemFetcher {
    public void updateItems(final Transaction tr, Board binder, List<User> persons, boolean notify, ResultCallback<Transaction> callback);
    public void fetchItems(Board binder, Transaction tr, FileItem file, int from, String direction, final ResultCallback<List<Folder>> callback);
}
