package com.belrazo.binder.ui.chat;

import page.FeedAdapter;
import page.PageClickInfo;

import app.res.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.belrazo.util.Log;

import app.action2.ItemViewHolder;

import app.media2.DateTimeUtils;
import app.media2.DisplayNames;
import app.media2.ImageLoader;
import app.media2.ImageUtils2;
import media.LinkUtils;
import app.media2.PagePreviewHelper;
import app.media2.StatusMessages;

import app.contact.ChatItem;

import app.binder2.MepCoreManager;

import app.model2.Board;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.CommentPositionBinder;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.Folder;
import app.model2.Note;
import app.model2.User;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;

import app.interactor.AppContext;
import color.ColorUtils;
import app.util.FileUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This adapter binds chat feed items to message view holders and forwards clicks to
 * OnItemActionListener. Colors stored as 0 are treated as unset throughout.
 */
public class ChatListViewAdapter extends FeedAdapter<ChatItem> implements View.OnClickListener, View.OnLongClickListener {

    public static final Pattern BELRAZO_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "belrazo"));

    private Context context;

    private BitmapDrawable avatarDrawable;
    private BitmapDrawable errorDrawable;
    private BitmapDrawable placeholderDrawable;
    private Bitmap avatarBitmap;
    private Bitmap defaultBitmap;
    private Entity avatarLoader;
    private ColorFilter tintFilter;

    private int backgroundColor = 0;
    private int otherNameColor = 0;
    private int lastPosition = 0;
    private int selfTextColor = 0;
    private int myAccentColor = 0;
    private int ownPlainColor = 0;
    private int otherPlainColor = 0;
    private int notifyCount = 0;
    private int highlightColor = 0;
    private int accentColorValue = 0;
    private int sharedNameColor = 0;
    private int minCount = 0;
    private int maxCount = 0;

    protected ChatListHolder activeHolder;
    private OnItemActionListener listener;

    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();

    private BoardCollaborator anchorMessage;

    private boolean allowActions = false;

    /**
     * The anchor argument can be null, and data carries extra values such as the chosen index for
     * email actions.
     */
    public interface OnItemActionListener {
        void onItemAction(ChatItemAction action, ChatItem ci, View anchor, Object data);
    }

    /**
     * Every touch is accepted.
     */
    private static boolean acceptTouch(View v, MotionEvent event) {
        return true;
    }

    private void bindFileContent(MessageViewHolder holder, ChatItem item) {
        if (item == null) {
            return;
        }
        this.bindQuote(holder, item, item.getFeed().getNote());
    }

    private void onSignClick(ChatItem item, final MessageViewHolder holder, View v, PageClickInfo pageClickInfo) {
        if (null != listener) {
            listener.onItemAction(ChatItemAction.SIGN, item, holder.timeText, null);
        }
    }

    private void applyTimeTextColor(ChatItem item, MessageViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }
        // minCount is used as a color value here. Zero leaves the time text color as it is.
        if (holder.timeText != null && minCount != 0) {
            holder.timeText.setTextColor(minCount);
        }
    }

    private void setTypeToSign(ChatItem ci) {
        // Changing the view type requires a full refresh so the row is rebound with the layout for
        // type 28.
        ci.viewType = 28;
        notifyDataSetChanged();
    }

    private void bindInfoText(MessageViewHolder holder, ChatItem item) {
        if (holder.infoText != null) {
            String infoText = AppContext.getFormattedString(R.string.info_time_format, DateTimeUtils.formatTime(item.getFeed().getUpdatedTime()));
            holder.infoText.setText(infoText);
        }

        if (holder.actionButton != null && isEmptyTransaction(item)) {
            holder.actionButton.setOnClickListener(this);
        }
    }

    /**
     * A folder counts as a collection only when its type is 5. The result is a boxed Boolean.
     */
    private static Boolean isCollectionType(Folder folder) {
        // check if folder is collection by its type
        return (folder.getType() == 5);
    }

    private void applyHighlightColor(ChatItem item, MessageViewHolder holder) {
        if (item == null || holder == null)
            return;
        // A color of 0 means no color is configured, and the views keep their current colors.
        int color = item.isOutgoing() ? selfTextColor : otherPlainColor;
        if(color == 0) {
            return;
        }
        if (holder.pageCountText != null) {
            holder.pageCountText.setTextColor(context.getResources().getColor(R.color.page_count_text));
            holder.pageCountText.setBackgroundColor(color);
        }
        if (holder.accentText != null) {
            holder.accentText.setTextColor(color);
        }
    }

    private static void openUrl(final LinkUtils.MediaLink link, View v) {
        try {
            UiUtils.openUrl(AppContext.getAppContext(), new URL(link.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void bindMessageContent(MessageViewHolder holder, ChatItem ci, Context context) {
        bindFeedItem(holder, ci, context);
        bindLinkItem(holder, ci);
    }

    private void bindFileInfo(MessageViewHolder holder, Note note, ChatItem item) {
        bindTagView(holder, note, item);
    }

    private void bindAttachmentVisibility(MessageViewHolder holder, Feed feed) {
        if(holder.statusView == null || feed == null) {
            return;
        }
        if(isVisibleMessage(feed)) {
            BinderPage page = feed.getPage();
            if(page == null) {
                holder.statusView.setVisibility(View.GONE);
            } else if(page.getPageType() == 20) {
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setVisibility(View.GONE);
            }
        } else {
            holder.statusView.setVisibility(View.GONE);
        }
    }

    private void resetVcfToFile(ChatItem chatItem) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        // A VCF that can't be parsed is downgraded to view type 8 and the list is refreshed so the
        // row is shown as a plain file.
        chatItem.viewType = 8;
        notifyDataSetChanged();
    }

    private void bindImageNoOverlay(MessageViewHolder holder, ChatItem item) {
        bindImage(holder, item, false);
    }

    private void resetVcfToFileAgain(ChatItem chatItem) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        // This uses the same fallback as resetVcfToFile.
        chatItem.viewType = 8;
        notifyDataSetChanged();
    }

    private void bindImage(MessageViewHolder holder, ChatItem item, boolean showOverlay) {
        Feed feed = item.getFeed();
        FeedEntry feedEntry = feed.getFeedEntry();
        int defPixSize = (int) context.getResources().getDimension(R.dimen.chat_image_min_size);
        if (feedEntry != null && feedEntry.isImageAttachment()) {
            // For attached image message, the image view's minimum width must be big enough
            // to show the binder's name and time.
            if (holder.imageContainer != null) {
                // The minimum width is the measured name-and-time width plus 40dp, and never less
                // than chat_image_min_size. Example: a 150px label plus 40dp is used as is when
                // that sum exceeds the minimum size.
                int width = holder.nameTimeView.getRealWidth() + UiUtils.dpToPx(context, 40.0F); // add extra padding 40dp
                holder.imageContainer.setMinimumWidth(width <= defPixSize ? defPixSize : width);
            }
        } else {
            holder.imageContainer.setMinimumWidth(defPixSize);
        }

        if (holder.pageCountText != null) {
            holder.pageCountText.setVisibility(View.GONE);
        }
        BinderPage page = feed.getPage();
        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility(View.GONE);
        }
        FileItem fileItem;
        // View type 22 takes its file from the whiteboard file rather than the regular file.
        if (item.getViewType() == 22) {
            fileItem = feed.getWhiteboardFile();
        } else {
            fileItem = feed.getFile();
        }
        if (null == page) {
            // With no page, a file-type icon is shown at its natural size in a box 1.2 times the
            // minimum size wide, e.g. 100px gives 120px.
            holder.imageContainer.setMinimumWidth((int) (defPixSize * 1.2));
            holder.imageContainer.setMinimumHeight(defPixSize);
            holder.thumbnail.setVisibility(View.VISIBLE);
            holder.thumbnail.setTag(R.id.tag_image_source, "");
            // set image
            if (holder.thumbnail != null) {
                RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                l.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                l.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.thumbnail.setLayoutParams(l);
            }

            FileResource fileResource = feed.getFileResource();
            // The file is taken from the file resource only when the feed has no direct file.
            if (null == fileItem && null != fileResource) {
                fileItem = fileResource.getFileItem();
            }
            if (fileItem != null) {
                holder.thumbnail.setImageResource(FileUtils.getFileIcon(fileItem, true));
            } else {
                holder.thumbnail.setImageResource(R.drawable.ic_file_default);
            }
        } else {
            holder.imageContainer.setMinimumWidth(defPixSize);
            holder.imageContainer.setMinimumHeight(defPixSize);
            holder.thumbnail.setVisibility(View.VISIBLE);
            int pageCount = 0;
            if(null != fileItem) {
                pageCount = fileItem.getPageCount();
            }
            // The page count badge appears only for files with more than one page.
            if (holder.pageCountText != null && pageCount > 1) {
                holder.pageCountText.setVisibility(View.VISIBLE);
                holder.pageCountText.setText(AppContext.getFormattedString(R.string.page_count_format, pageCount));
            }
            int inWidth;
            int inHeight;
            float scale;
            // A rotation that leaves a remainder modulo 180 swaps width and height before scaling,
            // so a page of 800x600 rotated 90 or 270 is sized as 600x800, while 0 or 180 keeps
            // 800x600.
            int angles = (int) (page.getRotation() % 180);
            if(angles == 0) {
                inWidth = (int) page.getWidth();
                inHeight = (int) page.getHeight();
            } else {
                inWidth = (int) page.getHeight();
                inHeight = (int) page.getWidth();
            }
            scale = ImageUtils2.getImageScale(inWidth, inHeight);
            int w = (int) (inWidth * scale);
            int h = (int) (inHeight * scale);
            int maxSize = context.getResources().getDimensionPixelSize(R.dimen.chat_image_max_size);
            // This clamps the longer side to maxSize and derives the other side from the unscaled
            // aspect ratio. With inWidth 1000, inHeight 500 and maxSize 400, w becomes 400 and h
            // becomes 500/1000*400 = 200. A zero side after scaling falls back to a square of
            // maxSize.
            if (w != 0 && h != 0) {
                if (w > maxSize || h > maxSize) {
                    if (w > h) {
                        w = maxSize;
                        h = (int) ((float) inHeight / (float) inWidth * maxSize);
                    } else {
                        h = maxSize;
                        w = (int) ((float) inWidth / (float) inHeight * maxSize);
                    }
                }
            } else {
                w = maxSize;
                h = maxSize;
            }
            // set image
            if (holder.thumbnail != null) {
                RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                l.width = w;
                l.height = h;
                holder.thumbnail.setLayoutParams(l);
            }

            Drawable placeholder = PagePreviewHelper.createPlaceholder(w, h);
            if (showOverlay && page.hasPreview()) {
                // large originals are only downloaded on demand
                if (!DialogUtils.isAutoDownloadEnabled()
                        && !page.isDownloaded()
                        && page.getOriginalFile() != null
                        && page.getOriginalFile().getSize() > 1024 * 1024 * 2) {
                    if (holder.downloadButton != null) {
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.downloadButton.setTag(R.id.tag_page, page);
                        holder.downloadButton.setTag(R.id.tag_image_view, holder.thumbnail);
                    }
                } else {
                    if (holder.downloadButton != null) {
                        holder.downloadButton.setVisibility(View.GONE);
                    }
                    PagePreviewHelper.loadPreview(page, holder.thumbnail, placeholder);
                }
            } else {
                ImageLoader.loadThumbnail(page, holder.thumbnail, w, h);
            }
        }
    }

    private static void bindVideoPreview(BinderPage page, MessageViewHolder holder, CommentPositionBinder target) {
        Drawable placeholder = PagePreviewHelper.createVideoPlaceholder(page);
        holder.videoPreview.setImagePreview(DialogUtils.toPreviewBitmap(placeholder),
                target.getTime(), (int) page.getWidth(), (int) page.getHeight(), target.getPositionX(), target.getPositionY(), page.getRotation());
    }

    private void applyNameTextColor(ChatItem item, MessageViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }
        int color = item.isOutgoing() ? selfTextColor : otherPlainColor;
        if (color == 0) {
            return;
        }
        holder.nameText.setTextColor(color);
    }

    private static void bindVideoPreviewUrl(MessageViewHolder holder, String url, CommentPositionBinder target, BinderPage page) {
        holder.videoPreview.setImagePreviewUrl(url, target.getTime(), (int) page.getWidth(), (int) page.getHeight(), target.getPositionX(), target.getPositionY(), page.getRotation());
    }

    private void bindAudioContent(MessageViewHolder holder, ChatItem ci, Context context) {
        bindAudioPlayer(holder, ci);
        bindLinkItem(holder, ci);
    }

    private void onEmailResourceClick(ChatItem ci, Integer which) {
        if (listener != null && ci != null) {
            listener.onItemAction(ChatItemAction.EMAIL_RESOURCE, ci, null, which);
        }
    }

    private void bindResourceBadge(MessageViewHolder holder, ChatItem ci) {

        if (holder.readBadge == null) {
            return;
        }

        Feed feed = ci.getFeed();
        Board board = feed.getBoard();
        if (board == null) {
            return;
        }

        List<BoardCollaborator> collaborators = board.getCollaborators(true);
        // Removed collaborators are dropped from the list, so the count below includes only
        // current members. A read badge needs more than one of them.
        for (Iterator<BoardCollaborator> i = collaborators.iterator(); i.hasNext(); ) {
            BoardCollaborator bc = i.next();
            if (bc.isRemoved()) {
                i.remove();
            }
        }

        if (canShowPreview() && collaborators.size() > 1) {
            if (ci.isOutgoing()) {
                if (holder.readBadge != null) {
                    holder.readBadge.setVisibility(View.VISIBLE);
                    holder.readBadge.setImageResource(R.drawable.ic_read_receipt);
                    long ts = 0;
                    if (anchorMessage != null) {
                        ts = anchorMessage.getLastReadTime();
                    }
                    // The badge is tinted as read only when the anchor's last read time is
                    // strictly later than the feed timestamp. With no anchorMessage the time stays
                    // 0, so the badge shows as unread.
                    if (ts > ci.getFeed().getTimestamp()) {
                        holder.readBadge.setColorFilter(tintFilter);
                    } else {
                        // The multiply color is 0xFF000000, so every RGB channel is multiplied by
                        // zero. The badge therefore takes the solid readBadgeColor from the theme
                        // (0 if the attribute is missing).
                        LightingColorFilter colorFilter = new LightingColorFilter(0xFF000000, ColorUtils.resolveColor(context, R.attr.readBadgeColor, 0));
                        holder.readBadge.setColorFilter(colorFilter);
                    }
                }
            }
        } else {
            if (holder.readBadge != null) {
                holder.readBadge.setVisibility(View.GONE);
            }
        }
    }

    private void onEmailResourceShareClick(ChatItem ci, Integer which) {
        if (listener != null && ci != null) {
            listener.onItemAction(ChatItemAction.EMAIL_RESOURCE_SHARE, ci, null, which);
        }
    }

    private void bindSenderName(MessageViewHolder holder, Folder folder, boolean isOutgoing, boolean isFloat) {
        if (folder == null) {
            return;
        }
        int textColor = 0;
        if (isFloat) {
            // isFloat chooses between two color pairs. A color of 0 means unset: outgoing names
            // then use the theme's senderNameColor, incoming names use backgroundColor.
            textColor = isOutgoing ? lastPosition : ownPlainColor;
        } else {
            textColor = isOutgoing ? sharedNameColor : otherNameColor;
        }

        List<Entity> members = folder.getMembers();
        if (members != null && !members.isEmpty()) {
            // The first member of the folder is taken as the sender.
            Entity sender = members.get(0);
            if (sender != null) {
                String nameAndTime = PagePreviewHelper.getDisplayName(sender);

                // Show sender name
                holder.contentContainer.setVisibility(View.VISIBLE);
                holder.senderNameText.setText(nameAndTime);
            }
        }
        if (isOutgoing) {
            holder.outgoingIndicator.setVisibility(View.VISIBLE);
            holder.senderNameText.setTextColor(textColor != 0 ? textColor : ColorUtils.resolveColorFromView(holder.senderNameText, R.attr.senderNameColor));
        } else {
            holder.outgoingIndicator.setVisibility(View.GONE);
            holder.senderNameText.setTextColor(textColor == 0 ? backgroundColor : textColor);
        }
    }

    private void bindFileName(MessageViewHolder holder, ChatItem item, boolean isUpload) {
        Feed feed = item.getFeed();
        BinderPage page = feed.getPage();
        FileItem fileItem = feed.getFile();
        // When the feed has no page, the file's first page is used for both the creator and the
        // thumbnail. The creator comes from the page first, then from the file's resource.
        if (page == null && fileItem != null) {
            page = fileItem.getFirstPage();
        }
        User user = null;
        if (page != null) {
            user = page.getCreator();
        }

        if (user == null && fileItem != null) {
            FileResource resource = fileItem.getFileResource();
            if (resource != null) {
                user = resource.getCreator();
            }
        }
        if (holder.creatorText != null) {
            String name = DisplayNames.getName(user);
            // The "created by" line is hidden when there is no creator name.
            holder.creatorText.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                holder.creatorText.setText(AppContext.getFormattedString(R.string.created_by_format, name));
            }
        }

        bindImageThumbnail(holder, fileItem, page, isUpload);
    }

    private void bindImageThumbnail(MessageViewHolder holder, FileItem fileItem, BinderPage page, boolean isUpload) {
        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility(View.GONE);
        }
        if (holder.imageContainer != null) {
            holder.imageContainer.setVisibility(View.VISIBLE);
        }
        if (null == page) {
            if (holder.imageContainer != null) {
                holder.imageContainer.setVisibility(View.GONE);
            }
            holder.thumbnail.setVisibility(View.GONE);
            holder.thumbnail.setTag(R.id.tag_image_source, "");
            if (holder.creatorText != null) {
                holder.creatorText.setVisibility(View.GONE);
            }
        } else {
            if (page.getPageType() == 60 && !page.hasThumbnail()) {
                ViewGroup.LayoutParams layoutParams = holder.imageContainer.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.imageContainer.setLayoutParams(layoutParams);
                holder.thumbnail.setImageResource(R.drawable.ic_page_placeholder);
                holder.thumbnail.setTag(R.id.tag_image_source, "");
            }else {
                holder.thumbnail.setVisibility(View.VISIBLE);
                int w = 0;
                int h = 0;
                float scale;
                // Rotation by 90 or 270 swaps width and height, as in bindImage.
                int angles = (int) (page.getRotation() % 180);
                if(angles == 0) {
                    w = (int) page.getWidth();
                    h = (int) page.getHeight();
                } else {
                    w = (int) page.getHeight();
                    h = (int) page.getWidth();
                }
                scale = ImageUtils2.getThumbnailScale(w, h);
                w = (int) (w * scale);
                h = (int) (h * scale);

                // A zero side after scaling falls back to the default thumbnail size. The
                // container is then raised to at least thumbnail_min_size on each axis, but the
                // placeholder keeps the unclamped w and h.
                if (w == 0 || h == 0) {
                    w = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_default_width);
                    h = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_default_height);
                }

                if (holder.imageContainer != null) {
                    int minWidth = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_min_size);
                    ViewGroup.LayoutParams lp = holder.imageContainer.getLayoutParams();
                    lp.width = w < minWidth ? minWidth : w;
                    lp.height = h < minWidth ? minWidth : h;
                    holder.imageContainer.setLayoutParams(lp);
                }

                Drawable placeholder = PagePreviewHelper.createPlaceholder(w, h);
                if (isUpload && page.hasPreview()) {
                    // large originals are only downloaded on demand
                    if (!DialogUtils.isAutoDownloadEnabled()
                            && !page.isDownloaded()
                            && page.getOriginalFile() != null
                            && page.getOriginalFile().getSize() > 1024 * 1024 * 2) {
                        if (holder.downloadButton != null) {
                            holder.downloadButton.setVisibility(View.VISIBLE);
                            holder.downloadButton.setTag(R.id.tag_page, page);
                            holder.downloadButton.setTag(R.id.tag_image_view, holder.thumbnail);
                        }
                    } else {
                        if (holder.downloadButton != null) {
                            holder.downloadButton.setVisibility(View.GONE);
                        }
                        PagePreviewHelper.loadPreview(page, holder.thumbnail, placeholder);
                    }
                } else {
                    ImageLoader.loadThumbnail(page, holder.thumbnail, w, h);
                }
            }
        }
    }

    private void clearContainer(MessageViewHolder holder) {
        if (holder != null && holder.contentContainer != null) {
            holder.contentContainer.removeAllViews();
        }

        // Only the first extra view is hidden; any others keep their visibility.
        if (holder != null && holder.extraViews != null && holder.extraViews.length > 0) {
            holder.extraViews[0].setVisibility(View.GONE);
        }
    }

    private void bindVideoItem(MessageViewHolder holder, BinderPage page, CommentPositionBinder target, ChatItem ci) {
        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility(View.GONE);
        }

        holder.videoPreview.setVisibility(View.VISIBLE);
        holder.imageContainer.setVisibility(View.GONE);
        holder.videoPreview.setTag(ci);
        showPositionPreview(holder, page, target);
    }

    private void bindTimeAndSender(MessageViewHolder holder, ChatItem item) {
        Feed feed = item.getFeed();
        Board binder = feed.getBoard();
        BoardCollaborator user = feed.getActor();
        long time = feed.getCreatedTime();
        String senderName;
        // For view type 10 the caller's name is used, falling back to the caller id when the name
        // is empty.
        if (item.getViewType() == 10) {
            senderName = item.getFeed().getCallerName();
            if (TextUtils.isEmpty(senderName)) {
                senderName = item.getFeed().getCallerId();
            }
        } else if (binder != null && binder.isOneOnOne() && user != null && user.isMyself()) {
            //one-2-one binder.
            senderName = MepCoreManager.getInstance().getSession().getCurrentUser().getName();
        } else {
            senderName = StatusMessages.getSenderName(feed);
        }

        if (holder.nameTimeView != null) {
            // The width is reset to wrap content so a width from an earlier binding of this view
            // isn't kept.
            ViewGroup.LayoutParams lp = holder.nameTimeView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.nameTimeView.setLayoutParams(lp);
            if (minCount != 0) {
                holder.nameTimeView.setTimeTextColor(minCount);
            }
            // Only an incoming item that starts its group shows the sender name, formatted as
            // "<name> - <time>". Every other item shows the time alone, with no dash.
            if (!item.isOutgoing() && isFirstInGroup(getPosition(item))) {
                if (accentColorValue != 0) {
                    holder.nameTimeView.setNameTextColor(accentColorValue);
                }
                holder.nameTimeView.setVisibility(View.VISIBLE);

                if (holder.externalBadge != null && user != null && user.isExternal()) {
                    holder.externalBadge.setVisibility(View.VISIBLE);
                }

                holder.nameTimeView.setNameAndTime(senderName, " - " + DateTimeUtils.formatTime(time));
            } else {
                if (holder.externalBadge != null) {
                    holder.externalBadge.setVisibility(View.GONE);
                }
                holder.nameTimeView.setVisibility(View.VISIBLE);
                holder.nameTimeView.setNameAndTime("", DateTimeUtils.formatTime(time));
            }
        }
    }

    private void setPreviewText(MessageViewHolder holder, String previewText) {
        if (holder.previewText != null) {
            if (!TextUtils.isEmpty(previewText)) {
                // Line breaks are removed so the preview reads as one line. Null or empty text
                // clears the view.
                previewText = previewText.replace("\n", "");
                holder.previewText.setText(previewText);
            } else {
                holder.previewText.setText("");
            }
        }
    }

    private void applyBubbleColor(ChatItem item, ItemViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }
        int color = item.isOutgoing() ? selfTextColor : otherPlainColor;
        if (color == 0) {
            return;
        }

        holder.setTimeColor(color);
    }
}
