/*
 * Declares the operations on one binder page: creating, assigning, signing and deleting signature
 * elements, creating and updating notes and position comments, handling signees and submissions,
 * and taking or dropping the page editor lock. Most operations take a ResultCallback typed with
 * the result they report, often Void; subscribe, release, attachPage and the setters take none.
 * Changes to the page come back through the PageEventListener given to attachPage. BinderCallback
 * and SimpleBinderCallback report how loading a binder ends. Among the interface methods, only
 * deleteSignatureElements3 has a body.
 */
package app.interactor;

import java.util.List;

import app.conversation.Conversation;
import app.chat.MessageInterceptor;
import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.Note;
import app.model2.SignatureElement;
import app.model2.SignatureField;
import app.model2.Submission;
import app.model2.User;
import app.chat.ChatSettings;
import app.workflow.DataListener;

public interface BinderInteractor {
    /**
     * Takes no arguments and no callback, so this call reports no outcome to the caller.
     */
    void subscribe();

    /**
     * The listener receives the element, comment-position and page calls declared in
     * PageEventListener below.
     */
    void attachPage(BinderPage binder, PageEventListener listener);

    void rotatePage(long oldestFirst, ResultCallback<Void> callback);

    void removeEditorLock(ResultCallback<Void> callback);

    void updateElement(SignatureElement elem, String img, List<String> users, List<String> chatExported, ResultCallback<SignatureElement> callback);

    /**
     * users is a single String here, whereas updateElement and createAudioComment take a list of
     * user strings; chatExported stays a list.
     */
    void updateComment(Note note, int elementId, int top, String img, String users, List<String> chatExported, Conversation folder, ChatSettings messageListener, ResultCallback<Void> callback);

    void unassignSignatureElement(SignatureElement elem, ResultCallback<Void> callback);

    void deleteElement(SignatureElement elem, ResultCallback<Void> callback);

    void release();

    void signElementOffline(SignatureField elem, String binderId, String pageNumber, String userId, ResultCallback<Void> callback);

    void setUploader(DataListener<ChatSettings> dataListener);

    void retrieveElements(ResultCallback<List<SignatureElement>> callback);

    void retrievePositionComments(ResultCallback<List<CommentPositionBinder>> callback);

    void uploadSignatureElementResource(SignatureField elem, String binderId, String pageNumber, String userId, boolean share, ResultCallback<Void> callback);

    void createAudioComment(String binderId, String pageNumber, List<String> users, String content, long top, ResultCallback<Note> callback);

    void deleteComment(Note note, ResultCallback<Void> callback);

    /**
     * Here the list argument comes before the single String, the opposite order to updateComment,
     * and the created Note comes back through the callback.
     */
    void createComment(String msg, String clazz, List<String> binderPage, String chatExported, long token, Note chatMembers, Conversation binder, ChatSettings conversation, ResultCallback<Note> callback);

    void updateSignatureElementResources(SignatureElement elem, String img, List<String> users, List<String> chatExported, ResultCallback<Void> callback);

    /**
     * userId is an int here, while signElementOffline and uploadSignatureElementResource take it
     * as a String.
     */
    void updateSigneeSignature(Submission sub, String interactorImpl, String binderId, String pageNumber, int userId, ResultCallback<Void> callback);

    void deleteSignatureElements(List<SignatureElement> elements, ResultCallback<Void> callback);

    /**
     * Adds nothing of its own: it forwards the same list and callback to deleteSignatureElements,
     * so an implementation that overrides that method changes both.
     */
    default void deleteSignatureElements3(List<SignatureElement> elements, ResultCallback<Void> callback) {
        deleteSignatureElements(elements, callback);
    }

    void updateEditorType(int editorType, ResultCallback<Void> callback);

    void createSignatureElement(String url, int page, ResultCallback<SignatureElement> type);

    void createPositionComment(int messageId, int parentMsgId, String pageNumber, String userId, String addedMsgId, long type, List<String> member, Conversation channel, ChatSettings call, ResultCallback<CommentPositionBinder> flow);

    void submitSigneeViewTime(Submission sub, ResultCallback<Void> callback);

    void updateVector(String binderId, boolean enabled, ResultCallback<Void> callback);

    void setAutoSaveNote(BinderPage binder, boolean visible, ResultCallback<Void> callback);

    void renamePage(String binderId, ResultCallback<Void> callback);

    void updateCommentSimple(Note cf, String textNode, String pageCount, List<String> destination, ResultCallback<Void> callback);

    void requestPageEditorLock(ResultCallback<Void> callback);

    void assignSignatureElement(SignatureElement cf, Submission textNode, ResultCallback<Void> callback);

    void createSignee(User bundle, ResultCallback<Submission> callback);

    void retrieveSubmission(String userId, ResultCallback<Submission> callback);

    /**
     * Unlike the other methods, the callback is not the last parameter here: payloadBytes follows
     * it. createElement has the same order.
     */
    void createElementWithoutResources(String time, int type, ResultCallback<SignatureElement> callback, boolean payloadBytes);

    void createElement(String time, int type, List<String> reactions, List<String> lines, ResultCallback<SignatureElement> callback, boolean payloadBytes);

    void setMessageSender(MessageInterceptor listener);

    /**
     * Changes arrive as separate added, updated and removed calls for elements and for comment
     * positions. onPageUpdated, onPageDeleted and onPageVectorUpdated carry no data.
     */
    interface PageEventListener {
        void onElementsUpdated(List<SignatureElement> elements);

        void onElementsAdded(List<SignatureElement> elements);

        void onElementsRemoved(List<SignatureElement> elements);

        void onPageUpdated();

        void onCommentsUpdated(List<CommentPositionBinder> positions);

        void onCommentsAdded(List<CommentPositionBinder> positions);

        void onCommentsRemoved(List<CommentPositionBinder> positions);

        void onPageDeleted();

        void onPageVectorUpdated();
    }

    /** Hears how loading a binder ends: loaded (and whether it is up to date), or failed. */
    abstract class BinderCallback {
        public abstract void onBinderLoadSuccess(boolean upToDate);

        public abstract void onBinderLoadFailed(int code, String message);

        /**
         * Reported separately from load failures, but with the same code and message pair.
         */
        public abstract void onBinderUpdateFailed(int code, String message);
    }

    /** A BinderCallback for callers that only act on success. */
    abstract class SimpleBinderCallback extends BinderCallback {
        /**
         * Load failures are swallowed; a subclass that needs them can still override this.
         */
        @Override
        public void onBinderLoadFailed(int code, String message) {
        }

        /**
         * Update failures are ignored in the same way.
         */
        @Override
        public void onBinderUpdateFailed(int code, String message) {
        }
    }
}
