/*
 * Shows a screen that cannot be left with back while profile data is upgrading. It polls the load
 * state of MyProfileInteractorImpl once a second, using message 100 on a main-looper handler. When
 * the state is no longer UPGRADING, it runs a TermReplacementTask. On success or on error it opens
 * the main window with refresh and finishes. onDestroy removes pending messages so polling stops
 * with the screen.
 */
package com.belrazo.mepsdk.common;

import app.page.BaseActivity;

import app.res.MEPClient;
import app.res.R;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrazo.util.Log;

import app.interactor.BoardFlowService;
import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import app.core.InteractorFactory;

public class DataUpgradingActivity extends BaseActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK is added when the caller is the Application, because starting an
     * activity from a non-activity context needs it.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DataUpgradingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mepsdk_activity_data_upgrading);

        // The first state check runs one second after creation.
        handler.sendEmptyMessageDelayed(100, 1000);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending message and callback, which ends the polling loop.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is blocked while the data upgrade runs.
    }

    // Polls the upgrade state every second until it is no longer upgrading.
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                BoardFlowService.FlowUpgradeState upgradeState =
                        MyProfileInteractorImpl.getInstance().getLoadState();
                if (upgradeState == BoardFlowService.FlowUpgradeState.UPGRADING) {
                    // Reposts the same message, so checks repeat each second. For example, an
                    // upgrade that finishes at 3.5 s is seen by the check at 4 s.
                    super.sendEmptyMessageDelayed(100, 1000);
                } else {
                    Log.i(TAG, "handleMessage: upgrading done");
                    // Runs once the state leaves UPGRADING. The main window opens and this screen
                    // finishes on success; an error is logged and then handled the same way.
                    InteractorFactory.TermReplacementTask task = new InteractorFactory.TermReplacementTask(false,
                            new ResultCallback<Void>() {
                                private void onUpgradeDone() {
                                    MEPClient.showMainWindowWithRefresh(
                                            DataUpgradingActivity.this, true);
                                    DataUpgradingActivity.this.finish();
                                }

                                @Override
                                public void onSuccess(Void value) {
                                    // new Handler() binds to the looper of the thread that calls
                                    // onSuccess. onError2 below posts to the main looper
                                    // explicitly.
                                    new Handler().post(() -> onUpgradeDone());
                                }

                                @Override
                                public void onError2(int code, String errMsg) {
                                    Log.e(TAG, "TermReplacementTask errorCode={},message={}", code, errMsg);
                                    new Handler(Looper.getMainLooper()).post(() -> onUpgradeDone());
                                }
                            });
                    // Started once, when the first poll finds the state not UPGRADING, since no
                    // further poll is posted after that.
                    task.execute();
                }
            }
        }
    };

    private static final String TAG = "DataUpgradingActivity";
}
