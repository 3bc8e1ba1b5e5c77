/*
 * Drives a routing status panel in a chat screen. bind looks up the icon, texts and buttons in a
 * given view, attaches click handlers, starts a 5-second unread-count poll and registers as a
 * group listener. updateStatus stores the current Board and picks one transitTo method from the
 * office state, the empty-chat flag and the ACD status code; each method sets icons, tints, texts,
 * button visibility, and the primary button's tag and listener. Button taps become status codes
 * sent through the ChatRoutingController, group updates re-run updateStatus through refreshStatus,
 * and release stops the handler.
 */
package com.belrazo.binder.ui.chat;

import app.interactor.AppContext;

import app.model2.BinderEntity;
import app.model2.Board;
import app.model2.Group2;

import app.res.MEPClient;
import app.res.R;

import app.dialog.AlertDialogBuilder;

import app.attachment.LeaveMessageFragment;
import app.binder2.MepCoreManager;
import app.interactor.ResultCallback;
import app.media2.MepChannelUtil;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

public class ChatStatusView implements Group2.GroupListener {
    static final String TAG = "i";
    private Activity activity;
    private ImageView statusIcon;
    private TextView titleText;
    private TextView subtitleText;
    private MaterialButton primaryButton;
    private MaterialButton secondaryButton;
    private MaterialButton requestButton;
    private MaterialButton cancelButton;
    private MaterialButton chatButton;
    private MaterialButton officeHoursButton;
    // Message 100 refreshes the unread count and reschedules itself every 5 seconds.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                MepCoreManager.getInstance().getSessionManager().readOfficeHourStatus(new ResultCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer data) {
                        AppContext.getInstance().getUnreadCounter().setCount(data);
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "errorCode={},message={}", errorCode, message);
                    }
                });
                super.sendEmptyMessageDelayed(100, 5000L);
            }
        }
    };
    /**
     * Written by updateStatus with each ACD status code it sees; only the log line in updateStatus
     * reads it.
     */
    private long lastStatus = 0L;
    /**
     * Set once when the object is created. transitToCloseTimeout shows its full panel only when at
     * least 1000 ms have passed since then.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Set from outside through setInProgress. While it is true, transitToCloseTimeout shows the
     * plain closed look instead of the leave-message panel and then clears it. Several other
     * transitions clear it too.
     */
    private boolean inProgress;
    /**
     * clickBusy and requestBusy debounce the primary and request buttons. Each is set on a tap and
     * cleared by a handler post 500 ms later, so a second tap inside that window is ignored.
     */
    private boolean clickBusy;
    private boolean requestBusy;
    /**
     * Shared by primaryButton and secondaryButton. The tag under R.id.v decides whether a tap
     * asks for confirmation or changes the status.
     */
    private View.OnClickListener primaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ("end_chat".equals((String) view.getTag(R.id.v))) {
                showEndChatConfirm();
            } else if (routingController != null && routingStatus != null && !clickBusy) {
                clickBusy = true;
                handler.postDelayed(() -> resetClickBusy(), 500L);
                // A manual status change clears the timeout flag that ChatTimeoutCallback sets.
                acdTimedOut = false;
                long status = 0L;
                // Maps the current status code to the one requested: 10 or 20 become 40, 40 or 50
                // become 10, 70 becomes 40, and any other code, such as 12, sends 0. For example,
                // a tap in the opened state (code 10) asks for 40, which updateStatus shows as
                // closed.
                if (routingStatus.getAcdSrStatus() == 10L || routingStatus.getAcdSrStatus() == 20L) {
                    status = 40L;
                } else if (routingStatus.getAcdSrStatus() == 40L || routingStatus.getAcdSrStatus() == 50L) {
                    status = 10L;
                } else if (routingStatus.getAcdSrStatus() == 70L) {
                    status = 40L;
                }

                routingController.setStatus(status);
            }

        }

        private void resetClickBusy() {
            clickBusy = false;
        }
    };

    /**
     * Retry from the waiting state: code 50 asks for 12, and anything else asks for 10.
     */
    private void onRetryClick(View v) {
        if (routingController != null && routingStatus != null) {
            if (routingStatus.getAcdSrStatus() == 50L) {
                routingController.setStatus(12L);
            } else {
                routingController.setStatus(10L);
            }

        }
    }

    /**
     * The last Board passed to updateStatus, null until the first call. The primary, retry and
     * request handlers skip their work while it is null.
     */
    private Board routingStatus;
    ChatStatusView.ChatRoutingController routingController;

    /**
     * Runs after layout, posted from updateStatus. If the primary button is shown but the title's
     * last line is ellipsized, the label and tag move to the secondary button and the primary
     * hides. Once the title fits again, the primary comes back and the secondary is hidden with
     * its tag cleared. Both buttons share primaryClickListener, so the moved tag keeps the
     * end-chat confirmation working from either one.
     */
    private void updateButtonVisibility() {
        if (primaryButton.getVisibility() == View.VISIBLE) {
            if (!isNotEllipsized(titleText)) {
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setText(primaryButton.getText());
                secondaryButton.setTag(R.id.v, primaryButton.getTag(R.id.v));
                secondaryButton.setVisibility(View.VISIBLE);
            }
        } else if (secondaryButton.getVisibility() == View.VISIBLE && isNotEllipsized(titleText)) {
            primaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setTag(R.id.v, null);
            secondaryButton.setVisibility(View.GONE);
        }

    }

    /**
     * True after a successful timeout request (ChatTimeoutCallback), until the next primary tap or
     * bind. While it is true, the close-timeout and office-closed states skip the bot-available
     * fallback.
     */
    boolean acdTimedOut;

    /**
     * Confirm dialog for ending the chat. The positive label is recoloured with a span over its
     * whole text, and only the positive choice continues, through onEndChatConfirmed.
     */
    private void showEndChatConfirm() {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        SpannableString ss = new SpannableString(AppContext.getResourceString(R.string.vz));
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.n)), 0, ss.length(), 0);
        builder.setMessage(R.string.sB).setPositiveButton(ss, (dialog, which) -> {
            onEndChatConfirmed(dialog, which);
        }).setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Receives the status codes chosen by the taps here, and the timeout request made by the
     * request button.
     */
    interface ChatRoutingController {
        void setStatus(long param1);

        void requestTimeout(ResultCallback<Void> param1);
    }

    /**
     * Checks only the last laid-out line. A view with no layout yet counts as not ellipsized, so
     * no button swap happens before layout.
     */
    private boolean isNotEllipsized(TextView tv) {
        boolean isEllipsized = false;
        Layout layout = tv.getLayout();
        if (layout != null) {
            final int lines = layout.getLineCount();
            if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
                isEllipsized = true;
            }
        }

        return !isEllipsized;
    }

    /**
     * No status code leads here directly. The closed, close-timeout and office-closed states fall
     * back to it when isChannelClosed is true, and it shows only the request button.
     */
    private void transitToBotAvailable() {
        Log.d(TAG, "transitToBotAvailable: ");
        Drawable drawable = statusIcon.getBackground();
        subtitleText.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.P0);
        // Multiplying by 0xFF000000 keeps alpha and zeroes RGB, then the added colour fills it in.
        // For example, RGB (200,10,10) × 0 + R.color.H gives exactly R.color.H. The same pattern
        // in the other transitions yields a flat tint.
        drawable.setColorFilter(new LightingColorFilter(0xFF000000, AppContext.getColor(R.color.H)));
        titleText.setText(R.string.qc);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        requestButton.setVisibility(View.VISIBLE);
    }

    /**
     * The code 70 state, which is the code ChatTimeoutCallback requests. Here the primary button
     * ends the chat through the confirm dialog.
     */
    private void transitToBotInProgress() {
        Log.d(TAG, "transitToBotInProgress: ");
        Drawable drawable = statusIcon.getBackground();
        this.inProgress = false;
        subtitleText.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        this.statusIcon.setImageResource(R.drawable.N0);
        this.statusIcon.clearColorFilter();
        drawable.setColorFilter(new LightingColorFilter(0xFF000000, AppContext.getColor(R.color.N)));
        this.titleText.setText(R.string.Lv);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.m8);
        primaryButton.setTag(R.id.v, "end_chat");
        primaryButton.setOnClickListener(this.primaryClickListener);
        requestButton.setVisibility(View.GONE);
    }

    /**
     * Code 50. With a bot-backed channel and no timeout flag, it falls back to bot available.
     * Otherwise inProgress and the time since construction choose between the leave-message panel
     * and the closed look. Example: a call 600 ms after construction gives a delta of 600, below
     * 1000, so the closed look is shown.
     */
    private void transitToCloseTimeout() {
        Log.d(TAG, "transitToCloseTimeout: ");
        if (!acdTimedOut && isChannelClosed()) {
            transitToBotAvailable();
        } else {
            long delta = System.currentTimeMillis() - startTime;

            Drawable drawable = statusIcon.getBackground();
            if (!inProgress && delta >= 1000L) {
                Group2 group = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();

                subtitleText.setVisibility(View.VISIBLE);
                // When leaving a message is disabled, the chat button hides and the cancel button
                // gets the uppercased R4 text instead of G3.
                chatButton.setVisibility(group.isAcdLeaveMessageDisabled() ? View.GONE : View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                String cancel = group.isAcdLeaveMessageDisabled() ?
                        cancelButton.getResources().getString(R.string.R4).toUpperCase() : cancelButton.getResources().getString(R.string.G3);
                cancelButton.setText(cancel);
                statusIcon.setImageResource(R.drawable.O0);
                statusIcon.clearColorFilter();
                drawable.setColorFilter(new LightingColorFilter(0xFF000000, AppContext.getColor(R.color.V)));
                titleText.setText(R.string.ij);

                // The group's own prompt wins. An empty or null prompt falls back to one of two
                // strings, picked by the same leave-message flag.
                String message = group.getPromptLeaveMessage();
                if(TextUtils.isEmpty(message)) {
                    message = group.isAcdLeaveMessageDisabled() ?
                            subtitleText.getContext().getString(R.string.Yw) :
                            subtitleText.getContext().getString(R.string.Xv);
                }
                subtitleText.setText(message);
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setText(R.string.zs);
            } else {
                subtitleText.setVisibility(View.GONE);
                chatButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.P0);
                drawable.setColorFilter(new LightingColorFilter(0xFF000000, AppContext.getColor(R.color.H)));
                titleText.setText(R.string.oo);
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                inProgress = false;
            }

            primaryButton.setTag(R.id.v, null);
            requestButton.setVisibility(View.GONE);
        }

    }
    /**
     * Codes 0 and 40. A bot-backed channel falls back to bot available, without the acdTimedOut
     * check that the close-timeout and office-closed states use.
     */
    private void transitToClosed() {
        Log.d(TAG, "transitToClosed: ");
        if(isChannelClosed()) {
            transitToBotAvailable();
        } else {
            Drawable drawable = statusIcon.getBackground();
            subtitleText.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.P0);
            drawable.setColorFilter(new LightingColorFilter(0xFF000000, AppContext.getColor(R.color.H)));
            titleText.setText(R.string.oo);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            requestButton.setVisibility(View.GONE);

        }
    }

    /**
     * Code 20. It has the same look as bot in progress apart from the title.
     */
    private void transitToConnected() {
        Log.d(TAG, "transitToConnected: ");
        Drawable drawable = statusIcon.getBackground();
        inProgress = false;
        subtitleText.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.N0);
        statusIcon.clearColorFilter();
        drawable.setColorFilter(new LightingColorFilter(0xFF000000, AppContext.getColor(R.color.N)));
        titleText.setText(R.string.Mv);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.m8);
        primaryButton.setTag(R.id.v, "end_chat");
        primaryButton.setOnClickListener(this.primaryClickListener);
        requestButton.setVisibility(View.GONE);
    }

    /**
     * Chosen whenever updateStatus is told the chat is empty and the office is not closed,
     * whatever the status code.
     */
    private void transitToWaiting() {
        Drawable drawable = statusIcon.getBackground();
        subtitleText.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.O0);
        statusIcon.clearColorFilter();
        drawable.setColorFilter(new LightingColorFilter(0xFF000000, AppContext.getColor(R.color.V)));
        titleText.setText(R.string.ft);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.zs);
        primaryButton.setTag(R.id.v, null);
        // Replaces the primary listener with retry. transitToOpened and the end-chat states put
        // primaryClickListener back; other transitions keep whichever listener was set last.
        this.primaryButton.setOnClickListener(view -> {
            ChatStatusView.this.onRetryClick(view);
        });
        requestButton.setVisibility(View.GONE);
    }

    /**
     * Takes priority over every other state in updateStatus. Apart from the bot fallback, it is
     * the only state that shows the office-hours button, which updateStatus hides at the start of
     * each call.
     */
    private void transitToOfficeClosed() {
        Log.d(TAG, "transitToOfficeClosed: ");
        if (!acdTimedOut && isChannelClosed()) {
            transitToBotAvailable();
        } else {
            Drawable drawable = statusIcon.getBackground();
            subtitleText.setVisibility(View.GONE);
            chatButton.setVisibility(MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isAcdLeaveMessageDisabled() ? View.GONE : View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            officeHoursButton.setText(R.string.qu);
            officeHoursButton.setVisibility(View.VISIBLE);
            titleText.setText(R.string.Fy);
            statusIcon.setImageResource(R.drawable.V2);
            statusIcon.clearColorFilter();
            drawable.setColorFilter(new LightingColorFilter(0xFF000000, Color.parseColor("#1f767680")));
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            requestButton.setVisibility(View.GONE);
        }
    }

    /**
     * Code 12. It shows the subtitle and cancel button only, with no primary or request button.
     */
    private void transitToOpenTimeout() {
        Log.d(TAG, "transitToOpenTimeout: ");
        Drawable drawable = statusIcon.getBackground();
        inProgress = false;
        subtitleText.setVisibility(View.VISIBLE);
        chatButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.Q0);
        statusIcon.clearColorFilter();
        drawable.setColorFilter(new LightingColorFilter(0xFF000000, AppContext.getColor(R.color.L)));
        titleText.setText(R.string.X0);
        subtitleText.setText(R.string.Rk);
        requestButton.setVisibility(View.GONE);
    }

    /**
     * Code 10. The icon is loaded through Glide, and the background filter uses SRC mode, which
     * replaces the background's pixels with the flat colour instead of the lighting tint the other
     * states use.
     */
    private void transitToOpened() {
        Log.d(TAG, "transitToOpened: ");
        Drawable drawable = statusIcon.getBackground();
        this.inProgress = false;
        subtitleText.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        Glide.with(activity).asDrawable().load(R.drawable.R0).into(statusIcon);
        statusIcon.clearColorFilter();
        drawable.setColorFilter(Color.parseColor("#F2D9CC"), PorterDuff.Mode.SRC);
        titleText.setText(R.string.f5);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.Y3);
        primaryButton.setTag(R.id.v, null);
        primaryButton.setOnClickListener(this.primaryClickListener);
        requestButton.setVisibility(View.GONE);
    }


    /**
     * Returns true only when a channel with the Board's routing channel id is found and has a bot.
     * An unknown channel gives false, so the callers keep their own state. It needs routingStatus
     * to be set.
     */
    private boolean isChannelClosed() {
        BinderEntity binder = MepChannelUtil.findById(routingStatus.getRoutingChannel());
        if(binder == null) {
            return false;
        }
        return binder.hasBot();
    }

    /**
     * Opens the leave-message screen in a stack activity, passing the routing channel id as
     * "channelId". It reads routingStatus without a check, so updateStatus must have stored a
     * Board first.
     */
    private void openChat(View view) {
        Bundle bundle = new Bundle();
        bundle.putLong("channelId", routingStatus.getRoutingChannel());
        UiUtils.startStackActivity((Activity) activity,
                Navigator.getActivityClass(8),
                LeaveMessageFragment.class.getName(),
                bundle,
                LeaveMessageFragment.class.getSimpleName());
    }

    /**
     * Static, and given the controller captured in bind. Whenever a controller was given, the
     * cancel button asks for 40.
     */
    private static void onCancelClick(ChatStatusView.ChatRoutingController controller, View view) {
        if (controller != null) {
            controller.setStatus(40L);
        }
    }

    /**
     * Passes the same "channelId" extra as openChat, to the office-hours screen.
     */
    private void openOfficeHours(View view) {
        if (activity != null) {
            Intent intent = OfficeHoursActivity.createIntent(activity);
            intent.putExtra("channelId", routingStatus.getRoutingChannel());
            activity.startActivity(intent);
        }
    }

    private void resetRequestBusy() {
        requestBusy = false;
    }
    /**
     * Debounced like the primary button. A successful request sets acdTimedOut and asks for 70
     * through ChatTimeoutCallback.
     */
    private void onRequestClick(View view) {
        if (routingController != null && routingStatus != null && !requestBusy) {
            requestBusy = true;
            handler.postDelayed(() -> resetRequestBusy(), 500L);
            routingController.requestTimeout(new ChatTimeoutCallback(this));
        }
    }

    /**
     * Clears the end_chat tag before clicking again, so primaryClickListener takes its
     * status-change branch instead of reopening the dialog. From code 20 this asks for 40.
     */
    private void onEndChatConfirmed(DialogInterface dialog, int which) {
        primaryButton.setTag(R.id.v, null);
        primaryButton.performClick();
    }

    /**
     * Re-applies the stored Board when it is an ACD board whose code MEPClient does not ignore. It
     * always passes isChatEmpty as false, so a refresh never selects the waiting state.
     */
    public void refreshStatus() {
        if (this.routingStatus != null && this.routingStatus.isAcd() && !MEPClient.shouldIgnoreOfficeStatus((int)this.routingStatus.getAcdSrStatus())) {
            updateStatus(this.routingStatus, false);
        }

    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public void attachListener() {
        MepCoreManager.getInstance().getSessionManager().getCurrentGroup().removeListener(this);
    }

    /**
     * status must not be null, since the log line reads it before any check. The order is office
     * closed first, then an empty chat, then the code switch. Codes without a case leave the panel
     * as it was, but the button check, lastStatus and background alpha still run.
     */
    public void updateStatus(Board status, boolean isChatEmpty) {
        Log.d(TAG, "routing status == " + status.getAcdSrStatus() + "  tmpStatus==" + this.lastStatus);
        this.routingStatus = status;
        this.officeHoursButton.setVisibility(View.GONE);
        if (ChatPresenterImpl.isOfficeClosed(this.routingStatus)) {
            Log.d(TAG, "updateACDStatus: office closed");
            this.transitToOfficeClosed();
        } else if (isChatEmpty) {
            this.transitToWaiting();
        } else if (this.routingStatus != null) {
            int status_del = (int)this.routingStatus.getAcdSrStatus();
            switch (status_del) {
                case 0:
                    this.transitToClosed();
                    break;
                case 10:
                    this.transitToOpened();
                    break;
                case 12:
                    this.transitToOpenTimeout();
                    break;
                case 20:
                    this.transitToConnected();
                    break;
                case 40:
                    this.transitToClosed();
                    break;
                case 50:
                    this.transitToCloseTimeout();
                    break;
                default:
                    break;
                case 70:
                    this.transitToBotInProgress();
            }
        }

        // Posted so the button swap reads the title layout after the new text has been laid out.
        this.titleText.post(() -> {
            this.updateButtonVisibility();
        });
        if (this.routingStatus != null) {
            this.lastStatus = this.routingStatus.getAcdSrStatus();
        }

        Drawable drawable = this.statusIcon.getBackground();
        // Alpha 41 out of 255, about 16% opacity, applied after every transition's tint.
        drawable.setAlpha(41);
        this.statusIcon.setBackground(drawable);
    }

    @Override
    public void onGroupUpdated() {
        refreshStatus();
    }

    @Override
    public void onSubscribed() {
    }

    @Override
    public void onError(int errorCode, String s) {
        Log.e(TAG, "errorCode={},message={}", errorCode, s);
    }

    /**
     * Removes every pending message and post. This ends the unread-count poll and also drops any
     * pending busy-flag reset.
     */
    public void release() {
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Must run before updateStatus, which uses the views found here. It resets the busy and
     * timeout flags, schedules the first unread poll 5 seconds later and registers with the
     * current group.
     */
    public void bind(Activity activity, View statusView, ChatStatusView.ChatRoutingController controller) {
        this.activity = activity;
        routingController = controller;
        statusView.setVisibility(View.VISIBLE);
        statusIcon = statusView.findViewById(R.id.y);
        titleText = statusView.findViewById(R.id.A);
        primaryButton = statusView.findViewById(R.id.v);
        secondaryButton = statusView.findViewById(R.id.w);
        subtitleText = statusView.findViewById(R.id.x);
        chatButton = statusView.findViewById(R.id.V4);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatStatusView.this.openChat(view);
            }
        });
        this.cancelButton = statusView.findViewById(R.id.Q4);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatStatusView.onCancelClick(controller, view);
            }
        });
        primaryButton.setOnClickListener(primaryClickListener);
        secondaryButton.setOnClickListener(primaryClickListener);
        officeHoursButton = statusView.findViewById(R.id.J4);
        officeHoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatStatusView.this.openOfficeHours(view);
            }
        });
        requestButton = statusView.findViewById(R.id.t);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatStatusView.this.onRequestClick(view);
            }
        });
        this.requestBusy = false;
        this.clickBusy = false;
        this.acdTimedOut = false;
        this.handler.sendEmptyMessageDelayed(100, 5000L);
        MepCoreManager.getInstance().getSessionManager().getCurrentGroup().addListener(this);
    }
}
