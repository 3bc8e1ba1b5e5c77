/*
 * Creates a temporary board and a whiteboard file in it, then opens the file for annotation once
 * its update arrives, through a chain of callbacks. createTempBoard asks the binder interactor for
 * a temporary binder; on success CreateTempBoardCallback subscribes to that board's events and
 * fetches its members; on success CreateWhiteboardFileCallback asks a file-import interactor to
 * create the whiteboard file with the requested size and title, and SubscribeCallback then resets
 * that importer. An error at any stage is logged and ends the chain. deleteTempBinder removes the
 * temporary board separately and only logs the outcome.
 */
package app.media2;

import app.interactor.AppContext;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.util.Log;

import java.util.List;

import app.core.InteractorFactory;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.UserBinder;

public class WhiteboardHelper {
    public static final String TAG = "h1";

    public static void createTempBoard(FolderItem folder, int width, int height, String title) {
        InteractorFactory.getInstance().createBinderInteractor().createTempBinder(new CreateTempBoardCallback(width, height, title));
    }

    /**
     * Holds the size and title so later stages can read them through their outer references.
     */
    static class CreateTempBoardCallback implements ResultCallback<UserBinder> {
        final int width;
        final int height;
        final String title;

        CreateTempBoardCallback(int width, int height, String title) {
            this.width = width;
            this.height = height;
            this.title = title;
        }

        @Override
        public void onError2(int errorCode, String message) {
            Log.e(TAG, "createTempBoard, errorCode={}, message={}", errorCode, message);
        }

        @Override
        public void onSuccess(UserBinder entity) {
            Board binder = new Board();
            // The new Board carries only the created binder's id, which the interactors below use
            // to address it.
            binder.setObjectId(entity.getId());
            BinderFileFolderInteractorImpl interactor = new BinderFileFolderInteractorImpl();
            // Subscribing before fetchMember starts the creation chain puts this listener in place
            // before the file update can arrive; all other events are ignored.
            interactor.subscribeEvents(binder, new BoardInteractor.MemberEventListener() {

                @Override
                public void onRefresh() {

                }

                @Override
                public void onPagesAdded(List<BinderPage> pageItems) {

                }

                @Override
                public void onMembersAdded(List<FolderItem> memberItems) {

                }

                @Override
                public void onMembersUpdated(List<FolderItem> memberItems) {

                }

                @Override
                public void onMembersRemoved(List<FolderItem> memberItems) {

                }

                @Override
                public void onMemberChanged(FolderItem item) {

                }

                @Override
                public void onPagesUpdated(List<BinderPage> pageItems) {

                }

                @Override
                public void onFilesAdded(List<FileItem> fileItems) {

                }

                @Override
                public void onFilesRemoved(List<FileItem> fileItems) {

                }

                @Override
                public void onPagesRemoved(List<BinderPage> pageItems) {
                }

                @Override
                public void onFilesUpdated(List<FileItem> readyFileItems) {
                    // Only the first file in the update is checked, and navigation happens only
                    // when its first page exists and has page type 0.
                    FileItem fileItem = readyFileItems.get(0);
                    if (fileItem != null && fileItem.getFirstPage() != null
                            && fileItem.getFirstPage().getPageType() == 0) {
                        // Uses the application context, so the navigator is called without an
                        // activity.
                        Navigator.navigateToAnnotationView(AppContext.getAppContext(), binder, fileItem, true);
                        if (interactor != null) {
                            // Clears the interactor's cache after navigating.
                            interactor.clearCache();
                        }
                    }
                }
            }, null);
            // The fetched members are not used; success only moves the chain on to file creation.
            interactor.fetchMember(null, new CreateWhiteboardFileCallback(this, binder));

        }
    }

    static class CreateWhiteboardFileCallback implements ResultCallback<List<FileItem>> {
        final CreateTempBoardCallback outer;
        final Board detail;

        CreateWhiteboardFileCallback(CreateTempBoardCallback outer, Board detail) {
            this.outer = outer;
            this.detail = detail;
        }

        @Override
        public void onError2(int errorCode, String message) {
            Log.e(TAG, "createWhiteboardFile, errorCode={}, message={}", errorCode, message);
        }

        @Override
        public void onSuccess(List<FileItem> ret) {
            // A new importer bound to the board does the file creation.
            FileImportInteractorImpl uploader = new FileImportInteractorImpl();
            uploader.setBoard(detail);
            // width, height and title come from the CreateTempBoardCallback that started the
            // chain.
            uploader.createWhiteboardFile2(null, outer.width, outer.height,
                    outer.title, false, null, new SubscribeCallback(this, uploader));
        }
    }

    static class SubscribeCallback implements ResultCallback<FileItem> {
        final CreateWhiteboardFileCallback outer;
        final FileImportInteractorImpl importer;

        SubscribeCallback(CreateWhiteboardFileCallback outer, FileImportInteractorImpl importer) {
            this.outer = outer;
            this.importer = importer;
        }

        @Override
        public void onError2(int errorCode, String message) {
            Log.e(TAG, "subscribeSubFiles, errorCode={}, message={}", errorCode, message);
            // The importer is reset on failure just as on success.
            if (importer != null) {
                importer.reset();
            }
        }

        @Override
        public void onSuccess(FileItem fileItem) {
            if (importer != null) {
                importer.reset();
            }
        }
    }

    public static void deleteTempBinder() {
        // The outcome is only logged; the caller gets no result.
        InteractorFactory.getInstance().createBinderInteractor().deleteTempBoard(new ResultCallback<Void>() {
            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "delete temp binder failed");
            }

            @Override
            public void onSuccess(Void ret) {
                Log.d(TAG, "delete temp binder success");
            }
        });
    }
}
