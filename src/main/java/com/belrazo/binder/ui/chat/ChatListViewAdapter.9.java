package com.belrazo.binder.ui.chat;

import app.page.FeedAdapter;

import branding.OrgBranding;

import app.res.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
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
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;

import app.action2.ItemViewHolder;

import app.media2.ImageRecycler;
import app.media2.PagePreviewHelper;

import app.contact.ChatItem;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import app.model2.BoardCollaborator;
import app.model2.Todo;

import helper.ChatHelper;

import app.chat3.ChatController;

import color.ColorUtils;

import richtext.RichTextItem;

/**
 * Chat list adapter: builds the row view for each chat item type and wires its click and touch handlers.
 */
public class ChatListViewAdapter extends FeedAdapter<ChatItem> implements View.OnClickListener, View.OnLongClickListener {
    public static final Pattern APP_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "exampleapp"));

    private List<Boolean> expandedFlags;
    private BitmapDrawable placeholderDrawable;
    private BitmapDrawable errorDrawable;
    private BitmapDrawable fileIconOther;
    private BitmapDrawable fileIcon;
    private BitmapDrawable meetIconOther;
    private BitmapDrawable meetIcon;
    private BitmapDrawable fileIconDrawable;
    private BitmapDrawable meetIconDrawable;
    protected ChatItemRenderer activeHolder;
    private BoardCollaborator anchorMessage;
    private BitmapDrawable defaultBackground;
    private BitmapDrawable avatarDrawable;
    private Bitmap groupBitmap;
    private Bitmap defaultBitmap;
    private Bitmap avatarBitmap2;
    /**
     * Branding colors are read once when the adapter is constructed. A later branding change is
     * not seen by an existing adapter.
     */
    private int incomingBubbleColor = OrgBranding.getInstance().getIncomingBubbleColor();
    /**
     * Read once at construction, like the bubble color above.
     */
    private int accentColor = OrgBranding.getInstance().getAccentColor();
    private int expandedCount = 0;
    private int lastPosition = 0;
    private int notifyCount = 0;
    private int loadedCount = 0;
    private int visibleCount = 0;
    private int minCount = 0;
    private int backgroundColor = 0;
    private int textColor = 0;
    private int linkColor = 0;
    private int dividerColor = 0;
    private int bubbleRadius = 0;
    private int avatarSize = 0;
    private int maxBubbleWidth = 0;
    private int selectedPosition = 0;
    private boolean allowActions = false;
    private int accentColorValue = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter.
     * Construction must happen on a thread that has one, normally the main thread, or the
     * constructor throws.
     */
    private Handler handler = new Handler();
    protected ChatController chatController;
    private ChatHelper actionHelper;
    private Context context;
    private OnItemActionListener listener;
    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();

    enum ReferenceType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    @Override
    protected View createItemView(Context context, int position, ViewGroup parent, int viewType) {
        View view;
        // The layout is chosen from the item's own getType(), not from the viewType argument.
        ChatItem item = getItem(position);
        // A fresh holder is made for every created view. Handlers reach the bound data through
        // tags rather than through fields set here.
        MessageViewHolder holder = new MessageViewHolder();
        GradientDrawable background = null;
        switch (item.getType()) {
            case 0:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_media_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_media_other, null);
                }
                // The whole media row forwards clicks to this adapter's onClick.
                view.findViewById(R.id.row_click_target).setOnClickListener(this);
                holder.mediaView = new ItemViewHolder(view);
                applyBubbleColor(item, holder.mediaView);
                // findViews fills holder.quoteContainer, so it must run before the check below
                // reads that field.
                findViews(holder, view);
                // Not every layout has a quote container, so listeners are attached only when one
                // is found. Its background is cast to GradientDrawable, so the layout must give it
                // a shape drawable. Any other drawable type throws ClassCastException here, while
                // a missing background passes through as null.
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 1:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_text_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_text_other, null);
                }
                holder.messageText = (FlexibleRichTextView) view.findViewById(R.id.message_text);
                // Plain text uses the full bubble maximum width from the dimension resource, with
                // nothing subtracted.
                holder.messageText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_max_width));
                holder.messageText.setTextColor(ColorUtils.getColor(this.context, R.attr.messageTextColor, 0));
                FlexibleRichTextView.OnViewClickListener clickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        // The holder is captured once, so the item is read from the text view's
                        // tag on every event. That way a reused view acts on the item bound last,
                        // not the one it was created for. The tag must hold a ChatItem or null,
                        // since the cast here would throw on any other type.
                        ChatItem itemTag = (ChatItem) holder.messageText.getTag();
                        // The keyboard is requested only when the item's binder is not read-only,
                        // the item is enabled and a listener is set. A tap on a view with no tag
                        // does nothing.
                        if (itemTag != null && !PagePreviewHelper.isReadOnly(itemTag.getFeed().getBinder())
                                && itemTag.isEnabled() && listener != null) {
                            listener.onItemAction(ChatItemAction.FLOW_SHOW_KEYBOARD, itemTag, view, null);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.messageText.getTag();
                        if (listener != null && (tag instanceof ChatItem)) {
                            listener.onItemAction(ChatItemAction.CONTAINER_LONG, (ChatItem) tag, holder.messageText, null);
                        }
                        // Returns true whether or not a listener is set.
                        return true;
                    }

                    @Override
                    public void onButtonClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.messageText.getTag();
                        if (listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.MXBUTTON, itemTag, view, 0);
                        }
                    }

                    @Override
                    public void onImageClick(ImageView view) {
                        UiUtils.openImageTag(getOwnerContext(), view);
                    }

                    // Rich-text item clicks are ignored for this row type.
                    @Override
                    public void onRichTextClick(RichTextItem item) {
                    }
                };
                // Mention highlighting is turned off, while links and embedded images stay
                // clickable. The same four settings repeat for every rich-text row type.
                holder.messageText.setNeedHighLightMentionMe(false);
                holder.messageText.setLinkClickable(true);
                holder.messageText.setOnViewClickListener(clickListener);
                // The adapter's own onLongClick is also registered on the text view, alongside the
                // rich-text listener's onViewLongClick.
                holder.messageText.setOnLongClickListener(this);
                holder.messageText.setImgClickable(true);
                applyTextColor(item, holder.messageText);
                holder.footerLayout = (ConstraintLayout) view.findViewById(R.id.footer_layout);
                holder.headerLayout = (ConstraintLayout) view.findViewById(R.id.header_layout);
                holder.contentLayout = (ConstraintLayout) view.findViewById(R.id.content_layout);
                holder.sizeText = (AppCompatTextView) view.findViewById(R.id.size_text);
                holder.expiryText = (AppCompatTextView) view.findViewById(R.id.expiry_text);
                holder.durationText = (AppCompatTextView) view.findViewById(R.id.duration_text);
                holder.pinIcon = (ImageView) view.findViewById(R.id.pin_icon);
                holder.checkIcon = (ImageView) view.findViewById(R.id.check_icon);
                holder.playIcon = (ImageView) view.findViewById(R.id.play_icon);
                holder.loadingBar = (ProgressBar) view.findViewById(R.id.loading_bar);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            // Types 2, 24 and 25 share the comment layout and its handlers.
            case 2:
            case 24:
            case 25:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_comment_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_comment_other, null);
                }
                holder.avatarImage = (ImageView) view.findViewById(R.id.comment_avatar);
                holder.avatarImage.setOnClickListener(this);
                holder.avatarImage.setOnLongClickListener(this);
                holder.subtitleText = (TextView) view.findViewById(R.id.subtitle_text);
                holder.subtitleText.setOnClickListener(this);
                holder.subtitleText.setOnLongClickListener(this);
                holder.senderText = (TextView) view.findViewById(R.id.sender_text);
                holder.bodyText = (FlexibleRichTextView) view.findViewById(R.id.body_text);
                // Comment text is capped narrower than plain text: the bubble maximum minus
                // UiUtils.dpToPx(this.context, 25.0f). Plain text rows in types 1 and 29 use the
                // full bubble maximum.
                holder.bodyText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_max_width) - UiUtils.dpToPx(this.context, 25.0f));
                holder.bodyText.setTextColor(ColorUtils.getColor(this.context, R.attr.messageTextColor, 0));
                clickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.bodyText.getTag();
                        if (itemTag != null && !PagePreviewHelper.isReadOnly(itemTag.getFeed().getBinder())
                                && itemTag.isEnabled()) {
                            if (itemTag.getFeed().hasTodo()) {
                                Todo todo = itemTag.getFeed().getTodo();
                                if (listener != null && todo != null) {
                                    listener.onItemAction(ChatItemAction.TODO, itemTag, view, todo);
                                }
                            } else if (listener != null) {
                                listener.onItemAction(ChatItemAction.FLOW_SHOW_KEYBOARD, itemTag, view, null);
                            }
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.bodyText.getTag();
                        if (listener != null && (tag instanceof ChatItem)) {
                            listener.onItemAction(ChatItemAction.CONTAINER_LONG, (ChatItem) tag, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onButtonClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.bodyText.getTag();
                        if (listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.MXBUTTON, itemTag, view, 0);
                        }
                    }

                    @Override
                    public void onImageClick(ImageView view) {
                        UiUtils.openImageTag(getOwnerContext(), view);
                    }

                    @Override
                    public void onRichTextClick(RichTextItem item) {
                    }
                };
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(clickListener);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);
                holder.timestampText = (TextView) view.findViewById(R.id.timestamp_text);
                holder.buttonRow = (LinearLayout) view.findViewById(R.id.button_row);
                // The comment row's click target also forwards to this adapter's onClick.
                view.findViewById(R.id.row_click_target).setOnClickListener(this);
                holder.pollContainer = (ViewGroup) view.findViewById(R.id.poll_container);
                // Poll taps and long presses go to the adapter's own handlers.
                holder.pollContainer.setOnClickListener(this);
                holder.pollContainer.setOnLongClickListener(this);
                holder.labelText = (TextView) view.findViewById(R.id.comment_label_text);
                holder.hintText = (TextView) view.findViewById(R.id.hint_text);
                holder.arrowIcon = (ImageView) view.findViewById(R.id.arrow_icon);
                holder.mediaView = new ItemViewHolder(view);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_container);
                holder.commentPreview = (PositionCommentPreview) view.findViewById(R.id.comment_preview);
                // Comment previews forward both clicks and long presses to the adapter.
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                applyTextColors2(item, holder);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            // Types 3, 20, 21 and 23 share one event layout with no "mine" or "other" variant.
            // There is no quote handling, so the background tag stays null.
            case 3:
            case 20:
            case 21:
            case 23:
                view = View.inflate(parent.getContext(), R.layout.item_chat_event, null);
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                holder.linkText = (TextView) view.findViewById(R.id.link_text);
                applyTimeTextColor(item, holder);
                break;
            // Types 5, 8 and 12 share the file layouts.
            case 5:
            case 8:
            case 12:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_file_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_file_other, null);
                }
                holder.downloadProgress = (ProgressBar) view.findViewById(R.id.download_progress);
                holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                holder.avatarImage.setOnClickListener(this);
                holder.avatarImage.setOnLongClickListener(this);
                holder.lockIcon = (ImageView) view.findViewById(R.id.lock_icon);
                holder.lockIcon.setOnClickListener(this);
                holder.editIcon = (ImageView) view.findViewById(R.id.edit_icon);
                // The edit icon may be missing from a file layout, so it is checked. The lock icon
                // is dereferenced directly, so both file layouts must contain it.
                if (holder.editIcon != null) {
                    holder.editIcon.setOnClickListener(this);
                }
                holder.dateText = (TextView) view.findViewById(R.id.date_text);
                holder.errorText = (TextView) view.findViewById(R.id.error_text);
                // Error text is drawn at 60% opacity.
                holder.errorText.setAlpha(0.6f);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_bar);
                applyHighlightColor(item, holder);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 6:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_link_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_link_other, null);
                }
                holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                holder.dateText = (TextView) view.findViewById(R.id.clickable_date_text);
                // On link rows only the date text is clickable. The avatar has no listeners here,
                // unlike in file and page rows.
                holder.dateText.setOnClickListener(this);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_container);
                applyTextColor(item, holder.dateText);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 7:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_page_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_page_other, null);
                }
                holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                holder.avatarImage.setOnClickListener(this);
                holder.avatarImage.setOnLongClickListener(this);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_bar);
                holder.dateText = (TextView) view.findViewById(R.id.page_date_text);
                holder.headerText = (TextView) view.findViewById(R.id.page_header_text);
                holder.pageNumberText = (TextView) view.findViewById(R.id.page_number_text);
                applyTextColors(item, holder);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 9:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_request_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_request_other, null);
                }
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                holder.dateText = (TextView) view.findViewById(R.id.request_date_text);
                holder.headerText = (TextView) view.findViewById(R.id.header_text);
                holder.actionButton = (MaterialButton) view.findViewById(R.id.action_button);
                // The request row's action button is handled by the adapter's onClick.
                holder.actionButton.setOnClickListener(this);
                holder.amountText = (TextView) view.findViewById(R.id.amount_text);
                holder.summaryText = (TextView) view.findViewById(R.id.summary_text);
                holder.reactionContainer = (ViewGroup) view.findViewById(R.id.reaction_container);
                holder.mentionContainer = (ViewGroup) view.findViewById(R.id.mention_container);
                holder.badgeIcon = (ImageView) view.findViewById(R.id.badge_icon);
                holder.clickableRow = (LinearLayout) view.findViewById(R.id.clickable_row);
                // Taps on the clickable row also go to the adapter's onClick.
                holder.clickableRow.setOnClickListener(this);
                holder.bubbleContainer = (ViewGroup) view.findViewById(R.id.bubble_container);
                holder.priceText = (TextView) view.findViewById(R.id.price_text);
                holder.descriptionText = (TextView) view.findViewById(R.id.description_text);
                holder.spacer = (Space) view.findViewById(R.id.spacer);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 10:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_status_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_status_other, null);
                }
                holder.timeText = (TextView) view.findViewById(R.id.status_time_text);
                holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                holder.avatarImage.setOnClickListener(this);
                holder.avatarImage.setOnLongClickListener(this);
                holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
                // Status rows hold exactly one action view.
                holder.actionViews = new View[1];
                holder.actionViews[0] = view.findViewById(R.id.action_view);
                holder.pollContainer = (LinearLayout) view.findViewById(R.id.status_poll_container);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_bar);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            // Types 11, 22 and 32 share the task layouts.
            case 11:
            case 22:
            case 32:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_task_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_task_other, null);
                }
                holder.dateText = (TextView) view.findViewById(R.id.date_text);
                holder.nameText = (TextView) view.findViewById(R.id.name_text);
                holder.iconImage = (ImageView) view.findViewById(R.id.icon_image);
                holder.contentText = (FlexibleRichTextView) view.findViewById(R.id.content_text);
                holder.extraText = (TextView) view.findViewById(R.id.extra_text);
                holder.reminderText = (TextView) view.findViewById(R.id.reminder_text);
                // Reminder taps are routed to the adapter's onClick.
                holder.reminderText.setOnClickListener(this);
                holder.selectionView = view.findViewById(R.id.selection_view);
                holder.statusContainer = view.findViewById(R.id.status_container);
                holder.progressView = (TransactionProgressView) view.findViewById(R.id.progress_view);
                holder.stateText = (TextView) view.findViewById(R.id.state_text);
                holder.countText = (TextView) view.findViewById(R.id.count_text);
                holder.muteIcon = (ImageView) view.findViewById(R.id.mute_icon);
                holder.labelText = (TextView) view.findViewById(R.id.label_text);
                holder.counterText = (TextView) view.findViewById(R.id.counter_text);
                holder.fileIcon = (ImageView) view.findViewById(R.id.file_icon);
                holder.dividerView = view.findViewById(R.id.divider_view);
                // On API 29 and above in dark mode the icon's background is cleared. Below API 29,
                // or in light mode, the background from the layout is kept.
                if (Build.VERSION.SDK_INT >= 29 && DialogUtils.isDarkMode(this.context)) {
                    holder.iconImage.setBackground(null);
                }
                findViews(holder, view);
                // Task rows attach quote listeners but do not keep the background, so the
                // background tag is null for types 11, 22 and 32.
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                }
                // The width cap and listener are set after findViews here, unlike the comment and
                // position-comment rows, which set them before it.
                holder.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_max_width) - UiUtils.dpToPx(this.context, 25.0f));
                holder.contentText.setTextColor(ColorUtils.getColor(this.context, R.attr.messageTextColor, 0));
                clickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.contentText.getTag();
                        if (itemTag != null && !PagePreviewHelper.isReadOnly(itemTag.getFeed().getBinder())
                                && itemTag.isEnabled()) {
                            if (itemTag.getFeed().hasTodo()) {
                                Todo todo = itemTag.getFeed().getTodo();
                                if (listener != null && todo != null) {
                                    listener.onItemAction(ChatItemAction.TODO, itemTag, view, todo);
                                }
                            } else if (listener != null) {
                                listener.onItemAction(ChatItemAction.FLOW_SHOW_KEYBOARD, itemTag, view, null);
                            }
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.contentText.getTag();
                        if (listener != null && (tag instanceof ChatItem)) {
                            listener.onItemAction(ChatItemAction.CONTAINER_LONG, (ChatItem) tag, holder.contentText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onButtonClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.contentText.getTag();
                        if (listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.MXBUTTON, itemTag, view, 0);
                        }
                    }

                    @Override
                    public void onImageClick(ImageView view) {
                        UiUtils.openImageTag(getOwnerContext(), view);
                    }

                    @Override
                    public void onRichTextClick(RichTextItem item) {
                    }
                };
                holder.contentText.setNeedHighLightMentionMe(false);
                holder.contentText.setLinkClickable(true);
                holder.contentText.setOnViewClickListener(clickListener);
                holder.contentText.setOnLongClickListener(this);
                holder.contentText.setImgClickable(true);
                break;
            case 13:
                // Type 13 is a bare ProgressBar with no holder fields and no layout inflation. It
                // is built from the method's context parameter, which shadows the field; the other
                // rows inflate from parent.getContext() or use this.context.
                view = new ProgressBar(context);
                break;
            case 14:
                // The summary row has one layout for all senders and no quote handling.
                view = View.inflate(parent.getContext(), R.layout.item_chat_summary, null);
                holder.dueText = (TextView) view.findViewById(R.id.due_text);
                holder.typeLabelText = (TextView) view.findViewById(R.id.type_label_text);
                holder.noteText = (TextView) view.findViewById(R.id.note_text);
                holder.titleText = (TextView) view.findViewById(R.id.title_text);
                // Note taps on the summary row go to the adapter's onClick.
                holder.noteText.setOnClickListener(this);
                holder.rootView = view.findViewById(R.id.root_view);
                holder.attachmentContainer = (ViewGroup) view.findViewById(R.id.attachment_container);
                break;
            case 15:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_position_comment_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_position_comment_other, null);
                }
                holder.bodyText = (FlexibleRichTextView) view.findViewById(R.id.body_text);
                // Position-comment text uses the same reduced width as comment rows.
                holder.bodyText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_max_width) - UiUtils.dpToPx(this.context, 25.0f));
                holder.bodyText.setTextColor(ColorUtils.getColor(this.context, R.attr.messageTextColor, 0));
                clickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.bodyText.getTag();
                        if (itemTag != null && !PagePreviewHelper.isReadOnly(itemTag.getFeed().getBinder())
                                && itemTag.isEnabled() && listener != null) {
                            listener.onItemAction(ChatItemAction.FLOW_SHOW_KEYBOARD, itemTag, view, null);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.bodyText.getTag();
                        if (listener != null && (tag instanceof ChatItem)) {
                            listener.onItemAction(ChatItemAction.CONTAINER_LONG, (ChatItem) tag, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onButtonClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.bodyText.getTag();
                        if (listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.MXBUTTON, itemTag, view, 0);
                        }
                    }

                    @Override
                    public void onImageClick(ImageView view) {
                        UiUtils.openImageTag(getOwnerContext(), view);
                    }

                    @Override
                    public void onRichTextClick(RichTextItem item) {
                    }
                };
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(clickListener);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);
                holder.commentPreview = (PositionCommentPreview) view.findViewById(R.id.position_comment_preview);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                applyNameTextColor(item, holder);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 16:
                // The placeholder row fills no holder fields.
                view = View.inflate(parent.getContext(), R.layout.item_chat_placeholder, null);
                break;
            case 18:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_system_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_system_other, null);
                }
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                applyTextColor(item, holder.timeText);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 19:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_notice_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_notice_other, null);
                }
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                findViews(holder, view);
                // Notice rows read the quote container's background without a null check. Both
                // notice layouts must therefore supply the view that findViews stores in
                // quoteContainer, or this line throws a NullPointerException. No click or
                // long-click listeners are attached to it for this type.
                background = (GradientDrawable) holder.quoteContainer.getBackground();
                break;
            case 26:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_card_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_card_other, null);
                }
                holder.dateText = (TextView) view.findViewById(R.id.date_text);
                holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_container);
                applyTextColor(item, holder.dateText);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 28:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_user_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_user_other, null);
                }
                holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.avatar_view);
                holder.statusText = (TextView) view.findViewById(R.id.status_text);
                holder.footerText = (TextView) view.findViewById(R.id.footer_text);
                // Only some user-row layouts have a footer, so it is checked before a listener is
                // attached.
                if (holder.footerText != null) {
                    holder.footerText.setOnClickListener(this);
                }
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_bar);
                holder.progressIndicator = (CircularProgressIndicator) view.findViewById(R.id.progress_indicator);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 29:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_transaction_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_transaction_other, null);
                }
                holder.messageText = (FlexibleRichTextView) view.findViewById(R.id.message_text);
                holder.messageText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_max_width));
                holder.messageText.setTextColor(ColorUtils.getColor(this.context, R.attr.messageTextColor, 0));
                clickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.messageText.getTag();
                        // The FLOW action fires only for a non-null, enabled tag while a listener
                        // is set. A disabled item or a missing tag makes the tap a no-op. Unlike
                        // text rows, the binder's read-only state is not checked here.
                        if ((itemTag == null || itemTag.isEnabled()) && listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.FLOW, itemTag, view, null);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        if (listener != null) {
                            listener.onItemAction(ChatItemAction.CONTAINER_LONG, item, holder.messageText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onButtonClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.messageText.getTag();
                        if (listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.MXBUTTON, itemTag, view, 0);
                        }
                    }

                    @Override
                    public void onImageClick(ImageView view) {
                        UiUtils.openImageTag(getOwnerContext(), view);
                    }

                    @Override
                    public void onRichTextClick(RichTextItem item) {
                    }
                };
                holder.messageText.setNeedHighLightMentionMe(false);
                holder.messageText.setLinkClickable(true);
                holder.messageText.setOnViewClickListener(clickListener);
                holder.messageText.setOnLongClickListener(this);
                holder.messageText.setImgClickable(true);
                applyTextColor(item, holder.messageText);
                holder.dateText = (TextView) view.findViewById(R.id.date_text);
                holder.headerText = (TextView) view.findViewById(R.id.content_text);
                holder.extraText = (TextView) view.findViewById(R.id.extra_text);
                holder.reminderText = (TextView) view.findViewById(R.id.reminder_text);
                // Transaction rows route reminder taps to the same handler as task rows.
                holder.reminderText.setOnClickListener(this);
                holder.selectionView = view.findViewById(R.id.selection_view);
                holder.statusContainer = view.findViewById(R.id.status_container);
                holder.progressView = (TransactionProgressView) view.findViewById(R.id.progress_view);
                holder.stateText = (TextView) view.findViewById(R.id.state_text);
                holder.countText = (TextView) view.findViewById(R.id.count_text);
                holder.tagRow = (LinearLayout) view.findViewById(R.id.tag_row);
                holder.muteIcon = (ImageView) view.findViewById(R.id.mute_icon);
                holder.tagRow = (LinearLayout) view.findViewById(R.id.tag_row);
                holder.statusView = (TransactionStatusView2) view.findViewById(R.id.status_view);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                }
                break;
            case 30:
                // The empty or full banner layout is decided once, when the view is created, from
                // isEmptyTransaction(item).
                if (isEmptyTransaction(item)) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_banner_empty, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_banner, null);
                }
                holder.overlayView = view.findViewById(R.id.overlay_view);
                holder.deadlineText = (TextView) view.findViewById(R.id.deadline_text);
                findViews(holder, view);
                break;
            // Types 31, 33, 34 and 35 share the reference layouts.
            case 31:
            case 33:
            case 34:
            case 35:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_reference_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_reference_other, null);
                }
                holder.assigneeText = (TextView) view.findViewById(R.id.assignee_text);
                holder.thumbnailImage = (ImageView) view.findViewById(R.id.thumbnail_image);
                holder.ownerText = (TextView) view.findViewById(R.id.owner_text);
                holder.replyCountText = (TextView) view.findViewById(R.id.reply_count_text);
                // Reference rows look up the quote container themselves and attach its listeners
                // before findViews runs. Its background is not stored, so the background tag stays
                // null for these types.
                holder.quoteContainer = (ViewGroup) view.findViewById(R.id.quote_container);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                }
                findViews(holder, view);
                break;
            default:
                // Types with no case here get an empty View, so the method never returns null.
                // Such a row still gets the holder tag and the touch listener below.
                view = new View(this.context);
                break;
        }
        // The bubble background and the holder are kept as tags for later binding.
        view.setTag(R.id.tag_background, background);
        // The holder tag is how binding code reaches the views found above. Fields for views that
        // this type's layout lacks stay null.
        view.setTag(R.id.tag_holder, holder);
        // Every row routes touches through acceptTouch. Its return value decides whether the touch
        // is consumed before the view's own handling.
        view.setOnTouchListener((touchedView, event) -> acceptTouch(touchedView, event));
        ImageRecycler.trackView(this, view);
        return view;
    }

}
