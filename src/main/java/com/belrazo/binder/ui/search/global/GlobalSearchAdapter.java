/*
 * Shows global search results in a RecyclerView: a summary row at position 0 (held by
 * FooterViewHolder), followed by one row per search item. The row layout and binder method are
 * chosen from the item's type string. A tap on a row loads the item's binder, or queries the meet
 * for a session, and then opens the chat and the item through callbacks on a shared
 * GlobalSearchController. A queued UniqueAction opens transactions. File titles are shortened to
 * fit only after onWidthMeasured records the preview text width and forces a rebind. Thumbnails
 * load through Glide with a rounded-corner transform, and async results are dropped when the row's
 * tag no longer matches the file.
 */
package com.belrazo.binder.ui.search.global;

import app.res.R;
import app.res.MEPClient;

import app.util.AppLifecycle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.widget.ThumbnailLoader;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.media2.ActionQueue;
import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import app.media2.RelativeDateFormatter;
import app.media2.UniqueAction;

import app.model2.Board;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Note;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.interactor.ResultCallback;
import app.interactor.SearchInteractor;

import app.binder2.MepCoreManager;

import app.feed.action.EntityIcons;
import app.feed.action.IconType;

import app.chat3.ChatImpl;
import app.chat3.GlobalSearchController;
import app.chat3.TodoImpl;

import app.core.InteractorFactory;
import app.core.ValueCache;

import app.roles.ProjectActivity;

import app.entity.FileContract;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import com.belrazo.binder.ui.meet.participant.ParticipantAdapter;
import app.text.StringUtils;

import app.util.FileUtils;

import app.interactor.AppContext;

import theme.ColorUtils;

