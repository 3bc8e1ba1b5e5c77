/*
 * Declares every call the chat screen makes on its presenter: loading, deleting and updating
 * feeds, sending messages, voice and postbacks, member, binder and file actions, and the yes/no
 * queries the screen uses to set its own state. Because it extends Presenter typed with
 * PendingInvitesView and UserBinder, plus DescriptionListener and share.SharePresenter, an
 * implementation must also provide every method of those three types. tryHandleInvite is the only
 * method with a body. It forwards to openLink, so unless an implementation overrides it, openLink
 * decides how invites are handled.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;

import app.interactor.ResultCallback;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.Note;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.page.Presenter;

import java.util.List;

/**
 * The chat screen's presenter as ChatFragment calls it (ChatPresenterImpl); it also hears the
 * description that the description editor saves.
 */
public interface ChatPresenter extends Presenter<PendingInvitesView, UserBinder>, DescriptionListener, share.SharePresenter {

    void cancelUploading(Feed chatItem);

    void deleteFeed(Feed feed);

    void deleteFileFeedFiles(Feed feed);

    void deletePageComment(Feed feed);

    void deletePureTodo(Feed feed);

    /**
     * deleteSignatureFile and deleteSignatureFiles have the same parameter. Only the method called
     * tells the two requests apart, so both must be kept when either is changed.
     */
    void deleteSignatureFile(Feed feed);

    void deleteSignatureFiles(Feed feed);

    void deleteTodoComment(Feed feed);

    void deleteTodoFiles(Feed feed);

    boolean handleError(int errorCode, String message);

    boolean isInputAllowed();

    void loadMembers();

    /**
     * Unlike loadMore, this also takes the current feed count and an auto-load flag. The count is
     * a boxed Integer, so the type lets callers pass null.
     */
    void loadMoreFeeds(boolean backward, Integer currentFeedCount, boolean autoLoad);

    /**
     * tryHandleInvite also reaches this method, passing email as from, token as uniqueId and jwt
     * as name. Reordering these parameters changes how invite links are read.
     */
    boolean openLink(String from, String uniqueId, String name);

    void release();

    void reloadFeeds();

    /**
     * Five of the six arguments are Strings or string lists passed by position. Swapping content
     * with richContent, or order with urlPreview, would still compile.
     */
    void sendTextMessage(String content, String richContent, long duration, String order, List<String> attachments, String urlPreview);

    void sendQuickText(String content, List<String> mentions);

    void sendTypingIndication();

    void sendVoiceMessage(Feed audioFeed, String newAudioPath, long audioCurrentDuration, String source);

    /**
     * The feed sequence is a boxed Long, so the type admits null here.
     */
    void setBaseFeed(String binderId, Long feedSequence);

    void setChatVisible(boolean chatVisible_);

    void setFavorite(Feed feed, boolean favorite);

    void setPendingTodo(Todo todo);

    void setRemindMe(Todo todo, long timeInMills);

    boolean shouldShowBanner();

    void updateCommentOffline(Feed feed, String content, List<String> attachments, boolean force, String urlPreview);

    void updatePageComment(Feed feed, String content, List<String> attachments);

    void updateTodoComment(Feed sourceFeed, String content, List<String> attachments);

    void removeFeed(Feed feed, boolean force);

    void showFeed(String key);

    void loadLatestFeeds();

    void requestRelationByUrl(View imageView, String url);

    void sendComment(Note comment);

    void resyncBoard();

    void loadMore(boolean backward);

    void refreshInputState();

    /**
     * Takes a FeedEntry rather than a Feed, unlike setFavorite just above.
     */
    void setBookmark(FeedEntry feedRef, boolean pined);

    boolean isAllFeedsLoaded();

    boolean openRelation();

    void setShowInboxTip(boolean showTip);

    /**
     * The callback is typed Void, so any value it delivers can only be null; the call is only
     * reporting that it finished.
     */
    void switchToNewBinder(ResultCallback<Void> callback);

    void updateToolbar();

    void requestRelation(View anchor);

    void addTodo(String content, List<String> attachments);

    void requestFeedLink(Feed feed);

    void performFeedAction(Feed feed);

    void deletePostback(Feed feed);

    void onMemberSelected(BoardCollaborator member);

    void requestDownloadUrl(String publicUrl, FileResource fileRes);

    void setSelectionMode(boolean selectionMode);

    void updateRoomStatus(long status);

