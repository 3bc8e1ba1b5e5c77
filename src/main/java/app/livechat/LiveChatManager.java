/*
 * Keeps one shared record of live-chat channels and of the status the host app's live-chats
 * listener sees for each. subscribe loads the channel list, links each channel to its board from
 * the board cache, and builds one LiveChat per channel id. After that, channel-list callbacks
 * change names, board callbacks change routing status, and a main-thread handler re-reads
 * office-hour status every five seconds. Each path gathers only the LiveChat objects it changed
 * and passes that list to the listener held by the client delegate, with no call when nothing
 * changed. A second subscribe does nothing until cleanup resets the flag and clears all state.
 */
package app.livechat;

import client.ClientContext;
import app.res.MEPClient;

import api.LiveChat;
import api.LiveChatStatus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model2.BinderEntity;
import app.model2.UserBinder;

import app.interactor.ChannelListInteractor;
import app.interactor.ChannelListInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.binder2.AcdBoardCache;
import app.binder2.CollectionListener;
import app.binder2.MepCoreManager;

import app.callback.ValueCallback;

/**
 * Description: to manage live chat.
 */

public class LiveChatManager implements CollectionListener<UserBinder>, ChannelListInteractor.ChannelListListener {
    /**
     * Channels keyed by channel id. Filled by subscribe's result and by onChannelsAdded, and
     * trimmed by onChannelsDeleted.
     */
    private Map<String, BinderEntity> channels = new HashMap<>();
    /**
     * LiveChat objects handed to the host, keyed by the same channel id as channels, so
     * BinderEntity.getId() pairs a channel with its chat in both maps.
     */
    private Map<String, LiveChat> liveChats = new HashMap<>();
    /**
     * Created by subscribe, and reset and dropped by cleanup.
     */
    private ChannelListInteractor subscriber;
    /**
     * Board cache this manager listens to. It is looked up only after the channel list loads, so
     * board events cannot arrive before channels exist.
     */
    private AcdBoardCache boardManager;
    /**
     * Set by subscribe and cleared only by cleanup, so repeated subscribe calls in one session do
     * nothing.
     */
    private boolean subscribed;
    /**
     * Bound to the main looper, so polling runs on the UI thread. Each handled message posts the
     * next one five seconds later, and the chain ends only when cleanup removes every message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // This is the only message the handler acts on; others are ignored.
            if (msg.what == MSG_READ_OFFICE_HOUR_DELAYED) {
                ValueCallback<List<LiveChat>> callback =
                        ((MEPClientDelegate) ClientContext.getInstance()).getLiveChatsListener();

                // With no host listener there is nobody to tell, so the read is skipped. The next
                // poll is still scheduled below.
                if (callback != null) {
                    Log.v(TAG, "handleMessage: read office hour status");
                    // The read is asynchronous, so onSuccess may run after later board or channel
                    // callbacks have already changed statuses.
                    MepCoreManager.getInstance().getSessionManager().readOfficeHourStatus(new ResultCallback<Integer>() {
                        @Override
                        public void onSuccess(Integer officeHourData) {
                            if (liveChats != null) {
                                List<LiveChat> changedList = new ArrayList<>();

                                // The loop walks channels rather than liveChats because the linked
                                // board, and so its routing status, hangs off the channel.
                                for (BinderEntity item : channels.values()) {

                                    UserBinder binder = item.getBinderRef();
                                    // Channels whose board status tells MEPClient to ignore office
                                    // status keep whatever status they have.
                                    if (binder != null && MEPClient.shouldIgnoreOfficeStatus((int) binder.getAcdSrStatus())) {
                                        continue;
                                    }
                                    // This can be null for a channel that onChannelsAdded recorded
                                    // but for which no LiveChat has been built yet; such a channel
                                    // is skipped.
                                    LiveChat liveChat = liveChats.get(item.getId());

                                    // An office-hour value of 60 forces code 60 on every channel
                                    // not skipped above. Any other value falls back to the board's
                                    // own status, or 0 with no board. For example, officeHourData
                                    // 60 with board status 20 gives 60, while officeHourData 1
                                    // with the same board gives 20.
                                    int routingStatus = officeHourData != 60 ?
                                            (binder != null ? (int) binder.getAcdSrStatus() : 0) : 60;
                                    LiveChatStatus newStatus = toLiveChatStatus(routingStatus);

                                    // Only real changes are reported; an equal status leaves the
                                    // chat out of the list.
                                    if (liveChat != null && liveChat.getStatus() != newStatus) {
                                        ((MEPLiveChatImpl) liveChat).setStatus(newStatus);
                                        changedList.add(liveChat);
                                    }
                                }
                                if (!changedList.isEmpty()) {
                                    Log.d(TAG, "Notify callbacks due to office hours changed: liveChats={}", changedList);
                                    callback.onValue(changedList);
                                }
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(TAG, "readOfficeHourStatus errorCode={},message={}", errorCode, errorMessage);
                        }
                    });
                }
                // The next poll is posted whether or not the read succeeds or a listener exists,
                // keeping the five-second cycle alive until cleanup.
                sendEmptyMessageDelayed(MSG_READ_OFFICE_HOUR_DELAYED, 5 * 1000);
            }
        }
    };

    private static final String TAG = "LiveChatManager";

    private static final int MSG_READ_OFFICE_HOUR_DELAYED = 100;

    /**
     * Private constructor, so the holder class below creates the only instance.
     */
    private LiveChatManager() {
    }