import app.dialog.AlertDialogBuilder;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GlobalSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag that both error callbacks pass to ParticipantAdapter.error.
     */
    static final String TAG = "i";

    /**
     * Used for date formatting, Glide loads, the progress indicator and the error dialog, so the
     * adapter must not outlive this activity's use.
     */
    private Activity activity;
    /**
     * Result list, shown from adapter position 1 onward because position 0 is the summary row.
     * setItems stores the caller's list itself, and addItems appends into that same list.
     */
    private List<SearchInteractor.SearchItem> items = new ArrayList<>();
    /**
     * Shown in the summary row's count view, but only while selectionMode is true.
     */
    private int selectedCount;
    private boolean selectionMode;
    /**
     * Attached as the title view's tag on every summary bind, so the shared clickListener can read
     * it back through view.getTag().
     */
    private String tagValue;
    private View.OnClickListener clickListener;
    /**
     * Set only by setItems, so the count label keeps the size of the last list given there, even
     * after addItems appends more.
     */
    private int resultCount = 0;
    private OpenListener listener;
    /**
     * Pixel width of a file row's previewImage, measured once. While it is 0 the width is unknown
     * and bindTitle shows names unshortened.
     */
    private int textWidth;
    /**
     * Can be null when nothing is cached under its key, so every open path checks it and each of
     * its callbacks before use.
     */
    private GlobalSearchController globalSearchController;
    /**
     * Shared highlighter that all row types use to mark the match in titles, topics and comment
     * text.
     */
    private ThumbnailLoader imageRequest;
    /**
     * Passed with every highlight call, next to the text being shown.
     */
    private String sourceId;

    public GlobalSearchAdapter(Activity activity) {
        this.activity = activity;
        // Looked up once at construction. Later changes in the cache are not seen by this adapter.
        globalSearchController = (GlobalSearchController) ValueCache.getInstance().get(null,
                "GlobalSearchController");
        imageRequest = new ThumbnailLoader();
        // The night placeholder and white highlight text are used only on API 29+ in dark mode.
        // Older devices always get the light colors with black text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(activity)) {
            imageRequest.setHighlightColor(activity.getResources().getColor(R.color.common_placeholder_night))
                .setHighlightTextColor(Color.WHITE);
        } else {
            imageRequest.setHighlightColor(activity.getResources().getColor(R.color.common_placeholder))
                .setHighlightTextColor(Color.BLACK);
        }
    }

    /**
     * Receives the transaction from openTransaction's queued action, with the transaction's object
     * id already replaced by the binder's board id.
     */
    interface OpenListener {
        void onOpenItem(Transaction transaction);
    }

    public void setListener(OpenListener listener) {
        this.listener = listener;
    }


    public void setSelectionMode(boolean selectionMode, int selectedCount) {
        this.selectionMode = selectionMode;
        this.selectedCount = selectedCount;
        // Only position 0 is redrawn, because the summary row is the only one that shows selection
        // state.
        notifyItemRangeChanged(0, 1);
    }


    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    /**
     * Replaces the list, records its size for the count label, and redraws everything, including
     * the summary row.
     */
    public void setItems(List<SearchInteractor.SearchItem> items) {
        this.items = items;
        this.resultCount = items.size();
        notifyDataSetChanged();
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setOnItemClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // One extra row for the summary at position 0, so an empty list still gives a count of 1.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            // Adapter positions are shifted by the summary row. For example, position 3 reads
            // items index 2.
            SearchInteractor.SearchItem searchItem = items.get(position - 1);
            String type = searchItem.getType();
            if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type)) {
                return 1;
            } else if ("file".equals(type) || "signature".equals(type) || "folder".equals(type)) {
                return 2;
            } else if ("todo".equals(type)) {
                return 3;
            } else if ("session".equals(type)) {
                return 4;
            } else if ("transaction".equals(type)) {
                return 5;
            } else if ("user_board".equals(type)) {
                return 6;
            }
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A FooterViewHolder is created only for view type 0, which only position 0 returns.
        if (holder instanceof FooterViewHolder) {
            bindFooter((FooterViewHolder) holder);
        } else if (holder instanceof ItemViewHolder) {
            SearchInteractor.SearchItem searchItem = items.get(position - 1);
            String type = searchItem.getType();
            if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type)) {
                bindCommentItem((ItemViewHolder) holder, searchItem);
            } else if ("file".equals(type) || "signature".equals(type)) {
                bindFileOrSignature((ItemViewHolder) holder, searchItem);
            } else if ("todo".equals(type)) {
                bindTodoItem((ItemViewHolder) holder, searchItem);
            } else if ("session".equals(type)) {
                bindSessionItem((ItemViewHolder) holder, searchItem);
            } else if ("transaction".equals(type)) {
                bindTransactionItem((ItemViewHolder) holder, searchItem);
            } else if ("user_board".equals(type)) {
                bindUserBoardItem((ItemViewHolder) holder, searchItem);
            }
            bindClickListener(holder, type, searchItem);
        }
    }

    /**
     * View type 2 covers both files and signatures, so the type string is checked again here to
     * pick the binder.
     */
    private void bindFileOrSignature(ItemViewHolder holder, SearchInteractor.SearchItem searchItem) {
        if ("file".equals(searchItem.getType())) {
            bindFileItem(holder, searchItem);
        } else if ("signature".equals(searchItem.getType())) {
            bindSignatureItem(holder, searchItem);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.i_global_search_list_footer, parent, false);
            return new FooterViewHolder(layout);
        } else {
            View layout;

            if (viewType == 1) {
                layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.i_global_search_list_item, parent, false);
            } else if (viewType == 2) {
                layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.i_global_search_file_list_item, parent, false);
            } else if (viewType == 3) {
                layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.i_global_search_todo_list_item, parent, false);
            } else if (viewType == 4) {
                layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.i_global_search_session_list_item, parent, false);
            } else if (viewType == 5) {
                layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.i_global_search_transactions_list_item, parent, false);
            } else if (viewType == 6) {
                layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.i_global_search_user_board_list_item, parent, false);
            } else {
                layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.i_global_search_list_item, parent, false);
            }
            return new ItemViewHolder(layout);
        }
    }

    /**
     * Appends and redraws all rows. resultCount is left as it was, so the summary count does not
     * grow.
     */
    public void addItems(List<SearchInteractor.SearchItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    private void bindFooter(FooterViewHolder holder) {
        // Selection mode paints the title and count in the accent color, shows the selected count,
        // and gives the row an accent-tinted rectangle background.
        if (selectionMode) {
            holder.titleView.setTextColor(ColorUtils.resolveColor(holder.titleView, R.attr.accentColor));
            holder.countView.setTextColor(ColorUtils.resolveColor(holder.titleView, R.attr.accentColor));
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText("" + selectedCount);
            Drawable[] drawables = holder.titleView.getCompoundDrawables();
            Drawable background = AppContext.getDrawable(R.drawable.common_rectangle);
            // A LightingColorFilter with multiplier 0xFF000000 zeroes the RGB channels and then
            // adds the accent color. The drawable becomes solid accent while keeping its own
            // alpha.
            background.setColorFilter(
                new LightingColorFilter(0xFF000000, ColorUtils.resolveColor(holder.titleView, R.attr.accentColor)));
            holder.container.setBackground(background);

            // Index 2 of getCompoundDrawables is the right drawable. It is skipped when the layout
            // has none. setBounds is needed because setCompoundDrawables uses the drawable's
            // current bounds rather than its intrinsic size.
            if (drawables != null && drawables[2] != null) {
                Drawable drawable = drawables[2];
                int size = AppContext.getDimensionPixelSize(R.dimen.u_global_search_drawable_size);
                drawable.setBounds(0, 0, size, size);
                drawable.setColorFilter(new LightingColorFilter(0xFF000000, ColorUtils.resolveColor(holder.container, R.attr.accentColor)));
                holder.titleView.setCompoundDrawables(null, null, drawable, null);
            }
        } else {
            // Normal mode resets everything selection mode changed: default text color, an arrow
            // drawable tinted to match, a hidden count and no background. This matters because the
            // same holder may last have been bound in selection mode.
            int color = ColorUtils.resolveColor(holder.titleView, R.attr.defaultTextColor);
            LightingColorFilter colorFilter = new LightingColorFilter(0xFF000000, color);
            holder.titleView.setTextColor(ColorUtils.resolveColor(holder.titleView, R.attr.defaultTextColor));
            Drawable drawable = AppContext.getDrawable(R.drawable.ui_common_arrow_open_per);
            drawable.setColorFilter(colorFilter);
            int size = AppContext.getDimensionPixelSize(R.dimen.u_global_search_drawable_size);
            drawable.setBounds(0, 0, size, size);
            holder.titleView.setCompoundDrawables(null, null, drawable, null);
            holder.countView.setVisibility(View.GONE);
            holder.container.setBackground(null);
        }
        holder.titleView.setTag(tagValue);
        holder.titleView.setOnClickListener(clickListener);
        // Only some summary layouts contain the result-count label.
        if (holder.countLabel != null) {
            String countText;
            // Exactly 1 uses the singular string. Every other count uses the plural string, and
            // counts above 20 are capped as text. For example, 0 shows "0" and 35 shows "20+".
            if (resultCount == 1) {
                countText = String.format(AppContext.getResourceString(R.string.MSG_SEARCH_SINGLE_RESULT), resultCount + "");
            } else {
                countText = String.format(AppContext.getResourceString(R.string.MSG_SEARCH_MULTIPLE_RESULT), resultCount > 20 ? "20+" : resultCount + "");
            }
            holder.countLabel.setText(countText);
        }

    }

    private void bindClickListener(RecyclerView.ViewHolder holder, final String type, final SearchInteractor.SearchItem searchItem) {
        // The lambda captures this bind's type and item, so the tap opens what the row currently
        // shows.
        holder.itemView.setOnClickListener((View view) -> onItemClick(type, searchItem, view));
    }

    private void onItemClick(String type, SearchInteractor.SearchItem searchItem, View view) {
        // Sessions are opened by querying the meet. Every other type first loads the item's binder
        // by board id.
        if ("session".equals(type)) {
            queryMeetAndOpen(searchItem);
        } else {
            // Progress is shown before the load and hidden in both the success and error
            // callbacks.
            ActionMenuButton.showProgress(activity);
            MepCoreManager.getInstance().getMessageManager().loadBinder(searchItem.getBoardId(),
                    new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder) {
                            ActionMenuButton.hideProgress();
                            // A null binder shows the error dialog, and nothing is opened.
                            if (binder == null) {
                                showErrorDialog();
                                return;
                            }
                            if (isCommentType(type)) {
                                openComment(binder, searchItem);
                            } else if ("file".equals(type) || "signature".equals(type)) {
                                openItem(binder, searchItem, type);
                            } else if ("todo".equals(type)) {
                                openTodo(binder, searchItem);
                            } else if ("transaction".equals(type)) {
                                openTransaction(binder, searchItem);
                            } else if ("user_board".equals(type)) {
                                // User boards open their chat directly through MEPClient with the
                                // board id, bypassing the controller callbacks.
                                MEPClient.openChat(searchItem.getBoardId(), 0L, null, null);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            ActionMenuButton.hideProgress();
                            ParticipantAdapter.error(TAG, "errorCode==" + errorCode + " ," +
                                "message==" + message);
                        }
                    });
        }
    }

    private void onWidthMeasured(ItemViewHolder holder) {
        // Only the first measurement counts. Once textWidth is non-zero, later layouts change
        // nothing. The full redraw lets bindTitle shorten every file name with the new width.
        if (textWidth == 0) {
            textWidth = holder.previewImage.getWidth();
            notifyDataSetChanged();
        }
    }

    private void loadThumbnail(ItemViewHolder holder, FileItem fileItem) {
        //如果这个position中的文件发生了变化，不加载thumbnail
        if (holder.thumbnailView.getTag().equals(fileItem.getId())) {
            com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
            // The placeholder and error drawables are both the media-type icon for the file's
            // extension. Images are center-cropped and rounded with the common corner radius.
            options.placeholder(MediaUtils.getMediaTypeCode(FileUtils.getExtension(fileItem))).error(MediaUtils.getMediaTypeCode(FileUtils.getExtension(fileItem))).transform(new RoundedCornersTransform(AppContext.getDimensionPixelSize(R.dimen.common_radius_corner)));
            // Glide refuses to start a load for a destroyed activity, so the load is skipped after
            // destruction.
            if (!activity.isDestroyed()) {
                // With no page there is no URL, and the empty string is passed instead.
                String url = fileItem.getPage() != null ? fileItem.getPage().getThumbnailUrl() : "";
                com.bumptech.glide.Glide.with(activity).load(url).apply(options).into(holder.thumbnailView);
            }
        }
    }

    /**
     * 加载thumbnail,如果有url直接使用，否则先使用占位图，等转码完成之后再使用url
     */
    private void loadThumbnailOrWait(ItemViewHolder holder, FileItem fileItem) {
        BinderPage binderPage = fileItem.getPage();
        String url = binderPage != null ? binderPage.getThumbnailUrl() : "";
        // An empty URL with a page present loads immediately, so the row shows the type icon at
        // once. Then a thumbnail fetch is requested and the load is retried on success or error.
        // The tag check inside loadThumbnail drops the retry if the row was reused.
        if (StringUtils.isEmpty(url) && binderPage != null) {
            loadThumbnail(holder, fileItem);
            binderPage.fetchThumbnail(new Entity.Callback() {
                @Override
                public void onSuccess(String requestId, String result) {
                    loadThumbnail(holder, fileItem);
                }

                @Override
                public void onProgress(String requestId, long current, long total) {
                }

                @Override
                public void onError(String requestId, int errorCode, String message) {
                    loadThumbnail(holder, fileItem);
                }
            });
        } else {
            loadThumbnail(holder, fileItem);
        }
    }

    private void loadPlaceholderThumbnail(ItemViewHolder holder, FileItem fileItem) {
        // Same recycled-row guard as loadThumbnail, comparing the thumbnail tag with the file id.
        if (holder.thumbnailView.getTag().equals(fileItem.getId())) {
            com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
            // The model loaded is the page's placeholder itself, also used as placeholder and
            // error, so the row shows it with rounded corners. bindFileItem calls this only for
            // pages of type 0 with no thumbnail URL.
            options.transform(new RoundedCornersTransform(AppContext.getDimensionPixelSize(R.dimen.common_radius_corner))).placeholder(PagePreviewHelper.getPlaceholder(fileItem.getPage())).error(PagePreviewHelper.getPlaceholder(fileItem.getPage()));
            if (!activity.isDestroyed()) {
                ((com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable>) com.bumptech.glide.Glide.with(activity).load(PagePreviewHelper.getPlaceholder(fileItem.getPage())).apply(options).skipMemoryCache(false)).into(holder.thumbnailView);
            }
        }
    }


    /**
     * Shortens a file name to one line of textWidth pixels while keeping its extension visible,
     * then highlights it.
     */
    private void bindTitle(TextView titleView, FileItem fileItem) {
        String fileName = fileItem.getName();
        // A null name is treated as empty, which countFittingChars maps to 0, so nothing is
        // shortened.
        if (fileName == null) fileName = "";
        if (textWidth != 0) {
            // The number of characters that fit on the first line at the measured width.
            int count = countFittingChars(fileName, titleView.getPaint(), textWidth);
            // 重新编排title ，按照width
            if (fileName.length() > count) {
                String fileTypeItem = FileUtils.getExtension(fileItem);
                int length = StringUtils.isEmpty(fileTypeItem) ? 0 : fileTypeItem.length();
                // Leaves room for "..." and the extension. For example,
                // "quarterly_report_final.pdf" (26 chars) with 20 fitting and extension "pdf"
                // gives end = 20 - 3 - 3 = 14, so the title becomes "quarterly_repo...pdf" with a
                // dot before pdf.
                int end = count - 3 - length;
                // If the width is too narrow for any prefix (end of 0 or less), the full name is
                // kept.
                if (end > 0) {
                    String reBuildTitle = fileName.substring(0, end) + "..." + (StringUtils.isEmpty(fileTypeItem) ? "" : "." + fileTypeItem);
                    fileName = reBuildTitle;
                }
            }
        }
        imageRequest.highlight(fileName, sourceId)
            .applyTo(titleView);
    }

    private int countFittingChars(String text, TextPaint textPaint, int width) {
        // An empty text returns 0, so bindTitle's length check is false.
        if (StringUtils.isEmpty(text)) {
            return 0;
        }
        // StaticLayout wraps the text at the given width. getLineEnd(0) is the offset just past
        // the first line, so a name that fits whole returns its full length and is left unchanged.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        return staticLayout.getLineEnd(0);

    }

    private void bindCommentItem(ItemViewHolder holder, SearchInteractor.SearchItem searchItem) {
        // Comment rows share layout type 1 with the fallback, so each view is null-checked before
        // use.
        Note comment = (Note) searchItem.getEntity();
        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getChatTitle(searchItem.getInnerBoard()));
        }
        if (holder.coverView != null) {
            CoverLoader.loadAvatar(holder.coverView, comment.getCreator(), false);
        }
        if (holder.detailView != null) {
            holder.detailView.setText(RelativeDateFormatter.formatRelativeDate(comment.getCreatedTime()));
        }
        if (holder.subtitleView != null) {
            // The creator's name is resolved within the inner board, and the comment text is
            // highlighted against sourceId.
            holder.subtitleView.setText(DisplayNames.userNameInBinder(comment.getCreator(), searchItem.getInnerBoard()));
        }
        if (holder.infoView != null) {
            imageRequest.highlight(comment.getText(), sourceId)
                .applyTo(holder.infoView);
        }
    }

    private void bindSessionItem(ItemViewHolder holder, SearchInteractor.SearchItem searchItem) {
        UserBinder userBinder = (UserBinder) searchItem.getEntity();
        // Both bounds are formatted with the app's date flags plus time of day and joined through
        // the LBL_FROM_TO string.
        long startTime = BinderUtil.getSessionStartTime(userBinder);
        long endTime = BinderUtil.getSessionEndTime(userBinder);
        String start = DateUtils.formatDateTime(activity, startTime,
            DialogUtils.getDateFormatFlags(activity) | DateUtils.FORMAT_SHOW_TIME);
        String end = DateUtils.formatDateTime(activity, endTime,
            DialogUtils.getDateFormatFlags(activity) | DateUtils.FORMAT_SHOW_TIME);
        if (holder.detailView != null) {
            holder.detailView.setText(AppContext.getFormattedString(R.string.LBL_FROM_TO, start, end));
        }
        // The two date labels both come from the session start. The %tb conversion gives the
        // abbreviated month name and %td the two-digit day of month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        if (holder.dayText != null) {
            holder.dayText.setText(String.format("%tb", calendar));
        }
        if (holder.monthText != null) {
            holder.monthText.setText(String.format("%td", calendar));
        }
        if (holder.previewImage != null) {
            // The session topic is shown highlighted in the previewImage text view.
            imageRequest.highlight(userBinder.getTopic(), sourceId)
                .applyTo(holder.previewImage);
        }
    }

    private void bindFileItem(ItemViewHolder holder, SearchInteractor.SearchItem searchItem) {
        // The entity is cast to FileItem. The title is the chat name, and previewImage carries the
        // shortened, highlighted file name.
        FileItem fileItem = (FileItem) searchItem.getEntity();
        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getChatTitle(searchItem.getInnerBoard()));
        }
        if (holder.previewImage != null) {
            // the title is shortened once the view width is known
            holder.previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    holder.previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onWidthMeasured(holder);
                }
            });
            // Before textWidth is known this shows the full name. The rebind from onWidthMeasured
            // then shows the shortened one.
            bindTitle(holder.previewImage, fileItem);
        }

        if (holder.detailView != null) {
            // The creator's name is resolved within the inner board, followed by the update date
            // without weekday.
            holder.detailView.setText(DisplayNames.userNameInBinder(fileItem.getCreator(), searchItem.getInnerBoard()) + " • " + RelativeDateFormatter.formatDateNoWeekday(fileItem.getUpdatedTime()));
        }

        if (holder.thumbnailView != null) {
            // Forces a square thumbnail of u_list_picture_width on each side.
            ViewGroup.LayoutParams lp = holder.thumbnailView.getLayoutParams();
            lp.width = AppContext.getDimensionPixelSize(R.dimen.u_list_picture_width);
            lp.height = AppContext.getDimensionPixelSize(R.dimen.u_list_picture_width);
            holder.thumbnailView.setLayoutParams(lp);
            // Tagging with the file id must come before either load, because both loaders compare
            // the tag before starting Glide.
            holder.thumbnailView.setTag(fileItem.getId());
            // Pages of type 0 with no thumbnail URL get the static placeholder. Every other case,
            // including files without a page, goes through loadThumbnailOrWait.
            if (fileItem.getPage() != null && StringUtils.isEmpty(fileItem.getPage().getThumbnailUrl()) && fileItem.getPage().getPageType() == 0) {
                loadPlaceholderThumbnail(holder, fileItem);
            } else {
                loadThumbnailOrWait(holder, fileItem);
            }
        }

        if (holder.workflowIndicator != null) {
            // File rows always hide the workflow indicator.
            holder.workflowIndicator.setVisibility(View.GONE);
        }
    }

    private void bindSignatureItem(ItemViewHolder holder, SearchInteractor.SearchItem searchItem) {
        // Signature rows use a fixed signature icon instead of a loaded thumbnail, and the
        // creator's full name rather than the board-scoped name.
        SignDocument signDocument = (SignDocument) searchItem.getEntity();
        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getChatTitle(searchItem.getInnerBoard()));
        }
        if (holder.previewImage != null) {
            imageRequest.highlight(signDocument.getName(), sourceId)
                .applyTo(holder.previewImage);
        }

        if (holder.detailView != null) {
            holder.detailView.setText(DisplayNames.userFullName(signDocument.getCreator()) + " • " + RelativeDateFormatter.formatDateNoWeekday(signDocument.getUpdatedTime()));
        }

        if (holder.thumbnailView != null) {
            ViewGroup.LayoutParams lp = holder.thumbnailView.getLayoutParams();
            lp.width = AppContext.getDimensionPixelSize(R.dimen.o_list_picture_width);
            lp.height = AppContext.getDimensionPixelSize(R.dimen.o_list_picture_width);
            holder.thumbnailView.setLayoutParams(lp);
            holder.thumbnailView.setImageResource(R.drawable.tw_chat_ic_my_signature_per);
            // A Board built from the signature's object id answers isWorkflow. The indicator is
            // updated only when the thumbnail view exists.
            Board board = new Board(signDocument.getObjectId());
            if (holder.workflowIndicator != null) {
                holder.workflowIndicator.setVisibility(board.isWorkflow() ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void bindTodoItem(ItemViewHolder holder, SearchInteractor.SearchItem searchItem) {
        Todo todo = (Todo) searchItem.getEntity();
        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getChatTitle(searchItem.getInnerBoard()));
        }
        if (holder.previewImage != null) {
            imageRequest.highlight(todo.getName(), sourceId)
                .applyTo(holder.previewImage);
        }

        if (holder.detailView != null) {
            holder.detailView.setText(DisplayNames.userFullName(todo.getCreator()) + " • " + RelativeDateFormatter.formatDateNoWeekday(todo.getUpdatedTime()));
        }

        Board board = new Board(todo.getObjectId());
        if (holder.workflowIndicator != null) {
            holder.workflowIndicator.setVisibility(board.isWorkflow() ? View.VISIBLE : View.GONE);
        }
    }

    private void bindTransactionItem(ItemViewHolder holder, SearchInteractor.SearchItem searchItem) {
        // Transactions with a custom icon load it through EntityIcons. Others get a built-in icon
        // resource from BinderActionUtil.
        Transaction transaction = (Transaction) searchItem.getEntity();
        if (holder.iconView != null) {
            if (EntityIcons.hasCustomIcon(transaction)) {
                EntityIcons.loadIcon(activity, transaction, holder.iconView, IconType.ACTION_ICON);
            } else {
                holder.iconView.setImageResource(BinderActionUtil.getActionIconRes(transaction));
            }
        }
        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getChatTitle(searchItem.getInnerBoard()));
        }
        if (holder.previewImage != null) {
            imageRequest.highlight(transaction.getTitle(), sourceId)
                .applyTo(holder.previewImage);
        }

        // Unlike the other rows, the creator and date line goes into infoView here.
        if (holder.infoView != null) {
            holder.infoView.setText(DisplayNames.userFullName(transaction.getCreator()) + " • " + RelativeDateFormatter.formatDateNoWeekday(transaction.getUpdatedTime()));
        }
        Board board = new Board(transaction.getObjectId());
        if (holder.workflowIndicator != null) {
            holder.workflowIndicator.setVisibility(board.isWorkflow() ? View.VISIBLE : View.GONE);
        }
    }

    private void bindUserBoardItem(ItemViewHolder holder, SearchInteractor.SearchItem searchItem) {
        // The cover is loaded from the binder, and the badge appears only for archived binders.
        // The meet title is highlighted into dateText.
        UserBinder userBinder = (UserBinder) searchItem.getEntity();
        if (holder.meetCover != null) {
            CoverLoader.loadBinderCoverSimple(holder.meetCover, userBinder);
        }
        if (holder.badgeView != null) {
            boolean archived = AppLifecycle.isArchived(userBinder);
            holder.badgeView.setVisibility(archived ? View.VISIBLE : View.GONE);
        }
        if (holder.dateText != null) {
            imageRequest.highlight(BinderUtil.getMeetTitle(userBinder), sourceId)
                .applyTo(holder.dateText);
        }
        if (holder.summaryText != null) {
            // The total item count is passed twice: once to pick the plural form and once as the
            // format argument. It is followed by the relative "updated" date.
            String itemCountStr = AppContext.getQuantityString(R.plurals.LBL_ITEM_COUNT, userBinder.getTotalItemCount(), userBinder.getTotalItemCount())
                + " • "
                + AppContext.getFormattedString(R.string.LBL_UPDATED_s, RelativeDateFormatter.formatDateNoWeekday(userBinder.getUpdatedTime()));
            holder.summaryText.setText(itemCountStr);
        }
    }

    /**
     * Opens the chat first through the file callback, then hands the item to the file-item callback;
     * each step runs only if its callback is set.
     */
    final void openItem(UserBinder userBinder, SearchInteractor.SearchItem searchItem, String type) {
        if (globalSearchController != null && globalSearchController.getFileCallback() != null) {
            // The feed sequence is passed only for files in boards that are not type 100. For
            // example, a signature, or a file in a type-100 board, opens the chat at "0".
            boolean isFilePageFeed = !userBinder.isBoardType100() && "file".equals(type);
            globalSearchController.getFileCallback().call(
                null, new FileContract(new ChatImpl(userBinder), isFilePageFeed ? String.valueOf(searchItem.getFeedSequence()) : "0"));
        }
        new Board().setObjectId(searchItem.getBoardId());
        Entity fileItem = searchItem.getEntity();
        // A signature's entity gets the board id as its object id before it goes to the file-item
        // callback.
        if ("signature".equals(type)) {
            fileItem.setObjectId(searchItem.getBoardId());
        }
        if (globalSearchController != null && globalSearchController.getFileItemCallback() != null) {
            globalSearchController.getFileItemCallback().call(null, (FileItem) fileItem);
        }
    }

    final void openComment(UserBinder binder, SearchInteractor.SearchItem searchItem) {
        // Comments only open the chat, positioned at the comment's feed sequence. No item callback
        // follows.
        if (globalSearchController != null && globalSearchController.getFileCallback() != null) {
            globalSearchController.getFileCallback().call(
                null, new FileContract(new ChatImpl(binder), String.valueOf(searchItem.getFeedSequence())));
        }
    }

    private void queryMeetAndOpen(SearchInteractor.SearchItem searchItem) {
        // Queries the meet by its session key and board id instead of loading the binder like the
        // other types.
        UserBinder userBinder = (UserBinder) searchItem.getEntity();
        InteractorFactory.getInstance().createBinderInteractor().queryMeet(userBinder.getMeetSessionKey(),
            searchItem.getBoardId(),
            null,
            new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    // Scans the members for the current user. An absent binder leaves isMyself
                    // false.
                    boolean isMyself = false;
                    if (binder != null) {
                        for (BoardCollaborator boardCollaborator : binder.getMembers()) {
                            if (boardCollaborator.isMyself2()) {
                                isMyself = true;
                                break;
                            }
                        }
                    }
                    // A missing binder, or one the current user is not a member of, shows the
                    // error dialog without calling the category callback.
                    if (binder == null || !isMyself) {
                        showErrorDialog();
                        return;
                    }
                    if (globalSearchController != null && globalSearchController.getCategoryCallback() != null) {
                        globalSearchController
                            .getCategoryCallback()
                            .call(null, binder);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    // Unlike onItemClick's error path, a failed query also shows the error dialog.
                    showErrorDialog();
                    ParticipantAdapter.error(TAG, "queryMeet errorCode==" + errorCode + " ," +
                        "message==" + message);
                }
            });
    }

    final void openTodo(UserBinder binder, SearchInteractor.SearchItem searchItem) {
        if (globalSearchController != null && globalSearchController.getFileCallback() != null) {
            globalSearchController.getFileCallback().call(
                null, new FileContract(new ChatImpl(binder), binder.isBoardType100() ? "0" : String.valueOf(searchItem.getFeedSequence())));
        }
        if (globalSearchController != null && globalSearchController.getTodoCallback() != null) {
            globalSearchController.getTodoCallback().call(null, new TodoImpl((Todo) searchItem.getEntity()));
        }
    }

    final void openTransaction(UserBinder binder, SearchInteractor.SearchItem searchItem) {
        // Type-100 boards pass an empty string here, where openTodo passes "0".
        if (globalSearchController != null && globalSearchController.getFileCallback() != null) {
            globalSearchController.getFileCallback().call(
                null, new FileContract(new ChatImpl(binder), binder.isBoardType100() ? "" : String.valueOf(searchItem.getFeedSequence())));
        }
        // The listener is not called directly. The action is queued, and canRun accepts only a
        // chat or project activity, so the transaction opens once one of those is current.
        ActionQueue.getInstance().add(new UniqueAction() {
            @Override
            public boolean canRun(Activity activity) {
                return activity instanceof OpenChat.ChatActivity || activity instanceof ProjectActivity;
            }

            @Override
            public void run(Activity activity) {
                if (listener != null) {
                    Transaction tx = (Transaction) searchItem.getEntity();
                    // Overwrites the transaction's object id with the binder's board id. This
                    // changes the entity still held in the result list.
                    tx.setObjectId(binder.getBoardId());
                    listener.onOpenItem(tx);
                }
            }
        });
    }

    /**
     * A plain error dialog with a single OK button that has no listener.
     */
    final void showErrorDialog() {
        new AlertDialogBuilder(activity).setTitle(R.string.ERR_UNABLE_PROCESS_REQUEST)
            .setMessage(R.string.MSG_UNABLE_TO_OPEN_ITEM)
            .setNegativeButton(R.string.OK, null)
            .show();
    }

    static boolean isCommentType(String type) {
        // The same four comment strings that getItemViewType and onBindViewHolder test.
        return "comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type);
    }


    /**
     * Holder for the summary row at position 0. countLabel is null when the layout lacks the
     * result-count label.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ConstraintLayout container;
        TextView countView;
        TextView countLabel;

        public FooterViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.global_search_title_txt);
            container = itemView.findViewById(R.id.title_container);
            countView = itemView.findViewById(R.id.count_txt);
            countLabel = itemView.findViewById(R.id.tv_result_count_lable);
        }
    }

    /**
     * One holder class for all item layouts. Each findViewById returns null when a layout lacks
     * that id, which is why every binder null-checks the fields it uses.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        MXCoverView coverView;
        TextView subtitleView;
        TextView detailView;
        TextView infoView;
        ImageView thumbnailView;
        TextView previewImage;
        View divider;
        TextView dayText;
        TextView monthText;
        ImageView iconView;
        WorkFlowIndicator workflowIndicator;
        MXCoverView meetCover;
        AppCompatImageView badgeView;
        TextView dateText;
        TextView summaryText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.title_txt);
            this.coverView = itemView.findViewById(R.id.cover_view);
            this.subtitleView = itemView.findViewById(R.id.sub_title_txt);
            this.detailView = itemView.findViewById(R.id.detail_txt);
            this.infoView = itemView.findViewById(R.id.info_txt);
            this.thumbnailView = itemView.findViewById(R.id.thumbnail_view);
            this.previewImage = itemView.findViewById(R.id.preview_image);
            this.divider = itemView.findViewById(R.id.divider);
            // The divider, when present, is tinted to the accent color once at creation rather
            // than on each bind.
            if (divider != null) {
                divider.getBackground().setColorFilter(new LightingColorFilter(0xFF000000, ColorUtils.resolveColor(divider, R.attr.accentColor)));
            }
            this.dayText = itemView.findViewById(R.id.day_text);
            this.monthText = itemView.findViewById(R.id.month_text);
            this.iconView = itemView.findViewById(R.id.icon_view);
            this.workflowIndicator = itemView.findViewById(R.id.workflow_indicator);
            this.meetCover = itemView.findViewById(R.id.meet_cover);
            this.badgeView = itemView.findViewById(R.id.badge_view);
            this.dateText = itemView.findViewById(R.id.date_txt);
            this.summaryText = itemView.findViewById(R.id.summary_txt);
        }
    }

    /**
     * Glide transform that center-crops to the target size and then rounds the corners with a
     * fixed pixel radius.
     */
    class RoundedCornersTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

        /**
         * Fixed id bytes, encoded in Glide's key charset, that start every disk cache key of this
         * transform.
         */
        private final byte[] idBytes =
            "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(com.bumptech.glide.load.Key.CHARSET);

        private int radius;

        public RoundedCornersTransform(int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // The key is the id bytes followed by the radius as four big-endian bytes. For
            // example, radius 8 adds 00 00 00 08, so different radii cache separately.
            messageDigest.update(idBytes);
            messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
        }


        @Override
        protected Bitmap transform(@NonNull com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, @NonNull Bitmap toTransform, int outWidth,
                           int outHeight) {
            // Cropping comes first so the corners are rounded on the final output size.
            Bitmap bitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            return TransformationUtils.roundedCorners(pool, bitmap, radius);
        }

        @Override
        public boolean equals(Object o) {
            // Two instances are equal exactly when their radii match, which lets Glide reuse
            // cached results across binds.
            return o instanceof RoundedCornersTransform
                && radius == ((RoundedCornersTransform) o).radius;
        }

        @Override
        public int hashCode() {
            // Combines a fixed seed with the radius hash, so equal radii give equal hashes,
            // consistent with equals.
            return com.bumptech.glide.util.Util.hashCode(-569625254, com.bumptech.glide.util.Util.hashCode(radius));
        }

    }
}
