package app.datepicker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.text.TextUtils;

import app.action2.BaseFlowPresenter;
import app.interactor.AppContext;
import app.interactor.BinderTodoListInteractor;
import app.interactor.BoardService;
import app.interactor.ResultCallback;
import app.interactor.TodoListInteractor;
import app.interactor.TodoProfileInteractor;
import app.interactor.ViewTokenInteractor;
import app.livechat.MEPClientDelegate;
import app.media2.BinderActionUtil;
import app.model.Payload;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FileItem;
import app.model2.Folder;
import app.model2.Note;
import app.model2.TaskEntity;
import app.model2.Todo;
import app.model2.User;
import app.model2.UserBinder;
import app.text.TextReplacements;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives BoardService listener callbacks because initTodoInteractor passes this to openBoard.
 */
public class TodoDetailPresenter extends BaseFlowPresenter<TodoDetailView, Todo>
        implements BoardService.BoardListener {
    static final String TAG = "m";
    /**
     * Null until initTodoInteractor runs and again after release. assignToUserId, deleteComment
     * and updateTodoComment use it without a null check, so they need a bound to-do.
     */
    BoardService interactor;
    /**
     * Written by copyOrMoveTo and read later by CopyTodoCallback, so it must be set before the
     * code-180 event arrives.
     */
    boolean isMove;
    /**
     * When true, onBinderReady first looks the to-do up in the board's full list before binding.
     */
    private boolean isFromMytodoList = false;
    private Todo mTodo;
    private Board mBinder;

    /**
     * Does nothing when the interactor or baseObject is null, and then the callback is never
     * called.
     */
    private void assignToUser(User user, ResultCallback<Void> callback) {
        Log.i(TAG, "assignToUser: newAssignee={}, mBaseObject={}", user, baseObject);
        if (interactor != null && baseObject != null) {
            interactor.updateSettings(user, true, true, false, callback);
        }
    }

    @Override
    public void onStateChanged(int state) {
    }

    /**
     * Either list may be null or empty. Their entries are merged into one Entity list and passed
     * to interactor.removeItems. When both lists are empty it logs and returns with no call. The
     * result is only logged.
     */
    @Override
    protected void onFilesCreated(List<FileItem> refs, List<BinderPage> binderPages) {
        Log.d(TAG, "createAttachments()");
        if (interactor != null) {
            final List<Entity> pageRefList = new ArrayList<>();
            if (refs != null && !refs.isEmpty()) {
                pageRefList.addAll(refs);
            }
            if (binderPages != null && !binderPages.isEmpty()) {
                pageRefList.addAll(binderPages);
            }
            if (pageRefList.isEmpty()) {
                Log.e(TAG, "Todo createAttachments refs can not be null");
                return;
            }
            interactor.removeItems(pageRefList, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.i(TAG, "Todo createAttachments onCompleted called with: response = {}", response);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "Todo createAttachments onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Sends text and stamp as the fourth and fifth searchBoards arguments, with every other
     * argument null. showCategories runs right after the request is issued, not when it completes.
     */
    @Override
    public void createAudioClip(String text, long stamp, String attached) {
        if (interactor != null) {
            interactor.searchBoards(null, null, null, text, stamp, null, null, new ResultCallback<Note>() {
                @Override
                public void onSuccess(Note response) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
            if (view != null) {
                view.showCategories(null, teamList);
            }
        }
    }

    @Override
    public void onBinderReady(boolean success) {
        super.onBinderReady(success);
        Log.d(TAG, "onBinderLoadSuccess(), mIsFromMytodoList={}", isFromMytodoList);
        if (isFromMytodoList) {
            TodoListInteractor interactor1 = new BinderTodoListInteractor();
            Board binder = new Board();
            binder.setBoardId(baseObject.getBoardId());
            interactor1.init(binder, null);
            interactor1.retrieveAllTodoList(new ResultCallback<List<Todo>>() {
                @Override
                public void onSuccess(List<Todo> response) {
                    Log.i(TAG, "onCompleted called with: response = {}", response);
                    for (TaskEntity todo : response) {
                        // The loop variable is a TaskEntity, so the instanceof check guards the
                        // cast before the swap.
                        if (todo instanceof Todo && todo.getSequence() == baseObject.getSequence()) {
                            baseObject = (Todo) todo;
                            bindTodo();
                            if (view != null) {
                                view.showRetry();
                            }
                            return;
                        }
                    }
                    Log.e(TAG, "Can't find the real BinderTodo");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            bindTodo();
        }
    }

    /**
     * initTodoInteractor calls this on every rebind, so each binding gets a new interactor.
     */
    BoardService createInteractor() {
        return new TodoProfileInteractor();
    }

    @Override
    public void attachView(TodoDetailView view) {
        super.attachView(view);
    }

    /**
     * Progress is shown only when an interactor exists. The callback comes from the base class's
     * createCallback.
     */
    public void delete() {
        Log.i(TAG, "delete");
        if (interactor != null) {
            showProgress();
            interactor.refresh(createCallback(Void.class, TAG));
        }
    }

    /**
     * Added, updated (onEntriesUpdated) and loaded (onEntriesLoaded) entries all trigger the same
     * full attachment refresh rather than an incremental change.
     */
    @Override
    public void onEntriesAdded(List<Folder> entries) {
        Log.i(TAG, "onAttachmentsDeleted: attachments={}", entries);
        if (view != null) {
            view.refreshAttachments();
        }
    }


    /**
     * reassignActionToMyself calls this with an empty second argument.
     */
    public void assignToUserId(String userId, String binderId, ResultCallback<Void> callback) {
        interactor.renameBoard(userId, binderId, callback);
    }

    @Override
    public void onEntriesUpdated(List<Folder> entries) {
        Log.i(TAG, "onAttachmentsUpdated: attachments={}", entries);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    /** New activities of the to-do join the feed list. */
    @Override
    public void onBoardsAdded(List<Feed> feeds) {
        if (view != null) {
            view.addFeeds(feeds);
        }
    }

    /**
     * Changed activities of the to-do. The list is raw because BaseFlowPresenter has its own
     * onBoardsLoaded for another list type, which this one overrides too.
     */
    @Override
    public void onBoardsLoaded(List feeds) {
        if (view != null) {
            view.updateFeeds(feeds);
        }
    }

    /** Removed activities of the to-do leave the feed list. */
    @Override
    public void onBoardsUpdated(List<Feed> feeds) {
        if (view != null) {
            view.removeFeeds(feeds);
        }
    }

    /**
     * Reads baseObject without a null check, so an attached view needs a bound to-do here.
     */
    @Override
    public void onFinished() {
        if (view != null) {
            view.showDueDate(baseObject.getMyReminderTime());
        }
    }

    /**
     * A null comment is ignored. The comment's getTodoComment goes to interactor.addEntry, and the
     * view is not updated here.
     */
    public void deleteComment(Feed comment) {
        if (comment == null) {
            return;
        }
        interactor.addEntry(comment.getTodoComment(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "Todo deleteComment(), completed.");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * The previous interactor is released before replacement, so a rebind does not leave two open.
     * The steps run in order: create, openBoard with this as listener, bind the content handler,
     * subscribe, load entries. With no baseObject it only warns.
     */
    private void initTodoInteractor() {
        if (baseObject == null) {
            Log.w(TAG, "initTodoInteractor: no base object!");
            return;
        }
        if (interactor != null) {
            interactor.release();
        }

        interactor = createInteractor();
        interactor.openBoard(baseObject, this);
        interactor.bindListener(MEPClientDelegate.getCustomContentHandler());
        MEPClientDelegate.getChatCallbackListener();
        interactor.subscribe4(null);
        interactor.loadEntries(null);
    }

    /**
     * The view shows the to-do before the interactor exists. subscribeActivities must follow
     * initTodoInteractor because it needs the interactor, and it is skipped for mocked base
     * objects.
     */
    private void bindTodo() {
        if (view != null) {
            view.showTodo(baseObject);
        }
        initTodoInteractor();
        if (!isMockedBaseObject()) {
            subscribeActivities();
        }
    }

    /**
     * Completing a to-do that is unassigned or assigned to someone else first invites the current
     * user to binderObject and reassigns it to them. On success the method calls itself again with
     * true, which reaches setMuted once the assignee check passes. Un-completing skips that detour
     * and shows progress first.
     */
    @Override
    public void onTodoCompleted(final boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);
        if (isCompleted && (baseObject.getAssignee() == null || !baseObject.getAssignee().isMyself2())) {
            showProgress();
            BinderActionUtil.inviteUser(binderObject, app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
            reassignActionToMyself(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    onTodoCompleted(true);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    hideProgress();
                    Log.e(TAG, "reassignActionToMyself: errorCode={}, message={}", errorCode, message);
                }
            });
            return;
        }

        if (!isCompleted) {
            showProgress();
        }
        if (interactor != null) {
            interactor.setMuted(isCompleted, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    if (view != null) {
                        view.hideLoading();
                        view.setCompleted(isCompleted);
                    }
                    // The payload code differs for complete and un-complete, and it carries
                    // baseObject so other subscribers can update.
                    Payload payload = new Payload(isCompleted ? 188 : 189);
                    payload.setData(baseObject);
                    EventBus.getDefault().post(payload);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "completeTodo: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    /**
     * Loading is shown on the view before the interactor check. The result goes through the base
     * class's createCallback.
     */
    public void deleteTodoAttachment(Folder entry) {
        Log.i(TAG, "deleteTodoAttachment: attachment={}", entry);
        if (view != null) {
            view.showLoading();
        }
        if (interactor != null) {
            interactor.deleteEntry(entry, createCallback(Void.class, TAG));
        }
    }

    /**
     * Only records the mode and opens the picker. The copy or move itself starts when processEvent
     * receives code 180.
     */
    public void copyOrMoveTo(boolean isMove) {
        Log.i(TAG, "copyOrMoveTo: isMove={}", isMove);
        this.isMove = isMove;
        if (view != null) {
            view.showCopyOrMove(isMove);
        }
    }

    @Override
    public void onCancelled() {
        if (view != null) {
            view.refreshTodo();
        }
    }

    /**
     * Each replacement is applied with replaceAll, so keys act as regular expressions and values
     * as replacement patterns, in the map's iteration order. For example, if a key "teh" maps to
     * "the", "teh end" goes out as "the end" with keyword "teh end", while "done" goes out as
     * "done" with keyword "". Null or empty content is sent unchanged as both values.
     * showCategories runs right after the request is issued.
     */
    @Override
    public void sendTextMessage(String content, List<String> users) {
        if (interactor != null) {
            String keywordContent = content;
            String formattedContent = content;
            if (!TextUtils.isEmpty(content)) {
                formattedContent = content;
                for (Map.Entry<String, String> entry : TextReplacements.getReplacements().entrySet()) {
                    formattedContent = formattedContent.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                }
                // The original text is only sent along when a replacement changed it
                if (formattedContent.equals(content)) {
                    keywordContent = "";
                } else {
                    keywordContent = content;
                }
            }
            interactor.searchBoards(formattedContent, keywordContent, users, null, 0L, null, null, new ResultCallback<Note>() {
                @Override
                public void onSuccess(Note response) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
            if (view != null) {
                view.showCategories(users, teamList);
            }
        }
    }

    /**
     * Nulling the field makes later null-checked calls do nothing. The base class is released
     * last.
     */
    @Override
    public void release() {
        if (interactor != null) {
            interactor.release();
            interactor = null;
        }
        super.release();
    }

    /**
     * For code 180 the payload target must be a UserBinder for the cast. The other handled codes
     * call the view without a null check, so they need an attached view. Unlisted codes are
     * ignored.
     */
    @Subscribe
    public void processEvent(Payload payload) {
        switch (payload.getCode()) {
            case 180:
                showProgress();
                UserBinder targetBinder = (UserBinder) payload.getTarget();
                Log.i(TAG, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);
                if (interactor != null) {
                    interactor.fetchUserBoard(targetBinder, new CopyTodoCallback(this, targetBinder));
                }
                break;
            case 221:
                view.refreshAttachments();
                break;
            case 228:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_ADDED");
                view.onFlowStepAdded();
                break;
            case 229:
                Log.d(TAG, "processEvent: ACTION_REGULAR_OBJECT_EDITED");
                view.onRegularObjectEdited();
                break;
            case 230:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_EDITED");
                view.onFlowStepEdited();
                break;
        }
    }

    @Override
    public void onDetached() {

    }

    @Override
    public void onComplete() {
        if (view != null) {
            view.showRetry();
            view.refreshAttachments();
        }
    }

    /**
     * An existing assignee is replaced through assignToUserId with the current user's id. With no
     * assignee, assignToUser receives the current User object.
     */
    private void reassignActionToMyself(ResultCallback<Void> callback) {
        Log.i(TAG, "reassignActionToMyself");
        if (baseObject.getAssignee() != null) {
            assignToUserId(app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), "", callback);
        } else {
            assignToUser(app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser(), callback);
        }
    }

    /**
     * Assignment counts as changed when a null newAssignee replaces an existing assignee, or a
     * non-null one differs by equals. Two nulls, or equal users, make no call and no view update.
     * It passes different flags to updateSettings than assignToUser does.
     */
    public void assignTo(final User newAssignee) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", newAssignee, baseObject);
        if (interactor == null || baseObject == null) {
            Log.i(TAG, "assignTo: assignee is not changed!");
            return;
        }
        boolean changed = (newAssignee == null && baseObject.getAssignee() != null) ||
                (newAssignee != null && !newAssignee.equals(baseObject.getAssignee()));
        Log.i(TAG, "assignTo: changed={}", changed);
        if (changed) {
            interactor.updateSettings(newAssignee, false, true, true, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.i(TAG, "assignTo: success");
                    if (view != null) {
                        view.showAssignee();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "assignTo: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onEntriesLoaded(List<Folder> attachmentList) {
        Log.i(TAG, "onAttachmentsCreated: attachments={}", attachmentList);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    public void updateTodoComment(Feed comment, String content, final List<String> groups) {
        if (comment == null) {
            return;
        }
        String keywordContent = content;
        String formattedContent = content;
        if (!TextUtils.isEmpty(content)) {
            formattedContent = content;
            for (Map.Entry<String, String> entry : TextReplacements.getReplacements().entrySet()) {
                formattedContent = formattedContent.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            // The original text is only sent along when a replacement changed it
            if (formattedContent.equals(content)) {
                keywordContent = "";
            } else {
                keywordContent = content;
            }
        }
        interactor.createEntry(comment.getTodoComment(), formattedContent, keywordContent, groups, null, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * The time goes to markRead together with true. The result is only logged, and the view is not
     * updated.
     */
    @Override
    public void setRemindMe(long timeInMillis) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", timeInMillis);
        if (interactor != null) {
            interactor.markRead(timeInMillis, true, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.i(TAG, "setRemindMe: success");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            Log.w(TAG, "setRemindMe: remind date is not changed!");
        }
    }

    /**
     * Loads the activity feeds once through loadItems and shows them as pinned. Failures are only
     * logged.
     */
    private void subscribeActivities() {
        if (interactor != null) {
            interactor.loadItems(new ResultCallback<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> response) {
                    if (view != null) {
                        view.showPinned(response);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "subscribeActivities errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Only takes effect if set before onBinderReady runs.
     */
    public void setFromMytodoList(boolean isFromMytodoList) {
        this.isFromMytodoList = isFromMytodoList;
    }

    @Override
    public void setDueDate(long dueTimeInMillis) {
        // The due time is passed to interactor.deleteBoard. Nothing happens without an interactor.
        if (interactor != null) {
            // Progress is hidden on success and on error. This method does not show it.
            interactor.deleteBoard(dueTimeInMillis, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    hideProgress();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Uses its own ViewTokenInteractor, shadowing the field, and reads the board through the
     * token. After that, it finds the to-do with baseObject's sequence in that board. The two
     * calls are nested, so the lookup runs only after the board read succeeds. Errors are only
     * logged.
     */
    public void loadBinder(String binderToken) {
        final ViewTokenInteractor interactor = new ViewTokenInteractor();
        interactor.setViewToken(binderToken);
        interactor.readBinder(null, new ResultCallback<Board>() {
            @Override
            public void onSuccess(Board response) {
                mBinder = response;
                interactor.findTodoObject(baseObject.getSequence(), new ResultCallback<Todo>() {
                    @Override
                    public void onSuccess(Todo response) {
                        mTodo = response;
                        if (mTodo != null) {
                            List<Folder> attachments = mTodo.getAttachments();
                            if (view != null) {
                                view.showAttachments(attachments);
                            }
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "findTodoObject errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "readBinder errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Returns null until loadBinder's board read succeeds. getTodo likewise stays null until the
     * lookup succeeds.
     */
    public Board getBinder() {
        return mBinder;
    }

    public Todo getTodo() {
        return mTodo;
    }
}