    /**
     * Holder idiom: the instance is built the first time this is called, and class initialization
     * makes that creation happen once even across threads.
     */
    public static LiveChatManager getInstance() {
        return LiveChatManager.InstanceHolder.INSTANCE;
    }

    /**
     * Linear scan over the enum comparing getCode(); the first match wins. A code with no matching
     * status becomes MEPLiveChatClosed.
     */
    private static LiveChatStatus toLiveChatStatus(int routingStatus) {
        Log.v(TAG, "toLiveChatStatus: routingStatus={}", routingStatus);
        for (LiveChatStatus status : LiveChatStatus.values()) {
            if (status.getCode() == routingStatus) {
                return status;
            }
        }
        return LiveChatStatus.MEPLiveChatClosed;
    }

    /**
     * ChannelListListener Implementation.
     */

    @Override
    public void onChannelsAdded(final List<BinderEntity> channels) {
        // Only records the channels, by id, so a repeated id replaces the older entry. No LiveChat
        // is built and the listener is not called; a chat for the channel appears on a later
        // onChannelsUpdated or onUpdated.
        com.belrazo.util.Log.d(TAG, "onACDChannelCreated: ");
        if (channels == null) {
            return;
        }
        for (BinderEntity channel : channels) {

            this.channels.put(channel.getId(), channel);
        }
    }

    @Override
    public void onChannelsDeleted(List<BinderEntity> channels) {
        // Removes only from channels; the LiveChat under the same id stays in liveChats.
        com.belrazo.util.Log.d(TAG, "onACDChannelDeleted: ");
        if (channels == null) {
            return;
        }
        for (BinderEntity channel : channels) {
            this.channels.remove(channel.getId());
        }
    }

