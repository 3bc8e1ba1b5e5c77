/*
 * Presenter for the web note editor that creates new notes and updates existing note pages,
 * reporting failures through the attached WebNoteEditorCallback. initialize builds a Board with
 * the binder's id and a file import interactor bound to it, using the cached ChatController's
 * presenter as upload queue when one exists. It also creates a subscribed board interactor for
 * listing folder files. A page interactor for auto-save, observation and content updates is
 * created first, even for a null binder. insertWebNote chains listing, creation and auto-save
 * setup, then ends the session by calling detachView itself.
 */
package com.belrazo.binder.ui.webnote;

import app.core.ValueCache;
import app.chat3.ChatController;
import app.livechat.MEPClientDelegate;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BinderInteractor;
import app.interactor.BoardInteractor;
import app.interactor.ContentInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.PageInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.MediaUtils;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignatureElement;
import app.model2.UserBinder;
import app.page.BasePresenter;

import com.belrazo.util.Log;

import java.util.List;

public class WebNotePresenter extends BasePresenter<WebNoteEditorCallback, UserBinder> implements WebNoteView {
    private static final String TAG = "s";
    /**
     * Subscribed to the board in initialize; insertWebNote uses it to list a folder's files, and
     * detachView clears and nulls it.
     */
    private BoardInteractor pageInteractor;
    private ChatController chatController;
    private Board interactor;
    private ContentInteractor fileInteractor;
    /**
     * Single page interactor shared by updateAutoSaveSettings, observePage, updateWebNote and the
     * auto-save step of insertWebNote; detachView releases it.
     */
    private BinderInteractor autoSaveInteractor;

    @Override
    public void updateEditorType(final BinderPage binderPage, int type) {
        Log.d(TAG, "updateEditorType: ");
        if (binderPage != null) {
            // A fresh PageInteractorImpl for each call, separate from autoSaveInteractor and
            // attached to the given page without an event listener.
            BinderInteractor pageInteractor = new PageInteractorImpl();
            pageInteractor.attachPage(binderPage, null);
            pageInteractor.updateEditorType(type, new ResultCallback<Void>() {
                // Success needs no action; only failure reaches the view.
                @Override
                public void onSuccess(Void avoid) {
                }

                @Override
                public void onError2(int errorCode, String errorDes) {
                    if (view != null) {
                        view.showEditorTypeError();
                    }
                }
            });
        } else {
            Log.w(TAG, "updateEditorType: invalid page!");
        }
    }

    @Override
    public void initialize(UserBinder userBinder) {
        // Created before the null check, so the methods that use only this interactor have one
        // even when userBinder is null.
        autoSaveInteractor = new PageInteractorImpl();

        if (userBinder == null) {
            return;
        }
        interactor = new Board();
        interactor.setId(userBinder.getBoardId());
        fileInteractor = new FileImportInteractorImpl();
        fileInteractor.setBoard(interactor);
        chatController = (ChatController) ValueCache.getInstance().get(userBinder.getBoardId(), "ChatController");
        if (chatController != null) {
            fileInteractor.setUploadQueue(chatController.getPresenter());
        }
        fileInteractor.init2(null, MEPClientDelegate.getCustomContentHandler());
        pageInteractor = new BinderFileFolderInteractorImpl();
        pageInteractor.subscribeEvents(interactor, null, null);
    }

    @Override
    public void attachView(WebNoteEditorCallback webNoteEditorCallback) {
        super.attachView(webNoteEditorCallback);
    }

    @Override
    public void updateAutoSaveSettings(BinderPage binderPage, boolean autoSaveEnabled) {
        Log.d(TAG, "updateAutoSaveSettings()");
        // The page is passed explicitly; failure is logged and reported through showAutoSaveError.
        autoSaveInteractor.setAutoSaveNote(binderPage, autoSaveEnabled, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "updateAutoSaveSettings() onCompleted");
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "updateAutoSaveSettings() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.showAutoSaveError();
                }
            }
        });
    }

    @Override
    public void insertWebNote(final FolderItem folderItem, final String title, final String name, final int width, final int
            height, final String content, int editorType, final boolean autoSaveEnabled) {
        // Needs initialize with a non-null binder to have run since the last detachView, because
        // pageInteractor and fileInteractor are used directly. Steps are: list the folder's files,
        // pick a name via getUniqueNameFromItems, create the note, then set auto-save on its first
        // page.
        pageInteractor.fetchMember(folderItem, new ResultCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> list) {
                String uniqueName = MediaUtils.getUniqueNameFromItems(name, list);
                fileInteractor.createWebNote(folderItem, title, uniqueName, width, height, content, false, null, editorType, new ResultCallback<FileItem>() {
                    @Override
                    public void onSuccess(FileItem fileItem) {
                        // Whichever way the auto-save call ends, detachView closes the session, so
                        // an auto-save failure is never shown to the view.
                        autoSaveInteractor.setAutoSaveNote(fileItem.getFirstPage(), autoSaveEnabled, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                detachView();
                            }

                            @Override
                            public void onError2(int i, String s) {
                                detachView();
                            }
                        });
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                        if (view != null) {
                            view.showError(errorCode, errorMsg);
                        }
                        // Both failure paths show the error and then detach, so a failed insert
                        // also ends the session.
                        detachView();
                    }
                });
            }

            @Override
            public void onError2(int i, String s) {
                Log.e(TAG, "insertWebNote() onError, errorCode={}, message={}", i, s);
                if (view != null) {
                    view.showError(i, s);
                }
                detachView();
            }
        });
    }

    @Override
    public void detachView() {
        // super.detachView runs first, then each interactor is torn down; pageInteractor and
        // fileInteractor are nulled, but autoSaveInteractor keeps its reference after release.
        super.detachView();
        if (pageInteractor != null) {
            pageInteractor.clearCache();
            pageInteractor = null;
        }
        if (fileInteractor != null) {
            fileInteractor.reset();
            fileInteractor = null;
        }
        if (autoSaveInteractor != null) {
            autoSaveInteractor.release();
        }
    }

    /**
     * Attaching here decides which page later updateWebNote calls write to.
     */
    @Override
    public void observePage(BinderPage binderPage) {
        // Only onPageUpdated does anything, and it just logs; the other page events are ignored.
        // The listener is attached before subscribe is called.
        autoSaveInteractor.attachPage(binderPage, new BinderInteractor.PageEventListener() {
            @Override
            public void onPageVectorUpdated() {
            }

            @Override
            public void onElementsAdded(List<SignatureElement> list) {
            }

            @Override
            public void onCommentsAdded(List<CommentPositionBinder> list) {
            }

            @Override
            public void onPageDeleted() {
            }

            @Override
            public void onElementsRemoved(List<SignatureElement> list) {
            }

            @Override
            public void onCommentsRemoved(List<CommentPositionBinder> list) {
            }

            @Override
            public void onElementsUpdated(List<SignatureElement> list) {
            }

            @Override
            public void onPageUpdated() {
                Log.d(TAG, "onPageUpdated()");
            }

            @Override
            public void onCommentsUpdated(List<CommentPositionBinder> list) {
            }
        });
        autoSaveInteractor.subscribe();
    }

    @Override
    public void updateWebNote(BinderPage binderPage, String filePath, boolean vector) {
        Log.d(TAG, "updateWebNote(), filePath={}", filePath);
        // Acts on the page that autoSaveInteractor is attached to. Failures are logged and
        // reported to the view.
        autoSaveInteractor.updateVector(filePath, vector, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "updateWebNote() onCompleted");
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "updateWebNote() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.showError(errorCode, errorMessage);
                }
            }
        });
    }
}