    void shareFileToBinder(Feed sourceFeed, UserBinder targetBinder, long fileRefSeq);

    /**
     * This has the same signature as DescriptionListener.sendBotPostback. One implementing method
     * therefore satisfies both declarations, and changing either signature splits them into two
     * methods.
     */
    void sendBotPostback(Feed feed, String label, String value, String iconUrl, String image);

    void setUnfollow(boolean isUnFoLlow);

    void requestPageDownloadUrl(String binderId, List<BinderPage> pages, boolean isVideo);

    boolean isInviter();

    void sharePublicFile(Feed feed, FileResource resource);

    boolean hasBoardOwnerDelegate();

    boolean isBinderUpToDate();

    void setPendingCopyFiles(List<FileItem> files);

    void requestFilePublicUrl(FileItem file, List<BinderPage> pages);

    boolean canCopyMoveToAnotherBinder();

    int getChatType();

    /**
     * Takes a uniqueId and name pair in the same order as openLink.
     */
    void setPinned(String uniqueId, String name, boolean selected);

    boolean isDirectChat();

    boolean canAddFile();

    boolean isEditable();

    void uploadOpenInFiles(UserBinder binderModel);

    void markAsUnarchived(boolean unArchive);

    void removeMember(String memberId);

    boolean startMeet();

    void markRead(boolean fullCount);

    void setFeedUnread(Feed feed);

    boolean showMemberDetail(BoardCollaborator user);

    // The calls of the chat screen (ChatFragment) on its presenter.
    void sendEmail(FeedEntry entry, boolean toBinder);

    void shareMeetRecording(Feed feed, UserBinder meet, long recordingSequence);

    void deleteChatReply(Feed feed);

    void scrollToFeed(Feed feed);

    void openEditHistory(String type, String objectId, boolean unedited);

    void appendDocument(Note comment);

    void cancel();

    void setAutoLoad(boolean autoLoad);

    void submitPopupAction(View anchor, String text);

    void confirmPopupAction(View anchor);

    void deleteTransactionFeed(Feed feed);

    void setTransactionReminder(Transaction transaction, long time);

    void deleteComment(Note comment);

    boolean isAttachDisabled();

    void cancelPendingAction();

    void confirmAction(boolean confirmed);

    boolean isMentionUnsupported();

    void openBinder(UserBinder binder);

    void onComposingChanged(boolean composing);

    void setVoiceButtonPressed(boolean pressed);

    boolean unsubscribeWorkflows();

    /**
     * As with switchToNewBinder, the callback is typed Void, so no value comes back beyond
     * completion.
     */
    void requestTimeout(ResultCallback<Void> callback);

    boolean isPaused();

    void setInputEnabled(boolean enabled);

    void setHasUnread(boolean hasUnread);

    /**
     * Returns the same type that Presenter is parameterised with as its model.
     */
    UserBinder getUserBinder();

    /**
     * Takes PendingInvitesView, the same type that Presenter is parameterised with as its view.
     */
    void setInvitationView(PendingInvitesView view);

    void deleteEsignAttachment(Feed feed);

    void deleteActionAttachment(Feed feed);

    void deleteTransaction(Feed feed);

    boolean hasDescriptionHeader();

    boolean needsReset();

    void dialMissedCall(BoardCollaborator member);

    void handleItemAction(Feed feed, FileResource resource);

    boolean handleMemberClick(BoardCollaborator member);

    boolean hasMoreFeeds();

    boolean isCurrent();

    boolean isFeedRequestPending();

    boolean isInBinder();

    boolean isPageVisible();

    boolean isSendingInvitation();

    void onBinderUpdated();

    void onInviteClicked(View anchor);

    void onOfficeStatusChanged();

    void openFile(FileItem file, BinderPage page);

    void setCopiedResources(List<FileItem> resources);

    void setEditingTarget(Feed feed, String text);

    void setHasUnreadFeeds(boolean hasUnread);

    void setLoading(boolean loading);

    void setStatus(long status);

    void startRecording(String path);

    /** The invite link goes to the host's link action, as openLink; false when the chat must show it. */
    default boolean tryHandleInvite(String email, String token, String jwt) {
        // For example, tryHandleInvite(e, t, j) becomes openLink(e, t, j). Here the email fills
        // from, the token fills uniqueId, and the jwt fills name, and openLink's boolean is
        // returned unchanged.
        return openLink(email, token, jwt);
    }
}
