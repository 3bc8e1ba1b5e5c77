/*
 * Saves web content into a binder, either a URL as a bookmark file or a local image as a clip
 * file, and announces each file it creates on the default EventBus. initialize builds a Board that
 * carries only the binder's board id and binds a file import interactor to it. When a
 * ChatController is cached under that id, its presenter becomes the interactor's upload queue.
 * Both save methods depend on that interactor, so they only log and return if initialize got a
 * null binder or detachView has already run.
 */
package com.belrazo.binder.ui.webclip;

import org.greenrobot.eventbus.EventBus;

import app.core.ValueCache;
import app.chat3.ChatController;
import app.livechat.MEPClientDelegate;
import app.model.Payload;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardInteractor;
import app.interactor.ContentInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.MediaUtils;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.UserBinder;
import app.page.BasePresenter;

import com.belrazo.util.Log;

import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class WebClipPresenterImpl extends BasePresenter<Object, UserBinder> implements WebClipPresenter {
    private static final String TAG = "i";
    private ChatController chatController;
    private Board interactor;
    private ContentInteractor fileInteractor;

    /**
     * Wraps the created file in a Payload of type 122 so that subscribers elsewhere receive it;
     * this runs only from success callbacks.
     */
    private void publishFile(final FileItem fileItem) {
        Payload eBusPayload = new Payload(122);
        eBusPayload.setData(fileItem);
        org.greenrobot.eventbus.EventBus.getDefault().post(eBusPayload);
    }

    @Override
    public void initialize(UserBinder userBinder) {
        if (userBinder == null) {
            return;
        }
        interactor = new Board();
        interactor.setId(userBinder.getBoardId());
        fileInteractor = new FileImportInteractorImpl();
        fileInteractor.setBoard(interactor);
        // The cached ChatController is optional; without it the interactor gets no upload queue.
        chatController = (ChatController) ValueCache.getInstance().get(userBinder.getBoardId(), "ChatController");
        if (chatController != null) {
            fileInteractor.setUploadQueue(chatController.getPresenter());
        }
        fileInteractor.init2(null, MEPClientDelegate.getCustomContentHandler());
    }

    @Override
    public void detachView() {
        super.detachView();
        if (fileInteractor != null) {
            // Nulling the field after reset turns later saveBookmark and saveWebClip calls, and
            // any still-pending saveWebClip fetch callback, into no-ops.
            fileInteractor.reset();
            fileInteractor = null;
        }
    }

    @Override
    public void saveBookmark(String url, FolderItem folderItem, String title) {
        if (fileInteractor == null) {
            Log.e(TAG, "createUrlFile mInteractor is null");
            return;
        }
        // A null or empty URL is rejected before any request is made; folderItem and title are
        // passed through as given.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }
        fileInteractor.createUrlFile3(null, folderItem, url, title, false, null, new ResultCallback<FileItem>() {
            @Override
            public void onSuccess(FileItem fileItem) {
                publishFile(fileItem);
            }

            @Override
            public void onError2(int i, String s) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", i, s);
            }
        });
    }

    @Override
    public void saveWebClip(FolderItem folderItem, String localPath, final String name, final long imageWidth, final long imageHeight, final String imageMask, final String mimeType) {
        if (fileInteractor == null) {
            Log.e(TAG, "createImageFile mInteractor is null");
            return;
        }
        // A separate BoardInteractor, subscribed to the same board, lists existing files so the
        // clip name can go through MediaUtils.getUniqueNameFromItems against them; it is cleared
        // in both callbacks.
        BoardInteractor boardInteractor = new BinderFileFolderInteractorImpl();
        boardInteractor.subscribeEvents(interactor, null, null);
        boardInteractor.fetchMember(null, new ResultCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> list) {
                boardInteractor.clearCache();
                // The fetch is asynchronous, so the view may have been detached in the meantime; a
                // null fileInteractor here means the clip is dropped.
                if (fileInteractor == null) {
                    return;
                }
                String originName = name;
                // With no name given, the file name of localPath is used; for example,
                // "/sdcard/Pictures/clip.png" gives "clip.png".
                if (TextUtils.isEmpty(name)) {
                    originName = new File(localPath).getName();
                }
                final String uniqueName = MediaUtils.getUniqueNameFromItems(originName, list);
                fileInteractor.createImageFile4(null, folderItem, localPath, uniqueName, imageWidth, imageHeight, imageMask, mimeType, false, null, new ResultCallback<FileItem>() {
                    @Override
                    public void onSuccess(FileItem fileItem) {
                        publishFile(fileItem);
                    }

                    @Override
                    public void onError2(int i, String s) {
                        Log.e(TAG, "createImageFile errorCode = {}, message = {}", i, s);
                    }
                });
            }

            @Override
            public void onError2(int i, String s) {
                boardInteractor.clearCache();
                Log.e(TAG, "subscribeSubFiles errorCode = {}, message = {}", i, s);
            }
        });
    }
}
