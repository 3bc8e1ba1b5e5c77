/*
 * Creates a quick link as an image file in a binder, and also pins, unpins and removes links.
 * createQuickLink shows progress and then either uses the stored binder id directly or, when none
 * is set, loads the given binder through BinderInteractor2 and creates the image once it reports
 * ready. The content interactor's upload queue is answered by a validity and permission check that
 * reports failures to the view. The view is held between attachView and detachView, and every view
 * call is null-guarded, so callbacks arriving after detach are dropped.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import app.binder2.PinManager;
import app.interactor.BinderInteractor2;
import app.interactor.BoardFlowApi;
import app.interactor.ContentInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.UserBinder;
import app.interactor.AppContext;
import app.workflow.ServiceLocator;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

import permission.ConfirmCallback;

import app.conversation.Conversation;

import app.callback.BooleanCallback;

public class QuickLinkPresenter implements QuickLinkPresenterContract {

    /**
     * Set through setBinderId. When non-empty, it wins over any binder passed to createQuickLink
     * and makes onImageCreated receive null.
     */
    private String m_binderId;
    private QuickLinkView m_view;
    /**
     * Created lazily on the first updatePin call with that call's profile id, then reused, so
     * later calls keep the first profile id.
     */
    private PinManager m_pinService;

    /**
     * Returns true only when the binder is valid and permitted. Validity is checked first, and on
     * a failure the callback gets false and the view is told which check failed.
     */
    private boolean checkPermissions(Conversation binder, final ConfirmCallback callback) {
        if(!DialogUtils.isValidBinder(binder)) {
           notifyResult(callback, false);
           if(m_view != null) {
               m_view.showInvalidBinder();
           }
           return false;
        }
        if(!DialogUtils.hasPermission(binder)) {
            notifyResult(callback, false);
            if(m_view != null) {
                m_view.showPermissionDenied();
            }
            return false;
        }
        return true;
    }

    /**
     * Null-safe cancel, used to end the content interactor after either outcome.
     */
    private static void cancelTask(ContentInteractor task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The callback gets true only after both checks pass; checkPermissions has already sent false
     * otherwise, so the callback is answered once.
     */
    private void verifyThenNotify(Conversation binder, final ConfirmCallback callback) {
        if(!checkPermissions(binder, callback)) {
            return;
        }
        notifyResult(callback, true);
    }

    private static void notifyResult(final ConfirmCallback callback, boolean value) {
        if(callback != null) {
            callback.onResult(value);
        }
    }

    @Override
    public void attachView(QuickLinkView view) {
        m_view = view;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void detachView() {
        m_view = null;
    }

    @Override
    public void setBinderId(String binderId) {
        m_binderId = binderId;
    }

    @Override
    public void updatePin(String binderId, String orgId, boolean pinned, String userProfileId) {
        if(m_pinService == null) {
            m_pinService = new PinManager(ServiceLocator.getSdkClient(), userProfileId);
        }
        if(pinned) {
            // Success reports the new pin state to the view; errors are only logged and leave the
            // view unchanged.
            m_pinService.createPin2(binderId, orgId, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    if(m_view != null) {
                        m_view.onPinChanged(true);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("QuickLink", "create pin errorCode=" + errorCode + " ,message=" + message);
                }
            });
        } else {
            m_pinService.deletePin2(binderId, orgId, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    if(m_view != null) {
                        m_view.onPinChanged(false);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("QuickLink", "delete pin errorCode=" + errorCode + " ,message=" + message);
                }
            });
        }
    }

    /**
     * Loads the binder through a BinderInteractor2 on a board with the same id and creates the
     * image only from onReady. The load, error and failure callbacks all just hide the progress.
     */
    private void prepareBinderAndCreate(final UserBinder binder, final FolderItem folder, final String binderTitle, final String binderDescription, final long binderWidth, final long binderHeight, final String aspect, final String binderIcon) {
        final Board board = new Board();
        board.setBoardId(binder.getBoardId());
        BoardFlowApi interactor = new BinderInteractor2(board);
        interactor.setChangeAdapter(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onReady(boolean ready) {
                // Runs on any onReady call, whatever the value of the ready flag.
                createQuickLinkImage(board, folder, binderTitle, binderDescription, binderWidth, binderHeight, aspect, binderIcon);
            }

            @Override
            public void onLoadError(int code, String msg) {
                if(m_view != null) {
                    m_view.hideProgress();
                }
            }

            @Override
            public void onError(int code, String msg) {
                if(m_view != null) {
                    m_view.hideProgress();
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                if(m_view != null) {
                    m_view.hideProgress();
                }
            }
        });
        // Called after the adapter is attached, so the adapter receives the results of this load.
        interactor.bindBinder(binder, null);
    }

    private void createQuickLinkImage(final Board board, FolderItem folder, final String binderTitle, final String binderDescription, final long binderWidth, final long binderHeight, final String aspect, final String binderIcon) {
        final ContentInteractor contentInteractor = new FileImportInteractorImpl();
        contentInteractor.setBoard(board);
        // The queue's confirmation request for a binder is answered by verifyThenNotify.
        contentInteractor.setUploadQueue((binder, callback) -> {
            verifyThenNotify(binder, callback);
        });
        contentInteractor.createImageFile4(null, folder, binderTitle, binderDescription, binderWidth, binderHeight, aspect, binderIcon, false, null, new ResultCallback<FileItem>() {
            @Override
            public void onSuccess(FileItem fileItem) {
                if(m_view != null) {
                    // The board goes to the view only when no binder id is stored, that is, for a
                    // binder loaded by prepareBinderAndCreate; otherwise the view gets null.
                    m_view.onImageCreated(TextUtils.isEmpty(m_binderId) ? board : null);
                    m_view.hideProgress();
                }
                // The interactor is cancelled after either outcome, once its single result has
                // arrived.
                cancelTask(contentInteractor);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e("QuickLink", "createImageFile errorCode = {}, message = {}", errorCode, message);
                if(m_view != null) {
                    m_view.hideProgress();
                }
                cancelTask(contentInteractor);
            }
        });
    }

    @Override
    public void removeLink(String url) {
        // Empty URLs are skipped, and the delete result is ignored in both outcomes.
        if(!TextUtils.isEmpty(url)) {
            AppContext.deleteLink(url, 0, new BooleanCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    @Override
    public void createQuickLink(UserBinder binder, FolderItem folder, String binderTitle, String binderDescription, long binderWidth, long binderHeight, String aspect, String binderIcon) {
        if(m_view != null) {
            m_view.showProgress();
        }
        // A stored binder id wins: the board is built from it, and the binder argument is not
        // used.
        if(!TextUtils.isEmpty(m_binderId)) {
            Board board = new Board();
            board.setBoardId(m_binderId);
            createQuickLinkImage(board, folder, binderTitle, binderDescription, binderWidth, binderHeight, aspect, binderIcon);
        } else if(binder != null) {
            prepareBinderAndCreate(binder, folder, binderTitle, binderDescription, binderWidth, binderHeight, aspect, binderIcon);
        } else {
            // With neither a binder id nor a binder, this is logged and the progress is hidden.
            Log.i("QuickLink", "createImageFile: no binder object!");
            if(m_view != null) {
                m_view.hideProgress();
            }
        }
    }
}
