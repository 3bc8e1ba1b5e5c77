/*
 * Turns a list of search results into the rows of an overview RecyclerView and opens the chosen
 * item when a row is tapped. setItems stores the results, rebuildRows builds a flat list of typed
 * rows (headers, HTML text, messages, file thumbnails or document cards), and the bind methods
 * fill views from those rows. Mode 1 shows up to six recent file thumbnails. Mode 2 shows a
 * pending-actions header, up to four document cards, and an overflow or empty-state row. A tap on
 * a row starts a BinderLoader for the item's board; on success it opens the matching detail
 * screen, and on failure it shows a retry dialog. Only one loader is kept at a time, in
 * pendingRequest.
 */
package app.binder.files;

import app.res.R;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.media2.BinderActionUtil;
import app.media2.DisplayNames;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import app.media2.RelativeDateFormatter;

import app.datepicker.TodoDetailsFragment;
import app.feed.action.EntityIcons;
import app.feed.action.IconType;
import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;
import app.interactor.SearchInteractor;
import steps.ui.TransactionStepViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.model2.Board;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.User;

import parcel.ParcelUtils;

import app.interactor.AppContext;
import app.util.FileUtils;
import app.media2.TextCodec;
import theme.ColorUtils;
import app.dialog.AlertDialogBuilder;
import signing.FieldValueResolver;
import app.analytics.AnalyticsTracker;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * Each row kind uses one integer code in three places: the code given to the BinderItemRef when
 * rows are built, the code getItemViewType returns for it, and the code onCreateViewHolder uses to
 * pick a layout. A new row kind needs all three to match.
 */
