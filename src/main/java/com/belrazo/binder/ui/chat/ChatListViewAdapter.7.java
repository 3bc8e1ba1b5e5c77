package com.belrazo.binder.ui.chat;

import app.page.FeedAdapter;

import app.res.R;

import app.interactor.AppContext;
import app.util.ColorUtils;
import app.config.BooleanResourceCache;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionProgressView;

import app.media2.PagePreviewHelper;
import app.media2.DateTimeUtils;
import app.media2.StatusMessages;
import app.media2.RelativeDateFormatter;
import app.media2.DisplayNames;
import app.media2.BinderActionUtil;

import app.contact.ChatItem;
import java.util.List;
import java.util.regex.Pattern;
import app.model2.Transaction;
import app.model2.Entity;
import app.model2.Todo;
import app.model2.TaskEntity;
import app.model2.FileItem;
import app.model2.Note;
import app.model2.Feed;
import app.model2.BoardCollaborator;
import app.model2.BinderPage;
import app.model2.Folder;

import app.constants.DocumentList;

import app.interactor.MyProfileInteractorImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.ChatHelper;

import app.feed.action.EntityIcons;
import app.feed.action.IconStyle;

import steps.ui.TransactionStepViews;

/**
 * Binds chat feed items into message rows and acts as the click and long-click listener for the
 * avatar, and as the click listener for the preview image, both registered in findViews.
 */
