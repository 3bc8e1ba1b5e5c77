/*
 * Holds the state of one chat's screen: the chat item, the fragment showing it, the helper and
 * presenter, and many listeners that a host sets and the screen reads back. Construction can
 * register the controller in the shared ValueCache under the chat id and the name
 * "ChatController", and clearState undoes that and nulls every reference. createChatFragmentAt or
 * replaceChatFragment must run before openTodo, openFile, openSignature, scrollToFeed or
 * switchTab, because each of these forwards to the stored fragment and only logs while there is
 * none. Most other members are plain getter and setter pairs with no checks.
 */
package app.chat3;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.binder.presenter.BinderFragment;
import app.core.ValueCache;
import app.model2.User;
import app.model2.UserBinder;
import target.LinkTarget;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import parcel.ParcelUtils;

import app.controller.ChatHelper;
import app.controller.NavigatorContract;
import app.controller.UnusedHelper;
import app.controller.VisibilityHandler;

import app.entity.ChatContract;
import app.entity.ChatInfo;
import app.entity.TabInfo;
import app.entity.TodoContract;

import app.callback.BooleanCallback;
import app.workflow.Callback;
import app.callback.ValueCallback;

import controller.ChatControllerContract;

import app.user.ChatFileContract;

import feed.FeedContract;

import app.chatmember.ChatMemberItem;
import chat.ChatPresenter;
import request.UploadRequest;

public class ChatController implements ChatControllerContract {

    /**
     * The chat this controller serves. It is fixed at construction, supplies the cache key, and is
     * the source of the binder for the fragment; createChatFragmentAt casts it to ChatImpl.
     */
    private final ChatContract chatItem;
    private ChatPresenter presenter;
    private ChatHelper chatHelper;
    /**
     * Target of the navigation calls; null until createChatFragmentAt or replaceChatFragment runs,
     * and null again after clearState.
     */
    private BinderFragment chatFragment;
    private List<Object> pendingItems;
    private VisibilityHandler visibilityHandler;
    private NavigatorContract navigator;
    /**
     * Listener and helper references that the host or screen fills in through the setters below;
     * each is null until set and is nulled again by clearState, so every reader must check for
     * null.
     */
    private ValueCallback<ChatContract> chatUpdates;
    private Callback<FeedContract> feedRequests;
    private Callback<FeedContract> feedUpdates;
    private Callback<BooleanCallback<Boolean>> typingStatus;
    private Callback<ChatFileContract> fileStream;
    private Callback<ChatFileContract> signatureStream;
    private Callback<ChatFileContract> signatureRequests;
    private Callback<Void> feedRefresh;
    private Callback<Void> unreadRefresh;
    private ValueCallback<ChatContract> chatRemovals;
    private ValueCallback<Void> resetSignal;
    private ValueCallback<List<ChatMemberItem>> chatListStream;
    private ValueCallback<UploadRequest> memberStateStream;
    private Callback<TabInfo> tabStream;
    private ValueCallback<Long> timestampStream;
    private ValueCallback<Void> clearSignal;
    private Callback<TodoContract> todoStream;
    /**
     * Set by setMemberList and handed out by getMemberListCopy as that same list object.
     */
    private List<ChatHelper.MemberItem> memberList;
    private Callback<UserBinder> binderStream;
    private Callback<ChatInfo> chatInfoStream;

    /**
     * Registers the controller in ValueCache, the same as passing true.
     */
    public ChatController(ChatContract chat) {
        this(chat, true);
    }

    /**
     * The chat is read only when registering, but clearState reads its id in either case; pass
     * false for a controller that must not be findable through ValueCache.
     */
    public ChatController(ChatContract chat, boolean registerToCache) {
        this.chatItem = chat;
        if (registerToCache) {
            // Stores under the pair of chat id and "ChatController", which is the pair that
            // clearState removes.
            ValueCache.getInstance().put(chat.getId(), "ChatController", this);
        }
    }

    /** Posts messages into this chat while its screen is open; null when none is set. */
    private message.MessageSender messageSender;

    public message.MessageSender getMessageSender() {
        return messageSender;
    }

