/*
 * Presenter contract over a Board and a BinderView: show an empty state, users, submissions, or a
 * sign document to view or edit. It also covers reloading, loading and read-only toggles, and a
 * save confirmed through a callback.
 */
package app.signature;

import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.User;
import app.page.Presenter;

import java.util.List;

public interface DocumentContract extends Presenter<BinderView, Board> {
    void showEmptyState();

    void finish();

    void showFields(List<User> list);

    void showItems(List<Submission> list);

    void showDocument(SignDocument document);

    void showEditDocument(SignDocument document);

    void reloadAll();

    void confirmSave(boolean confirmed, ResultCallback<Void> callback);

    void setLoading(boolean loading);

    void setReadOnly(boolean readOnly);

}
