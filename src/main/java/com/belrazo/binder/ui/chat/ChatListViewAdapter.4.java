package com.belrazo.binder.ui.chat;

import app.page.FeedAdapter;

import app.res.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.belrazo.util.Log;
import app.media2.DateTimeUtils;
import app.media2.CommentUtil;
import app.media2.StatusMessages;

import app.contact.ChatItem;
import java.util.List;
import app.model2.Transaction;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.SignDocument;
import app.model2.UserBinder;
import app.model2.CommentPositionBinder;
import app.model2.FileResource;
import app.model2.User;
import app.model2.FileItem;
import app.model2.BinderPage;
import app.model2.FeedEntry;
import app.model2.BoardCollaborator;
import app.model2.Note;
import app.media2.DisplayNames;
import app.media2.RelativeDateFormatter;
import app.media2.BinderActionUtil;
import app.binder2.MepCoreManager;
import app.config.BooleanResourceCache;
import app.feed.action.HandlerProvider;
import app.feed.action.EntityIcons;
import app.feed.action.IconStyle;
import app.interactor.AppContext;
import app.interactor.MyProfileInteractorImpl;

import app.helper.ChatHelper;

/**
 * Adapter to show the chat list
 */
public class ChatListViewAdapter extends FeedAdapter<ChatItem> implements View.OnClickListener, View.OnLongClickListener {
    private Context context;

    private int lastPosition = 0;
    private int notifyCount = 0;

    private int normalTextColor = 0;
    private int highlightColor = 0;

    private int loadedCount = 0;
    private int maxCount = 0;

    private BitmapDrawable avatarDrawable;
    private Bitmap avatarBitmap;

    private BitmapDrawable defaultBackground;
    private Bitmap defaultBitmap;

    private Entity avatarLoader;
    private ColorFilter tintFilter;
    private boolean allowActions = false;
    private int accentColorValue = 0;
    /**
     * Indexed by adapter position in step with the items. isLastInGroup reads index position + 1,
     * so this list must hold at least as many entries as the adapter has items.
     */
    private List<Boolean> expandedFlags;
    private ChatHelper actionHelper;

