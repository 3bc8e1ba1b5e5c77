package com.belrazo.binder.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.CommonDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.ActionSummaryFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import app.annotation.AnnotationStore;
import app.interactor.AppContext;
import app.BroadcastActions;
import binder.BinderDelegate;
import branding.OrgBranding;
import broadcast.BroadcastSender;
import app.livechat.MEPClientDelegate;
import app.chat3.ChatController;
import app.binder2.MepCoreManager;
import emoji.AttachmentMenu;
import emoji.AttachmentPicker;
import emoji.Emoji;
import app.meet3.MeetParticipant;
import ezvcard.VCard;
import helper.ChatHelper;
import app.interactor.MyProfileInteractorImpl;
import app.contact.ChatItem;
import app.action2.AudioPlayer;
import meet.MeetJoinHelper;
import app.core.UserModel;
import ui.mention.MentionListAdapter;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedTag;
import app.model2.FileItem;
import model.SignatureFile;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.page.BaseFragment2;
import app.page.Presenter;
import parcel.ParcelUtils;
import player.PlayerHelper;
import sdk.ClientHolder;
import app.res.R;
import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.ChatMemberUtils;
import app.media2.StatusMessages;
import app.media2.VCardExporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen for one binder: shows the feed list, the composer, the call banner and the routing
 * status view, and turns list item actions and dialog results into presenter calls.
 */
public class ChatFragment extends BaseFragment2<DescriptionListener> implements PendingInvitesView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.OnItemActionListener, View.OnTouchListener, AudioPlayer.AudioPlayerListener, AttachmentPicker.Listener, AttachmentMenu.Listener, InvitationController.Listener, ChatStatusView.ChatRoutingController {
    private static final String TAG = "ChatFragment";
    private BinderDelegate delegate;
    private MentionListAdapter adapter;
    private ChatStatusView acdController;

    private View acdContainer;
    private ActionMenuButton attachmentPanel;
    private ImageView avatarView;
    private TextView headerText;
    private View anchorView;
    private AudioPlayer attachmentHelper;
    private EmojiconAutoMentionedTextView messageInput;

    private ChatController chatController;
    private LinearLayout callContainer;
    private TextView callTitleView;
    private TextView callButtonView;
    private ChatFeedAdapter chatAdapter;
    private ChatHelper binder;
    private STTViewHelper sttHelper;
    private float density;
    private UserBinder binder2;
    private SwipeRefreshLayout refreshLayout;
    private View headerView;
    private int unreadCount = 0;
    private View emptyView;
    private Feed pendingFeed = null;
    private boolean hasPendingUpdate = false;
    private boolean isDiscarding = false;
    private MaterialCardView infoCard;
    private FlexibleRichTextView infoText;
    private ListView messageList;
    private View attachmentView;
    private float touchStartY = 0.0F;
    private TextView bannerText;

