package com.belrazo.binder.ui.chat;

import app.chat3.ChatController;
import app.contact.ChatItem;
import app.interactor.BoardFlowApi;
import app.media2.DateTimeUtils;
import app.media2.ImageLoader;
import app.media2.ImageUtils2;
import app.media2.StatusMessages;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FileItem;
import app.model2.Folder;
import app.model2.Transaction;
import page.FeedAdapter;
import app.res.R;
import branding.OrgBranding;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.RelativeLayout;
import androidx.core.content.res.ResourcesCompat;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.widget.RoundImageView;
import com.belrazo.util.Log;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatListViewAdapter extends FeedAdapter<ChatItem> implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "ChatListViewAdapter";

    private int incomingBubbleColor = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    private int accentColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int selfTextColor = 0;
    private int myAccentColor = 0;
    private int lastPosition = 0;
    private int notifyCount = 0;
    private int highlightColor = 0;

    private List<Boolean> mShowTimeFlags;

    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();


    private Context context;
    private Bitmap avatarBitmap;
    private Bitmap avatarBitmap2;
    private Bitmap groupBitmap;
    private Bitmap defaultBitmap;
    private BitmapDrawable placeholderDrawable;
    private BitmapDrawable errorDrawable;
    private BitmapDrawable fileIconOther;
    private BitmapDrawable fileIcon;
    private BitmapDrawable meetIconOther;
    private BitmapDrawable meetIcon;
    private BitmapDrawable fileIconDrawable;
    private BitmapDrawable meetIconDrawable;
    private BitmapDrawable defaultBackground;
    private BitmapDrawable avatarDrawable;

    private OnItemActionListener listener;
    private Entity avatarLoader;

    private int accentColorValue = 0;

    protected ChatController chatController;

    protected ChatItemRenderer activeHolder;


    private BoardCollaborator anchorMessage;


    public enum ChatMode {
        NONE,
        CHAT
    }

    public interface OnItemActionListener{
        void onItemAction(ChatItemAction action, ChatItem item, View view, Object extra);
    }

    private void bindAttachment(MessageViewHolder h, ChatItem i) {
        if (i == null)
            return;

        Folder tref = i.getFeed().getTransactionReference();
        if (tref != null) {
            // The deleted flag is passed so the sender name can reflect a deleted reference.
            bindSenderName(h, tref, tref.isDeleted(), i.isMine());
        }
    }

    private void bindText(MessageViewHolder h, ChatItem i, Context context) {
        bindFileName(h, i, true);

        if (h.dateText != null) {
            h.dateText.setTag(i);
            String timeText = StatusMessages.getHeaderText(i.getFeed());
            // The date is cleared when empty so a reused view does not keep an older header.
            if (!TextUtils.isEmpty(timeText)) {
                h.dateText.setText(timeText);
            } else {
                h.dateText.setText("");
            }
        }
    }

    private void bindFileInfo(MessageViewHolder h, ChatItem i, Context context) {
        // The optional views are hidden first so a reused view shows none of them. Without a
        // transaction, title and subtitle are left as they were.
        Transaction tinfo = i.getFeed().getTransaction();
        if (h.reminderText != null)
            h.reminderText.setVisibility(View.GONE);
        if (h.statusView != null)
            h.statusView.setVisibility(View.GONE);
        if (h.extraText != null)
            h.extraText.setVisibility(View.GONE);
        if (h.selectionView != null)
            h.selectionView.setVisibility(View.GONE);
        if (h.secondaryView != null)
            h.secondaryView.setVisibility(View.GONE);
        if (tinfo != null) {
            if (h.dateText != null) {
                h.dateText.setText(tinfo.getTitle());
            }
            String description = tinfo.getSubtitle();
            if (TextUtils.isEmpty(description)) {
                if (h.contentText != null)
                    h.contentText.setVisibility(View.GONE);
            } else {
                if (h.contentText != null) {
                    h.contentText.setVisibility(View.VISIBLE);
                    h.contentText.setText(description);
                }
            }
        }
    }

    private void bindFeedBookmark(final MessageViewHolder h, ChatItem i) {
        if (i == null || h == null)
            return;

        BinderPage page = i.getFeed().getFirstPage();
        if (page == null) {
            Log.w(TAG, "setFeedBookMark, BinderPage is null, SHOULD NOT BE HERE!");
            return;
        }

        // Any page type other than 60 returns before any view is touched, so a reused view keeps
        // its previous content.
        if (page.getPageType() != 60) {
            Log.w(TAG, "setFeedBookMark, page type({}) is not expected, SHOULD NOT BE HERE!", page.getPageType());
            return;
        }

        boolean isThumbEmpty = true;
        boolean isTitleEmpty = true;
        boolean isDescEmpty = true;

        FileItem bookmark = page.getFileResource();
        String title = null;
        if (bookmark != null) {
            title = bookmark.getName();
        } else {
            title = page.getName();
        }
        String desc = page.getDescription();
        String url = page.getUrl();

        Log.d(TAG, "setFeedBookMark, hasCover={}, title={}, description={}, url={}", page.hasThumbnail(), title, desc, url);

        if (!page.hasThumbnail()) {
            isThumbEmpty = true;
            h.actionContainer.setVisibility(View.GONE);
        } else {
            isThumbEmpty = false;
            h.actionContainer.setVisibility(View.VISIBLE);
            h.avatarImage.setVisibility(View.VISIBLE);
            // The thumbnail keeps its aspect ratio. For example, an 800x600 page with a scale of
            // 0.5 is laid out and loaded at 400x300.
            float scale = ImageUtils2.getPreviewScale((int)page.getWidth(), (int)page.getHeight());
            int desiredWidth = (int)(page.getWidth() * scale);
            int desiredHeight = (int)(page.getHeight() * scale);
            if (h.avatarImage != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) h.avatarImage.getLayoutParams();
                layoutParams.width = desiredWidth;
                layoutParams.height = desiredHeight;
                h.avatarImage.setLayoutParams(layoutParams);
            }
            ImageLoader.loadPageThumbnailWithSize(page, h.avatarImage, desiredWidth, desiredHeight);
        }
        if (TextUtils.isEmpty(title)) {
            isTitleEmpty = true;
            h.dateText.setVisibility(View.GONE);
        } else {
            isTitleEmpty = false;
            h.dateText.setVisibility(View.VISIBLE);
            h.dateText.setText(title);
        }
        if (TextUtils.isEmpty(desc)) {
            isDescEmpty = true;
            h.headerText.setVisibility(View.GONE);
        } else {
            isDescEmpty = false;
            h.headerText.setVisibility(View.VISIBLE);
            h.headerText.setText(desc);
        }
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "setFeedBookMark, url is empty, SHOULD NOT BE HERE!");
            h.pageNumberText.setVisibility(View.GONE);
        } else {
            h.pageNumberText.setVisibility(View.VISIBLE);
            // When only the URL is present, it wraps across lines and is linkified. Otherwise it
            // is a single line, ellipsized at the end, with no links.
            if (isThumbEmpty && isTitleEmpty && isDescEmpty) { //only show url
                h.pageNumberText.setSingleLine(false);
                h.pageNumberText.setEllipsize(null);
                h.pageNumberText.setAutoLinkMask(Linkify.ALL);
            } else {
                h.pageNumberText.setSingleLine();
                h.pageNumberText.setEllipsize(TextUtils.TruncateAt.END);
                h.pageNumberText.setAutoLinkMask(0);
            }
            h.pageNumberText.setText(url);
        }
    }

    private void bindCommon(MessageViewHolder h, ChatItem i) {
        bindFileItem(h, i);
        bindAttachment(h, i);
    }

    /**
     * After this call the cached bitmaps are recycled and must not be drawn again. Pending tasks
     * are cancelled with interruption. The map is set to null only when it held tasks, so code
     * using pendingTasks afterwards must allow null.
     */
    public void releaseResources() {
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }

        if (avatarBitmap2 != null) {
            avatarBitmap2.recycle();
            avatarBitmap2 = null;
        }

        if (groupBitmap != null) {
            groupBitmap.recycle();
            groupBitmap = null;
        }

        if (defaultBitmap != null) {
            defaultBitmap.recycle();
            defaultBitmap = null;
        }

        if (pendingTasks != null && !pendingTasks.isEmpty()) {
            for (Map.Entry<String, AsyncTask> entry : pendingTasks.entrySet()) {
                entry.getValue().cancel(true);
            }
            pendingTasks = null;
        }

        placeholderDrawable = null;
        errorDrawable = null;
        fileIcon = null;
        fileIconOther = null;
        meetIcon = null;
        meetIconOther = null;
        fileIconDrawable = null;
        meetIconDrawable = null;
        avatarDrawable = null;
        defaultBackground = null;
    }

    public void setViewMode(ChatMode mode) {
        // Any mode other than CHAT clears the filter.
        switch (mode) {
            case CHAT:
                super.setFilterTag("chat");
                break;
            default:
                super.setFilterTag("");
                break;
        }
    }

    /**
     * Picks, among users who are not the current user, inactive or hidden, the one with the
     * smallest last accessed time. Ties keep the earlier user in the list. If no user qualifies,
     * anchorMessage keeps its previous value. activeHolder must be non-null.
     */
    public void findLatestPage() {
        Board board = new Board();
        board.setLabel(activeHolder.getLabel());
        List<BoardCollaborator> users = board.getUsers();
        if (!users.isEmpty()) {
            for (BoardCollaborator user : users) {
                if (user.isMyself2() || user.isInactive() || user.isHidden()) {
                    continue;
                }
                anchorMessage = user;
                break;
            }

            for (BoardCollaborator user : users) {
                if (user.isMyself2() || user.isInactive() || user.isHidden()) {
                    continue;
                }

                if (anchorMessage.getLastAccessedTime() > user.getLastAccessedTime()) {
                    anchorMessage = user;
                }
            }
        }
    }


    /**
     * Items are matched by identity, not equals(). Returns null when the item is last or not
     * found. Each call scans the list from the start.
     */
    public ChatItem getNextItem(ChatItem item) {
        for (int i = 0; i < this.getCount(); i++) {
            ChatItem tmp = this.getItem(i);
            if (item == tmp) {
                if (i == getCount() -1)
                    return null;
                else
                    return this.getItem(i + 1);
            }

        }
        return null;
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    public boolean matchFilter(ChatItem i, String filterTag) {
        // Only the "chat" tag filters: it keeps chat items. Any other tag, including the empty
        // one, keeps everything. filterTag must not be null.
        if (filterTag.equals("chat")) {
            return i.isChat();
        }
        return true;
    }

    /**
     * The loop walks from the second-to-last item back to index 0 and inserts each flag at the
     * front. The list ends up with a leading true, followed by one flag per non-null item from
     * index 0 to getCount() - 2. A null item adds no entry, and an empty adapter leaves the list
     * empty. mShowTimeFlags must be set before this is called.
     */
    public void computeShowTimeFlags() {
        mShowTimeFlags.clear();
        if (getCount() > 0) {
            Feed last = getItem(getCount() - 1).getFeed();
            // The day comparison starts from the newest item. Long.MAX_VALUE is used when that
            // item has no feed.
            long lastTime = last != null ? last.getTimestamp() : Long.MAX_VALUE;
            for (int i = getCount() - 2; i >= 0; --i) {
                ChatItem item = getItem(i);
                if (item == null) {
                    continue;
                } else {
                    Feed feed = item.getFeed();
                    if (feed == null) {
                        mShowTimeFlags.add(0, false);
                    } else {
                        // Types 16 and 14 always show the time but do not move lastTime, so the
                        // next item is still compared with the last day change.
                        if (item.getType() == 16) {
                            mShowTimeFlags.add(0, true);
                        } else if (item.getType() == 14) {
                            mShowTimeFlags.add(0, true);
                        } else {
                            long curTime = feed.getTimestamp();
                            boolean inSameDay = DateTimeUtils.isSameDay(lastTime, curTime);
                            if (inSameDay) {
                                mShowTimeFlags.add(0, false);
                            } else {
                                // Cross day
                                mShowTimeFlags.add(0, true);
                                lastTime = curTime;
                            }
                        }
                    }
                }
            }
            // First item always shows time
            mShowTimeFlags.add(0, true);
        }
    }

    @Override
    protected void bindView(final View view, final Context context, int position) {
        // The holder must already be stored in the view tag. The bubble drawable may be absent.
        MessageViewHolder holder = (MessageViewHolder) view.getTag(R.id.tag_view_holder);
        GradientDrawable drawable = (GradientDrawable) view.getTag(R.id.tag_bubble_background);

        final ChatItem item = getItem(position);
        boolean dynamicSizeView = false;

        if (item == null) {
            return;
        }

        // Views are reused, so every child tag is reset to the current item on each bind.
        if (holder.avatarImage != null) {
            holder.avatarImage.setTag(item);
        }

        if (holder.menuIcon != null) {
            holder.menuIcon.setTag(item);
        }

        if (holder.detailContainer != null) {
            holder.detailContainer.setTag(item);
        }

        if (holder.editIcon != null) {
            holder.editIcon.setTag(item);
        }

        if (holder.timeText != null) {
            holder.timeText.setTag(item);
        }

        if (holder.quoteContainer != null) {
            holder.quoteContainer.setTag(item);
        }

        if (holder.subtitleText != null) {
            holder.subtitleText.setTag(item);
        }

        if (holder.messageText != null) {
            holder.messageText.setTag(item);
        }

        if (holder.pollContainer != null) {
            holder.pollContainer.setTag(item);
        }

        if (holder.starIcon != null) {
            holder.starIcon.setTag(item);
        }

        if (holder.noteText != null) {
            holder.noteText.setTag(item);
        }
        if (holder.downloadProgress != null) {
            holder.downloadProgress.setTag(item);
        }

        if (holder.previewImage != null) {
            holder.previewImage.setTag(item);
        }

        if (holder.overlayView != null) {
            holder.overlayView.setTag(item);
        }

        if (holder.contentText != null) {
            holder.contentText.setTag(item);
        }

        bindTime(holder, position, item.getFeed());
        bindAvatar(holder, item);
        updateIconVisibility(holder, item);
        bindTimeAndSender(holder, item);
        bindResourceBadge(holder, item);
        bindPinnedIcon(holder, item);
        switch (item.getType()) {
            case 0:
                bindTagLabel(holder, item);
                break;
            case 1:
                bindNameText(holder, item);
                break;
            case 2:
                bindTransactionInfo(holder, item);
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                bindMessageText(holder, item, context);
                break;
            case 5:
                bindChatItem(holder, item, context);
                dynamicSizeView = true;
                break;
            case 6:
                bindText(holder, item, context);
                break;
            case 7:
                bindFeedBookmark(holder, item);
                dynamicSizeView = true;
                break;
            case 8:
            case 12:
                bindFeedItem(holder, item, context);
                dynamicSizeView = true;
                break;
            case 9:
                bindMeetingInfo(holder, item, context);
                break;
            case 10:
                bindItemView(holder, item, context);
                dynamicSizeView = true;
                break;
            case 11:
                setFeedPin(holder, item);
                break;
            case 14:
                setCallInfo(holder, item);
                break;
            case 15:
                bindPositionComment(holder, item);
                break;
            case 18:
                bindComment(holder, item, context);
                break;
            case 19:
                bindMessageContent(holder, item);
                break;
            case 22:
                bindInfoText(holder, item);
                break;
            case 24:
            case 25:
                bindFileMessage(holder, item, context);
                break;
            case 26:
                bindNotice(holder, item);
                break;
            case 28:
                bindWorkflowInfo(holder, item, context);
                dynamicSizeView = true;
                break;
            case 29:
                bindStatus(holder, item, context);
                break;
            case 30:
                bindTransactionCard(holder, item);
                break;
            case 31:
                setSignInfo(holder, item);
                break;
            case 32:
                bindContactCard(holder, item, context);
                break;
            case 33:
                bindFileContent(holder, item, context);
                break;
            case 34:
                bindContactInfo(holder, item, context);
                break;
            case 35:
                bindActionCard(holder, item);
                break;
            default:
                break;
        }

        // Bubble corner radius; afterwards reused as the top-left radius of the content.
        float left = this.context.getResources().getDimension(R.dimen.chat_bubble_radius);
        float right;
        if (drawable != null) {
            float[] radii;
            // Bubble corners depend on the sender and the item's position in its group.
            if (item.isMine()) {
                drawable.setColor(incomingBubbleColor);
                // Own items are square on the right: both right corners in the middle of a group,
                // the top-right on the last item, and the bottom-right on a single or first item.
                if (!isFirstInGroup(position) || isLastInGroup(position)) {
                    if (!isFirstInGroup(position) && !isLastInGroup(position)) {
                        radii = new float[]{left, left, 0, 0, 0, 0, left, left};
                        right = 0;
                    } else if (isFirstInGroup(position) || !isLastInGroup(position)) {
                        radii = new float[]{left, left, left, left, 0, 0, left, left};
                        right = left;
                    } else {
                        radii = new float[]{left, left, 0, 0, left, left, left, left};
                        right = 0;
                    }
                } else {
                    radii = new float[]{left, left, left, left, 0, 0, left, left};
                    right = left;
                }
            }
            else
            {
                // With accentColor 0 the drawable keeps whatever color it already had.
                if(accentColor != 0)
                {
                    drawable.setColor(accentColor);
                }
                // Other items mirror this on the left side. When the top-left corner is square,
                // left is set to 0 so the content follows it.
                if (!isFirstInGroup(position) || isLastInGroup(position)) {
                    if (!isFirstInGroup(position) && !isLastInGroup(position)) {
                        radii = new float[]{0, 0, left, left, left, left, 0, 0};
                        right = left;
                        left = 0;
                    } else if (isFirstInGroup(position) || !isLastInGroup(position)) {
                        radii = new float[]{left, left, left, left, left, left, 0, 0};
                        right = left;
                    } else {
                        radii = new float[]{0, 0, left, left, left, left, left, left};
                        right = left;
                        left = 0;
                    }
                } else {
                    radii = new float[]{left, left, left, left, left, left, 0, 0};
                    right = left;
                }
            }
            drawable.setCornerRadii(radii);
        } else {
            // Without a bubble drawable the content gets square top corners.
            left = 0;
            right = 0;
        }

        // Only types 5, 7, 8, 10, 12 and 28 set dynamicSizeView. Their actionContainer background
        // and avatarImage get the bubble's top radii, with square bottoms. avatarImage must be a
        // RoundImageView here.
        if (dynamicSizeView) {
            if(holder.actionContainer != null && holder.actionContainer.getBackground() != null) {
                GradientDrawable backgroundDrawable = (GradientDrawable) holder.actionContainer.getBackground();
                backgroundDrawable.setCornerRadii(new float[]{left, left, right, right, 0, 0, 0, 0});
            }
            if(holder.avatarImage != null) {
                ((RoundImageView) holder.avatarImage).setCornerRadius(left, right, 0, 0 );
            }
        }

        // A new drawable is built on each bind, and only when dateText already has a background.
        if (item.getType() == 29) {
            if (holder.dateText != null && holder.dateText.getBackground() != null) {
                GradientDrawable transactionDrawable = new GradientDrawable();
                transactionDrawable.setColor(accentColorValue);
                transactionDrawable.setCornerRadii(new float[]{left, left, right, right, 0, 0, 0, 0});
                holder.dateText.setBackground(transactionDrawable);
            }
        }

        // A row is highlighted when the selected entity is a Feed with the same id as the item's
        // feed. Every other row is reset to transparent, so reused views drop an old highlight.
        // The dark color is used only on Q and later, when the dark theme is active.
        if (avatarLoader != null && avatarLoader instanceof Feed && avatarLoader.getId().equals(item.getFeed().getId())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkTheme(context)) {
                view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.selected_feed_background_dark, null));
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.selected_feed_background));
            }
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void onUserEnterBinder(BoardFlowApi.FlowHolder event) {
        Log.d(TAG, "onUserEnterBinder email = {} ", event.flow.getEmail());

        if (!canShowPreview()) {
            return;
        }

        // The anchor is recomputed only when the user entering is the current anchor.
        if (anchorMessage != null && anchorMessage.getId().equals(event.flow.getId())) {
            findLatestPage();
            notifyDataSetChanged();
        }
    }


    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        ChatItem item = getItem(position);
        if (item == null) {
            return -1;
        }

        // Type 16 always uses the sent layout. For type 30, the sender is ignored: the received
        // layout is used only when the transaction is not empty.
        boolean useReceviedLayout = ((item.getType() != 16) && !item.isMine());
        if (item.getType() == 30) {
            useReceviedLayout = !isEmptyTransaction(item);
        }

        // The view type packs the item type and the layout side: 2 * type, plus 1 for the received
        // layout. For example, an incoming type 5 item maps to 11 and an outgoing one to 10. A
        // null item maps to -1.
        return 2 * item.getType() + (useReceviedLayout ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        return 72;
    }

    /**
     * bindView highlights by this entity only when it is a Feed.
     */
    public void setSelectedBinder(Entity binder) {
        this.avatarLoader = binder;
    }

}
