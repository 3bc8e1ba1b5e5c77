package com.belrazo.mepsdk.domain;

import app.page.BaseActivity;

import app.res.R;

import app.util.MeetUtil;

import app.chat.CallbackTask;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.meetsdk.MeetCallback;

import app.model2.Board;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.model2.UserBinder;

import app.interactor.MyProfileInteractorImpl;

import parcel.ParcelUtils;

import app.chat3.SearchContract;

import app.entity.FileContract;
import app.entity.TodoContract;
import app.entity.ChatContract;

import app.chat3.ChatImpl;
import app.chat3.ChatController;
import app.chat3.GlobalSearchController;
import app.chat3.TodoImpl;

import app.core.ValueCache;

import broadcast.BroadcastSender;

/**
 * The callback receives null right after startActivity is called, not when the search screen opens
 * or closes.
 */
public class OpenGlobalSearch extends CallbackTask<UserBinder, MeetCallback<Void>> {
    private Context context;

    public OpenGlobalSearch(Context context, MeetCallback<Void> meetCallback) {
        super(meetCallback);
        this.context = context;
    }


    @Override
    public void execute(UserBinder binder) {
        Intent intent;
        if(binder != null) {
            // A fresh Board carrying only the binder's board id limits the search to that board; a
            // null binder gives an unscoped search.
            Board board = new Board();
            board.setBoardId(binder.getBoardId());
            intent = GlobalSearchActivity.createIntentForEntity(context, board);
        } else {
            intent = GlobalSearchActivity.createIntent(context);
        }
        // The context may be an Application, so both intent factories add FLAG_ACTIVITY_NEW_TASK
        // in that case, since Android needs a new task to start an activity from a non-activity
        // context.
        context.startActivity(intent);

        if(callback != null) {
            callback.onCompleted(null);
        }
    }

    public static class GlobalSearchActivity extends BaseActivity {

        /**
         * Assigned in onCreate and set to null in onDestroy, which is why onDestroy checks it for
         * null first.
         */
        private SearchContract searchFactory;

