/*
 * Binds one feed entry of a chat item list to a row view and routes taps from that row. The
 * constructor looks up the child views, any of which may be missing from a given layout, which is
 * why nearly every use is null-checked. It also wires the click and long-click listeners. bindInfo
 * takes the item from the FeedAdapter, sets the shared time, name and quote fields, and dispatches
 * on FeedAdapter.getViewType to one of several bind helpers. Most of those helpers share
 * bindHeader and apply the maxLines and ellipsize settings. onClick reads the ChatItem stored in
 * the clicked view's tag and forwards menu and action taps to the ItemActionListener, or plays a
 * recording itself.
 */
package app.action2;

import app.res.R;

import app.contact.ChatItem;

import app.interactor.AppContext;

import app.media2.CommentUtil;
import app.media2.DisplayNames;
import app.util.AppLifecycle;
import app.media2.FeedPresenter;
import app.media2.ItemListUtils;
import app.media2.RelativeDateFormatter;
import app.media2.StatusMessages;

import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.Folder;
import app.model2.Note;
import app.model2.SignDocument;
import app.model2.Submission;

import richtext.RichTextItem;

import theme.ColorUtils;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.BinderFlowUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The holder acts as its own click listener for the menu, action and play buttons, so onClick
 * tells them apart by view id.
 */
public class FeedItemViewHolder extends BaseViewHolder implements View.OnClickListener {
    private static final String TAG = "G";
    private ImageView pinIcon;
    private TextView actionButton;
    private TextView statusText;
    private TextView quoteText;
    /**
     * Receives menu and action taps from onClick and may be null, in which case those taps are
     * dropped.
     */
    private ItemActionListener listener;
    private ImageView typeIcon;
    private TextView infoText;
    private TextView timeText;
    private LinearLayout footerLayout;
    private Button playButton;

    private MXAvatarImageView avatarView;
    private ImageView menuButton;
    private ImageView badgeIcon;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView goIndicator;
    /**
     * Holds the actor from the most recent bindHeader call. Asynchronous avatar callbacks compare
     * against it so that a result for an earlier actor is dropped.
     */
    private BoardCollaborator boundActor;

    private com.belrazo.binder.ui.widget.NameAndTimeTextView nameTimeView;

    private FlexibleRichTextView contentView;
    private TextView dateText;
    private FeedAdapter adapter;
    /**
     * A value of 0 means the content view's max lines are left untouched; any other value is
     * applied on each bind.
     */
    private int maxLines;
    private int mode = 0;
    /**
     * When null, the content view's ellipsize mode is left untouched on bind.
     */
    private TextUtils.TruncateAt ellipsize;

    /**
     * Built on every row. Its icon, when present, takes over the menu button's role.
     */
    public ItemViewHolder mediaView;

