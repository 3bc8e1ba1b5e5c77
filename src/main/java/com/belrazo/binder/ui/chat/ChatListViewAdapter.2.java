package com.belrazo.binder.ui.chat;

import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.CommentPositionBinder;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FileResource;
import app.model2.Note;
import app.model2.Transaction;

import app.page.FeedAdapter;

import branding.OrgBranding;

import app.res.R;

import app.interactor.AppContext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.action.ActionStepsKt;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.util.Log;

import app.contact.ChatItem;

import app.media2.CommentUtil;
import app.media2.ImageLoader;
import app.media2.StatusMessages;
import app.media2.TagHelper;

import ezvcard.VCard;

import app.chat.ChatHelper;

import app.theme.ColorUtils;

import app.vcard.VCardParseTask;

import java.util.HashMap;
import java.util.List;

import steps.ui.TransactionSteps;

/**
 * The adapter serves as the long-click listener for the views it binds, such as the tag preview
 * footer.
 */
public class ChatListViewAdapter extends FeedAdapter<ChatItem> implements View.OnClickListener, View.OnLongClickListener {
    private ChatHelper actionHelper;
    private Context context = null;
    private Bitmap defaultBitmap = null;
    private BitmapDrawable meetIcon = null;
    private Bitmap groupBitmap = null;
    private Bitmap avatarBitmap2 = null;
    private int outgoingBubbleColor = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    private int incomingBubbleColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    protected ChatItemRenderer activeHolder;
    /**
     * A color of 0 means unset, and binding then falls back to a theme attribute.
     */
    private int selfTextColor = 0;
    private int myTextColor = 0;
    private int myAccentColor = 0;
    private int peerTextColor = 0;
    private int peerAccentColor = 0;
    private int minCount = 0;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable fileIconDrawable;
    private BitmapDrawable meetIconDrawable;
    /**
     * Running vCard parse tasks, keyed by downloaded content path.
     */
    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();
    private boolean allowActions = false;
    private Handler handler = new Handler();

    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION;
    }

    private void bindTransactionStatus(final MessageViewHolder holder, final ChatItem chatItem) {
        String str;
        String str2;
        int i;
        Feed feed = chatItem.getFeed();
        Transaction transaction = feed.getTransaction();
        int stage = transaction.getStage();
        Transaction.TransactionStatus statusInfo = transaction.getStatusInfo();
        // Precedence: explicit status info first, then stage 50, then stages 30 and 40, otherwise
        // the in-progress ring. The visibility values 0 and 8 are View.VISIBLE and View.GONE.
        if (statusInfo != null) {
            View view = holder.statusView;
            if (view != null) {
                view.setVisibility(0);
                holder.statusView.setStatus(statusInfo);
            }
            str = null;
            str2 = null;
        } else if (stage == 50) {
            View view2 = holder.statusView;
            if (view2 != null) {
                view2.setVisibility(0);
                holder.statusView.showCompleted();
            }
            str = null;
            str2 = null;
        } else if (stage == 30 || stage == 40) {
            View view3 = holder.progressLayout;
            if (view3 != null) {
                view3.setVisibility(0);
            }
            holder.progressView.setVisibility(8);
            holder.stageIcon.setVisibility(0);
            if (stage == 30) {
                str = AppContext.getResourceString(R.string.transaction_stage30_label);
                str2 = "";
                i = R.drawable.ic_transaction_done;
            } else if (stage == 40) {
                str = AppContext.getResourceString(R.string.transaction_stage40_label);
                str2 = "";
                i = R.drawable.ic_transaction_closed;
            } else {
                i = R.drawable.ic_transaction_closed;
                str = null;
                str2 = null;
            }
            holder.stageIcon.setImageResource(i);
            View view5 = holder.selectionView;
            if (view5 != null) {
                view5.setVisibility(0);
            }
        } else {
            View view6 = holder.progressLayout;
            if (view6 != null) {
                view6.setVisibility(0);
            }
            View view4 = holder.statusView;
            if (view4 != null) {
                view4.setVisibility(8);
            }
            holder.progressView.setVisibility(0);
            holder.stageIcon.setVisibility(8);
            List<Transaction.TransactionStep> steps = transaction.getSteps();
            holder.selectionView.setVisibility(0);
            String string = AppContext.getResourceString(R.string.transaction_title_in_progress);
            Transaction.TransactionStep findMyStep = TransactionSteps.findMyStep(transaction);
            int firstPendingOrderNum = TransactionSteps.getFirstPendingOrderNum(transaction);
            int countDoneSteps = TransactionSteps.countDoneSteps(transaction);
            int countStepsBefore = TransactionSteps.countStepsBefore(transaction);
            TransactionProgressView.ProgressState progressState = TransactionProgressView.ProgressState.PROGRESS;
            if (findMyStep == null) {
                // With no step of mine, show done over total, or total over total when nothing is
                // pending, e.g. "1/3" or "3/3", and draw the ring disabled.
                str2 = (firstPendingOrderNum == Integer.MIN_VALUE ? steps.size() : countDoneSteps) + "/" + steps.size();
                progressState = TransactionProgressView.ProgressState.DISABLE;
                str = string;
            } else if (findMyStep.getOrder() > firstPendingOrderNum) {
                str2 = AppContext.getFormattedString(R.string.transaction_steps_ahead, countStepsBefore);
                str = string;
            } else if (findMyStep.getOrder() != firstPendingOrderNum || findMyStep.isPending()) {
                str2 = AppContext.getResourceString(R.string.transaction_subtitle_other);
                str = string;
            } else {
                str = string;
                str2 = null;
            }
            holder.progressView.setMaxNum(steps.size());
            // Integer.MIN_VALUE from getFirstPendingOrderNum means no step is pending, and the
            // ring is then drawn full.
            holder.progressView.setProgressNum(firstPendingOrderNum == Integer.MIN_VALUE ? (float) steps.size() : countDoneSteps);
            holder.progressView.setStartAngle(-90.0f);
            holder.progressView.setStatus(progressState);
            // This is the same condition as the final else above: my step is at the first pending
            // order and not marked pending, so it is my turn. The selection view gives way to the
            // reminder, which is visible only at stage 10.
            if (findMyStep != null && findMyStep.getOrder() == firstPendingOrderNum && !findMyStep.isPending()) {
                View view7 = holder.selectionView;
                if (view7 != null) {
                    view7.setVisibility(8);
                }
                View view8 = holder.reminderText;
                if (view8 != null) {
                    view8.setVisibility(stage == 10 ? 0 : 8);
                    holder.reminderText.setTag(chatItem);
                    // Flow type 30 uses the alternate action label unless my step is an uploader
                    // step.
                    if (transaction.getFlowType() == 30 && !ActionStepsKt.isUploaderStep(findMyStep)) {
                        holder.reminderText.setText(this.context.getString(R.string.transaction_action_alternate));
                    } else {
                        holder.reminderText.setText(this.context.getString(R.string.transaction_action));
                    }
                }
                // Cleared so the count text is left alone on my own turn.
                str2 = null;
            }
        }
        // A null text leaves the view's current text and visibility as they were.
        if (str != null) {
            TextView view9 = holder.stateText;
            if (view9 != null) {
                view9.setText(str);
            }
        }
        if (str2 != null) {
            View view10 = holder.countText;
            if (view10 != null) {
                view10.setVisibility(0);
                holder.countText.setText(str2);
            }
        }
    }

    /**
     * The bounds are 3 dp wider than the bitmap and gravity 5 (Gravity.RIGHT) pins the image to
     * the right edge, leaving the gap on the left. For example, a 48 px icon at density 2 gets 54
     * px bounds. A bitmap with no size gets zero bounds.
     */
    private BitmapDrawable createIconDrawable(int i) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.context.getResources(), BitmapFactory.decodeResource(this.context.getResources(), i));
        int intrinsicWidth = bitmapDrawable.getIntrinsicWidth();
        int intrinsicHeight = bitmapDrawable.getIntrinsicHeight();
        int dpToPx = UiUtils.dpToPx(this.context, 3.0f);
        bitmapDrawable.setBounds(0, 0, intrinsicWidth > 0 ? intrinsicWidth + dpToPx : 0, intrinsicHeight <= 0 ? 0 : intrinsicHeight);
        bitmapDrawable.setGravity(5);
        return bitmapDrawable;
    }

    private void bindComment(MessageViewHolder holder, ChatItem item, Context context) {
        // Feed type 610 is drawn through the to-do path instead of the comment text.
        if (item.getFeed().getType() == 610) {
            bindTodoText(holder, item);
            return;
        }

        SpannableStringBuilder textString = activeHolder.buildItemText(context, item);
        if (holder.contentText != null) {
            // Lifts any line limit left from a reused view. The movement method makes the link
            // spans clickable.
            holder.contentText.setMaxLines(Integer.MAX_VALUE);
            holder.contentText.setText(textString);
            holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void bindTransactionSummary(MessageViewHolder holder, ChatItem chatItem) {
        String str;
        String str2;
        Transaction transaction = chatItem.getFeed().getTransaction();
        int stage = transaction.getStage();

        // Stages 30 and above are final, so an icon replaces the ring. Stage 40 marks the status
        // failed and stage 50 completed, both with the closed icon. Any other final stage leaves
        // both texts null. The status view is made visible only when status info exists, but its
        // mark is set either way.
        if (stage >= 30) {
            Transaction.TransactionStatus statusInfo = transaction.getStatusInfo();
            if (statusInfo != null) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setStatus(statusInfo);
            }

            holder.progressView.setVisibility(View.GONE);
            holder.stageIcon.setVisibility(View.VISIBLE);

            int i = R.drawable.ic_transaction_closed;
            if (stage == 30) {
                str = AppContext.getResourceString(R.string.transaction_done_title);
                str2 = AppContext.getResourceString(R.string.transaction_done_subtitle);
                i = R.drawable.ic_transaction_done;
            } else if (stage == 40) {
                str = AppContext.getResourceString(R.string.transaction_closed_title);
                str2 = AppContext.getResourceString(R.string.transaction_closed_subtitle);
                holder.statusView.showFailed();
            } else if (stage == 50) {
                str = AppContext.getResourceString(R.string.transaction_closed_title);
                str2 = AppContext.getResourceString(R.string.transaction_closed_subtitle);
                holder.statusView.showCompleted();
            } else {
                str = null;
                str2 = null;
            }

            holder.stageIcon.setImageResource(i);
        } else {
            holder.statusView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.stageIcon.setVisibility(View.GONE);

            List<Transaction.TransactionStep> steps = transaction.getSteps();

            int size = steps.size(); // step total count
            int firstPendingOrderNum = Integer.MIN_VALUE;
            int run = 0;
            int myStepOrderNum = Integer.MIN_VALUE;
            int doneCount = 0;
            int myIdx = 0;

            // A step counts as done when it has at least one action log. firstPendingOrderNum ends
            // as the order of the first step without a log, and myStepOrderNum as the order of the
            // first step assigned to me, done or not. Example: orders 1, 2, 3 with only step 1
            // logged and step 3 mine give doneCount 1, firstPendingOrderNum 2 and myStepOrderNum
            // 3.
            for (Transaction.TransactionStep step : steps) {
                run++;

                List<Transaction.FeedActionLog> actionLogs = step.getActionLogs();
                Transaction.FeedActionLog lastActionLog = null;
                if (actionLogs != null && !actionLogs.isEmpty()) {
                    lastActionLog = actionLogs.get(actionLogs.size() - 1);
                }

                if (lastActionLog != null) {
                    doneCount++;
                } else if (firstPendingOrderNum == Integer.MIN_VALUE || firstPendingOrderNum == step.getOrder()) {
                    // find first pending step order number
                    firstPendingOrderNum = step.getOrder();
                }

                // is my step
                BoardCollaborator assignee = step.getAssignee();
                if (assignee != null && assignee.isMyself2() && myStepOrderNum == Integer.MIN_VALUE) {
                    myStepOrderNum = step.getOrder();
                    myIdx = run;
                }
            }

            // DONE when nothing is pending, DISABLE when none of the steps is mine, PROGRESS
            // otherwise. An empty step list counts as all done, with a total of 0.
            TransactionProgressView.ProgressState progressState;

            // set progress
            if (firstPendingOrderNum == Integer.MIN_VALUE) {
                // all steps complete
                progressState = TransactionProgressView.ProgressState.DONE;
            } else {
                if (myStepOrderNum == Integer.MIN_VALUE) {
                    // if I don't have steps to complete
                    progressState = TransactionProgressView.ProgressState.DISABLE;
                } else {
                    progressState = TransactionProgressView.ProgressState.PROGRESS;
                }
            }

            // pending steps ordered before my step
            int waitingCount = 0;
            for (Transaction.TransactionStep step : steps) {
                List<Transaction.FeedActionLog> actionLogs = step.getActionLogs();
                Transaction.FeedActionLog lastActionLog = null;
                if (actionLogs != null && !actionLogs.isEmpty()) {
                    lastActionLog = actionLogs.get(actionLogs.size() - 1);
                }

                if (lastActionLog != null || myStepOrderNum == Integer.MIN_VALUE || myStepOrderNum <= step.getOrder()) {
                    continue;
                }
                waitingCount++;
            }

            if (firstPendingOrderNum == Integer.MIN_VALUE) {
                // all steps completed
                str = AppContext.getResourceString(R.string.transaction_done_title);
                str2 = AppContext.getResourceString(R.string.transaction_done_subtitle);
            } else {
                if (myStepOrderNum == Integer.MIN_VALUE) {
                    // I don't have any steps
                    str = AppContext.getResourceString(R.string.transaction_no_steps_title);
                    // Remaining is the total minus the done steps; with 3 steps and 1 logged this
                    // reads 2.
                    str2 = AppContext.getFormattedString(R.string.transaction_steps_remaining, size - doneCount);
                } else if (myStepOrderNum == firstPendingOrderNum) {
                    // myIdx is the 1-based position of my step in the list because run is
                    // incremented before the check, hence the minus one; it is only read when
                    // myStepOrderNum was set, so it is at least 1 here. On my turn the label
                    // depends on my step's type: 20 reads as active, 30 as closed, and any other
                    // type asks for my action and shows the reminder only at stage 10.
                    if (steps.get(myIdx - 1).getStepType() == 20) {
                        str = AppContext.getResourceString(R.string.transaction_active_title);
                        str2 = AppContext.getFormattedString(R.string.transaction_steps_remaining, size - doneCount);
                    } else if (steps.get(myIdx - 1).getStepType() == 30) {
                        str = AppContext.getResourceString(R.string.transaction_stage40_label);
                        str2 = AppContext.getResourceString(R.string.transaction_closed_title);
                    } else {
                        str = AppContext.getResourceString(R.string.transaction_action_title);
                        str2 = AppContext.getResourceString(R.string.transaction_action);
                        if (holder.reminderText != null) {
                            holder.reminderText.setVisibility(stage == 10 ? View.VISIBLE : View.GONE);
                            holder.reminderText.setTag(chatItem);
                        }
                    }
                } else if (myStepOrderNum > firstPendingOrderNum) {
                    // waiting for previous ones to complete
                    str = AppContext.getResourceString(R.string.transaction_waiting_title);
                    str2 = AppContext.getFormattedString(R.string.transaction_steps_ahead, waitingCount);
                } else if (myStepOrderNum < firstPendingOrderNum) {
                    str = AppContext.getResourceString(R.string.transaction_active_title);
                    str2 = AppContext.getFormattedString(R.string.transaction_steps_remaining, size - doneCount);
                } else {
                    str = null;
                    str2 = null;
                }
            }

            holder.progressView.setMaxNum(size);
            holder.progressView.setProgressNum(firstPendingOrderNum == Integer.MIN_VALUE ? (float) size : doneCount);
            holder.progressView.setStartAngle(-90.0f);
            holder.progressView.setStatus(progressState);
        }

        // Empty or null texts leave the labels untouched.
        if (!TextUtils.isEmpty(str)) {
            if (holder.stateText != null) {
                holder.stateText.setText(str);
            }
        }

        if (!TextUtils.isEmpty(str2)) {
            if (holder.countText != null) {
                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText(str2);
            }
        }
    }

    private void bindFeedItem(MessageViewHolder holder, ChatItem item, Context context) {
        Feed feed = item.getFeed();
        // For a flagged feed without a sign type, setTypeToSign is posted to run after the current
        // message and binding stops here. Without a download bar, binding carries on.
        if (StatusMessages.isFlagged(feed) && !item.hasSignType()) {
            if (holder.downloadProgress != null) {
                holder.downloadProgress.post(() -> setTypeToSign(item));
                return;
            }
        }
        boolean isCollapsed = item.isCollapsed();
        if (holder.uploadProgress != null) {
            // The upload bar is hidden for collapsed items, while the edit icon and download bar
            // follow the editing flag.
            holder.uploadProgress.setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
        }
        if (holder.editIcon != null) {
            holder.editIcon.setVisibility(item.isEditing() ? View.VISIBLE : View.GONE);
        }
        if (holder.downloadProgress != null) {
            holder.downloadProgress.setVisibility(item.isEditing() ? View.VISIBLE : View.GONE);
            holder.downloadProgress.setProgress((int) feed.getPercentProgress());
        }
        bindImage(holder, item, true);
        bindDescription(holder, item, context);
        bindAttachmentVisibility(holder, feed);
    }

    private void bindTagView(MessageViewHolder messageViewHolder, Note note, ChatItem chatItem) {
        int tagType = TagHelper.getTagType(note);
        if (tagType == 4) {
            messageViewHolder.footerLayout.setVisibility(View.GONE);
            if (note.getActor().isMyself2() && messageViewHolder.messageText != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageViewHolder.messageText.getLayoutParams();
                // -2 is LayoutParams.WRAP_CONTENT. Only my own messages are resized.
                layoutParams.width = -2;
                layoutParams.height = -2;
                messageViewHolder.messageText.setLayoutParams(layoutParams);
            }
        } else {
            TagHelper.TagInfo tagInfo = TagHelper.getTagInfo(note);
            if (tagInfo != null) {
                if (note.getActor().isMyself2() && messageViewHolder.messageText != null) {
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) messageViewHolder.messageText.getLayoutParams();
                    // My own messages with a preview get a fixed width taken from the tag preview
                    // dimension.
                    layoutParams2.width = AppContext.getDimensionPixelSize(R.dimen.tag_preview_width);
                    layoutParams2.height = -2;
                    messageViewHolder.messageText.setLayoutParams(layoutParams2);
                }
                messageViewHolder.footerLayout.setVisibility(View.VISIBLE);
                messageViewHolder.footerLayout.setOnClickListener(view -> openUrl(tagInfo, view));
                messageViewHolder.footerLayout.setTag(chatItem);
                messageViewHolder.footerLayout.setOnLongClickListener(this);
                if (tagType == 1) {
                    messageViewHolder.headerLayout.setVisibility(View.VISIBLE);
                    messageViewHolder.contentLayout.setVisibility(View.GONE);
                    messageViewHolder.loadingBar.setVisibility(View.VISIBLE);
                    messageViewHolder.playIcon.setVisibility(View.GONE);
                    messageViewHolder.sizeText.setTextColor(ColorUtils.resolveColor(this.context, R.attr.labelTextColor, 0));
                    messageViewHolder.sizeText.setText(TagHelper.formatLabel(tagInfo.getLabel()));
                    // Type 1 is still loading, so the view is bound again 10 seconds later through
                    // the handler, using the holder captured now.
                    this.handler.postDelayed(() -> refreshTagView(messageViewHolder, note, chatItem), 10000L);
                } else if (tagType == 2) {
                    messageViewHolder.headerLayout.setVisibility(View.VISIBLE);
                    messageViewHolder.contentLayout.setVisibility(View.GONE);
                    messageViewHolder.loadingBar.setVisibility(View.GONE);
                    messageViewHolder.playIcon.setVisibility(View.VISIBLE);
                    messageViewHolder.sizeText.setText(TagHelper.formatLabel(tagInfo.getLabel()));
                    messageViewHolder.sizeText.setTextColor(ColorUtils.resolveColor(this.context, R.attr.primaryTextColor, 0));
                } else {
                    messageViewHolder.headerLayout.setVisibility(View.GONE);
                    messageViewHolder.contentLayout.setVisibility(View.VISIBLE);
                    if (messageViewHolder.expiryText != null) {
                        messageViewHolder.expiryText.setText(tagInfo.getExpiry());
                    }
                    if (messageViewHolder.durationText != null) {
                        messageViewHolder.durationText.setText(tagInfo.getDuration());
                    }
                    // Without an icon URL, a check mark takes the place of the pin icon.
                    if (TextUtils.isEmpty(tagInfo.getIconUrl())) {
                        messageViewHolder.pinIcon.setVisibility(View.GONE);
                        messageViewHolder.checkIcon.setVisibility(View.VISIBLE);
                    } else {
                        messageViewHolder.pinIcon.setVisibility(View.VISIBLE);
                        messageViewHolder.checkIcon.setVisibility(View.GONE);
                        if (messageViewHolder.pinIcon != null) {
                            ImageLoader.loadImageWithError(tagInfo.getIconUrl(), messageViewHolder.pinIcon, AppContext.getDimensionPixelSize(R.dimen.tag_preview_icon_size));
                        }
                    }
                }
                // Applies only in dark mode on API 29 and up. The cast expects the footer
                // background to be a GradientDrawable. The color -1 is opaque white.
                if (DialogUtils.isDarkMode(context) && Build.VERSION.SDK_INT >= 29) {
                    GradientDrawable gradientDrawable = (GradientDrawable) messageViewHolder.footerLayout.getBackground();
                    gradientDrawable.setColor(AppContext.getColor(R.color.tag_preview_background_dark));
                    messageViewHolder.footerLayout.setBackground(gradientDrawable);
                    messageViewHolder.footerLayout.setBackground(gradientDrawable);
                    messageViewHolder.expiryText.setTextColor(-1);
                    messageViewHolder.durationText.setTextColor(-1);
                    messageViewHolder.sizeText.setTextColor(-1);
                    messageViewHolder.checkIcon.setColorFilter(AppContext.getColor(R.color.tag_preview_icon_dark));
                    messageViewHolder.playIcon.setColorFilter(AppContext.getColor(R.color.tag_preview_icon_dark));
                }
            }
        }
    }

    private String getItemSummary(ChatItem chatItem) {
        // Returns null for a null item.
        if (chatItem == null) {
            return null;
        }
        return this.activeHolder.formatItemTitle(chatItem.getFeed());
    }

    private void bindFeedItemView(MessageViewHolder viewHolder, ChatItem chatItem) {
        if (viewHolder.uploadProgress != null) {
            // The upload bar stays visible until the feed is a server feed.
            if (chatItem.getFeed().isServerFeed()) {
                viewHolder.uploadProgress.setVisibility(View.GONE);
            } else {
                viewHolder.uploadProgress.setVisibility(View.VISIBLE);
            }
        }

        // Holders are reused, so these optional parts are hidden before the item is bound.
        if (viewHolder.buttonRow != null) {
            viewHolder.buttonRow.setVisibility(View.GONE);
        }

        if (viewHolder.pollContainer != null) {
            viewHolder.pollContainer.setVisibility(View.GONE);
        }
        if (viewHolder.bodyText != null) {
            viewHolder.bodyText.setVisibility(View.GONE);
            viewHolder.bodyText.setTag(chatItem);
        }

        if (viewHolder.actionContainer != null) {
            viewHolder.actionContainer.setVisibility(View.GONE);
        }

        if (viewHolder.timestampText != null) {
            viewHolder.timestampText.setVisibility(View.GONE);
        }

        if (viewHolder.subtitleText != null) {
            viewHolder.subtitleText.setEllipsize(TextUtils.TruncateAt.END);
        }

        Feed feed = chatItem.getFeed();
        Note comment = feed.getPageComment();
        BinderPage page = feed.getFirstPage();

        // The file name is bound when a first page exists, unless that page is type 60 without a
        // thumbnail.
        if ( (page != null) && ( (page.getPageType() != 60) || page.hasThumbnail())) {
            bindFileName(viewHolder, chatItem, true);
        }

        setPreviewText(viewHolder, StatusMessages.getHeaderText(chatItem.getFeed()));

        bindQuote(viewHolder, chatItem, comment);
    }

    private void bindTagLabel(MessageViewHolder messageViewHolder, ChatItem chatItem) {
        // The "[TAGICON]" placeholder is later covered by an icon span. Line breaks are removed so
        // the label stays on one line.
        String label = "[TAGICON] " + StatusMessages.getHeaderText(chatItem.getFeed()).replace("\n", "");
        String formattedString = AppContext.getFormattedString(R.string.tag_label_format, label);
        int i;
        int i2;
        if (chatItem.isMine()) {
            i = this.myAccentColor;
            i2 = this.myTextColor;
        } else {
            i = this.peerAccentColor;
            i2 = this.peerTextColor;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(formattedString);
        // 9 is the length of the "[TAGICON]" placeholder
        builder.setSpan(createIconSpan(chatItem, IconType.FILE), formattedString.indexOf("[TAGICON]"), formattedString.indexOf("[TAGICON]") + 9, 33);
        // A color of 0 means none was set, so the theme attribute is used instead.
        if (i == 0) {
            i = ColorUtils.resolveColor(this.context, R.attr.labelTextColor, 0);
        }
        // Colors everything before the label, which holds only if the format puts the label last.
        // For a result of "Tag: " followed by the label, the first 5 characters get the accent
        // color.
        builder.setSpan(new ForegroundColorSpan(i), 0, formattedString.length() - label.length(), 33);
        messageViewHolder.labelText.setText(builder);
        messageViewHolder.labelText.setTextColor(i2 == 0 ? ColorUtils.resolveColor(this.context, R.attr.primaryTextColor, 0) : i2);
    }

    private void bindPositionComment(MessageViewHolder holder, ChatItem chatItem) {
        CommentPositionBinder commentPositionBinder = chatItem.getFeed().getPagePositionComment();
        // Without a position comment, nothing is bound beyond this warning.
        if (commentPositionBinder == null) {
            Log.w("ChatListViewAdapter", "setFeedPositionComment: no position comment!");
            return;
        }
        BinderPage page = commentPositionBinder.getPage();
        if (holder.uploadProgress != null) {
            if (chatItem.getFeed().isServerFeed()) {
                holder.uploadProgress.setVisibility(View.GONE);
            } else {
                holder.uploadProgress.setVisibility(View.VISIBLE);
            }
        }
        holder.commentPreview.setVisibility(View.VISIBLE);
        holder.commentPreview.setTag(chatItem);
        showPositionPreview(holder, page, commentPositionBinder);
        String stringFromComment2 = CommentUtil.getTitle(commentPositionBinder);
        if (holder.bodyText != null) {
            holder.bodyText.setTag(chatItem);
            holder.bodyText.setVisibility(View.VISIBLE);
            // A modified comment gets the edit marker string appended to its title.
            if (commentPositionBinder.isModified()) {
                holder.bodyText.setText(stringFromComment2 + "~!@#_EDIT_TAG_~!@#");
            } else {
                holder.bodyText.setText(stringFromComment2);
            }
        }
    }

    /**
     * Clears the status text and avatar, then binds the item's vCard, downloading and parsing the
     * file first when no card is cached.
     */
    private void bindContactCard(MessageViewHolder holder, ChatItem chatItem, Context context) {
        if (holder.statusText != null) {
            holder.statusText.setText("");
            holder.statusText.setVisibility(View.GONE);
        }
        if (holder.avatarView != null) {
            holder.avatarView.setVisibility(View.GONE);
        }

        if (holder.footerText != null) {
            holder.footerText.setTag(chatItem);
        }

        // A card already parsed on the item is bound at once and kept on the footer under
        // tag_vcard.
        if (chatItem.getVCard() != null) {
            bindVCard(holder, chatItem, chatItem.getVCard());
            if (holder.footerText != null) {
                holder.footerText.setTag(R.id.tag_vcard, chatItem.getVCard());
            }
            return;
        }
        FileResource resource = chatItem.getFeed().getResource();
        resource.updateContentPath(new Entity.Callback() {
            @Override
            public void onDownloadProgress(String str, long j, long j2) {
            }

            @Override
            public void onDownloadError(String str, int i, String str2) {
                Log.e("ChatListViewAdapter", "download errorCode={},errorMessage={}", Integer.valueOf(i), str2);
            }

            private void bindLoadedVCard(ChatItem chatItem, MessageViewHolder holder, String key, VCard card) {
                chatItem.setLoaded(true);
                ChatListViewAdapter.this.bindVCard(holder, chatItem, card);
                if (ChatListViewAdapter.this.pendingTasks != null) {
                    ChatListViewAdapter.this.pendingTasks.remove(key);
                }
            }

            @Override
            public void onDownloadCompleted(String str, String str2) {
                // Content over 64000 bytes passes true as the task's first argument. Parsing runs
                // on the thread pool. The task is kept in pendingTasks under the content path and
                // removed by that key once the card is bound to the holder captured at bind time.
                VCardParseTask vCardParseTask = new VCardParseTask(resource.getContentLength() > 64000L, card -> bindLoadedVCard(chatItem, holder, str2, card));
                vCardParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, str2);
                ChatListViewAdapter.this.pendingTasks.put(str2, vCardParseTask);
            }
        });
    }
}
