package feed.ui;

import app.feed.action.EntityIcons;
import app.feed.action.HandlerProvider;
import app.feed.action.IconType;
import app.interactor.MyProfileInteractorImpl;
import app.media2.DisplayNames;
import app.media2.TagHelper;
import app.media2.ImageLoader;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import app.media2.RelativeDateFormatter;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FeedItem;
import app.model2.FileItem;
import app.model2.Note;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;
import app.res.R;
import app.util.LinkifyUtils;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.interactor.AppContext;
import app.util.FileUtils;
import app.text.StringUtils;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Util;
import com.google.android.material.color.MaterialColors;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept sorted by created time, newest first, after every add, remove or replace; adapter
     * positions index straight into it, so getItemViewType and onBindViewHolder must see the same
     * order.
     */
    private List<FeedItem> items = new ArrayList<>();
    /**
     * Created on the constructing thread's looper and used only for the delayed attachment-status
     * re-checks; removeCallbacksAndMessages(null) drops every pending re-check at once.
     */
    private Handler handler = new Handler();

    /**
     * Last item whose long press checkSelection did not consume; it stays set until the next such
     * long press and is read by the host when a context menu entry is chosen.
     */
    private FeedItem selectedItem;
    private ItemSelectListener itemSelectListener;

    public interface ItemSelectListener {
        void onItemSelected(FeedItem item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the base object type "comment" gets the comment layout; every other type gets the
        // attachment layout, and the casts in onBindViewHolder depend on this split matching their
        // own type checks.
        FeedItem item = items.get(position);
        if ("comment".equals(item.getBaseObjectType())) {
            return CommentViewHolder.HOLDER_TYPE_COMMENT;
        } else {
            return AttachmentViewHolder.HOLDER_TYPE_ATTACHMENT;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        String type = item.getBaseObjectType();
        if ("comment".equals(type)) {
            bindCommentHolder((CommentViewHolder) holder, item);
        } else if ("file".equals(type)) {
            bindFileHolder((AttachmentViewHolder) holder, item);
        } else if ("signature".equals(type)) {
            bindSignatureHolder((AttachmentViewHolder) holder, item);
        } else if ("todo".equals(type)) {
            bindTodoHolder((AttachmentViewHolder) holder, item);
        } else if ("transaction".equals(type)) {
            bindTransactionHolder((AttachmentViewHolder) holder, item);
        }

        // Listeners are reset on every bind, so a recycled row never keeps closures over its
        // previous item.
        holder.itemView.setOnLongClickListener(v -> onItemLongClicked(item, holder, v));
        holder.itemView.setOnClickListener(v -> onItemClicked(item, v));
    }

    private boolean onItemLongClicked(FeedItem item, RecyclerView.ViewHolder holder, View view) {
        return checkSelection(item, holder.getAdapterPosition());
    }

    private void onItemClicked(FeedItem item, View view) {
        if (itemSelectListener != null) {
            itemSelectListener.onItemSelected(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CommentViewHolder.HOLDER_TYPE_COMMENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_comment, parent, false);
            return new CommentViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_attachment, parent, false);
        return new AttachmentViewHolder(view);
    }

    /**
     * Appends without checking for duplicates, re-sorts the whole list and redraws everything;
     * pending status re-checks are cleared first because the positions they would verify are about
     * to change.
     */
    public void addItems(Collection<FeedItem> feedItems) {
        items.addAll(feedItems);
        Collections.sort(items, newestFirst);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * Removes every element equal to any given item, by FeedItem equality, then re-sorts and
     * redraws the same way addItems does.
     */
    public void removeItems(Collection<FeedItem> feedItems) {
        items.removeAll(feedItems);
        Collections.sort(items, newestFirst);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    public void setItemSelectListener(ItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    /**
     * Swaps in the given items, sorted newest first; an empty list leaves the adapter empty, which
     * the host turns into its empty view.
     */
    public void replaceItems(List<FeedItem> feedItems) {
        items.clear();
        items.addAll(feedItems);
        Collections.sort(items, newestFirst);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    private void bindCommentHolder(CommentViewHolder holder, FeedItem item) {
        // The note is rebuilt from ids alone: the feed item's base object becomes the note id and
        // its object id becomes the binder id, and the author, time and text are then read from
        // that note.
        Note note = new Note();
        note.setId(item.getBaseObject());
        note.setBinderId(item.getObjectId());

        BoardCollaborator actor = note.getActor();
        holder.authorNameView.setText(DisplayNames.fallbackName(actor));
        holder.timeView.setText(RelativeDateFormatter.formatTodayOrDateTime(note.getCreatedTime()));
        CoverLoader.loadItemCover(holder.avatarView, actor, false);
        holder.contentView.setText(note.getText());
        LinkifyUtils.linkifyUrlsAndEmails(holder.contentView);

        // The text view gets its own listeners that mirror the row's, so taps and long presses on
        // the linkified text reach the same listener and the same selection check.
        holder.contentView.setOnClickListener(v -> onCommentClicked(item, v));
        holder.contentView.setOnLongClickListener(v -> onCommentLongClicked(item, holder, v));

        bindFileState(holder, note, item);
    }

    private void onCommentClicked(FeedItem item, View view) {
        if (itemSelectListener != null) {
            itemSelectListener.onItemSelected(item);
        }
    }

    private boolean onCommentLongClicked(FeedItem item, CommentViewHolder holder, View view) {
        return checkSelection(item, holder.getAdapterPosition());
    }

    private void bindFileState(CommentViewHolder holder, Note note, FeedItem item) {
        // Picks the attachment panel from the note's tag type: 1 shows a spinner with the
        // formatted URL and schedules a re-check, 2 shows a static file icon with the URL in the
        // unavailable colour, and any other value except 4 shows the file details from the tag
        // info.
        int status = TagHelper.getTagType(note);
        // Status 4, or any other status with a null info, hides the whole attachment panel.
        if (status == 4) {
            holder.attachmentLayout.setVisibility(View.GONE);
        } else {
            MediaUtils.MediaInfo info = TagHelper.getTagInfo(note);
            if (info != null) {
                holder.attachmentLayout.setVisibility(View.VISIBLE);
                // Tapping the panel opens the info URL; a long press runs the same selection check
                // as the row.
                holder.attachmentLayout.setOnClickListener(view -> openFileLink(info, view));
                holder.attachmentLayout.setOnLongClickListener(view ->
                        onFileLongClicked(item, holder, view));
                if (status == 1) {
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.fileLayout.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.fileIcon.setVisibility(View.GONE);
                    holder.statusTextView.setText(TagHelper.formatLabel(info.getUrl()));
                    holder.statusTextView.setTextColor(MaterialColors.getColor(holder.thumbnailView, R.attr.progress_text_color));
                    // Re-check the status later while it is still in progress
                    handler.postDelayed(() ->
                            scheduleStatusRefresh(holder, note, item), 10 * 1000);
                } else if (status == 2) {
                    holder.statusLayout.setVisibility(View.VISIBLE);
                    holder.fileLayout.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.fileIcon.setVisibility(View.VISIBLE);
                    holder.statusTextView.setText(TagHelper.formatLabel(info.getUrl()));
                    holder.statusTextView.setTextColor(AppContext.getColor(R.color.status_unavailable));
                } else {
                    bindAttachmentState(holder, info);
                }

                // Runs after any of the three visible states, so dark-mode colours override the
                // per-state text colours set above.
                applyDarkTheme(holder);
            } else {
                holder.attachmentLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean onFileLongClicked(FeedItem item, CommentViewHolder holder, View view) {
        return checkSelection(item, holder.getAdapterPosition());
    }

    /**
     * Runs ten seconds after a status-1 bind and rebinds only if the holder still has a position
     * and that position still holds the same item instance; a recycled or detached holder is left
     * alone. While the tag stays at status 1, bindFileState posts the next check, so polling
     * repeats until the status or the list changes.
     */
    private void scheduleStatusRefresh(CommentViewHolder holder, Note note, FeedItem item) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || items.get(position) != item) {
            return;
        }
        bindFileState(holder, note, item);
    }

    /**
     * Sorts by created time in descending order: with left at 100 and right at 200,
     * Long.compare(200, 100) is positive, so the item at 200 comes first. Equal times compare as
     * 0, and the stable Collections.sort keeps their existing order.
     */
    private static int compareByTimeDesc(FeedItem left, FeedItem right) {
        return Long.compare(right.getCreatedTime(), left.getCreatedTime());
    }

    /**
     * Leaves the list unchanged, clears pending re-checks and redraws every row; rows pick up new
     * data because each bind rebuilds its model from the ids.
     */
    public void refreshItems(Collection<FeedItem> feedItems) {
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    private static void applyDarkTheme(CommentViewHolder holder) {
        // Applies only in dark mode on API 29 (Android 10) or later; in other cases the rows keep
        // the colours that the state binders set.
        if (DialogUtils.isDarkMode(AppContext.getAppContext()) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Assumes the panel's background is a GradientDrawable; any other drawable type makes
            // this cast throw.
            GradientDrawable bg =
                    (GradientDrawable) holder.attachmentLayout.getBackground();
            bg.setColor(AppContext.getColor(R.color.dark_mode_background));
            holder.attachmentLayout.setBackground(bg);
            holder.attachmentLayout.setBackground(bg);
            holder.statusTextView.setTextColor(Color.WHITE);
            holder.fileNameView.setTextColor(Color.WHITE);
            holder.fileSizeView.setTextColor(Color.WHITE);
            holder.placeholderIcon.setColorFilter(AppContext.getColor(R.color.dark_mode_icon));
            holder.fileIcon.setColorFilter(AppContext.getColor(R.color.dark_mode_icon));
        }
    }

    /**
     * A URL that java.net.URL cannot parse is printed, and nothing is opened.
     */
    private static void openFileLink(MediaUtils.MediaInfo info, View view) {
        try {
            UiUtils.openUrl(AppContext.getAppContext(), new URL(info.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the file layout with the info label as the name and its expiry text in the size view;
     * those two views are null-checked because findViewById returns null when the layout lacks
     * them.
     */
    private static void bindAttachmentState(CommentViewHolder holder, MediaUtils.MediaInfo info) {
        holder.statusLayout.setVisibility(View.GONE);
        holder.fileLayout.setVisibility(View.VISIBLE);
        if (holder.fileNameView != null) {
            holder.fileNameView.setText(info.getLabel());
        }
        if (holder.fileSizeView != null) {
            holder.fileSizeView.setText(info.getExpiry());
        }
        // Without an icon URL, the placeholder icon takes the thumbnail's place; with one, the
        // image loads using the thumbnail corner radius and the loader's error handling.
        if (TextUtils.isEmpty(info.getIconUrl())) {
            holder.thumbnailView.setVisibility(View.GONE);
            holder.placeholderIcon.setVisibility(View.VISIBLE);
        } else {
            holder.thumbnailView.setVisibility(View.VISIBLE);
            holder.placeholderIcon.setVisibility(View.GONE);
            if (holder.thumbnailView != null) {
                int dimension = AppContext.getDimensionPixelSize(R.dimen.thumbnail_corner_radius);
                ImageLoader.loadImageWithError(info.getIconUrl(),
                        holder.thumbnailView, dimension);
            }
        }
    }

    /**
     * Returns true, consuming the long press without recording anything, when the item's board has
     * a nonzero pin editor type and the user's settings allow selecting items. Otherwise it stores
     * the position and item and returns false, leaving the long press unconsumed.
     */
    private boolean checkSelection(FeedItem item, int adapterPosition) {
        if (new Board(item.getObjectId()).getPinEditorType() != 0 &&
                MyProfileInteractorImpl.getInstance().getSettings().canSelectItems()) {
            return true;
        }
        setSelectedPosition(adapterPosition);
        selectedItem = item;
        return false;
    }

    private void bindFileHolder(AttachmentViewHolder holder, FeedItem item) {
        // File rows take one of three thumbnail paths based on the first page: ready (status 0
        // with a URL), pending conversion with a URL, or anything else, including no first page at
        // all.
        FileItem fileItem = new FileItem();
        fileItem.setId(item.getBaseObject());
        fileItem.setBinderId(item.getObjectId());

        BoardCollaborator actor = fileItem.getCreator();
        holder.titleView.setText(fileItem.getName());
        holder.subtitleView.setText(DisplayNames.fallbackName(actor) + " • " + RelativeDateFormatter.formatTodayOrDateTime(fileItem.getCreatedTime()));

        if (fileItem.getFirstPage() != null && !StringUtils.isEmpty(fileItem.getFirstPage().getUrl())
                && fileItem.getFirstPage().getStatus() == 0) {
            RequestOptions options = new RequestOptions();
            Drawable placeHolder = PagePreviewHelper.createPagePlaceholder(fileItem.getFirstPage());
            options.placeholder(placeHolder).error(placeHolder)
                    .transform(new RoundedCornersTransformation(AppContext.getDimensionPixelSize(R.dimen.cover_corner_radius)));
            // In the ready case Glide is given the generated page placeholder itself as the model,
            // so the row shows that drawable with rounded corners rather than fetching the page
            // URL.
            Glide.with(holder.iconView).load(placeHolder).apply(options).skipMemoryCache(false).into(holder.iconView);
        } else if (fileItem.getFirstPage() != null && fileItem.getFirstPage().isPendingConversion() &&
                !StringUtils.isEmpty(fileItem.getFirstPage().getUrl())) {
            // Load the thumbnail once the page has been loaded
            fileItem.getFirstPage().addCallback(new Entity.Callback() {
                @Override
                public void onSuccess(String s, String s1) {
                    // The real thumbnail loads only after the page reports success; the progress
                    // and error callbacks do nothing, so the row keeps its current image until
                    // then.
                    loadThumbnail(holder.iconView, fileItem);
                }

                @Override
                public void onProgress(String s, long l, long l1) {

                }

                @Override
                public void onError(String s, int i, String s1) {

                }
            });
        } else {
            // Covers a missing first page, an empty URL, or a page that is neither ready nor
            // pending.
            loadThumbnail(holder.iconView, fileItem);
        }
    }

    private void loadThumbnail(ImageView imageView, FileItem fileItem) {
        RequestOptions options = new RequestOptions();
        // The value MediaUtils.getMediaTypeCode gives for the file type serves as both the
        // placeholder and the error image, with the same rounded-corner transform as the ready
        // path.
        options.placeholder(MediaUtils.getMediaTypeCode(FileUtils.getFileType(fileItem))).error(MediaUtils.getMediaTypeCode(FileUtils.getFileType(fileItem)))
                .transform(new RoundedCornersTransformation(AppContext.getDimensionPixelSize(R.dimen.cover_corner_radius)));

        Glide.with(imageView).load(fileItem.getFirstPage() != null ?
                fileItem.getFirstPage().getUrl() : "")
                .apply(options).skipMemoryCache(false).into(imageView);
    }

    private void bindSignatureHolder(AttachmentViewHolder holder, FeedItem item) {
        SignDocument document = new SignDocument();
        document.setId(item.getBaseObject());
        document.setBinderId(item.getObjectId());

        BoardCollaborator actor = document.getCreator();
        holder.titleView.setText(document.getName());
        holder.subtitleView.setText(DisplayNames.fallbackName(actor) + " • " + RelativeDateFormatter.formatTodayOrDateTime(document.getCreatedTime()));
        holder.iconView.setImageResource(R.drawable.ic_signature);
    }

    private void bindTodoHolder(AttachmentViewHolder holder, FeedItem item) {
        Todo todo = new Todo();
        todo.setId(item.getBaseObject());
        todo.setBinderId(item.getObjectId());

        BoardCollaborator actor = todo.getCreator();
        holder.titleView.setText(todo.getTitle());
        holder.subtitleView.setText(DisplayNames.fallbackName(actor) + " • " + RelativeDateFormatter.formatTodayOrDateTime(todo.getCreatedTime()));
        holder.iconView.setImageResource(R.drawable.ic_todo);
    }

    private void bindTransactionHolder(AttachmentViewHolder holder, FeedItem item) {
        Transaction transaction = new Transaction();
        transaction.setId(item.getBaseObject());
        transaction.setBinderId(item.getObjectId());

        BoardCollaborator actor = transaction.getCreator();
        holder.titleView.setText(transaction.getTitle());
        holder.subtitleView.setText(DisplayNames.fallbackName(actor) + " • " + RelativeDateFormatter.formatTodayOrDateTime(transaction.getCreatedTime()));

        // Types 10, 20, 30, 50, 75 and 77 map to fixed drawables, 78 defers to EntityIcons for an
        // action icon, and any other type takes the subtype's icon from the handler registered for
        // that type.
        int status = transaction.getType();
        if (status == 10) {
            holder.iconView.setImageResource(R.drawable.ic_transaction_10);
        } else if (status == 20) {
            holder.iconView.setImageResource(R.drawable.ic_transaction_20);
        } else if (status == 30) {
            holder.iconView.setImageResource(R.drawable.ic_transaction_30);
        } else if (status == 50) {
            holder.iconView.setImageResource(R.drawable.ic_transaction_50);
        } else if (status == 75) {
            holder.iconView.setImageResource(R.drawable.ic_transaction_75);
        } else if (status == 77) {
            holder.iconView.setImageResource(R.drawable.ic_transaction_77);
        } else if (status == 78) {
            EntityIcons.setIcon(holder.iconView.getContext(), transaction, holder.iconView, IconType.ACTION_ICON);
        } else {
            final int iconRes = HandlerProvider.INSTANCE.forType(status)
                    .getSubtypeInfo(transaction.getSubtype())
                    .getIconRes();
            holder.iconView.setImageResource(iconRes);
        }
    }

    private Comparator<FeedItem> newestFirst =
            (left, right) -> compareByTimeDesc(left, right);

    /**
     * Holds the comment layout's views, looked up once per inflation; the attachment panel has a
     * status layout (spinner or file icon with text) and a file layout (name, size, thumbnail or
     * placeholder), and bindFileState toggles between them.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView avatarView;
        private TextView authorNameView;
        private TextView timeView;

        private TextView contentView;

        public ConstraintLayout attachmentLayout;
        public ConstraintLayout statusLayout;
        public ConstraintLayout fileLayout;

        private AppCompatTextView statusTextView;
        private AppCompatTextView fileNameView;
        private AppCompatTextView fileSizeView;

        private ImageView fileIcon;
        private ImageView thumbnailView;
        private ImageView placeholderIcon;
        private ProgressBar progressBar;

        private static final int HOLDER_TYPE_COMMENT = 1;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.item_cover);
            authorNameView = itemView.findViewById(R.id.item_title);
            timeView = itemView.findViewById(R.id.item_time);
            contentView = itemView.findViewById(R.id.item_content);
            attachmentLayout = itemView.findViewById(R.id.attachment_layout);
            statusLayout = itemView.findViewById(R.id.status_layout);
            fileLayout = itemView.findViewById(R.id.file_layout);
            statusTextView = itemView.findViewById(R.id.status_text);
            fileNameView = itemView.findViewById(R.id.file_name);
            fileSizeView = itemView.findViewById(R.id.file_size);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
            placeholderIcon = itemView.findViewById(R.id.placeholder_icon);
            fileIcon = itemView.findViewById(R.id.file_icon);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }

    private class AttachmentViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;

        private static final int HOLDER_TYPE_ATTACHMENT = 2;

        public AttachmentViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.item_cover);
            titleView = itemView.findViewById(R.id.item_title);
            subtitleView = itemView.findViewById(R.id.item_content);
        }
    }

    /**
     * Returns null until a long press has gone unconsumed; list changes do not clear it.
     */
    public FeedItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Stores the adapter position of the last unconsumed long press, which may be
     * RecyclerView.NO_POSITION if the holder had no position when pressed.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    private int selectedPosition;

    /**
     * Glide transform that center-crops to the target size and then rounds the corners with the
     * given pixel radius, taking bitmaps from Glide's pool.
     */
    class RoundedCornersTransformation extends BitmapTransformation {
        private final byte[] idBytes =
                "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(Key.CHARSET);

        private int radius;

        public RoundedCornersTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(idBytes);
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.putInt(radius);
            messageDigest.update(buf.array());
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform,
                           int outWidth, int outHeight) {
            Bitmap bitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            return TransformationUtils.roundedCorners(pool, bitmap, radius);
        }

        @Override
        public boolean equals(Object o) {
            // Equality and the hash depend only on the radius, matching the cache key, so Glide
            // treats two instances with the same radius as one transformation.
            return o instanceof RoundedCornersTransformation &&
                    radius == ((RoundedCornersTransformation) o).radius;
        }

        @Override
        public int hashCode() {
            return Util.hashCode(-569625254, Util.hashCode(radius));
        }
    }
}