public class OverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set by a long press on a thumbnail row and read back through getSelectedItem, so the host
     * can act on the pressed file.
     */
    private SearchInteractor.SearchItem selectedItem;
    /**
     * Holds the search results given to setItems. Building mode 2 rows can change this list:
     * pickPreviewItems removes items from it, and a sort can reorder it. So after a rebuild it may
     * no longer match the order or size of the input.
     */
    private List<SearchInteractor.SearchItem> items = new ArrayList<>();
    private Context context;
    /**
     * Any value other than 1 or 2 makes rebuildRows leave rows empty, so the list shows nothing.
     */
    private int mode;// 1: file list mode; 2: esign overview mode
    /**
     * Holds the adapter position of the last long-pressed thumbnail, taken when the press happens.
     */
    private int selectedPosition;
    /**
     * The rows actually displayed, rebuilt from items on every setItems call. getItemCount and
     * onBindViewHolder index into this list, not into items.
     */
    private List<BinderItemRef> rows = new ArrayList<>();
    /**
     * The one loader still in flight. Each start*Request method releases the previous loader
     * before creating a new one, and every callback and dialog dismissal releases it again.
     */
    private BinderLoader pendingRequest;

    /**
     * Count of results not included in items. It is read only in mode 2 when items is empty, to
     * choose between the empty-state title and the hidden-actions message.
     */
    private int moreCount;
    /**
     * Orders items whose isSigned result is true ahead of the rest. Used only when mode 2 has four
     * or fewer items.
     */
    private Comparator<SearchInteractor.SearchItem> itemComparator;

    /**
     * The comparator is a lambda because compareBySigned is an instance method and calls isSigned
     * on this adapter.
     */
    public OverviewAdapter(int mode, Context context) {
        itemComparator = (first, second) -> compareBySigned(first, second);
        this.mode = mode;
        this.context = context;
    }

    public SearchInteractor.SearchItem getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * The row's getPosition() value is used as the view type, so it must be one of the codes
     * onCreateViewHolder handles.
     */
    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getPosition();
    }

    /**
     * Picks the bind path from the holder's class, not from the view type. Header, HTML, message
     * and title rows only need the row's name string; thumbnail, document and action rows use
     * their own bind methods.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BinderItemRef entry = rows.get(position);
        if (holder instanceof ActionViewHolder) {
            this.bindActionItem((ActionViewHolder)holder, entry);
        } else if (holder instanceof HtmlViewHolder) {
            ((HtmlViewHolder)holder).body.setText(Html.fromHtml(entry.getName()));
        } else if (holder instanceof ThumbnailViewHolder) {
            this.bindThumbnailItem((ThumbnailViewHolder)holder, entry);
        } else if (holder instanceof DocumentViewHolder) {
            this.bindDocumentItem((DocumentViewHolder)holder, entry);
        } else if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder)holder).message.setText(entry.getName());
        } else if (holder instanceof TitleViewHolder) {
            ((TitleViewHolder)holder).title.setText(entry.getName());
        }
    }

    /**
     * Maps each view type code to a layout and holder: 3 to a section title, 1 to the action
     * header, 5 to HTML text, 11 to a file thumbnail, 10 to a document card, 9 to a plain message.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview_section_header, parent, false);
            return new TitleViewHolder(view);
        }
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview_action_header, parent, false);
            return new ActionViewHolder(view);
        }
        if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview_html, parent, false);
            return new HtmlViewHolder(view);
        }
        if (viewType == 11) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview_file, parent, false);
            return new ThumbnailViewHolder(view);
        }
        if (viewType == 10) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview_document, parent, false);
            return new DocumentViewHolder(view);
        }
        if (viewType == 9) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview_message, parent, false);
            return new MessageViewHolder(view);
        }
        return null;
    }

    /**
     * Section title row, used for the "no recent files" and "no pending actions" texts.
     */
    class TitleViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView title;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_section_title);
        }
    }

    class DocumentViewHolder extends RecyclerView.ViewHolder {

        private ImageView        avatar;
        private AppCompatTextView titleView;
        private AppCompatTextView subtitleView;
        private AppCompatTextView sizeView;
        private AppCompatTextView statusView;
        private AppCompatTextView dueDateView;
        private AppCompatTextView overdueView;
        private MXCoverView       coverView;
        private AppCompatTextView container;
        private WorkFlowIndicator workflowIndicator;

        public DocumentViewHolder(@NonNull View itemView) {
            super(itemView);
            this.avatar = itemView.findViewById(R.id.iv_document_avatar);
            this.titleView = itemView.findViewById(R.id.tv_document_title);
            this.subtitleView = itemView.findViewById(R.id.tv_document_detail);
            this.sizeView = itemView.findViewById(R.id.tv_document_type);
            this.statusView = itemView.findViewById(R.id.tv_document_status);
            this.dueDateView = itemView.findViewById(R.id.tv_document_due_date);
            this.overdueView = itemView.findViewById(R.id.tv_document_overdue);
            this.coverView = itemView.findViewById(R.id.cv_document_participants);
            this.container = itemView.findViewById(R.id.tv_document_container);
            this.workflowIndicator = itemView.findViewById(R.id.document_workflow_indicator);
        }
    }

    /**
     * Plain text row shown in mode 2 when no actions are listed but some are hidden.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView message;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            this.message = itemView.findViewById(R.id.tv_message);
        }
    }

    /**
     * Header row carrying the pending-actions title and a button that goes to the full overview
     * page in mode 2.
     */
    class ActionViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView label;
        private Button actionButton;

        public ActionViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_action_title);
            actionButton = itemView.findViewById(R.id.btn_action);
        }
    }

    /**
     * File thumbnail row for mode 1. The icon's tag holds the file id, so thumbnail loads that
     * finish later can tell whether the holder was rebound to another file.
     */
    class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView icon;
        private AppCompatImageView badge;
        private AppCompatTextView  thumbnailLabel;

        public ThumbnailViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_file_icon);
            badge = itemView.findViewById(R.id.iv_file_badge);
            thumbnailLabel = itemView.findViewById(R.id.tv_file_name);
            // Set explicitly so the long-click listener added in bindThumbnailItem can fire and
            // record the selected item.
            itemView.setLongClickable(true);
        }
    }

    /**
     * Row whose text is parsed as HTML, used for the "N more" overflow messages.
     */
    class HtmlViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView body;

        public HtmlViewHolder(@NonNull View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.tv_html);
        }
    }

    /**
     * Copies the given results, so later changes to the caller's list have no effect here. A null
     * list is treated as empty. moreCount must be set before rebuildRows, because addNoMoreSection
     * reads it. Every row may change, so the whole list is refreshed rather than single items.
     */
    public void setItems(List<SearchInteractor.SearchItem> searchItems, int moreCount) {
        items.clear();
        if (searchItems != null) {
            items.addAll(searchItems);
        }
        this.moreCount = moreCount;
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * Caps the recent-file list at six thumbnail rows. For example, 9 results give rows for
     * indexes 0 to 5, and 2 results give two rows. Every thumbnail row's entity is later cast to
     * FileItem when bound.
     */
    private void buildMode1Rows() {
        if (items.isEmpty()) {
            rows.add(new BinderItemRef(
                    3,
                    null, AppContext.getResourceString(R.string.no_recent_files)
                    ));
        } else {
            for (int i = 0; i < Math.min(this.items.size(), 6); i++) {
                rows.add(new BinderItemRef(
                        11,
                        items.get(i), ""
                        ));
            }
        }
    }

    /**
     * Unwraps the search result so the shared isSigned check can be applied to its entity.
     */
    private boolean isSignedItem(SearchInteractor.SearchItem item) {
        return isSigned(item.getEntity());
    }

    private static void bindParticipantCovers(DocumentViewHolder holder, List<User> users) {
        if (users.isEmpty()) {
            holder.coverView.setVisibility(View.GONE);
        } else {
            holder.coverView.setVisibility(View.VISIBLE);
            CoverLoader.loadMemberCovers(holder.coverView, users);
        }
    }

    /**
     * A due time of 0 counts as no due date. Only due times already in the past are shown: "due
     * today" if the moment falls on the current day, otherwise "overdue". Future due dates hide
     * the label. overdueView is hidden in both branches, so only dueDateView is ever visible.
     */
    private void bindDueDate(@NonNull DocumentViewHolder holder, long dueTime) {
        if (dueTime != 0 && dueTime < System.currentTimeMillis()) {
            if (RelativeDateFormatter.isToday(dueTime)) {
                holder.dueDateView.setText(context.getResources().getString(R.string.due_today));
            } else {
                holder.dueDateView.setText(context.getResources().getString(R.string.overdue));
            }
            holder.overdueView.setVisibility(View.GONE);
            holder.dueDateView.setVisibility(View.VISIBLE);
        } else {
            holder.dueDateView.setVisibility(View.GONE);
            holder.overdueView.setVisibility(View.GONE);
        }
    }

    /**
     * Both branches apply the same horizontal padding. They differ in background, text and color
     * source: the highlighted style reads a fixed color resource, while the default style resolves
     * a theme attribute on the status view, so it follows the current theme.
     */
    private static void applyStatusStyle(@NonNull DocumentViewHolder holder, boolean isSigned) {
        int paddingHorizontal;
        int textColor;

        if (isSigned) {
            holder.statusView.setBackgroundResource(R.drawable.bg_status_highlighted);
            paddingHorizontal = R.dimen.status_padding_horizontal;
            holder.statusView.setPadding(AppContext.getDimensionPixelSize(paddingHorizontal), 0,
                    AppContext.getDimensionPixelSize(paddingHorizontal), 0);
            textColor = AppContext.getColor(R.color.status_highlighted_text);
            holder.statusView.setTextColor(textColor);
            holder.statusView.setText(R.string.status_highlighted);
        } else {
            holder.statusView.setBackgroundResource(R.drawable.bg_status_default);
            paddingHorizontal = R.dimen.status_padding_horizontal;
            holder.statusView.setPadding(AppContext.getDimensionPixelSize(paddingHorizontal), 0,
                    AppContext.getDimensionPixelSize(paddingHorizontal), 0);
            textColor = ColorUtils.getThemeColor(holder.statusView, R.attr.status_default_text);
            holder.statusView.setTextColor(textColor);
            holder.statusView.setText(R.string.status_default);
        }
    }

    /**
     * Fills a document card from one of three entity kinds. Each branch sets the title, type text,
     * creation time, creator, due time and icon, and installs a click listener that starts that
     * kind's loader. The collected values then go to fillDocumentViews in one place.
     */
    private void bindDocumentItem(@NonNull DocumentViewHolder holder, BinderItemRef entry) {
        int drawableRes;
        long createTime = 0;
        SearchInteractor.SearchItem ref = entry.getEntity();
        // Rows without an entity leave the recycled holder's views unchanged.
        if (ref == null) {
            return;
        }
        Entity ent = ref.getEntity();
        // Collected before the type branches because the participant rules differ by entity kind
        // and are kept in collectAttachments.
        List<User> participants = collectAttachments(ent);
        boolean signSigned = isSigned(ent);
        // A Board is built from the entity's board id only to decide whether the workflow
        // indicator is shown.
        Board board = new Board(ent.getBoardId());
        holder.workflowIndicator.setVisibility(board.isTypeOneHundred() ? View.VISIBLE : View.GONE);
        BoardCollaborator author = null;
        long dueTime = 0;
        String title = "";
        String subtitle = "";
        if (ent instanceof SignDocument) {
            SignDocument sign = (SignDocument) ent;
            title = sign.getName();
            subtitle = AppContext.getResourceString(R.string.type_signature);
            createTime = sign.getCreatedTime();
            author = sign.getCreator();
            dueTime = sign.getDueDate();
            drawableRes = R.drawable.ic_signature;
            holder.avatar.setImageResource(drawableRes);
            holder.itemView.setOnClickListener(v22 -> this.onSignNowClick(entry, sign, v22));
        } else if (ent instanceof Todo) {
            Todo todo = (Todo) ent;
            title = todo.getName();
            subtitle = AppContext.getResourceString(R.string.type_todo);
            createTime = todo.getCreatedTime();
            author = todo.getCreator();
            dueTime = todo.getDueTime();
            drawableRes = R.drawable.ic_todo;
            holder.avatar.setImageResource(drawableRes);
            holder.itemView.setOnClickListener(v -> this.onTodoClick(entry, todo, v));
        } else if (ent instanceof Transaction) {
            Transaction tx = (Transaction) ent;
            title = tx.getName();
            subtitle = BinderActionUtil.getTransactionTypeName(tx, true);
            // Transactions with a custom icon load it through EntityIcons. Others fall back to a
            // fixed drawable chosen from the transaction.
            if (EntityIcons.hasCustomIcon(tx)) {
                EntityIcons.setEntityIcon(context, tx, holder.avatar, IconType.ACTION_ICON);
            } else {
                holder.avatar.setImageResource(BinderActionUtil.getTransactionIconRes(tx));
            }
            createTime = tx.getCreatedTime();
            author = tx.getCreator();
            dueTime = tx.getDueTime();

            holder.itemView.setOnClickListener(v -> this.onTransactionClick(entry, tx, v));
        }
        // For any entity outside the three handled kinds, title and type text stay empty and the
        // times stay 0. The due date is then hidden, and the subtitle shows the formatted 0 time
        // and a null author.
        this.fillDocumentViews(holder, entry, title, subtitle, createTime, author, dueTime, signSigned, participants);
    }

    /**
     * Binds a mode 1 file row. The file name is set directly, while the badge and thumbnail images
     * are loaded by Glide into views that may be recycled. A page without a stored thumbnail path
     * first asks the page to produce one, and draws the image from the callback.
     */
    private void bindThumbnailItem(@NonNull ThumbnailViewHolder holder, BinderItemRef entry) {

        SearchInteractor.SearchItem ref = entry.getEntity();
        // Thumbnail rows are built only in mode 1 from search results, and this cast requires each
        // such entity to be a FileItem.
        FileItem file = (FileItem) ref.getEntity();
        holder.thumbnailLabel.setText(file.getName());
        // Load file badge
        holder.badge.setTag(file.getId());
        if (file.getId().equals(holder.badge.getTag())) {
            com.bumptech.glide.Glide.with(AppContext
                    .getAppContext()).load(FileUtils.getThumbnailModel(file))
                    .transform(new RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.thumbnail_corner_radius)))
                    .into(holder.badge);
        }

        // Load file thumbnail
        holder.icon.setTag(file.getId());
        // The first page decides what the thumbnail shows. Without a page, an empty path is
        // passed, and loadThumbnail falls back to an icon chosen from the file extension.
        BinderPage page = file.getFirstPage();
        if (page != null) {
            // No stored thumbnail path yet. The request completes later, so the callback must
            // check that the holder still shows this file.
            if (TextCodec.isBlank(page.getThumbnailPath())) {
                file.getFirstPage().setThumbnailPath(new Entity.Callback() {

                    @Override
                    public void onSuccess(String id, String data) {
                        // The holder may have been recycled for another file while the path was
                        // being fetched. The tag comparison prevents drawing this file's image
                        // into it.
                        if (file.getId().equals(holder.icon.getTag())) {
                            loadThumbnail(holder.icon, page.getThumbnailPath(), file);
                        }
                    }

                    @Override
                    public void onProgress(String imagePath, long progress, long total) {
                    }

                    @Override
                    public void onError(String id, int errorCode, String errorMsg) {
                        // On failure a null path is passed, so loadThumbnail draws a placeholder
                        // instead of leaving the previous image. loadThumbnail checks the tag
                        // itself, so no check is needed here.
                        loadThumbnail(holder.icon, null, file);
                    }

                });
            } else {
                if (file.getId().equals(holder.icon.getTag())) {
                    this.loadThumbnail(holder.icon, page.getThumbnailPath(), file);
                }
            }
        } else {
            if (file.getId().equals(holder.icon.getTag())) {
                this.loadThumbnail(holder.icon, "", file);
            }
        }

        // The long-press handler returns false, so it records the selection without consuming the
        // event.
        holder.itemView.setOnLongClickListener(v -> this.onItemLongClick(entry, holder, v));
        holder.itemView.setOnClickListener(v -> this.onFileItemClick(entry, file, v));
    }

    private void bindActionItem(@NonNull ActionViewHolder holder, BinderItemRef entry) {
        holder.label.setText(entry.getName());

        // The button does something only in mode 2. In mode 1 no action header row is built.
        holder.actionButton.setOnClickListener(this::onViewAllClick);
    }

    /**
     * Safe to call repeatedly: the field is cleared after release, so a second call does nothing.
     */
    private void releasePendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.release();
            pendingRequest = null;
        }
    }

    /**
     * sizeView receives the type text, and subtitleView receives the relative creation date and
     * the author's display name joined by a bullet. Due date, status style and participant covers
     * are bound after that. The type-text visibility check is posted because the container's
     * measured width is only known after layout.
     */
    private void fillDocumentViews(@NonNull DocumentViewHolder holder, BinderItemRef entry, String title, String detail, long createTime, BoardCollaborator author, long dueTime, boolean isSigned, List<User> participants) {
        holder.titleView.setText(title);
        holder.sizeView.setText(detail);
        holder.subtitleView.setText(
                String.format("%1$s • %2$s",
                        RelativeDateFormatter.formatRelativeDate(createTime),
                        DisplayNames.contactDisplayName(author)));
        this.bindDueDate(holder, dueTime);
        applyStatusStyle(holder, isSigned);
        bindParticipantCovers(holder, participants);
        holder.container.post(() -> this.updateTitleVisibility(holder, entry));
    }

    /**
     * Fills a four-item preview for mode 2. It first takes items with a true isSigned result in
     * list order, removing each from items so the second pass can't add it again. It then fills
     * the remaining places from the start of what is left. For example, with 7 items where items 2
     * and 5 are true, the preview is [2, 5, 0, 1]. The caller only calls this with more than four
     * items, so the result always has exactly four entries.
     */
    private List<SearchInteractor.SearchItem> pickPreviewItems() {
        List<SearchInteractor.SearchItem> preview = new ArrayList<>();
        Iterator<SearchInteractor.SearchItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            SearchInteractor.SearchItem candidate = iterator.next();
            if (isSignedItem(candidate)) {
                preview.add(candidate);
                iterator.remove();
            }
            // Stops once four are taken, so any further true items stay in items.
            if (preview.size() == 4) {
                break;
            }
        }
        // The second pass walks the list after the removals, so it only sees items the first pass
        // didn't take.
        if (preview.size() < 4) {
            iterator = items.iterator();
            while (iterator.hasNext()) {
                SearchInteractor.SearchItem fallback = iterator.next();
                preview.add(fallback);
                if (preview.size() == 4) {
                    break;
                }
            }
        }
        return preview;
    }

    /**
     * Builds mode 2: the action header row always comes first, then either the empty-state rows,
     * or up to four document rows plus an overflow row when there are more.
     */
    private void buildPendingSections() {
        rows.add(new BinderItemRef(
                1,
                null, AppContext.getResourceString(R.string.pending_actions_title)
                ));
        if (items.isEmpty()) {
            addNoMoreSection();
            return;
        }
        // Computed from the full size before pickPreviewItems removes anything. For example, 7
        // items give extraCount 3, four preview rows and a "3 more" row. Exactly 4 items give 0
        // and go to the sorted branch.
        int extraCount = items.size() - 4;
        if (extraCount > 0) {
            List<SearchInteractor.SearchItem> preview = pickPreviewItems();
            // Every preview row gets true as its last constructor argument, because the overflow
            // row always follows.
            for (int i = 0; i < 4; i++) {
                rows.add(new BinderItemRef(
                        10,
                        preview.get(i), "", true
                        ));
            }
            this.addOverflowRow(extraCount, R.string.pending_actions_more_over_limit, R.plurals.pending_actions_more);
        } else {
            // With four or fewer items all are shown, sorted so true isSigned items come first.
            // Collections.sort is stable, so the rest keep their relative order.
            Collections.sort(items, itemComparator);
            for (int i = 0; i < items.size(); i++) {
                // The last argument is false only for the final row, since nothing follows it in
                // this branch.
                rows.add(new BinderItemRef(
                        10,
                        items.get(i), "", i != items.size() - 1
                        ));
            }
        }
    }

    /**
     * Counts above 50 use a fixed over-limit string, with "50+" as the fallback if the resource
     * can't be read. Counts up to 50 use the plural resource with the count as both the quantity
     * and the format argument. For example, 51 gives the over-limit text, and 50 gives the plural
     * form for 50.
     */
    private void addOverflowRow(int moreCount, int strRes, int pluralRes) {
        if (moreCount > 50) {
            rows.add(new BinderItemRef(
                    5,
                    null, AppContext.getStringOr(strRes, "50+")
                    ));
        } else {
            rows.add(new BinderItemRef(
                    5,
                    null, AppContext.getQuantityString(pluralRes, moreCount, moreCount)
                    ));
        }
    }

    /**
     * With no listed items: if nothing is hidden either (moreCount 0), only a title saying there
     * are no pending actions is shown. Otherwise a message row is followed by an overflow row
     * giving the hidden count.
     */
    private void addNoMoreSection() {
        if (moreCount == 0) {
            rows.add(new BinderItemRef(
                    3,
                    null, AppContext.getResourceString(R.string.no_pending_actions)
                    ));
        } else {
            rows.add(new BinderItemRef(
                    9,
                    null, AppContext.getResourceString(R.string.no_listed_actions)
                    ));
            this.addOverflowRow(moreCount, R.string.hidden_actions_over_limit, R.plurals.hidden_actions);
        }
    }

    /**
     * Rows are cleared first because each builder only appends.
     */
    private void rebuildRows() {
        rows.clear();

        if (mode == 1) {
            this.buildMode1Rows();
        } else if (mode == 2) {
            this.buildPendingSections();
        }
    }

    /**
     * Decides whether the type text fits beside the other card content. The entity id in
     * sizeView's tag limits the check to once per entity per holder, and the tag is set before any
     * early return. A container narrower than the threshold hides the text. A hidden text is shown
     * again only if the width left after the text and twice the status padding is still above the
     * threshold. For example, width 400, text 100, padding 16 and threshold 120 leave 268, so the
     * text is shown.
     */
    private void updateTitleVisibility(DocumentViewHolder holder, BinderItemRef entry) {
        int width = holder.container.getMeasuredWidth();
        int threshold =
                (int) context.getResources().getDimension(R.dimen.document_type_min_width);
        if (!entry.getEntity().getEntity().getId().equals(holder.sizeView.getTag())) {
            holder.sizeView.setTag(entry.getEntity().getEntity().getId());
            if (width < threshold) {
                holder.sizeView.setVisibility(View.GONE);
            } else if (holder.sizeView.getVisibility() == View.GONE) {
                float available = width - (holder.sizeView.getPaint().measureText(holder.sizeView.getText().toString())
                        + AppContext.getDimensionPixelSize(R.dimen.status_padding_horizontal) * 2);
                if (available <= threshold) {
                    return;
                }
                holder.sizeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the pressed item and its current adapter position. Returning false leaves the
     * long-press unconsumed for other handlers.
     */
    private boolean onItemLongClick(BinderItemRef entry, ThumbnailViewHolder holder, View v) {
        selectedItem = entry.getEntity();
        this.setSelectedPosition(holder.getAdapterPosition());
        return false;
    }

    private void onFileItemClick(BinderItemRef entry, FileItem file, View v) {
        this.startFileRequest(entry, file);
        AnalyticsTracker.getInstance().track("overview", "file_item");
    }

    /**
     * Opens the full overview page and logs the tap, only in mode 2.
     */
    private void onViewAllClick(View v) {
        if (mode == 2) {
            context.startActivity(OverviewActivity.newIntentForOverviewPage(context));
            AnalyticsTracker.getInstance().track("overview", "esign_view_all");
        }
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /**
     * Returns -1 when only the first item is true, 1 when only the second is, and 0 when both
     * match, so true items sort ahead of the rest.
     */
    private int compareBySigned(SearchInteractor.SearchItem first, SearchInteractor.SearchItem second) {
        boolean left = isSigned(first.getEntity());
        boolean right = isSigned(second.getEntity());
        return left == right ? 0 : left ? -1 : 1;
    }

    private void onSignNowClick(BinderItemRef entry, SignDocument sign, View v) {
        this.startSignatureRequest(entry, sign);
        AnalyticsTracker.getInstance().track("overview", "sign_now");
    }

    /**
     * Each dismiss handler releases the loader, so closing the progress menu early stops the load
     * from opening a screen later.
     */
    private void onSignDismiss(DialogInterface dialog1) {
        this.releasePendingRequest();
    }

    private void onFileDismiss(DialogInterface dialog1) {
        this.releasePendingRequest();
    }

    private void onTodoDismiss(DialogInterface dialog1) {
        this.releasePendingRequest();
    }

    private void onTransactionDismiss(DialogInterface dialog1) {
        this.releasePendingRequest();
    }

    private void onTodoClick(BinderItemRef entry, Todo todo, View v) {
        this.startTodoRequest(entry, todo);
    }

    /**
     * The board id is copied onto the document before navigating, so the detail screen gets it
     * from the document as well as from the separate argument.
     */
    private void openSignedDocument(BinderItemRef entry, SignDocument signDocument) {
        signDocument.setBinderId(entry.getEntity().getBoardId());
        Navigator.navigateToSignDetailWithFeed(context, entry.getEntity().getBoardId(),
                signDocument, 6, entry.getEntity().getFeedSequence());
    }

    private void onTransactionClick(BinderItemRef entry, Transaction tx, View v) {
        this.startTransactionRequest(entry, tx);
    }

    private void onTransactionRetry(BinderItemRef entry, Transaction tx, DialogInterface dialog1, int n) {
        this.startTransactionRequest(entry, tx);
    }

    /**
     * The tag check stops a late load from drawing over a holder already rebound to another file.
     * When there is no path, a document page (page type 0) gets a generated page placeholder, and
     * any other file gets a model built from its extension's media type code. The loaded image is
     * cropped to a circle and given rounded corners.
     */
    private void loadThumbnail(AppCompatImageView imageView, String path, FileItem file) {
        if (!file.getId().equals(imageView.getTag())) {
            return;
        }

        RequestOptions request = new RequestOptions()
                .transform(new CircleCrop(),
                        new RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.thumbnail_corner_radius)));

        BinderPage binderPage = file.getFirstPage();
        boolean isDocument = (binderPage != null && binderPage.getPageType() == 0);
        boolean pathMissing = TextCodec.isBlank(path);
        Object payload;

        // setForceDarkAllowed exists only from API 29, and is allowed only for document pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageView.setForceDarkAllowed(isDocument);
        }

        if (pathMissing) {
            if (isDocument) {
                payload = PagePreviewHelper.createPagePlaceholder(binderPage);
            } else {
                payload = MediaUtils.getMediaTypeCode(FileUtils.getFileExtension(file));
            }
        } else {
            payload = path;
        }

        com.bumptech.glide.Glide.with(AppContext.getAppContext())
                .load(payload)
                .apply(request)
                .into(imageView);
    }

    /**
     * Shows the progress menu, replaces any earlier loader, and loads the sign document's board
     * item by sequence. A non-null result opens the document, and a null result shows the
     * unavailable alert. On error, any code other than 3000 shows the load-error dialog. Code 3000
     * shows the same dialog when a dialog can be shown on the app context, and the plain retry
     * dialog otherwise. Every retry calls this method again from the start.
     */
    private void startSignatureRequest(BinderItemRef entry, SignDocument signature) {
        ActionMenuButton.show(context, true, this::onSignDismiss);
        // Runs after the menu is shown, so a loader left over from an earlier tap is released
        // before the new one is stored.
        releasePendingRequest();
        pendingRequest = new BinderLoader(entry.getEntity().getBoardId(), "signature", signature.getSequence(), new ResultCallback<Entity>() {
            private void retryAfterError(BinderItemRef entry, SignDocument signature, DialogInterface dialog1, int n) {
                startSignatureRequest(entry, signature);
            }

            private void retryAfterAlert(BinderItemRef entry, SignDocument signature, DialogInterface dialog1, int n) {
                startSignatureRequest(entry, signature);
            }

            private void retryAfterConfirm(BinderItemRef entry, SignDocument signature, DialogInterface dialog1, int n) {
                startSignatureRequest(entry, signature);
            }

            @Override
            public void onSuccess(Entity result) {
                releasePendingRequest();
                ActionMenuButton.hide();
                if (result != null) {
                    openSignedDocument(entry, signature);
                } else {
                    showErrorAlert();
                }
            }

            @Override
            public void onError2(int code, String title) {
                releasePendingRequest();
                ActionMenuButton.hide();
                if (code != 3000) {
                    showNegativeRetryDialog((dialog, n) -> retryAfterError(entry, signature, dialog, n));
                } else if (DialogUtils.canShowDialog(AppContext.getAppContext())) {
                    showNegativeRetryDialog((dialog, n) -> retryAfterAlert(entry, signature, dialog, n));
                } else {
                    showRetryDialog((dialog, n) -> retryAfterConfirm(entry, signature, dialog, n));
                }
            }
        });
        // The loader is stored before loading starts, so its callbacks can release it through
        // releasePendingRequest.
        pendingRequest.loadBinder();
    }

    /**
     * Does nothing without a context. Its single close button only dismisses the dialog.
     */
    private void showErrorAlert() {
        if (context == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.unavailable_title)
                .setMessage(R.string.unavailable_message)
                .setPositiveButton(R.string.dialog_close, null);
        builder.show();
    }

    /**
     * Same flow as the signature request, for a file row. A non-null result opens the file's
     * folder page view.
     */
    private void startFileRequest(BinderItemRef entry, FileItem file) {
        ActionMenuButton.show(context, true, this::onFileDismiss);
        releasePendingRequest();
        pendingRequest = new BinderLoader(entry.getEntity().getBoardId(), "file", file.getSequence(), new ResultCallback<Entity>() {
            private void retryAfterError(BinderItemRef entry, FileItem file, DialogInterface dialog1, int n) {
                startFileRequest(entry, file);
            }

            private void retryAfterAlert(BinderItemRef entry, FileItem file, DialogInterface dialog1, int n) {
                startFileRequest(entry, file);
            }

            private void retryAfterConfirm(BinderItemRef entry, FileItem file, DialogInterface dialog1, int n) {
                startFileRequest(entry, file);
            }

            @Override
            public void onSuccess(Entity result) {
                releasePendingRequest();
                ActionMenuButton.hide();
                if (result != null) {
                    openFileDetails(entry, file);
                } else {
                    showErrorAlert();
                }
            }

            @Override
            public void onError2(int code, String title) {
                releasePendingRequest();
                ActionMenuButton.hide();
                if (code != 3000) {
                    showNegativeRetryDialog((dialog, n) -> retryAfterError(entry, file, dialog, n));
                } else if (DialogUtils.canShowDialog(AppContext.getAppContext())) {
                    showNegativeRetryDialog((dialog, n) -> retryAfterAlert(entry, file, dialog, n));
                } else {
                    showRetryDialog((dialog, n) -> retryAfterConfirm(entry, file, dialog, n));
                }
            }
        });
        pendingRequest.loadBinder();
    }

    private void startTodoRequest(BinderItemRef entry, Todo todo) {
        ActionMenuButton.show(context, true, this::onTodoDismiss);
        releasePendingRequest();
        pendingRequest = new BinderLoader(entry.getEntity().getBoardId(), "todo", todo.getSequence(), new ResultCallback<Entity>() {
            private void retryAfterError(BinderItemRef entry, Todo todo, DialogInterface dialog1, int n) {
                startTodoRequest(entry, todo);
            }

            private void retryAfterAlert(BinderItemRef entry, Todo todo, DialogInterface dialog1, int n) {
                startTodoRequest(entry, todo);
            }

            private void retryAfterConfirm(BinderItemRef entry, Todo todo, DialogInterface dialog1, int n) {
                startTodoRequest(entry, todo);
            }

            @Override
            public void onSuccess(Entity result) {
                releasePendingRequest();
                ActionMenuButton.hide();
                if (result != null) {
                    openTodoDetails(todo, entry);
                } else {
                    showErrorAlert();
                }
            }

            @Override
            public void onError2(int code, String title) {
                releasePendingRequest();
                ActionMenuButton.hide();
                if (code != 3000) {
                    showNegativeRetryDialog((dialog, n) -> retryAfterError(entry, todo, dialog, n));
                } else if (DialogUtils.canShowDialog(AppContext.getAppContext())) {
                    showNegativeRetryDialog((dialog, n) -> retryAfterAlert(entry, todo, dialog, n));
                } else {
                    showRetryDialog((dialog, n) -> retryAfterConfirm(entry, todo, dialog, n));
                }
            }
        });
        pendingRequest.loadBinder();
    }

    /**
     * Same flow as the other requests, except for a first check: when a dialog can't be shown on
     * this context, it shows the retry dialog instead of starting a load, and retrying calls this
     * method again.
     */
    private void startTransactionRequest(BinderItemRef entry, Transaction tx) {
        if (!DialogUtils.canShowDialog(context)) {
            this.showRetryDialog((dialog, n) -> onTransactionRetry(entry, tx, dialog, n));
            return;
        }

        ActionMenuButton.show(context, true, this::onTransactionDismiss);
        releasePendingRequest();
        pendingRequest = new BinderLoader(entry.getEntity().getBoardId(), "transaction", tx.getSequence(), new ResultCallback<Entity>() {
            private void retryAfterError(BinderItemRef entry, Transaction tx, DialogInterface dialog1, int n) {
                startTransactionRequest(entry, tx);
            }

            private void retryAfterAlert(BinderItemRef entry, Transaction tx, DialogInterface dialog1, int n) {
                startTransactionRequest(entry, tx);
            }

            private void retryAfterConfirm(BinderItemRef entry, Transaction tx, DialogInterface dialog1, int n) {
                startTransactionRequest(entry, tx);
            }

            @Override
            public void onSuccess(Entity result) {
                releasePendingRequest();
                ActionMenuButton.hide();
                if (result != null) {
                    // Unlike the other kinds, the loaded result, cast to Transaction, is used for
                    // the detail screen rather than the transaction from the row.
                    openTransactionDetails(entry, (Transaction) result);
                } else {
                    showErrorAlert();
                }
            }

            @Override
            public void onError2(int code, String title) {
                releasePendingRequest();
                ActionMenuButton.hide();
                if (code != 3000) {
                    showNegativeRetryDialog((dialog, n) -> retryAfterError(entry, tx, dialog, n));
                } else if (DialogUtils.canShowDialog(AppContext.getAppContext())) {
                    showNegativeRetryDialog((dialog, n) -> retryAfterAlert(entry, tx, dialog, n));
                } else {
                    showRetryDialog((dialog, n) -> retryAfterConfirm(entry, tx, dialog, n));
                }
            }
        });
        pendingRequest.loadBinder();
    }

    private void openTodoDetails(Todo todo, BinderItemRef entry) {
        Bundle args = new Bundle();
        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.copyFrom(todo);
        args.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVO));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putInt("arg_start_from_tag", 4);
        args.putLong("feed_sequence", entry.getEntity().getFeedSequence());
        UiUtils.startStackActivity(context,
                Navigator.getActivityClass(8),
                TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
    }

    /**
     * Resolves the transaction's feed entry before navigating, because the flow detail screen
     * takes a FeedEntry. A null entry leaves the user where they are, and an error cancels the
     * loader.
     */
    private void openTransactionDetails(BinderItemRef entry, Transaction tx) {
        BoardFlowApi mutator = new BoardCreator();

        // Loads the board's flow item with no callback, before the feed entry is requested.
        mutator.setCallback(null);
        mutator.loadFlowItem(tx.getBoardId(), null);

        mutator.loadFeedEntry(tx, new ResultCallback<FeedEntry>() {

            @Override
            public void onSuccess(FeedEntry feedEntry) {
                if (feedEntry != null) {
                    Bundle extras = new Bundle();
                    extras.putInt("arg_start_from_tag", 5);
                    extras.putLong("feed_sequence", entry.getEntity().getFeedSequence());
                    Navigator.navigateToFlowDetail(context, feedEntry, extras);
                }
            }

            @Override
            public void onError2(int code, String msg) {
                mutator.cancel();
            }
        });
    }

    /**
     * Sets the board id on the file and on its parent folder, if any, before navigating. The
     * folder is copied into a value object, and vo stays null when the file has no parent folder.
     */
    private void openFileDetails(BinderItemRef entry, FileItem file) {
        Board board = new Board(entry.getEntity().getBoardId());
        file.setBinderId(entry.getEntity().getBoardId());
        // The folder is taken from the row's entity, which bindThumbnailItem cast to the same
        // FileItem passed in as file.
        FolderItem folder = ((FileItem)entry.getEntity().getEntity()).getParentFolder();
        BinderFolderVO vo = null;
        if (folder != null) {
            folder.setBinderId(entry.getEntity().getBoardId());
            vo = new BinderFolderVO();
            vo.copyFrom(folder);
        }
        Navigator.navigateToFolderPageView(context, board, file, false, entry.getEntity().getFeedSequence(), vo);
    }

    /**
     * Shows the retry title and message. Close just dismisses, and the retry button runs the given
     * listener, which restarts the request.
     */
    private void showRetryDialog(DialogInterface.OnClickListener listener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.retry_title)
                .setMessage(R.string.retry_message)
                .setNegativeButton(R.string.dialog_close, null)
                .setPositiveButton(R.string.retry, listener);
        builder.show();
    }

    /**
     * Same layout as showRetryDialog but with the load-error title and message. It is used for
     * most error codes.
     */
    private void showNegativeRetryDialog(DialogInterface.OnClickListener listener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.load_error_title)
                .setMessage(R.string.load_error_message)
                .setNegativeButton(R.string.dialog_close, null)
                .setPositiveButton(R.string.retry, listener);
        builder.show();
    }

    private List<User> collectAttachments(Entity entity) {
        ArrayList<User> participants = new ArrayList<>();
        if (entity instanceof SignDocument) {
            for (Submission submission : ((SignDocument) entity).getSignees()) {
                User actor = submission.getActor();
                if (actor != null) {
                    participants.add(FieldValueResolver.resolveUser(entity.getBoardId(), actor));
                }
            }
        } else if (entity instanceof Todo) {
            BoardCollaborator assignee = ((Todo) entity).getAssignee();
            if (assignee != null) {
                participants.add(assignee);
            }
        } else if (entity instanceof Transaction) {
            for (Transaction.TransactionStep step : ((Transaction) entity).getSteps()) {
                BoardCollaborator assignee = step.getAssignee();
                if (assignee != null) {
                    participants.add(assignee);
                }
            }
        }
        return participants;
    }

    private Boolean isSigned(Entity entity) {
        if (entity instanceof SignDocument) {
            return FieldValueResolver.isCurrentUser(((SignDocument) entity).getNextPendingSignee()) ? true : false;
        }
        if (entity instanceof Todo) {
            Todo todo = (Todo) entity;
            return TransactionStepViews.Companion.isMyAssignment(todo.getAssignee()) ? true : false;
        }
        if (entity instanceof Transaction) {
            return ((Transaction) entity).isActionRequired() ? true : false;
        }
        return false;
    }
}