    public void setMessageSender(message.MessageSender sender) {
        this.messageSender = sender;
    }

    public ValueCallback<ChatContract> getChatUpdates() {
        return chatUpdates;
    }

    public Callback<ChatInfo> getChatInfoStream() {
        return chatInfoStream;
    }

    public Callback<TodoContract> getTodoStream() {
        return todoStream;
    }

    public Callback<UserBinder> getBinderStream() {
        return binderStream;
    }

    public ValueCallback<List<ChatMemberItem>> getChatListStream() {
        return chatListStream;
    }

    public ValueCallback<UploadRequest> getMemberStateStream() {
        return memberStateStream;
    }

    public ValueCallback<Long> getTimestampStream() {
        return timestampStream;
    }

    public Callback<FeedContract> getFeedRequests() {
        return feedRequests;
    }

    public Callback<FeedContract> getFeedUpdates() {
        return feedUpdates;
    }

    public Callback<BooleanCallback<Boolean>> getTypingStatus() {
        return typingStatus;
    }

    public Callback<ChatFileContract> getFileStream() {
        return fileStream;
    }

    public Callback<ChatFileContract> getSignatureStream() {
        return signatureStream;
    }

    public Callback<ChatFileContract> getSignatureRequests() {
        return signatureRequests;
    }

    public Callback<Void> getUnreadRefresh() {
        return unreadRefresh;
    }

    public Callback<Void> getFeedRefresh() {
        return feedRefresh;
    }

    public ChatHelper getChatHelper() {
        return chatHelper;
    }

    public ChatPresenter getPresenter() {
        return presenter;
    }

    public UnusedHelper getUnusedHelper() {
        return null;
    }

    public ValueCallback<ChatContract> getChatRemovals() {
        return chatRemovals;
    }

    public ValueCallback<Void> getResetSignal() {
        return resetSignal;
    }

    /**
     * Returns the list object given to setMemberList, not a new one, so changes made by either
     * side are seen by both; null before it is set and after clearState.
     */
    public List<ChatHelper.MemberItem> getMemberListCopy() {
        return memberList;
    }

    public VisibilityHandler getVisibilityHandler() {
        return visibilityHandler;
    }

    public NavigatorContract getNavigator() {
        return navigator;
    }

    /**
     * Each setter stores the reference as given and replaces any earlier one; passing null
     * detaches the listener.
     */
    public void setChatUpdates(ValueCallback<ChatContract> callback) {
        this.chatUpdates = callback;
    }

    public void setFeedRequests(Callback<FeedContract> callback) {
        this.feedRequests = callback;
    }

    public void setFeedUpdates(Callback<FeedContract> callback) {
        this.feedUpdates = callback;
    }

    public void setTypingStatus(Callback<BooleanCallback<Boolean>> callback) {
        this.typingStatus = callback;
    }

    public void setFileStream(Callback<ChatFileContract> callback) {
        this.fileStream = callback;
    }

    public void setSignatureStream(Callback<ChatFileContract> callback) {
        this.signatureStream = callback;
    }

    public void setSignatureRequests(Callback<ChatFileContract> callback) {
        this.signatureRequests = callback;
    }

    public void setFeedRefresh(Callback<Void> callback) {
        this.feedRefresh = callback;
    }

    public void setUnreadRefresh(Callback<Void> callback) {
        this.unreadRefresh = callback;
    }

    /**
     * Keeps the caller's ArrayList by reference as a List.
     */
    public void setMemberList(ArrayList<ChatHelper.MemberItem> list) {
        this.memberList = list;
    }

    public void setChatHelper(ChatHelper chatHelper) {
        this.chatHelper = chatHelper;
    }

    public void setPresenter(ChatPresenter presenter) {
        this.presenter = presenter;
    }

    public void setUnusedHelper(UnusedHelper unusedHelper) {
    }

    public void setChatRemovals(ValueCallback<ChatContract> callback) {
        this.chatRemovals = callback;
    }

    public void setResetSignal(ValueCallback<Void> callback) {
        this.resetSignal = callback;
    }

