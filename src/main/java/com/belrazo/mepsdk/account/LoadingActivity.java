package com.belrazo.mepsdk.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.res.MEPClient;
import com.belrazo.util.Log;

/**
 * The loading page shown while an account switch finishes: it waits until the data of the account
 * switched to has loaded (as an offline switch does), then shows the main window and closes.
 * Queued actions that must run on a real screen decline this one.
 */
public class LoadingActivity extends AppCompatActivity {

    private static final String TAG = "LoadingActivity";

    private final BoardFlowService flowService = MyProfileInteractorImpl.getInstance();

    private final BoardFlowService.FlowStateAdapter flowListener = new BoardFlowService.FlowStateAdapter() {
        @Override
        public void onFlowLoaded() {
            showMainWindow();
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, LoadingActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        if (flowService.getFlowStatus() == BoardFlowService.FlowLoadState.LOADING) {
            flowService.addFlowStateListener(flowListener);
        } else {
            showMainWindow();
        }
    }

    @Override
    protected void onDestroy() {
        flowService.removeFlowStateListener(flowListener);
        super.onDestroy();
    }

    private void showMainWindow() {
        Log.d(TAG, "showMainWindow()");
        if (isFinishing()) {
            return;
        }
        MEPClient.showMainWindowWithRefresh(this, true);
        finish();
    }
}