    @Override
    public void onDialogResult(CommonDialogFragment fragment) {
        super.onDialogResult(fragment);
        String tag = fragment.getTag();
        // Each delete branch rebuilds a Feed that carries just the object id and item id from the
        // dialog arguments. The presenter receives this id-only feed, not the list item that was
        // shown.
        if ("delete_pages_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(entityId);

                mPresenter.deletePages(feed);
            }
        } else if ("delete_esign_attachment_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(entityId);

                mPresenter.deleteEsignAttachment(feed);
            }
        } else if ("delete_action_attachment_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(entityId);

                mPresenter.deleteActionAttachment(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(entityId);

                mPresenter.deleteTodoAttachment(feed);
            }
        } else if ("delete_todo_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(entityId);

                mPresenter.deleteFeed(feed, false);
                // Stops playback if the deleted feed is the one playing, so the player does not
                // stay attached to a removed item.
                if (attachmentHelper != null && attachmentHelper.isPlaying(
                        feed)) {
                    resetAudioPlayer();
                }
            }
        } else if ("delete_chat_message_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String entityId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(entityId);

                mPresenter.deleteFeed(feed, false);
                if (attachmentHelper != null && attachmentHelper.isPlaying(
                        feed)) {
                    resetAudioPlayer();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String chatReplyId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(chatReplyId);

                mPresenter.deleteChatReply(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String chatReplyId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(chatReplyId);

                mPresenter.deletePageReply(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String chatReplyId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(chatReplyId);

                mPresenter.deleteTodoReply(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String chatReplyId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(chatReplyId);

                mPresenter.deletePureTodo(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle data = fragment.getArguments();
                String objectId = data.getString("objectId");
                String chatReplyId = data.getString("itemId");

                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(chatReplyId);

                mPresenter.cancelUploading(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (mPresenter != null) {
                // Unlike the other branches, this one takes the whole BinderFeedVO parcel from the
                // arguments instead of separate ids.
                BinderFeedVO binderFeedVO = ParcelUtils.unwrap(
                        fragment.getArguments().getParcelable("BinderFeedVO"));
                mPresenter.deletePageReply(binderFeedVO.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) // delete sign file
        {
            Bundle data = fragment.getArguments();
            String objectId = data.getString("objectId");
            String entityId = data.getString("itemId");

            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(entityId);
            Presenter presenter = mPresenter;
            if (presenter != null) {
                ((DescriptionListener) presenter).deleteSignFile(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            Bundle data = fragment.getArguments();
            String objectId = data.getString("objectId");
            String collaboratorId = data.getString("itemId");

            BoardCollaborator boardCollaborator = new BoardCollaborator();
            boardCollaborator.setObjectId(objectId);
            boardCollaborator.setItemId(collaboratorId);

            // Admins, orgs with client calls turned off, and users already in a meet all go
            // through the presenter's dial path. Everyone else triggers a call-now broadcast that
            // names the missed caller as the sole invitee.
            if (MyProfileInteractorImpl.getInstance().getCurrentUser().isAdmin() || (!MepCoreManager.getInstance()
                    .getFeatures().isClientCallEnabled() || AppContext.getInstance().isInMeet())) {

                Presenter presenter = mPresenter;
                if (presenter != null) {
                    ((DescriptionListener) presenter).dialMissedCall(boardCollaborator);
                }
            } else {
                Intent intent = new Intent("com.belrazo.action.ACTION_CALL_NOW");
                Bundle bundle = new Bundle();

                ArrayList<EntityVO> selectedList = new ArrayList<>();
                BinderMemberVO binderMemberVO = new BinderMemberVO();
                binderMemberVO.setObjectId(boardCollaborator.getObjectId());
                binderMemberVO.setItemId(boardCollaborator.getId());
                selectedList.add(binderMemberVO);

                Parcelable parcelabeList = ParcelUtils.wrap(selectedList);

                bundle.putParcelable("invitees", parcelabeList);
                bundle.putBoolean("is_show_call_topic", true);
                // The default meet topic and the UserBinderVO both come from binder2, so binder2
                // must be set before this dialog can return.
                bundle.putString("arg_default_meet_topic", BinderUtil.getMeetDisplayTitle(binder2));

                UserBinderVO userBinderVO = new UserBinderVO();

                userBinderVO.copyFrom(binder2);
                Parcelable parcelableBinder = ParcelUtils.wrap(userBinderVO);

                bundle.putParcelable("UserBinderVO", parcelableBinder);

                intent.putExtras(bundle);

                BroadcastSender.getInstance(getContext()).sendBroadcast(intent);

            }


        } else if ("delete_transaction_dlg".equals(tag)) // delete transaction file
        {
            Bundle data = fragment.getArguments();
            String objectId = data.getString("objectId");
            String entityId = data.getString("itemId");

            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(entityId);
            Transaction transaction = feed.getTransaction();
            // Deletion goes ahead only if the transaction exists, is not completed, and was
            // created by the current user. Otherwise the confirmation does nothing.
            if (transaction != null && !transaction.isCompleted() && StatusMessages.isCurrentUser(
                    transaction.getCreatorId())) {
                mPresenter.deleteTransaction(feed);
            }

        } else if ("edit_external_meet_confirm_dlg".equals(tag)) // Edit external meet confirmation
        {
            Bundle data = fragment.getArguments();
            String objectId = data.getString("objectId");
            String entityId = data.getString("itemId");

            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(entityId);

            editMeet(feed, 10);

        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) // Edit recurring meet confirmation
        {
            Bundle data = fragment.getArguments();
            String objectId = data.getString("objectId");
            String entityId = data.getString("itemId");

            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(entityId);

            // External meets pass a fixed edit type. Recurring meets ask getMeetEditType() for
            // theirs.
            editMeet(feed, getMeetEditType());

        }
    }

    @Override
    public void showCallBanner(boolean isJoining) {
        if (callContainer != null) {
            // The banner shows only when the binder supports calls and a call is being joined.
            // Both the view and the listener get the same combined flag.
            callContainer.setVisibility(binder2.supportsCall() && isJoining ? View.VISIBLE : View.GONE);
            onCallBannerVisibilityChanged(binder2.supportsCall() && isJoining);
        }
        if (isJoining) {
            boolean isAdmin = MyProfileInteractorImpl.getInstance().getCurrentUser().isAdmin();
            if (callTitleView != null) {
                // Non-admins see the org name in the title. Admins see the plain call title.
                callTitleView.setText(!isAdmin ?
                        AppContext.getFormattedString(R.string.callTitleFormat,
                                MepCoreManager.getInstance().getAccountManager().getCurrentOrg().getName())
                        :
                        AppContext.getResourceString(R.string.callTitle));
            }
            if (callButtonView != null) {
                callButtonView.setText(AppContext.getResourceString(isAdmin ? R.string.callActionAdmin : R.string.callAction));
            }

        }
    }

    @Override
    public void onMoreItemsLoaded(List<Feed> feeds, boolean scrollDown, boolean fromBottom) {
        // An empty or null page only stops the refresh spinner. A pending scroll target therefore
        // stays pending, and no further page is requested from here.
        if (feeds == null || feeds.isEmpty()) {
            refreshLayout.setRefreshing(false);
            return;
        }
        if (chatAdapter != null) {
            if (scrollDown) {
                // Records the row count before older items are prepended. Selecting (new count -
                // old count) keeps the row the user was looking at in place. Example: 20 rows plus
                // 10 inserted gives 30, and selection 10 is the old first row.
                int hiddenNumber = messageList.getCount();
                chatAdapter.insertAtTop(feeds);

                chatAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                // While a scroll target is pending, each older page is checked for it. If it is
                // still absent (-1), the next page is requested, which repeats until the target is
                // loaded.
                if (hasPendingUpdate) {
                    int targetPos = chatAdapter.getTargetPosition();
                    if (targetPos != -1) {
                        hasPendingUpdate = false;
                        messageList.post(() -> scrollToItem(targetPos));
                    } else {
                        // the target item is not loaded yet, request the next page
                        mPresenter.loadMoreFeeds(true, null, false);
                    }
                } else {
                    messageList.setSelection(messageList.getCount() - hiddenNumber);
                }
            } else {
                // Nudges the list by one pixel before appending at the bottom, unless this load
                // was started from the bottom.
                if (!fromBottom)
                    messageList.scrollListBy(-1);
                chatAdapter.appendItems(feeds);
                chatAdapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void setMentionItems(List<FeedTag> feedTags) {
        ChatMemberUtils.updateAdapter(adapter, feedTags);
    }

    @Override
    public void keepAttachmentPanelOpen(boolean keepOpen) {
        if (attachmentPanel != null)
            attachmentPanel.setKeepOpen(keepOpen);
    }

    @Override
    public void updateBinder(Board binder, boolean last) {
        if (binder != null) {
            if (acdContainer != null) {
                // The routing container is shown only for ACD binders. For a null binder its
                // visibility is left unchanged.
                acdContainer.setVisibility(binder.isAcdBinder() ? View.VISIBLE : View.GONE);
            }
            // Non-ACD binders return here, so acdController.bind and onBinderUpdated are skipped
            // for them. A null binder still reaches both.
            if (!binder.isAcdBinder()) {
                return;
            }
            if (mPresenter.hasDescriptionHeader()) {
                if (attachmentView != null && attachmentView.getVisibility() != View.VISIBLE) {
                    attachmentView.setVisibility(View.VISIBLE);
                }
            } else {
                // At most one header is added: nothing happens if the list already has any header
                // view. The inflated header is cached and reused.
                if (messageList == null || messageList.getHeaderViewsCount() >= 1) {
                } else {
                    if (headerView == null) {
                        headerView = LayoutInflater.from(requireContext()).inflate(
                                R.layout.chatHeaderLayout, null);
                    }
                    messageList.addHeaderView(headerView);
                }
            }

        }
        if (acdController != null)
            acdController.bind(binder, last);
        Presenter presenter = mPresenter;
        if (presenter != null)
            ((DescriptionListener) presenter).onBinderUpdated();
    }

    @Override
    public void setListItems(List<Feed> feeds) {
        // The spinner is stopped first, so it clears even when the adapter is not ready.
        refreshLayout.setRefreshing(false);

        if (chatAdapter != null) {
            chatAdapter.clear();
            // Without a UserBinder the adapter is cleared but not refilled, so the list shows
            // empty.
            UserBinder userBinder = getUserBinder();
            if (userBinder != null) {
                long time = userBinder.getLastReadTime();
                // Values of 0 or below mean no read time. The last access time is the fallback,
                // and if that is also unset the unread count is reset.
                if (time <= 0) {
                    time = userBinder.getLastAccessTime();
                }
                if (time <= 0) {
                    unreadCount = 0;
                }
                chatAdapter.setItems(feeds, time);
            }
            chatAdapter.notifyDataSetChanged();
        }
        // Settling runs one second after the items are set, to give the list time to lay out
        // first.
        messageList.postDelayed(() -> onListItemsSettled(), 1000L);
        // A pending scroll target takes priority. The discard state is applied and cleared only
        // when no feed is pending.
        if (pendingFeed != null) {
            scrollToEntity(pendingFeed, false);
        } else if (isDiscarding) {
            applyPendingState();
            isDiscarding = false;
        }

        updateHeaderState();
    }

    @Override
    public void addDescriptionHeader(Board binder) {
        if (mPresenter.hasDescriptionHeader()) {
            emptyView = LayoutInflater.from(requireContext()).inflate(R.layout.chatBannerLayout, null);
            messageList.addHeaderView(emptyView);
            attachmentView = emptyView.findViewById(R.id.attachment);
            infoCard = emptyView.findViewById(R.id.infoCard);
            infoText = emptyView.findViewById(R.id.infoText);
            // A card background color of 0 means none was set, so the branding incoming color is
            // used. A text color of 0 leaves the layout's default.
            infoCard.setCardBackgroundColor(
                    this.binder.getCardBackgroundColor() == 0 ? OrgBranding.getInstance()
                            .getIncomingBackgroundColor2() : this.binder.getCardBackgroundColor());
            if (this.binder.getCardTextColor() != 0) {
                infoText.setTextColor(this.binder.getCardTextColor());
            }
            infoText.setText(binder.getDescription());
        }
    }


    @Override
    public void onItemAction(ChatListViewAdapter.ChatItemAction type, ChatItem chatItem, View anchor, Object tag) {
        // Every branch that ends in break hides the keyboard at the end. The branches that return
        // early (JOIN_MEET with a meet handler, INITIATE_AUDIO_CALL on an ACD binder) leave it as
        // it is.
        switch (type) {
            case AUDIO:
                playAudio(chatItem);
                break;
            case AVATAR:
                onAvatarClick(chatItem);
                break;
            case AVATAR_LONG:
                onAvatarLongClick(chatItem, anchor);
                break;
            case VIDEO: {
                playVideo(chatItem.getOriginalFeed());
                break;
            }
            case PAGE: {
                openPage(chatItem.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case EDIT_PAGE: {
                openPage(chatItem.getOriginalFeed(), PageType.EDIT_PAGE);
                break;
            }
            case EMAIL_RESOURCE: {
                openEmailResource(chatItem.getOriginalFeed(), (Integer) tag);
                break;
            }
            case EMAIL_RESOURCE_SHARE: {
                shareEmailResource(chatItem.getOriginalFeed(), (Integer) tag);
                break;
            }
            case TODO: {
                openTodo(tag);
                break;
            }
            case NOTE: {
                openNote(chatItem.getOriginalFeed());
                break;
            }
            case CONTAINER_LONG:

                onContainerLongClick(chatItem, anchor);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (delegate != null) {
                    // The binder for adding members comes from this fragment's arguments, not from
                    // the tapped item.
                    UserBinderVO userBinderVO = ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
                    delegate.onAddMembers(userBinderVO.toUserBinder().getBoard());
                }
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (mPresenter != null) {
                    ((DescriptionListener) mPresenter).emailToBinder();
                }
                break;
            case BEGINNING_EDIT:
                onBeginningEdit((String) tag);
                break;
            case PLAY_MEET_RECORDING: {
                String uri = chatItem.getOriginalFeed().getRecordingUrl();
                if (uri != null) {
                    UiUtils.openUrl(AppContext.getAppContext(), uri);
                } else {
                    Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
                }

            }
            break;
            case JOIN_MEET: {

                if (chatItem == null) {
                    Log.e(TAG, "JOIN_MEET, feed is null");
                    break;
                }

                Feed originalFeed = chatItem.getOriginalFeed();
                if (originalFeed == null) {
                    Log.e(TAG, "JOIN_MEET, originalFeed is null");
                    break;
                }

                UserBinder binder = originalFeed.getUserBinder();
                // When the controller supplies a meet handler it takes over joining entirely, and
                // MeetJoinHelper is not used.
                if (chatController != null && chatController.getMeetHandler() != null) {
                    chatController.getMeetHandler().handle(null, new MeetParticipant(binder));
                    return;
                }

                MeetJoinHelper joinHelper = new MeetJoinHelper(this.getContext(), binder);
                joinHelper.join();
                break;
            }
            case CANCEL_UPLOADING: {
                if (chatItem == null) {
                    break;
                }
                confirmCancelUploading(chatItem.getOriginalFeed());
                break;

            }
            case MXBUTTON:
                if (chatItem == null) {
                    break;
                }
                int id = R.id.tagMxbuttonType;

                // A button's type, name, value and payload are read from view tags on the anchor.
                // Types other than the two handled here are ignored.
                String string = String.valueOf(anchor.getTag(id));
                Log.e(TAG,
                        "MxButton:" + string + " -- " + anchor.getTag(R.id.tagMxbuttonName));
                String button_type = (String) anchor.getTag(R.id.tagMxbuttonType);
                String button_name = (String) anchor.getTag(R.id.tagMxbuttonName);
                String button_value = (String) anchor.getTag(R.id.tagMxbuttonValue);
                String payload = (String) anchor.getTag(R.id.tagMxbuttonPayload);
                if ("bot_account_link".equals(button_type)) {
                    if (mPresenter != null) {
                        ((DescriptionListener) mPresenter).linkBotAccount(chatItem.getOriginalFeed());
                    }
                } else if ("bot_postback".equals(button_type)) {
                    if (mPresenter != null) {
                        ((DescriptionListener) mPresenter).sendBotPostback(chatItem.getOriginalFeed(), button_value, button_name, payload, AppContext.getInstance().getUserId());
                    }
                }
                break;

            case SIGN: {
                openFlow(chatItem, false);
                break;
            }
            case FLOW: {
                openFlow(chatItem, false);
                break;
            }
            case FLOW_SHOW_KEYBOARD: {
                openFlow(chatItem, true);
                break;
            }
            case ESIGN_ATTACHMENT: {
                openEsignAttachment(chatItem.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case TRANSACTION_ATTACHMENT: {
                openTransactionAttachment(chatItem.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case TODO_ATTACHMENT: {
                openTodoAttachment(chatItem.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case FLOW_BASE_OBJECT_PAGE: {
                openFlowBaseObjectPage(chatItem.getOriginalFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case SHOW_CONTACT_DETAILS:
                FileItem file = chatItem.getOriginalFeed().getFileItem();
                if (file != null) {
                    Bundle bundle = new Bundle();
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom(file);

                    bundle.putParcelable("BinderFileVO", ParcelUtils.wrap(binderFileVO));

                    UiUtils.startFragment(getContext(), MXStackActivity.class,
                            ActionSummaryFragment.class.getName(),
                            bundle);
                }
                break;
            case SAVE_CONTACT:
                // The VCard is stored on the anchor under the same tag id used for button names.
                VCard vCard = (VCard) anchor.getTag(R.id.tagMxbuttonName);
                VCardExporter.shareVCard(getHostActivity(), vCard);
                break;


            case INITIATE_AUDIO_CALL:


                // ACD binders never start a direct audio call from here.
                if (chatItem.getOriginalFeed().getBoard().isAcdBinder()) {
                    return;
                }

                BoardCollaborator collaborator = chatItem.getOriginalFeed().getUserBinder().getPeerMember();
                // A member handler supplied by the controller replaces the built-in call flow.
                if (chatController != null && chatController.getMemberHandler() != null) {
                    UserModel userModel = new UserModel(collaborator);
                    chatController.getMemberHandler().handle(anchor, userModel);
                    break;
                }

                ((MEPClientDelegate) ClientHolder.getDelegate()).onPrepareCall();

                ((MEPClientDelegate) ClientHolder.getDelegate()).onStartCall();

                if (MepCoreManager.getInstance().getFeatures().isAudioCallEnabled()) {
                    startAudioCall(collaborator);
                }

                break;
            case WORKFLOW_STEP: {
                Feed feed = chatItem.getOriginalFeed();

                WorkflowStep step = feed.getWorkflowStep();

                // Sub-flow steps always open the step itself. Skipped steps open nothing.
                if (step.isSubFlow()) {
                    openWorkflowStep(feed);
                    break;
                }
                Entity baseObject = step.getBaseObject();
                if (!step.isSkipped()) {
                    if (step.getStatus() != 0 && !baseObject.isMock()) {
                        if (step.getType() == 60) {
                            openTodo(baseObject);
                            break;
                        }
                        openFlow(chatItem, false);
                        break;
                    }
                    Log.d(TAG, "open mock object by feed baseObject = {}", baseObject);
                    // The mock opener is picked by step type, and the base object is cast to
                    // match. Steps that match none of the three open nothing.
                    if (step.getType() == 60) {
                        openMockTodo(step, (Todo) baseObject);
                    } else if (step.getType() == 50) {
                        openMockSignFile(step, (SignatureFile) baseObject);
                    } else if (BinderActionUtil.isTransactionStep(step)) {
                        openMockTransaction(step, (Transaction) baseObject);
                    }
                }
                break;
            }
            default:
                break;
        }
        UiUtils.hideKeyboard(getHostActivity(), messageInput);
    }

    public void setDelegate(BinderDelegate delegate) {
        // The delegate may be null. Adding members is then skipped.
        Log.i(TAG, "setDelegate delegate={}", delegate);
        this.delegate = delegate;
    }

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");

            String action = intent.getAction();
            if (sttHelper != null) {
                if (BroadcastActions.ACTION_STT_UPDATE.equals(action)) {
                    sttHelper.reset();
                }
            }
        }
    }

    @Override
    public void openPageLink(Feed feed, String url, String pageId, String passcode) {
        // The player is used only when the presenter declines to open the link itself. The
        // presenter must also be an AnnotationStore for the cast below.
        if (mPresenter != null && !mPresenter.openLink(url, pageId, passcode)) {
            AnnotationStore store = (AnnotationStore) mPresenter;
            // The shared player is reset before annotation store, activity and source are set, so
            // nothing from an earlier session carries over.
            PlayerHelper.getInstance().reset();
            PlayerHelper.getInstance().setAnnotationStore(store);
            PlayerHelper.getInstance().setActivity(getHostActivity());
            PlayerHelper.getInstance().setSource(feed.getPlayerSource());
            PlayerHelper.getInstance().play(!feed.isLocked(), false, url, 2);
        }

    }

    @Override
    public void refreshList() {
        if (chatAdapter != null) {
            // The adapter is reset only when the presenter asks for it. Otherwise the existing
            // items are just redrawn.
            if (mPresenter.needsReset()) {
                chatAdapter.reset();
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEmojiSelected(Emoji emoji) {
        if (messageInput != null)
            AttachmentMenu.insertEmoji(messageInput, emoji);
    }

    @Override
    public void notifyItemsDeleted(List<Feed> deletedFeeds) {
        Log.i(TAG, "notifyItemsDeleted {}", deletedFeeds);
        if (chatAdapter == null) return;
        if (deletedFeeds == null || deletedFeeds.isEmpty()) {
            return;
        }
        for (Feed feed : deletedFeeds) {
            // Playback of a deleted feed is stopped before the item is removed. The adapter is
            // notified once, after the whole batch.
            if (attachmentHelper != null && attachmentHelper.isPlaying(feed)) {
                resetAudioPlayer();
            }
            chatAdapter.removeItem(feed);
        }
        chatAdapter.notifyDataSetChanged();
    }
}
