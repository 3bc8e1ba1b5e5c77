package com.belrazo.binder.ui.chat;

import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import app.action2.AudioPlayer;
import app.meet.flow.SingleChoiceAdapter;
import app.model2.Board;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.Folder;
import app.model2.UserBinder;
import app.page.BaseFragment2;
import app.res.R;
import attachment.AttachmentMenu;
import attachment.AttachmentPicker;
import callback.CallbackResult;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;
import java.util.List;

public class ChatFragment extends BaseFragment2<DescriptionListener> implements PendingInvitesView, View.OnClickListener,
        View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener,
        AudioPlayer.AudioPlayerListener, AttachmentPicker.AttachmentListener, AttachmentMenu.MenuListener,
        InvitationController.InvitationListener, ChatStatusView.ChatRoutingController {

    private Button sendButton2;
    private EmojiconAutoMentionedTextView messageInput;

    // top banners
    private TextView bannerText;
    private SingleChoiceAdapter attachmentCache;

    private static enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE,
    }

    private UserBinder binder2;

    /**
     * Maps the selected mode label to 10, 20 or 30. It falls back to 10 when attachmentCache is
     * null or the label matches none of the three strings.
     */
    private int getPageMode() {
        int type = 10;
        if (attachmentCache != null) {
            String value = attachmentCache.getSelectedItem();
            if (TextUtils.equals(value, this.getString(R.string.page_mode_default))) {
                type = 10;
            } else if (TextUtils.equals(value, this.getString(R.string.page_mode_medium))) {
                type = 20;
            } else if (TextUtils.equals(value, this.getString(R.string.page_mode_high))) {
                type = 30;
            }
        }
        return type;
    }

    /**
     * Copies the cursor start from strValue onto messageInput's text. This always returns null.
     */
    private CallbackResult restoreSelection(CharSequence strValue) {
        int selectPosition = Selection.getSelectionStart(strValue);
        Selection.setSelection(messageInput.getText(), selectPosition);
        return null;
    }

    /**
     * Returns without navigating when feed or triggerItem is null, triggerItem is deleted, or
     * either reference list is empty. Feed types other than 606, 1206 and 1231 open nothing.
     */
    private void openMessageItem(Feed feed, Folder triggerItem, PageType from) {
        if (null == feed) {
            return;
        }

        if (null == triggerItem || triggerItem.isDeleted()) {
            return;
        }
        List<Entity> referenceFiles = triggerItem.getReferenceFiles();
        if (null == referenceFiles || referenceFiles.isEmpty()) {
            return;
        }

        // A fresh Board carrying only the id of binder2's board is what the Navigator calls
        // receive here.
        Board binder = new Board();
        binder.setId(binder2.getBoardId());
        if (feed.getType() == 606) {
            if (feed.getTodoReference().isDeleted()) {
                return;
            }

            List<Entity> annotationReferenceFiles = feed.getReferencedItems();
            if (null == annotationReferenceFiles || annotationReferenceFiles.isEmpty()) {
                return;
            }
            // The page opened is the first of the feed's referenced items, not one of
            // triggerItem's reference files; those are only required to be non-empty.
            Entity triggerPage = annotationReferenceFiles.get(0);
            if (triggerPage != null) {
                Navigator.openTodoPage(getContext(), binder, feed.getTodo(), triggerPage);
            }
        } else if (feed.getType() == 1206) {
            if (feed.getSignatureReference().isDeleted()) {
                return;
            }

            List<Entity> signatureReferenceFiles = feed.getReferencedItems();
            if (null == signatureReferenceFiles || signatureReferenceFiles.isEmpty()) {
                return;
            }
            Entity triggerPage = signatureReferenceFiles.get(0);
            if (triggerPage != null) {
                Navigator.openSignaturePage(getContext(), binder, feed.getFeedOriginalSignatureFile(), triggerPage);
            }
        } else if (feed.getType() == 1231) {
            if (feed.getTransactionReference().isDeleted()) {
                return;
            }

            List<Entity> sttReferenceFiles = feed.getReferencedItems();
            if (null == sttReferenceFiles || sttReferenceFiles.isEmpty()) {
                return;
            }
            Entity triggerPage = sttReferenceFiles.get(0);
            if (triggerPage != null) {
                Navigator.openTransactionPage(getContext(), binder, feed.getTransaction(), triggerPage);
            }
        }

    }

    private void onSttIdle() {
        Log.d("ChatFragment", "handleSttIdle: ");
        // The input visibility is updated before focus is requested on messageInput.
        updateInputVisibility(false);
        DialogUtils.focusInput(messageInput);
    }

    /**
     * Sends through performClick, so the same click handling as a real tap on sendButton2 runs.
     * The result argument is not read.
     */
    private CallbackResult clickSendButton(String result) {
        sendButton2.performClick();
        return null;
    }
}