public class ChatListViewAdapter extends FeedAdapter<ChatItem> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Matches belrazo:// followed by any non-whitespace characters within a string.
     */
    public static final Pattern BELRAZO_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "belrazo"));

    private BitmapDrawable bitmapDrawable;
    private BitmapDrawable otherBitmapDrawable;

    /**
     * All color fields start at 0, which the bind methods read as not set. The matching setter is
     * then skipped and the view keeps its current color.
     */
    private int selfTextColor = 0;
    private int selfTitleColor = 0;
    private int myAccentColor = 0;
    private int selfExtraColor = 0;

    private int normalTextColor = 0;
    private int groupTextColor = 0;
    private int highlightColor = 0;
    private int normalExtraColor = 0;

    private Handler handler = new Handler();
    private Context context;
    private ChatHelper chatHelper;

    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    private void bindFileCard(MessageViewHolder holder, ChatItem item) {
        Todo todo = item.getFeed().getTodo();
        // Optional views are hidden first so that only the branches below decide what shows.
        // Without this, a holder bound earlier would keep the previous item's views.
        if (holder.reminderText != null) holder.reminderText.setVisibility(View.GONE);
        if (holder.statusView != null) holder.statusView.setVisibility(View.GONE);
        if (holder.extraText != null) holder.extraText.setVisibility(View.GONE);
        if (holder.selectionView != null) holder.selectionView.setVisibility(View.GONE);
        if (holder.placeholderView != null) holder.placeholderView.setVisibility(View.VISIBLE);
        if (holder.countText != null) holder.countText.setVisibility(View.GONE);
        if (todo != null) {
            holder.iconImage.setImageResource(R.drawable.icon_90_filled_todo);
            holder.nameText.setText(context.getString(R.string.SSC_TO_DO_CARD));
            if (holder.dateText != null) {
                holder.dateText.setText(todo.getTitle());
            }
            String content = todo.getDescription();
            if (TextUtils.isEmpty(content)) {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.GONE);
                }
            } else {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(content);
                }
            }
            // getFolders must not return null. An empty list hides the file icon, label, counter
            // and divider together.
            List<Folder> collections = todo.getFolders();
            if (collections.isEmpty()) {
                holder.fileIcon.setVisibility(View.GONE);
                holder.labelText.setVisibility(View.GONE);
                holder.counterText.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);

                // Bind the first file.
                List<Entity> entities = collections.get(0).getEntities();
                // Only the first entity of the first collection is named; the remaining
                // collections only count toward the counter below.
                Entity entity = (entities != null && !entities.isEmpty()) ? entities.get(0) : null;
                if (entity != null) {
                    BinderPage page = null;
                    String name = null;
                    if (entity instanceof FileItem) {
                        page = ((FileItem) entity).getFirstPage();
                        name = ((FileItem) entity).getName();
                    } else if (entity instanceof BinderPage) {
                        page = (BinderPage) entity;
                        name = page.getName();
                    }
                    // With no name, a page of type 60 falls back to its URL's host and any other
                    // page to a label from its type. page is still null when the entity is neither
                    // a FileItem nor a BinderPage.
                    if (TextUtils.isEmpty(name)) {
                        if (page != null && page.getPageType() == 60) {
                            // Uri.parse throws on a null URL, so type-60 pages must carry one.
                            // getHost can still return null for a URL without a host.
                            Uri uri = Uri.parse(page.getUrl());
                            name = uri.getHost();
                        } else {
                            name = PagePreviewHelper.getPageTypeLabel(page);
                        }
                    }

                    holder.fileIcon.setVisibility(View.VISIBLE);
                    holder.labelText.setVisibility(View.VISIBLE);
                    holder.labelText.setText(name);
                }

                // Bind other collections.
                if (collections.size() > 1) {
                    holder.counterText.setVisibility(View.VISIBLE);
                    // Counter rule: 2 to 10 collections show "+" and the number beyond the first,
                    // so 3 gives "+2" and 10 gives "+9"; from 11 up the text is fixed at "9+".
                    if (collections.size() > 10) {
                        holder.counterText.setText("9+");
                    } else {
                        // String.format uses the default locale, so the digits follow the device's
                        // locale.
                        holder.counterText.setText(String.format("+%d", new Object[]{Integer.valueOf(collections.size() - 1)}));
                    }
                } else {
                    holder.counterText.setVisibility(View.GONE);
                }
            }

            if (todo.isCompleted()) {
                holder.progressView.setVisibility(View.GONE);
                holder.muteIcon.setVisibility(View.VISIBLE);
                holder.muteIcon.setImageResource(R.drawable.icon_166_filled_delete_board);
                if (holder.selectionView != null) {
                    holder.selectionView.setVisibility(View.VISIBLE);
                }
                if (holder.stateText != null) {
                    holder.stateText.setText(AppContext.getResourceString(R.string.TODO_DELETED_TIP));
                }
            } else if (todo.getAssignee() != null && TransactionStepViews.isMyAssignment(todo.getAssignee())) {
                if (holder.reminderText != null) {
                    holder.reminderText.setVisibility(View.VISIBLE);
                    holder.reminderText.setTag(item);
                    holder.reminderText.setText(context.getString(R.string.STEP_ch_NOTIFY_ME));
                }
            } else {
                holder.progressView.setVisibility(View.VISIBLE);
                holder.muteIcon.setVisibility(View.GONE);
                holder.selectionView.setVisibility(View.VISIBLE);
                holder.progressView.setMaxNum(1.0f);
                holder.progressView.setProgressNum(0.0f);
                holder.progressView.setStartAngle(-90.0f);
                holder.progressView.setStatus(TransactionProgressView.Status.PROGRESS);
                if (holder.countText != null) {
                    holder.countText.setVisibility(View.VISIBLE);
                    holder.countText.setText("0/1");
                }
                if (holder.stateText != null) {
                    holder.stateText.setText(AppContext.getResourceString(R.string.TODO_INPROGRESS_TIP));
                }
            }
            long due = todo.getDueDate();
            if (holder.extraText != null) {
                holder.extraText.setVisibility(due <= 0 || todo.isCompleted() ? View.GONE : View.VISIBLE);
            }
            if (due > 0) {
                if (holder.extraText != null) {
                    holder.extraText.setTextColor(ColorUtils.resolveColor(holder.extraText, R.attr.secondaryTextColor));
                    holder.extraText.setText(RelativeDateFormatter.formatRelativeLabel(context, due, todo.isCompleted()));
                }
            }
        }
    }

    private void applyCardTextColors(ChatItem item, MessageViewHolder viewHolder) {
        if (item == null || viewHolder == null) {
            return;
        }
        // Own items use the title and accent colors, other items the group and highlight colors.
        // Because 0 means not set, fully transparent black can never be applied.
        int myColor = 0;
        int normalColor = 0;
        if (item.isMine()) {
            normalColor = selfTitleColor;
            myColor = myAccentColor;
        } else {
            normalColor = groupTextColor;
            myColor = highlightColor;
        }
        if (viewHolder.senderText != null && myColor != 0) {
            viewHolder.senderText.setTextColor(myColor);
        }
        if (viewHolder.subtitleText != null && normalColor != 0) {
            viewHolder.subtitleText.setTextColor(normalColor);
        }
        if (viewHolder.timestampText != null && myColor != 0) {
            viewHolder.timestampText.setTextColor(myColor);
        }
        if (viewHolder.hintText != null && normalColor != 0) {
            viewHolder.hintText.setTextColor(normalColor);
        }
        if (viewHolder.mediaView != null) {
            applyBubbleColor(item, viewHolder.mediaView);
        }
        applyTextColor(item, viewHolder.bodyText);
    }

    private void bindTransaction(MessageViewHolder viewHolder, ChatItem item) {
        if (item == null) {
            return;
        }
        Folder collection = item.getFeed().getTodoReference();
        if (collection != null) {
            bindSenderName(viewHolder, collection, collection.isDeleted(), item.isMine());
        }
    }

    /**
     * Any of these views may be absent from a layout. Listeners and the avatar border are set only
     * on the views that are found.
     */
    private void findViews(MessageViewHolder holder, View view) {
        holder.warningIcon = (ImageView) view.findViewById(R.id.warning_icon);
        holder.uploadProgress = (ProgressBar) view.findViewById(R.id.upload_progress);
        holder.quoteContainer = (ViewGroup) view.findViewById(R.id.quote_container);
        MXAvatarImageView avatar = (MXAvatarImageView) view.findViewById(R.id.sender_iv);
        holder.senderAvatar = avatar;
        if (avatar != null) {
            avatar.setBorder(2, getContext().getResources().getColor(R.color.GC6));
            holder.senderAvatar.setOnClickListener(this);
            holder.senderAvatar.setOnLongClickListener(this);
        }
        holder.linkText = (TextView) view.findViewById(R.id.link_text);
        holder.nameAndTime = (NameAndTimeTextView) view.findViewById(R.id.name_n_time);
        holder.typeText = (AppCompatTextView) view.findViewById(R.id.typeTV);
        holder.previewImage = (ImageView) view.findViewById(R.id.previewIV);
        if (holder.previewImage != null) {
            holder.previewImage.setOnClickListener(this);
        }
        holder.bookmarkIcon = (ImageView) view.findViewById(R.id.bookmark_icon);
    }

    private void bindMeet(MessageViewHolder viewHolder, ChatItem item, Note note) {
        bindQuote(viewHolder, item, note);
    }

    private void bindTodoText(MessageViewHolder viewHolder, ChatItem item) {
        boolean finished = false;
        int length = 0;
        long dueAt = 0;
        String titleLabel = null;
        String fullText = "";
        Feed feed = item.getFeed();
        IconType iconType = null;
        if (feed.getType() == 610) {
            iconType = IconType.TODO;
            titleLabel = feed.getActivityTodo().getTitle();
            fullText = " [ICONTAG] " + titleLabel;
            dueAt = feed.getTodoDueDate();
            finished = feed.getActivityTodo().isCompleted();
            // The title must be non-null because its length is taken directly; the same holds for
            // the flow title below.
            length = titleLabel.length();
        } else {
            TaskEntity flow = feed.getFlow();
            if (flow != null) {
                dueAt = feed.getFlowDueDate();
                iconType = IconType.TODO;
                titleLabel = flow.getTitle();
                finished = flow.isCompleted();
                length = titleLabel.length();
                if (iconType != null) {
                    fullText = " [ICONTAG] " + titleLabel;
                } else {
                    fullText = " " + titleLabel;
                }
            }
        }
        String dueDateLabel = DialogUtils.formatDate(dueAt);
        String dueLine = context.getString(R.string.Due_DATE, dueDateLabel) + fullText;

        SpannableString titleSpan = new SpannableString(dueLine);
        if (iconType != null) {
            // The icon span covers exactly the nine characters of "[ICONTAG]". indexOf finds the
            // first occurrence, so the Due_DATE text must not contain that marker or the icon
            // would land in the date part.
            titleSpan.setSpan(createIconSpan(item, iconType), dueLine.indexOf("[ICONTAG]"),
                    dueLine.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        titleSpan.setSpan(new ForegroundColorSpan(ColorUtils.resolveColorOrDefault(context, R.attr.secondaryTextColor, 0)), 0, dueLine.length() - fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (finished) {
            // The strikethrough covers the last length characters, which are exactly the title
            // because fullText always ends with it. A 3-character title in a 24-character line is
            // struck over 21..24.
            titleSpan.setSpan(new StrikethroughSpan(), dueLine.length() - length, dueLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (viewHolder.timeText != null) {
            viewHolder.timeText.setMaxLines(2);
            viewHolder.timeText.setText(titleSpan);
        }
    }

    private void bindHeader(ChatItem item, MessageViewHolder viewHolder) {
        TaskEntity mTodo = item.getFeed().getTodo();
        String todoTitle = mTodo.getTitle();

        if (viewHolder.subtitleText != null) {
            if(!TextUtils.isEmpty(todoTitle)) {
                viewHolder.subtitleText.setText(todoTitle);
            } else {
                // An empty title clears the text explicitly so that a reused holder shows no
                // earlier title.
                viewHolder.subtitleText.setText("");
            }
        }
        if (viewHolder.actionContainer != null) {
            viewHolder.actionContainer.setVisibility(View.VISIBLE);
            viewHolder.actionContainer.setBackground(null);
        }
        if (viewHolder.avatarImage != null) {
            viewHolder.avatarImage.setImageResource(R.drawable.icon_90_filled_todo);
            viewHolder.avatarImage.setVisibility(View.VISIBLE);
        }
        if (viewHolder.timestampText != null) {
            viewHolder.timestampText.setVisibility(View.VISIBLE);
            String todoCreator = DisplayNames.preferredName(mTodo.getCreator());
            String creatorTip = AppContext.getFormattedString(R.string.Nu_CREATE_TO_DO, todoCreator);
            viewHolder.timestampText.setText(creatorTip);
        }
    }

    /**
     * Same as bindTransaction, but the sender comes from the signature reference folder.
     */
    private void bindSignatureSender(MessageViewHolder viewHolder, ChatItem item) {
        if (item == null) {
            return;
        }
        Folder collection = item.getFeed().getSignatureReference();
        if (collection != null) {
            bindSenderName(viewHolder, collection, collection.isDeleted(), item.isMine());
        }
    }

    private void bindByType(MessageViewHolder viewHolder, ChatItem item) {
        Note mNote = item.getFeed().getTodoComment();
        bindHeader(item, viewHolder);
        if (item.getFeed().getType() == 605) {
            bindMeet(viewHolder, item, mNote);
        } else if (item.getFeed().getType() == 606) {
            bindTransaction(viewHolder, item);
        }
    }

    private void applyTintColors(ChatItem item, MessageViewHolder viewHolder) {
        if (item == null || viewHolder == null) {
            return;
        }
        int myColor = 0;
        int normalColor = 0;
        if (item.isMine()) {
            normalColor = selfTextColor;
            myColor = myAccentColor;
        } else {
            normalColor = normalTextColor;
            myColor = highlightColor;
        }
        if (viewHolder.timeText != null && normalColor != 0) {
            viewHolder.timeText.setTextColor(normalColor);
        }

        if (viewHolder.statusIcon != null && myColor != 0) {
            // LightingColorFilter multiplies each channel by the first color and then adds the
            // second, so multiplying by black clears the icon's own RGB and leaves myColor
            // wherever the icon is drawn, with its alpha kept. The poll radio icons below get the
            // same treatment.
            viewHolder.statusIcon.setColorFilter(new LightingColorFilter(Color.BLACK, myColor));
        }
        if (viewHolder.pollContainer != null && myColor != 0) {
            int count = viewHolder.pollContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                // Every child of pollContainer must be a ViewGroup, and radioIV must be an
                // AppCompatImageView, or these casts throw.
                ViewGroup panel = (ViewGroup) viewHolder.pollContainer.getChildAt(i);
                ImageView choiceRadio = (AppCompatImageView) panel.findViewById(R.id.radioIV);
                if (choiceRadio != null) {
                    choiceRadio.setColorFilter(new LightingColorFilter(Color.BLACK, myColor));
                }
            }
        }
    }

    private void bindStatus(MessageViewHolder holder, ChatItem item, Context context) {
        String name = null;
        String statusMessage = null;

        Feed activity = item.getFeed();
        if (holder.replyCountText != null) {
            holder.replyCountText.setText(DateTimeUtils.formatTimeWithFlags(activity.getTimestamp()));
        }

        TaskEntity activityTodo = activity.getTodo();
        if (holder.assigneeText != null && activityTodo != null) {
            holder.assigneeText.setText(activityTodo.getTitle());
            // Enabled is set back to true because case 603 disables both views. Without this, a
            // holder reused after a 603 item would stay disabled.
            holder.assigneeText.setEnabled(true);
        }
        if (holder.thumbnailImage != null) {
            holder.thumbnailImage.setEnabled(true);
        }

        String actor = "";
        // getActor must be non-null here.
        if(activity.getActor().isMyself()) {
            actor = context.getString(R.string.YOU_TEXT);
        } else {
            actor = StatusMessages.getSubtitle(activity);
        }
        // Unlisted feed types set the owner text to an empty string rather than keeping earlier
        // text.
        switch (item.getFeedType()) {
            case 602: {
                statusMessage = AppContext.getFormattedString(R.string.FILE_EVENT, actor);
                break;
            }
            case 603: {
                statusMessage = AppContext.getFormattedString(R.string.ENTITY_EVENT, actor);
                if (holder.thumbnailImage != null) {
                    holder.thumbnailImage.setEnabled(false);
                }

                TaskEntity mTodo = activity.getActivityTodo();
                if (holder.assigneeText != null && mTodo != null) {
                    holder.assigneeText.setText(mTodo.getTitle());
                    holder.assigneeText.setEnabled(false);
                }
                break;
            }
            case 604: {
                BoardCollaborator user = activity.getEffectedUser();
                // A missing user, or one with an empty id, gets the generic group-joined text.
                if (user == null || TextUtils.isEmpty(user.getUserId())) {
                    statusMessage = AppContext.getResourceString(R.string.STATUS_GROUP_JOINED);
                } else {
                    if (user.isMyself()) {
                        statusMessage = AppContext.getResourceString(R.string.STATUS_JOINED_Me);
                    } else {
                        name = DisplayNames.preferredName(user);
                        statusMessage = AppContext.getFormattedString(R.string.USER_JOINED, name);
                    }
                }
                break;
            }
            case 608: {
                statusMessage = AppContext.getFormattedString(R.string.UR_REPLY_TO_DO, actor);
                break;
            }
            case 609: {
                statusMessage = AppContext.getFormattedString(R.string.UR_NOTES_TEXT, actor);
                break;
            }
            case 610: {
                long dueAt = activity.getTodoDueDate();
                // A due date falling today gets the fixed "due today" text; any other date is
                // formatted without time.
                if (DateTimeUtils.isToday(dueAt)) {
                    statusMessage = AppContext.getResourceString(R.string.Due_TODAY);
                } else {
                    statusMessage = AppContext.getFormattedString(R.string.Due_ON,
                            RelativeDateFormatter.formatDateOrTime(dueAt, false));
                }
                break;
            }
            default: {
                statusMessage = "";
                break;
            }
        }

        if (holder.ownerText != null) {
            holder.ownerText.setText(statusMessage);
        }
    }

    private void updateIconVisibility(MessageViewHolder viewHolder, ChatItem item) {
        if (viewHolder.warningIcon != null) {
            // The warning icon is only considered for other people's items outside view type 10,
            // and only the last item of a group can show it.
            if (!item.isMine() && item.getViewType() != 10) {
                BoardCollaborator collaborator = item.getFeed().getActor();
                final int pos = getItemPosition(item);
                // It also needs the enable_warning_icon flag and a loaded profile. It shows only
                // when the actor's group id differs from the profile's flow id, so getUserGroupId
                // must be non-null because equals is called on it.
                if (isLastInGroup(pos) && BooleanResourceCache.getInstance().isEnabled(R.bool.enable_warning_icon)
                        && MyProfileInteractorImpl.getInstance().isLoaded()
                        && !collaborator.getUserGroupId().equals(MyProfileInteractorImpl.getInstance().getFlowId())) {

                    viewHolder.warningIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.warningIcon.setVisibility(View.GONE);
                }
            } else {
                viewHolder.warningIcon.setVisibility(View.GONE);
            }
        }
    }

    private void bindFileMessage(MessageViewHolder viewHolder, ChatItem item, Context context) {
        bindFileInfo(viewHolder, item, context);
        Transaction transaction = item.getFeed().getTransaction();
        if (transaction != null) {
            bindTransactionStatus(viewHolder, item);
            // Glide uses the same resource as placeholder and error image, so the icon shows both
            // before the load finishes and when it fails.
            if (EntityIcons.hasCustomIcon(transaction)) {
                EntityIcons.loadIcon(this.context, transaction, viewHolder.iconImage, IconStyle.ACTION_ICON);
            } else {
                int iconRes = BinderActionUtil.getTransactionIconRes(transaction);
                Glide.with(context).load(iconRes).placeholder(iconRes).error(iconRes).into(viewHolder.iconImage);
            }
            viewHolder.nameText.setText(BinderActionUtil.getTransactionTypeName(transaction, true));
            int stepType = transaction.getStepType();
            // Step type 75 reads its files from the transaction's custom JSON. Every other step
            // type reads referenced folders, and type 30 keeps only folders that pass
            // isCollectionType.
            if (stepType != 75) {
                List<Folder> collections;
                if (stepType == 30) {
                    collections = transaction.getReferencedFolders(folder -> isCollectionType(folder));
                } else {
                    collections = transaction.getReferencedFolders(null);
                }

                if (collections.isEmpty()) {
                    viewHolder.fileIcon.setVisibility(View.GONE);
                    viewHolder.labelText.setVisibility(View.GONE);
                    viewHolder.counterText.setVisibility(View.GONE);
                    viewHolder.dividerView.setVisibility(View.GONE);
                } else {
                    viewHolder.dividerView.setVisibility(View.VISIBLE);

                    // Bind the first file.
                    List<Entity> entities = collections.get(0).getEntities();
                    Entity entity = (entities != null && !entities.isEmpty()) ? entities.get(0) : null;
                    if (entity != null) {
                        BinderPage page = null;
                        String name = null;
                        if (entity instanceof FileItem) {
                            page = ((FileItem) entity).getFirstPage();
                            name = ((FileItem) entity).getName();
                        } else if (entity instanceof BinderPage) {
                            page = (BinderPage) entity;
                            name = page.getName();
                        }
                        if (TextUtils.isEmpty(name)) {
                            if (page != null && page.getPageType() == 60) {
                                Uri uri = Uri.parse(page.getUrl());
                                name = uri.getHost();
                            } else {
                                name = PagePreviewHelper.getPageTypeLabel(page);
                            }
                        }

                        viewHolder.fileIcon.setVisibility(View.VISIBLE);
                        viewHolder.labelText.setVisibility(View.VISIBLE);
                        viewHolder.labelText.setText(name);
                    }

                    // Bind other collections.
                    if (collections.size() > 1) {
                        viewHolder.counterText.setVisibility(View.VISIBLE);
                        if (collections.size() > 10) {
                            viewHolder.counterText.setText("9+");
                        } else {
                            viewHolder.counterText.setText(String.format("+%d", new Object[]{Integer.valueOf(collections.size() - 1)}));
                        }
                    } else {
                        viewHolder.counterText.setVisibility(View.GONE);
                    }
                }
            } else {
                JSONObject json = transaction.getCustomData();
                if (json != null) {
                    try {
                        // optJSONArray gives null when "documents" is missing or not an array, and
                        // putOpt then adds nothing, so DocumentList ends up with no data and the
                        // file row is hidden below.
                        JSONArray formArray = json.optJSONArray("documents");
                        JSONObject formData = new JSONObject();
                        // The array is wrapped under "data" so that Gson fills DocumentList's data
                        // list from it.
                        formData.putOpt("data", formArray);

                        DocumentList documentList = new Gson().fromJson(formData.toString(), DocumentList.class);
                        if (documentList != null && documentList.getData() != null && documentList.getData().size() > 0) {
                            viewHolder.fileIcon.setVisibility(View.VISIBLE);
                            viewHolder.labelText.setVisibility(View.VISIBLE);
                            viewHolder.labelText.setText(((DocumentList.Document) documentList.getData().get(0)).getName());
                            if (documentList.getData().size() > 1) {
                                viewHolder.counterText.setVisibility(View.VISIBLE);
                                // Same counter rule applied to documents: 4 documents give "+3",
                                // 11 or more give "9+".
                                if (documentList.getData().size() > 10) {
                                    viewHolder.counterText.setText("9+");
                                } else {
                                    viewHolder.counterText.setText(String.format("+%d", documentList.getData().size() - 1));
                                }
                            } else {
                                viewHolder.counterText.setVisibility(View.GONE);
                            }
                        } else {
                            viewHolder.fileIcon.setVisibility(View.GONE);
                            viewHolder.labelText.setVisibility(View.GONE);
                            viewHolder.counterText.setVisibility(View.GONE);
                            viewHolder.dividerView.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        viewHolder.fileIcon.setVisibility(View.GONE);
                        viewHolder.labelText.setVisibility(View.GONE);
                        viewHolder.counterText.setVisibility(View.GONE);
                        viewHolder.dividerView.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.fileIcon.setVisibility(View.GONE);
                    viewHolder.labelText.setVisibility(View.GONE);
                    viewHolder.counterText.setVisibility(View.GONE);
                    viewHolder.dividerView.setVisibility(View.GONE);
                }
            }
            int trxStatus = transaction.getStatus();
            long dueAt = transaction.getDueDate();
            if (viewHolder.extraText != null) {
                // The due label is hidden when there is no due date (0 or less) or the status is
                // 30 or more. The same status test is passed as the completed flag when the label
                // text is built.
                viewHolder.extraText.setVisibility((dueAt <= 0 || trxStatus >= 30) ? View.GONE : View.VISIBLE);
            }
            if (dueAt > 0) {
                if (viewHolder.extraText != null) {
                    viewHolder.extraText.setTextColor(ColorUtils.resolveColorOrDefault(this.context, R.attr.secondaryTextColor, 0));
                    viewHolder.extraText.setText(RelativeDateFormatter.formatRelativeLabel(this.context, dueAt, trxStatus >= 30));
                }
            }
        }
    }

    private void updateBookmarkIcon(MessageViewHolder holder, ChatItem item) {
        if (item == null) {
            return;
        }
        int tintColor;
        if (item.isMine()) {
            tintColor = selfTextColor;
        } else {
            tintColor = normalTextColor;
        }
        if (holder.bookmarkIcon != null) {
            // setColorFilter(int) tints with SRC_ATOP, so the bookmark keeps its shape and takes
            // tintColor. A tintColor of 0 skips tinting.
            holder.bookmarkIcon.setVisibility(item.getFeed().isBookmarked() ? View.VISIBLE : View.GONE);
            if (tintColor != 0) {
                holder.bookmarkIcon.setColorFilter(tintColor);
            }
        }
    }
}
