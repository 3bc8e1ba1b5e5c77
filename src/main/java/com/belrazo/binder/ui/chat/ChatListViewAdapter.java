/*
 * Binds chat feed items to list rows. newView inflates an own or received layout chosen by the
 * item's type, collects its views into a MessageViewHolder and stores the holder and the bubble's
 * GradientDrawable as view tags. bindView reads them back, runs the binder for that type, rounds
 * the bubble corners by the row's place in its sender group and highlights the selected feed.
 * Three fields share one Boolean list, which computeShowTimeFlags fills and the date divider,
 * grouping and avatar logic read. Taps and long presses reach onClick and onLongClick, which take
 * the ChatItem from the view tag and forward a ChatItemAction to the registered
 * OnItemActionListener.
 */
package com.belrazo.binder.ui.chat;

import widget.ClickableLinkSpan;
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import app.interactor.AppContext;
import app.core.ICalFactory;
import signing.FieldValueResolver;
import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.media2.AppDateUtils;
import app.util.TimeUtils2;
import app.media2.StatusMessages;
import app.ui.ViewFactory;
import app.controller.ChatHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.Note;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.LinearLayout;
import com.belrazo.binder.ui.action.ActionStepsKt;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.util.Log;
import app.media2.CommentUtil;
import app.media2.ImageLoader;
import app.media2.TagHelper;
import ezvcard.VCard;
import theme.ColorUtils;
import app.vcard.VCardParseTask;
import steps.ui.TransactionSteps;
import com.belrazo.binder.ui.common.BaseListAdapter;
import app.binder2.Drawables;
import android.text.style.ImageSpan;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import app.res.FeatureFlags;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import formatter.FeedFormatter;
import formatter.StepType;
import helpers.FeedTextHelper;
import helpers.StepHelper;
import helpers.UserHelper;
import app.contact.PlaybackMode;
import model.Assignee;
import app.model2.FileItem;
import model.MediaContent;
import model.Member;
import app.model2.Todo;
import app.model2.Transaction.TransactionStep;
import app.model2.WorkflowStep;
import app.model2.User;
import app.model2.Workflow;
import users.AssigneeUtils;
import android.text.Spannable;
import app.model2.SignDocument;
import app.model2.FeedEntry;
import app.media2.DisplayNames;
import app.media2.RelativeDateFormatter;
import app.media2.BinderActionUtil;
import app.binder2.MepCoreManager;
import app.config.BooleanResourceCache;
import app.feed.action.HandlerProvider;
import app.feed.action.EntityIcons;
import app.feed.action.IconStyle;
import app.interactor.MyProfileInteractorImpl;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import app.action2.ItemViewHolder;
import app.media2.ImageUtils2;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import app.model2.Board;
import app.model2.Folder;
import app.util.FileUtils;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import app.meet.MeetRoleChecker;
import app.sign.SigneeUtils;
import app.model2.Submission;
import android.graphics.Color;
import android.net.Uri;
import android.text.style.StrikethroughSpan;
import android.widget.ProgressBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import app.model2.TaskEntity;
import app.constants.DocumentList;
import org.json.JSONArray;
import org.json.JSONObject;
import steps.ui.TransactionStepViews;
import app.interactor.BoardFlowApi;
import android.text.util.Linkify;
import androidx.core.content.res.ResourcesCompat;
import com.belrazo.binder.ui.widget.RoundImageView;
import java.util.Map;
import android.widget.Space;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import app.media2.ImageRecycler;
import richtext.RichTextItem;
import parcel.ParcelUtils;
import android.os.Bundle;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderFeedVO;

