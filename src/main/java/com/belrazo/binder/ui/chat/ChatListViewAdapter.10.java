package com.belrazo.binder.ui.chat;

import page.FeedAdapter;

import app.action2.ItemViewHolder;
import branding.OrgBranding;
import app.contact.ChatItem;
import app.media2.BinderUtil;
import app.media2.PagePreviewHelper;
import app.model2.BinderPage;
import app.model2.Feed;
import app.model2.Todo;
import parcel.ParcelUtils;
import app.res.R;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;

/**
 * Feed adapter for chat rows that turns taps and long presses on row views into ChatItemAction
 * callbacks, keyed by the view id and the ChatItem stored as the view tag.
 */
public class ChatListViewAdapter extends FeedAdapter<ChatItem> implements
        View.OnClickListener, View.OnLongClickListener {
    private OnItemActionListener listener;

    private BitmapDrawable fileIconOther;
    private int incomingBubbleColor = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    private int accentColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int notifyCount = 0;
    private int maxCount = 0;
    /**
     * The no-argument constructor binds this handler to the looper of the thread that creates the
     * adapter.
     */
    private Handler handler = new Handler();

    /**
     * Dropping every queued callback and message on the handler first keeps work posted before
     * this refresh from running against rows that are about to be rebound.
     */
    @Override
    public void notifyDataSetChanged() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.notifyDataSetChanged();
        // A zero count leaves the branding colour chosen at construction in place.
        if(notifyCount != 0) {
            incomingBubbleColor = notifyCount;
        }
        if(maxCount != 0) {
            accentColor = maxCount;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // A null tag also fails this test, so views without a bound ChatItem do nothing.
        if (!(v.getTag() instanceof ChatItem)) {
            return;
        }
        ChatItem item = (ChatItem) v.getTag();
        // Cancel is handled before the readiness check so an upload can be stopped while its item
        // is not ready yet.
        if (id == R.id.uploadCancel) {
            if (listener != null) {
                listener.onItemAction(ChatItemAction.CANCEL_UPLOADING, item, v, v.getTag());
            }
            return;
        }

        // Every other tap needs a ready item; taps on items that are not ready do nothing.
        if (item == null || !item.isReady()) {
            return;
        }

        ChatItemAction action = null;
        Feed feed = item.getFeed();

        if (id == R.id.audioPlayButton) {
            action = ChatItemAction.AUDIO;
        } else if (id == R.id.audioReferenceLayout
                || id == R.id.quoteGroup
                || id == R.id.reactionsDetailLayout) {
            // Feed type 250 gets no action from these views.
            if (feed.getType() == 250) {
                return;
            }
            if (item.getItemType() == 22 || item.getItemType() == 35) {
                action = ChatItemAction.SIGN;
            } else {
                action = ChatItemAction.PAGE;
            }
        } else if (id == R.id.videoReferenceLayout
                || id == R.id.imageReferenceLayout
                || id == R.id.documentReferenceLayout
                || id == R.id.messageMxbuttonLayout) {
            if (item.getFeed().isTodoFeed()) {
                Todo todo = item.getFeed().getTodo();
                if (listener != null && todo != null) {
                    listener.onItemAction(ChatItemAction.TODO, item, v, todo);
                }
            } else {
                action = ChatItemAction.FLOW;
            }
        } else if (id == R.id.avatarImage) {
            action = ChatItemAction.AVATAR;
        } else if (id == R.id.beginning_addMembersButton) {
            if (listener != null) {
                listener.onItemAction(ChatItemAction.BEGINNING_ADD_MEMBERS, null, v, null);
            }
            return;
        } else if (id == R.id.beginning_joinMeetButton) {
            if (listener != null) {
                listener.onItemAction(ChatItemAction.JOIN_MEET, item, v, v.getTag());
            }
            return;
        } else if (id == R.id.beginning_playRecordingButton) {
            if (listener != null) {
                listener.onItemAction(ChatItemAction.PLAY_MEET_RECORDING, item, v, v.getTag());
            }
            return;
        } else if (id == R.id.videoPlayButton) {
            // The page and image view come from extra tags set on the button, not from the
            // ChatItem tag.
            BinderPage page = (BinderPage) v.getTag(R.id.tag_page);
            ImageView imageView = (ImageView) v.getTag(R.id.tag_image_view);
            // A GIF plays inline: its image loads into the stored view and the play button is
            // hidden, with no listener call.
            if (page != null && page.isGif()) {
                PagePreviewHelper.loadPageImage(page, imageView);
                v.setVisibility(View.GONE);
            } else {
                action = ChatItemAction.VIDEO;
            }
        } else if (id == R.id.attachmentLayout) {
            // An attachment acts only when its feed type has a non-empty matching reference; any
            // other type or an empty reference does nothing.
            if (feed.getType() == 606) {
                if (!feed.getTodoReference().isEmpty()) {
                    action = ChatItemAction.TODO_ATTACHMENT;
                }
            } else if (feed.getType() == 1206) {
                if (!feed.getSignatureReference().isEmpty()) {
                    action = ChatItemAction.ESIGN_ATTACHMENT;
                }
            } else if (feed.getType() == 1231) {
                if (!feed.getTransactionReference().isEmpty()) {
                    action = ChatItemAction.TRANSACTION_ATTACHMENT;
                }
            }
        } else if (id == R.id.reply_attachment_layout) {
            if (item.getItemType() == 31) {
                action = ChatItemAction.FLOW;
            } else {
                action = ChatItemAction.FLOW_BASE_OBJECT_PAGE;
            }
        } else if (id == R.id.reply_layout) {
            // The instanceof check above guarantees this cast succeeds.
            ChatItem reply = (ChatItem) v.getTag();
            // A reply opens the feed screen itself instead of going through the listener.
            BinderFeedVO binderFeedVO = new BinderFeedVO();
            binderFeedVO.copyFrom(reply.getFeed());
            Bundle args = new Bundle();
            args.putParcelable("BinderFeedVO", ParcelUtils.wrap(binderFeedVO));
            UiUtils.startStackWithFragment(getContext(),
                    Navigator.getActivityClass(8),
                    BinderFeedFragment.class.getName(), args);
            return;
        } else if (id == R.id.reference_container) {
            action = ChatItemAction.SAVE_CONTACT;
        } else if (id == R.id.messageCallButton) {
            action = ChatItemAction.INITIATE_AUDIO_CALL;
        } else if (id == R.id.messageGroup) {
            if (feed.isTodoFeed()) {
                Todo todo = feed.getTodo();
                if (listener != null && todo != null) {
                    listener.onItemAction(ChatItemAction.TODO, item, v, todo);
                }
            } else {
                action = ChatItemAction.FLOW;
            }
        } else if (id == R.id.messageContentLayout || id == R.id.bubble2_layout) {
            // Pending items ignore taps on the bubble.
            if (item.isPending()) {
                return;
            }
            if (feed.getType() == 250) {
                return;
            }
            if (feed.isTodoFeed()) {
                Todo todo = feed.getTodo();
                if (listener != null && todo != null) {
                        listener.onItemAction(ChatItemAction.TODO, item, v, todo);
                    }
            } else if (item.getItemType() == 33) {
                if (item.getItemSubtype() == 1200) {
                    action = ChatItemAction.SIGN;
                } else if (item.getItemSubtype() == 1220) {
                    action = ChatItemAction.FLOW;
                } else if (item.getItemSubtype() == 600) {
                    Todo todo = feed.getTodo();
                    if (listener != null && todo != null) {
                        listener.onItemAction(ChatItemAction.TODO, item, v, todo);
                    }
                } else if (item.getItemSubtype() == 1331 &&
                        (TextUtils.equals(feed.getWorkflowUpdateAction(),"ADD_STEP") ||
                                TextUtils.equals(feed.getWorkflowUpdateAction(), "UPDATE_STEP")) &&
                        feed.getWorkflowStep() != null) {
                    action = ChatItemAction.WORKFLOW_STEP;
                }
            } else if (item.getItemType() == 7) {
                action = ChatItemAction.PAGE;
            } else if (item.getItemType() == 28) {
                action = ChatItemAction.SHOW_CONTACT_DETAILS;
            } else if (item.getItemType() == 29
                    || item.getItemType() == 15
                    || item.getItemType() == 2
                    || item.getItemType() == 31
                    || item.getItemType() == 24
                    || item.getItemType() == 32) {
                action = ChatItemAction.FLOW;
            } else if (item.getItemType() == 22
                    || item.getItemType() == 35) {
                action = ChatItemAction.SIGN;
            } else if (item.getItemType() == 9) {
                // A meet whose record is deleted gives no action.
                if (feed.isMeetDeleted()) {
                    return;
                }
                action = ChatItemAction.FLOW;
            } else {
                // Types 0 and 1 open the keyboard, except in channel rooms, where the tap does
                // nothing.
                if (item.getItemType() == 0
                        || item.getItemType() == 1) { // show keyboard
                    if (!BinderUtil.isChannelRoom(feed.getUserRef())) {
                        action = ChatItemAction.FLOW_SHOW_KEYBOARD;
                    }
                } else {
                    // Every other item type falls back to opening the page.
                    action = ChatItemAction.PAGE;
                }
            }
        }

        // Branches that already called the listener left action null; this shared dispatch always
        // sends a null param.
        if (listener != null && action != null) {
            listener.onItemAction(action, item, v, null);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        ChatItemAction action = null;
        // The tag is passed on as is and may be null for views without a bound item.
        ChatItem item = (ChatItem) v.getTag();
        if (id == R.id.avatarImage) {
            action = ChatItemAction.AVATAR_LONG;
        } else if (id == R.id.messageContentLayout
                || id == R.id.parentContainer
                || id == R.id.videoReferenceLayout
                || id == R.id.reply_attachment_layout
                || id == R.id.documentReferenceLayout
                || id == R.id.audioReferenceLayout
                || id == R.id.attachmentLayout
                || id == R.id.messageMxbuttonLayout
                || id == R.id.bubble2_layout
                || id == R.id.beginningLayout) {
            action = ChatItemAction.CONTAINER_LONG;
        }

        if (listener != null && action != null) {
            listener.onItemAction(action, item, v, null);
        }

        // The long press is always consumed, even when no action matched, so a click never follows
        // it.
        return true;
    }

    public interface OnItemActionListener {
        void onItemAction(ChatItemAction action, ChatItem chatItem, View anchor, Object param);
    }

    /**
     * Plain holder that caches the views of one row so they are looked up once per row view.
     */
    public static class MessageViewHolder {
        public TextView titleText;
        public ImageView warningIcon;
        public View dividerView;
        public ConstraintLayout headerLayout;
        public MaterialButton actionButton;
        public ConstraintLayout contentLayout;
        public ImageView thumbnailImage;
        public ConstraintLayout footerLayout;
        public ImageView iconImage;
        private AppCompatTextView durationText;
        public ViewGroup quoteContainer;
        private AppCompatTextView expiryText;
        public TextView subtitleText;
        private AppCompatTextView tagText;
        public TextView nameText;
        private ImageView playIcon;
        public TextView timeText;
        private ImageView checkIcon;
        public FlexibleRichTextView contentText;
        private ImageView closeIcon;
        public ImageView previewImage;
        private ProgressBar sendingProgress;
        public TextView dateText;
        public TextView statusText;
        public View progressView;
        public ImageView starIcon;
        public LinearLayout buttonRow;
        public ViewGroup attachmentContainer;
        public ViewGroup reactionContainer;
        public ItemViewHolder itemHolder;
        public TextView countText;
        public TextView labelText;
        public ViewGroup mentionContainer;
        public ViewGroup detailContainer;
        public ViewGroup bubbleContainer;
        public PositionCommentPreview commentPreview;
        public TextView linkText;
        public ProgressBar uploadProgress;
        public ImageView statusIcon;
        public ProgressBar loadingBar;
        public Space spacer;
        public FlexibleRichTextView bodyText;
        public NameAndTimeTextView nameAndTime;
        public TextView headerText;
        public AppCompatTextView typeText;
        public TextView footerText;
        public MXAvatarImageView senderAvatar;
        public TextView summaryText;
        public TextView hintText;
        public ImageView bookmarkIcon;
        public TextView descriptionText;
        public TextView deadlineText;
        public CircularProgressIndicator progressIndicator;
        public FlexibleRichTextView messageText;
        public ImageView pinIcon;
        public TextView reminderText;
        public View[] actionViews;
        public TextView senderText;
        public View selectionView;
        public TextView sizeText;
        public TextView extraText;
        public ViewGroup bottomContainer;
        public TextView ownerText;
        public TextView errorText;
        public View rootView;
        public ImageView fileIcon;
        public View overlayView;
        public ImageView editIcon;
        public TransactionProgressView transactionProgress;
        public ImageView arrowIcon;
        public TextView noteText;
        public ViewGroup pollContainer;
        public TextView counterText;
        public MXAvatarImageView avatarView;
        public TextView pageNumberText;
        public TextView amountText;
        public LinearLayout tagRow;
        public ImageView menuIcon;
        public ImageView muteIcon;
        public ImageView lockIcon;
        public TransactionStatusView2 statusView;
        public ViewGroup actionContainer;
        public ImageView badgeIcon;
        public TextView dueText;
        public TextView assigneeText;
        public TextView timestampText;
        public TextView priceText;
        public TextView replyCountText;
        public TextView typeLabelText;
    }

    enum IconType {
        QUOTE, FILE, MEET, TODO, TRANSACTION,
    }

    public enum ChatMode {
        NONE, CHAT
    }

    /**
     * Actions passed to OnItemActionListener; several are declared here but never sent by the
     * click handlers in this class.
     */
    public enum ChatItemAction {
        AUDIO, AVATAR, AVATAR_LONG, VIDEO,
        PAGE, EDIT_PAGE, EMAIL_RESOURCE,
        EMAIL_RESOURCE_SHARE, TODO, TODO_ACTIVITIES, NOTE, CONTAINER_LONG,
        BEGINNING_EDIT, BEGINNING_ADD_MEMBERS, BEGINNING_ADD_SERVICE, BEGINNING_EMAIL_TO_BINDER,
        PLAY_MEET_RECORDING, JOIN_MEET, CANCEL_UPLOADING, MXBUTTON,
        SIGN, FLOW, FLOW_SHOW_KEYBOARD, ESIGN_ATTACHMENT, TRANSACTION_ATTACHMENT, TODO_ATTACHMENT,
        FLOW_BASE_OBJECT_PAGE, SAVE_CONTACT, SHOW_CONTACT_DETAILS, INITIATE_AUDIO_CALL, WORKFLOW_STEP
    }
}
