package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import app.home.QrScanFragment;
import app.res.R;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.common.DataUpgradingActivity;

import app.interactor.LoginInteractorImpl;
import app.interactor.UserBindersInteractorImpl;
import app.model2.UserBinder;
import app.notifications.NotificationsListFragment;
import app.res.MEPClient;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.fcm.FCMService;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import testing.Captured;

/** The home part's jobs after sign-in: the notification tap, the notifications list, ... */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Signs alice in and shows the home screen that sign-in lands on. */
    private MainActivity signInToHome() {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, signedIn);
        assertNull(signedIn.errorCode);
        MEPClient.showMainWindow(app);
        Intent home = shadowOf(app).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A push for the signed-in user arrives (the push stand-in posts it), and the user taps it. */
    private MEPNotificationActivity tapPush(Intent push) {
        push.putExtra("user_id", AccountManager.getInstance().getCurrentAccount().getUserId());
        FCMService.showNotification(app, push);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        MEPNotificationActivity activity = Robolectric.buildActivity(MEPNotificationActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper(Duration.ofMillis(1100));
        return activity;
    }

    @Test
    public void tappingAChatPushOpensThatChat() {
        signInToHome();
        Captured<UserBinder> created = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, created);

        Intent push = new Intent();
        push.putExtra("chat_id", created.value.getBoardId());
        push.putExtra("body", "New message in Plans");
        MEPNotificationActivity activity = tapPush(push);

        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAnInvitePushOpensTheNotificationsList() {
        signInToHome();
        Intent push = new Intent();
        push.putExtra("loc_key", "GIM");
        MEPNotificationActivity activity = tapPush(push);

        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), list.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(MXStackActivity.class, list).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((MXStackActivity) shown).getFragmentByTag(MXStackActivity.PRIMARY_FRAGMENT_TAG)
                instanceof NotificationsListFragment);
    }

    /** The screen started next; work on a background thread (AsyncTask) is waited for a while. */
    private Intent nextStarted() {
        for (int tries = 0; tries < 150; tries++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }

    @Test
    public void dataUpgradingEndsOnTheRefreshedHomeScreen() {
        signInToHome();
        DataUpgradingActivity activity = Robolectric.buildActivity(DataUpgradingActivity.class,
                DataUpgradingActivity.createIntent(app)).setup().get();
        ShadowLooper.idleMainLooper(Duration.ofMillis(1100));

        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("refresh", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownQrCodeIsShown() {
        MainActivity home = signInToHome();
        UiUtils.startStackActivity(home, Navigator.getActivityClass(8), QrScanFragment.class.getName(), null, null);
        Intent stack = shadowOf(home).getNextStartedActivity();
        MXStackActivity activity = (MXStackActivity) Robolectric.buildActivity(MXStackActivity.class, stack).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_content).getVisibility());
        ImageView code = activity.findViewById(R.id.qr_image);
        assertTrue(code.getDrawable() instanceof BitmapDrawable);
    }
}
