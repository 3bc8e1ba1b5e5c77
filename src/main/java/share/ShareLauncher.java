package share;

import android.app.Activity;
import android.content.Intent;

import app.binder2.MepCoreManager;

import com.belrazo.mepsdk.share.SelectChatActivity;

/**
 * Opens the chat picker (SelectChatActivity) for content shared into the app, for a result under
 * requestCode; the shared intent's extras go with it, and the org's share-file warning setting
 * decides whether the picker's confirm dialog warns about sharing files.
 */
public final class ShareLauncher {

    private ShareLauncher() {
    }

    public static void launchShare(Activity activity, int requestCode, Intent sharedIntent) {
        boolean fileWarning = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isShareFileWarningEnabled();
        Intent intent = SelectChatActivity.createIntent(activity, fileWarning);
        if (sharedIntent.getExtras() != null) {
            intent.putExtras(sharedIntent.getExtras());
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
