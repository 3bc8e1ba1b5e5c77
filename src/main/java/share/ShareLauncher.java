package share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Opens the binder picker (named by class, in a stack activity) for content shared into the app,
 * for a result under requestCode; the shared intent's extras go with it as the picker's arguments.
 */
public final class ShareLauncher {

    private static final String PICKER_FRAGMENT = "app.binder.SelectBinderFragment";

    private ShareLauncher() {
    }

    public static void launchShare(Activity activity, int requestCode, Intent sharedIntent) {
        Bundle args = new Bundle();
        if (sharedIntent.getExtras() != null) {
            args.putAll(sharedIntent.getExtras());
        }
        Intent intent = new Intent(activity, MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", PICKER_FRAGMENT);
        intent.putExtra("primary_fragment_args", args);
        activity.startActivityForResult(intent, requestCode);
    }
}
