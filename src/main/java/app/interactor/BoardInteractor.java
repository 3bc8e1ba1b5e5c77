/*
 * Declares board-level operations on folders, binders and members. Most of them report through a
 * ResultCallback, and inviteUser, shareBinder and exportBinders report through Listener instead.
 * Ongoing changes come back through the nested listeners. BoardListener covers pages, files,
 * refresh and member changes, MemberEventListener adds member add, update and remove calls, and
 * SignDocumentListener covers event lists. subscribeEvents registers a pair of them for one Board,
 * and unsubscribeEvents takes the same pair back.
 */
package app.interactor;

import java.util.List;

import app.conversation.Conversation;
import app.chat.MessageInterceptor;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.UserBinder;

public interface BoardInteractor {

    void clearCache();

    void fetchFolders(ResultCallback<List<SignDocument>> callback);

    void subscribeSubFolders(FolderItem binder, ResultCallback<List<FolderItem>> callback);

    void isMember(String folderId, FolderItem binder, ResultCallback<Boolean> callback);

    /**
     * Reports through Listener, whose onDone carries three string ids, rather than through a typed
     * ResultCallback.
     */
    void inviteUser(FolderItem binder, Listener listener);

    void deleteBinder(FileItem binder, ResultCallback<Void> callback);

    void deleteBinders(List<FileItem> binders, ResultCallback<Void> callback);

    void createBinder(List<FileItem> binder, String conversationId, FolderItem binderItem,
                      List<String> pagePos, boolean isStream, boolean isUpload,
                      List<Conversation> chatMembers, ResultCallback<List<FileItem>> callback);

    void fetchBinders(ResultCallback<List<SignDocument>> callback);

    void shareBinder(FileItem binder, Listener listener);

    void addMembers(List<BinderPage> pages, String msg, FolderItem binder, ResultCallback<Void> callback);

    void fetchMember(FolderItem binder, ResultCallback<List<FileItem>> callback);

    void removeMembers(List<FileItem> folderItems, UserBinder users, FolderItem binder,
                       List<String> wfGroups, ResultCallback<Void> callback);

    void findMember(String userId, FolderItem binder, ResultCallback<FolderItem> callback);

    void setMemberAdmin(FolderItem binder, boolean isEvent, ResultCallback<Void> callback);

    void updateMembers(List<FolderItem> folderItems, List<FileItem> files, List<BinderPage> pages, List<String> members, String msg, ResultCallback<Void> callback);

    void subscribeEvents(Board folder, BoardInteractor.MemberEventListener listener,
                         SignDocumentListener itemListener);

    /**
     * Takes the same listener pair as subscribeEvents, plus an isEvent flag that subscribeEvents
     * does not take.
     */
    void unsubscribeEvents(Board folder, boolean isEvent, BoardInteractor.MemberEventListener listener,
                           SignDocumentListener itemListener);

    void exportBinders(List<FileItem> binder, List<BinderPage> chatExported,
                       Listener listener);

    void moveBinders(List<FileItem> chatExported, UserBinder members, FolderItem board,
                     ResultCallback<List<FileItem>> callback);

    void renameBinderItem(FileItem chatExported, String docName, ResultCallback<Void> callback);

    void renameBinder(FolderItem binder, String docName, ResultCallback<Void> callback);

    void setListener(MessageInterceptor interceptor);

    /**
     * Because it extends BoardListener, an implementation must also provide every page, file,
     * refresh and member-change method declared there.
     */
    interface MemberEventListener extends BoardListener {
        void onMembersAdded(List<FolderItem> added);

        void onMembersUpdated(List<FolderItem> updated);

        void onMembersRemoved(List<FolderItem> removed);
    }

    interface BoardListener {
        void onPagesAdded(List<BinderPage> added);

        void onFilesAdded(List<FileItem> added);

        void onPagesRemoved(List<BinderPage> removed);

        void onFilesUpdated(List<FileItem> updated);

        void onPagesUpdated(List<BinderPage> items);

        void onFilesRemoved(List<FileItem> folders);

        /**
         * Carries no data. onMemberChanged below carries one FolderItem rather than a list.
         */
        void onRefresh();

        void onMemberChanged(FolderItem binder);
    }

    interface SignDocumentListener {
        void onEventsAdded(List<SignDocument> added);

        void onEventsRemoved(List<SignDocument> removed);

        void onEventsUpdated(List<SignDocument> updated);
    }
}