public class ChatListViewAdapter extends BaseListAdapter<ChatItem> implements View.OnClickListener, View.OnLongClickListener {
    public static final Pattern APP_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "exampleapp"));

    /**
     * Chooses which inline icon createIconSpan returns. Each kind keeps one cached drawable for
     * the user's own items and one for items of others, and a placeholder in the text is replaced
     * by that icon.
     */
    enum IconType {
        QUOTE, FILE, MEET, TODO, TRANSACTION
    }

    /**
     * Receives every user action on a row: the action kind, the row's item (null for the
     * add-members button), the view that was touched or null, and action-specific data such as an
     * attachment position or the to-do that was tapped.
     */
    public interface OnItemActionListener {
        void onItemAction(ChatItemAction action, ChatItem ci, View anchor, Object data);
    }

    /**
     * Set by setOnItemActionListener and cleared by clearListener. Every forward checks it for
     * null first, so actions are dropped while it is unset.
     */
    private OnItemActionListener listener;
    /**
     * Looked up in ValueCache by the renderer's label in the constructor; it stays null when
     * nothing was cached under that label or when no renderer was passed.
     */
    protected ChatController chatController;


    /**
     * Holds the renderer's isReadOnly() result. canShowPreview returns false while it is true,
     * which hides read receipts on own messages.
     */
    private boolean allowActions = false;
    /**
     * The renderer passed to the constructor. It builds the rich item text, formats item titles,
     * reports selection mode and supplies the label that findLatestPage uses as board id.
     */
    protected ChatItemRenderer activeHolder;
    /**
     * Chat helper taken from the controller. When present it can switch off the share icon on
     * attachments and it decides the chat part of canShowPreview.
     */
    private ChatHelper actionHelper;
    private Context context = null;
    /**
     * Handler bound to the looper of the thread that built the adapter. It carries the delayed
     * re-bind of link previews, and notifyDataSetChanged removes all of its pending callbacks and
     * messages.
     */
    private Handler handler = new Handler();
    private Bitmap avatarBitmap;
    private Bitmap avatarBitmap2 = null;
    private Bitmap defaultBitmap = null;
    private Bitmap groupBitmap = null;
    private BitmapDrawable placeholderDrawable;
    private BitmapDrawable errorDrawable;
    private BitmapDrawable fileIcon;
    private BitmapDrawable fileIconOther;
    private BitmapDrawable meetIcon = null;
    private BitmapDrawable meetIconOther;
    private BitmapDrawable fileIconDrawable;
    private BitmapDrawable meetIconDrawable;

    private Entity bindingHolder;
    /**
     * Starts as the branding incoming color; notifyDataSetChanged replaces it with notifyCount
     * whenever notifyCount is nonzero.
     */
    private int incomingBubbleColor = OrgBranding.getInstance().getIncomingBackgroundColor();
    /**
     * Fill for received bubbles in bindView, starting as the branding incoming color.
     * notifyDataSetChanged overwrites it with maxCount when maxCount is nonzero, and a value of 0
     * leaves the layout's own fill.
     */
    private int accentColor = OrgBranding.getInstance().getIncomingBackgroundColor();
    /**
     * Theme accent read in the constructor, 0 when the attribute is missing. It colors the
     * clickable file name, the names of received first rows and the type-29 date background.
     */
    private int accentColorValue = 0;
    private int mySubtitleColor = 0;

    /**
     * Own-side text color used by several binders and tint steps; like the other int colors here,
     * 0 means unset and leaves the view's current color.
     */
    private int selfTextColor = 0;

    /**
     * Read as the own-side color of the URL line in applyTextColors; 0 leaves the layout color.
     */
    private int expandedCount = 0;
    private int myAccentColor = 0;
    /**
     * Read as the outgoing sender name color in bindSenderName when isFloat is true; 0 falls back
     * to the theme's sender name color.
     */
    private int lastPosition = 0;
    /**
     * Received-side color used as the date text color in bindMeetingInfo and as the incoming
     * sender name color when isFloat is true.
     */
    private int ownPlainColor = 0;
    /**
     * When nonzero, copied into incomingBubbleColor on every notifyDataSetChanged.
     */
    private int notifyCount = 0;
    private int normalTextColor = 0;
    private int highlightColor = 0;
    private int loadedCount = 0;
    private int otherPlainColor = 0;
    /**
     * When nonzero, copied into accentColor on every notifyDataSetChanged, which changes the fill
     * of received bubbles.
     */
    private int maxCount = 0;
    /**
     * Used as a color for time texts in applyTimeTextColor, bindTimeAndSender and bindTime; 0
     * keeps the layout's time color.
     */
    private int minCount = 0;
    /**
     * Fallback color for incoming sender names in bindSenderName when the chosen name color is 0.
     */
    private int backgroundColor = 0;
    /**
     * Paints icons fully in the accent color: a LightingColorFilter multiplies each RGB channel by
     * the multiplier's RGB, here 0, and then adds accentColorValue, while the alpha of each pixel
     * is kept.
     */
    private ColorFilter tintFilter;
    /**
     * vCard parse tasks keyed by the downloaded content path. An entry is removed when its parse
     * finishes, and releaseResources cancels every task and then sets the map to null, which the
     * callbacks check before touching it.
     */
    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();


    /**
     * The board member chosen by findLatestPage; bindResourceBadge compares its last access time
     * with each own message's timestamp to tint the read badge.
     */
    private BoardCollaborator anchorMessage;

    private BitmapDrawable defaultBackground;

    private BitmapDrawable avatarDrawable;
    /**
     * Same list object as mShowTimeFlags and mGroupBreaks; isLastInGroup and bindTime read it
     * under this name.
     */
    private List<Boolean> expandedFlags;



    /**
     * Sets up colors, the accent filter and the shared flag list, then resolves the chat
     * controller cached under the renderer's label. Theme colors are loaded only when that
     * controller exists, so without it every m-prefixed color field stays 0 and the binders keep
     * the layout colors.
     */
    public ChatListViewAdapter(final Context context, final ChatItemRenderer renderer) {
        super(context);
        this.context = context;
        this.mContext = context;
        this.accentColorValue = ColorUtils.getThemeColor(context, R.attr.accent, 0);
        // Example: an accent of 0xFF2196F3 turns every visible pixel of a filtered icon that blue,
        // with transparent pixels staying transparent.
        this.tintFilter = new LightingColorFilter(0xFF000000, accentColorValue);
        this.activeHolder = renderer;
        // One ArrayList behind three field names, so computeShowTimeFlags, bindTime,
        // isFirstInGroup and isLastInGroup all work on the same entries; assigning a new list to
        // only one of these fields would split them.
        this.expandedFlags = this.mShowTimeFlags = this.mGroupBreaks = new ArrayList<>();
        if (renderer != null) {
            // The cache entry is keyed by the renderer's label together with the literal
            // "ChatController"; a missing entry leaves chatController, actionHelper and mTheme
            // null.
            this.chatController = (ChatController) ValueCache.getInstance().get(renderer.getLabel(), "ChatController");
            if (this.chatController != null) {
                this.actionHelper = chatController.getChatHelper();
                this.mTheme = this.actionHelper;
                // Must run after mTheme is assigned, because initThemeColors reads the colors from
                // it.
                initThemeColors();
            }

            // Evaluated only when a renderer was passed; with a null renderer allowActions keeps
            // its false default.
            this.allowActions = activeHolder.isReadOnly();

        }



    }






    /**
     * Binds a type-5 row: display text into the time view, the comment area through
     * bindMessageText, the header text, then the attachment list, and finally the sender-side
     * tint. A null item or holder returns before anything is changed.
     */
    private void bindChatItem(final MessageViewHolder holder, final ChatItem chatItem, Context context) {
        if (chatItem == null|| holder == null) {
            return;
        }


        if (holder.timeText != null) {
            holder.timeText.setText(chatItem.getFeed().getDisplayText());
        }


        bindMessageText(holder, chatItem);
        bindDescription(holder, chatItem, context);

        // An empty or null attachment list clears the container, so a recycled row keeps no
        // attachment rows from the item it showed before.
        List<FileResource> attachments = chatItem.getFeed().getEmailAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            bindAttachments(chatItem, holder);
        } else {
            clearContainer(holder);
        }


        // Coloring runs last so it also reaches the poll choices and status icon that the steps
        // above may have filled.
        applyTintColors(chatItem, holder);
    }



    /**
     * Binds a flow whose base object is a transaction, then quotes the feed's board comment; each
     * step returns early on a missing flow, object or comment.
     */
    private void bindExtras(final MessageViewHolder holder, final ChatItem chatItem, final Context context) {
        bindFileItem(holder, chatItem);
        bindFileContent(holder, chatItem);
    }


    /**
     * Inflates one attachment row in the own or other layout and appends it to the container. The
     * name tap and the share tap both forward the attachment's position in the feed's list, which
     * the listener receives as the action data.
     */
    private void addAttachmentView(ViewGroup container, FileResource emailAttachmentVO, ChatItem chatItem, int position) {
        View mergedView = null;

        if (chatItem.isMine()) {
            mergedView = View.inflate(container.getContext(), R.layout.attachmentItemOwn, null);
        } else {

            mergedView = View.inflate(container.getContext(), R.layout.attachmentItemOther, null);
        }

        // When inflation yields no view the attachment is skipped and nothing is added.
        if (mergedView == null) {
            return;
        }
        TextView mainTextView = mergedView.findViewById(R.id.attachmentName);
        if (mainTextView != null) {
            mainTextView.setText(emailAttachmentVO.getName());
            mainTextView.setOnClickListener((view) -> ChatListViewAdapter.this.onPrimaryAction(chatItem, position, view));
        }
        ImageView shareImageView = mergedView.findViewById(R.id.attachmentShare);
        if (shareImageView != null) {
            shareImageView.setOnClickListener((view) -> ChatListViewAdapter.this.onShareAction(chatItem, position, view));

            // The share icon stays only when the app setting shows it and, if there is a chat
            // helper, the helper also enables sharing; for example the setting on with the helper
            // off hides the icon.
            boolean shareShown = AppSettings.getInstance().isShareShown();
            if (actionHelper != null) {
                shareShown = shareShown && actionHelper.isShareEnabled();
            }
            if (!shareShown) {
                shareImageView.setVisibility(View.GONE);
            }
        }
        // Rows are appended in call order, so the first attachment of the feed ends up at the top.
        container.addView(mergedView);
    }




    // The "[ICONTAG]" placeholder in the text is covered by an inline icon span.
    private void bindFeedActivity(MessageViewHolder holder, final ChatItem chatItem, Context context) {
        // Feed types 603 and 805 use the actor format with a to-do or meet icon, 1200 builds a
        // file-shared line whose file name is a clickable link, and 1221 a transaction line with
        // its title; other types take the renderer's text. Every result ends with the timestamp
        // suffix.
        Feed feed = chatItem.getFeed();
        SpannableStringBuilder itemText = null;
        // Example: a time that formats as "10:30" gives the suffix " - 10:30", appended after the
        // formatted message in each branch.
        String timestamp = " - " + DateTimeUtils.formatTimeWithFlags(chatItem.getFeed().getTimestamp());

        int subtype = feed.getType();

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
            // indexOf finds the first "[ICONTAG]" in the final text, and the span over its 9
            // characters draws the icon in their place while the surrounding text stays as
            // formatted.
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
            // The clickable span covers the first occurrence of the resolved file name in the
            // text; tapping it calls onSignClick, which forwards SIGN with the time view as
            // anchor.
            spannableString.setSpan(new ClickableLinkSpan(accentColorValue, (view, span) -> ChatListViewAdapter.this.onSignClick(chatItem, holder, view, span)), finalText.indexOf(signer), finalText.indexOf(signer) + signer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (holder.timeText != null) {
                holder.timeText.setText(spannableString);
                // LinkMovementMethod is needed for the clickable span to receive taps; without it
                // the link is drawn but does nothing.
                holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
            }

        } else if (subtype == 1221) {
            String iconTag;
            IconType iconType;
            String statusMessage = StatusMessages.getStatusText(feed);
            iconType = IconType.TRANSACTION;
            iconTag = "[ICONTAG]";
            String content = feed.getTitle();
            // A missing title becomes empty, so the suffix is only the placeholder and a space and
            // indexOf still finds the icon position.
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
            // buildItemText returns a builder, so append keeps the renderer's spans and adds the
            // timestamp as plain text at the end.
            itemText = activeHolder.buildItemText(context, chatItem).append(timestamp);
            int status = feed.getStatus();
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
     * Binds a transaction row: the status header, then either an HTML body in the tag row or the
     * sign-document info and the title, and finally the due-date line. A feed without a
     * transaction leaves the row untouched.
     */
    private void bindTransaction(MessageViewHolder holder, ChatItem chatItem, Context context) {

        Feed feed = chatItem.getFeed();

        int status;
        long nextDueDate;

        Transaction trans = feed.getTransaction();
        if (trans != null) {
            bindTransactionStatus(holder, chatItem);
            String htmlContent = trans.getHtmlContent();
            // With HTML content the title view is hidden and the generated view replaces all
            // children of the tag row, so a recycled row shows only one body.
            if (!TextUtils.isEmpty(htmlContent)) {
                bindTransactionSummary(holder, chatItem);
                holder.messageText.setVisibility(View.GONE);
                ViewFactory.setLinkColor(accentColorValue);
                View newV = ViewFactory.createHtmlView(context, htmlContent, true, null);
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
                // The due line shows only for a positive due date on a transaction below status
                // 30; for example a due date with status 20 shows it, while status 30 hides it
                // even though a date is set.
                holder.extraText.setVisibility(nextDueDate > 0 && status < 30 ? View.VISIBLE : View.GONE);
            }

            // The text is written for any positive due date, also when the line was just hidden
            // because the status is 30 or higher.
            if ( nextDueDate > 0 && holder.extraText != null) {
                String createDate = DateTimeUtils.formatDateTimeWithPrefix(nextDueDate, false);
                holder.extraText.setText(AppContext.getFormattedString(R.string.dueDateFormat, createDate));
            }
        }
    }

    // Binds a meeting event: title with icon, time or time range, and recurrence.
    private void bindMeetingInfo(final MessageViewHolder holder, final ChatItem chatItem, final Context context) {
        // First resets every optional view of the meet layout to a default visibility, so a
        // recycled row starts clean and the type branches below reveal only what they need. A
        // deleted meet shows just its topic and returns before any colors or times are set.
        if (chatItem == null) {
            return;
        }

        if (holder.amountText != null) {
            holder.amountText.setVisibility(View.GONE);
        }

        if(holder.timeText != null) {
            holder.timeText.setVisibility(View.GONE);
            holder.timeText.setMaxLines(1);
            // The italic style is applied on top of the current typeface, so the rest of the font
            // choice stays.
            holder.timeText.setTypeface(holder.timeText.getTypeface(), Typeface.ITALIC);
        }
        if (holder.dateText != null) {
            holder.dateText.setVisibility(View.GONE);
            holder.dateText.setTextColor(ColorUtils.getThemeColor(holder.dateText, R.attr.secondaryText));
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

        // The topic of the meet object wins; the feed's own topic is the fallback when the meet is
        // missing or its topic is empty.
        UserBinder vo = feed.getMeet();
        String topic = vo != null ? vo.getMeetTopic() : null;
        if (TextUtils.isEmpty(topic)) {
            topic = feed.getMeetTopic();
        }
        if (feed.isMeetDeleted()) {
            String description = feed.getMeetTopic();
            if (holder.descriptionText != null) {
                holder.descriptionText.setVisibility(View.VISIBLE);
            }
            if (holder.dateText != null) {
                holder.dateText.setText(description);
                holder.dateText.setTextColor(ColorUtils.getThemeColor(holder.dateText, R.attr.primaryText));
                holder.dateText.setVisibility(View.VISIBLE);
            }
            holder.badgeIcon.setImageResource(R.drawable.meetDeletedIcon);
            holder.badgeIcon.setVisibility(View.GONE);
            if (holder.spacer != null) {
                holder.spacer.setVisibility(View.GONE);
            }
            return;
        } else {
            if (holder.descriptionText != null) {
                holder.descriptionText.setVisibility(View.GONE);
            }
            int bubbleColor = 0;
            int tagColor = 0;
            int textColor = 0;
            // Three colors per sender side for the date text, the time text and the topic span; a
            // value of 0 counts as unset and leaves the view's current color.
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
            int subtype = feed.getType();
            // Type 802 with last status 20 and a start at or after the meet's start time counts as
            // in progress: the join panel replaces the reactions, and the button reads return or
            // join depending on whether this session is the live meet.
            if (subtype == 802) {
                if ( vo != null && feed.getMeetLastStatus() == 20 && feed.getMeetStartedTime() >= vo.getMeetStartTime()) {
                    if (holder.reactionContainer != null) {
                        holder.reactionContainer.setVisibility(View.GONE);
                    }
                    if (holder.mentionContainer != null) {
                        holder.mentionContainer.setVisibility(View.VISIBLE);
                    }
                    if (holder.actionButton != null) {
                        // The button carries the item in its tag so onClick can find the row's
                        // item.
                        holder.actionButton.setTag(chatItem);
                        if(LiveMeetManager.isCurrentMeet(vo.getMeetSessionKey()))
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
                    // Any other 802 renders like a finished event: started format, icon and
                    // description badge.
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

                // Type 804 hides the bubble and shows the record row with the agenda instead of
                // times, and the title may wrap to two lines.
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
                // Unknown meet types show the bare topic without an icon but keep the descriptive
                // calendar badge and the time lines.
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
            // The format receives " [ICONTAG] topic"; the icon replaces the placeholder and, with
            // a topic, the text after the placeholder is colored with the side's text color, or
            // with the highlight attribute for types 804 and 801 when that color is 0.
            if (showIcon && holder.timeText != null) {
                boolean noTopic = TextUtils.isEmpty(topic);

                iconTag = "[ICONTAG]";
                String suffix = " " + iconTag + " " + topic;
                String finalText = AppContext.getFormattedString(resid, suffix);
                SpannableString spannableString = new SpannableString(finalText);
                spannableString.setSpan(createIconSpan(chatItem, IconType.MEET), finalText.indexOf(iconTag), finalText.indexOf(iconTag) + iconTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!noTopic) {
                    if (textColor != 0) {
                        spannableString.setSpan(new ForegroundColorSpan(textColor), finalText.indexOf(iconTag) + iconTag.length(), finalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (subtype == 804 || subtype == 801) {
                        spannableString.setSpan(new ForegroundColorSpan(ColorUtils.getThemeColor(this.context, R.attr.highlight, 0)), finalText.indexOf(iconTag) + iconTag.length(), finalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.timeText.setText(spannableString);
                holder.timeText.setVisibility(View.VISIBLE);
            } else {
                // Without an icon the bare topic goes to the date text instead of the time text.
                if(holder.dateText != null) {
                    holder.dateText.setText(topic);
                    holder.dateText.setVisibility(View.VISIBLE);
                }
            }

            if (showTime) {
                if(holder.summaryText != null) {
                    holder.summaryText.setVisibility(View.VISIBLE);
                    String tempTimeStr = null;
                    // Types other than 802 and 803 show the started time followed by the duration
                    // of end minus start; 802 shows only the started time and 803 the scheduled
                    // start time, all with date, year and time.
                    if (subtype != 802 && subtype != 803) {
                        String start = DateUtils.formatDateTime(context, feed.getMeetStartedTime(), DialogUtils.getTimeFormatFlag(context) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
                        long duration = feed.getMeetEndedTime() - feed.getMeetStartedTime();
                        holder.summaryText.setText(String.format("%s - %s", start, TimeUtils2.buildDurationString(context.getResources(), duration)));
                    } else if ( subtype == 802){
                        tempTimeStr = DateUtils.formatDateTime(context, feed.getMeetStartedTime(), DialogUtils.getTimeFormatFlag(context) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
                        holder.summaryText.setText(tempTimeStr);
                    } else {
                        tempTimeStr = DateUtils.formatDateTime(context, feed.getMeetScheduleStartTime(), DialogUtils.getTimeFormatFlag(context) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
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
                    // Recurrence text is built only when an iCal factory and the meet exist and
                    // the rule parses to an entity; the view stays hidden unless the frequency
                    // type is nonzero.
                    if (subtype != 802 && subtype != 803) {
                        ICalFactory icalFactory = AppContext.getInstance().getICalFactory();
                        RepeatEntity entity = null;
                        if (icalFactory != null && vo != null) {
                            entity = icalFactory.getRepeatParser().parse(vo.getRrule());
                        }

                        String finalMsg;
                        if (entity != null) {
                            finalMsg = AppContext.getResourceString(R.string.repeatLabel) + " ";
                            if (entity.getFreqType() != 0) {
                                finalMsg += BinderUtil.getRepeatDescription(entity);

                                holder.amountText.setVisibility(View.VISIBLE);
                            }
                            String finalEnd;
                            // End type 4 shows the never label; any other end type formats the
                            // entity's end date with abbreviated month and weekday.
                            if (entity.getEndType() != 4) {
                                finalEnd = DateUtils.formatDateTime(this.context, entity.getEndDate().getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                            } else {
                                finalEnd = this.context.getString(R.string.repeatNever);
                            }

                            // The end line is always appended after a newline, also when the
                            // frequency part was skipped.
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
                  // New layout params on every bind, so the alignment rule from a previous item
                  // does not stay on a recycled badge.
                  RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int summaryColor=0, amountColor=0;
                // Descriptive types get the calendar icon aligned to the top and secondary-colored
                // time lines; the rest get the live icon centered with highlight-colored lines,
                // each falling back to the theme when the side's color is 0.
                if (showDesc) {
                    holder.badgeIcon.setImageResource(R.drawable.meetCalendarIcon);
                    holder.badgeIcon.setColorFilter(ColorUtils.getThemeColor(holder.badgeIcon, R.attr.highlight));
                    linearParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    summaryColor = bubbleColor == 0? ColorUtils.getThemeColor(this.context , R.attr.secondaryText, 0):bubbleColor;
                    amountColor = bubbleColor == 0? ColorUtils.getThemeColor(this.context , R.attr.secondaryText, 0):bubbleColor;
                } else {
                    holder.badgeIcon.setImageResource(R.drawable.meetLiveIcon);
                    holder.badgeIcon.setColorFilter(tintFilter);
                    linearParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    summaryColor = textColor == 0? ColorUtils.getThemeColor(this.context, R.attr.highlight, 0) : textColor;
                    amountColor = textColor == 0? ColorUtils.getThemeColor(this.context, R.attr.highlight, 0) : textColor;
                }
                holder.badgeIcon.setLayoutParams(linearParams);

                holder.badgeIcon.setVisibility(View.VISIBLE);
                // A nonzero tag color replaces the filter just set, painting the whole badge in
                // that color.
                if (tagColor != 0) {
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
    /**
     * Fill for own bubbles in bindView, read once from branding when the adapter is built.
     */
    private int outgoingBubbleColor = OrgBranding.getInstance().getOutgoingBackgroundColor();
    private int myTextColor = 0;
    private int peerTextColor = 0;
    private int peerAccentColor = 0;

    /**
     * Fills the status area of a transaction card. A status object shows the status view, stage 50
     * shows it as completed, stages 30 and 40 show a fixed icon and label, and any other stage
     * shows a progress ring and a step summary computed by TransactionSteps. The two lines are
     * written only for non-null strings.
     */
    private void bindTransactionStatus(final MessageViewHolder holder, final ChatItem chatItem) {
        String str;
        String str2;
        int i;
        Feed feed = chatItem.getFeed();
        Transaction transaction = feed.getTransaction();
        int stage = transaction.getStatus();
        Transaction.TransactionStatus statusInfo = transaction.getStatusInfo();
        if (statusInfo != null) {
            View view = holder.statusView;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                holder.statusView.setStatus(statusInfo);
            }
            str = null;
            str2 = null;
        } else if (stage == 50) {
            View view2 = holder.statusView;
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
                holder.statusView.showCompleted();
            }
            str = null;
            str2 = null;
        } else if (stage == 30 || stage == 40) {
            View view3 = holder.progressLayout;
            if (view3 != null) {
                view3.setVisibility(View.VISIBLE);
            }
            // The progress ring and stage icon are used without null checks here, so layouts
            // reaching this branch must have both.
            holder.progressView.setVisibility(View.GONE);
            holder.stageIcon.setVisibility(View.VISIBLE);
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
                view5.setVisibility(View.VISIBLE);
            }
        } else {
            View view6 = holder.progressLayout;
            if (view6 != null) {
                view6.setVisibility(View.VISIBLE);
            }
            View view4 = holder.statusView;
            if (view4 != null) {
                view4.setVisibility(View.GONE);
            }
            holder.progressView.setVisibility(View.VISIBLE);
            holder.stageIcon.setVisibility(View.GONE);
            List<Transaction.TransactionStep> steps = transaction.getSteps();
            holder.selectionView.setVisibility(View.VISIBLE);
            String string = AppContext.getResourceString(R.string.transaction_title_in_progress);
            Transaction.TransactionStep findMyStep = TransactionSteps.findMyStep(transaction);
            int firstPendingOrderNum = TransactionSteps.getFirstPendingOrderNum(transaction);
            int countDoneSteps = TransactionSteps.countDoneSteps(transaction);
            int countStepsBefore = TransactionSteps.countStepsBefore(transaction);
            TransactionProgressView.Status progressState = TransactionProgressView.Status.PROGRESS;
            // With no step of mine the count shows done over total, or total over total when
            // nothing is pending; for example 2 of 3 steps done gives "2/3", and the ring is drawn
            // disabled.
            if (findMyStep == null) {
                str2 = (firstPendingOrderNum == Integer.MIN_VALUE ? steps.size() : countDoneSteps) + "/" + steps.size();
                progressState = TransactionProgressView.Status.DISABLE;
                str = string;
            } else if (findMyStep.getOrderNumber() > firstPendingOrderNum) {
                str2 = AppContext.getFormattedString(R.string.transaction_steps_ahead, countStepsBefore);
                str = string;
            } else if (findMyStep.getOrderNumber() != firstPendingOrderNum || findMyStep.isPending()) {
                str2 = AppContext.getResourceString(R.string.transaction_subtitle_other);
                str = string;
            } else {
                str = string;
                str2 = null;
            }
            holder.progressView.setMaxNum(steps.size());
            // Integer.MIN_VALUE from getFirstPendingOrderNum means no step is pending, so the ring
            // is filled to the full step count.
            holder.progressView.setProgressNum(firstPendingOrderNum == Integer.MIN_VALUE ? (float) steps.size() : countDoneSteps);
            holder.progressView.setStartAngle(-90.0f);
            holder.progressView.setStatus(progressState);
            // My step is the current one and not pending: the reminder button takes the selection
            // view's place, shown only while the stage is 10 (0 is View.VISIBLE, 8 is View.GONE),
            // and the count line is dropped.
            if (findMyStep != null && findMyStep.getOrderNumber() == firstPendingOrderNum && !findMyStep.isPending()) {
                View view7 = holder.selectionView;
                if (view7 != null) {
                    view7.setVisibility(View.GONE);
                }
                View view8 = holder.reminderText;
                if (view8 != null) {
                    view8.setVisibility(stage == 10 ? 0 : 8);
                    holder.reminderText.setTag(chatItem);
                    // Type-30 transactions use the alternate action label unless my step is the
                    // uploader step.
                    if (transaction.getType() == 30 && !ActionStepsKt.isUploaderStep(findMyStep)) {
                        holder.reminderText.setText(this.context.getString(R.string.transaction_action_alternate));
                    } else {
                        holder.reminderText.setText(this.context.getString(R.string.transaction_action));
                    }
                }
                str2 = null;
            }
        }
        // Only non-null strings are written, so a branch that chose null leaves the title and
        // count as they were.
        if (str != null) {
            TextView view9 = holder.stateText;
            if (view9 != null) {
                view9.setText(str);
            }
        }
        if (str2 != null) {
            View view10 = holder.countText;
            if (view10 != null) {
                view10.setVisibility(View.VISIBLE);
                holder.countText.setText(str2);
            }
        }
    }

    /**
     * Decodes a drawable resource into a BitmapDrawable whose bounds are 3dp wider than the
     * bitmap, drawn right-aligned, which leaves a 3dp gap before the icon inside text. Example: a
     * 48px icon at density 3 gets bounds 57 by 48; a zero-size bitmap keeps zero bounds.
     */
    private BitmapDrawable loadIconDrawable(int i) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.context.getResources(), BitmapFactory.decodeResource(this.context.getResources(), i));
        int intrinsicWidth = bitmapDrawable.getIntrinsicWidth();
        int intrinsicHeight = bitmapDrawable.getIntrinsicHeight();
        int dpToPx = UiUtils.dpToPx(this.context, 3.0f);
        bitmapDrawable.setBounds(0, 0, intrinsicWidth > 0 ? intrinsicWidth + dpToPx : 0, intrinsicHeight <= 0 ? 0 : intrinsicHeight);
        bitmapDrawable.setGravity(Gravity.RIGHT);
        return bitmapDrawable;
    }

    /**
     * Type 610 feeds become a to-do due line through bindTodoText; every other type shows the
     * renderer's text with unlimited lines and clickable links.
     */
    private void bindComment(MessageViewHolder holder, ChatItem item, Context context) {
        if (item.getFeed().getType() == 610) {
            bindTodoText(holder, item);
            return;
        }

        SpannableStringBuilder textString = activeHolder.buildItemText(context, item);
        if (holder.timeText != null) {
            // Lifts the two-line cap that bindTodoText sets, which a recycled view could still
            // carry.
            holder.timeText.setMaxLines(Integer.MAX_VALUE);
            holder.timeText.setText(textString);
            holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Computes the progress summary from the steps directly. Stages 30 and up show a terminal icon
     * and label; below 30 one pass counts done steps, the first pending order number and my first
     * step, a second pass counts pending steps before mine, and the title and subtitle follow from
     * how my step compares with the current one.
     */
    private void bindTransactionSummary(MessageViewHolder holder, ChatItem chatItem) {
        String str;
        String str2;
        Transaction transaction = chatItem.getFeed().getTransaction();
        int stage = transaction.getStatus();

        if (stage >= 30) {
            Transaction.TransactionStatus statusInfo = transaction.getStatusInfo();
            if (statusInfo != null) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setStatus(statusInfo);
            }

            // The progress ring and stage icon are used without null checks, so the card layout
            // must provide them.
            holder.progressView.setVisibility(View.GONE);
            holder.stageIcon.setVisibility(View.VISIBLE);

            // Stages 40 and 50 keep the closed icon; only stage 30 swaps in the done icon. Stages
            // above 50 get no text.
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

            for (Transaction.TransactionStep step : steps) {
                // run counts steps starting at 1, so myIdx is a 1-based position and
                // steps.get(myIdx - 1) further down is my step.
                run++;

                List<Transaction.FeedActionLog> actionLogs = step.getActionLogs();
                Transaction.FeedActionLog lastActionLog = null;
                if (actionLogs != null && !actionLogs.isEmpty()) {
                    lastActionLog = actionLogs.get(actionLogs.size() - 1);
                }

                // A step counts as done when its action log list is non-empty. The first undone
                // step fixes firstPendingOrderNum; a later undone step only reassigns it when it
                // has the same order number, which leaves the value unchanged.
                if (lastActionLog != null) {
                    doneCount++;
                } else if (firstPendingOrderNum == Integer.MIN_VALUE || firstPendingOrderNum == step.getOrderNumber()) {
                    // find first pending step order number
                    firstPendingOrderNum = step.getOrderNumber();
                }

                // is my step
                BoardCollaborator assignee = step.getAssignee();
                // Only my first assigned step is recorded, even when several steps are assigned to
                // me.
                if (assignee != null && assignee.isMyself2() && myStepOrderNum == Integer.MIN_VALUE) {
                    myStepOrderNum = step.getOrderNumber();
                    myIdx = run;
                }
            }

            TransactionProgressView.Status progressState;

            // set progress
            if (firstPendingOrderNum == Integer.MIN_VALUE) {
                // all steps complete
                progressState = TransactionProgressView.Status.DONE;
            } else {
                if (myStepOrderNum == Integer.MIN_VALUE) {
                    // if I don't have steps to complete
                    progressState = TransactionProgressView.Status.DISABLE;
                } else {
                    progressState = TransactionProgressView.Status.PROGRESS;
                }
            }

            // pending steps ordered before my step
            int waitingCount = 0;
            // Example: steps with order 1 done, 2 pending and 3 pending and mine give a waiting
            // count of 1, because only the step with order 2 is undone and ordered before mine.
            for (Transaction.TransactionStep step : steps) {
                List<Transaction.FeedActionLog> actionLogs = step.getActionLogs();
                Transaction.FeedActionLog lastActionLog = null;
                if (actionLogs != null && !actionLogs.isEmpty()) {
                    lastActionLog = actionLogs.get(actionLogs.size() - 1);
                }

                if (lastActionLog != null || myStepOrderNum == Integer.MIN_VALUE || myStepOrderNum <= step.getOrderNumber()) {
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
                    // Example: 5 steps with 2 done give 3 remaining.
                    str2 = AppContext.getFormattedString(R.string.transaction_steps_remaining, size - doneCount);
                } else if (myStepOrderNum == firstPendingOrderNum) {
                    // When my step is the current one its type decides the wording: 20 shows the
                    // remaining count, 30 a closed pair of labels, and any other type the action
                    // prompt with the reminder button, which is visible only while the stage is
                    // 10.
                    if (steps.get(myIdx - 1).getType() == 20) {
                        str = AppContext.getResourceString(R.string.transaction_active_title);
                        str2 = AppContext.getFormattedString(R.string.transaction_steps_remaining, size - doneCount);
                    } else if (steps.get(myIdx - 1).getType() == 30) {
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
                    // My step is ordered before the first pending one, so it is already done and
                    // the remaining count is shown.
                    str = AppContext.getResourceString(R.string.transaction_active_title);
                    str2 = AppContext.getFormattedString(R.string.transaction_steps_remaining, size - doneCount);
                } else {
                    str = null;
                    str2 = null;
                }
            }

            holder.progressView.setMaxNum(size);
            // With nothing pending the ring shows size of size; otherwise the done count, for
            // example 2 of 5.
            holder.progressView.setProgressNum(firstPendingOrderNum == Integer.MIN_VALUE ? (float) size : doneCount);
            holder.progressView.setStartAngle(-90.0f);
            holder.progressView.setStatus(progressState);
        }

        // Null or empty strings leave the title and count views untouched, keeping whatever they
        // showed before.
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

    /**
     * Binds a file or image feed. A flagged feed without a sign type is first converted:
     * setTypeToSign is posted to the download progress view's queue and the bind stops, and that
     * call notifies the adapter so the list binds again.
     */
    private void bindFeedItem(MessageViewHolder holder, ChatItem item, Context context) {
        Feed feed = item.getFeed();
        if (StatusMessages.isFlagged(feed) && !item.hasSignType()) {
            if (holder.downloadProgress != null) {
                holder.downloadProgress.post(() -> setTypeToSign(item));
                // The early return happens only when the progress view exists; without it the
                // flagged feed binds as a normal file.
                return;
            }
        }
        boolean isCollapsed = item.isCollapsed();
        if (holder.uploadProgress != null) {
            // Upload progress hides for collapsed items; the edit icon and the download progress
            // show only while the item is being edited.
            holder.uploadProgress.setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
        }
        if (holder.editIcon != null) {
            holder.editIcon.setVisibility(item.isEditing() ? View.VISIBLE : View.GONE);
        }
        if (holder.downloadProgress != null) {
            holder.downloadProgress.setVisibility(item.isEditing() ? View.VISIBLE : View.GONE);
            // The feed's progress value is truncated to int for the bar.
            holder.downloadProgress.setProgress((int) feed.getProgress());
        }
        // The overlay flag lets bindImage load the full original image instead of only a
        // thumbnail.
        bindImage(holder, item, true);
        bindDescription(holder, item, context);
        bindAttachmentVisibility(holder, feed);
    }

    /**
     * Shows a link preview footer under a text message. Tag type 4 hides the footer; otherwise the
     * tag info decides: type 1 is loading and re-binds later, type 2 shows a play icon, and any
     * other type shows expiry, duration and either a loaded icon or a check mark. Missing tag info
     * leaves the footer as it was.
     */
    private void bindTagView(MessageViewHolder messageViewHolder, Note note, ChatItem chatItem) {
        int tagType = TagHelper.getTagType(note);
        if (tagType == 4) {
            messageViewHolder.footerLayout.setVisibility(View.GONE);
            if (note.getActor().isMyself2() && messageViewHolder.messageText != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageViewHolder.messageText.getLayoutParams();
                // Only my own messages are resized.
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                messageViewHolder.messageText.setLayoutParams(layoutParams);
            }
        } else {
            MediaUtils.MediaInfo tagInfo = TagHelper.getTagInfo(note);
            if (tagInfo != null) {
                // Own messages widen to the preview width so the footer fits under them; the text
                // view's params must be LinearLayout params.
                if (note.getActor().isMyself2() && messageViewHolder.messageText != null) {
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) messageViewHolder.messageText.getLayoutParams();
                    layoutParams2.width = AppContext.getDimensionPixelSize(R.dimen.tag_preview_width);
                    layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    messageViewHolder.messageText.setLayoutParams(layoutParams2);
                }
                messageViewHolder.footerLayout.setVisibility(View.VISIBLE);
                // A tap opens the link; a long press goes through onLongClick, which reads the
                // item from the footer's tag set right after.
                messageViewHolder.footerLayout.setOnClickListener(view -> openUrl(tagInfo, view));
                messageViewHolder.footerLayout.setTag(chatItem);
                messageViewHolder.footerLayout.setOnLongClickListener(this);
                if (tagType == 1) {
                    messageViewHolder.headerLayout.setVisibility(View.VISIBLE);
                    messageViewHolder.contentLayout.setVisibility(View.GONE);
                    messageViewHolder.loadingBar.setVisibility(View.VISIBLE);
                    messageViewHolder.playIcon.setVisibility(View.GONE);
                    messageViewHolder.sizeText.setTextColor(ColorUtils.getThemeColor(this.context, R.attr.labelTextColor, 0));
                    messageViewHolder.sizeText.setText(TagHelper.formatLabel(tagInfo.getLabel()));
                    // Type 1 is still loading, so the view is bound again 10 seconds later through
                    // the handler, if the captured holder still shows this item.
                    this.handler.postDelayed(() -> {
                        if (messageViewHolder.messageText != null && messageViewHolder.messageText.getTag() == chatItem) {
                            bindTagView(messageViewHolder, note, chatItem);
                        }
                    }, 10000L);
                } else if (tagType == 2) {
                    messageViewHolder.headerLayout.setVisibility(View.VISIBLE);
                    messageViewHolder.contentLayout.setVisibility(View.GONE);
                    messageViewHolder.loadingBar.setVisibility(View.GONE);
                    messageViewHolder.playIcon.setVisibility(View.VISIBLE);
                    messageViewHolder.sizeText.setText(TagHelper.formatLabel(tagInfo.getLabel()));
                    messageViewHolder.sizeText.setTextColor(ColorUtils.getThemeColor(this.context, R.attr.primaryTextColor, 0));
                } else {
                    messageViewHolder.headerLayout.setVisibility(View.GONE);
                    messageViewHolder.contentLayout.setVisibility(View.VISIBLE);
                    if (messageViewHolder.expiryText != null) {
                        messageViewHolder.expiryText.setText(tagInfo.getExpiry());
                    }
                    if (messageViewHolder.durationText != null) {
                        messageViewHolder.durationText.setText(tagInfo.getDuration());
                    }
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
                // On Android 10 and later in dark mode the footer's background is recolored and
                // its texts turn white (-1 is 0xFFFFFFFF); the cast requires that background to be
                // a GradientDrawable.
                if (DialogUtils.isDarkMode(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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

    /**
     * Returns the renderer's title for the feed, or null for a null item.
     */
    private String getItemSummary(ChatItem chatItem) {
        if (chatItem == null) {
            return null;
        }
        return this.activeHolder.formatItemTitle(chatItem.getFeed());
    }

    /**
     * Resets the shared comment layout parts to hidden and shows upload progress for feeds not yet
     * on the server, then fills the file name and thumbnail, the header preview and the page
     * comment as a quote.
     */
    private void bindMessageText(MessageViewHolder viewHolder, ChatItem chatItem) {
        if (viewHolder.uploadProgress != null) {
            if (chatItem.getFeed().isServerFeed()) {
                viewHolder.uploadProgress.setVisibility(View.GONE);
            } else {
                viewHolder.uploadProgress.setVisibility(View.VISIBLE);
            }
        }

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

        // A type-60 page without a thumbnail is skipped; a type-60 page with a thumbnail, or any
        // other page type, binds the file name and thumbnail.
        if ( (page != null) && ( (page.getPageType() != 60) || page.hasThumbnail())) {
            bindFileName(viewHolder, chatItem, true);
        }

        setPreviewText(viewHolder, StatusMessages.getHeaderText(chatItem.getFeed()));

        bindQuote(viewHolder, chatItem, comment);
    }

    /**
     * Builds "[TAGICON] header" inside a format string, replaces the placeholder with a file icon
     * and colors the part before the label with the sender side's accent. The prefix span covers
     * the formatted length minus the label length from the start, so it matches only when the
     * label ends the format.
     */
    private void bindTagLabel(MessageViewHolder messageViewHolder, ChatItem chatItem) {
        // Newlines in the header are removed so the label stays on one line.
        String label = "[TAGICON] " + StatusMessages.getHeaderText(chatItem.getFeed()).replace("\n", "");
        String formattedString = AppContext.getFormattedString(R.string.tag_label_format, label);
        int prefixColor;
        int textColor;
        if (chatItem.isMine()) {
            prefixColor = this.myAccentColor;
            textColor = this.myTextColor;
        } else {
            prefixColor = this.peerAccentColor;
            textColor = this.peerTextColor;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(formattedString);
        // 9 is the length of the "[TAGICON]" placeholder
        builder.setSpan(createIconSpan(chatItem, IconType.FILE), formattedString.indexOf("[TAGICON]"), formattedString.indexOf("[TAGICON]") + 9, 33);
        // A missing accent falls back to the label theme color; the whole text falls back to the
        // primary text attribute when the side's text color is 0.
        if (prefixColor == 0) {
            prefixColor = ColorUtils.getThemeColor(this.context, R.attr.labelTextColor, 0);
        }
        builder.setSpan(new ForegroundColorSpan(prefixColor), 0, formattedString.length() - label.length(), 33);
        messageViewHolder.labelText.setText(builder);
        messageViewHolder.labelText.setTextColor(textColor == 0 ? ColorUtils.getThemeColor(this.context, R.attr.primaryTextColor, 0) : textColor);
    }

    /**
     * Binds a comment placed at a position on a page: upload progress, a preview of the page with
     * the comment marker, and the comment text. A missing position comment is logged and the row
     * is left unbound.
     */
    private void bindPositionComment(MessageViewHolder holder, ChatItem chatItem) {
        CommentPositionBinder commentPositionBinder = chatItem.getFeed().getPagePositionComment();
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
        // The preview is drawn through a post to the preview view's queue, so it runs after this
        // bind returns.
        showPositionPreview(holder, page, commentPositionBinder);
        String stringFromComment2 = CommentUtil.getTitle(commentPositionBinder);
        if (holder.bodyText != null) {
            holder.bodyText.setTag(chatItem);
            holder.bodyText.setVisibility(View.VISIBLE);
            if (commentPositionBinder.isModified()) {
                // Edited comments get the edit marker literal appended; bindNameText and bindQuote
                // append the same literal for modified notes.
                holder.bodyText.setText(stringFromComment2 + "~!@#_EDIT_TAG_~!@#");
            } else {
                holder.bodyText.setText(stringFromComment2);
            }
        }
    }

    /**
     * Binds a shared contact card. An already parsed vCard binds at once and is also stored on the
     * footer for later taps; otherwise the resource's content path is resolved and parsed on the
     * thread pool, and bindVCard runs with the result.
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
            public void onProgress(String str, long j, long j2) {
            }

            @Override
            public void onError(String key, int code, String message) {
                Log.e("ChatListViewAdapter", "download errorCode={},errorMessage={}", Integer.valueOf(code), message);
            }

            private void bindLoadedVCard(ChatItem chatItem, MessageViewHolder holder, String key, VCard card) {
                // Marks the item loaded, binds the card and drops the finished task from
                // pendingTasks; the null check covers a map already cleared by releaseResources.
                chatItem.setLoaded(true);
                ChatListViewAdapter.this.bindVCard(holder, chatItem, card);
                if (ChatListViewAdapter.this.pendingTasks != null) {
                    ChatListViewAdapter.this.pendingTasks.remove(key);
                }
            }

            @Override
            public void onSuccess(String key, String contentPath) {
                // The first argument is true when the resource's content length exceeds 64000. The
                // callback receives the parsed card or null, and bindVCard turns a null card into
                // a plain file row.
                VCardParseTask vCardParseTask = new VCardParseTask(resource.getContentLength() > 64000L, card -> bindLoadedVCard(chatItem, holder, contentPath, card));
                vCardParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentPath);
                if (ChatListViewAdapter.this.pendingTasks != null) {
                    // Tracked by content path so releaseResources can cancel it; a second bind of
                    // the same path replaces the earlier map entry.
                    ChatListViewAdapter.this.pendingTasks.put(contentPath, vCardParseTask);
                }
            }
        });
    }
	private static final String TAG = "ChatListViewAdapter";
    /**
     * Values of the workflow update action that bindWorkflowInfo compares with
     * getWorkflowUpdateAction for type-1331 feeds.
     */
    private static final String ACTION_ADD_STEP = "ADD_STEP";
    private static final String ACTION_DELETE_STEP = "DELETE_STEP";
    private static final String ACTION_UPDATE_STEP = "UPDATE_STEP";
    /**
     * Same context as the context field; the constructor sets both.
     */
    private Context mContext;

    /**
     * Name for the shared flag list used by isFirstInGroup at the row's own position.
     */
    private List<Boolean> mGroupBreaks;

    /**
     * The same chat helper as actionHelper, read by initThemeColors.
     */
    private ChatHelper mTheme;
	// colors for the own feeds
	private int mOwnTextColor = 0;
	private int mOwnIconColor = 0;
	private int mOwnQuoteIconColor = 0;
	private int mOwnSubFeedColor = 0;
	private int mOwnFailedSubFeedColor = 0;
	private int mLinkColor = 0;
	// colors for the feeds of others
	private int mTextColor = 0;
	private int mIconColor = 0;
	private int mQuoteIconColor = 0;
	private int mSpanIconColor = 0;
	private int mStarIconColor = 0;
	private int mAccentColor = 0;

	/**
	 * Icon color for event rows (view types 3, 20, 21 and 23) in createIconSpan, taken from the
	 * helper's system icon color.
	 */
	private int mSystemIconColor = 0;
	private int mDoubleTickColor = 0;

    private boolean mEditMode = false;
    private int mHighlightedPosition = 0;

    private User mUser;

    private Bitmap mDefaultImage;
    private Bitmap mDefaultAvatar;
    private Bitmap mTimeIcon;

    // icons, created on first use; the "own" ones are tinted for the user's own feeds
    private BitmapDrawable mQuoteIcon;
    private BitmapDrawable mOwnQuoteIcon;
    private BitmapDrawable mFileIcon;
    private BitmapDrawable mOwnFileIcon;
    private BitmapDrawable mMeetIcon;
    private BitmapDrawable mOwnMeetIcon;
    private BitmapDrawable mTodoIcon;
    private BitmapDrawable mOwnTodoIcon;
    private BitmapDrawable mTransactionIcon;
    private BitmapDrawable mOwnTransactionIcon;

    /**
     * Applied to the freshly made file icon of a type-1200 feed whose workflow has status 30 and
     * is not completed.
     */
    private ColorFilter mDisabledFilter;

    /**
     * Returns an ImageSpan for an inline icon. The color depends on view type: comment types 2, 24
     * and 25 use quote or icon colors by sender, event types the system color, all others the
     * sender's icon color. Drawables are made once per kind and side and then shared, so
     * recoloring one recolors every span already using it.
     */
    private ImageSpan createIconSpan(ChatItem item, IconType iconType) {
        int color;
        int viewType = item.getViewType();
        if (viewType == 2 || viewType == 24 || viewType == 25) {
            if (iconType == IconType.QUOTE) {
                if (item.isMine()) {
                    color = mOwnQuoteIconColor;
                } else {
                    color = mQuoteIconColor;
                }
            } else if (item.isMine()) {
                color = mOwnIconColor;
            } else {
                color = mIconColor;
            }
        } else if (viewType == 3 || viewType == 20 || viewType == 21 || viewType == 23) {
            color = mSystemIconColor;
        } else if (item.isMine()) {
            color = mOwnIconColor;
        } else {
            color = mIconColor;
        }

        boolean alignBottom = false;
        BitmapDrawable drawable = null;

        switch ( iconType ) {
            case QUOTE: {
                int quoteRes = Drawables.ic_quote;
                if (item.isMine()) {
                    if (mOwnQuoteIcon == null) {
                        mOwnQuoteIcon = loadIconDrawable(quoteRes);
                    }

                    // A color of 0 keeps whatever filter the cached drawable already carries from
                    // an earlier call.
                    if (color != 0) {
                        mOwnQuoteIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mOwnQuoteIcon;
                } else {
                    if (mQuoteIcon == null) {
                        mQuoteIcon = loadIconDrawable(quoteRes);
                    }

                    if (color != 0) {
                        mQuoteIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mQuoteIcon;
                }
                // Quote icons align to the bottom of the line; every other kind aligns to the
                // baseline.
                alignBottom = true;
                break;
            }

            case FILE: {
                Feed feed = item.getFeed();
                Workflow workflow = feed.getWorkflow();
                // A type-1200 feed whose workflow has status 30 and is not completed gets a new,
                // uncached icon with the disabled filter, so the cached file icons keep their
                // colors.
                if (feed.getType() == 1200 && workflow != null && workflow.getStatus() == 30 &&
                        !feed.isCompleted()) {
                    drawable = loadIconDrawable(Drawables.ic_file);
                    drawable.setColorFilter(mDisabledFilter);
                    break;
                }

                int fileRes = Drawables.ic_file;
                if (item.isMine()) {
                    if (mOwnFileIcon == null) {
                        mOwnFileIcon = loadIconDrawable(fileRes);
                    }

                    if (color != 0) {
                        mOwnFileIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mOwnFileIcon;
                } else {
                    if (mFileIcon == null) {
                        mFileIcon = loadIconDrawable(fileRes);
                    }

                    if (color != 0) {
                        mFileIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mFileIcon;
                }
                break;
            }

            case MEET: {
                int meetRes = Drawables.ic_meet;
                if (item.isMine()) {
                    if (mOwnMeetIcon == null) {
                        mOwnMeetIcon = loadIconDrawable(meetRes);
                    }
                    if (color != 0) {
                        mOwnMeetIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mOwnMeetIcon;
                } else {
                    if (mMeetIcon == null) {
                        mMeetIcon = loadIconDrawable(meetRes);
                    }
                    if (color != 0) {
                        mMeetIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mMeetIcon;
                }
                break;
            }

            case TODO: {
                int todoRes = Drawables.ic_todo;
                if (item.isMine()) {
                    if (mOwnTodoIcon == null) {
                        mOwnTodoIcon = loadIconDrawable(todoRes);
                    }
                    if (color != 0) {
                        mOwnTodoIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mOwnTodoIcon;
                } else {
                    if (mTodoIcon == null) {
                        mTodoIcon = loadIconDrawable(todoRes);
                    }
                    if (color != 0) {
                        mTodoIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                    }
                    drawable = mTodoIcon;
                }
                break;
            }

        case TRANSACTION: {
                    // Transaction icons use the file image but have their own cached drawables, so
                    // their tint is independent of file spans.
                    int transactionRes = Drawables.ic_file;
                    if (item.isMine()) {
                        if (mOwnTransactionIcon == null) {
                            mOwnTransactionIcon = loadIconDrawable(transactionRes);
                        }
                        if (color != 0) {
                            mOwnTransactionIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                        }
                        drawable = mOwnTransactionIcon;
                    } else {
                        if (mTransactionIcon == null) {
                            mTransactionIcon = loadIconDrawable(transactionRes);
                        }
                        if (color != 0) {
                            mTransactionIcon.setColorFilter(new LightingColorFilter(0xff000000, color));
                        }
                        drawable = mTransactionIcon;
                    }
                    break;
                }
        }

        // Returns null when no drawable was chosen for the kind.
        if (drawable == null) {
            return null;
        }

        ImageSpan imageSpan = new ImageSpan(drawable, alignBottom ? ImageSpan.ALIGN_BOTTOM : ImageSpan
                .ALIGN_BASELINE);
        return imageSpan;
    }

    /**
     * Sets the sender side's text color on a FlexibleRichTextView or a TextView; null arguments,
     * other view types and a color of 0 leave the view unchanged.
     */
    private void applyTextColor(ChatItem item, View view) {
        if (item != null && view != null) {
            int color = mTextColor;

            if (item.isMine()) {
                color = mOwnTextColor;
            } else {
                color = mTextColor;
            }

            if (view instanceof FlexibleRichTextView) {
                if (color != 0) {
                    ((FlexibleRichTextView) view).setTextColor(color);
                }
            } else if (view instanceof TextView) {
                if (color != 0) {
                    ((TextView) view).setTextColor(color);
                }
            }
        }
    }

    /**
     * Shows a parsed contact: the formatted name, and the first photo or initials from given and
     * family names. A null card, or any exception while binding, posts a reset that turns the row
     * into a plain file row with view type 8.
     */
    private void bindVCard(MessageViewHolder holder, final ChatItem item, VCard card) {
        if (card == null) {
            View nameView = holder.contactName;
            if (nameView != null) {
                nameView.post(new Runnable() {
                    @Override
                    public void run() {
                        resetVcfToFile(item);
                    }
                });
            }
            return;
        }

        try {
            View root = holder.contactCard;
            if (root != null) {
                root.setTag(R.id.tag_vcard, card);
            }
            // The card is stored on the item so later binds of this item take the direct path in
            // bindContactCard.
            item.setVCard(card);
            SimpleProperty formattedName = card.getFormattedName();
            // Without a formatted name the name line is empty, while the initials still come from
            // the structured name.
            String name = formattedName != null ? (String) formattedName.getValue() : "";

            StructuredName structuredName = card.getStructuredName();
            String first_name = "";
            String last_name = "";
            if (structuredName != null) {
                first_name = structuredName.getGiven();
                last_name = structuredName.getFamily();
            }

            List<Photo> listPhoto = card.getPhotos();
            if (listPhoto != null && !listPhoto.isEmpty()) {
                byte[] photoData = listPhoto.get(0).getData();

                View image = holder.contactAvatar;
                if (image != null) {
                    image.setVisibility(View.VISIBLE);
                    // Only the first photo's data is used; further photos are ignored.
                    holder.contactAvatar.setAvatarData(photoData, DisplayNames.combineInitials(first_name, last_name));
                }
            } else {
                View image = holder.contactAvatar;
                if (image != null) {
                    image.setVisibility(View.VISIBLE);
                    holder.contactAvatar.setImagePath(null, DisplayNames.combineInitials(first_name, last_name));
                }
            }


            TextView message = holder.contactName;
            if (message != null) {
                message.setText(name);
                message.setVisibility(View.VISIBLE);
            }

            View tips = holder.contactHint;
            if (tips != null) {
                tips.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            View view = holder.contactName;
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        resetVcfToFileAgain(item);
                    }
                });
            }
        }
    }

    /**
     * Binds an audio or video message: header, description text, the play button's icon and
     * enabled state, a lock overlay when the media content is missing or unavailable, and loading
     * indicators driven by the item's loading flag.
     */
    private void bindMediaFeed(MessageViewHolder holder, ChatItem item, Context context) {
        bindMediaHeader(holder, item);
        bindDescription(holder, item, context);

        if (holder.playIcon != null) {
            // The play button hides while loading and carries the item so onClick can find it.
            holder.playIcon.setVisibility(item.isLoading() == true ? View.GONE : View.VISIBLE);
            holder.playIcon.setTag(item);
        }

        Object obj = item.getPlayState();
        // When the play state is not a PlaybackMode, the button image is not reset, so a recycled row
        // keeps its previous icon.
        if (obj instanceof PlaybackMode) {
            PlaybackMode state = (PlaybackMode) obj;
            if (holder.playIcon != null) {
                if (state == PlaybackMode.PLAYING) {
                    holder.playIcon.setImageResource(Drawables.ic_pause);
                } else {
                    holder.playIcon.setImageResource(Drawables.ic_play);
                }
            }
        }

        if (holder.lockedOverlay != null) {
            MediaContent mediaContent = item.getFeed().getMediaContent();
            // A locked item also disables the play button, so taps on it do nothing.
            boolean locked = mediaContent == null || !mediaContent.isAvailable() ? true : false;

            holder.lockedOverlay.setVisibility(locked ? View.VISIBLE : View.GONE);
            if (holder.playIcon != null) {
                holder.playIcon.setEnabled(!locked);
            }
        }

        if (holder.loadingIcon != null) {
            holder.loadingIcon.setVisibility(item.isLoading() == true ? View.VISIBLE : View.GONE);
        }

        if (holder.loadingBar != null) {
            holder.loadingBar.setVisibility(item.isLoading() == true ? View.VISIBLE : View.GONE);
            // The bar shows the feed's progress truncated to int.
            holder.loadingBar.setProgress((int) item.getFeed().getProgress());
        }
    }

    /**
     * Fills a workflow-style row by feed type: 604 a to-do with the affected user, 1200 a workflow
     * with its assignees, 1220 a transaction with its first party, 1310, 1320 and 1321 step feeds,
     * and 1331 step add, delete and update actions. Other types only get the time.
     */
    private void bindWorkflowInfo(MessageViewHolder holder, ChatItem item, Context context) {
        Feed feed = item.getFeed();

        if (holder.timeText != null) {
            holder.timeText.setText(DateTimeUtils.formatTimeWithFlags(feed.getTimestamp()));
        }

        String wft_content = "";
        switch ( item.getFeedType() ) {
            case 604: {
                TaskEntity target = feed.getTodo();
                if (target != null) {
                    User targetUser = feed.getEffectedUser();
                    if (targetUser != null) {
                        // A disabled target user shows the deactivated text; otherwise the text
                        // carries the user's phone number. Without a target user the description
                        // is empty.
                        if (targetUser.isDisabled()) {
                            wft_content = AppContext.getResourceString(R.string.target_feed_deactivated);
                        } else {
                            wft_content = AppContext.getFormattedString(R.string.target_feed_by, targetUser.getPhoneNumber());
                        }
                    }

                    if (holder.titleText != null) {
                        holder.titleText.setText(target.getName());
                        holder.titleText.setEnabled(true);
                    }

                    if (holder.actionView != null) {
                        holder.actionView.setEnabled(true);
                    }
                }

                TextView contentView = holder.descriptionText;
                if (contentView != null) {
                    contentView.setText(wft_content);
                }
                break;
            }

            case 1200: {
                Workflow workitem = feed.getWorkflow();
                TextView contentView = holder.descriptionText;

                Workflow workflow = feed.getWorkflow();

                if (holder.titleText != null) {
                    if (workitem != null) {
                        holder.titleText.setText(workflow.getName());
                    }
                    holder.titleText.setEnabled(true);
                }

                if (holder.actionView != null) {
                    holder.actionView.setEnabled(true);
                }

                if (workitem != null) {
                    // A single assignee shows one name, or the deactivated label for a deactivated
                    // member.
                    if (workitem.hasSingleAssignee()) {
                        Assignee form = (Assignee) workitem.getAssignees().get(0);
                        Member member_ = form.getMember();

                        String name = member_.isDeactivated() ? AppContext.getResourceString(R.string.deactivated_member_name) : UserHelper.getMemberName(member_);
                        String form_content = AppContext.getFormattedString(R.string.assigned_to_one, name);
                        wft_content = form_content;
                    } else {
                        List<? extends Assignee> userForms_ = workitem.getAssignees();
                        List<Member> members = new ArrayList<Member>();
                        boolean deactivated = false;
                        for (Object entry : userForms_) {
                            Assignee assignee = (Assignee) entry;
                            members.add(assignee.getMember());
                            // Only the first assignee is tested for deactivation, because the list
                            // holds exactly one member only during the first iteration.
                            if ( members.size() == 1 && AssigneeUtils.isDeactivated(assignee) ) {
                                deactivated = true;
                            }
                        }

                        Member first_member = members.get(0);
                        String first_name = deactivated ? context.getString(R.string.deactivated_member_name) : UserHelper.getMemberName
                                (first_member);
                        int lm_size = members.size();
                        String form_content;

                        // Example: three assignees give the many format with the first name and 2;
                        // two assignees name only the first.
                        if (lm_size == 1) {
                            form_content = AppContext.getFormattedString(R.string.assigned_to_one, first_name);
                        } else if (lm_size == 2) {
                            form_content = AppContext.getFormattedString(R.string.assigned_to_two, first_name);
                        } else {
                            form_content = AppContext.getFormattedString(R.string.assigned_to_many, first_name, (lm_size - 1));
                        }

                        wft_content = form_content;
                    }
                }

                if (contentView != null) {
                    contentView.setText(wft_content);
                }
                break;
            }

            case 1220: {
                Transaction workflow = feed.getTransaction();
                if (holder.titleText != null) {
                    if (workflow != null) {
                        holder.titleText.setText(workflow.getTitle());
                    }
                    holder.titleText.setEnabled(true);
                }

                if (holder.actionView != null) {
                    holder.actionView.setEnabled(true);
                }

                // The related transaction is dereferenced directly, so a 1220 feed must have one.
                List<Transaction.Party> transaction_parties = feed.getRelatedTransaction().getParties();
                User transaction_party_user = null;
                String phone_number = "";

                if (transaction_parties != null && !transaction_parties.isEmpty()) {
                    transaction_party_user = transaction_parties.get(0).getUser();
                }

                boolean deactivated = false;
                if (transaction_party_user != null) {
                    phone_number = transaction_party_user.getPhoneNumber();
                    deactivated = transaction_party_user.isDisabled();
                }

                if (workflow != null) {
                    int status = workflow.getStatus();

                    // Statuses 10, 20, 75 and 50 use the generic feed text, 77 names who cancelled
                    // (or the deactivated text), and any other status goes through the formatter
                    // for that status.
                    if (status == 10 || status == 20 || status == 75 || status == 50) {
                        wft_content = FeedTextHelper.getText(feed, FeedTextHelper.STYLE_DEFAULT);
                    } else if (status == 77) {
                        if (deactivated) {
                            wft_content = AppContext.getResourceString(R.string.transaction_canceled_deactivated);
                        } else {
                            wft_content = AppContext.getFormattedString(R.string.transaction_canceled_by, phone_number);
                        }
                    } else {
                        wft_content = FeedFormatter.Companion.forStatus(status).bind(mContext, feed).getText();
                    }
                } else {
                    Log.w(TAG, "setWorkflowInfo: invalid transaction feed!!");
                }

                TextView contentView = holder.descriptionText;
                if (contentView != null) {
                    contentView.setText(wft_content);
                }
                break;
            }

            case 1310:
            case 1320:
            case 1321: {
                // Step feeds without step data leave the row as it was.
                if (feed.getStepData() != null) {
                    if (holder.titleText != null) {
                        String stepTitle = StepHelper.getStepTitle(feed);

                        if (!TextUtils.isEmpty(stepTitle)) {
                            holder.titleText.setText(stepTitle);
                        } else {
                            holder.titleText.setText("");
                        }
                        holder.titleText.setEnabled(true);
                    }

                    int feedType = item.getFeedType();
                    if (feedType == 1310) {
                        if (holder.descriptionText != null) {
                            holder.descriptionText.setText(mContext.getString(R.string.step_feed_1310));
                        }
                    } else if (feedType == 1320) {
                        if (holder.descriptionText != null) {
                            holder.descriptionText.setText(mContext.getString(R.string.step_feed_1320));
                        }
                    } else if (feedType == 1321) {
                        if (holder.descriptionText != null) {
                            holder.descriptionText.setText(mContext.getString(R.string.step_feed_1321));
                        }
                    }

                    if (holder.actionView != null) {
                        holder.actionView.setEnabled(true);
                    }
                }
                break;
            }

            case 1331: {
                User actor = feed.getActor2();
                String actorName;
                if (actor.isDisabled()) {
                    actorName = context.getString(R.string.deactivated_user_name);
                } else {
                    actorName = DisplayNames.userFullName(actor);
                }

                WorkflowStep step = feed.getWorkflowStep();
                String stepTitle;
                boolean titleEnabled = true;
                boolean titleVisible;
                if (TextUtils.equals(feed.getWorkflowUpdateAction(), ACTION_DELETE_STEP)) {
                    int count = feed.getDeletedWorkflowStepsCount();
                    // More than one deleted step shows a count and hides the title; one deleted
                    // step shows its name, disabled.
                    if (count > 1) {
                        wft_content = AppContext.getFormattedString(R.string.steps_removed, actorName, count);
                        titleVisible = false;
                    } else {
                        wft_content = AppContext.getFormattedString(R.string.step_removed, DisplayNames.actorFullNameFromFeed(feed), actorName);
                        titleVisible = true;
                    }
                    stepTitle = step.getName();
                    titleEnabled = false;
                } else {
                    if (TextUtils.equals(feed.getWorkflowUpdateAction(), ACTION_ADD_STEP)) {
                        int stepType = feed.getWorkflowStep().getType();
                        // Step types 60 and 74 share one string; unlisted types ask the formatter
                        // for their step type.
                        if (stepType == 60) {
                            wft_content = AppContext.getFormattedString(R.string.step_added_type_60, actorName);
                        } else if (stepType == 74) {
                            wft_content = AppContext.getFormattedString(R.string.step_added_type_60, actorName);
                        } else if (stepType == 30) {
                            wft_content = AppContext.getFormattedString(R.string.step_added_type_30, actorName);
                        } else if (stepType == 31) {
                            wft_content = AppContext.getFormattedString(R.string.step_added_type_31, actorName);
                        } else if (stepType == 20) {
                            wft_content = AppContext.getFormattedString(R.string.step_added_type_20, actorName);
                        } else if (stepType == 40) {
                            wft_content = AppContext.getFormattedString(R.string.step_added_type_40, actorName);
                        } else if (stepType == 41) {
                            wft_content = AppContext.getFormattedString(R.string.step_added_type_41, actorName);
                        } else if (stepType == 50) {
                            wft_content = AppContext.getFormattedString(R.string.step_added_type_50, actorName);
                        } else if (stepType == 70) {
                            wft_content = AppContext.getFormattedString(R.string.step_added_type_70, actorName);
                        } else if (stepType == 72) {
                            wft_content = AppContext.getFormattedString(R.string.step_added_type_72, actorName, context.getString(R.string.step_type_72_name));
                        } else {
                            wft_content = FeedFormatter.Companion.forStepType(StepType.fromValue(stepType)).bind(mContext, feed).getText();
                        }
                        String displayTitle = step.getBaseTitle();
                        // The base title is preferred, with the step name as fallback when it is
                        // empty.
                        stepTitle = TextUtils.isEmpty(displayTitle) ? step.getName() : displayTitle;
                    } else {
                        // other actions show no step title
                        TextUtils.equals(feed.getWorkflowUpdateAction(), ACTION_UPDATE_STEP);
                        stepTitle = "";
                    }
                    titleVisible = true;
                }

                TextView contentView = holder.descriptionText;
                if (contentView != null) {
                    contentView.setText(wft_content);
                }

                if (holder.titleText != null) {
                    holder.titleText.setText(stepTitle);
                    holder.titleText.setEnabled(titleEnabled);
                    holder.titleText.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
                }

                if (holder.actionView != null) {
                    holder.actionView.setEnabled(titleEnabled);
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Copies colors from the chat helper: every other-side color except the accent takes the text
     * color, and every own-side color takes the own text color. When the override resource flag is
     * on, all own-side colors become one fixed color resource, also when there is no helper.
     */
    private void initThemeColors() {

        if ( mTheme != null ) {
            mDoubleTickColor = mTheme.getDoubleTickColor();
            mSystemIconColor = mTheme.getSystemIconColor();

            mTextColor = mTheme.getTextColor();
            mIconColor = mTheme.getTextColor();
            mQuoteIconColor = mTheme.getTextColor();
            mSpanIconColor = mTheme.getTextColor();
            mStarIconColor = mTheme.getTextColor();
            mAccentColor = mTheme.getAccentColor();

            mOwnTextColor = mTheme.getOwnTextColor();
            mOwnIconColor = mTheme.getOwnTextColor();
            mOwnQuoteIconColor = mTheme.getOwnTextColor();
            mOwnSubFeedColor = mTheme.getOwnTextColor();
            mOwnFailedSubFeedColor = mTheme.getOwnTextColor();
            mLinkColor = mTheme.getLinkColor();
        }

        if ( BooleanResourceCache.getInstance().isEnabled(R.bool.override_own_text_color) ) {
            int colorRes = R.color.own_text_override;
            mOwnTextColor = AppContext.getColor(colorRes);
            mOwnIconColor = AppContext.getColor(colorRes);
            mOwnQuoteIconColor = AppContext.getColor(colorRes);
            mOwnSubFeedColor = AppContext.getColor(colorRes);
            mOwnFailedSubFeedColor = AppContext.getColor(colorRes);
        }
    }

    /**
     * Meet info and link quote first, then the transaction flow and the board comment quote.
     */
    private void bindContentWithExtras(MessageViewHolder holder, ChatItem item, Context context) {
        bindContent(holder, item, context);
        bindExtras(holder, item, context);
    }

    /**
     * Rebuilds the attachment rows from scratch: clears the container, marks the item's files as
     * bound and adds one row per file, then shows the first file view if the holder has any.
     */
    private void bindAttachments(ChatItem item, MessageViewHolder holder) {
        if (item == null) {
            return;
        }

        Feed feed = item.getFeed();
        List<FileResource> files = feed.getEmailAttachments();

        if (files == null || files.isEmpty()) {
            return;
        }

        clearContainer(holder);
        item.setFilesBound(true);

        int i = 0;
        for (FileResource file : files) {
            // The running index gives each file view its position in the feed's attachment list.
            addAttachmentView(holder.contentContainer, file, item, i);
            ++i;
        }

        if (holder != null && holder.fileViews != null && holder.fileViews.length > 0) {
            View img = holder.fileViews[0];
            img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false only when the previous row is a bubble type (not 20, 21, 3, 30 or 31), has the
     * same actor id, and the shared flag at this position is false. Positions 0 and 1 and
     * out-of-range positions always count as first. Example: two same-day messages from one user
     * at positions 4 and 5 make position 5 not first.
     */
    private boolean isFirstInGroup(int position) {
        if (position > 1 && position < getCount()) {
            Feed feed1 = getItem(position - 1).getFeed();
            Feed feed2 = getItem(position).getFeed();
            int msgType1 = getItem(position - 1).getViewType();
            if (msgType1 != 20 &&
                    msgType1 != 21 &&
                    msgType1 != 3 &&
                    msgType1 != 30 &&
                    msgType1 != 31 &&
                    TextUtils.equals(feed1.getActor2().getId(), feed2.getActor2().getId()) &&
                    !mGroupBreaks.get(position).booleanValue())
                return false;
        }

        return true;
    }

    // The row's position in the shown items, -1 when it is not shown.
    private int getItemPosition(ChatItem item) {
        // indexOf uses equals and scans the rows, and it runs several times per bind through
        // bindTimeAndSender, bindAvatar and updateIconVisibility.
        return items.indexOf(item);
    }

    private void bindTodoFeed(MessageViewHolder holder, ChatItem item, Context context) {
        if (item == null) {
            return;
        }

        Feed feed = item.getFeed();
        FeedEntry reference = feed.getFlow();
        if (reference == null) {
            return;
        }

        Entity object = reference.getBaseObject();
        if (object instanceof Todo) {
            Todo todo = (Todo) object;

            String todo_string = todo.isDeleted() == true ? AppContext.getResourceString(R.string.todo_deleted) : todo.getTitle();
            setPreviewText(holder, todo_string);
        }
    }

    private Entity avatarLoader;

    // A meet item with exactly two members and no scheduled start time
    private static boolean isEmptyTransaction(ChatItem item) {
        // Also requires view type 30 and a board that is not an external account; newView and
        // getItemViewType both use the result to choose the empty banner layout.
        int viewType = item.getViewType();
        boolean isEmpty = false;
        if (viewType != 30) {
            return false;
        }
        Feed feed = item.getFeed();
        if (feed != null && feed.getMeet() != null) {
            UserBinder userBinder = feed.getMeet();
            BoardCollaborator board = userBinder.getBoard();
            if (board != null && !board.isExternalAccount()
                    && userBinder.getRecordingSettings().getMembers().size() == 2
                    && userBinder.getScheduledStartTime() == 0L) {
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    // Feed types that are not shown in the chat list
    private boolean isVisibleMessage(Feed feed) {
        // Type 200 is visible unless its state code is 5 or 6, a null feed is not visible, and any
        // type not listed is visible. bindAttachmentVisibility uses the result to hide the status
        // view.
        if (feed == null) return false;
        switch (feed.getType()) {
            case 200:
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
            default:
                return true;
        }
    }

    /**
     * Mirror of isFirstInGroup looking at the next row: false when the next row is a bubble type
     * from the same user id and its flag is false. The last row always ends a group. It compares
     * user ids where isFirstInGroup compares actor ids.
     */
    private boolean isLastInGroup(int position) {
        if (position < getCount() - 1) {
            Feed nFeed = getItem(position + 1).getFeed();
            Feed feed = getItem(position).getFeed();
            int nItemViewType = getItem(position + 1).getViewType();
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

    /**
     * Decides whether read receipts show. Each later source replaces the earlier one: the resource
     * flag, then the helper's chat flag, then the current user's permission; the notification
     * manager's setting and a false allowActions must also hold. Example: resource on, helper off
     * and the user allowed give true.
     */
    private boolean canShowPreview() {
        boolean pushEnabled = BooleanResourceCache.getInstance().isEnabled(R.bool.message_preview_enabled);
        if (actionHelper != null) {
            pushEnabled = actionHelper.isChatEnabled();
        }

        if (MyProfileInteractorImpl.getInstance().getCurrentUser() != null) {
            pushEnabled = MyProfileInteractorImpl.getInstance().getCurrentUser().isAllowed();
        }

        boolean showSecurePreview = true;
        if (MepCoreManager.getInstance().getNotificationManager() != null) {
            showSecurePreview = MepCoreManager.getInstance().getNotificationManager().isEnabled();
        }
        return pushEnabled && showSecurePreview && !allowActions;
    }

    /**
     * Shows a file flow: the name as preview text, a creator line from the page's creator or the
     * original resource, and the thumbnail. A base object that is neither file nor page leaves the
     * name empty and hides the thumbnail.
     */
    private void bindFileEntry(MessageViewHolder holder, ChatItem item, Context context) {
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
        User creator = page != null ? page.getCreator() : null;
        if (creator == null && fileItem != null) {
            FileResource originalResource = fileItem.getOriginalResource();
            if (originalResource != null) {
                creator = originalResource.getResource();
            }
        } else if (fileItem == null) {
            Log.w("ChatListViewAdapter", "bindFileEntry: file not exist!");
        }

        // Preview text is set even when the name is empty, which clears the previous row's
        // preview.
        setPreviewText(holder, fileName);

        if (holder.timestampText != null) {
            String name = DisplayNames.userDisplayName(creator);
            holder.timestampText.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                holder.timestampText.setText(AppContext.getFormattedString(R.string.creator_name_format, name));
            }
        }

        boolean needVideoIcon = true;
        bindImageThumbnail(holder, fileItem, page, needVideoIcon);
    }


    /**
     * Posts the preview bind to the preview view's queue: a page without a thumbnail path gets a
     * generated placeholder, one with a path loads by URL, and both pass the comment index, page
     * size, marker position and rotation. Deleted or missing pages are only logged.
     */
    private void showPositionPreview(final MessageViewHolder holder, final BinderPage page, final CommentPositionBinder commentPositionBinder) {
        if (page != null && !page.isDeleted()) {
            String thumbPath = page.getThumbnailPath();
            if (TextUtils.isEmpty(thumbPath)) {
                holder.commentPreview.post(() -> bindVideoPreview(page, holder, commentPositionBinder));
            } else {
                holder.commentPreview.post(() -> bindVideoPreviewUrl(holder, thumbPath, commentPositionBinder, page));
            }
        } else {
            Log.e("ChatListViewAdapter", "showPositionPreview: the page is invalid!");
        }
    }

    /**
     * Shows the comment's description as preview text, then the page preview when the page exists
     * and is not deleted; base objects of other kinds are ignored.
     */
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
            if (!TextUtils.isEmpty(timeString)) {
                setPreviewText(holder, timeString);
            }

            if (page == null || page.isDeleted()) {
                Log.w("ChatListViewAdapter", "setFlowBaseFile: the page that position comment based on is deleted!");
            } else {
                bindVideoItem(holder, page, commentPositionBinder, item);
            }
        }
    }


    /**
     * Sets the subtitle to a meet icon followed by the binder's display name with newlines
     * removed; an empty name leaves the subtitle as it was.
     */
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
            displayName = displayName.replace("\n", "");
            String fullName = "[ICONTAG] " + displayName;
            Spannable sp = new SpannableString(fullName);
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


    /**
     * Fills a reference row for transaction feeds: title and time first, then an owner line per
     * feed type. The actor is the "you" string when isActorAvailable is true, otherwise the feed
     * subtitle.
     */
    private void bindMessageContent(MessageViewHolder holder, ChatItem item) {
        Feed feed = item.getFeed();
        Transaction transaction = feed.getTransaction();
        if (holder.assigneeText != null) {
            if (transaction != null) {
                holder.assigneeText.setText(transaction.getTitle());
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
                String actorName;
                if (feed.isActorAvailable()) {
                    actorName = context.getString(R.string.you);
                } else {
                    actorName = StatusMessages.getSubtitle(feed);
                }
                int stepType = feed.getTransactionType();
                String status;
                // Transaction types 10, 20, 50, 75 and 77 use fixed strings; any other type asks
                // the handler registered for that type to build the title.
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
            // Draft, waiting-for, completed and cancelled wording per transaction type; the
            // assignee is the first step's assignee, named as myself when it is me.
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
                        int stepType = transaction.getType();
                        if (stepType == 10) {
                            if (isDraft) {
                                holder.ownerText.setText(context.getString(R.string.sign_draft_by_actor, actorName));
                            } else if (feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty()) {
                                User assignee = ((Transaction.TransactionStep) feed.getTransactionSteps().get(0)).getAssignee();
                                String assigneeName = assignee.isMyself2() ? AppContext.getResourceString(R.string.myself) : DisplayNames.userDisplayName(assignee);
                                holder.ownerText.setText(context.getString(R.string.sign_waiting_for_user, assigneeName));
                            } else if (feed.getTransactionStatus() == 30) {
                                holder.ownerText.setText(context.getString(R.string.sign_completed));
                            } else if (feed.getTransactionStatus() == 40) {
                                holder.ownerText.setText(context.getString(R.string.sign_cancelled));
                            }
                        } else if (stepType == 20) {
                            if (isDraft) {
                                holder.ownerText.setText(context.getString(R.string.payment_draft_by_actor, actorName));
                            } else if (feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty()) {
                                User assignee = ((Transaction.TransactionStep) feed.getTransactionSteps().get(0)).getAssignee();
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
                                User assignee = ((Transaction.TransactionStep) feed.getTransactionSteps().get(0)).getAssignee();
                                String assigneeName = assignee.isMyself2() ? AppContext.getResourceString(R.string.myself) : DisplayNames.userDisplayName(assignee);
                                holder.ownerText.setText(context.getString(R.string.cosign_waiting_for_user, assigneeName));
                            } else if (feed.getTransactionStatus() == 30) {
                                holder.ownerText.setText(context.getString(R.string.cosign_completed));
                            } else if (feed.getTransactionStatus() == 40) {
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
            // Joins the actor and the feed title in one format.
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
            // Today's deadline uses the due-today string for the type; any other day formats the
            // expiration date, which stays empty when the date is today.
            case 1227:
                if (transaction != null) {
                    int stepType = transaction.getType();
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
            // Names who updated the item, using the "you" string when the actor is available.
            case 1229:
                if (transaction != null) {
                    if (holder.ownerText != null) {
                        holder.ownerText.setText(context.getString(R.string.item_updated_by_actor, item.getFeed().isActorAvailable() ? context.getString(R.string.you) : StatusMessages.getSubtitle(feed)));
                    }
                }
                break;
            // The first step's assignee of the activity transaction is the named user; type 77
            // addresses it to me or to that name, while types 10, 20, 75 and 50 use the brief
            // detail text.
            case 1232:
                if (transaction != null) {
                    List<Transaction.TransactionStep> transactionSteps = feed.getActivityTransaction().getSteps();
                    BoardCollaborator actor = null;
                    if (transactionSteps != null && !transactionSteps.isEmpty()) {
                        actor = transactionSteps.get(0).getAssignee();
                    }

                    String name = "";
                    boolean isMyself = false;
                    if (actor != null) {
                        name = DisplayNames.preferredName(actor);
                        isMyself = actor.isMyself2();
                    }

                    int stepType = transaction.getType();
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
            // Type 0 joins the actor and the summary line with a space; other types use the brief
            // multi message.
            case 1225:
                if (transaction != null) {
                    if (transaction.getType() == 0) {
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

    /**
     * Shows a sign document flow: its name as preview, an owner line from the creator, and the
     * document icon in the action container with its background removed.
     */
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

        if (holder.timestampText != null) {
            holder.timestampText.setVisibility(View.VISIBLE);
            String name = DisplayNames.userDisplayName(user);
            holder.timestampText.setText(AppContext.getFormattedString(R.string.owner_name_format, name));
        }

        if (holder.actionContainer != null) {
            holder.actionContainer.setVisibility(View.VISIBLE);
            holder.actionContainer.setBackground(null);
        }
        if (holder.avatarImage != null) {
            holder.avatarImage.setImageResource(R.drawable.sign_document_icon);
            holder.avatarImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a transaction flow: title as subtitle, a custom icon when the transaction has one or
     * the type's icon otherwise, and an owner line from the creator.
     */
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

        String title = transaction.getTitle();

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
            if (EntityIcons.hasIcon(trx)) {
                EntityIcons.loadIcon(context, trx, holder.avatarImage, IconStyle.ACTION_ICON);
            } else {
                holder.avatarImage.setImageResource(BinderActionUtil.getTransactionIconRes(trx));
            }
            holder.avatarImage.setVisibility(View.VISIBLE);
        }

        if (holder.timestampText != null) {
            holder.timestampText.setVisibility(View.VISIBLE);
            String name = DisplayNames.preferredName(trx.getCreator());
            holder.timestampText.setText(AppContext.getFormattedString(R.string.owner_name_format, name));
        }
    }

    /**
     * Quotes the flow comment, or the board comment when the flow has none.
     */
    private void bindLinkItem(MessageViewHolder holder, ChatItem item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeed();
        Note quote = feed.getFlowComment();

        bindQuote(holder, item, quote == null ? feed.getBoardComment() : quote);
    }

    /**
     * The position becomes the data of the EMAIL_RESOURCE action.
     */
    private void onPrimaryAction(ChatItem item, int pos, View v) {
        onEmailResourceClick(item, pos);
    }

    private void onShareAction(ChatItem item, int pos, View v) {
        onEmailResourceShareClick(item, pos);
    }

    /**
     * Binds a status-style row: hides every optional part, then dispatches on feed type, and for
     * type 102 on the flow's base object type: 10 and 70 bind meet info, 20 a file entry, 60 a
     * binder name, 50 a sign document and 80 a transaction.
     */
    private void bindItemView(MessageViewHolder holder, ChatItem item, Context context) {
        // The button row, poll container and body text are used without null checks, so the status
        // layout must have them.
        holder.buttonRow.setVisibility(View.GONE);
        holder.pollContainer.setVisibility(View.GONE);
        holder.bodyText.setVisibility(View.GONE);
        holder.bodyText.setTag(item);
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
            // The action container gets its default background back; the flow binders set it to
            // null when they show it.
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
        if (holder.quoteText != null) {
            holder.quoteText.setVisibility(View.GONE);
        }
        if (holder.contentContainer != null) {
            holder.contentContainer.setVisibility(View.GONE);
        }
        Feed feed = item.getFeed();
        switch (feed.getType()) {
            case 1206:
                bindCommon(holder, item);
                break;
            case 260:
                // Type 260 binds media only when it is a reply to a position comment.
                if (feed.isPositionCommentReply()) {
                    bindAudioContent(holder, item, context);
                }
                break;
            case 1231:
                bindLayout(holder, item);
                break;
            case 102:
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
                        bindContentWithExtras(holder, item, context);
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

    /**
     * Matches belrazo:// followed by any non-whitespace characters within a string.
     */
    public static final Pattern BELRAZO_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "belrazo"));
    /**
     * Name colors for bindSenderName when isFloat is false, outgoing and incoming; 0 means unset.
     */
    private int otherNameColor = 0;
    private int sharedNameColor = 0;

    /**
     * Touch listener for every row; returning true from onTouch marks each event as handled by the
     * row view.
     */
    private static boolean acceptTouch(View v, MotionEvent event) {
        return true;
    }

    private void bindFileContent(MessageViewHolder holder, ChatItem item) {
        if (item == null) {
            return;
        }
        this.bindQuote(holder, item, item.getFeed().getBoardComment());
    }

    /**
     * Forwards SIGN with the time view as anchor; the span and view arguments are not passed on.
     */
    private void onSignClick(ChatItem item, final MessageViewHolder holder, View v, ClickableLinkSpan pageClickInfo) {
        if (null != listener) {
            listener.onItemAction(ChatItemAction.SIGN, item, holder.timeText, null);
        }
    }

    /**
     * minCount is used as the color; 0 keeps the layout's time color.
     */
    private void applyTimeTextColor(ChatItem item, MessageViewHolder holder) {
        if (item == null || holder == null) {
            return;
        }
        if (holder.timeText != null && minCount != 0) {
            holder.timeText.setTextColor(minCount);
        }
    }

    /**
     * Changes the item's viewType field to 28 and notifies, so the list binds its rows again.
     */
    private void setTypeToSign(ChatItem ci) {
        ci.viewType = 28;
        notifyDataSetChanged();
    }

    /**
     * The info line shows the updated time; the action button gets the adapter as click listener
     * only for an empty meet banner.
     */
    private void bindInfoText(MessageViewHolder holder, ChatItem item) {
        if (holder.infoText != null) {
            String infoText = AppContext.getFormattedString(R.string.info_time_format, DateTimeUtils.formatTimeWithFlags(item.getFeed().getUpdatedTime()));
            holder.infoText.setText(infoText);
        }

        if (holder.actionButton != null && isEmptyTransaction(item)) {
            holder.actionButton.setOnClickListener(this);
        }
    }

    /**
     * Used as the reference filter for type-30 transactions in bindFileMessage.
     */
    private static Boolean isCollectionType(Folder folder) {
        // check if folder is collection by its type
        return (folder.getType() == 5);
    }

    /**
     * The page count badge gets a fixed text color on the sender side's color as background, and
     * the accent text takes that color; 0 skips both.
     */
    private void applyHighlightColor(ChatItem item, MessageViewHolder holder) {
        if (item == null || holder == null)
            return;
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

    /**
     * A malformed link URL is only printed, and nothing opens.
     */
    private static void openUrl(final MediaUtils.MediaInfo link, View v) {
        try {
            UiUtils.openUrl(AppContext.getAppContext(), new URL(link.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the file part and then the flow comment quote.
     */
    private void bindMessageContent(MessageViewHolder holder, ChatItem ci, Context context) {
        bindFeedItem(holder, ci, context);
        bindLinkItem(holder, ci);
    }

    private void bindFileInfo(MessageViewHolder holder, Note note, ChatItem item) {
        bindTagView(holder, note, item);
    }

    /**
     * The status view shows only for visible messages whose first page has type 20; every other
     * case hides it.
     */
    private void bindAttachmentVisibility(MessageViewHolder holder, Feed feed) {
        if(holder.statusView == null || feed == null) {
            return;
        }
        if(isVisibleMessage(feed)) {
            BinderPage page = feed.getFirstPage();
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

    /**
     * Falls back to view type 8 and notifies, so the row binds again as a plain file.
     */
    private void resetVcfToFile(ChatItem chatItem) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        chatItem.viewType = 8;
        notifyDataSetChanged();
    }

    private void bindImageNoOverlay(MessageViewHolder holder, ChatItem item) {
        bindImage(holder, item, false);
    }

    /**
     * Same fallback as resetVcfToFile, used from the exception path of bindVCard.
     */
    private void resetVcfToFileAgain(ChatItem chatItem) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        chatItem.viewType = 8;
        notifyDataSetChanged();
    }

    /**
     * Sizes and loads an image feed. The container's minimum width is at least the default size,
     * and wider for image attachments so name and time fit. Without a page it shows a file icon;
     * with a page it computes a display size from the page dimensions and loads the original or a
     * thumbnail.
     */
    private void bindImage(MessageViewHolder holder, ChatItem item, boolean showOverlay) {
        Feed feed = item.getFeed();
        FeedEntry feedEntry = feed.getFlow();
        int defPixSize = (int) context.getResources().getDimension(R.dimen.chat_image_min_size);
        if (feedEntry != null && feedEntry.isImageAttachment()) {
            // For attached image message, the image view's minimum width must be big enough
            // to show the binder's name and time.
            if (holder.imageContainer != null) {
                // Example: a 150px name and time line at density 2 needs 150 + 80 = 230px, which
                // is used when it beats the default size.
                int width = holder.nameTimeView.getRealWidth() + UiUtils.dpToPx(context, 40.0F); // add extra padding 40dp
                holder.imageContainer.setMinimumWidth(width <= defPixSize ? defPixSize : width);
            }
        } else {
            holder.imageContainer.setMinimumWidth(defPixSize);
        }

        if (holder.pageCountText != null) {
            holder.pageCountText.setVisibility(View.GONE);
        }
        BinderPage page = feed.getFirstPage();
        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility(View.GONE);
        }
        FileItem fileItem;
        // View type 22 shows the whiteboard file; every other type the feed's file.
        if (item.getViewType() == 22) {
            fileItem = feed.getWhiteboardFile();
        } else {
            fileItem = feed.getFile();
        }
        if (null == page) {
            // Example: a default size of 100px gives a minimum of 120 by 100 for the file icon.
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

            FileResource fileResource = feed.getResource();
            // A feed without a file may still name one through its resource.
            if (null == fileItem && null != fileResource) {
                fileItem = fileResource.getResourceFile();
            }
            if (fileItem != null) {
                holder.thumbnail.setImageResource(FileUtils.getFileIconRes(fileItem, true));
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
            // The page count badge appears only for more than one page.
            if (holder.pageCountText != null && pageCount > 1) {
                holder.pageCountText.setVisibility(View.VISIBLE);
                holder.pageCountText.setText(AppContext.getFormattedString(R.string.page_count_format, pageCount));
            }
            int inWidth;
            int inHeight;
            float scale;
            // A rotation of 90 or 270 degrees swaps width and height before scaling.
            int angles = (int) (page.getRotate() % 180);
            if(angles == 0) {
                inWidth = (int) page.getWidth();
                inHeight = (int) page.getHeight();
            } else {
                inWidth = (int) page.getHeight();
                inHeight = (int) page.getWidth();
            }
            scale = ImageUtils2.getFitScale(inWidth, inHeight);
            int w = (int) (inWidth * scale);
            int h = (int) (inHeight * scale);
            int maxSize = context.getResources().getDimensionPixelSize(R.dimen.chat_image_max_size);
            // Example: a 2000 by 1000 page scaled to 1000 by 500 with a 600px maximum gives 600 by
            // 300, the ratio taken from the unscaled size. A zero side falls back to a square of
            // the maximum size.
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
            // An original above 2 MiB (2,097,152 bytes) that is not on the device, with auto
            // download off, shows a download button carrying the page and the image view for
            // onClick; otherwise the original loads with a placeholder of the computed size.
            if (showOverlay && page.hasOriginalImage()) {
                // large originals are only downloaded on demand
                if (!DialogUtils.isAutoDownloadEnabled()
                        && !page.isOriginalImageExist()
                        && page.getOriginalResource() != null
                        && page.getOriginalResource().getContentLength() > 1024 * 1024 * 2) {
                    if (holder.downloadButton != null) {
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.downloadButton.setTag(R.id.tag_page, page);
                        holder.downloadButton.setTag(R.id.tag_image_view, holder.thumbnail);
                    }
                } else {
                    if (holder.downloadButton != null) {
                        holder.downloadButton.setVisibility(View.GONE);
                    }
                    PagePreviewHelper.loadOriginalImage(page, holder.thumbnail, placeholder);
                }
            } else {
                // Without overlay, or without an original, a thumbnail is loaded at the computed
                // size.
                ImageLoader.loadPageThumbnailWithSize(page, holder.thumbnail, w, h);
            }
        }
    }

    /**
     * Draws a generated page placeholder with the comment marker at its position and rotation.
     */
    private static void bindVideoPreview(BinderPage page, MessageViewHolder holder, CommentPositionBinder target) {
        Drawable placeholder = PagePreviewHelper.createPagePlaceholder(page);
        holder.videoPreview.setImagePreview(DialogUtils.drawableToBitmap(placeholder),
                target.getPositionCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), target.getX(), target.getY(), page.getRotate());
    }

    /**
     * The name text takes the sender side's color; 0 leaves it unchanged.
     */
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
        holder.videoPreview.setImagePreviewUrl(url, target.getPositionCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), target.getX(), target.getY(), page.getRotate());
    }

    /**
     * Binds the media part and then the link quote.
     */
    private void bindAudioContent(MessageViewHolder holder, ChatItem ci, Context context) {
        bindMediaFeed(holder, ci, context);
        bindLinkItem(holder, ci);
    }

    /**
     * The which value is the attachment position from addAttachmentView and reaches the listener
     * as action data.
     */
    private void onEmailResourceClick(ChatItem ci, Integer which) {
        if (listener != null && ci != null) {
            listener.onItemAction(ChatItemAction.EMAIL_RESOURCE, ci, null, which);
        }
    }

    /**
     * Shows the read badge on own messages in boards with more than one member left after removing
     * deleted ones. It is tinted with the accent when the anchor member's last access is later
     * than the message, otherwise with the read-badge theme color. Incoming rows under the same
     * conditions are left untouched.
     */
    private void bindResourceBadge(MessageViewHolder holder, ChatItem ci) {

        if (holder.readBadge == null) {
            return;
        }

        Feed feed = ci.getFeed();
        Board board = feed.getUserRef();
        if (board == null) {
            return;
        }

        // Deleted board users are removed from the returned list through its iterator before
        // counting.
        List<BoardCollaborator> collaborators = board.getUsers(true);
        for (Iterator<BoardCollaborator> i = collaborators.iterator(); i.hasNext(); ) {
            BoardCollaborator bc = i.next();
            if (bc.isBoardUserDeleted()) {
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
                        ts = anchorMessage.getLastAccessedTime();
                    }
                    // Example: an anchor that last accessed at 2000 and a message at 1500 give the
                    // accent tint; without an anchor the time is 0 and the theme color is used.
                    if (ts > ci.getFeed().getTimestamp()) {
                        holder.readBadge.setColorFilter(tintFilter);
                    } else {
                        LightingColorFilter colorFilter = new LightingColorFilter(0xFF000000, ColorUtils.getThemeColor(context, R.attr.readBadgeColor, 0));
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

    /**
     * Shows the display name of the folder's first reference file and switches the outgoing
     * indicator on or off. A null folder returns before anything changes.
     */
    private void bindSenderName(MessageViewHolder holder, Folder folder, boolean isOutgoing, boolean isFloat) {
        if (folder == null) {
            return;
        }
        int textColor = 0;
        if (isFloat) {
            // isFloat chooses between two color pairs. A color of 0 means unset: outgoing names
            // then use the theme's senderNameColor, incoming names use backgroundColor, and keep
            // their view's own color while that is unset too.
            textColor = isOutgoing ? lastPosition : ownPlainColor;
        } else {
            textColor = isOutgoing ? sharedNameColor : otherNameColor;
        }

        List<Entity> members = folder.getReferenceFiles();
        if (members != null && !members.isEmpty()) {
            Entity sender = members.get(0);
            if (sender != null) {
                String nameAndTime = MediaUtils.getDisplayName(sender);

                // Show sender name
                holder.contentContainer.setVisibility(View.VISIBLE);
                holder.senderNameText.setText(nameAndTime);
            }
        }
        if (isOutgoing) {
            holder.outgoingIndicator.setVisibility(View.VISIBLE);
            holder.senderNameText.setTextColor(textColor != 0 ? textColor : ColorUtils.getThemeColor(holder.senderNameText, R.attr.senderNameColor));
        } else {
            holder.outgoingIndicator.setVisibility(View.GONE);
            if (textColor != 0 || backgroundColor != 0) {
                holder.senderNameText.setTextColor(textColor == 0 ? backgroundColor : textColor);
            }
        }
    }

    /**
     * Creator line and thumbnail for a feed's file: the feed's first page or else the file's first
     * page, and the creator from that page or else from the file's original resource.
     */
    private void bindFileName(MessageViewHolder holder, ChatItem item, boolean isUpload) {
        Feed feed = item.getFeed();
        BinderPage page = feed.getFirstPage();
        FileItem fileItem = feed.getFile();
        if (page == null && fileItem != null) {
            page = fileItem.getFirstPage();
        }
        User user = null;
        if (page != null) {
            user = page.getCreator();
        }

        if (user == null && fileItem != null) {
            FileResource resource = fileItem.getOriginalResource();
            if (resource != null) {
                user = resource.getResource();
            }
        }
        if (holder.creatorText != null) {
            String name = DisplayNames.userDisplayName(user);
            // The creator line hides for an empty name, and its text is only set for a non-empty
            // one.
            holder.creatorText.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                holder.creatorText.setText(AppContext.getFormattedString(R.string.created_by_format, name));
            }
        }

        bindImageThumbnail(holder, fileItem, page, isUpload);
    }

    /**
     * Without a page the container, thumbnail and creator line hide. A type-60 page without
     * thumbnail gets wrap-content size and a placeholder. Otherwise the page size is rotated,
     * scaled by getTileScale, defaulted when zero and raised to the minimum for the container.
     */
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
                int angles = (int) (page.getRotate() % 180);
                if(angles == 0) {
                    w = (int) page.getWidth();
                    h = (int) page.getHeight();
                } else {
                    w = (int) page.getHeight();
                    h = (int) page.getWidth();
                }
                scale = ImageUtils2.getTileScale(w, h);
                w = (int) (w * scale);
                h = (int) (h * scale);

                if (w == 0 || h == 0) {
                    w = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_default_width);
                    h = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_default_height);
                }

                if (holder.imageContainer != null) {
                    int minWidth = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_min_size);
                    ViewGroup.LayoutParams lp = holder.imageContainer.getLayoutParams();
                    // Example: a 40 by 120 tile with a 64px minimum gives a container of 64 by
                    // 120, while the thumbnail still loads at 40 by 120.
                    lp.width = w < minWidth ? minWidth : w;
                    lp.height = h < minWidth ? minWidth : h;
                    holder.imageContainer.setLayoutParams(lp);
                }

                Drawable placeholder = PagePreviewHelper.createPlaceholder(w, h);
                if (isUpload && page.hasOriginalImage()) {
                    // large originals are only downloaded on demand
                    if (!DialogUtils.isAutoDownloadEnabled()
                            && !page.isOriginalImageExist()
                            && page.getOriginalResource() != null
                            && page.getOriginalResource().getContentLength() > 1024 * 1024 * 2) {
                        if (holder.downloadButton != null) {
                            holder.downloadButton.setVisibility(View.VISIBLE);
                            holder.downloadButton.setTag(R.id.tag_page, page);
                            holder.downloadButton.setTag(R.id.tag_image_view, holder.thumbnail);
                        }
                    } else {
                        if (holder.downloadButton != null) {
                            holder.downloadButton.setVisibility(View.GONE);
                        }
                        PagePreviewHelper.loadOriginalImage(page, holder.thumbnail, placeholder);
                    }
                } else {
                    ImageLoader.loadPageThumbnailWithSize(page, holder.thumbnail, w, h);
                }
            }
        }
    }

    /**
     * Removes all attachment rows and hides the first extra view; a null holder does nothing.
     */
    private void clearContainer(MessageViewHolder holder) {
        if (holder != null && holder.contentContainer != null) {
            holder.contentContainer.removeAllViews();
        }

        if (holder != null && holder.extraViews != null && holder.extraViews.length > 0) {
            holder.extraViews[0].setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the image container for the position preview, tags the preview with the item for
     * clicks and posts the preview bind.
     */
    private void bindVideoItem(MessageViewHolder holder, BinderPage page, CommentPositionBinder target, ChatItem ci) {
        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility(View.GONE);
        }

        holder.videoPreview.setVisibility(View.VISIBLE);
        holder.imageContainer.setVisibility(View.GONE);
        holder.videoPreview.setTag(ci);
        showPositionPreview(holder, page, target);
    }

    /**
     * Name and time line. Type 10 uses the caller name or caller id, an own message in a
     * one-to-one board the current user's name, others the subtitle. Incoming first rows of a
     * group show name, external badge and " - time"; all other rows show only the time.
     */
    private void bindTimeAndSender(MessageViewHolder holder, ChatItem item) {
        Feed feed = item.getFeed();
        Board binder = feed.getUserRef();
        BoardCollaborator user = feed.getActor2();
        long time = feed.getCreatedTime();
        String senderName;
        if (item.getViewType() == 10) {
            senderName = item.getFeed().getCallerName();
            if (TextUtils.isEmpty(senderName)) {
                senderName = item.getFeed().getCallerId();
            }
        } else if (binder != null && binder.isConversation() && user != null && user.isMyself2()) {
            //one-2-one binder.
            senderName = MyProfileInteractorImpl.getInstance().getCurrentUser().getName();
        } else {
            senderName = StatusMessages.getSubtitle(feed);
        }

        if (holder.nameTimeView != null) {
            ViewGroup.LayoutParams lp = holder.nameTimeView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.nameTimeView.setLayoutParams(lp);
            if (minCount != 0) {
                holder.nameTimeView.setTimeTextColor(minCount);
            }
            if (!item.isOutgoing() && isFirstInGroup(getItemPosition(item))) {
                if (accentColorValue != 0) {
                    holder.nameTimeView.setNameTextColor(accentColorValue);
                }
                holder.nameTimeView.setVisibility(View.VISIBLE);

                if (holder.externalBadge != null && user != null && user.isExternalAccount()) {
                    holder.externalBadge.setVisibility(View.VISIBLE);
                }

                holder.nameTimeView.setNameAndTime(senderName, " - " + DateTimeUtils.formatTimeWithFlags(time));
            } else {
                if (holder.externalBadge != null) {
                    holder.externalBadge.setVisibility(View.GONE);
                }
                holder.nameTimeView.setVisibility(View.VISIBLE);
                holder.nameTimeView.setNameAndTime("", DateTimeUtils.formatTimeWithFlags(time));
            }
        }
    }

    /**
     * Newlines are stripped from the text; an empty or null value clears the preview.
     */
    private void setPreviewText(MessageViewHolder holder, String previewText) {
        if (holder.previewText != null) {
            if (!TextUtils.isEmpty(previewText)) {
                previewText = previewText.replace("\n", "");
                holder.previewText.setText(previewText);
            } else {
                holder.previewText.setText("");
            }
        }
    }

    /**
     * Sets the media holder's time color from the sender side; 0 skips.
     */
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
    /**
     * maxTextLength serves as the received URL line color in applyTextColors.
     */
    private int textColor2 = 0;
    private int maxTextLength = 0;

    /**
     * Own messages hide the avatar. Others show the inbox logo for manageable users in an inbox
     * board, otherwise name and initials, loading a picture only when the name is empty. The
     * avatar stays visible only on the last row of a group.
     */
    private void bindAvatar(MessageViewHolder holder, ChatItem feed) {
        if (holder.senderAvatar == null) {
            return;
        }
        if (feed.isOwn()) {
            holder.senderAvatar.setVisibility(View.GONE);
        } else {
            holder.senderAvatar.setTag(feed);
            if (feed.getType() == 10) {
                holder.senderAvatar.setAvatarPictureResource(R.drawable.T);
            } else {
                Feed fi = feed.getFeed();
                final BoardCollaborator collaborator = fi.getActor2();

                if (collaborator != null) {
                    Board board = fi.getUserRef();
                    if (board != null && board.isInbox() && collaborator.isManageable()) {
                        holder.senderAvatar.setTag(R.id.Pc, MepCoreManager.getInstance().getSessionManager().getConnectionManager().getSessionId());
                        ImageLoader.loadColoredSquareLogo(feed, collaborator, holder.senderAvatar);
                    } else {
                        String userName = DisplayNames.contactDisplayName(collaborator);
                        holder.senderAvatar.setName(userName, DisplayNames.initialsOfUser(collaborator));
                        if (TextUtils.isEmpty(userName)) {
                            // The tag joins board id, feed id and collaborator sequence with
                            // slashes, for example "b1/f9/3".
                            String tag = String.format("%s/%s/%s", feed.getFeed().getBoardId(), feed.getFeed().getId(), collaborator.getSequence());
                            holder.senderAvatar.setTag(R.id.Pc, tag);
                            ImageLoader.loadAvatar2x(feed, collaborator, holder.senderAvatar);
                        }
                    }
                } else {
                    holder.senderAvatar.setName("", DisplayNames.initialsOfContact(null));
                }
                if (collaborator != null) {
                    // Verified only when the collaborator is verified and the role check allows
                    // it; without a collaborator the flag is left as it was.
                    if (!collaborator.isVerified() || !MeetRoleChecker.isRoleAllowed()) {
                        holder.senderAvatar.setVerified(false);
                    } else {
                        holder.senderAvatar.setVerified(true);
                    }
                }
            }
            // 0 is View.VISIBLE and 8 is View.GONE.
            int lastItem = isLastInGroup(getItemPosition(feed)) ? 0 : 8;
            holder.senderAvatar.setVisibility(lastItem);
        }
    }

    private void bindNameAndTime(MessageViewHolder holder, ChatItem item, Context context) {
        this.bindIconTag(holder, item);
        this.bindFileContent(holder, item);
    }

    /**
     * Summary row for a board: chat title, cover path or the item title as description, the member
     * count in lower case, and the note line. A null board hides the attachment container; null
     * arguments are logged.
     */
    private void setFeedPin(MessageViewHolder holder, ChatItem item) {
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
                    holder.dueText.setText(BinderUtil.getChatTitle(board));
                }

                String description = item.getFeed().getUserRef().getCoverPath();
                if (holder.typeLabelText != null) {
                    if (TextUtils.isEmpty(description)) {
                        description = this.getItemSummary(item);
                    }

                    holder.typeLabelText.setText(description);
                }

                if (holder.titleText != null) {
                    String numOfTxt = AppContext.getQuantityString(R.plurals.o, board.getMembersCount(), board.getMembersCount());
                    holder.titleText.setText(numOfTxt.toLowerCase());
                    holder.titleText.setVisibility(this.activeHolder.isSelectable() ? View.GONE : View.VISIBLE);
                }

                if (holder.noteText != null) {
                    holder.noteText.setText(AppContext.getFormattedString(R.string.Dx, this.context.getString(R.string.Md).toUpperCase()));
                }

                // The note hides in selection mode; otherwise, when the boolean resource is on, it
                // shows for a closed channel, and when it is off, for a conversation board.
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
     * Binds a sign document card. Hides the sign button, extra info, due date, status and pending
     * line, then with a document fills name, file name, description and a status: 30 and 40 show a
     * fixed icon and label, my signee shows the sign button, and anything else shows a progress
     * ring over the signees.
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

            // Divider, file icon, label, counter, progress ring and status icon are used without
            // null checks, so the card layout must have them.
            holder.dividerView.setVisibility(View.VISIBLE);

            holder.fileIcon.setVisibility(View.VISIBLE);
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(signDocument.getDescription());

            holder.counterText.setVisibility(View.GONE);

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
                if (SigneeUtils.isMyself(signDocument.getMySignee())) {
                    if (holder.signButton != null) {
                        holder.signButton.setVisibility(View.VISIBLE);
                        holder.signButton.setTag(feed);
                        holder.signButton.setText(context.getString(R.string.Iu));
                    }
                } else {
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
                                // Keeps my first unsigned entry: a later entry of mine replaces
                                // the chosen one only when that one is already signed. Example:
                                // signees A signed, me signed, B pending, me pending give
                                // mySigneeIndex 3 and mpsIndex 2.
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
                    // The ring counts signed entries out of all signees, for example 2 of 4.
                    holder.progressView.setMaxNum(signees.size());
                    holder.progressView.setProgressNum(signedCount);
                    holder.progressView.setStartAngle(-90.0F);
                    holder.progressView.setStatus(TransactionProgressView.Status.PROGRESS);
                    String pendingAction = null;

                    // Without signing order, a viewer not among the signees sees done over total,
                    // such as "2/4"; a signee sees a fixed string.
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
                                // With signing order, my entry after the first unsigned one passes
                                // the distance, for example 3 - 2 = 1 in the case above.
                                if (mySigneeIndex > mpsIndex) {
                                    pendingAction = AppContext.getFormattedString(R.string.hy, mySigneeIndex - mpsIndex);
                                } else if (mySigneeIndex < mpsIndex) {
                                    pendingAction = AppContext.getResourceString(R.string.dx);
                                } else if (mySigneeIndex == mpsIndex) {
                                    if (signees.get(mySigneeIndex).isSubmitted()) {
                                        pendingAction = AppContext.getResourceString(R.string.dx);
                                    } else {
                                        // My entry is the first unsigned one, so the pending line
                                        // gets null text.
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

            long dueDateTime = signDocument.getDueDate();
            if (holder.dueDateText != null) {
                // The due line shows only for a positive date while the status is below 30.
                holder.dueDateText.setVisibility(dueDateTime > 0 && (signDocument.getSignStatus() < 30) ? View.VISIBLE : View.GONE);
            }
            if (dueDateTime > 0) {
                if (holder.dueDateText != null) {
                    holder.dueDateText.setTextColor(ColorUtils.getThemeColor(context, R.attr.k, 0));
                    holder.dueDateText.setText(RelativeDateFormatter.formatRelativeLabel(
                            context,
                            dueDateTime,
                            signDocument.getSignStatus() >= 30 ? true : false));
                }
            }
        }
    }

    /**
     * Binds a text message: a minimum width for to-do flows so name and time fit, rich text
     * preferred over plain text, the edit marker for modified notes, the sending indicator for
     * feeds not on the server, and the link preview footer.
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
            // Reset to 0 for other rows so a recycled view drops a to-do's minimum width.
            holder.messageText.setMinWidth(0);
        }

        Note note = fi.getBoardComment();
        if (note != null) {
            String displayText;

            if (!TextUtils.isEmpty(note.getRichText())) {
                displayText = note.getRichText();
            } else {
                displayText = note.getText();
            }
            if (note.isModified()) {
                displayText += "~!@#_EDIT_TAG_~!@#";
            }

            holder.messageText.setText(displayText);
        } else {
            holder.messageText.setText("");
        }

        // The tag lets the rich-text listener from newView and the delayed preview re-bind find
        // this item.
        holder.messageText.setTag(feed);
        if (holder.sendingIndicator != null) {
            holder.sendingIndicator.setVisibility(fi.isServerFeed() ? View.GONE : View.VISIBLE);
        }

        if (note != null) {
            this.bindTagView(holder, note, feed);
        }

    }

    /**
     * Sign document flow plus the board comment quote.
     */
    private void bindLayout(MessageViewHolder holder, ChatItem feed) {
        this.bindNoteItem(holder, feed);
        this.bindQuote(holder, feed, feed.getFeed().getBoardComment());
    }

    /**
     * Colors the date and header from the side's text color and the URL line, text and links, from
     * expandedCount or maxTextLength used as colors; 0 skips each.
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

    /**
     * Only logs; call rows get no content from this method.
     */
    private void setCallInfo(MessageViewHolder holder, ChatItem feed) {
        Log.d("ChatListViewAdapter", "setCallInfo holder={}, feed={}", holder, feed);
    }

    /**
     * Sign activity line by event type: 1200 status changes, 1204 due date changes, 1205 a reached
     * due date, 1208 a reopen naming the signees, 1201 disables the file and shows the resource
     * name, and 1209 names the actor and title. Other types leave an empty message.
     */
    private void setSignInfo(MessageViewHolder holder, ChatItem item) {
        Feed fi = item.getFeed();
        if (holder.replyCountText != null) {
            holder.replyCountText.setText(DateTimeUtils.formatTimeWithFlags(fi.getCreatedTime()));
        }
        SignDocument requestSign = fi.getFeedOriginalSignatureFile();
        SignDocument signDocument = fi.getFeedOriginalSignatureFile();
        if (holder.signFileText != null) {
            if (requestSign != null) {
                holder.signFileText.setText(signDocument.getName());
                holder.signFileText.setEnabled(true);
            }
        }

        if (holder.signFileLayout != null) {
            holder.signFileLayout.setEnabled(true);
        }

        String actorName = "";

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
                    // Status 0 writes a message only for a blocked feed; statuses other than 0, 30
                    // and 40 leave the message empty.
                    switch (signStatus) {
                        case 0:
                            if (StatusMessages.isBlocked(fi)) {
                                message = AppContext.getFormattedString(R.string.hG, actorName);
                            }
                            break;

                        case 30:
                            if (fi.isFeedSelfSign()) {
                                message = AppContext.getFormattedString(R.string.hG, actorName);
                            } else {
                                message = AppContext.getFormattedString(R.string.B8, actorName);
                            }
                            break;

                        case 40:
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
                    // A due date of 0 uses the no-date string.
                    if (dueDate == 0) {
                        message = AppContext.getFormattedString(R.string.tC, actor);
                    } else {
                        String dateAndTime = "";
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
                    if (requestSign.isSignByOrder()) {
                        // With signing order only the first signee is named.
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
                            // Example: four signees give the many format with 3.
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

    /**
     * Sets a minimum bubble width for to-do flows, 0 otherwise, then lets the media holder bind
     * the item.
     */
    private void bindMediaHeader(MessageViewHolder holder, ChatItem feed) {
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

    /**
     * Date divider for this position from the shared flag list; positions past the list's end
     * leave the view unchanged. Example: with flags true, false, true, position 2 shows its
     * relative date and position 1 hides it.
     */
    private void bindTime(MessageViewHolder holder, int position, Feed feed) {
        if (holder.timestampText != null && position < this.expandedFlags.size()) {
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

    /**
     * Meet info followed by the link quote.
     */
    private void bindContent(MessageViewHolder holder, ChatItem feed, Context context) {
        this.bindMeetingInfo(holder, feed, context);
        this.bindLinkItem(holder, feed);
    }

    /**
     * Puts the feed's header text into the date text when both exist.
     */
    private void bindDescription(MessageViewHolder holder, ChatItem feed, Context context) {
        if (holder.dateText != null && feed != null) {
            Feed fi = feed.getFeed();
            String text = StatusMessages.getHeaderText(fi);
            holder.dateText.setText(text);
        }

    }

    /**
     * Blocked comments show the blocked view and re-bind the media holder as selected. Others show
     * the title after the quote marker literal and, if modified, the edit marker after it. A null
     * comment leaves the quote view as it was.
     */
    private void bindQuote(MessageViewHolder holder, ChatItem feed, Note comment) {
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
                ssb.setSpan(createIconSpan(feed, IconType.QUOTE),
                        textToDisplay.indexOf("[QUOTE]"),
                        textToDisplay.indexOf("[QUOTE]") + 7,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (holder.quoteText != null) {
                    holder.quoteText.setVisibility(View.VISIBLE);
                    if (comment.isModified()) {
                        holder.quoteText.setText("~!@#_QUOTE_TAG_~!@#" + title + "~!@#_EDIT_TAG_~!@#");
                    } else {
                        holder.quoteText.setText("~!@#_QUOTE_TAG_~!@#" + title);
                    }
                }
            }
        }

    }

    private BitmapDrawable bitmapDrawable;
    private BitmapDrawable otherBitmapDrawable;
    /**
     * selfTitleColor and groupTextColor color subtitles and hints in applyTextColors2.
     */
    private int selfTitleColor = 0;
    private int selfExtraColor = 0;
    private int groupTextColor = 0;
    private int normalExtraColor = 0;
    private ChatHelper chatHelper;

    /**
     * Binds a to-do card: resets the status parts, then title, description, the first attachment's
     * name, a count of further attachments, and a status of completed, my assignment with a
     * reminder button, or in progress with a 0 of 1 ring, followed by the due line.
     */
    private void bindNotice(MessageViewHolder holder, ChatItem item) {
        Todo todo = item.getFeed().getTodo();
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
            // getAttachments never returns null. An empty list hides the file icon, label, counter
            // and divider together.
            List<Folder> collections = todo.getAttachments();
            if (collections.isEmpty()) {
                holder.fileIcon.setVisibility(View.GONE);
                holder.labelText.setVisibility(View.GONE);
                holder.counterText.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);

                // Bind the first file.
                List<Entity> entities = collections.get(0).getReferenceFiles();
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
                            // An unnamed page of type 60 falls back to the host of its URL, any
                            // other page to its type label.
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
                    // Example: 5 collections show "+4", exactly 10 show "+9", and 11 or more show
                    // "9+".
                    if (collections.size() > 10) {
                        holder.counterText.setText("9+");
                    } else {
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
            long due = todo.getDueTime();
            if (holder.extraText != null) {
                // The due line hides without a due time or for a completed to-do.
                holder.extraText.setVisibility(due <= 0 || todo.isCompleted() ? View.GONE : View.VISIBLE);
            }
            if (due > 0) {
                if (holder.extraText != null) {
                    holder.extraText.setTextColor(ColorUtils.getThemeColor(holder.extraText, R.attr.secondaryTextColor));
                    holder.extraText.setText(RelativeDateFormatter.formatRelativeLabel(context, due, todo.isCompleted()));
                }
            }
        }
    }

    /**
     * Colors the comment layout's sender, subtitle, timestamp and hint by side, the media holder's
     * time and the body text; 0 skips each view.
     */
    private void applyTextColors2(ChatItem item, MessageViewHolder viewHolder) {
        if (item == null || viewHolder == null) {
            return;
        }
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

    /**
     * Shows the sender of the to-do reference folder when the feed has one.
     */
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
     * Looks up views that many layouts share; ids missing from a layout give null fields, which
     * the binders check. Two views get their ids replaced so onClick and onLongClick can route
     * them, and the avatar also gets the adapter as click and long-click listener.
     */
    private void findViews(MessageViewHolder holder, View view) {
        holder.warningIcon = (ImageView) view.findViewById(R.id.warning_icon);
        holder.uploadProgress = (ProgressBar) view.findViewById(R.id.upload_progress);
        holder.quoteContainer = (ViewGroup) view.findViewById(R.id.quote_container);
        if (holder.quoteContainer != null) {
            // the click handlers know a row's bubble by this id: a tap opens the item, a long press its menu
            holder.quoteContainer.setId(R.id.messageContentLayout);
        }
        MXAvatarImageView avatar = view.findViewById(R.id.sender_iv);
        holder.senderAvatar = avatar;
        if (avatar != null) {
            avatar.setBorder(2, context.getResources().getColor(R.color.GC6));
            // the click handlers know the sender's avatar by this id
            avatar.setId(R.id.avatarImage);
            holder.senderAvatar.setOnClickListener(this);
            holder.senderAvatar.setOnLongClickListener(this);
        }
        holder.linkText = (TextView) view.findViewById(R.id.link_text);
        holder.nameAndTime = (NameAndTimeTextView) view.findViewById(R.id.name_n_time);
        // The same view is kept under two names, read by bindImage, bindTimeAndSender and
        // bindNameText.
        holder.nameTimeView = holder.nameAndTime;
        holder.typeText = (AppCompatTextView) view.findViewById(R.id.typeTV);
        holder.previewImage = (ImageView) view.findViewById(R.id.previewIV);
        if (holder.previewImage != null) {
            holder.previewImage.setOnClickListener(this);
        }
        holder.bookmarkIcon = (ImageView) view.findViewById(R.id.bookmark_icon);
        holder.starIcon = (ImageView) view.findViewById(R.id.star_icon);
        holder.detailContainer = (ViewGroup) view.findViewById(R.id.detail_container);
        holder.contactName = (TextView) view.findViewById(R.id.contact_name);
        holder.contactAvatar = (MXAvatarImageView) view.findViewById(R.id.contact_avatar);
        holder.contactCard = view.findViewById(R.id.contact_card);
        holder.contactHint = view.findViewById(R.id.contact_hint);
        holder.lockedOverlay = view.findViewById(R.id.locked_overlay);
        holder.loadingIcon = view.findViewById(R.id.loading_icon);
        holder.menuIcon = (ImageView) view.findViewById(R.id.menu_icon);
        holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        holder.downloadButton = view.findViewById(R.id.download_button);
        holder.imageContainer = view.findViewById(R.id.image_container);
        holder.pageCountText = (TextView) view.findViewById(R.id.page_count_text);
        holder.readBadge = (ImageView) view.findViewById(R.id.read_badge);
        holder.signFileText = (TextView) view.findViewById(R.id.sign_file_text);
        holder.dueDateText = (TextView) view.findViewById(R.id.due_date_text);
        holder.statusLayout = view.findViewById(R.id.status_layout);
        holder.stageIcon = (ImageView) view.findViewById(R.id.stage_icon);
        holder.signButton = (TextView) view.findViewById(R.id.sign_button);
        holder.signFileLayout = view.findViewById(R.id.sign_file_layout);
        holder.recordRow = view.findViewById(R.id.record_row);
        holder.creatorText = (TextView) view.findViewById(R.id.creator_text);
        holder.pendingActionText = (TextView) view.findViewById(R.id.pending_action_text);
        holder.senderNameText = (TextView) view.findViewById(R.id.sender_name_text);
        holder.externalBadge = view.findViewById(R.id.external_badge);
        holder.quoteText = (TextView) view.findViewById(R.id.quote_text);
        holder.contentContainer = (ViewGroup) view.findViewById(R.id.content_container);
        holder.bubbleLayout = view.findViewById(R.id.bubble_layout);
        holder.progressLayout = view.findViewById(R.id.progress_layout);
        holder.infoText = (TextView) view.findViewById(R.id.info_text);
        holder.accentText = (TextView) view.findViewById(R.id.accent_text);
        holder.outgoingIndicator = view.findViewById(R.id.outgoing_indicator);
        holder.extraInfoView = view.findViewById(R.id.extra_info_view);
        holder.signInfoLayout = view.findViewById(R.id.sign_info_layout);
        holder.sendingIndicator = view.findViewById(R.id.sending_indicator);
        holder.signMessageText = (TextView) view.findViewById(R.id.sign_message_text);
        holder.blockedView = view.findViewById(R.id.blocked_view);
        holder.placeholderView = view.findViewById(R.id.placeholder_view);
        holder.secondaryView = view.findViewById(R.id.secondary_view);
    }

    private void bindMeet(MessageViewHolder viewHolder, ChatItem item, Note note) {
        bindQuote(viewHolder, item, note);
    }

    /**
     * Builds the due line followed by " [ICONTAG] title": the due prefix in the secondary color,
     * the placeholder replaced by a to-do icon and the title struck through when completed. Type
     * 610 reads the activity to-do, other types the flow.
     */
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
            length = titleLabel.length();
        } else {
            TaskEntity flow = feed.getFlow();
            if (flow != null) {
                dueAt = feed.getFlowDueDate();
                iconType = IconType.TODO;
                titleLabel = flow.getName();
                finished = flow.isCompleted();
                length = titleLabel.length();
                if (iconType != null) {
                    fullText = " [ICONTAG] " + titleLabel;
                } else {
                    fullText = " " + titleLabel;
                }
            }
        }
        String dueDateLabel = AppDateUtils.formatDate(dueAt);
        String dueLine = context.getString(R.string.Due_DATE, dueDateLabel) + fullText;

        SpannableString titleSpan = new SpannableString(dueLine);
        if (iconType != null) {
            titleSpan.setSpan(createIconSpan(item, iconType), dueLine.indexOf("[ICONTAG]"),
                    dueLine.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The prefix span covers the due line minus the appended part, which is exactly the
        // formatted due string.
        titleSpan.setSpan(new ForegroundColorSpan(ColorUtils.getThemeColor(context, R.attr.secondaryTextColor, 0)), 0, dueLine.length() - fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (finished) {
            // The strike covers the last title-length characters, for example the last 3 for a
            // title of "Pay".
            titleSpan.setSpan(new StrikethroughSpan(), dueLine.length() - length, dueLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (viewHolder.timeText != null) {
            viewHolder.timeText.setMaxLines(2);
            viewHolder.timeText.setText(titleSpan);
        }
    }

    /**
     * To-do reference header: title, to-do icon and creator line; the feed's to-do is dereferenced
     * directly, so it must exist.
     */
    private void bindHeader(ChatItem item, MessageViewHolder viewHolder) {
        TaskEntity mTodo = item.getFeed().getTodo();
        String todoTitle = mTodo.getName();

        if (viewHolder.subtitleText != null) {
            if(!TextUtils.isEmpty(todoTitle)) {
                viewHolder.subtitleText.setText(todoTitle);
            } else {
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
     * Shows the sender of the signature reference folder when the feed has one.
     */
    private void bindTransactionCard(MessageViewHolder viewHolder, ChatItem item) {
        if (item == null) {
            return;
        }
        Folder collection = item.getFeed().getSignatureReference();
        if (collection != null) {
            bindSenderName(viewHolder, collection, collection.isDeleted(), item.isMine());
        }
    }

    /**
     * Both types bind the header first; 605 then quotes the to-do comment and 606 shows the to-do
     * reference's sender.
     */
    private void bindByType(MessageViewHolder viewHolder, ChatItem item) {
        Note mNote = item.getFeed().getTodoComment();
        bindHeader(item, viewHolder);
        if (item.getFeed().getType() == 605) {
            bindMeet(viewHolder, item, mNote);
        } else if (item.getFeed().getType() == 606) {
            bindTransaction(viewHolder, item);
        }
    }

    /**
     * Tints time text, status icon and the radio icon of each poll choice with the side's colors;
     * each poll child must be a ViewGroup.
     */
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
            viewHolder.statusIcon.setColorFilter(new LightingColorFilter(Color.BLACK, myColor));
        }
        if (viewHolder.pollContainer != null && myColor != 0) {
            int count = viewHolder.pollContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                ViewGroup panel = (ViewGroup) viewHolder.pollContainer.getChildAt(i);
                ImageView choiceRadio = (AppCompatImageView) panel.findViewById(R.id.radioIV);
                if (choiceRadio != null) {
                    choiceRadio.setColorFilter(new LightingColorFilter(Color.BLACK, myColor));
                }
            }
        }
    }

    /**
     * Activity line for to-do feeds by type: 602 and 603 name the actor, 604 a join, 608 and 609
     * the actor, and 610 the due date. Unknown types clear the owner text.
     */
    private void bindStatus(MessageViewHolder holder, ChatItem item, Context context) {
        String name = null;
        String statusMessage = null;

        Feed activity = item.getFeed();
        if (holder.replyCountText != null) {
            holder.replyCountText.setText(DateTimeUtils.formatTimeWithFlags(activity.getTimestamp()));
        }

        TaskEntity activityTodo = activity.getTodo();
        if (holder.assigneeText != null && activityTodo != null) {
            holder.assigneeText.setText(activityTodo.getName());
            holder.assigneeText.setEnabled(true);
        }
        if (holder.thumbnailImage != null) {
            holder.thumbnailImage.setEnabled(true);
        }

        String actor = "";
        if(activity.getActor2().isMyself2()) {
            actor = context.getString(R.string.YOU_TEXT);
        } else {
            actor = StatusMessages.getSubtitle(activity);
        }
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
                    holder.assigneeText.setText(mTodo.getName());
                    holder.assigneeText.setEnabled(false);
                }
                break;
            }
            case 604: {
                BoardCollaborator user = activity.getEffectedUser();
                // No affected user or an empty user id gives the group-joined string, me the
                // joined-me string, and anyone else is named.
                if (user == null || TextUtils.isEmpty(user.getUserId())) {
                    statusMessage = AppContext.getResourceString(R.string.STATUS_GROUP_JOINED);
                } else {
                    if (user.isMyself2()) {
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

    /**
     * The warning icon shows only on the last incoming row of a group from a user in another
     * group, when the resource flag is on and the profile is loaded; own rows and type 10 always
     * hide it.
     */
    private void updateIconVisibility(MessageViewHolder viewHolder, ChatItem item) {
        if (viewHolder.warningIcon != null) {
            if (!item.isMine() && item.getViewType() != 10) {
                BoardCollaborator collaborator = item.getFeed().getActor2();
                final int pos = getItemPosition(item);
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

    /**
     * Card for a transaction referenced by a comment: header text, status, icon, type name and the
     * first attached file or document. Type 75 reads its document list from the custom JSON
     * "documents" array through Gson; other types read references, limited to collection folders
     * for type 30.
     */
    private void bindFileMessage(MessageViewHolder viewHolder, ChatItem item, Context context) {
        bindFileInfo(viewHolder, item, context);
        Transaction transaction = item.getFeed().getTransaction();
        if (transaction != null) {
            bindTransactionStatus(viewHolder, item);
            if (EntityIcons.hasCustomIcon(transaction)) {
                EntityIcons.loadIcon(this.context, transaction, viewHolder.iconImage, IconStyle.ACTION_ICON);
            } else {
                int iconRes = BinderActionUtil.getTransactionIconRes(transaction);
                Glide.with(context).load(iconRes).placeholder(iconRes).error(iconRes).into(viewHolder.iconImage);
            }
            viewHolder.nameText.setText(BinderActionUtil.getTransactionTypeName(transaction, true));
            int stepType = transaction.getType();
            if (stepType != 75) {
                List<Folder> collections;
                if (stepType == 30) {
                    collections = transaction.getReferences(folder -> isCollectionType(folder));
                } else {
                    collections = transaction.getReferences(null);
                }

                if (collections.isEmpty()) {
                    viewHolder.fileIcon.setVisibility(View.GONE);
                    viewHolder.labelText.setVisibility(View.GONE);
                    viewHolder.counterText.setVisibility(View.GONE);
                    viewHolder.dividerView.setVisibility(View.GONE);
                } else {
                    viewHolder.dividerView.setVisibility(View.VISIBLE);

                    // Bind the first file.
                    List<Entity> entities = collections.get(0).getReferenceFiles();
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
                        JSONArray formArray = json.optJSONArray("documents");
                        // The array is wrapped under the key "data" before Gson maps it to
                        // DocumentList.
                        JSONObject formData = new JSONObject();
                        formData.putOpt("data", formArray);

                        DocumentList documentList = new Gson().fromJson(formData.toString(), DocumentList.class);
                        if (documentList != null && documentList.getData() != null && documentList.getData().size() > 0) {
                            viewHolder.fileIcon.setVisibility(View.VISIBLE);
                            viewHolder.labelText.setVisibility(View.VISIBLE);
                            viewHolder.labelText.setText(((DocumentList.Document) documentList.getData().get(0)).getName());
                            if (documentList.getData().size() > 1) {
                                viewHolder.counterText.setVisibility(View.VISIBLE);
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
                // The due line hides without a date or at status 30 and above.
                viewHolder.extraText.setVisibility((dueAt <= 0 || trxStatus >= 30) ? View.GONE : View.VISIBLE);
            }
            if (dueAt > 0) {
                if (viewHolder.extraText != null) {
                    viewHolder.extraText.setTextColor(ColorUtils.getThemeColor(this.context, R.attr.secondaryTextColor, 0));
                    viewHolder.extraText.setText(RelativeDateFormatter.formatRelativeLabel(this.context, dueAt, trxStatus >= 30));
                }
            }
        }
    }

    /**
     * Shows the bookmark icon for favorite feeds, tinted with the side's text color when that is
     * set.
     */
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
            holder.bookmarkIcon.setVisibility(item.getFeed().isFavorite() ? View.VISIBLE : View.GONE);
            if (tintColor != 0) {
                holder.bookmarkIcon.setColorFilter(tintColor);
            }
        }
    }

    /**
     * Name for the shared flag list that computeShowTimeFlags rebuilds.
     */
    private List<Boolean> mShowTimeFlags;


    /**
     * setViewMode maps CHAT to the "chat" filter tag and NONE to an empty tag.
     */
    public enum ChatMode {
        NONE,
        CHAT
    }

    private void bindAttachment(MessageViewHolder h, ChatItem i) {
        if (i == null)
            return;

        Folder tref = i.getFeed().getTransactionReference();
        if (tref != null) {
            bindSenderName(h, tref, tref.isDeleted(), i.isMine());
        }
    }

    /**
     * Link row: file name and thumbnail, then the header text in the date text, which also carries
     * the item for clicks.
     */
    private void bindText(MessageViewHolder h, ChatItem i, Context context) {
        bindFileName(h, i, true);

        if (h.dateText != null) {
            h.dateText.setTag(i);
            String timeText = StatusMessages.getHeaderText(i.getFeed());
            if (!TextUtils.isEmpty(timeText)) {
                h.dateText.setText(timeText);
            } else {
                h.dateText.setText("");
            }
        }
    }

    /**
     * Hides reminder, status, due, selection and secondary views, then shows the transaction's
     * title and its subtitle, hiding the subtitle when empty.
     */
    private void bindFileInfo(MessageViewHolder h, ChatItem i, Context context) {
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

    /**
     * Bookmark row for a type-60 first page: thumbnail at preview scale, title from the file or
     * page, description and URL. With only a URL it wraps and autolinks all kinds; otherwise it is
     * one ellipsized line without autolink. Other page types are logged and skipped.
     */
    private void bindFeedBookmark(final MessageViewHolder h, ChatItem i) {
        if (i == null || h == null)
            return;

        BinderPage page = i.getFeed().getFirstPage();
        if (page == null) {
            Log.w(TAG, "setFeedBookMark, BinderPage is null, SHOULD NOT BE HERE!");
            return;
        }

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
     * Recycles the cached bitmaps, cancels all vCard tasks with interruption and drops the
     * drawable references. pendingTasks becomes null only when it held tasks, and later vCard
     * callbacks check for null.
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
     * Picks the visible member, not me, inactive or hidden, with the earliest last access time:
     * the first loop takes the first such member, the second keeps any with a smaller time.
     * Example: times 500, 300 and 800 end at 300. With no eligible member the previous anchor
     * stays.
     */
    public void findLatestPage() {
        Board board = new Board();
        board.setBoardId(activeHolder.getLabel());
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
     * Finds the item by reference and returns the one after it; null for the last item or an item
     * not in the list.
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

    /**
     * The "chat" tag keeps only chat items; any other tag keeps every item.
     */
    @Override
    public boolean matchFilter(ChatItem i, String filterTag) {
        if (filterTag.equals("chat")) {
            return i.isChat();
        }
        return true;
    }

    /**
     * Rebuilds the shared flag list back to front. Items from the second-to-last down are compared
     * with lastTime, which starts at the last item's time and moves to an item's time whenever the
     * day changes; types 16 and 14 get true, null feeds false, and null items add nothing. A final
     * true is put at the front.
     */
    public void computeShowTimeFlags() {
        mShowTimeFlags.clear();
        if (getCount() > 0) {
            Feed last = getItem(getCount() - 1).getFeed();
            // A last item without a feed starts lastTime at Long.MAX_VALUE.
            long lastTime = last != null ? last.getTimestamp() : Long.MAX_VALUE;
            // Because the final true goes in front, entry p+1 holds the result computed for item
            // p. Example: A and B on one day and C on the next give true, false, true, so row C
            // shows the date.
            for (int i = getCount() - 2; i >= 0; --i) {
                ChatItem item = getItem(i);
                if (item == null) {
                    continue;
                } else {
                    Feed feed = item.getFeed();
                    if (feed == null) {
                        mShowTimeFlags.add(0, false);
                    } else {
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

    /**
     * Binds one row: tags every clickable view with the item so the click handlers find it, runs
     * the common time, avatar, warning, name, badge and bookmark binders, dispatches on item type,
     * rounds the bubble by its group position, and paints the selected feed's background.
     */
    @Override
    protected void bindView(final View view, final Context context, int position) {
        MessageViewHolder holder = (MessageViewHolder) view.getTag(R.id.tag_view_holder);
        // The background tag is null for layouts without a bubble, which skips the corner step and
        // sets both radii to 0.
        GradientDrawable drawable = (GradientDrawable) view.getTag(R.id.tag_bubble_background);

        final ChatItem item = getItem(position);
        boolean dynamicSizeView = false;

        if (item == null) {
            return;
        }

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

        // Runs before the type binders, so bindItemView and bindMessageText can still hide the
        // timestamp view for their rows afterward.
        bindTime(holder, position, item.getFeed());
        bindAvatar(holder, item);
        updateIconVisibility(holder, item);
        bindTimeAndSender(holder, item);
        bindResourceBadge(holder, item);
        updateBookmarkIcon(holder, item);
        // The cases mirror those in newView, so each binder finds the views its layout provided.
        switch (item.getType()) {
            case 0:
                bindAudioContent(holder, item, context);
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
                bindFeedActivity(holder, item, context);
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
                // a to-do's task row: its own binder of that layout (icon, To-Do, title, status)
                bindNotice(holder, item);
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
                // an e-sign document's row: its name, file, status and signers' progress
                bindTransactionInfo(holder, item);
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
                // the transaction row's own binder (its title, status, due date), which nothing called
                bindTransaction(holder, item, context);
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
                bindFileContent(holder, item);
                break;
            case 34:
                bindTodoFeed(holder, item, context);
                break;
            case 35:
                bindMessageContent(holder, item);
                break;
            default:
                break;
        }

        // Bubble corner radius; afterwards reused as the top-left radius of the content.
        float left = this.context.getResources().getDimension(R.dimen.chat_bubble_radius);
        float right;
        // setCornerRadii takes x and y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners.
        if (drawable != null) {
            float[] radii;
            // Bubble corners depend on the sender and the item's position in its group.
            if (item.isMine()) {
                drawable.setColor(outgoingBubbleColor);
                // Own rows: a single or first row flattens the bottom-right corner, a middle row
                // both right corners, a last row the top-right one; right becomes 0 whenever the
                // top-right corner is flat.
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
                if(accentColor != 0)
                {
                    drawable.setColor(accentColor);
                }
                // Received rows mirror this on the left: a single or first row flattens the
                // bottom-left corner, a middle row both left corners, a last row the top-left one;
                // left becomes 0 whenever the top-left corner is flat.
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
            left = 0;
            right = 0;
        }

        // left and right carry the bubble's top radii into the action container and the avatar
        // image, so content at the top follows the bubble's curve; the avatar image must be a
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

        // Type-29 rows replace the date text's background with a new accent-filled drawable using
        // the same top radii, but only when the view already had a background.
        if (item.getType() == 29) {
            if (holder.dateText != null && holder.dateText.getBackground() != null) {
                GradientDrawable transactionDrawable = new GradientDrawable();
                transactionDrawable.setColor(accentColorValue);
                transactionDrawable.setCornerRadii(new float[]{left, left, right, right, 0, 0, 0, 0});
                holder.dateText.setBackground(transactionDrawable);
            }
        }

        // The row whose feed id matches the selected entity gets a highlight, a darker one on
        // Android 10 and later in dark mode; other rows reset to transparent so recycled views
        // drop it.
        if (avatarLoader != null && avatarLoader instanceof Feed && avatarLoader.getId().equals(item.getFeed().getId())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(context)) {
                view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.selected_feed_background_dark, null));
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.selected_feed_background));
            }
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * A member entered: when read receipts can show and that member is the anchor, the anchor is
     * chosen again and the list redraws.
     */
    public void onUserEnterBinder(BoardFlowApi.FlowHolder event) {
        Log.d(TAG, "onUserEnterBinder email = {} ", event.flow.getEmail());

        if (!canShowPreview()) {
            return;
        }

        if (anchorMessage != null && anchorMessage.getId().equals(event.flow.getId())) {
            findLatestPage();
            notifyDataSetChanged();
        }
    }


    /** A member of the chat changed: the rows, which show members' names and covers, are drawn again. */
    public void updateFlow(BoardFlowApi.FlowHolder holder) {
        // A null holder or one without changes does nothing.
        if (holder != null && holder.changed) {
            notifyDataSetChanged();
        }
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * The position doubles as the id, so ids follow positions and change when rows move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two view types per item type: 2 * type for own and placeholder rows, 2 * type + 1 for
     * received rows. Type 30 is received unless it is an empty banner. Example: a received type-9
     * row gives 19, an own one 18; the count of 72 covers types 0 to 35.
     */
    @Override
    public int getItemViewType(int position) {
        ChatItem item = getItem(position);
        if (item == null) {
            // -1 is the adapter value for an ignored view type, so that position is not recycled.
            return -1;
        }

        boolean useReceviedLayout = ((item.getType() != 16) && !item.isMine());
        if (item.getType() == 30) {
            useReceviedLayout = !isEmptyTransaction(item);
        }

        return 2 * item.getType() + (useReceviedLayout ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        return 72;
    }

    /**
     * The entity compared by id in bindView to highlight its row; only a Feed entity matches.
     */
    public void setSelectedBinder(Entity binder) {
        this.avatarLoader = binder;
    }
    private int visibleCount = 0;
    private int textColor = 0;
    private int linkColor = 0;
    private int dividerColor = 0;
    private int bubbleRadius = 0;
    private int avatarSize = 0;
    private int maxBubbleWidth = 0;
    private int selectedPosition = 0;

    enum ReferenceType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Inflates the own or other layout for the item's type, collects its views into a new holder,
     * wires click and long-click listeners and applies first colors. The holder and the bubble's
     * GradientDrawable are stored as tags for bindView, and ImageRecycler tracks the view with
     * this adapter.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View view;
        ChatItem item = getItem(position);
        MessageViewHolder holder = new MessageViewHolder();
        GradientDrawable background = null;
        switch (item.getType()) {
            case 0:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_media_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_media_other, null);
                }
                view.findViewById(R.id.row_click_target).setOnClickListener(this);
                // The play button gets its id replaced so onClick routes it as audio.
                holder.mediaView = new ItemViewHolder(view);
                // the play button: onClick knows it by this id, and ItemViewHolder.bind tags it with the item
                holder.mediaView.icon.setId(R.id.audioPlayButton);
                holder.mediaView.icon.setOnClickListener(this);
                holder.labelText = (TextView) view.findViewById(R.id.label_text);
                applyBubbleColor(item, holder.mediaView);
                findViews(holder, view);
                // A non-null quote container becomes the tappable bubble; its background must be a
                // GradientDrawable because bindView rounds it.
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 1:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_text_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_text_other, null);
                }
                holder.messageText = (FlexibleRichTextView) view.findViewById(R.id.message_text);
                holder.messageText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_max_width));
                holder.messageText.setTextColor(ColorUtils.getThemeColor(this.context, R.attr.messageTextColor, 0));
                // The listener reads the item from the view's tag at tap time, so it stays right
                // after the row is recycled. A tap shows the keyboard only for an enabled item
                // outside a read-only board.
                FlexibleRichTextView.OnViewClickListener clickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.messageText.getTag();
                        if (itemTag != null && !BinderUtil.isReadOnly(itemTag.getFeed().getUserRef())
                                && itemTag.isEnabled() && listener != null) {
                            listener.onItemAction(ChatItemAction.FLOW_SHOW_KEYBOARD, itemTag, view, null);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.messageText.getTag();
                        if (listener != null && (tag instanceof ChatItem)) {
                            listener.onItemAction(ChatItemAction.CONTAINER_LONG, (ChatItem) tag, holder.messageText, null);
                        }
                        // A long press always consumes the event.
                        return true;
                    }

                    @Override
                    public void onButtonClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.messageText.getTag();
                        if (listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.MXBUTTON, itemTag, view, 0);
                        }
                    }

                    @Override
                    public void onImageClick(ImageView view) {
                        UiUtils.openImageTag(context, view);
                    }

                    @Override
                    public void onRichTextClick(RichTextItem item) {
                    }
                };
                holder.messageText.setNeedHighLightMentionMe(false);
                holder.messageText.setLinkClickable(true);
                holder.messageText.setOnViewClickListener(clickListener);
                holder.messageText.setOnLongClickListener(this);
                holder.messageText.setImgClickable(true);
                applyTextColor(item, holder.messageText);
                holder.footerLayout = (ConstraintLayout) view.findViewById(R.id.footer_layout);
                holder.headerLayout = (ConstraintLayout) view.findViewById(R.id.header_layout);
                holder.contentLayout = (ConstraintLayout) view.findViewById(R.id.content_layout);
                holder.sizeText = (AppCompatTextView) view.findViewById(R.id.size_text);
                holder.expiryText = (AppCompatTextView) view.findViewById(R.id.expiry_text);
                holder.durationText = (AppCompatTextView) view.findViewById(R.id.duration_text);
                holder.pinIcon = (ImageView) view.findViewById(R.id.pin_icon);
                holder.checkIcon = (ImageView) view.findViewById(R.id.check_icon);
                holder.playIcon = (ImageView) view.findViewById(R.id.play_icon);
                holder.loadingBar = (ProgressBar) view.findViewById(R.id.loading_bar);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 2:
            case 24:
            case 25:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_comment_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_comment_other, null);
                }
                holder.avatarImage = (ImageView) view.findViewById(R.id.comment_avatar);
                holder.avatarImage.setOnClickListener(this);
                holder.avatarImage.setOnLongClickListener(this);
                holder.subtitleText = (TextView) view.findViewById(R.id.subtitle_text);
                holder.subtitleText.setOnClickListener(this);
                holder.subtitleText.setOnLongClickListener(this);
                holder.senderText = (TextView) view.findViewById(R.id.sender_text);
                holder.bodyText = (FlexibleRichTextView) view.findViewById(R.id.body_text);
                // Comment bodies are 25dp narrower than the bubble maximum to leave room beside
                // them.
                holder.bodyText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_max_width) - UiUtils.dpToPx(this.context, 25.0f));
                holder.bodyText.setTextColor(ColorUtils.getThemeColor(this.context, R.attr.messageTextColor, 0));
                clickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.bodyText.getTag();
                        if (itemTag != null && !BinderUtil.isReadOnly(itemTag.getFeed().getUserRef())
                                && itemTag.isEnabled()) {
                            // A tap on a to-do feed opens the to-do instead of showing the
                            // keyboard.
                            if (itemTag.getFeed().isTodoFeed()) {
                                Todo todo = itemTag.getFeed().getTodo();
                                if (listener != null && todo != null) {
                                    listener.onItemAction(ChatItemAction.TODO, itemTag, view, todo);
                                }
                            } else if (listener != null) {
                                listener.onItemAction(ChatItemAction.FLOW_SHOW_KEYBOARD, itemTag, view, null);
                            }
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.bodyText.getTag();
                        if (listener != null && (tag instanceof ChatItem)) {
                            listener.onItemAction(ChatItemAction.CONTAINER_LONG, (ChatItem) tag, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onButtonClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.bodyText.getTag();
                        if (listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.MXBUTTON, itemTag, view, 0);
                        }
                    }

                    @Override
                    public void onImageClick(ImageView view) {
                        UiUtils.openImageTag(context, view);
                    }

                    @Override
                    public void onRichTextClick(RichTextItem item) {
                    }
                };
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(clickListener);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);
                holder.timestampText = (TextView) view.findViewById(R.id.timestamp_text);
                holder.buttonRow = (LinearLayout) view.findViewById(R.id.button_row);
                view.findViewById(R.id.row_click_target).setOnClickListener(this);
                holder.pollContainer = (ViewGroup) view.findViewById(R.id.poll_container);
                holder.pollContainer.setOnClickListener(this);
                holder.pollContainer.setOnLongClickListener(this);
                holder.labelText = (TextView) view.findViewById(R.id.comment_label_text);
                holder.hintText = (TextView) view.findViewById(R.id.hint_text);
                holder.arrowIcon = (ImageView) view.findViewById(R.id.arrow_icon);
                holder.mediaView = new ItemViewHolder(view);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_container);
                holder.commentPreview = (PositionCommentPreview) view.findViewById(R.id.comment_preview);
                holder.videoPreview = holder.commentPreview;
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                applyTextColors2(item, holder);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                // Event rows have no bubble, so no background is stored and no corners are
                // rounded.
                view = View.inflate(parent.getContext(), R.layout.item_chat_event, null);
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                holder.linkText = (TextView) view.findViewById(R.id.link_text);
                applyTimeTextColor(item, holder);
                break;
            case 5:
            case 8:
            case 12:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_file_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_file_other, null);
                }
                holder.downloadProgress = (ProgressBar) view.findViewById(R.id.download_progress);
                holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                holder.avatarImage.setOnClickListener(this);
                holder.avatarImage.setOnLongClickListener(this);
                holder.lockIcon = (ImageView) view.findViewById(R.id.lock_icon);
                holder.lockIcon.setOnClickListener(this);
                holder.editIcon = (ImageView) view.findViewById(R.id.edit_icon);
                if (holder.editIcon != null) {
                    holder.editIcon.setOnClickListener(this);
                }
                holder.dateText = (TextView) view.findViewById(R.id.date_text);
                holder.errorText = (TextView) view.findViewById(R.id.error_text);
                holder.errorText.setAlpha(0.6f);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_bar);
                applyHighlightColor(item, holder);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 6:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_link_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_link_other, null);
                }
                holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                holder.dateText = (TextView) view.findViewById(R.id.clickable_date_text);
                holder.dateText.setOnClickListener(this);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_container);
                applyTextColor(item, holder.dateText);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 7:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_page_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_page_other, null);
                }
                holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                holder.avatarImage.setOnClickListener(this);
                holder.avatarImage.setOnLongClickListener(this);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_bar);
                holder.dateText = (TextView) view.findViewById(R.id.page_date_text);
                holder.headerText = (TextView) view.findViewById(R.id.page_header_text);
                holder.pageNumberText = (TextView) view.findViewById(R.id.page_number_text);
                applyTextColors(item, holder);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 9:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_request_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_request_other, null);
                }
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                holder.dateText = (TextView) view.findViewById(R.id.request_date_text);
                holder.headerText = (TextView) view.findViewById(R.id.header_text);
                holder.actionButton = (MaterialButton) view.findViewById(R.id.action_button);
                holder.actionButton.setOnClickListener(this);
                holder.amountText = (TextView) view.findViewById(R.id.amount_text);
                holder.summaryText = (TextView) view.findViewById(R.id.summary_text);
                holder.reactionContainer = (ViewGroup) view.findViewById(R.id.reaction_container);
                holder.mentionContainer = (ViewGroup) view.findViewById(R.id.mention_container);
                holder.badgeIcon = (ImageView) view.findViewById(R.id.badge_icon);
                holder.clickableRow = (LinearLayout) view.findViewById(R.id.clickable_row);
                holder.clickableRow.setOnClickListener(this);
                holder.bubbleContainer = (ViewGroup) view.findViewById(R.id.bubble_container);
                holder.priceText = (TextView) view.findViewById(R.id.price_text);
                holder.descriptionText = (TextView) view.findViewById(R.id.description_text);
                holder.spacer = (Space) view.findViewById(R.id.spacer);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 10:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_status_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_status_other, null);
                }
                holder.timeText = (TextView) view.findViewById(R.id.status_time_text);
                holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                holder.avatarImage.setOnClickListener(this);
                holder.avatarImage.setOnLongClickListener(this);
                holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
                // A single action view, kept both in the array and as the actionView field.
                holder.actionViews = new View[1];
                holder.actionViews[0] = view.findViewById(R.id.action_view);
                holder.actionView = holder.actionViews[0];
                holder.pollContainer = (LinearLayout) view.findViewById(R.id.status_poll_container);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_bar);
                // the views that bindItemView hides, and fills with what the row is on: its title (the
                // preview text of a document's row too) and its owner line
                holder.bodyText = (FlexibleRichTextView) view.findViewById(R.id.body_text);
                holder.buttonRow = (LinearLayout) view.findViewById(R.id.button_row);
                holder.subtitleText = (TextView) view.findViewById(R.id.subtitle_text);
                // The preview text points at the subtitle, so setPreviewText fills the row's
                // title.
                holder.previewText = holder.subtitleText;
                holder.timestampText = (TextView) view.findViewById(R.id.timestamp_text);
                findViews(holder, view);
                // the quoted comment leaves its touches to the quote container, as the title does
                holder.quoteText.setClickable(false);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 11:
            case 22:
            case 32:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_task_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_task_other, null);
                }
                holder.dateText = (TextView) view.findViewById(R.id.date_text);
                holder.nameText = (TextView) view.findViewById(R.id.name_text);
                holder.iconImage = (ImageView) view.findViewById(R.id.icon_image);
                holder.contentText = (FlexibleRichTextView) view.findViewById(R.id.content_text);
                holder.extraText = (TextView) view.findViewById(R.id.extra_text);
                holder.reminderText = (TextView) view.findViewById(R.id.reminder_text);
                holder.reminderText.setOnClickListener(this);
                holder.selectionView = view.findViewById(R.id.selection_view);
                holder.statusContainer = view.findViewById(R.id.status_container);
                holder.progressView = (TransactionProgressView) view.findViewById(R.id.progress_view);
                holder.stateText = (TextView) view.findViewById(R.id.state_text);
                holder.countText = (TextView) view.findViewById(R.id.count_text);
                holder.muteIcon = (ImageView) view.findViewById(R.id.mute_icon);
                holder.labelText = (TextView) view.findViewById(R.id.label_text);
                holder.counterText = (TextView) view.findViewById(R.id.counter_text);
                holder.fileIcon = (ImageView) view.findViewById(R.id.file_icon);
                holder.dividerView = view.findViewById(R.id.divider_view);
                // On Android 10 and later in dark mode the card icon loses its background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(this.context)) {
                    holder.iconImage.setBackground(null);
                }
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                }
                // The content text is used without a null check, so task layouts must include it.
                holder.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_max_width) - UiUtils.dpToPx(this.context, 25.0f));
                holder.contentText.setTextColor(ColorUtils.getThemeColor(this.context, R.attr.messageTextColor, 0));
                clickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.contentText.getTag();
                        if (itemTag != null && !BinderUtil.isReadOnly(itemTag.getFeed().getUserRef())
                                && itemTag.isEnabled()) {
                            if (itemTag.getFeed().isTodoFeed()) {
                                Todo todo = itemTag.getFeed().getTodo();
                                if (listener != null && todo != null) {
                                    listener.onItemAction(ChatItemAction.TODO, itemTag, view, todo);
                                }
                            } else if (listener != null) {
                                listener.onItemAction(ChatItemAction.FLOW_SHOW_KEYBOARD, itemTag, view, null);
                            }
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.contentText.getTag();
                        if (listener != null && (tag instanceof ChatItem)) {
                            listener.onItemAction(ChatItemAction.CONTAINER_LONG, (ChatItem) tag, holder.contentText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onButtonClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.contentText.getTag();
                        if (listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.MXBUTTON, itemTag, view, 0);
                        }
                    }

                    @Override
                    public void onImageClick(ImageView view) {
                        UiUtils.openImageTag(context, view);
                    }

                    @Override
                    public void onRichTextClick(RichTextItem item) {
                    }
                };
                holder.contentText.setNeedHighLightMentionMe(false);
                holder.contentText.setLinkClickable(true);
                holder.contentText.setOnViewClickListener(clickListener);
                holder.contentText.setOnLongClickListener(this);
                holder.contentText.setImgClickable(true);
                break;
            case 13:
                // Type 13 is a bare progress bar whose holder stays empty.
                view = new ProgressBar(context);
                break;
            case 14:
                view = View.inflate(parent.getContext(), R.layout.item_chat_summary, null);
                holder.dueText = (TextView) view.findViewById(R.id.due_text);
                holder.typeLabelText = (TextView) view.findViewById(R.id.type_label_text);
                holder.noteText = (TextView) view.findViewById(R.id.note_text);
                holder.titleText = (TextView) view.findViewById(R.id.title_text);
                holder.noteText.setOnClickListener(this);
                holder.rootView = view.findViewById(R.id.root_view);
                holder.attachmentContainer = (ViewGroup) view.findViewById(R.id.attachment_container);
                break;
            case 15:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_position_comment_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_position_comment_other, null);
                }
                holder.bodyText = (FlexibleRichTextView) view.findViewById(R.id.body_text);
                holder.bodyText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_max_width) - UiUtils.dpToPx(this.context, 25.0f));
                holder.bodyText.setTextColor(ColorUtils.getThemeColor(this.context, R.attr.messageTextColor, 0));
                clickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.bodyText.getTag();
                        if (itemTag != null && !BinderUtil.isReadOnly(itemTag.getFeed().getUserRef())
                                && itemTag.isEnabled() && listener != null) {
                            listener.onItemAction(ChatItemAction.FLOW_SHOW_KEYBOARD, itemTag, view, null);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.bodyText.getTag();
                        if (listener != null && (tag instanceof ChatItem)) {
                            listener.onItemAction(ChatItemAction.CONTAINER_LONG, (ChatItem) tag, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onButtonClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.bodyText.getTag();
                        if (listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.MXBUTTON, itemTag, view, 0);
                        }
                    }

                    @Override
                    public void onImageClick(ImageView view) {
                        UiUtils.openImageTag(context, view);
                    }

                    @Override
                    public void onRichTextClick(RichTextItem item) {
                    }
                };
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(clickListener);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);
                holder.commentPreview = (PositionCommentPreview) view.findViewById(R.id.position_comment_preview);
                holder.videoPreview = holder.commentPreview;
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                applyNameTextColor(item, holder);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 16:
                view = View.inflate(parent.getContext(), R.layout.item_chat_placeholder, null);
                break;
            case 18:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_system_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_system_other, null);
                }
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                applyTextColor(item, holder.timeText);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 19:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_notice_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_notice_other, null);
                }
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                findViews(holder, view);
                // The quote container's background is read without a null check, so notice layouts
                // must have the container.
                background = (GradientDrawable) holder.quoteContainer.getBackground();
                break;
            case 26:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_card_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_card_other, null);
                }
                holder.dateText = (TextView) view.findViewById(R.id.date_text);
                holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_container);
                applyTextColor(item, holder.dateText);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 28:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_user_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_user_other, null);
                }
                holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.avatar_view);
                holder.statusText = (TextView) view.findViewById(R.id.status_text);
                holder.footerText = (TextView) view.findViewById(R.id.footer_text);
                if (holder.footerText != null) {
                    holder.footerText.setOnClickListener(this);
                }
                holder.actionContainer = (ViewGroup) view.findViewById(R.id.action_bar);
                holder.progressIndicator = (CircularProgressIndicator) view.findViewById(R.id.progress_indicator);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                    background = (GradientDrawable) holder.quoteContainer.getBackground();
                }
                break;
            case 29:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_transaction_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_transaction_other, null);
                }
                holder.messageText = (FlexibleRichTextView) view.findViewById(R.id.message_text);
                holder.messageText.setMaxWidth(this.context.getResources().getDimensionPixelSize(R.dimen.chat_bubble_max_width));
                holder.messageText.setTextColor(ColorUtils.getThemeColor(this.context, R.attr.messageTextColor, 0));
                clickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.messageText.getTag();
                        // The condition reduces to a non-null, enabled item and a listener; such a
                        // tap forwards FLOW.
                        if ((itemTag == null || itemTag.isEnabled()) && listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.FLOW, itemTag, view, null);
                        }
                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        if (listener != null) {
                            listener.onItemAction(ChatItemAction.CONTAINER_LONG, item, holder.messageText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onButtonClick(View view) {
                        ChatItem itemTag = (ChatItem) holder.messageText.getTag();
                        if (listener != null && itemTag != null) {
                            listener.onItemAction(ChatItemAction.MXBUTTON, itemTag, view, 0);
                        }
                    }

                    @Override
                    public void onImageClick(ImageView view) {
                        UiUtils.openImageTag(context, view);
                    }

                    @Override
                    public void onRichTextClick(RichTextItem item) {
                    }
                };
                holder.messageText.setNeedHighLightMentionMe(false);
                holder.messageText.setLinkClickable(true);
                holder.messageText.setOnViewClickListener(clickListener);
                holder.messageText.setOnLongClickListener(this);
                holder.messageText.setImgClickable(true);
                applyTextColor(item, holder.messageText);
                holder.dateText = (TextView) view.findViewById(R.id.date_text);
                holder.headerText = (TextView) view.findViewById(R.id.content_text);
                holder.extraText = (TextView) view.findViewById(R.id.extra_text);
                holder.reminderText = (TextView) view.findViewById(R.id.reminder_text);
                holder.reminderText.setOnClickListener(this);
                holder.selectionView = view.findViewById(R.id.selection_view);
                holder.statusContainer = view.findViewById(R.id.status_container);
                holder.progressView = (TransactionProgressView) view.findViewById(R.id.progress_view);
                holder.stateText = (TextView) view.findViewById(R.id.state_text);
                holder.countText = (TextView) view.findViewById(R.id.count_text);
                holder.tagRow = (LinearLayout) view.findViewById(R.id.tag_row);
                holder.muteIcon = (ImageView) view.findViewById(R.id.mute_icon);
                holder.tagRow = (LinearLayout) view.findViewById(R.id.tag_row);
                holder.statusView = (TransactionStatusView2) view.findViewById(R.id.status_view);
                findViews(holder, view);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                }
                break;
            case 30:
                // Empty banners use their own layout, and getItemViewType gives them an even type
                // so they never share recycled views with the normal banner.
                if (isEmptyTransaction(item)) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_banner_empty, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_banner, null);
                }
                holder.overlayView = view.findViewById(R.id.overlay_view);
                holder.deadlineText = (TextView) view.findViewById(R.id.deadline_text);
                findViews(holder, view);
                break;
            case 31:
            case 33:
            case 34:
            case 35:
                if (item.isMyMessage()) {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_reference_mine, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.item_chat_reference_other, null);
                }
                holder.assigneeText = (TextView) view.findViewById(R.id.assignee_text);
                holder.thumbnailImage = (ImageView) view.findViewById(R.id.thumbnail_image);
                holder.ownerText = (TextView) view.findViewById(R.id.owner_text);
                holder.replyCountText = (TextView) view.findViewById(R.id.reply_count_text);
                // Reference rows look up their container before findViews, which then replaces its
                // id for click routing.
                holder.quoteContainer = (ViewGroup) view.findViewById(R.id.quote_container);
                if (!(holder.quoteContainer == null || holder.quoteContainer == null)) {
                    holder.quoteContainer.setOnClickListener(this);
                    holder.quoteContainer.setOnLongClickListener(this);
                }
                findViews(holder, view);
                break;
            default:
                // Unknown types get an empty view.
                view = new View(this.context);
                break;
        }
        // The bubble background and the holder are kept as tags for later binding.
        view.setTag(R.id.tag_bubble_background, background);
        view.setTag(R.id.tag_view_holder, holder);
        view.setOnTouchListener((touchedView, event) -> acceptTouch(touchedView, event));
        ImageRecycler.trackView(this, view);
        return view;
    }

    /**
     * Drops every pending handler callback, including delayed preview re-binds, before the list
     * rebinds; then nonzero notifyCount and maxCount replace the incoming and received bubble
     * colors.
     */
    @Override
    public void notifyDataSetChanged() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.notifyDataSetChanged();
        if(notifyCount != 0) {
            incomingBubbleColor = notifyCount;
        }
        if(maxCount != 0) {
            accentColor = maxCount;
        }
    }

    /**
     * Routes a tap by view id. Only views tagged with a ChatItem are handled; upload cancel works
     * for any item, every other action needs isReady. Most branches choose an action that is
     * forwarded at the end; some call the listener directly and return.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (!(v.getTag() instanceof ChatItem)) {
            return;
        }
        ChatItem item = (ChatItem) v.getTag();
        if (id == R.id.uploadCancel) {
            if (listener != null) {
                listener.onItemAction(ChatItemAction.CANCEL_UPLOADING, item, v, v.getTag());
            }
            return;
        }

        if (item == null || !item.isReady()) {
            return;
        }

        ChatItemAction action = null;
        Feed feed = item.getFeed();

        if (id == R.id.audioPlayButton) {
            action = ChatItemAction.AUDIO;
        } else if (id == R.id.audioReferenceLayout
                || id == R.id.quoteGroup
                || id == R.id.reactionsDetailLayout) {
            // Type 250 feeds ignore quote and reaction taps.
            if (feed.getType() == 250) {
                return;
            }
            // Item types 22 and 35 open signing, all others the page.
            if (item.getItemType() == 22 || item.getItemType() == 35) {
                action = ChatItemAction.SIGN;
            } else {
                action = ChatItemAction.PAGE;
            }
        } else if (id == R.id.videoReferenceLayout
                || id == R.id.imageReferenceLayout
                || id == R.id.documentReferenceLayout
                || id == R.id.messageMxbuttonLayout) {
            if (item.getFeed().isTodoFeed()) {
                Todo todo = item.getFeed().getTodo();
                if (listener != null && todo != null) {
                    listener.onItemAction(ChatItemAction.TODO, item, v, todo);
                }
            } else {
                action = ChatItemAction.FLOW;
            }
        } else if (id == R.id.avatarImage) {
            action = ChatItemAction.AVATAR;
        } else if (id == R.id.beginning_addMembersButton) {
            if (listener != null) {
                listener.onItemAction(ChatItemAction.BEGINNING_ADD_MEMBERS, null, v, null);
            }
            return;
        } else if (id == R.id.beginning_joinMeetButton) {
            if (listener != null) {
                listener.onItemAction(ChatItemAction.JOIN_MEET, item, v, v.getTag());
            }
            return;
        } else if (id == R.id.beginning_playRecordingButton) {
            if (listener != null) {
                listener.onItemAction(ChatItemAction.PLAY_MEET_RECORDING, item, v, v.getTag());
            }
            return;
        } else if (id == R.id.videoPlayButton) {
            // A GIF page loads in place and hides the play button; anything else forwards VIDEO.
            BinderPage page = (BinderPage) v.getTag(R.id.tag_page);
            ImageView imageView = (ImageView) v.getTag(R.id.tag_image_view);
            if (page != null && page.isGif()) {
                PagePreviewHelper.loadPageImage(page, imageView);
                v.setVisibility(View.GONE);
            } else {
                action = ChatItemAction.VIDEO;
            }
        } else if (id == R.id.attachmentLayout) {
            if (feed.getType() == 606) {
                // An empty reference list chooses no action, so nothing is forwarded.
                if (!feed.getTodoReference().isEmpty()) {
                    action = ChatItemAction.TODO_ATTACHMENT;
                }
            } else if (feed.getType() == 1206) {
                if (!feed.getSignatureReference().isEmpty()) {
                    action = ChatItemAction.ESIGN_ATTACHMENT;
                }
            } else if (feed.getType() == 1231) {
                if (!feed.getTransactionReference().isEmpty()) {
                    action = ChatItemAction.TRANSACTION_ATTACHMENT;
                }
            }
        } else if (id == R.id.reply_attachment_layout) {
            if (item.getItemType() == 31) {
                action = ChatItemAction.FLOW;
            } else {
                action = ChatItemAction.FLOW_BASE_OBJECT_PAGE;
            }
        } else if (id == R.id.reply_layout) {
            // Opens the feed in a new stack with a copy of the feed, wrapped as a parcel under the
            // key "BinderFeedVO".
            ChatItem reply = (ChatItem) v.getTag();
            BinderFeedVO binderFeedVO = new BinderFeedVO();
            binderFeedVO.copyFrom(reply.getFeed());
            Bundle args = new Bundle();
            args.putParcelable("BinderFeedVO", ParcelUtils.wrap(binderFeedVO));
            UiUtils.startStackWithFragment(context,
                    Navigator.getActivityClass(8),
                    BinderFeedFragment.class.getName(), args);
            return;
        } else if (id == R.id.reference_container) {
            action = ChatItemAction.SAVE_CONTACT;
        } else if (id == R.id.messageCallButton) {
            action = ChatItemAction.INITIATE_AUDIO_CALL;
        } else if (id == R.id.messageGroup) {
            if (feed.isTodoFeed()) {
                Todo todo = feed.getTodo();
                if (listener != null && todo != null) {
                    listener.onItemAction(ChatItemAction.TODO, item, v, todo);
                }
            } else {
                action = ChatItemAction.FLOW;
            }
        } else if (id == R.id.messageContentLayout || id == R.id.bubble2_layout) {
            // Pending items and type 250 feeds ignore bubble taps.
            if (item.isPending()) {
                return;
            }
            if (feed.getType() == 250) {
                return;
            }
            if (feed.isTodoFeed()) {
                Todo todo = feed.getTodo();
                if (listener != null && todo != null) {
                        listener.onItemAction(ChatItemAction.TODO, item, v, todo);
                    }
            } else if (item.getItemType() == 33) {
                if (item.getItemSubtype() == 1200) {
                    action = ChatItemAction.SIGN;
                } else if (item.getItemSubtype() == 1220) {
                    action = ChatItemAction.FLOW;
                } else if (item.getItemSubtype() == 600) {
                    Todo todo = feed.getTodo();
                    if (listener != null && todo != null) {
                        listener.onItemAction(ChatItemAction.TODO, item, v, todo);
                    }
                } else if (item.getItemSubtype() == 1331 &&
                        (TextUtils.equals(feed.getWorkflowUpdateAction(),"ADD_STEP") ||
                                TextUtils.equals(feed.getWorkflowUpdateAction(), "UPDATE_STEP")) &&
                        feed.getWorkflowStep() != null) {
                    action = ChatItemAction.WORKFLOW_STEP;
                }
            } else if (item.getItemType() == 7) {
                action = ChatItemAction.PAGE;
            } else if (item.getItemType() == 28) {
                action = ChatItemAction.SHOW_CONTACT_DETAILS;
            } else if (item.getItemType() == 29
                    || item.getItemType() == 15
                    || item.getItemType() == 2
                    || item.getItemType() == 31
                    || item.getItemType() == 24
                    || item.getItemType() == 32) {
                action = ChatItemAction.FLOW;
            } else if (item.getItemType() == 22
                    || item.getItemType() == 35) {
                action = ChatItemAction.SIGN;
            } else if (item.getItemType() == 9) {
                if (feed.isMeetDeleted()) {
                    return;
                }
                action = ChatItemAction.FLOW;
            } else {
                // Text and media rows show the keyboard unless the board is a channel room; any
                // other type opens the page.
                if (item.getItemType() == 0
                        || item.getItemType() == 1) { // show keyboard
                    if (!BinderUtil.isChannelRoom(feed.getUserRef())) {
                        action = ChatItemAction.FLOW_SHOW_KEYBOARD;
                    }
                } else {
                    action = ChatItemAction.PAGE;
                }
            }
        }

        if (listener != null && action != null) {
            listener.onItemAction(action, item, v, null);
        }
    }

    /**
     * Avatar long presses and long presses on bubbles or containers forward their actions; the
     * event is always consumed, also when no action matches.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        ChatItemAction action = null;
        ChatItem item = (ChatItem) v.getTag();
        if (id == R.id.avatarImage) {
            action = ChatItemAction.AVATAR_LONG;
        } else if (id == R.id.messageContentLayout
                || id == R.id.parentContainer
                || id == R.id.videoReferenceLayout
                || id == R.id.reply_attachment_layout
                || id == R.id.documentReferenceLayout
                || id == R.id.audioReferenceLayout
                || id == R.id.attachmentLayout
                || id == R.id.messageMxbuttonLayout
                || id == R.id.bubble2_layout
                || id == R.id.beginningLayout) {
            action = ChatItemAction.CONTAINER_LONG;
        }

        if (listener != null && action != null) {
            listener.onItemAction(action, item, v, null);
        }

        return true;
    }

    /**
     * Holds every view any row layout may have; each newView case fills only its layout's fields,
     * so the rest stay null and the binders check them.
     */
    public static class MessageViewHolder {
        public TextView titleText;
        public ImageView warningIcon;
        public View dividerView;
        public ConstraintLayout headerLayout;
        public MaterialButton actionButton;
        public ConstraintLayout contentLayout;
        public ImageView thumbnailImage;
        public ConstraintLayout footerLayout;
        public ImageView iconImage;
        private AppCompatTextView durationText;
        public ViewGroup quoteContainer;
        private AppCompatTextView expiryText;
        public TextView subtitleText;
        private AppCompatTextView tagText;
        public TextView nameText;
        private ImageView playIcon;
        public TextView timeText;
        private ImageView checkIcon;
        public FlexibleRichTextView contentText;
        private ImageView closeIcon;
        public ImageView previewImage;
        private ProgressBar sendingProgress;
        public TextView dateText;
        public TextView statusText;
        public TransactionProgressView progressView;
        public ImageView starIcon;
        public LinearLayout buttonRow;
        public ViewGroup attachmentContainer;
        public ViewGroup reactionContainer;
        public ItemViewHolder itemHolder;
        public TextView countText;
        public TextView labelText;
        public ViewGroup mentionContainer;
        public ViewGroup detailContainer;
        public ViewGroup bubbleContainer;
        public PositionCommentPreview commentPreview;
        public TextView linkText;
        public ProgressBar uploadProgress;
        public ImageView statusIcon;
        public ProgressBar loadingBar;
        public Space spacer;
        public FlexibleRichTextView bodyText;
        public NameAndTimeTextView nameAndTime;
        public TextView headerText;
        public AppCompatTextView typeText;
        public TextView footerText;
        public MXAvatarImageView senderAvatar;
        public TextView summaryText;
        public TextView hintText;
        public ImageView bookmarkIcon;
        public TextView descriptionText;
        public TextView deadlineText;
        public CircularProgressIndicator progressIndicator;
        public FlexibleRichTextView messageText;
        public ImageView pinIcon;
        public TextView reminderText;
        public View[] actionViews;
        public View actionView;
        public TextView contactName;
        public MXAvatarImageView contactAvatar;
        public View contactCard;
        public View contactHint;
        public View lockedOverlay;
        public View loadingIcon;
        public View[] fileViews;
        public TextView senderText;
        public View selectionView;
        public TextView sizeText;
        public TextView extraText;
        public ViewGroup bottomContainer;
        public TextView ownerText;
        public TextView errorText;
        public View rootView;
        public ImageView fileIcon;
        public View overlayView;
        public ImageView editIcon;
        public TransactionProgressView transactionProgress;
        public ImageView arrowIcon;
        public TextView noteText;
        public ViewGroup pollContainer;
        public TextView counterText;
        public MXAvatarImageView avatarView;
        public TextView pageNumberText;
        public TextView amountText;
        public LinearLayout tagRow;
        public ImageView menuIcon;
        public ImageView muteIcon;
        public ImageView lockIcon;
        public TransactionStatusView2 statusView;
        public ViewGroup actionContainer;
        public ImageView badgeIcon;
        public TextView dueText;
        public TextView assigneeText;
        public TextView timestampText;
        public TextView priceText;
        public TextView replyCountText;
        public TextView typeLabelText;
        public ImageView avatarImage;
        public ImageView thumbnail;
        public View downloadButton;
        public View imageContainer;
        public TextView stateText;
        public NameAndTimeTextView nameTimeView;
        public ItemViewHolder mediaView;
        public ProgressBar downloadProgress;
        public TextView pageCountText;
        public ImageView readBadge;
        public TextView signFileText;
        public TextView dueDateText;
        public View statusLayout;
        public ImageView stageIcon;
        public TextView signButton;
        public View signFileLayout;
        public View recordRow;
        public TextView creatorText;
        public TextView pendingActionText;
        public PositionCommentPreview videoPreview;
        public TextView senderNameText;
        public View externalBadge;
        public TextView quoteText;
        public ViewGroup contentContainer;
        public View[] extraViews;
        public TextView previewText;
        public View bubbleLayout;
        public View progressLayout;
        public TextView infoText;
        public TextView accentText;
        public View outgoingIndicator;
        public View extraInfoView;
        public View signInfoLayout;
        public View sendingIndicator;
        public TextView signMessageText;
        public View blockedView;
        public View placeholderView;
        public View secondaryView;
        public LinearLayout clickableRow;
        public View statusContainer;
    }

    /**
     * Action kinds passed to OnItemActionListener; onClick, onLongClick, the rich-text listeners
     * and the attachment rows choose among them.
     */
    public enum ChatItemAction {
        AUDIO, AVATAR, AVATAR_LONG, VIDEO,
        PAGE, EDIT_PAGE, EMAIL_RESOURCE,
        EMAIL_RESOURCE_SHARE, TODO, TODO_ACTIVITIES, NOTE, CONTAINER_LONG,
        BEGINNING_EDIT, BEGINNING_ADD_MEMBERS, BEGINNING_ADD_SERVICE, BEGINNING_EMAIL_TO_BINDER,
        PLAY_MEET_RECORDING, JOIN_MEET, CANCEL_UPLOADING, MXBUTTON,
        SIGN, FLOW, FLOW_SHOW_KEYBOARD, ESIGN_ATTACHMENT, TRANSACTION_ATTACHMENT, TODO_ATTACHMENT,
        FLOW_BASE_OBJECT_PAGE, SAVE_CONTACT, SHOW_CONTACT_DETAILS, INITIATE_AUDIO_CALL, WORKFLOW_STEP
    }
}
