package com.belrazo.mepsdk.domain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.chat.CallbackTask;
import app.conversation.StartConversationCardFragment;
import app.model.ItemHolder;
import app.model2.UserBinder;
import app.model2.UserRelation;
import parcel.ParcelUtils;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.meetsdk.MeetCallback;

/**
 * Task that opens the chat screen of a binder, as OpenChatSetting opens its settings; the callback
 * goes only to the base class.
 */
public class OpenChat extends CallbackTask<UserBinder, MeetCallback<Void>> {

    private final Context context;

    public OpenChat(Context context, MeetCallback<Void> callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void execute(UserBinder binder) {
        openChat(binder);
    }

    /**
     * A workspace (board type 100) opens on its project screen (after its welcome page when the
     * user is invited to it), any other binder on its chat.
     */
    public void openChat(UserBinder binder) {
        if (binder.isBoardType100()) {
            Intent intent = new Intent(context, com.belrazo.binder.ui.common.Navigator.resolveActivityClass(
                    com.belrazo.binder.ui.freemium.InternalProjectActivity.class));
            intent.putExtra(UserBinderVO.NAME, ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
            // a flow the user is invited to (status 10, joined once its chat opens) shows its welcome
            // page first, unless the user turned that page off; the page goes on to the project screen
            if (binder.getStatus() == 10 && app.interactor.MyProfileInteractorImpl.getInstance().isSubscribed()) {
                intent = com.belrazo.mepsdk.chat.FlowWelcomeActivity.createIntent(context, binder, intent);
            }
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return;
        }
        context.startActivity(ChatActivity.newIntent(context, binder));
    }

    /**
     * Opens the workflow of a workspace to add a step to it (AddNewStepActivity); extras, if any,
     * are handed on with the binder as a wrapped UserBinderVO.
     */
    public static void navigateToNewFlowStep(Context context, UserBinder binder, Bundle extras) {
        Bundle args = extras != null ? new Bundle(extras) : new Bundle();
        args.putParcelable(UserBinderVO.NAME, ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
        Intent intent = com.belrazo.mepsdk.chat.AddNewStepActivity.Companion.createIntent(context, args);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Hosts the binder's chat page (the stack activity's primary fragment, given by name), with the
     * binder as a wrapped UserBinderVO under "UserBinderVO", as the chat controller passes it.
     */
    public static class ChatActivity extends MXStackActivity {

        private static final String CHAT_FRAGMENT = "app.binder.presenter.BinderFragment";

        private static Intent newIntent(Context context, UserBinderVO binderVO, Bundle extras) {
            Bundle args = extras != null ? new Bundle(extras) : new Bundle();
            args.putParcelable(UserBinderVO.NAME, ParcelUtils.wrap(binderVO));
            return newIntent(context, CHAT_FRAGMENT, args);
        }

        private static Intent newIntent(Context context, String fragment, Bundle args) {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("primary_fragment_clazz", fragment);
            intent.putExtra("primary_fragment_args", args);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        public static Intent newIntent(Context context, UserBinder binder) {
            return newIntent(context, UserBinderVO.fromUserBinder(binder), null);
        }

        /**
         * The chat of a relation: the binder the relation belongs to; a relation without one yet
         * shows its start-conversation card (StartConversationCardFragment) first.
         */
        public static Intent newIntent(Context context, UserRelation relation) {
            if (TextUtils.isEmpty(relation.getBinderId())) {
                Bundle args = new Bundle();
                args.putParcelable(UserRelationVO.NAME, ParcelUtils.wrap(UserRelationVO.from(relation)));
                return newIntent(context, StartConversationCardFragment.class.getName(), args);
            }
            return newIntent(context, new UserBinderVO(relation.getBinderId(), null), null);
        }

        @Override
        protected void onStart() {
            super.onStart();
            EventBus.getDefault().register(this);
        }

        @Override
        protected void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        /** The binder of the conversation that the start-conversation card started: its chat takes the card's place. */
        @Subscribe
        public void onConversationStarted(ItemHolder started) {
            Bundle args = new Bundle();
            args.putParcelable(UserBinderVO.NAME, ParcelUtils.wrap(UserBinderVO.fromUserBinder(started.getItem())));
            Fragment chat = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), CHAT_FRAGMENT);
            chat.setArguments(args);
            pushFragment(chat, PRIMARY_FRAGMENT_TAG);
        }

        /** The chat of a binder, with text shared into the app to put in the message input. */
        public static Intent startIntentForUserBinder(Context context, UserBinderVO binderVO, String shareText) {
            Bundle args = new Bundle();
            args.putString("extra_open_in_share_text", shareText);
            return newIntent(context, binderVO, args);
        }

        public static Intent startIntentForRelation(Context context, UserRelation relation) {
            return newIntent(context, relation);
        }

        /** The chat, scrolled to a feed: a numeric feed id is opened as the feed of that sequence. */
        public static Intent startIntentWithFeed(Context context, UserBinder binder, String feedId, Bundle extras) {
            Bundle args = extras != null ? new Bundle(extras) : new Bundle();
            if (feedId != null && feedId.matches("[0-9]+")) {
                args.putString("type", "feed");
                args.putLong("feed_sequence", Long.parseLong(feedId));
            }
            return newIntent(context, UserBinderVO.fromUserBinder(binder), args);
        }
    }
}