    public void setMemberStateStream(ValueCallback<UploadRequest> callback) {
        this.memberStateStream = callback;
    }

    public void setChatListStream(ValueCallback<List<ChatMemberItem>> callback) {
        this.chatListStream = callback;
    }

    @Deprecated
    public void setTabStream(Callback<TabInfo> callback) {
        this.tabStream = callback;
    }

    public void setTimestampStream(ValueCallback<Long> callback) {
        this.timestampStream = callback;
    }

    public void setClearSignal(ValueCallback<Void> callback) {
        this.clearSignal = callback;
    }

    public void setVisibilityHandler(VisibilityHandler visibilityHandler) {
        this.visibilityHandler = visibilityHandler;
    }

    public void setNavigator(NavigatorContract navigator) {
        this.navigator = navigator;
    }

    public void setTodoStream(Callback<TodoContract> callback) {
        this.todoStream = callback;
    }

    public void setBinderStream(Callback<UserBinder> callback) {
        this.binderStream = callback;
    }

    public void setChatInfoStream(Callback<ChatInfo> callback) {
        this.chatInfoStream = callback;
    }

    /** Opens the relation chat with a peer for the sender; true when the host handled it. */
    public interface RelationAction {
        boolean open(ChatImpl chat, User sender);
    }

    /** Whether the host lets the user type in the chat. */
    public interface InputAction {
        boolean isEnabled();
    }

    // The chat's actions that the host hands in; each stays null, and the chat keeps its own
    // behaviour, until the host sets it.
    private Callback<LinkTarget> linkAction;
    private Callback<ChatFileContract> memberAction;
    private Callback<UserBinder> meetAction;
    private RelationAction relationAction;
    private InputAction inputAction;

    /** Told when the chat is cleared: the clear signal. */
    public ValueCallback<Void> getClearAction() {
        return clearSignal;
    }

    public Callback<LinkTarget> getLinkAction() {
        return linkAction;
    }

    public void setLinkAction(Callback<LinkTarget> linkAction) {
        this.linkAction = linkAction;
    }

    public Callback<ChatFileContract> getMemberAction() {
        return memberAction;
    }

    public void setMemberAction(Callback<ChatFileContract> memberAction) {
        this.memberAction = memberAction;
    }

    public Callback<UserBinder> getMeetAction() {
        return meetAction;
    }

    public void setMeetAction(Callback<UserBinder> meetAction) {
        this.meetAction = meetAction;
    }

    public RelationAction getRelationAction() {
        return relationAction;
    }

    public void setRelationAction(RelationAction relationAction) {
        this.relationAction = relationAction;
    }

    public InputAction getInputAction() {
        return inputAction;
    }

    public void setInputAction(InputAction inputAction) {
        this.inputAction = inputAction;
    }

    public void openTodo(String todoId) {
        Log.i("ChatController", "openTodo() called with: todoId = {}", todoId);
        if (chatFragment == null) {
            Log.i("ChatController", "openTodo(), BinderFragment is null");
            return;
        }
        chatFragment.openTodoById(todoId);
    }

    /**
     * Same pattern for files; the id is passed through unchecked.
     */
    public void openFile(String fileId) {
        Log.i("ChatController", "openFile() called with: fileId = {}", fileId);
        if (chatFragment == null) {
            Log.i("ChatController", "openFile(), BinderFragment is null");
            return;
        }
        chatFragment.openFileById(fileId);
    }

    /**
     * Same pattern for signature files, opened by file id.
     */
    public void openSignature(String fileId) {
        Log.i("ChatController", "openSignature() called with: fileId = {}", fileId);
        if (chatFragment == null) {
            Log.i("ChatController", "openSignature(), BinderFragment is null");
            return;
        }
        chatFragment.openSignatureById(fileId);
    }

    /**
     * Same pattern for scrolling the feed to one entry.
     */
    public void scrollToFeed(String feedId) {
        Log.i("ChatController", "scrollToFeed() called with: feedId = {}", feedId);
        if (chatFragment == null) {
            Log.i("ChatController", "scrollToFeed(), BinderFragment is null");
            return;
        }
        chatFragment.scrollToFeed(feedId);
    }

