package com.belrazo.binder.ui.chat;

import app.model2.Feed;
import app.model2.Todo;
import app.model2.UserBinder;
import app.page.Presenter;

import java.util.List;

/**
 * The chat screen's presenter as ChatFragment calls it (ChatPresenterImpl); it also hears the
 * description that the description editor saves.
 */
public interface ChatPresenter extends Presenter<PendingInvitesView, UserBinder>, DescriptionListener {

    void cancelUploading(Feed chatItem);

    void deleteFeed(Feed feed);

    void deleteFileFeedFiles(Feed feed);

    void deletePageComment(Feed feed);

    void deletePureTodo(Feed feed);

    void deleteSignatureFile(Feed feed);

    void deleteSignatureFiles(Feed feed);

    void deleteTodoComment(Feed feed);

    void deleteTodoFiles(Feed feed);

    boolean handleError(int errorCode, String message);

    boolean isInputAllowed();

    void loadMembers();

    void loadMoreFeeds(boolean backward, Integer currentFeedCount, boolean autoLoad);

    boolean openLink(String from, String uniqueId, String name);

    void release();

    void reloadFeeds();

    void sendTextMessage(String content, String richContent, long duration, String order, List<String> attachments, String urlPreview);

    void sendTypingIndication();

    void sendVoiceMessage(Feed audioFeed, String newAudioPath, long audioCurrentDuration, String source);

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
}
