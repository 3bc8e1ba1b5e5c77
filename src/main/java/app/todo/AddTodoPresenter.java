package app.todo;

import app.page.BasePresenter;
import app.page.Presenter;

import com.belrazo.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.model2.User;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Todo;
import app.model2.UserBinder;

import app.interactor.BoardCreator;
import app.interactor.BinderTodoListInteractor;
import app.interactor.BoardFlowApi;
import app.interactor.BoardService;
import app.interactor.ResultCallback;
import app.interactor.TodoListInteractor;
import app.interactor.TodoProfileInteractor;

import app.text.StringUtils;

public class AddTodoPresenter extends BasePresenter<TodoView, UserBinder> implements Presenter<TodoView, UserBinder> {
    private static final String LOG_TAG = "a";

    /**
     * Board given to attachTodo; createLocalStore reads it, so it must be assigned before that
     * call.
     */
    private Board todo;
    private BoardService updater;
    private TodoListInteractor remoteApi;
    private BoardFlowApi localStore;
    /**
     * Shared between the creation callback and every follow-up callback, which may answer on other
     * threads.
     */
    private AtomicInteger pendingCount = new AtomicInteger();


    public void addTodo(String title, final String des, final boolean flagged, final long dueTime,
                        final User assignTo, final long reminderTime, final List<String> files,
                        int totalObjects, int remainToDownload, final boolean localOnly, final ResultCallback<Todo> callback) {
        Log.i(LOG_TAG, "addTodo called with: name = {}, offline={}", title, localOnly);
        showProgress();
        // Set rather than incremented, so each addTodo starts counting from one.
        pendingCount.set(1);
        remoteApi.createTodo(title, null, files, totalObjects, remainToDownload, localOnly, new ResultCallback<Todo>() {
            @Override
            public void onSuccess(final Todo response) {
                Log.i(LOG_TAG, "onCompleted called with: response = {}", response);
                // add extra info
                updater = new TodoProfileInteractor();
                updater.openBoard(response, null);
                // reports the created todo once every follow-up update has returned, even if one failed
                ResultCallback<Void> results = new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void o) {
                        boolean ret = onApiCallFinished();
                        Log.d(LOG_TAG, "onCompleted: ret={}", ret);
                        if (ret && callback != null) {
                            callback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        boolean ret = onApiCallFinished();
                        Log.d(LOG_TAG, "onError: ret={}", ret);
                        if (ret && callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                };
                // Each helper adds to the count only when its input is present. For example, an
                // empty description, flagged false, dueTime 0, reminderTime 0 and a null assignee
                // send nothing, so apiCount below drops from 1 to 0 and success is reported at
                // once.
                setDescription(des, localOnly, results);
                setFlagged(flagged, localOnly, results);
                setDueDate(dueTime, localOnly, results);
                setReminder(reminderTime, localOnly, results);
                setAssignee(assignTo, localOnly, results);
                // The count held one more while the updates were sent, so an update answered at
                // once could not report early. Zero now means every update has returned (or none
                // was sent), so success is reported here. Otherwise the last returning update
                // reports it.
                int apiCount = pendingCount.decrementAndGet();
                Log.d(LOG_TAG, "createTodo: apiCount={}", apiCount);
                if (apiCount == 0) {
                    closeView();
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }
            }


            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(LOG_TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                // On a creation failure progress is hidden but the view stays open, and no
                // follow-up is attempted.
                hideProgress();
                showError(errorMessage);

                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });
    }

    // returns true once no follow-up update is pending any more
    private boolean onApiCallFinished() {
        // With two updates sent the count is 3. Releasing the hold gives 2, then the two answers
        // give 1 and 0, so only the last answer gets true.
        int count = pendingCount.decrementAndGet();
        Log.d(LOG_TAG, "checkApiCount: count={}", count);
        if (count <= 0) {
            closeView();
            return true;
        }
        return false;
    }

    private void setFlagged(boolean flagged, boolean localOnly,
                            final ResultCallback<Void> callback) {
        if (flagged) {
            Log.d(LOG_TAG, "markFlagged: ");
            pendingCount.incrementAndGet();
            updater.setSync(flagged, localOnly, callback);
        }
    }

    /**
     * Does nothing when no view is attached.
     */
    private void closeView() {
        if (view != null) {
            ((TodoView) view).hideProgress();
            view.close();
        }
    }

    private void setAssignee(User assignTo, boolean localOnly, final ResultCallback<Void> callback) {
        // Only updateSettings is counted; updateMemberFlags passes a null callback, so it never
        // decrements the counter.
        if (assignTo != null) {
            pendingCount.incrementAndGet();
            // A team collaborator also gets member flags set in the local store, in addition to
            // the counted settings update.
            if (assignTo instanceof BoardCollaborator) {
                BoardCollaborator collaborator = (BoardCollaborator) assignTo;
                if (collaborator.isFromTeam()) {
                    localStore.updateMemberFlags(Collections.singletonList(assignTo.getUserId()), true, true, true, null);
                }
            }
            Log.d(LOG_TAG, "setAssignTo: ");
            updater.updateSettings(assignTo, false, false, localOnly, callback);
        }
    }

    private void setDueDate(long dueTime, boolean localOnly, final ResultCallback<Void> callback) {
        // Zero or a negative time means no due date and sends nothing.
        if (dueTime > 0) {
            Log.d(LOG_TAG, "setDueDate: ");
            pendingCount.incrementAndGet();
            updater.loadFeed(dueTime, true, localOnly, callback);
        }
    }

    private void setReminder(long reminderTime, boolean localOnly, final ResultCallback<Void> callback) {
        // Zero or a negative time means no reminder and sends nothing.
        if (reminderTime > 0) {
            Log.d(LOG_TAG, "setReminderMe: ");
            pendingCount.incrementAndGet();
            updater.markRead(reminderTime, localOnly, callback);
        }
    }

    private void setDescription(String des, boolean localOnly, final ResultCallback<Void> callback) {
        // An empty description sends no update.
        if (!StringUtils.isEmpty(des)) {
            Log.d(LOG_TAG, "updateDes: ");
            pendingCount.incrementAndGet();
            updater.updateBoard(des, true, localOnly, callback);
        }
    }

    /**
     * Must be called before addTodo. The board is stored first because createLocalStore builds its
     * store from it.
     */
    public void attachTodo(Board board) {
        this.todo = board;
        remoteApi = createRemoteApi();
        remoteApi.init(board, null);
        localStore = createLocalStore();
    }

    TodoListInteractor createRemoteApi() {
        return new BinderTodoListInteractor();
    }

    BoardFlowApi createLocalStore() {
        return new BoardCreator(todo);
    }

    @Override
    public void cleanup() {
        // Runs the base cleanup before releasing this presenter's own interactors.
        super.cleanup();
        // Fields are nulled after closing, so a repeated cleanup skips the close calls.
        if (remoteApi != null) {
            remoteApi.cleanup();
            remoteApi = null;
        }
        if (localStore != null) {
            localStore.release();
            localStore = null;
        }
    }
}