    @Override
    public void onChannelsUpdated(final List<BinderEntity> channels) {
        com.belrazo.util.Log.d(TAG, "onACDChannelUpdated: ");
        // The listener is read on every call, so one set after subscribe is still used.
        ValueCallback<List<LiveChat>> callback =
                ((MEPClientDelegate) ClientContext.getInstance()).getLiveChatsListener();

        // With no listener the method does nothing at all, not even building LiveChats for new
        // channels.
        if (callback != null) {
            // check whether the channel name changed
            List<LiveChat> changedList = new ArrayList<>(3);

            if (channels != null) {
                for(BinderEntity channel : channels) {

                    boolean changed = false;
                    LiveChat liveChat = liveChats.get(channel.getId());

                    // A channel with no chat yet gets one, with MEPLiveChatClosed from the
                    // constructor, and counts as changed. Otherwise only a name difference counts,
                    // where two null names are equal under TextUtils.equals.
                    if (liveChat == null) {
                        liveChat = new MEPLiveChatImpl();
                        ((MEPLiveChatImpl) liveChat).setName(channel.getName());
                        liveChats.put(channel.getId(), liveChat);
                        changed = true;
                    } else if (!TextUtils.equals(liveChat.getName(), channel.getName())) {
                        ((MEPLiveChatImpl) liveChat).setName(channel.getName());
                        changed = true;
                    }

                    if (changed) {
                        com.belrazo.util.Log.d(TAG, "onACDChannelUpdated: name changed");
                        changedList.add(liveChat);
                    }
                }
            }
            if (!changedList.isEmpty()) {
                com.belrazo.util.Log.d(TAG, "Notify callbacks due to name changed, liveChats={}", changedList);
                callback.onValue(changedList);
            }
        }
    }

    /**
     * CollectionListener Implementation.
     */
    @Override
    public void onCreated(Collection<UserBinder> objects) {
        // Links each newly created board to the channel whose binder id matches its board id.
        // Boards with no matching channel are ignored, and nothing is reported here; the status
        // shows up on the next onUpdated or poll.
        Log.d(TAG, "onCreated: ");
        if (objects == null) {
            return;
        }
        for(UserBinder object : objects) {
            BinderEntity channel = findChannelByChatId(object.getBoardId());
            if (channel != null) {

                channel.setBinderRef(object);
            }
        }
    }

    /**
     * Linear scan of channels comparing getBinder() with the given id; the first match wins, and
     * null means none. TextUtils.equals lets a null id match a channel whose binder id is also
     * null.
     */
    private BinderEntity findChannelByChatId(String chatId) {
        if (channels != null) {
            for(BinderEntity channel : channels.values()) {
                if (TextUtils.equals(channel.getBinder(), chatId)) {
                    return channel;
                }
            }
        }
        return null;
    }