    /**
     * Same as createChatFragmentAt(0), so the fragment opens on the first tab.
     */
    public Fragment createChatFragment2() {
        return createChatFragmentAt(0);
    }

    /**
     * Builds a new BinderFragment for this chat and keeps it as the target of later navigation
     * calls, replacing any earlier one. The binder goes into the arguments as a wrapped
     * UserBinderVO under "UserBinderVO", and index goes under "arg_jump_to_tab" without the range
     * check that switchTab makes. Returns null, storing no fragment, when the chat or its binder
     * is null.
     */
    public Fragment createChatFragmentAt(int index) {
        Log.i("ChatController", "createChatFragment() called");
        if (chatItem == null) {
            Log.i("ChatController", "Chat item is null!");
            return null;
        }

        // Throws ClassCastException when the chat is a ChatContract implementation other than
        // ChatImpl.
        UserBinder userBinder = ((ChatImpl) chatItem).getBinder();
        if (userBinder == null) {
            Log.e("ChatController", "createChatFragment: can't find UserBinder.");
            return null;
        }
        Bundle binderBundle = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        binderBundle.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
        binderBundle.putInt("arg_jump_to_tab", index);
        // Stored before returning so that openTodo and the other navigation calls reach this
        // fragment.
        chatFragment = new BinderFragment();
        chatFragment.setArguments(binderBundle);
        Log.i("ChatController", "createChatFragment() returned: " + chatFragment);
        return chatFragment;
    }

    /**
     * Null also fails the instanceof check and throws, so this cannot detach the fragment;
     * clearState does that.
     */
    public void replaceChatFragment(Fragment chatFragment) {
        if (!(chatFragment instanceof BinderFragment))
            throw new IllegalArgumentException("it must be chat fragment");
        Log.d("ChatController", "replaceChatFragment: old={}, new={}", this.chatFragment, chatFragment);
        this.chatFragment = (BinderFragment) chatFragment;
    }

    public void switchTab(int index) {
        Log.i("ChatController", "switchTab() called with: tabIndex = {}", index);
        // Only indexes 0 through 3 pass; e.g. 4 or -1 logs a warning and returns before the
        // fragment is checked.
        if (index > 3 || index < 0) {
            Log.w("ChatController", "switchTab: invalid tab index!!");
            return;
        }

        // Needs a current fragment; when none has been created or set, this call only logs.
        if (chatFragment == null) {
            Log.i("ChatController", "switchTab(), BinderFragment is null");
            return;
        }
        chatFragment.selectTab(index);
    }

    /**
     * Releases everything for this chat: it nulls every listener, helper, action and sender
     * through its setter, removes the cache entry, then drops the fragment, pending items and
     * member list. Afterwards the navigation calls only log, while the controller keeps its chat
     * item and can be filled again through the setters.
     */
    public void clearState() {
        setChatHelper(null);
        setChatUpdates(null);
        setChatRemovals(null);
        setFeedRefresh(null);
        setFileStream(null);
        setSignatureStream(null);
        setUnreadRefresh(null);
        setChatInfoStream(null);
        setResetSignal(null);
        setTimestampStream(null);
        setClearSignal(null);
        setTodoStream(null);
        setFeedUpdates(null);
        setUnusedHelper(null);
        setMemberStateStream(null);
        setTypingStatus(null);
        setChatListStream(null);
        setTabStream(null);
        setSignatureRequests(null);
        setPresenter(null);
        setNavigator(null);
        setVisibilityHandler(null);
        setFeedRequests(null);
        setBinderStream(null);
        setLinkAction(null);
        setMemberAction(null);
        setMeetAction(null);
        setRelationAction(null);
        setInputAction(null);
        setMessageSender(null);

        // Uses the same key pair as the constructor's put, and runs even when the controller was
        // built without registering.
        ValueCache.getInstance().remove(chatItem.getId(), "ChatController");
        chatFragment = null;
        pendingItems = null;
        this.memberList = null;
    }
}
