package bots;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.material.snackbar.Snackbar;

import com.belrazo.util.Log;

import app.binder2.MepCoreManager;
import app.interactor.AppContext;
import app.interactor.BoardCreator;
import app.interactor.ResultCallback;
import app.media2.SnackbarUtils;
import app.model2.Board;
import app.model2.GroupBot;
import app.page.BaseFragment;
import app.res.R;

import java.util.Collections;
import java.util.List;

/**
 * The bots of the user's organization, for the binder named by "key_binder_id": a tap on a bot
 * invites it into that binder.
 */
public class WorkspaceBotsFragment extends BaseFragment {
    private static final String TAG = "WorkspaceBotsFragment";

    private String binderId;
    private LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            binderId = getArguments().getString("key_binder_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.setBackgroundColor(0xFFFFFFFF);
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MepCoreManager.getInstance().getSessionManager().fetchBots(new ResultCallback<List<GroupBot>>() {
            @Override
            public void onSuccess(List<GroupBot> bots) {
                showBots(bots);
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.w(TAG, "fetchBots: errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    private void showBots(List<GroupBot> bots) {
        if (list == null || getContext() == null) {
            return;
        }
        list.removeAllViews();
        int padding = (int) (16 * AppContext.getDensity());
        for (GroupBot bot : bots) {
            TextView row = new TextView(getContext());
            String name = bot.getStringProperty("name");
            row.setText(TextUtils.isEmpty(name) ? bot.getUserId() : name);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> inviteBot(bot));
            list.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void inviteBot(GroupBot bot) {
        if (TextUtils.isEmpty(binderId) || TextUtils.isEmpty(bot.getUserId())) {
            return;
        }
        showProgress();
        new BoardCreator(new Board(binderId)).inviteMembers(Collections.singletonList(bot.getUserId()),
                true, true, true, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        hideProgress();
                        SnackbarUtils.showSnackbarFromResId(getView(), R.string.bot_added, Snackbar.LENGTH_LONG);
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        hideProgress();
                        Log.w(TAG, "inviteBot: errorCode={}, message={}", errorCode, errorMsg);
                        SnackbarUtils.showSnackbarFromResId(getView(), R.string.bot_add_failed, Snackbar.LENGTH_LONG);
                    }
                });
    }
}
