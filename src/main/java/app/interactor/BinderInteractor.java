package app.interactor;

import java.util.List;

import app.conversation.Conversation;
import app.chat.MessageInterceptor;
import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.Note;
import app.model2.SignatureElement;
import app.model2.SignatureElement2;
import app.model2.Submission;
import app.model2.User;
import app.chat.ChatSettings;
import app.workflow.DataListener;

/**
 * Element, note, submission and comment-position operations. Each outcome reaches the caller
 * through a ResultCallback.
 */
public interface BinderInteractor {
    void clearCache();

    void addListener(BinderPage binder, BinderListener listener);

    void removeBefore(long oldestFirst, ResultCallback<Void> callback);

    void syncAll(ResultCallback<Void> callback);

    void updateSignatureElement(SignatureElement elem, String img, List<String> users, List<String> chatExported, ResultCallback<SignatureElement> callback);

    void updateNoteDetails(Note note, int elementId, int top, String img, String users, List<String> chatExported, Conversation folder, ChatSettings messageListener, ResultCallback<Void> callback);

    void removeElement(SignatureElement elem, ResultCallback<Void> callback);

    void completeElement(SignatureElement elem, ResultCallback<Void> callback);

    void release();

    void signElement(SignatureElement2 elem, String binderId, String pageNumber, String userId, ResultCallback<Void> callback);

    void setDataListener(DataListener<ChatSettings> dataListener);

    void fetchSignatureElements(ResultCallback<List<SignatureElement>> callback);

    void fetchCommentPositions(ResultCallback<List<CommentPositionBinder>> callback);

    void updateSignatureStatus(SignatureElement2 elem, String binderId, String pageNumber, String userId, boolean share, ResultCallback<Void> callback);

    void createNote(String binderId, String pageNumber, List<String> users, String content, long top, ResultCallback<Note> callback);

    void deleteNote(Note note, ResultCallback<Void> callback);

    void updateOrCreateNote(String msg, String clazz, List<String> binderPage, String chatExported, long token, Note chatMembers, Conversation binder, ChatSettings conversation, ResultCallback<Note> callback);

    void updateSignatureElementDetails(SignatureElement elem, String img, List<String> users, List<String> chatExported, ResultCallback<Void> callback);

    void updateSubmission(Submission sub, String interactorImpl, String binderId, String pageNumber, int userId, ResultCallback<Void> callback);

    void deleteElements(List<SignatureElement> elements, ResultCallback<Void> callback);

    /**
     * Identifies the element by its int id, whereas removeElement and deleteElements take element
     * objects.
     */
    void deleteElement(int elementId, ResultCallback<Void> callback);

    void fetchElementsByPage(String url, int page, ResultCallback<SignatureElement> type);

    void createCommentPosition(int messageId, int parentMsgId, String pageNumber, String userId, String addedMsgId, long type, List<String> member, Conversation channel, ChatSettings call, ResultCallback<CommentPositionBinder> flow);

    void deleteSubmission(Submission sub, ResultCallback<Void> callback);

    void setEnabled(String binderId, boolean enabled, ResultCallback<Void> callback);

    void setPageVisible(BinderPage binder, boolean visible, ResultCallback<Void> callback);

    void deleteBinder(String binderId, ResultCallback<Void> callback);

    void updateNote(Note cf, String textNode, String pageCount, List<String> destination, ResultCallback<Void> callback);

    void reload(ResultCallback<Void> callback);

    void assignSubmission(SignatureElement cf, Submission textNode, ResultCallback<Void> callback);

    void fetchSubmission(User bundle, ResultCallback<Submission> callback);

    /**
     * Unlike the other methods, the callback is not the last parameter here: payloadBytes follows
     * it. fetchElements has the same order.
     */
    void fetchElementForPage(String time, int type, ResultCallback<SignatureElement> callback, boolean payloadBytes);

    void fetchElements(String time, int type, List<String> reactions, List<String> lines, ResultCallback<SignatureElement> callback, boolean payloadBytes);

    void setListener(MessageInterceptor listener);

    /**
     * Changes arrive as separate added, updated and removed calls for elements and for comment
     * positions. onStatusChanged, onCleared and onRefresh carry no data.
     */
    interface BinderListener {
        void onElementsUpdated(List<SignatureElement> elements);

        void onElementsAdded(List<SignatureElement> elements);

        void onElementsRemoved(List<SignatureElement> elements);

        void onStatusChanged();

        void onCommentsUpdated(List<CommentPositionBinder> positions);

        void onCommentsAdded(List<CommentPositionBinder> positions);

        void onCommentsRemoved(List<CommentPositionBinder> positions);

        void onCleared();

        void onRefresh();
    }
}