    // A meet item with exactly two members and no scheduled start time
    private static boolean isEmptyTransaction(ChatItem item) {
        // Only view type 30 can qualify. Every other type returns false before the feed is read.
        int viewType = item.getViewType();
        boolean isEmpty = false;
        if (viewType != 30) {
            return false;
        }
        Feed feed = item.getFeed();
        if (feed != null && feed.getMeet() != null) {
            UserBinder userBinder = feed.getMeet();
            BoardCollaborator board = userBinder.getBoard();
            // A missing board, or an external account, makes the item non-empty even when it has
            // two members and no start time.
            if (board != null && !board.isExternalAccount()
                    && userBinder.getBoardBinder().getMemberList().size() == 2
                    && userBinder.getScheduledStartTime() == 0L) {
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    // Feed types that are not shown in the chat list
    private boolean isVisibleMessage(Feed feed) {
        // A null feed counts as hidden.
        if (feed == null) return false;
        switch (feed.getType()) {
            case 200:
                // Type 200 is hidden only for state codes 5 and 6. All other states of that type
                // are shown.
                int status = StatusMessages.getStateCode(feed);
                return 5 != status &&
                        6 != status;

            case 100:
            case 101:
            case 102:
            case 250:
            case 270:
            case 271:
            case 272:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 700:
            case 701:
            case 702:
            case 703:
                return false;
            // Any type not listed above is shown.
            default:
                return true;
        }
    }

    /**
     * Returns false only when the next row continues the same sender's run. That means the next
     * row's view type is not 20, 21, 3, 30 or 31, its actor's user id matches this row's, and it
     * is not expanded. For example, rows 4 and 5 from the same user, with row 5 collapsed and of
     * an ordinary type, make row 4 not last. The final row always returns true.
     */
    private boolean isLastInGroup(int position) {
        if (position < getCount() - 1) {
            Feed nFeed = getItem(position + 1).getFeed();
            Feed feed = getItem(position).getFeed();
            int nItemViewType = getItem(position + 1).getViewType();
            // The next feed and both actors are dereferenced without null checks. Every item that
            // reaches this comparison must carry a feed with an actor.
            if (nItemViewType != 20 &&
                    nItemViewType != 21 &&
                    nItemViewType != 3 &&
                    nItemViewType != 30 &&
                    nItemViewType != 31 &&
                    TextUtils.equals(nFeed.getActor2().getUserId(), feed.getActor2().getUserId()) &&
                    !expandedFlags.get(position + 1)) {
                return false;
            }
        }
        return true;
    }

    private boolean canShowPreview() {
        // Each later non-null source replaces the earlier value instead of being combined with it.
        // When a current user exists, their isAllowed() decides alone, and both the feature flag
        // and the helper's setting are ignored.
        boolean pushEnabled = BooleanResourceCache.getInstance().isEnabled(R.bool.message_preview_enabled);
        if (actionHelper != null) {
            pushEnabled = actionHelper.isChatEnabled();
        }

        if (MyProfileInteractorImpl.getInstance().getCurrentUser() != null) {
            pushEnabled = MyProfileInteractorImpl.getInstance().getCurrentUser().isAllowed();
        }

        // With no notification manager, this check does not block the preview. allowActions being
        // true still hides the preview regardless of the other settings.
        boolean showSecurePreview = true;
        if (MepCoreManager.getInstance().getNotificationManager() != null) {
            showSecurePreview = MepCoreManager.getInstance().getNotificationManager().isEnabled();
        }
        return pushEnabled && showSecurePreview && !allowActions;
    }

    private void setFlowBaseFile(MessageViewHolder holder, ChatItem item, Context context) {
        if (item == null) {
            return;
        }

        FeedEntry flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        Entity baseObject = flow.getBaseObject();
        FileItem fileItem = null;
        BinderPage page = null;
        // File name stays empty when the base object is neither a file nor a page. The preview is
        // still set, and then shows empty text.
        String fileName = "";
        if (baseObject instanceof FileItem) {
            fileItem = (FileItem) baseObject;
            page = fileItem.getFirstPage();
            fileName = fileItem.getName();
        } else if (baseObject instanceof BinderPage) {
            page = (BinderPage) baseObject;
            fileItem = page.getFileResource();
            fileName = fileItem.getName();
        }
        // The creator comes from the page first. The file's original resource is consulted only
        // when the page has none and a file exists.
        User creator = page != null ? page.getCreator() : null;
        if (creator == null && fileItem != null) {
            FileResource originalResource = fileItem.getOriginalResource();
            if (originalResource != null) {
                creator = originalResource.getResource();
            }
        } else if (fileItem == null) {
            Log.w("ChatListViewAdapter", "setFlowBaseFile: file not exist!");
        }

        setPreviewText(holder, fileName);

        if (holder.timestampText != null) {
            String name = DisplayNames.userDisplayName(creator);
            // The creator line is hidden when no display name resolves, so an empty "created by"
            // label never appears.
            holder.timestampText.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                holder.timestampText.setText(AppContext.getFormattedString(R.string.creator_name_format, name));
            }
        }

        boolean needVideoIcon = true;
        bindImageThumbnail(holder, fileItem, page, needVideoIcon);
    }


    private void showPositionPreview(final MessageViewHolder holder, final BinderPage page, final CommentPositionBinder commentPositionBinder) {
        if (page != null && !page.isDeleted()) {
            String thumbPath = page.getThumbnailPath();
            if (TextUtils.isEmpty(thumbPath)) {
                // Binding is posted to the preview view's message queue, so it runs after the
                // current bind pass instead of inside it. An empty thumbnail path binds from the
                // page itself, otherwise from the cached thumbnail path.
                holder.commentPreview.post(() -> bindVideoPreview(page, holder, commentPositionBinder));
            } else {
                holder.commentPreview.post(() -> bindVideoPreviewUrl(holder, thumbPath, commentPositionBinder, page));
            }
        } else {
            Log.e("ChatListViewAdapter", "showPositionPreview: the page is invalid!");
        }
    }

    private void bindPositionComment2(MessageViewHolder holder, ChatItem item) {
        if (item == null) {
            return;
        }
        FeedEntry flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        Entity baseObject = flow.getBaseObject();

        if (baseObject instanceof CommentPositionBinder) {
            final CommentPositionBinder commentPositionBinder = (CommentPositionBinder) baseObject;
            BinderPage page = commentPositionBinder.getPage();
            String timeString = CommentUtil.getDescription(commentPositionBinder);
            // The preview text is replaced only when a description exists. Otherwise it is left as
            // it was.
            if (!TextUtils.isEmpty(timeString)) {
                setPreviewText(holder, timeString);
            }

            // No video item is bound for a missing or deleted page. Only a warning is logged.
            if (page == null || page.isDeleted()) {
                Log.w("ChatListViewAdapter", "setFlowBaseFile: the page that position comment based on is deleted!");
            } else {
                bindVideoItem(holder, page, commentPositionBinder, item);
            }
        }
    }


    private void bindIconTag(MessageViewHolder holder, ChatItem item) {
        if (item == null) {
            return;
        }
        FeedEntry flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        Entity baseObject = flow.getBaseObject();
        UserBinder userBinder = null;
        if (baseObject instanceof UserBinder) {
            userBinder = (UserBinder) baseObject;
        }
        if (userBinder == null) {
            return;
        }
        String displayName = userBinder.getDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            // Newlines are removed so the meet name stays on one line in the subtitle. With an
            // empty display name, the subtitle is left unchanged.
            displayName = displayName.replace("\n", "");
            String fullName = "[ICONTAG] " + displayName;
            Spannable sp = new SpannableString(fullName);
            // The span covers offsets 0 to 9, which is exactly the nine-character "[ICONTAG]"
            // placeholder at the start of the text. The icon span replaces that placeholder, and
            // the following space separates the icon from the name.
            sp.setSpan(createIconSpan(item, IconType.MEET), fullName.indexOf("[ICONTAG]"), fullName.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (holder.subtitleText != null) {
                if (!TextUtils.isEmpty(sp)) {
                    holder.subtitleText.setText(sp);
                } else {
                    holder.subtitleText.setText("");
                }
            }
        }
    }


    private void bindMessageContent(MessageViewHolder holder, ChatItem item) {
        Feed feed = item.getFeed();
        Transaction transaction = feed.getTransaction();
        // Enabled state is set back to true first because type 1221 disables these views. Without
        // the reset, a recycled holder would stay disabled for other types.
        if (holder.assigneeText != null) {
            if (transaction != null) {
                holder.assigneeText.setText(transaction.getName());
            }
            holder.assigneeText.setEnabled(true);
        }
        if (holder.thumbnailImage != null) {
            holder.thumbnailImage.setEnabled(true);
        }
        if (holder.replyCountText != null) {
            holder.replyCountText.setText(DateTimeUtils.formatTimeWithFlags(feed.getTimestamp()));
        }
        switch (feed.getType()) {
            case 1221: {
                if (holder.assigneeText != null) {
                    holder.assigneeText.setText(feed.getTitle());
                    holder.assigneeText.setEnabled(false);
                }
                if (holder.thumbnailImage != null) {
                    holder.thumbnailImage.setEnabled(false);
                }
                // "You" is shown when the feed's actor is available, otherwise the subtitle name
                // from StatusMessages. The same rule is repeated in 1222, 1223, 1229 and 1225.
                String actorName;
                if (feed.isActorAvailable()) {
                    actorName = context.getString(R.string.you);
                } else {
                    actorName = StatusMessages.getSubtitle(feed);
                }
                // Step types 10, 20, 50, 75 and 77 have their own strings. Any other step type
                // gets its text from the handler registered for that type.
                int stepType = feed.getTransactionStepType();
                String status;
                switch (stepType) {
                    case 10:
                        status = AppContext.getFormattedString(R.string.sign_action_by_actor, actorName);
                        break;
                    case 20:
                        status = AppContext.getFormattedString(R.string.payment_action_by_actor, actorName);
                        break;
                    case 50:
                        status = AppContext.getFormattedString(R.string.approval_action_by_actor, actorName);
                        break;
                    case 75:
                        status = AppContext.getFormattedString(R.string.cosign_action_by_actor, actorName);
                        break;
                    case 77:
                        status = AppContext.getFormattedString(R.string.proposal_action_by_actor, actorName);
                        break;
                    default:
                        status = HandlerProvider.INSTANCE.forType(stepType).buildTitle(context, feed).getText();
                        break;
                }
                if (holder.ownerText != null) {
                    holder.ownerText.setText(status);
                }
                break;
            }
            case 1222:
                if (transaction != null) {
                    boolean isDraft = feed.isTransactionDraft();
                    String actorName;
                    if (feed.isActorAvailable()) {
                        actorName = AppContext.getResourceString(R.string.you);
                    } else {
                        actorName = StatusMessages.getSubtitle(feed);
                    }
                    if (holder.ownerText != null) {
                        int stepType = transaction.getStepType();
                        if (stepType == 10) {
                            if (isDraft) {
                                holder.ownerText.setText(context.getString(R.string.sign_draft_by_actor, actorName));
                            } else if (feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty()) {
                                User assignee = ((Transaction.TransactionStep) feed.getTransactionSteps().get(0)).getActor();
                                String assigneeName = assignee.isMyself2() ? AppContext.getResourceString(R.string.myself) : DisplayNames.userDisplayName(assignee);
                                holder.ownerText.setText(context.getString(R.string.sign_waiting_for_user, assigneeName));
                            } else if (feed.getFlowTransactionStatus() == 30) {
                                holder.ownerText.setText(context.getString(R.string.sign_completed));
                            } else if (feed.getFlowTransactionStatus() == 40) {
                                holder.ownerText.setText(context.getString(R.string.sign_cancelled));
                            }
                        } else if (stepType == 20) {
                            if (isDraft) {
                                holder.ownerText.setText(context.getString(R.string.payment_draft_by_actor, actorName));
                            } else if (feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty()) {
                                User assignee = ((Transaction.TransactionStep) feed.getTransactionSteps().get(0)).getActor();
                                String assigneeName = assignee.isMyself2() ? AppContext.getResourceString(R.string.myself) : DisplayNames.userDisplayName(assignee);
                                holder.ownerText.setText(context.getString(R.string.payment_waiting_for_user, assigneeName));
                            } else {
                                holder.ownerText.setText(context.getString(R.string.payment_requested));
                            }
                        } else if (stepType == 50) {
                            if (isDraft) {
                                holder.ownerText.setText(context.getString(R.string.approval_draft_by_actor, actorName));
                            } else {
                                holder.ownerText.setText(context.getString(R.string.approval_requested));
                            }
                        } else if (stepType == 75) {
                            if (isDraft) {
                                holder.ownerText.setText(context.getString(R.string.cosign_draft_by_actor, actorName));
                            } else if (feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty()) {
                                User assignee = ((Transaction.TransactionStep) feed.getTransactionSteps().get(0)).getActor();
                                String assigneeName = assignee.isMyself2() ? AppContext.getResourceString(R.string.myself) : DisplayNames.userDisplayName(assignee);
                                holder.ownerText.setText(context.getString(R.string.cosign_waiting_for_user, assigneeName));
                            } else if (feed.getFlowTransactionStatus() == 30) {
                                holder.ownerText.setText(context.getString(R.string.cosign_completed));
                            } else if (feed.getFlowTransactionStatus() == 40) {
                                holder.ownerText.setText(context.getString(R.string.cosign_cancelled));
                            }
                        } else if (stepType == 77) {
                            if (isDraft) {
                                holder.ownerText.setText(context.getString(R.string.proposal_draft_by_actor, actorName));
                            } else if (feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty()) {
                                holder.ownerText.setText(context.getString(R.string.proposal_has_steps));
                            } else {
                                holder.ownerText.setText(context.getString(R.string.proposal_requested));
                            }
                        } else {
                            holder.ownerText.setText(HandlerProvider.INSTANCE.forType(stepType).buildTitle(context, feed).getText());
                        }
                    }
                }
                break;
            case 1223: {
                String subtitle = StatusMessages.getSubtitle(feed);
                String status = feed.isActorAvailable() ? AppContext.getResourceString(R.string.you) : subtitle;

                String content = AppContext.getFormattedString(R.string.actor_and_title_format, status, StatusMessages.getTitle(feed));
                TextView tView = holder.ownerText;
                if (tView != null) {
                    tView.setText(content);
                }
                break;
            }
            case 1227:
                if (transaction != null) {
                    int stepType = transaction.getStepType();
                    // The date text is formatted only when the expiration is not today. Only the
                    // "due on date" strings use it, so the empty default is never shown.
                    long expirationTime = feed.getTransactionExpirationDate();
                    boolean isToday = DateTimeUtils.isToday(expirationTime);
                    String time = "";
                    if (!isToday) {
                        time = RelativeDateFormatter.formatDateOrTime(expirationTime, false);
                    }

                    String status;
                    switch (stepType) {
                        case 10:
                            status = isToday ? AppContext.getResourceString(R.string.sign_due_today) :
                                    AppContext.getFormattedString(R.string.sign_due_on_date, time);
                            break;
                        case 20:
                            status = isToday ? AppContext.getResourceString(R.string.payment_due_today) :
                                    AppContext.getFormattedString(R.string.payment_due_on_date, time);
                            break;
                        case 50:
                            status = isToday ? AppContext.getResourceString(R.string.approval_due_today) :
                                    AppContext.getFormattedString(R.string.approval_due_on_date, time);
                            break;
                        case 75:
                            status = isToday ? AppContext.getResourceString(R.string.cosign_due_today) :
                                    AppContext.getFormattedString(R.string.cosign_due_on_date, time);
                            break;
                        case 77:
                            status = isToday ? AppContext.getResourceString(R.string.proposal_due_today) :
                                    AppContext.getFormattedString(R.string.proposal_due_on_date, time);
                            break;
                        default:
                            status = HandlerProvider.INSTANCE.forType(stepType).buildTitle(context, feed).getText();
                            break;
                    }

                    TextView tView = holder.ownerText;
                    if (tView != null) {
                        tView.setText(status);
                    }
                }
                break;
            case 1229:
                if (transaction != null) {
                    if (holder.ownerText != null) {
                        holder.ownerText.setText(context.getString(R.string.item_updated_by_actor, item.getFeed().isActorAvailable() ? context.getString(R.string.you) : StatusMessages.getSubtitle(feed)));
                    }
                }
                break;
            case 1232:
                if (transaction != null) {
                    List<Transaction.TransactionStep> transactionSteps = feed.getActivityTransaction().getSteps();
                    // With no steps, the name stays empty and isMyself stays false. Step type 77
                    // then formats the "for user" string with an empty name.
                    BoardCollaborator actor = null;
                    if (transactionSteps != null && !transactionSteps.isEmpty()) {
                        actor = transactionSteps.get(0).getActor();
                    }

                    String name = "";
                    boolean isMyself = false;
                    if (actor != null) {
                        name = DisplayNames.preferredName(actor);
                        isMyself = actor.isMyself2();
                    }

                    int stepType = transaction.getStepType();
                    String status;
                    switch (stepType) {
                        case 10:
                        case 20:
                        case 75:
                        case 50:
                            status = StatusMessages.getDetailText(feed, StatusMessages.VARIANT_BRIEF);
                            break;
                        case 77:
                            if (isMyself) {
                                status = AppContext.getResourceString(R.string.proposal_for_you);
                            } else {
                                status = AppContext.getFormattedString(R.string.proposal_for_user, name);
                            }
                            break;
                        default:
                            status = HandlerProvider.INSTANCE.forType(stepType).buildTitle(context, feed).getText();
                            break;
                    }
                    if (holder.ownerText != null) {
                        holder.ownerText.setText(status);
                    }
                }
                break;
            case 1225:
                if (transaction != null) {
                    // Step type 0 shows the actor, then the summary line. The two are joined by
                    // one space through positional format arguments. Other step types use the
                    // brief multi-message text alone.
                    if (transaction.getStepType() == 0) {
                        String desc = StatusMessages.getSummaryLine(feed);
                        if (holder.ownerText != null) {
                            holder.ownerText.setText(String.format("%1$s %2$s", item.getFeed().isActorAvailable() ? context.getString(R.string.you) : StatusMessages.getSubtitle(feed), desc));
                        }
                    } else {
                        final String msg = StatusMessages.getMultiMessage(feed, StatusMessages.VARIANT_BRIEF);
                        if (holder.ownerText != null) {
                            holder.ownerText.setText(msg);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void bindNoteItem(MessageViewHolder holder, ChatItem item) {
        if (item == null) {
            return;
        }
        FeedEntry flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        Entity baseObject = flow.getBaseObject();
        SignDocument note = null;
        if (baseObject instanceof SignDocument) {
            note = (SignDocument) baseObject;
        }
        if (note == null) {
            return;
        }

        String title = note.getName();
        if (!TextUtils.isEmpty(title)) {
            setPreviewText(holder, title);
        }
        FileItem fileItem = (FileItem) baseObject;
        BoardCollaborator user = note.getCreator();

        // Unlike the file flow, the owner line is always made visible here, even when the resolved
        // name is empty.
        if (holder.timestampText != null) {
            holder.timestampText.setVisibility(View.VISIBLE);
            String name = DisplayNames.userDisplayName(user);
            holder.timestampText.setText(AppContext.getFormattedString(R.string.owner_name_format, name));
        }

        // The background is cleared so the default container background set in bindItemView2 does
        // not show behind the icon.
        if (holder.actionContainer != null) {
            holder.actionContainer.setVisibility(View.VISIBLE);
            holder.actionContainer.setBackground(null);
        }
        if (holder.avatarImage != null) {
            holder.avatarImage.setImageResource(R.drawable.sign_document_icon);
            holder.avatarImage.setVisibility(View.VISIBLE);
        }
    }

    private void bindFileItem(MessageViewHolder holder, ChatItem item) {
        if (item == null) {
            return;
        }
        FeedEntry flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }
        Entity baseObject = flow.getBaseObject();

        Transaction transaction = null;
        if (baseObject instanceof Transaction) {
            transaction = (Transaction) baseObject;
        }
        if (transaction == null) {
            return;
        }

        String title = transaction.getName();

        // An empty title clears the subtitle, so a recycled row never shows the previous item's
        // title.
        if (holder.subtitleText != null) {
            if (!TextUtils.isEmpty(title)) {
                holder.subtitleText.setText(title);
            } else {
                holder.subtitleText.setText("");
            }
        }

        final Transaction trx = transaction;
        if (holder.actionContainer != null) {
            holder.actionContainer.setVisibility(View.VISIBLE);
            holder.actionContainer.setBackground(null);
        }

        if (holder.avatarImage != null) {
            // A custom entity icon takes precedence. The fallback is a fixed drawable chosen by
            // transaction type.
            if (EntityIcons.hasIcon(trx)) {
                EntityIcons.loadIcon(context, trx, holder.avatarImage, IconStyle.ACTION_ICON);
            } else {
                holder.avatarImage.setImageResource(BinderActionUtil.getTransactionIconRes(trx));
            }
            holder.avatarImage.setVisibility(View.VISIBLE);
        }

        if (holder.timestampText != null) {
            holder.timestampText.setVisibility(View.VISIBLE);
            String name = DisplayNames.preferredName(trx.getOwner());
            holder.timestampText.setText(AppContext.getFormattedString(R.string.owner_name_format, name));
        }
    }

    private void bindLinkItem(MessageViewHolder holder, ChatItem item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeed();
        Note quote = feed.getFlowComment();

        // The flow comment is quoted when present. Only when it is null does the board comment get
        // used.
        bindQuote(holder, item, quote == null ? feed.getBoardComment() : quote);
    }

    private void onPrimaryAction(ChatItem item, int pos, View v) {
        onEmailResourceClick(item, pos);
    }

    private void onShareAction(ChatItem item, int pos, View v) {
        onEmailResourceShareClick(item, pos);
    }

    /**
     * Every optional view is hidden or reset before the type switch, so each type binder only has
     * to turn on what it uses. Without this, a recycled row would keep views from the item it
     * showed before.
     */
    private void bindItemView2(MessageViewHolder holder, ChatItem item, Context context) {
        holder.buttonRow.setVisibility(View.GONE);
        holder.pollContainer.setVisibility(View.GONE);
        holder.bodyText.setVisibility(View.GONE);
        holder.bodyText.setTag(item);
        // Feeds not yet confirmed by the server show the progress indicator. Server feeds hide it.
        if (holder.uploadProgress != null) {
            if (item.getFeed().isServerFeed()) {
                holder.uploadProgress.setVisibility(View.GONE);
            } else {
                holder.uploadProgress.setVisibility(View.VISIBLE);
            }
        }
        if (holder.avatarImage != null) {
            holder.avatarImage.setVisibility(View.GONE);
        }
        if (holder.timestampText != null) {
            holder.timestampText.setVisibility(View.GONE);
        }
        if (holder.actionContainer != null) {
            holder.actionContainer.setVisibility(View.GONE);
            // The default background is restored here because several binders clear it with
            // setBackground(null). A recycled row would otherwise keep the cleared background.
            holder.actionContainer.setBackground(AppContext.getDrawable(R.drawable.action_container_background));
        }
        if (holder.subtitleText != null) {
            holder.subtitleText.setEllipsize(TextUtils.TruncateAt.END);

        }
        if (holder.hintText != null) {
            holder.hintText.setVisibility(View.GONE);
        }
        if (holder.commentPreview != null) {
            holder.commentPreview.setVisibility(View.GONE);
        }
        Feed feed = item.getFeed();
        switch (feed.getType()) {
            case 1206:
                bindCommon(holder, item);
                break;
            case 260:
                // Type 260 is bound only for position-comment replies. Other 260 feeds keep the
                // all-hidden state set above.
                if (feed.isPositionCommentReply()) {
                    bindAudioContent(holder, item, context);
                }
                break;
            case 1231:
                bindLayout(holder, item);
                break;
            case 102:
                // A missing flow ends binding early. A flow base type not listed below binds
                // nothing either. In both cases the row keeps only the reset state.
                FeedEntry flow = feed.getFlow();
                if (flow == null) {
                    return;
                }
                int flowType = flow.getBaseObjectType();
                switch (flowType) {
                    case 10:
                        bindContent(holder, item, context);
                        break;
                    case 70:
                        bindSecondaryInfo(holder, item, context);
                        break;
                    case 20:
                        bindFileEntry(holder, item, context);
                        break;
                    case 60:
                        bindNameAndTime(holder, item, context);
                        break;
                    case 50:
                        bindTimeAndBadge(holder, item, context);
                        break;
                    case 80:
                        bindExtras(holder, item, context);
                        break;
                }
                break;
            case 605:
            case 606:
                bindByType(holder, item);
                break;
            default:
                break;
        }
    }

    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }
}