        /**
         * Set by onFeedItemSelected; tryOpenChat reads its chat's board id to find the controller
         * and returns false while this is null.
         */
        private FileContract pendingSelection;
        /**
         * Cleared when a feed item is picked and again after tryOpenChat opens it, so a stored
         * target is opened at most once.
         */
        private FileItem selectedTarget;
        private TodoContract selectedObject;
        BroadcastReceiver openBinderFileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if(action.equals("action_open_binder_file")) {
                    // Defers tryOpenChat by 500 ms through a Handler on the looper of the thread
                    // running onReceive.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tryOpenChat();
                        }
                    }, 500);
                }
            }
        };

        BroadcastReceiver feedNotFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if(action.equals("action_feed_not_found")) {
                    // Unlike the open-file broadcast, this calls tryOpenChat immediately, with no
                    // delay.
                    tryOpenChat();
                }
            }
        };

        private void bindCallbacks() {
            // Must run after searchFactory is assigned; the id listener is a static method that
            // does nothing with the id.
            searchFactory.setOnIdSelectedListener(GlobalSearchActivity::onIdSelected);
            searchFactory.setOnObjectSelectedListener(this::onObjectSelected);
            searchFactory.setOnFeedSelectedListener(this::onFeedSelected);
            searchFactory.setOnChatSelectedListener(this::onChatSelected);
            searchFactory.setOnFeedItemSelectedListener(this::onFeedItemSelected);
            searchFactory.setOnTargetSelectedListener(this::onTargetSelected);
        }

        public static Intent createIntent(Context context) {
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        public static Intent createIntentForEntity(Context context, Board request) {
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            EntityVO entity = new BinderObjectVO();
            // The board's ids go into a BinderObjectVO wrapped under "entity"; later, the presence
            // of this extra makes a feed-item selection scroll instead of opening a chat.
            entity.setItemId(request.getId());
            entity.setObjectId(request.getObjectId());

            intent.putExtra("entity", ParcelUtils.wrap(entity));
            return intent;
        }

        private static void onIdSelected(Long id) {

        }

        private void onObjectSelected(View view, TodoContract event) {
            selectedObject = event;
        }

        private void onFeedSelected(View view, UserBinder binder) {
            MeetUtil.openMeetDetailsAsHandler(this, binder);
        }

        private void onChatSelected(View view, ChatContract event) {
            // The chat event must be a ChatImpl, because its binder is read through a cast.
            new OpenChat(this, null).execute(((ChatImpl)event).getBinder());
        }

        /**
         * Shaped as a Kotlin function so it can be passed to observeFlowState; carry is not read,
         * and the chat opens positioned at the selected feed.
         */
        private kotlin.Unit openChatFromSelection(FileContract event, Boolean carry) {
            UserBinder binder = ((ChatImpl)event.getChat()).getBinder();
            Intent chatIntent = OpenChat.ChatActivity.startIntentWithFeed(this, binder, event.getFeedId(), null);
            startActivity(chatIntent);
            return null;
        }

        private void onFeedItemSelected(View view, FileContract event) {
            // Clearing the stored target and object first means a later broadcast cannot reopen an
            // item chosen before this feed item.
            this.selectedTarget = null;
            this.selectedObject = null;
            pendingSelection = event;
            // A board-scoped launch broadcasts SCROLL_TO_FEED with the feed id for the screen
            // underneath, then closes this one.
            if(getIntent() != null && getIntent().hasExtra("entity")) {
                Intent intent = new Intent("com.belrazo.action.SCROLL_TO_FEED");
                intent.putExtra("feed_id", event.getFeedId());
                BroadcastSender.getInstance(this).sendBroadcast(intent);
                finish();
            } else {
                // Otherwise the chat is opened from the profile flow-state observer rather than
                // directly.
                MyProfileInteractorImpl.getInstance().observeFlowState(carry -> openChatFromSelection(event, carry));
            }

        }

        private void onTargetSelected(View view, FileItem event) {
            selectedTarget = event;
        }

        // Opens the pending file or todo in the chat once its controller is available.
        private boolean tryOpenChat() {
            if(pendingSelection == null) {
                return false;
            }

            // The controller is cached per board id under the key "ChatController"; if it is
            // missing, nothing opens and the pending fields stay set for the next broadcast.
            ChatController chatController = (ChatController) ValueCache.getInstance().get(((ChatImpl)pendingSelection.getChat()).getBinder().getBoardId(), "ChatController");

            if(chatController != null && selectedTarget != null) {
                if(selectedTarget instanceof SignDocument) {
                    chatController.openSignature(""+selectedTarget.getSequence());
                } else {
                    chatController.openFile(""+selectedTarget.getSequence());
                }

                selectedTarget = null;
                return true;
            }

            if(chatController != null && selectedObject != null) {
                chatController.openTodo(""+((TodoImpl)selectedObject).getTodo().getSequence());
                selectedObject = null;
                return true;
            }

            return false;
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            //whether to enable the edge to edge:
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            // On recreation the activity does not rebuild itself. It starts a new instance from
            // the saved "entity", or an unscoped one if none was saved, and then finishes, so
            // receivers and the fragment are set up only on first creation.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("entity")) {
                    BinderObjectVO entity = (BinderObjectVO) ParcelUtils.unwrap(savedInstanceState.getParcelable("entity"));
                    startActivity(createIntentForEntity(this, entity.toBinderObject()));
                } else {
                    startActivity(createIntent(this));
                }
                finish();
                return;
            } else {
                super.setContentView(R.layout.activityGlobalSearch);
            }

            // These registrations are paired with the unregister calls in onDestroy.
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_open_binder_file");
            BroadcastSender.getInstance(this).registerReceiver(openBinderFileReceiver, filter);

            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("action_feed_not_found");
            BroadcastSender.getInstance(this).registerReceiver(feedNotFoundReceiver, filter2);

            searchFactory = new GlobalSearchController();


            bindCallbacks();

            // The fragment is added only when the container is empty. The launching intent's
            // extras, including any "entity", become its arguments.
            if (getSupportFragmentManager().findFragmentById(R.id.globalSearchContainer) == null) {
                final Bundle args = new Bundle();
                Intent intent = getIntent();
                if (intent != null && intent.getExtras() != null) {
                    args.putAll(intent.getExtras());
                }
                Fragment fragment = searchFactory.createFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.globalSearchContainer, fragment).commit();
            }
        }

        @Override
        protected void onDestroy() {
            if(searchFactory != null) {
                searchFactory.cleanup();
                searchFactory = null;
            }

            BroadcastSender.getInstance(this).unregisterReceiver(openBinderFileReceiver);
            BroadcastSender.getInstance(this).unregisterReceiver(feedNotFoundReceiver);
            super.onDestroy();
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Keeps the wrapped entity so that onCreate can relaunch the board-scoped search after
            // the activity is recreated.
            if (getIntent() != null && getIntent().hasExtra("entity")) {
                outState.putParcelable("entity", getIntent().getParcelableExtra("entity"));
            }
        }

    }

}
