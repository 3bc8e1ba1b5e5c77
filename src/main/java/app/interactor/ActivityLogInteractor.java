/*
 * Contract for posting one user activity record and for releasing the poster.
 */
package app.interactor;

public interface ActivityLogInteractor {

    void release();

    void postUserActivity(String accountId, String groupId, String typeId, String ip, String boardId, String msg, ResultCallback<Void> callback);
}
