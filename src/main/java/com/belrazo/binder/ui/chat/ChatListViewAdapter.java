package com.belrazo.binder.ui.chat;

import widget.ClickableLinkSpan;
import widget.FeedAdapter;

import app.res.R;

import app.contact.ChatItem;
import app.chat3.ChatController;
import app.core.ValueCache;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FileResource;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.settings.AppSettings;
import branding.OrgBranding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;

import app.interactor.AppContext;
import core.ICalFactory;
import fields.FieldValueResolver;
import theme.ThemeColors;
import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import format.DurationFormatter;
import app.media2.StatusMessages;
import html.ViewFactory;
import helper.ChatHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ChatListViewAdapter extends FeedAdapter<ChatItem> implements View.OnClickListener, View.OnLongClickListener {
    public static final Pattern APP_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "exampleapp"));

    enum IconType {
        QUOTE, FILE, MEET, TODO, TRANSACTION
    }

    public interface OnItemActionListener {
        void onItemAction(ChatItemAction action, ChatItem item, View view, Object payload);
    }

    private OnItemActionListener listener;
    protected ChatController chatController;


    private boolean allowActions = false;
    protected ChatItemRenderer activeHolder;
    private ChatHelper actionHelper;

    private Context context;
    private Handler handler = new Handler();
    private Bitmap avatarBitmap;
    private Bitmap avatarBitmap2;
    private Bitmap defaultBitmap;
    private Bitmap groupBitmap;
    private BitmapDrawable placeholderDrawable;
    private BitmapDrawable errorDrawable;
    private BitmapDrawable fileIcon;
    private BitmapDrawable fileIconOther;
    private BitmapDrawable meetIcon;
    private BitmapDrawable meetIconOther;
    private BitmapDrawable fileIconDrawable;
    private BitmapDrawable meetIconDrawable;

    private Entity bindingHolder;
    private int incomingBubbleColor = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    private int accentColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int accentColorValue;
    private int mySubtitleColor = 0;
    private int selfTextColor = 0;

    private int expandedCount = 0;
    private int myAccentColor = 0;
    private int lastPosition = 0;
    private int ownPlainColor = 0;
    private int notifyCount = 0;
    private int normalTextColor = 0;
    private int highlightColor = 0;
    private int loadedCount = 0;
    private int otherPlainColor = 0;
    private int maxCount = 0;
    private int minCount = 0;
    private int backgroundColor = 0;
    private ColorFilter tintFilter;

    HashMap<String, AsyncTask> pendingTasks = new HashMap<String, AsyncTask>();


    private BoardCollaborator anchorMessage;

    private BitmapDrawable defaultBackground;

    private BitmapDrawable avatarDrawable;

    private List<Boolean> expandedFlags;



    public ChatListViewAdapter(final Context context, final ChatItemRenderer renderer) {
        super(context);
        this.context = context;
        this.accentColorValue = ThemeColors.getColor(context, R.attr.accent, 0);
        // Multiplying by 0xFF000000 zeroes every RGB channel, and the accent is then added on top.
        // Every drawn pixel therefore takes the accent color and keeps its own alpha. For example,
        // a pixel of (200,100,50) becomes (0,0,0) plus the accent.
        this.tintFilter = new LightingColorFilter(0xFF000000, accentColorValue);
        this.activeHolder = renderer;
        this.expandedFlags = new ArrayList<>();
        if (renderer != null) {
            // The controller is looked up by the renderer's label under the key "ChatController".
            // If nothing is stored there, actionHelper stays null and loadColorTheme is not
            // called.
            this.chatController = (ChatController) ValueCache.getInstance().get(renderer.getLabel(), "ChatController");
            if (this.chatController != null) {
                this.actionHelper = chatController.getChatHelper();
                // Without a controller the color fields keep their initial 0. The meeting binding
                // treats 0 as "not set" and leaves the theme colors in place.
                loadColorTheme();
            }

            this.allowActions = activeHolder.isReadOnly();

        }



    }






    /**
     * A null item or holder returns before any view is touched. Tinting runs last, after the
     * attachment container has been filled or cleared.
     */
    private void bindChatItem(final MessageViewHolder holder, final ChatItem chatItem, Context context) {
        if (chatItem == null|| holder == null) {
            return;
        }


        if (holder.timeText != null) {
            holder.timeText.setText(chatItem.getFeed().getDisplayText());
        }


        bindMessageText(holder, chatItem);
        bindDescription(holder, chatItem);

        List<FileResource> attachments = chatItem.getFeed().getEmailAttachments();
        // A null or empty attachment list clears the container, so views added by an earlier bind
        // of this holder do not remain.
        if (attachments != null && !attachments.isEmpty()) {
            bindAttachments(chatItem, holder);
        } else {
            clearContainer(holder);
        }


        applyTintColors(chatItem, holder);
    }



    private void bindExtras(final MessageViewHolder holder, final ChatItem chatItem, final Context context) {
        bindFileItem(holder, chatItem);
        bindFileContent(holder, chatItem);
    }


    /**
     * The layout is chosen by isMine(). The position passed in is captured by both click callbacks
     * as it was at bind time.
     */
    private void addAttachmentView(ViewGroup container, FileResource emailAttachmentVO, ChatItem chatItem, int position) {
        View mergedView = null;

        if (chatItem.isMine()) {
            mergedView = View.inflate(container.getContext(), R.layout.attachmentItemOwn, null);
        } else {

            mergedView = View.inflate(container.getContext(), R.layout.attachmentItemOther, null);
        }

        if (mergedView == null) {
            return;
        }
        TextView mainTextView = (TextView) mergedView.findViewById(R.id.attachmentName);
        if (mainTextView != null) {
            mainTextView.setText(emailAttachmentVO.getName());
            mainTextView.setOnClickListener((view) -> ChatListViewAdapter.this.onPrimaryAction(chatItem, position, view));
        }
        ImageView shareImageView = (ImageView) mergedView.findViewById(R.id.attachmentShare);
        if (shareImageView != null) {
            shareImageView.setOnClickListener((view) -> ChatListViewAdapter.this.onSecondaryAction(chatItem, position, view));

            boolean shareShown = AppSettings.getInstance().isShareShown();
            if (actionHelper != null && actionHelper.isShareEnabled()) {
                shareShown = shareShown && actionHelper.isShareEnabled();
            }
            // Each call inflates a fresh view, so the share icon only ever needs hiding here,
            // never re-showing.
            if (!shareShown) {
                shareImageView.setVisibility(View.GONE);
            }
        }
        container.addView(mergedView);
        notifyDataSetChanged();
    }




    // The "[ICONTAG]" placeholder in the text is covered by an inline icon span.
    private void bindFeedActivity(MessageViewHolder holder, final ChatItem chatItem, Context context) {
        Feed feed = chatItem.getFeed();
        SpannableStringBuilder itemText = null;
        // Every branch below appends this " - time" suffix to its text.
        String timestamp = " - " + DateTimeUtils.formatTimeWithFlags(chatItem.getFeed().getTimestamp());

        int subtype = feed.getSubType();

        if(subtype == 603 ||
                subtype == 805) {
            String callbackResult, iconTag, suffix;
            IconType iconType;
            String status = StatusMessages.getStatusText(feed);
            iconTag = "[ICONTAG]";
            if (subtype == 603) {
                iconType = IconType.TODO;
                suffix = iconTag + " " + feed.getTodo().getTitle();
                callbackResult = AppContext.getFormattedString(R.string.actorItemFormat, status, suffix);
            } else {
                iconType = IconType.MEET;
                suffix = iconTag + " " + feed.getMeetTopic();
                callbackResult = AppContext.getFormattedString(R.string.actorMeetFormat, status, suffix);
            }
            String finalText = callbackResult + timestamp;
            SpannableString spannableString = new SpannableString(finalText);
            // The span covers the first occurrence of the tag. The format resource must keep the
            // tag in its output, because indexOf returns -1 otherwise and setSpan rejects a
            // negative start.
            spannableString.setSpan(createIconSpan(chatItem, iconType), finalText.indexOf(iconTag), finalText.indexOf(iconTag) + iconTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (holder.timeText != null) {
                holder.timeText.setText(spannableString);
            }

        } else if (subtype == 1200) {
            String iconTag;
            IconType iconType;
            iconType = IconType.FILE;
            iconTag = "[ICONTAG]";
            String signer = FieldValueResolver.resolveFileName(feed);
            String suffix = iconTag + " " + signer;
            String finalText = AppContext.getFormattedString(R.string.fileSharedFormat, suffix) + timestamp;
            SpannableString spannableString = new SpannableString(finalText);
            spannableString.setSpan(createIconSpan(chatItem, iconType), finalText.indexOf(iconTag), finalText.indexOf(iconTag) + iconTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The clickable span is placed on the first occurrence of the file name in the full
            // text. An empty name gives a zero-length span at index 0.
            spannableString.setSpan(new ClickableLinkSpan(accentColorValue, (view, span) -> ChatListViewAdapter.this.onSignClick(chatItem, holder, view, span)), finalText.indexOf(signer), finalText.indexOf(signer) + signer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (holder.timeText != null) {
                holder.timeText.setText(spannableString);
                // ClickableSpan taps reach the span only when the TextView uses
                // LinkMovementMethod.
                holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
            }

        } else if (subtype == 1221) {
            String iconTag;
            IconType iconType;
            String statusMessage = StatusMessages.getStatusText(feed);
            iconType = IconType.TRANSACTION;
            iconTag = "[ICONTAG]";
            String content = feed.getTransactionTitle();
            // Without this fallback, string concatenation would render a missing title as
            // "[ICONTAG] null".
            if (content == null) {
                content = "";
            }
            String suffix = iconTag + " " + content;
            String message = AppContext.getFormattedString(R.string.actorItemFormat, statusMessage, suffix);
            String text = String.format("%s%s", message, timestamp);
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(createIconSpan(chatItem, iconType), text.indexOf(iconTag), text.indexOf(iconTag) + iconTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (holder.timeText != null) {
                holder.timeText.setText(spannableString);
                holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
            }

        } else {
            itemText = activeHolder.buildItemText(context, chatItem).append(timestamp);
            int status = feed.getSendStatus();
            // Statuses 10, 20 and 30 check timeText for null. Every other status assumes timeText
            // is present.
            if (status == 10 || status == 20 || status == 30) {
                if (holder.timeText != null) {
                    holder.timeText.setText(itemText);
                    holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                holder.timeText.setText(itemText);
                holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * The status is bound first. The body then shows either the transaction's HTML in tagRow, with
     * messageText hidden, or the plain title, with tagRow hidden.
     */
    private void bindTransaction(MessageViewHolder holder, ChatItem chatItem, Context context) {
        bindTransactionStatus(holder, chatItem, context);

        Feed feed = chatItem.getFeed();

        int status;
        long nextDueDate;

        Transaction trans = feed.getTransaction();
        if (trans != null) {
            String htmlContent = trans.getHtmlContent();
            if (!TextUtils.isEmpty(htmlContent)) {
                bindTransactionSummary(holder, chatItem);
                holder.messageText.setVisibility(View.GONE);
                // The link color is set before the HTML view is created, so the new view uses the
                // accent color for its links.
                ViewFactory.setLinkColor(accentColorValue);
                View newV = ViewFactory.createHtmlView(context, htmlContent, true, null);
                // The row is emptied first so that a rebound holder contains only the current HTML
                // view.
                holder.tagRow.removeAllViews();
                holder.tagRow.addView(newV);
                holder.tagRow.setVisibility(View.VISIBLE);

            } else {
                bindTransactionInfo(holder, chatItem);
                if (holder.messageText != null) {
                    holder.messageText.setVisibility(View.VISIBLE);
                    holder.messageText.setText(trans.getTitle());
                }
                holder.tagRow.setVisibility(View.GONE);
            }

            status = trans.getStatus();

            nextDueDate = trans.getDueDate();
            if (holder.extraText != null) {
                // The due line is shown only when a due date is set and the status is below 30. A
                // due date of 0 hides it, and a status of 30 hides it even when a date is set.
                holder.extraText.setVisibility(nextDueDate > 0 && status < 30 ? View.VISIBLE : View.GONE);
            }

            // The text is still filled in when the status is 30 or more; it simply stays hidden.
            if ( nextDueDate > 0 && holder.extraText != null) {
                String createDate = DateTimeUtils.formatDateTimeWithPrefix(nextDueDate, false);
                holder.extraText.setText(AppContext.getFormattedString(R.string.dueDateFormat, createDate));
            }
        }
    }

    // Binds a meeting event: title with icon, time or time range, and recurrence.
    private void bindMeetingInfo(final MessageViewHolder holder, final ChatItem chatItem, final Context context) {
        if (chatItem == null) {
            return;
        }

        // The holder may carry state from an earlier bind, so every view is reset to a default
        // here. The branches below then switch on only what each subtype needs.
        if (holder.amountText != null) {
            holder.amountText.setVisibility(View.GONE);
        }

        if(holder.timeText != null) {
            holder.timeText.setVisibility(View.GONE);
            // 804 raises this to two lines, so it is reset to one on every bind.
            holder.timeText.setMaxLines(1);
            holder.timeText.setTypeface(holder.timeText.getTypeface(), Typeface.ITALIC);
        }
        if (holder.dateText != null) {
            holder.dateText.setVisibility(View.GONE);
            holder.dateText.setTextColor(ThemeColors.getViewColor(holder.dateText, R.attr.secondaryText));
        }
        if (holder.recordRow != null) {
            holder.recordRow.setVisibility(View.GONE);
        }
        if (holder.reactionContainer != null) {
            holder.reactionContainer.setVisibility(View.VISIBLE);
        }
        if (holder.mentionContainer != null) {
            holder.mentionContainer.setVisibility(View.GONE);
        }
        if (holder.bubbleContainer != null) {
            holder.bubbleContainer.setVisibility(View.VISIBLE);
        }
        if (holder.descriptionText != null) {
            holder.descriptionText.setVisibility(View.GONE);
        }
        if (holder.summaryText != null) {
            holder.summaryText.setVisibility(View.GONE);
        }
        if (holder.spacer != null) {
            holder.spacer.setVisibility(View.VISIBLE);
        }
        if (holder.badgeIcon != null) {
            holder.badgeIcon.clearColorFilter();
        }

        Feed feed = chatItem.getFeed();

        UserBinder vo = feed.getMeetBinder();
        // The binder's topic is preferred. The feed's meet topic is used when the binder is null
        // or its topic is empty.
        String topic = vo != null ? vo.getTopic() : null;
        if (TextUtils.isEmpty(topic)) {
            topic = feed.getMeetTopic();
        }
        // A deleted meeting shows only the feed topic in dateText and returns early. The color,
        // time, recurrence and badge steps below are skipped for it.
        if (feed.isMeetDeleted()) {
            String description = feed.getMeetTopic();
            if (holder.descriptionText != null) {
                holder.descriptionText.setVisibility(View.VISIBLE);
            }
            if (holder.dateText != null) {
                holder.dateText.setText(description);
                holder.dateText.setTextColor(ThemeColors.getViewColor(holder.dateText, R.attr.primaryText));
                holder.dateText.setVisibility(View.VISIBLE);
            }
            holder.badgeIcon.setImageResource(R.drawable.meetDeletedIcon);
            holder.badgeIcon.setVisibility(View.GONE);
            if (holder.spacer != null) {
                holder.spacer.setVisibility(View.GONE);
            }
            return;
        } else {
            holder.descriptionText.setVisibility(View.GONE);
            int bubbleColor = 0;
            int tagColor = 0;
            int textColor = 0;
            // A color of 0 means none was loaded. The checks further down then leave the view's
            // current color unchanged.
            if (chatItem.isMine()) {
                bubbleColor = mySubtitleColor;
                tagColor = myAccentColor;
                textColor = selfTextColor;
            } else {
                textColor = normalTextColor;
                bubbleColor = ownPlainColor;
                tagColor = otherPlainColor;
            }

            boolean showIcon = false;
            boolean showDesc = false;
            int resid = 0;
            boolean showTime = false;
            int subtype = feed.getSubType();
            if (subtype == 802) {
                // Status 20, with the meet time at or after the binder's session time, shows the
                // join panel instead of the "started" text.
                if ( feed.getMeetStatus() == 20 && feed.getMeetTime() >= vo.getSessionTime()) {
                    if (holder.reactionContainer != null) {
                        holder.reactionContainer.setVisibility(View.GONE);
                    }
                    if (holder.mentionContainer != null) {
                        holder.mentionContainer.setVisibility(View.VISIBLE);
                    }
                    if (holder.actionButton != null) {
                        holder.actionButton.setTag(chatItem);
                        // The button label depends on whether a live meeting with this session key
                        // is already joined.
                        if(LiveMeetManager.isInMeet(vo.getSessionKey()))
                            holder.actionButton.setText(R.string.returnToMeet);
                        else
                            holder.actionButton.setText(R.string.joinMeet);

                    }
                    if(holder.headerText != null)
                    {
                        holder.headerText.setText(AppContext.getFormattedString(R.string.meetInProgressFormat, topic));
                    }
                } else {
                    if (holder.reactionContainer != null) {
                        holder.reactionContainer.setVisibility(View.VISIBLE);
                    }
                    if (holder.mentionContainer != null) {
                        holder.mentionContainer.setVisibility(View.GONE);
                    }
                    resid = R.string.meetStartedFormat;
                    showIcon = true;
                    showDesc = true;
                }
                showTime = true;
            } else if (subtype == 803) {
                resid = R.string.meetEndedFormat;
                showIcon = true;
                showDesc = true;
                showTime = true;
            } else if (subtype == 800) {
                resid = 0;
                showIcon = false;
                showDesc = false;
                showTime = true;
            } else if (subtype == 804) {

                // 804 hides the bubble and shows the record row, tagged with the item for its
                // click handler. It puts the agenda, when present, into priceText and shows no
                // time line.
                resid = R.string.meetScheduledFormat;
                showIcon = true;
                showDesc = true;
                showTime = false;
                if (holder.bubbleContainer != null) {
                    holder.bubbleContainer.setVisibility(View.GONE);
                }
                if (holder.recordRow != null) {
                    holder.recordRow.setVisibility(View.VISIBLE);
                    holder.recordRow.setTag(chatItem);
                }
                if (holder.priceText != null && feed.getAgenda() != null){
                    holder.priceText.setText(feed.getAgenda());
                }
                if (holder.timeText != null) {
                    holder.timeText.setMaxLines(2);
                }
            } else if (subtype == 805) {
                resid = R.string.meetMissedFormat;
                showIcon = true;
                showDesc = true;
                showTime = true;

            } else if (subtype == 806) {
                resid = R.string.meetCancelledFormat;
                showIcon = true;
                showDesc = true;
                showTime = true;

            } else if (subtype == 801) {
                resid = R.string.meetUpdatedFormat;
                showIcon = true;
                showDesc = true;
                showTime = true;

            } else {
                resid = 0;
                showIcon = false;
                showDesc = true;
                showTime = true;
            }


            String iconTag;
            if (holder.dateText != null && bubbleColor != 0) {
                holder.dateText.setTextColor(bubbleColor);
            }
            if (holder.timeText != null && tagColor != 0) {
                holder.timeText.setTextColor(tagColor);
            }
            if (showIcon && holder.timeText != null) {
                boolean noTopic = TextUtils.isEmpty(topic);

                iconTag = "[ICONTAG]";
                // When the topic is null, the suffix reads " [ICONTAG] null". noTopic only
                // suppresses the color span.
                String suffix = " " + iconTag + " " + topic;
                String finalText = AppContext.getFormattedString(resid, suffix);
                SpannableString spannableString = new SpannableString(finalText);
                spannableString.setSpan(createIconSpan(chatItem, IconType.MEET), finalText.indexOf(iconTag), finalText.indexOf(iconTag) + iconTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!noTopic) {
                    if (textColor != 0) {
                        // The color runs from just after the tag to the end of the text, so it
                        // also covers anything the format places after the topic. A loaded text
                        // color wins; the highlight color is used only for 804 and 801 when none
                        // is loaded.
                        spannableString.setSpan(new ForegroundColorSpan(textColor), finalText.indexOf(iconTag) + iconTag.length(), finalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (subtype == 804 || subtype == 801) {
                        spannableString.setSpan(new ForegroundColorSpan(ThemeColors.getColor(this.context, R.attr.highlight, 0)), finalText.indexOf(iconTag) + iconTag.length(), finalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.timeText.setText(spannableString);
                holder.timeText.setVisibility(View.VISIBLE);
            } else {
                if(holder.dateText != null) {
                    holder.dateText.setText(topic);
                    holder.dateText.setVisibility(View.VISIBLE);
                }
            }

            if (showTime) {
                if(holder.summaryText != null) {
                    holder.summaryText.setVisibility(View.VISIBLE);
                    String tempTimeStr = null;
                    // 802 shows the meet time and 803 shows the scheduled time. Every other
                    // subtype shows the start time plus the duration, end minus start, in
                    // milliseconds. For example, 10:00 to 11:30 gives 5,400,000.
                    if (subtype != 802 && subtype != 803) {
                        String start = DateUtils.formatDateTime(getContext(), feed.getStartTime(), DialogUtils.getTimeFormatFlags(getContext()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
                        long duration = feed.getEndTime() - feed.getStartTime();
                        holder.summaryText.setText(String.format("%s - %s", start, DurationFormatter.format(getContext(), duration)));
                    } else if ( subtype == 802){
                        tempTimeStr = DateUtils.formatDateTime(getContext(), feed.getMeetTime(), DialogUtils.getTimeFormatFlags(getContext()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
                        holder.summaryText.setText(tempTimeStr);
                    } else {
                        tempTimeStr = DateUtils.formatDateTime(getContext(), feed.getScheduledTime(), DialogUtils.getTimeFormatFlags(getContext()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
                        holder.summaryText.setText(tempTimeStr);
                    }
                }
           } else {
                if(holder.summaryText != null) {
                    holder.summaryText.setVisibility(View.GONE);
                }
            }
            if(showTime) {
                if (holder.amountText != null) {
                    holder.amountText.setVisibility(View.GONE);
                    // Recurrence is shown only for subtypes other than 802 and 803, and only when
                    // both the calendar factory and the binder exist. If nothing is parsed, the
                    // line stays hidden.
                    if (subtype != 802 && subtype != 803) {
                        ICalFactory icalFactory = AppContext.getInstance().getCalendarFactory();
                        RepeatEntity entity = null;
                        if (icalFactory != null && vo != null) {
                            entity = icalFactory.getRepeatParser().parse(vo.getRecurrenceRule());
                        }

                        String finalMsg;
                        if (entity != null) {
                            finalMsg = AppContext.getResourceString(R.string.repeatLabel) + " ";
                            // The line is made visible only for a non-zero frequency type.
                            // Otherwise the text is still set, but the view stays hidden.
                            if (entity.getFreqType() != 0) {
                                finalMsg += BinderUtil.getRepeatDescription(entity);

                                holder.amountText.setVisibility(View.VISIBLE);
                            }
                            String finalEnd;
                            // End type 4 shows the "never" label. Any other end type expects
                            // getEndDate() to be non-null.
                            if (entity.getEndType() != 4) {
                                finalEnd = DateUtils.formatDateTime(this.context, entity.getEndDate().getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                            } else {
                                finalEnd = this.context.getString(R.string.repeatNever);
                            }

                            // The result reads "<repeat label> <description> \n<ends label>:
                            // <end>", on two lines.
                            finalMsg += " \n" + this.context.getString(R.string.repeatEnds) + ": " + finalEnd;
                            holder.amountText.setText(finalMsg);
                        }
                    }
                }
            } else {
                if(holder.amountText != null) {
                    holder.amountText.setVisibility(View.GONE);
                }
            }

            if (holder.badgeIcon != null) {
                  // New params are built on every bind. Reusing the old ones would keep both
                  // ALIGN_PARENT_TOP and CENTER_VERTICAL after a holder switches branches.
                  RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int summaryColor=0, amountColor=0;
                if (showDesc) {
                    holder.badgeIcon.setImageResource(R.drawable.meetCalendarIcon);
                    holder.badgeIcon.setColorFilter(ThemeColors.getViewColor(holder.badgeIcon, R.attr.highlight));
                    linearParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // With no loaded bubble color, the time and recurrence lines fall back to the
                    // theme's secondary text color.
                    summaryColor = bubbleColor == 0? ThemeColors.getColor(this.context , R.attr.secondaryText, 0):bubbleColor;
                    amountColor = bubbleColor == 0? ThemeColors.getColor(this.context , R.attr.secondaryText, 0):bubbleColor;
                } else {
                    holder.badgeIcon.setImageResource(R.drawable.meetLiveIcon);
                    holder.badgeIcon.setColorFilter(tintFilter);
                    linearParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    // With no loaded text color, these lines fall back to the theme's highlight
                    // color.
                    summaryColor = textColor == 0? ThemeColors.getColor(this.context, R.attr.highlight, 0) : textColor;
                    amountColor = textColor == 0? ThemeColors.getColor(this.context, R.attr.highlight, 0) : textColor;
                }
                holder.badgeIcon.setLayoutParams(linearParams);

                holder.badgeIcon.setVisibility(View.VISIBLE);
                if (tagColor != 0) {
                    // A loaded tag color replaces whichever filter was set above.
                    holder.badgeIcon.setColorFilter(new LightingColorFilter(0xFF000000, tagColor));
                }

                if ( holder.summaryText != null) {
                    holder.summaryText.setTextColor(summaryColor);
                }
                if ( holder.amountText != null) {
                    holder.amountText.setTextColor(amountColor);
                }
            }
        }
    }


}