    /**
     * The flags parameter is not read here. The type argument is stored in mode, and useNext is
     * passed to the base class inverted and also decides whether the action and play buttons get
     * extra listeners.
     */
    public FeedItemViewHolder(View itemView, ItemActionListener listener, FeedAdapter adapter, int flags, int type, boolean useNext) {
        super(itemView, !useNext);

        this.listener = listener;
        this.adapter = adapter;

        nameTimeView = itemView.findViewById(R.id.name_and_time);

        avatarView = itemView.findViewById(R.id.avatar);
        badgeIcon = itemView.findViewById(R.id.badge);
        titleText = itemView.findViewById(R.id.title);
        timeText = itemView.findViewById(R.id.time);
        contentView = itemView.findViewById(R.id.content);
        menuButton = itemView.findViewById(R.id.menu_button);
        progressBar = itemView.findViewById(R.id.progress);

        mediaView = new ItemViewHolder(itemView);
        // a media row's play icon is its menu button, whose click plays the row (FeedAdapter.onMenuClick: AUDIO)
        if (null != mediaView.icon) {
            mediaView.icon.setId(R.id.menu_button);
            menuButton = mediaView.icon;
        }

        dateText = itemView.findViewById(R.id.date);
        typeIcon = itemView.findViewById(R.id.type_icon);
        statusText = itemView.findViewById(R.id.status);
        infoText = itemView.findViewById(R.id.info);
        quoteText = itemView.findViewById(R.id.quote);
        goIndicator = itemView.findViewById(R.id.go_indicator);
        pinIcon = itemView.findViewById(R.id.pin_icon);
        actionButton = itemView.findViewById(R.id.action_button);
        // The action button's tag is set to the ChatItem in bindInfo, and onClick reads it back
        // from there.
        if (null != actionButton) {
            actionButton.setOnClickListener(this);
        }
        footerLayout = itemView.findViewById(R.id.footer);
        playButton = itemView.findViewById(R.id.play_button);
        this.mode = type;

        if (null != menuButton) {
            menuButton.setOnClickListener(this);
        }
        // Long-press forwarding on the action button and the play button's click listener are
        // installed only when useNext is false.
        if (!useNext) {
            if (null != actionButton) {
                actionButton.setOnLongClickListener(v -> {
                    itemView.performLongClick();
                    return true;
                });
            }
            if (null != playButton) {
                playButton.setOnClickListener(this);
            }
        }

        // The content text color comes from the theme attribute, so it follows the current theme.
        if (null != contentView) {
            contentView.setTextColor(ColorUtils.getThemeColor(contentView, R.attr.contentTextColor));
            contentView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {

                @Override
                public void onImageClick(ImageView img) {
                    // The image URL is read from the ImageView's tag. An empty or null tag does
                    // nothing, and a malformed URL is printed and ignored without opening
                    // anything.
                    String url = (String) img.getTag();
                    if (!TextUtils.isEmpty(url)) {
                        URL imageUrl = null;
                        try {
                            imageUrl = new URL(url);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            return;
                        }
                        UiUtils.openUrl(AppContext.getAppContext(), imageUrl);
                    }
                }

                @Override
                public void onViewClick(View v) {
                }

                @Override
                public void onItemClick(RichTextItem item) {
                }

                // Long presses inside the rich text are forwarded to the row, so the row's own
                // long-click handling runs there as well.
                @Override
                public boolean onViewLongClick(View v) {
                    itemView.performLongClick();
                    return true;
                }

                @Override
                public void onViewTap(View v) {

                }
            });
            // Long presses on the content view itself are forwarded to the row in the same way.
            contentView.setOnLongClickListener((v) -> {
                itemView.performLongClick();
                return true;
            });
        }
    }

    /**
     * Binds the status row: first the type icon, then type-specific extras, then the status text.
     * A null feed leaves the row unchanged.
     */
    private void updateStatus(Feed binderFeed) {
        if (binderFeed == null) {
            return;
        }

        bindIcon(binderFeed);

        // Types not listed here only get the icon and the status text.
        switch (binderFeed.getType()) {
            case 610:
                if (statusText != null) {
                    statusText.setTextColor(ColorUtils.getThemeColor(statusText, R.attr.statusTextColor));
                }
                break;
            case 1200:
                SignDocument binderFile = binderFeed.getFeedSignatureFile();
                // This early return also skips the status text update below, so a feed of this
                // type without a signature file keeps its previous status text.
                if (binderFile == null) {
                    return;
                }
                // 40: the document was declined
                if (binderFile.getSignStatus() == 40) {
                    Submission signee = binderFeed.getFeedSignatureSignee();
                    // Shows the signee's message through the sign_decline_reason string, and hides
                    // infoText when the message is empty.
                    if (infoText != null && signee != null) {
                        String decline_message = signee.getMessage();
                        if (!TextUtils.isEmpty(decline_message)) {
                            infoText.setText(AppContext.getFormattedString(R.string.sign_decline_reason, decline_message));
                            infoText.setVisibility(View.VISIBLE);
                        } else {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 804:
                // bindInfo hides the footer before calling this method, so only this type shows it
                // again.
                if (footerLayout != null) {
                    footerLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
        // Status text comes from buildFeedText, the same builder that bindText and bindPlainText
        // use.
        String content = BinderFlowUtil.buildFeedText(binderFeed);
        if (statusText != null) {
            statusText.setText(content);
        }
    }

    /**
     * Binds the header, then shows the primary note's title as rich text. A null note leaves the
     * content view unchanged.
     */
    private void bindRichText(Feed binderFeed, Note note) {
        bindHeader(binderFeed);

        if (null != contentView && null != note) {
            if (maxLines != 0) {
                contentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                contentView.setEllipsize(ellipsize);
            }
            String content = CommentUtil.getTitle(note);
            // A modified note gets the edit tag string appended to its title before the text is
            // handed to the rich text view.
            if (note.isModified()) {
                content += "~!@#_EDIT_TAG_~!@#";
            }
            contentView.setText(content);
        }
    }

    /**
     * Differs from bindAltText only in using buildFeedText instead of buildFeedContent.
     */
    private void bindText(Feed binderFeed) {
        if (null != dateText) {
            dateText.setText(RelativeDateFormatter.formatTodayOrDateTime(binderFeed.getTimestamp()));
        }
        if (null != contentView) {
            if (maxLines != 0) {
                contentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                contentView.setEllipsize(ellipsize);
            }
            String content = BinderFlowUtil.buildFeedText(binderFeed);
            contentView.setText(content);
        }
    }

    /**
     * Same as bindText, except that the content comes from BinderFlowUtil.buildFeedContent.
     */
    private void bindAltText(Feed binderFeed) {
        if (null != dateText) {
            dateText.setText(RelativeDateFormatter.formatTodayOrDateTime(binderFeed.getTimestamp()));
        }
        if (null != contentView) {
            if (maxLines != 0) {
                contentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                contentView.setEllipsize(ellipsize);
            }
            String content = BinderFlowUtil.buildFeedContent(binderFeed);
            contentView.setText(content);
        }
    }

    /**
     * Media rows delegate their body to mediaView, which is given the whole ChatItem rather than
     * just the feed.
     */
    private void bindMedia(ChatItem chatItem) {
        Feed binderFeed = chatItem.getFeed();
        bindHeader(binderFeed);
        if (null != mediaView) {
            mediaView.bind(chatItem);
        }
    }

    /**
     * Opens the session recording URL with the platform file opener. A null feed or a null URL is
     * only logged.
     */
    private void playMeetRecording(Feed binderFeed) {
        if (binderFeed != null) {
            String recordUrl = binderFeed.getSessionRecordingUrl();
            if (recordUrl != null) {
                Log.d(TAG, "PLAY_MEET_RECORDING, recordUrl: {}", recordUrl);
                UiUtils.openFile(AppContext.getAppContext(), recordUrl);
            } else {
                Log.e(TAG, "PLAY_MEET_RECORDING, recordUrl is null.");
            }
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, binderFeed is null");
        }
    }

    /**
     * Binds the header, then labels the action button with the first item title of the referenced
     * folder. The pin icon, progress bar, go indicator and text color all come from the feed's
     * server state and the folder's deleted flag.
     */
    private void bindActionButton(Feed binderFeed) {
        bindHeader(binderFeed);

        boolean deleted = false;
        String title = null;
        Folder folder = null;
        // Only these three type codes select a reference getter. Any other type leaves folder
        // null, so deleted stays false and the button keeps its existing text.
        if (binderFeed.getType() == 606) {
            folder = binderFeed.getTodoReference();
        } else if (binderFeed.getType() == 1206) {
            folder = binderFeed.getSignatureReference();
        } else if (binderFeed.getType() == 1231) {
            folder = binderFeed.getTransactionReference();
        }
        if (folder != null) {
            deleted = folder.isDeleted();
            title = ItemListUtils.getFirstItemTitle(folder);
            // An empty title also leaves the button's text as it was.
            if (actionButton != null && !TextUtils.isEmpty(title)) {
                actionButton.setText(title);
            }
        }
        // A server feed shows the pin and hides the progress bar; any other feed does the reverse.
        boolean isServerFeed = binderFeed.isServerFeed();
        if (isServerFeed) {
            if (pinIcon != null) {
                pinIcon.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            if (pinIcon != null) {
                pinIcon.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        // A deleted reference shows the go indicator and uses the deleted text color. Otherwise
        // the button gets the accent color.
        if (deleted) {
            if (goIndicator != null) {
                goIndicator.setVisibility(View.VISIBLE);
            }
            if (actionButton != null) {
                actionButton.setTextColor(ColorUtils.getThemeColor(actionButton, R.attr.deletedTextColor));
            }
        } else {
            if (goIndicator != null) {
                goIndicator.setVisibility(View.GONE);
            }
            if (actionButton != null) {
                actionButton.setTextColor(ColorUtils.getThemeColor(actionButton, R.attr.accentColor));
                // keep the link color out of force dark
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    actionButton.setForceDarkAllowed(false);
                }
            }
        }
    }

    /**
     * Sets the avatar, the badge and the subtitle for the feed's actor, and records that actor in
     * boundActor.
     */
    private void bindHeader(Feed binderFeed) {
        BoardCollaborator actor = binderFeed.getActor2();
        boundActor = actor;
        String photoUrl = null;
        if (actor != null) {
            photoUrl = FeedPresenter.getAvatarUrl(actor);
        }
        if (badgeIcon != null) {
            // AppLifecycle.hasBadge is also called when the actor is null.
            badgeIcon.setVisibility(AppLifecycle.hasBadge(actor) ? View.VISIBLE : View.GONE);
        }
        if (avatarView != null) {
            // The fetch path runs only when there is an actor but no URL. With a null actor this
            // branch is skipped and the avatar is set directly with a null URL.
            if (TextUtils.isEmpty(photoUrl) && actor != null) {
                // no url yet: fetch it and set the avatar once it arrives
                FeedPresenter.fetchAvatarUrl(actor, new Entity.Callback() {
                    @Override
                    public void onSuccess(String id, String url) {
                        // The comparison is by reference. If the holder has since bound a
                        // different actor, the late URL is discarded so it does not replace the
                        // newer avatar.
                        if (boundActor != actor) {
                            return;
                        }
                        avatarView.setImagePath(url, DisplayNames.initialsOfUser(actor));
                    }

                    @Override
                    public void onError(String id, int errorCode, String errorMessage) {
                        if (boundActor != actor) {
                            return;
                        }
                        // On failure the avatar falls back to an empty path with the actor's
                        // initials.
                        avatarView.setImagePath("", DisplayNames.initialsOfUser(actor));
                    }

                    @Override
                    public void onProgress(String id, long offset, long total) {
                    }
                });
            } else {
                avatarView.setImagePath(photoUrl, DisplayNames.initialsOfUser(actor));
            }
        }
        if (titleText != null) {
            String subtitle = StatusMessages.getSubtitle(binderFeed);
            titleText.setText(subtitle);
        }
    }

    /**
     * Shows the feed text in statusText and then binds the action button. The action button
     * binding also rebinds the header.
     */
    private void bindTextAndAction(Feed binderFeed) {
        if (binderFeed == null) {
            return;
        }
        String content = BinderFlowUtil.buildFeedText(binderFeed);
        if (statusText != null) {
            statusText.setText(content);
        }
        bindActionButton(binderFeed);
    }

    /**
     * Only timeText is set here. The other date fields are set by the individual bind helpers.
     */
    private void setTime(long timestamp) {
        if (timeText != null) {
            timeText.setText(RelativeDateFormatter.formatTodayOrDateTime(timestamp));
        }
    }

    /**
     * Binds the date and the feed text. For type 1200 with a decline status it also shows the
     * signee's message in quoteText, which bindInfo hides before every bind.
     */
    private void bindQuote(Feed binderFeed) {
        if (null != dateText) {
            dateText.setText(RelativeDateFormatter.formatTodayOrDateTime(binderFeed.getTimestamp()));
        }
        if (null != contentView) {
            if (maxLines != 0) {
                contentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                contentView.setEllipsize(ellipsize);
            }
            CharSequence content = BinderFlowUtil.buildFeedText(binderFeed);
            // A null or empty result is replaced by an empty string before it reaches the content
            // view.
            if (TextUtils.isEmpty(content)) {
                content = "";
            }
            contentView.setText(content);
        }
        int type = binderFeed.getType();
        if (type == 1200) {
            SignDocument binderFile = binderFeed.getFeedSignatureFile();
            // 40: the document was declined
            if (binderFile != null && binderFile.getSignStatus() == 40 && binderFile.getSignees() != null && !binderFile.getSignees().isEmpty()) {
                Submission signee = binderFeed.getFeedSignatureSignee();
                String message = signee != null ? signee.getMessage() : null;
                if (quoteText != null && !TextUtils.isEmpty(message)) {
                    quoteText.setVisibility(View.VISIBLE);
                    // Wraps the message in curly double quotes: a message of Not now is shown as
                    // “Not now”.
                    quoteText.setText(String.format("\u201c%s\u201d", message));
                }
            }
        }
    }

    /**
     * Currently the same as bindText: date, then the content limits, then buildFeedText.
     */
    private void bindPlainText(Feed binderFeed) {
        if (null != dateText) {
            dateText.setText(RelativeDateFormatter.formatTodayOrDateTime(binderFeed.getTimestamp()));
        }
        if (null != contentView) {
            if (maxLines != 0) {
                contentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                contentView.setEllipsize(ellipsize);
            }
            String content = BinderFlowUtil.buildFeedText(binderFeed);
            contentView.setText(content);
        }
    }

    /**
     * Maps feed type codes to a type icon. Unlisted types leave res at 0, in which case the icon
     * and its tint are left unchanged.
     */
    private void bindIcon(Feed binderFeed) {
        int res = 0;
        boolean needTintStatusTextOnDarkMode = true;
        switch (binderFeed.getType()) {
            case 104:
                res = R.drawable.ic_feed_default;
                needTintStatusTextOnDarkMode = false;
                break;
            case 230:
                res = R.drawable.ic_feed_file;
                needTintStatusTextOnDarkMode = false;
                break;
            case 240:
                res = R.drawable.ic_feed_comment;
                break;
            case 262:
                res = R.drawable.ic_feed_default;
                needTintStatusTextOnDarkMode = false;
                break;
            case 606:
                res = R.drawable.ic_feed_reference;
                needTintStatusTextOnDarkMode = false;
                break;
            case 611:
                res = R.drawable.ic_feed_default;
                needTintStatusTextOnDarkMode = false;
                break;
            case 1206:
            case 1231:
                res = R.drawable.ic_feed_reference;
                needTintStatusTextOnDarkMode = false;
                break;
            case 270:
                res = R.drawable.ic_feed_comment;
                break;
            case 271:
                res = R.drawable.ic_feed_file;
                needTintStatusTextOnDarkMode = false;
                break;
            case 800:
            case 802:
                res = R.drawable.ic_feed_meet;
                break;
            case 801:
                res = R.drawable.ic_feed_meet_joined;
                break;
            case 803:
                res = R.drawable.ic_feed_meet_left;
                break;
            case 804:
                res = R.drawable.ic_feed_meet_ended;
                break;
            case 805:
                res = R.drawable.ic_feed_meet_updated;
                break;
            case 806:
                res = R.drawable.ic_feed_meet_canceled;
                break;

        }

        // Tinted icons use the theme accent color. Untinted ones have any earlier color filter
        // cleared, so a reused view does not keep a tint from a previous bind.
        if (typeIcon != null && res != 0) {
            typeIcon.setImageResource(res);
            if (needTintStatusTextOnDarkMode) {
                typeIcon.setColorFilter(ColorUtils.getThemeColor(typeIcon, R.attr.accentColor));
            } else {
                typeIcon.clearColorFilter();
            }
        }
    }

    /**
     * Stored only; it takes effect at the next bind.
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    /**
     * Entry point for binding a row: it fills the shared fields, resets the quote, then dispatches
     * by view type. Unknown view types get only the time and name fields.
     */
    @Override
    public void bindInfo(int position) {
        final ChatItem chatItem = adapter.getItem(position);
        // The tag is set before the null-feed check, so the action button carries the current item
        // even when nothing else is bound.
        if (actionButton != null) {
            actionButton.setTag(chatItem);
        }
        Feed binderFeed = chatItem.getFeed();
        if (binderFeed == null) {
            return;
        }
        setTime(binderFeed.getTimestamp());
        if (nameTimeView != null) {
            String subtitle = StatusMessages.getSubtitle(binderFeed);
            nameTimeView.setNameAndTime(subtitle, RelativeDateFormatter.formatTodayOrDateTime(binderFeed.getTimestamp()));
        }
        // The quote is hidden on every bind; only bindQuote can show it again.
        if (quoteText != null) {
            quoteText.setVisibility(View.GONE);
        }
        // view types as returned by FeedAdapter.getViewType
        switch (FeedAdapter.getViewType(binderFeed)) {
            case 108: {
                bindText(binderFeed);
            }
            break;
            case 103:
                bindMedia(chatItem);
                break;
            case 109:
                bindQuote(binderFeed);
                break;
            case 110:
                bindPlainText(binderFeed);
                break;
            case 102:
                bindRichText(binderFeed, StatusMessages.getPrimaryItem(binderFeed));
                break;
            case 104:
                bindActionButton(binderFeed);
                break;
            case 106:
                bindTextAndAction(binderFeed);
                break;
            case 105:
                // The footer and the info text are hidden first, so that updateStatus reveals them
                // only for the feed types that use them.
                if (footerLayout != null) {
                    footerLayout.setVisibility(View.GONE);
                    playButton.setTag(chatItem);
                }
                if (infoText != null) {
                    infoText.setVisibility(View.GONE);
                }
                updateStatus(binderFeed);
                break;
            case 107:
                bindAltText(binderFeed);
                break;

        }
    }

    @Override
    public void onItemSelected(View v, int fromPosition) {

    }

    /**
     * Reads the ChatItem from the clicked view's tag; a tag of any other type yields null. Menu
     * and action taps are forwarded even when the item is null.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        ChatItem chatItem = null;
        if (tag instanceof ChatItem) {
            chatItem = ((ChatItem) tag);
        }
        // The media icon was given this id in the constructor, so taps on it also arrive here.
        if (v.getId() == R.id.menu_button) {
            if (listener != null) {
                listener.onMenuClick(v, chatItem);
            }
        } else if (v.getId() == R.id.action_button) {
            if (listener != null) {
                listener.onActionClick(v, chatItem);
            }
        } else if (v.getId() == R.id.play_button && chatItem != null) {
            playMeetRecording(chatItem.getFeed());
        }
    }

    /**
     * Stored only; 0 means the content view's own limit is kept. It takes effect at the next bind.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /**
     * Callback for the two taps that the holder does not handle itself. The item may be null when
     * the tapped view carries no ChatItem tag.
     */
    public interface ItemActionListener {
        void onMenuClick(View v, ChatItem item);

        void onActionClick(View v, ChatItem item);
    }
}
