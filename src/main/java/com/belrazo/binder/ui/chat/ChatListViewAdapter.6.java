package com.belrazo.binder.ui.chat;

import app.page.FeedAdapter;

import branding.OrgBranding;

import app.res.R;

import app.config.BooleanResourceCache;
import app.interactor.AppContext;
import app.meet.MeetRoleChecker;
import app.binder2.MepCoreManager;
import app.helper.ChatHelper;
import app.sign.SigneeUtils;
import app.theme.ColorUtils;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.util.Log;

import app.contact.ChatItem;
import app.media2.BinderUtil;
import app.media2.CommentUtil;
import app.media2.DateTimeUtils;
import app.media2.DisplayNames;
import app.media2.ImageLoader;
import app.media2.NameResolver;
import app.media2.RelativeDateFormatter;
import app.media2.StatusMessages;
import java.util.ArrayList;
import java.util.List;
import app.model2.BoardCollaborator;
import app.model2.Board;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.Note;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.User;

/**
 * Adapter for the chat feed list: binds avatars, note text, quotes, pinned binder info and
 * signature transaction rows onto recycled MessageViewHolder instances. Every bind path resets the
 * views it may have changed for a previous item, because holders are reused.
 */
public class ChatListViewAdapter extends FeedAdapter<ChatItem> implements View.OnClickListener, View.OnLongClickListener {
    private ChatHelper actionHelper;
    private List<Boolean> expandedFlags;
    private ColorFilter tintFilter;

    private int accentColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int textColor2 = 0;
    private int minCount = 0;
    private int expandedCount = 0;
    private int selfTextColor = 0;
    private int maxTextLength = 0;
    private int normalTextColor = 0;
    private BitmapDrawable fileIcon;
    private BitmapDrawable meetIcon;
    private BitmapDrawable fileIconOther;
    private BitmapDrawable meetIconOther;
    private BitmapDrawable fileIconDrawable;
    private BitmapDrawable meetIconDrawable;
    private BitmapDrawable defaultBackground;
    private BitmapDrawable avatarDrawable;
    private Context context;

    protected com.belrazo.binder.ui.chat.ChatItemRenderer activeHolder;

    /**
     * Selects which icon createIconSpan draws inline.
     */
    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Own messages never show an avatar. For other messages the avatar is tagged with the item so
     * click handlers can find it.
     */
    private void bindAvatar(MessageViewHolder holder, ChatItem feed) {
        if (holder.senderAvatar == null) {
            return;
        }
        if (feed.isOwn()) {
            holder.senderAvatar.setVisibility(View.GONE);
        } else {
            holder.senderAvatar.setTag(feed);
            // Feed type 10 always uses a fixed picture and skips collaborator lookup and the
            // verified badge.
            if (feed.getType() == 10) {
                holder.senderAvatar.setAvatarPictureResource(R.drawable.T);
            } else {
                Feed fi = feed.getFeed();
                final BoardCollaborator collaborator = fi.getActor2();

                if (collaborator != null) {
                    Board board = fi.getUserRef();
                    // Inbox binders with a manageable collaborator show a colored square logo. The
                    // session id tag is set before loading, so the loader writes into a view that
                    // carries the current session.
                    if (board != null && board.isInbox() && collaborator.isManageable()) {
                        holder.senderAvatar.setTag(R.id.Pc, MepCoreManager.getInstance().getSessionManager().getConnectionManager().getSessionId());
                        ImageLoader.loadColoredSquareLogo(feed, collaborator, holder.senderAvatar);
                    } else {
                        String userName = NameResolver.resolveName(collaborator);
                        holder.senderAvatar.setName(userName, DisplayNames.initialsOfUser(collaborator));
                        // Initials are set first. The picture is loaded only when no display name
                        // resolved, under a binderId/feedId/sequenceId tag (for example "b1/f7/3")
                        // unique to this sender in this feed.
                        if (TextUtils.isEmpty(userName)) {
                            String tag = String.format("%s/%s/%s", feed.getFeed().getBinderId(), feed.getFeed().getId(), collaborator.getSequenceId());
                            holder.senderAvatar.setTag(R.id.Pc, tag);
                            ImageLoader.loadAvatar2x(feed, collaborator, holder.senderAvatar);
                        }
                    }
                } else {
                    holder.senderAvatar.setName("", DisplayNames.initialsOfContact(null));
                }
                if (collaborator != null) {
                    // The badge needs both a verified collaborator and an allowed meet role. With
                    // no collaborator the badge is left as the recycled view had it.
                    if (!collaborator.isVerified() || !MeetRoleChecker.isRoleAllowed()) {
                        holder.senderAvatar.setVerified(false);
                    } else {
                        holder.senderAvatar.setVerified(true);
                    }
                }
            }
            // 0 and 8 are View.VISIBLE and View.GONE, so only the last message of a sender group
            // shows the avatar.
            int lastItem = isLastInGroup(getItemPosition(feed)) ? 0 : 8;
            holder.senderAvatar.setVisibility(lastItem);
        }
    }

