/*
 * Launches an app-scheme link by firing a browsable VIEW intent for the item's URL, but only when
 * the item's platform list includes "android". The callback passed to generateLink is not used.
 */
package com.belrazo.mepsdk.quicklink;

import app.actionitems.AppItem;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.interactor.AppContext;

import com.belrazo.util.Log;

import java.util.List;

import app.callback.BooleanCallback;

public class AppSchemeQuickLinkProvider implements QuickLinkProvider {

    private void openAppScheme(AppItem item) {
        String url = item.getUrl();
        Log.d("QuickLink", "showAppScheme: url=" + url);
        // A null or empty URL ends here with no intent started.
        if(TextUtils.isEmpty(url)) {
            return;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK is needed because the intent starts from the application context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppContext.getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void generateLink(AppItem item, BooleanCallback<String> callback) {
        if(item != null) {
            List<String> platforms = item.getPlatforms();
            Log.d("QuickLink", "generateLink: platform=" + platforms);
            // A null item, a null platform list or a list without "android" opens nothing.
            if(platforms != null && platforms.contains("android")) {
                openAppScheme(item);
            }
        }
    }
}
