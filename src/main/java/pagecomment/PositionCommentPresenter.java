/*
 * Drives the position comment screen through a single BinderInteractor, created in attachView for
 * the base object's page. That interactor listens for page and comment events and fetches position
 * comments. New comments, reply edits and deletes, and edits or deletion of the position comment
 * itself all go through that interactor. Outgoing text first passes through each TextReplacements
 * entry, and the untouched text is sent alongside only when a replacement changed it. Every
 * operation does nothing while commentService is null, that is before attachView, when the page is
 * null, or after cleanup.
 */
package pagecomment;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.action2.BaseFlowPresenter;

import app.livechat.MEPClientDelegate;

import app.interactor.BinderInteractor;
import app.interactor.PageInteractorImpl;
import app.interactor.ResultCallback;

import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.Feed;
import app.model2.Note;
import app.model2.SignatureElement;

import app.text.TextReplacements;

import java.util.List;
import java.util.Map;

public class PositionCommentPresenter extends BaseFlowPresenter<PositionCommentView, CommentPositionBinder> {
    private static final String TAG = "b";

    /**
     * Created once in startListening and released and nulled in cleanup. A null value turns every
     * send, update and delete into a no-op.
     */
    private BinderInteractor commentService;

    @Override
    public void loadPinned() {
    }

