/*
 * Static helpers for app screens: they close other activities, pick invitation and greeting text,
 * check where an intent came from, validate a phone-number string, open the help or account page
 * in the in-app browser, and show two fixed dialogs. The methods do not call each other. Most of
 * them read shared singletons and resource strings rather than taking those values as arguments.
 */
package app.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import app.actionitems.AppItem;
import app.binder2.MepCoreManager;
import app.interactor.AppContext;
import app.interactor.MxTag;
import app.interactor.MyProfileInteractorImpl;
import app.media2.ActivityStack;
import app.page.BaseActivity;
import app.res.R;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.browser.BrowserActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class AppUtils {

    private static Properties props = new Properties();

    /**
     * Finishes every BaseActivity on the tracked stack except the given one. Activities of other
     * types stay open. A null or empty stack list does nothing.
     */
    public static void finishOtherActivities(Activity activity) {
        ActivityStack stack = ActivityStack.getInstance();
        List<Activity> activities = stack.getActivities();
        if (activities != null && !activities.isEmpty()) {
            for (Activity ac : activities) {
                // This is a reference comparison, so the caller survives even when another
                // instance of its own class is also on the stack.
                if (ac != activity && ac instanceof BaseActivity) {
                    ac.finish();
                }
            }
        }
    }

    /**
     * Returns null when the current group has invitation messages turned off. For an internal user
     * it returns the value of the first profile flow tag whose key is "invitation_message". In
     * every other case (external user, no flows, or no matching tag) it falls through to the
     * default resource.
     */
    public static String getInvitationMessage() {
        if (!MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isInvitationMessageEnabled()) return null;
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
            List<MxTag> flows = MyProfileInteractorImpl.getInstance().getFlows();
            if (flows != null) {
                for (MxTag tag : flows) {
                    if ("invitation_message".equals(tag.getKey())) {
                        return tag.getValue();
                    }
                }
            }
        }

        // Fall back to the default invitation message
        return AppContext.getResourceString(R.string.defaultInvitationMessage);
    }

    public static String getGreeting() {
        Calendar calendar = Calendar.getInstance();  // gets a calendar using the default time zone and locale.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 0–11 give morning, 12–16 give afternoon and 17–23 give evening. For example, 16:59
        // shows the afternoon text and 17:00 shows the evening text.
        if (hour >= 0 && hour < 12) {
            return AppContext.getResourceString(R.string.greetingMorning);
        } else if (hour >= 12 && hour < 17) {
            return AppContext.getResourceString(R.string.greetingAfternoon);
        } else {
             return AppContext.getResourceString(R.string.greetingEvening);
        }
    }

    public static boolean isFromSplash(Intent intent) {
        // A null intent, a missing "from_tag" extra or any other value gives false.
        return intent != null && "splash".equals(intent.getStringExtra("from_tag"));
    }

    /**
     * Parses the token as a phone number with no default region, so only numbers written in
     * international form with a leading plus can parse. Returns whether libphonenumber judges the
     * number valid. Any exception is printed and yields false.
     */
    public static boolean login(String token) {
        try {
            PhoneNumber request = PhoneNumberUtil.getInstance().parse(token, null);
            return PhoneNumberUtil.getInstance().isValidNumber(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void openHelpPage(Context context) {
        // The page opens in BrowserActivity with identity "default" and screenshot flag 1.
        // openUserPage builds the same item and differs only in taking its URL from the app
        // context's base URL.
        AppItem item = new AppItem();
        item.setIdentity("default");
        item.setShowScreenshot(1);
        item.setUrl(context.getString(R.string.helpPageUrl));
        Intent intent = BrowserActivity.createIntent(context, item);
        context.startActivity(intent);
    }

    public static void openUserPage(Context context) {
        AppItem item = new AppItem();
        item.setIdentity("default");
        item.setShowScreenshot(1);
        item.setUrl(AppContext.getInstance().getBaseUrl());
        Intent intent = BrowserActivity.createIntent(context, item);
        context.startActivity(intent);
    }

    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // The same listener serves both buttons, so it has to tell them apart by the button id it
        // receives.
        DialogUtils.showAlertDialog(context,
                R.string.confirmDialogTitle,
                R.string.confirmDialogMessage,
                R.string.confirmDialogPositive,
                onClickListener,
                R.string.confirmDialogNegative, onClickListener, false);
    }

    public static void showMessageDialog(Context context) {
        // The callback body is empty, so tapping the dialog's button only closes it.
        MXAlertDialog.showMessage(context, context.getString(R.string.messageDialogText), new MXAlertDialog.AlertCallback() {
            @Override
            public void onClick() {

            }
        });
    }
}