    private void bindNameAndTime(MessageViewHolder holder, ChatItem item, Context context) {
        this.bindIconTag(holder, item);
        this.bindFileContent(holder, item);
    }

    /**
     * Fills the pinned binder block. A null holder or item is only logged. A feed with no binder
     * hides the attachment container and leaves the other views untouched.
     */
    private void setFeedPin2(MessageViewHolder holder, ChatItem item) {
        if (holder != null && item != null) {
            Board board = item.getFeed().getUserRef();
            if (board == null) {
                if (holder.attachmentContainer != null) {
                    holder.attachmentContainer.setVisibility(View.GONE);
                }
            } else {
                if (holder.attachmentContainer != null) {
                    holder.attachmentContainer.setVisibility(View.VISIBLE);
                }

                if (holder.dueText != null) {
                    holder.dueText.setText(BinderUtil.getConversationTitle(item.getFeed()));
                }

                // The cover path is shown as the description. An empty one falls back to the item
                // summary.
                String description = item.getFeed().getUserRef().getCoverPath();
                if (holder.typeLabelText != null) {
                    if (TextUtils.isEmpty(description)) {
                        description = this.getItemSummary(item);
                    }

                    holder.typeLabelText.setText(description);
                }

                if (holder.titleText != null) {
                    // The member count is passed twice: once to pick the plural form and once as
                    // the format argument, for example 3 gives the "3 members" form, then
                    // lowercased.
                    String numOfTxt = AppContext.getQuantityString(R.plurals.o, board.getMembersCount(), board.getMembersCount());
                    holder.titleText.setText(numOfTxt.toLowerCase());
                    // Both this view and noteText are hidden while the active holder is in
                    // selectable mode.
                    holder.titleText.setVisibility(this.activeHolder.isSelectable() ? View.GONE : View.VISIBLE);
                }

                if (holder.noteText != null) {
                    holder.noteText.setText(AppContext.getFormattedString(R.string.Dx, this.context.getString(R.string.Md).toUpperCase()));
                }

                if (holder.noteText != null) {
                    if (this.activeHolder.isSelectable()) {
                        holder.noteText.setVisibility(View.GONE);
                    } else if (BooleanResourceCache.getInstance().isEnabled(R.bool.H)) {
                        holder.noteText.setVisibility(BinderUtil.isChannelClosed(board) ? View.VISIBLE : View.GONE);
                    } else {
                        holder.noteText.setVisibility(board.isConversation() ? View.VISIBLE : View.GONE);
                    }
                }
            }
        } else {
            Log.e("ChatListViewAdapter", "setFeedPin(), holder = " + holder + ", feed = " + item);
        }

    }