    @Override
    public void sendTextMessage(String msg, List<String> mentionedUserIds) {
        if (commentService != null) {
            String originMessage = msg;
            String newMsg = msg;
            // Each key is used as a regular expression by replaceAll. If no pattern matches,
            // newMsg equals msg and originMessage becomes "". If one does, for example "a" becomes
            // "b", originMessage keeps the original msg. An empty or null msg skips this step and
            // is passed unchanged as both values.
            if (!TextUtils.isEmpty(msg)) {
                Map<String, String> replacements = TextReplacements.getReplacements();
                for (Map.Entry<String, String> replacementEntry : replacements.entrySet()) {
                    newMsg = newMsg.replaceAll(replacementEntry.getKey().toString(), replacementEntry.getValue().toString());
                }
                // check if the origin message should be included
                originMessage = newMsg.equals(msg) ? "" : msg;
            }
            commentService.createComment(newMsg, originMessage, mentionedUserIds, null, 0L,
                    baseObject, null, null, new ResultCallback<Note>() {
                        @Override
                        public void onSuccess(Note message) {
                            Log.i(TAG, "PAGE createComment(), completed.");
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, message);
                        }
                    });

            // Runs right after the request is issued, not after it succeeds, so categories are
            // shown even if creation later fails.
            if (null != view) {
                PositionCommentView positionCommentView = (PositionCommentView) view;
                positionCommentView.showCategories(mentionedUserIds, teamList);
            }
        }
    }

    @Override
    public void onReplyAction(int type) {
    }

    /**
     * Attach the presenter to view.
     *
     */
    @Override
    public void attachView(PositionCommentView view) {
        super.attachView(view);
        this.view = view;
        // baseObject must be set before attachView, because its page is read without a null check.
        BinderPage page = baseObject.getPage();
        startListening(page);
    }

    private void startListening(BinderPage page) {
        // Guards against a second interactor on repeat attaches. A null page leaves commentService
        // null, so every later operation is skipped.
        if (commentService != null || page == null) {
            return;
        }

        commentService = new PageInteractorImpl();
        commentService.attachPage(page, new BinderInteractor.PageEventListener() {
            @Override
            public void onPageUpdated() {

            }
            @Override
            public void onCommentsAdded(List<CommentPositionBinder> positionBinders) {

            }
            @Override
            public void onCommentsUpdated(List<CommentPositionBinder> arrayList) {
            }
            @Override
            public void onCommentsRemoved(List<CommentPositionBinder> positionBinders) {
                // Removal of this position comment switches the view to its empty state.
                if (view != null && positionBinders != null && positionBinders.contains(baseObject)) {
                    ((PositionCommentView) view).showEmpty();
                }
            }
            @Override
            public void onPageDeleted() {
                // Deleting the page puts the view into its progress state, the same state a
                // successful deletePositionComment sets.
                if (view != null) {
                    ((PositionCommentView) view).showProgress();
                }
            }
            @Override
            public void onPageVectorUpdated() {

            }
            @Override
            public void onElementsAdded(List<SignatureElement> list) {
            }

            @Override
            public void onElementsRemoved(List<SignatureElement> list) {

            }

            @Override
            public void onElementsUpdated(List<SignatureElement> list) {
            }
        });
        commentService.setMessageSender(MEPClientDelegate.getCustomContentHandler());

        MEPClientDelegate.getChatCallbackListener();
        commentService.setUploader(null);
        // Starts the fetch of the page's position comments; results arrive through the listener
        // above.
        commentService.retrievePositionComments(null);

    }

    protected void deleteComment(Feed feedItem) {
        // Returns quietly when the reply, its page note or the interactor is missing. The outcome
        // is only logged, and the view is not updated here.
        if (feedItem == null) {
            return;
        }

        Note comment = feedItem.getPageComment();
        if (comment == null) {
            return;
        }

        if (null != commentService) {
            commentService.deleteComment(comment, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "PAGE deleteComment(), completed.");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void cleanup() {
        // The interactor is released before being nulled, so later calls fall into the null guards
        // instead of using a released object.
        super.cleanup();
        if (null != commentService) {
            commentService.release();
            commentService = null;
        }
    }

    /**
     * Edits the note inside a reply feed, applying the same text replacement as sendTextMessage.
     * Success and failure are only logged.
     */
    public void updateComment(Feed feedItem, String text, List<String> mentionedUserIds) {
        if (feedItem == null) {
            return;
        }

        Note comment = feedItem.getPageComment();
        if (comment == null) {
            return;
        }

        if (commentService != null) {
            String originMessage = text;
            String newMsg = text;
            if (!TextUtils.isEmpty(text)) {
                Map<String, String> replacements = TextReplacements.getReplacements();
                for (Map.Entry<String, String> replacementEntry : replacements.entrySet()) {
                    newMsg = newMsg.replaceAll(replacementEntry.getKey().toString(), replacementEntry.getValue().toString());
                }
                // check if the origin message should be included
                originMessage = newMsg.equals(text) ? "" : text;
            }
            commentService.updateCommentSimple(comment, newMsg, originMessage, mentionedUserIds, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.i(TAG, "PAGE updateComment(), completed.");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Deletes the base position comment itself. On success the view shows progress, and on failure
     * only an error is logged.
     */
    public void deletePositionComment() {
        if (baseObject == null) {
            Log.w(TAG, "deletePositionComment: no base object!");
            return;
        }
        if (null != commentService) {
            commentService.deleteComment(baseObject, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        ((PositionCommentView) view).showProgress();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * The argument is the new comment text, not an id. It gets the same replacement handling, and
     * on success the view is asked to show new feeds with null.
     */
    public void updatePositionComment(String pageItemId) {
        if (baseObject == null) {
            Log.w(TAG, "updatePositionComment: no base object!");
            return;
        }

        if (commentService != null) {
            String originMessage = pageItemId;
            String newMsg = pageItemId;
            if (!TextUtils.isEmpty(pageItemId)) {
                Map<String, String> replacements = TextReplacements.getReplacements();
                for (Map.Entry<String, String> replacementEntry : replacements.entrySet()) {
                    newMsg = newMsg.replaceAll(replacementEntry.getKey().toString(), replacementEntry.getValue().toString());
                }
                // check if the origin message should be included
                originMessage = newMsg.equals(pageItemId) ? "" : pageItemId;
            }
            commentService.updateCommentSimple(baseObject, newMsg, originMessage, null, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    if (view != null) {
                        ((PositionCommentView) view).showNewFeeds(null);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "updateComment - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }
}
