/*
 * Loads a binder through a repository that it owns and reports results in one of two ways. In the
 * entity flow, loadBinder checks that the binder exists, makes this loader the repository callback
 * and joins the board. The overridden flow methods then auto-join the user board and fetch one
 * entity by id and version, or pass errors on to the single result callback. In the plain flow,
 * the two load overloads join a board and turn its flow events into BinderCallback calls. Either
 * way, release or cleanup frees the repository when the loader is done.
 */
package app.binder.files;

import com.belrazo.util.Log;

import app.interactor.UserBindersInteractorImpl;
import app.interactor.BoardFlowApi;
import app.interactor.BinderInteractor;
import app.interactor.BoardCreator;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Entity;
import app.model2.UserBinder;
import app.media2.BinderUtil;

public class BinderLoader extends BoardFlowApi.FlowChangeAdapter {
    private final static String TAG = "a";

    /**
     * Each loader creates its own repository instance; release() frees it.
     */
    private final BoardFlowApi repository = new BoardCreator();

    /**
     * Id of the binder that loadBinder queries and joins, and whose user board is auto-joined.
     */
    private final String binderId;
    /**
     * Entity id and version passed to fetchEntityBySequence once the binder is ready.
     */
    private final String entityId;
    private final long version;
    /**
     * Receives the fetched entity, null when the binder does not exist, or an error code and
     * message; the entity flow reports to no other callback.
     */
    private final ResultCallback<Entity> callback;

    /** A loader that only loads binders through load(); cleanup() releases it. */
    public BinderLoader() {
        this(null, null, 0, null);
    }

    public BinderLoader(String binderId, String entityId, long version, ResultCallback<Entity> callback) {
        this.binderId = binderId;
        this.entityId = entityId;
        this.version = version;
        this.callback = callback;
    }

    /**
     * Fetches the entity by id and version and passes success or error on to callback unchanged;
     * it is only reached after an auto-join succeeds.
     */
    private void fetchEntity() {
        Log.d(TAG, "fetch...");
        repository.fetchEntityBySequence(entityId, version, new ResultCallback<Entity>() {
            @Override
            public void onSuccess(Entity entity) {
                Log.d(TAG, "fetch entity={}", entity);
                callback.onSuccess(entity);
            }

            @Override
            public void onError2(int errCode, String message) {
                Log.d(TAG, "fetch error, code={}, msg={}", errCode, message);
                callback.onError2(errCode, message);
            }
        });
    }
    /**
     * Reached through the repository callback set in loadBinder; unlike onOnlineChanged, it
     * fetches the entity after joining whatever the up-to-date state is.
     */
    @Override
    public void onLoadStarted() {
        // Binder is up-to-date, no need to wait for 'up to date' flag.
        Log.d(TAG, "onBinderUpToDate");

        // The entity is fetched only after auto-join succeeds. A join error is logged and
        // reported to the caller's callback.
        BinderUtil.autoJoinMeet(new Board(binderId).getUserBoard(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                fetchEntity();
            }

            @Override
            public void onError2(int errCode, String s) {
                Log.e(TAG, "acceptWorkspace errCode={},message={}",errCode, s);
                callback.onError2(errCode, s);
            }
        });

    }

    /**
     * An update failure of the binder is passed on to callback as an error.
     */
    @Override
    public void onFailure(int errCode, String message) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", errCode, message);
        callback.onError2(errCode, message);
    }

    /**
     * A failed request is passed on to callback as an error.
     */
    @Override
    public void onRequestFailed(int errCode, String message) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", errCode, message);
        callback.onError2(errCode, message);
    }

    /**
     * Joins the user board whatever upToDate is, but fetches the entity or reports a join error
     * only when upToDate is true; with false, both outcomes of the join are dropped, so callback
     * hears nothing from this event.
     */
    @Override
    public void onOnlineChanged(boolean upToDate) {
        Log.d(TAG, "onBinderLoadSuccess, upToData={}", upToDate);
        BinderUtil.autoJoinMeet(new Board(binderId).getUserBoard(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if(upToDate) {
                    fetchEntity();
                }
            }

            @Override
            public void onError2(int errCode, String s) {
                Log.e(TAG, "acceptWorkspace errCode={},message={}",errCode, s);
                if(upToDate) {
                    callback.onError2(errCode, s);
                }
            }
        });
    }

    /**
     * A load failure is passed on to callback as an error.
     */
    @Override
    public void onError(int errCode, String message) {
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", errCode, message);
        callback.onError2(errCode, message);
    }

    /** Loads the binder and reports the outcome to the callback. */
    public void load(Board board, final BinderInteractor.BinderCallback binderCallback) {
        loadById(board.getId(), binderCallback);
    }

    /** Loads the user's binder and reports the outcome to the callback. */
    public void load(UserBinder userBinder, final BinderInteractor.BinderCallback binderCallback) {
        loadById(userBinder.getBoardId(), binderCallback);
    }

    /**
     * Maps flow events onto binderCallback: onOnlineChanged becomes a load success that carries
     * upToDate, onError and onRequestFailed become load failures, and onFailure becomes an update
     * failure. The listener is added before joinBoardById so that events raised by the join reach
     * it.
     */
    private void loadById(String id, final BinderInteractor.BinderCallback binderCallback) {
        repository.addFlowChangeListener(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onOnlineChanged(boolean upToDate) {
                binderCallback.onBinderLoadSuccess(upToDate);
            }

            @Override
            public void onError(int code, String message) {
                binderCallback.onBinderLoadFailed(code, message);
            }

            @Override
            public void onRequestFailed(int code, String message) {
                binderCallback.onBinderLoadFailed(code, message);
            }

            @Override
            public void onFailure(int code, String message) {
                binderCallback.onBinderUpdateFailed(code, message);
            }
        });
        // No callback is passed here; results arrive only through the listener added above.
        repository.joinBoardById(id, null);
    }

    /** Releases the repository, as release(). */
    public void cleanup() {
        release();
    }

    /**
     * Logs and releases the repository owned by this loader; cleanup() calls this.
     */
    public void release() {
        Log.d(TAG, "cleanup");
        repository.release();
    }

    /**
     * Starts the entity flow. A null user binder ends the flow at once with onSuccess(null).
     * Otherwise the board is joined, and the overridden flow methods above take over.
     */
    public void loadBinder() {
        //ensure binder(board) is available.
        new UserBindersInteractorImpl().queryUserBinders(binderId,new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder == null) {//not exists
                    Log.d(TAG, "Conversation(id={}) not exists",binderId);
                    callback.onSuccess(null);
                }
                else {
                    Log.d(TAG, "load binder({})...",binderId);
                    // Must be set before the join so that the join's events reach this class's
                    // overrides.
                    repository.setCallback(BinderLoader.this);
                    repository.joinBoardById(binderId,null); // load binder
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                // Query errors go to callback unchanged, and the board is not joined.
                callback.onError2(errorCode,message);
            }
        });
    }
}