    /**
     * Renders a signature request row. All optional status views are hidden first so a recycled
     * holder keeps nothing from its previous item. Only signInfoLayout is forced visible.
     */
    private void bindTransactionInfo(MessageViewHolder holder, ChatItem feed) {
        SignDocument signDocument = feed.getFeed().getFeedOriginalSignatureFile();

        if (holder.signButton != null) {
            holder.signButton.setVisibility(View.GONE);
        }

        if (holder.extraInfoView != null) {
            holder.extraInfoView.setVisibility(View.GONE);
        }

        if (holder.dueDateText != null) {
            holder.dueDateText.setVisibility(View.GONE);
        }

        if (holder.statusLayout != null) {
            holder.statusLayout.setVisibility(View.GONE);
        }

        if (holder.signInfoLayout != null) {
            holder.signInfoLayout.setVisibility(View.VISIBLE);
        }

        if (holder.pendingActionText != null) {
            holder.pendingActionText.setVisibility(View.GONE);
        }

        if (signDocument != null) {
            holder.iconImage.setImageResource(R.drawable.V0);
            holder.nameText.setText(context.getString(R.string.o8));

            if (holder.dateText != null) {
                holder.dateText.setText(signDocument.getName());
            }

            String fileName = signDocument.getOriginalFileName();
            if (TextUtils.isEmpty(fileName)) {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.GONE);
                }
            } else {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(fileName);
                }
            }

            holder.dividerView.setVisibility(View.VISIBLE);

            holder.fileIcon.setVisibility(View.VISIBLE);
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(signDocument.getDescription());

            holder.counterText.setVisibility(View.GONE);

            // Status 30 and status 40 each show a fixed icon and state text in place of the
            // progress ring.
            if (signDocument.getSignStatus() == 30) {
                holder.progressView.setVisibility(View.GONE);
                holder.muteIcon.setVisibility(View.VISIBLE);
                holder.muteIcon.setImageResource(R.drawable.S3);
                if (holder.statusLayout != null) {
                    holder.statusLayout.setVisibility(View.VISIBLE);
                }
                if (holder.stateText != null) {
                    holder.stateText.setText(AppContext.getResourceString(R.string.X4));
                }
            } else if (signDocument.getSignStatus() == 40) {
                holder.progressView.setVisibility(View.GONE);
                holder.muteIcon.setVisibility(View.VISIBLE);
                holder.muteIcon.setImageResource(R.drawable.R3);
                if (holder.statusLayout != null) {
                    holder.statusLayout.setVisibility(View.VISIBLE);
                }
                if (holder.stateText != null) {
                    holder.stateText.setText(AppContext.getResourceString(R.string.F3));
                }
            } else {
                // When the current user is a signee, only the sign button is offered, and no
                // progress or pending text is set on this path.
                if (SigneeUtils.isMyself(signDocument.getMySignee())) {
                    if (holder.signButton != null) {
                        holder.signButton.setVisibility(View.VISIBLE);
                        holder.signButton.setTag(feed);
                        holder.signButton.setText(context.getString(R.string.Iu));
                    }
                } else {
                    // One pass over the signees. signedCount counts submissions, mpsIndex is the
                    // first unsubmitted position, and mySigneeIndex is the current user's
                    // position. If the user appears more than once, a later entry replaces an
                    // earlier one only while the earlier one is submitted, so an unsubmitted slot
                    // wins.
                    final List<Submission> signees = signDocument.getSignees();
                    int signedCount = 0;
                    int mpsIndex = -1;
                    int mySigneeIndex = -1;
                    int position = 0;
                    if (signees != null && !signees.isEmpty()) {
                        for (Submission s : signees) {
                            if (s.isSubmitted()) {
                                signedCount++;
                            } else {
                                if (mpsIndex == -1) {
                                    mpsIndex = position;
                                }
                            }
                            if (SigneeUtils.isMyself(s)) {
                                if (mySigneeIndex == -1 || signees.get(mySigneeIndex).isSubmitted()) {
                                    mySigneeIndex = position;
                                }
                            }
                            position++;
                        }

                    }
                    if (holder.stateText != null) {
                        holder.stateText.setText(AppContext.getResourceString(R.string.pd));
                    }
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.muteIcon.setVisibility(View.GONE);

                    holder.statusLayout.setVisibility(View.VISIBLE);
                    // The ring shows signedCount out of the signee total, starting at 12 o'clock
                    // (-90 degrees).
                    holder.progressView.setMaxNum(signees.size());
                    holder.progressView.setProgressNum(signedCount);
                    holder.progressView.setStartAngle(-90.0F);
                    holder.progressView.setStatus(TransactionProgressView.Status.PROGRESS);
                    String pendingAction = null;

                    // Without sign order, a user who is not a signee sees a count such as "2/5",
                    // and a signee sees the dx text.
                    if (!signDocument.isSignByOrder()) {
                        if (mySigneeIndex == -1) {
                            pendingAction = signedCount + "/" + signees.size();
                        } else {
                            pendingAction = AppContext.getResourceString(R.string.dx);
                        }
                    } else {
                        if (mySigneeIndex == -1) {
                            pendingAction = signedCount + "/" + signees.size();
                        } else {
                            if (mpsIndex == -1) {
                                pendingAction = AppContext.getResourceString(R.string.dx);
                            } else {
                                // In sign order, a user behind the first pending signee sees how
                                // many are ahead. For example, mpsIndex 1 and mySigneeIndex 3
                                // gives 2. A user before the first pending slot, or with nobody
                                // pending, gets dx.
                                if (mySigneeIndex > mpsIndex) {
                                    pendingAction = AppContext.getFormattedString(R.string.hy, mySigneeIndex - mpsIndex);
                                } else if (mySigneeIndex < mpsIndex) {
                                    pendingAction = AppContext.getResourceString(R.string.dx);
                                } else if (mySigneeIndex == mpsIndex) {
                                    // When the user is the first pending signee, the pending text
                                    // is cleared to null.
                                    if (signees.get(mySigneeIndex).isSubmitted()) {
                                        pendingAction = AppContext.getResourceString(R.string.dx);
                                    } else {
                                        pendingAction = null;
                                    }
                                }
                            }
                        }
                    }
                    if (holder.pendingActionText != null) {
                        holder.pendingActionText.setVisibility(View.VISIBLE);
                        holder.pendingActionText.setText(pendingAction);
                    }
                }
            }

            // The due date shows only when one is set (above 0) and the status is below 30. The
            // formatter is still told whether the status has reached 30.
            long dueDateTime = signDocument.getDueDate();
            if (holder.dueDateText != null) {
                holder.dueDateText.setVisibility(dueDateTime > 0 && (signDocument.getSignStatus() < 30) ? View.VISIBLE : View.GONE);
            }
            if (dueDateTime > 0) {
                if (holder.dueDateText != null) {
                    holder.dueDateText.setTextColor(ColorUtils.resolveColor(context, R.attr.k, 0));
                    holder.dueDateText.setText(RelativeDateFormatter.formatRelativeLabel(
                            context,
                            dueDateTime,
                            signDocument.getSignStatus() >= 30 ? true : false));
                }
            }
        }
    }

    /**
     * Binds a chat note's text, sending indicator and tag view.
     */
    private void bindNameText(MessageViewHolder holder, ChatItem feed) {
        if (holder.messageText == null) {
            return;
        }

        Feed fi = feed.getFeed();
        FeedEntry flow = fi.getFlow();
        if (flow != null && flow.isTodo()) {
            if (holder.nameAndTime != null) {
                int textWidth = holder.nameAndTime.getRealWidth() + UiUtils.dpToPx(context, 20.0F);
                holder.messageText.setMinWidth(textWidth);
            }
        } else {
            holder.messageText.setMinWidth(0);
        }

        Note note = fi.getBoardComment();
        if (note != null) {
            String displayText;

            // Rich text is preferred. Plain text is used only when rich text is empty.
            if (!TextUtils.isEmpty(note.getRichText())) {
                displayText = note.getRichText();
            } else {
                displayText = note.getText();
            }
            if (note.isModified()) {
                // Edited notes get this literal marker appended. bindQuotedComment uses the same
                // marker for edited quotes, so the two must stay identical.
                displayText += "~!@#_EDIT_TAG_~!@#";
            }

            holder.messageText.setText(displayText);
        } else {
            holder.messageText.setText("");
        }

        holder.messageText.setTag(feed);
        if (holder.sendingIndicator != null) {
            // The indicator stays visible until the feed is a server feed, that is, while it is
            // still local.
            holder.sendingIndicator.setVisibility(fi.isServerFeed() ? View.GONE : View.VISIBLE);
        }

        if (note != null) {
            this.bindTagView(holder, note, feed);
        }

    }

    private void bindLayout(MessageViewHolder holder, ChatItem feed) {
        this.bindNoteItem(holder, feed);
        this.bindQuote(holder, feed);
    }

    /**
     * A color of 0 means none is configured. The view then keeps its current color rather than
     * being set to transparent.
     */
    private void applyTextColors(ChatItem item, MessageViewHolder holder) {
        if (item != null && holder != null) {
            int itemTextColor = 0;
            int dateTextColor = 0;
            if (item.isOwn()) {
                itemTextColor = this.selfTextColor;
                dateTextColor = this.expandedCount;
            } else {
                itemTextColor = this.normalTextColor;
                dateTextColor = this.maxTextLength;
            }

            if (holder.dateText != null && itemTextColor != 0) {
                holder.dateText.setTextColor(itemTextColor);
            }

            if (holder.headerText != null && itemTextColor != 0) {
                holder.headerText.setTextColor(itemTextColor);
            }

            if (holder.pageNumberText != null && dateTextColor != 0) {
                holder.pageNumberText.setTextColor(dateTextColor);
                holder.pageNumberText.setLinkTextColor(dateTextColor);
            }

        }
    }

    private void bindTimeAndBadge(MessageViewHolder holder, ChatItem feed, Context context) {
        this.bindNoteItem(holder, feed);
        this.bindFileContent(holder, feed);
    }

    private void setCallInfo(MessageViewHolder holder, ChatItem feed) {
        Log.d("ChatListViewAdapter", "setCallInfo holder={}, feed={}", holder, feed);
    }

    /**
     * Builds the status line for signature events, keyed by event type. An unhandled type or
     * status leaves message empty, which clears signMessageText.
     */
    private void setSignInfo(MessageViewHolder holder, ChatItem item) {
        Feed fi = item.getFeed();
        if (holder.replyCountText != null) {
            holder.replyCountText.setText(DateTimeUtils.formatTime(fi.getCreatedTime()));
        }
        SignDocument requestSign = fi.getOriginalSignatureFile();
        SignDocument signDocument = fi.getFeedOriginalSignatureFile();
        if (holder.signFileText != null) {
            if (requestSign != null) {
                holder.signFileText.setText(signDocument.getName());
                holder.signFileText.setEnabled(true);
            }
        }

        // Re-enabled up front because event 1201 disables it on a recycled holder.
        if (holder.signFileLayout != null) {
            holder.signFileLayout.setEnabled(true);
        }

        String actorName = "";

        // The current user as actor is shown with the Gv string instead of a name.
        if (fi.getActor2().isMyself2()) {
            actorName = context.getString(R.string.Gv);
        } else {
            actorName = StatusMessages.getSubtitle(fi);
        }

        String message = "";
        switch (item.getEventType()) {
            case 1200:
                if (requestSign != null) {
                    int signStatus = requestSign.getSignStatus();
                    switch (signStatus) {
                        case 0:
                            // Status 0 produces text only when the feed status is blocked.
                            if (fi.getStatus().isBlocked()) {
                                message = AppContext.getFormattedString(R.string.hG, actorName);
                            }
                            break;

                        case 30:
                            // Self-signed feeds share the hG text with the blocked status-0 case.
                            if (fi.isFeedSelfSign()) {
                                message = AppContext.getFormattedString(R.string.hG, actorName);
                            } else {
                                message = AppContext.getFormattedString(R.string.B8, actorName);
                            }
                            break;

                        case 40:
                            // Status 40 names the actor only when the document has signees. An
                            // empty or null list uses y8.
                            if (requestSign.getSignees() != null && !requestSign.getSignees().isEmpty()) {
                                message = AppContext.getFormattedString(R.string.oH, actorName);
                            } else {
                                message = AppContext.getResourceString(R.string.y8);
                            }
                            break;
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_STATUS_UPDATE. Invalid signature file!!");
                }
                break;

            case 1204:
                if (requestSign != null) {
                    long dueDate = requestSign.getDueDate();
                    String actor = fi.isActorAvailable() ? AppContext.getResourceString(R.string.Gv) : actorName;
                    // A due date of 0 means the due date was cleared.
                    if (dueDate == 0) {
                        message = AppContext.getFormattedString(R.string.tC, actor);
                    } else {
                        String dateAndTime = "";
                        // A due date falling today is shown as the BD word instead of a formatted
                        // date.
                        if (DateTimeUtils.isToday(dueDate)) {
                            dateAndTime = AppContext.getResourceString(R.string.BD);
                        } else {
                            dateAndTime = RelativeDateFormatter.formatDateOrTime(dueDate, false);
                        }

                        if (fi.isActorAvailable()) {
                            message = AppContext.getFormattedString(R.string.uw, dateAndTime);
                        } else {
                            message = AppContext.getFormattedString(R.string.FH, actorName, dateAndTime);
                        }
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_DUE_DATE_UPDATE. Invalid signature file!!");
                }
                break;

            case 1205:
                if (requestSign != null) {
                    long dueDate = requestSign.getDueDate();
                    if (DateTimeUtils.isToday(dueDate)) {
                        message = AppContext.getResourceString(R.string.I8);
                    } else {
                        message = AppContext.getFormattedString(R.string.F8, RelativeDateFormatter.formatDateOrTime(dueDate, false));
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_DUE_DATE_ARRIVE. Invalid signature file!!");
                }
                break;


            case 1208:
                if (requestSign != null) {
                    // In sign order, only the first signee is named, and bots get the qI text.
                    if (requestSign.isSignByOrder()) {
                        User signee = requestSign.getSignees().get(0).getActor();
                        String signeeName = "";
                        if (signee.isBot()) {
                            signeeName = context.getString(R.string.qI);
                        } else {
                            signeeName = DisplayNames.userFullName(signee);
                        }
                        message = AppContext.getFormattedString(R.string.p8, signeeName);
                    } else {
                        List<Submission> signees = requestSign.getSignees();
                        List<User> _signee = new ArrayList<>();
                        boolean containMySignee = false;
                        for (Submission s : signees) {
                            _signee.add(s.getActor());
                            if (SigneeUtils.isMyself(s)) {
                                containMySignee = true;
                            }
                        }

                        User signee = _signee.get(0);
                        String signeeName = "";
                        // If the current user is any of the signees, qI replaces the first
                        // signee's name.
                        if (containMySignee) {
                            signeeName = context.getString(R.string.qI);
                        } else {
                            signeeName = DisplayNames.userFullName(signee);
                        }

                        if (_signee.size() == 1) {
                            message = AppContext.getFormattedString(R.string.p8, signeeName);
                        } else if (_signee.size() == 2) {
                            message = AppContext.getFormattedString(R.string.u8, signeeName);
                        } else {
                            // For three or more signees the text names one and counts the rest,
                            // for example 4 signees gives 3.
                            int reviewMoreCount = _signee.size() - 1;
                            message = AppContext.getFormattedString(R.string.r8, signeeName, reviewMoreCount);
                        }
                    }

                    if (holder.signFileLayout != null) {
                        holder.signFileLayout.setEnabled(true);
                    }

                    if (holder.signFileText != null) {
                        holder.signFileText.setEnabled(true);
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_REOPEN. Invalid signature file!!");
                }
                break;

            case 1201:
                // This event disables the sign file views and shows the resource name instead of
                // the document name.
                message = AppContext.getFormattedString(R.string.uH, actorName);
                if (holder.signFileLayout != null) {
                    holder.signFileLayout.setEnabled(false);
                }
                if (holder.signFileText != null) {
                    holder.signFileText.setEnabled(false);
                    holder.signFileText.setText(fi.getResourceName());
                }
                break;

            case 1209:
                String userName = "";
                if (fi.isActorAvailable()) {
                    userName = AppContext.getResourceString(R.string.Gv);
                } else {
                    userName = actorName;
                }

                message = AppContext.getFormattedString(R.string.VF, userName, StatusMessages.getTitle(fi));
                break;


        }

        if (holder.signMessageText != null) {
            holder.signMessageText.setText(message);
        }
    }

    private void bindAvatarWidth(MessageViewHolder holder, ChatItem feed) {
        Feed fi = feed.getFeed();
        FeedEntry flow = fi.getFlow();
        if (flow != null && flow.isTodo()) {
            if (holder.bubbleLayout != null) {
                final int width = holder.nameAndTime.getRealWidth()
                        + UiUtils.dpToPx(context, 40.0F);
                holder.bubbleLayout.setMinimumWidth(width);
            }
        } else {
            holder.bubbleLayout.setMinimumWidth(0);
        }

        if (holder.mediaView != null) {
            holder.mediaView.bind(feed);
        }
    }

    private void bindTime(MessageViewHolder holder, int position, Feed feed) {
        // expandedFlags is indexed by adapter position. Positions past its end leave the timestamp
        // untouched.
        if (holder.timestampText != null && position < this.expandedFlags.size()) {
            // minCount is used here as a text color. 0 leaves the color unchanged.
            if (this.minCount != 0) {
                holder.timestampText.setTextColor(this.minCount);
            }

            if (this.expandedFlags.get(position)) {
                long timestamp = feed.getCreatedTime();
                String text = RelativeDateFormatter.formatRelativeDate(timestamp);
                holder.timestampText.setText(text);
                holder.timestampText.setVisibility(View.VISIBLE);
            } else {
                holder.timestampText.setVisibility(View.GONE);
            }
        }

    }

    private void bindContent(MessageViewHolder holder, ChatItem feed, Context context) {
        this.bindMeetingPreview(holder, feed, context);
        this.bindLinkItem(holder, feed);
    }

    private void bindDescription(MessageViewHolder holder, ChatItem feed, Context context) {
        if (holder.dateText != null && feed != null) {
            Feed fi = feed.getFeed();
            String text = StatusMessages.getHeaderText(fi);
            holder.dateText.setText(text);
        }

    }

    /**
     * A blocked quoted comment shows the blocked view and a selected media view. Otherwise the
     * quote text is shown with a quote marker prefix. A null comment leaves the holder unchanged.
     */
    private void bindQuotedComment(MessageViewHolder holder, ChatItem feed, Note comment) {
        if (comment != null) {
            if (comment.isBlocked()) {
                if (holder.blockedView != null) {
                    holder.blockedView.setVisibility(View.VISIBLE);
                }

                if (holder.mediaView != null) {
                    holder.mediaView.setSelected(true);
                    holder.mediaView.bind(feed);
                }
            } else {
                String title = CommentUtil.getTitle(comment);
                String textToDisplay = "[QUOTE]" + title;
                SpannableStringBuilder ssb = new SpannableStringBuilder(textToDisplay);
                // "[QUOTE]" is at index 0 and is 7 characters long, so the icon span covers
                // exactly the placeholder.
                ssb.setSpan(createIconSpan(feed, IconType.QUOTE),
                        textToDisplay.indexOf("[QUOTE]"),
                        textToDisplay.indexOf("[QUOTE]") + 7,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (holder.quoteText != null) {
                    holder.quoteText.setVisibility(View.VISIBLE);
                    if (comment.isModified()) {
                        // The quote and edit markers must match the strings the quote text view
                        // expects. The edit marker is the same one bindNameText appends.
                        holder.quoteText.setText("~!@#_QUOTE_TAG_~!@#" + title + "~!@#_EDIT_TAG_~!@#");
                    } else {
                        holder.quoteText.setText("~!@#_QUOTE_TAG_~!@#" + title);
                    }
                }
            }
        }

    }

}
