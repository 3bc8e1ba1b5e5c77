/*
 * Drives page viewing for one board. init stores the Board and listener that later calls rely on,
 * so it must come first. Folder and signature loads are delegated to a FolderModel subclass chosen
 * for each call, and only one such model is kept; the previous one is reset before it is replaced.
 * setLocalMode and createTodo send requests directly and remember the latest request id so that
 * release can unregister its listener, and release also resets the current model.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.binder2.FolderModel;
import app.binder2.SignFolderModel;
import app.binder2.TxnFolderModel;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.SignFolder;
import app.model2.Todo;
import app.model2.TxnFolder;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;
import app.text.StringUtils;
import app.workflow.ServiceLocator;

/********************************************
 * Implementation of PageViewInteractor
 *
 *******************************************/
public class PageViewInteractorImpl implements PageViewInteractor {

    /**
     * Null until init; setLocalMode and createTodoWithOptions read its board id, and every folder
     * model is built with it.
     */
    private Board session;
    private SdkClient client = ServiceLocator.getSdkClient();
    private Map<String,BinderPage> pages = new HashMap<>();
    /**
     * Id of the most recent setLocalMode or createTodo request; each new request overwrites it, so
     * only the latest can be cancelled, and it stays set after the reply arrives.
     */
    private String requestId;

    /**
     * Passed to FolderModel and TxnFolderModel, but not to SignFolderModel.
     */
    private BoardInteractor.BoardListener listener;

    /**
     * Holds only the latest folder load. Starting a new load resets the old one and replaces it.
     */
    private FolderModel currentTask;

    private void cancelPendingRequest() {
        // Clearing the id after unregistering makes a second call a no-op.
        if( !StringUtils.isEmpty(requestId) ) {
            client.unregisterListener(requestId);
            requestId = null;
        }
    }

    @Override
    public void release() {
        // release leaves currentTask pointing at the reset model; a later load resets it again
        // before replacing it.
        if( currentTask != null ) {
            currentTask.reset();
        }

        cancelPendingRequest();
    }

    @Override
    public void init(Board session, BoardInteractor.BoardListener listener) {
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void setLocalMode(boolean enabled, ResultCallback<Void> callback) {
        Request req = new Request("SET_LOCAL_MODE");
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setSessionId(session.getBoardId());
        req.put("is_local_mode", enabled);

        Log.i("PageViewInteractor", "setLocalMode(), req={}", req);
        client.sendRequest(req, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String request) {
                if( response.getStatus() == ApiResponse.ResponseStatus.SUCCESS ) {
                    if( callback != null ) {
                        callback.onSuccess(null);
                    }
                } else {
                    if( callback != null ) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void subscribePages(SignDocument file, ResultCallback<List<BinderPage>> callback) {
        // A null file is logged and the method returns without resetting the current model or
        // calling callback.
        if( file == null ) {
            Log.w("PageViewInteractor", "subscribePages: no signature file");
            return;
        }

        // The reset must happen before the field is reassigned, because the old model can no
        // longer be reached here afterwards.
        if( currentTask != null ) {
            currentTask.reset();
        }
        currentTask = new SignFolderModel(session);
        // The signature document is wrapped in a SignFolder and loaded with loadSubfolders,
        // whereas loadPage uses loadFiles.
        currentTask.loadSubfolders(new SignFolder(file), callback);
    }

    @Override
    public void loadPage(FolderItem folderItem, ResultCallback<List<Entity>> callback) {
        if( currentTask != null ) {
            currentTask.reset();
        }
        // TxnFolder items get a TxnFolderModel; any other item, including null, gets a plain
        // FolderModel.
        if( folderItem instanceof TxnFolder ) {
            currentTask = new TxnFolderModel(session, listener);
            currentTask.loadFiles(folderItem, callback);
        } else {
            currentTask = new FolderModel(session, listener);
            currentTask.loadFiles(folderItem, callback);
        }
    }

    @Override
    public void createTodo(String title, List<String> mentionedUserIds, ResultCallback<Todo> callback) {
        // Passing -1 for both options means neither editor type key is sent.
        createTodoWithOptions(title, mentionedUserIds, -1, -1, callback);
    }

    public void createTodoWithOptions(String title, List<String> mentionedUserIds, int editable, int completable, ResultCallback<Todo> callback) {
        // A null or empty title throws at once, so callback is never reached.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        Request req = new Request("CREATE_TODO");
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setSessionId(session.getBoardId());
        req.put("name", title);
        // mentioned_user_ids is sent only for a non-empty list.
        if(mentionedUserIds != null && !mentionedUserIds.isEmpty())
            req.put("mentioned_user_ids", mentionedUserIds);
        if(editable != -1)
            req.put("editable_editor_type", editable);
        if(completable != -1)
            req.put("completable_editor_type", completable);
        Log.i("PageViewInteractor", "createTodo(), req={}", req);

        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String req) {
                if( response.getStatus() == ApiResponse.ResponseStatus.SUCCESS ) {
                    ResponseData data = response.getData();
                    Todo todo = null;
                    if( data != null ) {
                        String todoId = data.getString("todo_id");
                        todo = new Todo();
                        todo.setId(todoId);
                        todo.setObjectId(session.getBoardId());
                    }
                    if( callback != null ) {
                        callback.onSuccess(todo);
                    }
                } else {
                    if( callback != null ) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