    @Override
    public void onUpdated(Collection<UserBinder> objects) {
        // Status changes from boards. It does not relink the board to the channel; that happens
        // only in onCreated and subscribe.
        Log.d(TAG, "onUpdated: ");
        ValueCallback<List<LiveChat>> callback =
                ((MEPClientDelegate) ClientContext.getInstance()).getLiveChatsListener();

        if (callback != null) {
            List<LiveChat> changedList = new ArrayList<>(3);

            if (objects != null) {
                for (UserBinder object : objects) {
                    BinderEntity channel = findChannelByChatId(object.getBoardId());
                    if (channel != null) {

                        boolean changed = false;
                        LiveChat liveChat = liveChats.get(channel.getId());

                        // A channel with no chat yet gets one with its name and the board's
                        // status, and counts as changed.
                        if (liveChat == null) {
                            liveChat = new MEPLiveChatImpl();

                            ((MEPLiveChatImpl) liveChat).setName(channel.getName());
                            ((MEPLiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) object.getAcdSrStatus()));

                            liveChats.put(channel.getId(), liveChat);
                            changed = true;
                        } else if (liveChat.getStatus() != null &&
                                (liveChat.getStatus().getCode() == 60 || liveChat.getStatus().getCode() == (int) object.getAcdSrStatus())) {
                            // ignore if office hours ended
                        } else {
                            ((MEPLiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) object.getAcdSrStatus()));
                            // Reached when the chat has no status, or its code is neither 60 nor
                            // the board's code. A chat at 60 keeps 60 whatever the board reports,
                            // until a poll with a value other than 60 resets it from the board.
                            changed = true;
                        }

                        if (changed) {
                            com.belrazo.util.Log.d(TAG, "onUpdated: status changed");
                            changedList.add(liveChat);
                        }
                    }
                }
            }
            if (!changedList.isEmpty()) {
                Log.d(TAG, "Notify callbacks due to routing status changed, liveChats={}", changedList);
                callback.onValue(changedList);
            }
        }
    }

    @Override
    public void onDeleted(Collection<UserBinder> objects) {
    }


    /**
     * Tears down in this order: stop channel events, stop board events, drop every pending poll
     * message, clear both maps, then allow subscribe again.
     */
    public void cleanup() {
        com.belrazo.util.Log.d(TAG, "cleanup: ");
        if (subscriber != null) {
            subscriber.reset();
            subscriber = null;
        }
        if (boardManager != null) {
            boardManager.removeListener(this);
            boardManager = null;
        }
        handler.removeCallbacksAndMessages(null);
        channels.clear();
        liveChats.clear();
        subscribed = false;
    }
    public void subscribe() {
        // A second call before cleanup only logs a warning.
        if (subscribed) {
            com.belrazo.util.Log.w(TAG, "subscribe: already subscribed!");
            return;
        }
        com.belrazo.util.Log.d(TAG, "subscribe: ");

        subscribed = true;
        // Both maps start empty, so nothing from an earlier session survives into this one.
        channels.clear();
        liveChats.clear();

        if (subscriber == null) {
            subscriber = new ChannelListInteractorImpl();
            // Registers this object as the ChannelListListener, so the channel callbacks above
            // come here for the current profile's flow id.
            subscriber.setGroup(MyProfileInteractorImpl.getInstance().getFlowId(), this);
        }

        subscriber.subscribe(new ResultCallback<List<BinderEntity>>() {
            @Override
            public void onSuccess(List<BinderEntity> acdChannels) {
                // A null result leaves both maps empty and the board listener off. The poll still
                // runs but finds no channels.
                if (acdChannels != null) {
                    for (BinderEntity acdChannel : acdChannels) {

                        channels.put(acdChannel.getId(), acdChannel);
                    }
                    if (boardManager == null) {
                        boardManager = MepCoreManager.getInstance().getChatManager();
                    }
                    // The listener is added after the channels are stored, so onCreated and
                    // onUpdated can find a channel for each board.
                    boardManager.addListener(LiveChatManager.this);
                    com.belrazo.util.Log.d(TAG, "subscribe: associated ACD board with channel");

                    // Boards that already exist are attached here because onCreated reports only
                    // boards created after the listener was added.
                    List<UserBinder> boards = boardManager.getItems();
                    if (boards != null) {
                        for (UserBinder board : boards) {
                            BinderEntity channel = findChannelByChatId(board.getBoardId());
                            if (channel != null) {
                                channel.setBinderRef(board);
                            }
                        }
                    }
                    // Every known channel gets a fresh chat: the board's status when linked,
                    // otherwise closed. The host is not told here; it sees these objects only in
                    // later change lists.
                    for (BinderEntity channel : channels.values()) {

                        LiveChat chat = new MEPLiveChatImpl();
                        ((MEPLiveChatImpl) chat).setName(channel.getName());

                        UserBinder binder = channel.getBinderRef();
                        if (binder != null) {
                            ((MEPLiveChatImpl) chat).setStatus(toLiveChatStatus((int) binder.getAcdSrStatus()));
                        } else {
                            ((MEPLiveChatImpl) chat).setStatus(LiveChatStatus.MEPLiveChatClosed);
                        }
                        liveChats.put(channel.getId(), chat);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribe errorCode={},message={}", errorCode, errorMessage);
            }
        });
        // The first poll is five seconds after subscribe, whether or not the channel list has
        // arrived by then.
        handler.sendEmptyMessageDelayed(MSG_READ_OFFICE_HOUR_DELAYED, 5 * 1000);
    }

    /**
     * Loaded only on the first getInstance() call, which makes the singleton lazy.
     */
    private static class InstanceHolder {
        public static final LiveChatManager INSTANCE = new LiveChatManager();
    }

}
