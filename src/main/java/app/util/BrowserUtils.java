/*
 * Opens a web address in an external app, and loads organization logos into ImageViews with Glide.
 * Each logo load shows a light or dark placeholder. The address comes from the app's base URL or a
 * default resource. A logo comes either from the settings' API host or from a group fetched
 * through the session manager. The error paths and the empty-logo path load an empty address,
 * which leaves only the placeholder visible.
 */
package app.util;

import app.binder2.MepCoreManager;
import app.interactor.AppContext;
import app.interactor.ResultCallback;
import app.model2.Entity;
import app.model2.Group2;
import app.res.R;
import app.settings.AppSettings;
import app.text.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BrowserUtils {
    /**
     * Tag under which openBrowser logs launch failures.
     */
    public static final String logTag;

    static {
        logTag = "N";
    }


    /**
     * Returns the base URL when shouldGetApiHost is true and that URL is non-empty, and otherwise
     * the default browser URL resource. For example, false always gives the resource, and true
     * with an empty base URL also gives the resource.
     */
    private static String getBrowserUrl(@NonNull Context context, boolean shouldGetApiHost) {
        String url = "";
        String price = "";
        if (shouldGetApiHost) {
            price = AppContext.getInstance().getBaseUrl();
        }
        if (!StringUtils.isEmpty(price)) {
            url = price;
        } else {
            url = AppContext.getResourceString(R.string.defaultBrowserUrl);
        }
        return url;
    }

    /**
     * Launches an ACTION_VIEW intent for the chosen URL and skips the launch if the URL is empty.
     * Any exception, such as no app able to handle the link or a malformed address, is only
     * logged, so the caller gets no signal.
     */
    public static void openBrowser(Context context, boolean bUserRealAccountAddress) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            String url = getBrowserUrl(context, bUserRealAccountAddress);
            if (!TextUtils.isEmpty(url)) {
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(logTag, "browser not found or url error");
        }

    }


    /**
     * Picks the dark placeholder only on Android 10 or later in dark mode. A null or empty logoUrl
     * leaves the placeholder showing. The request uses Glide's automatic disk cache, and lock()
     * keeps the options from being changed later.
     */
    private static void loadImage(@NonNull ImageView imageView, @NonNull Context context, @Nullable String  logoUrl  ) {
        // handle dark mode
        int placeHolderResourceId=R.drawable.logoPlaceholderLight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(context)) {
            // is dark mode
            placeHolderResourceId = R.drawable.logoPlaceholderDark;
        }
        Glide.with(context).load(logoUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                .placeholder(placeHolderResourceId)
                .lock()).into(imageView);
    }
    public static void loadLogo(@NonNull ImageView imageView, @NonNull Context context) {
        // A non-empty API host from settings is loaded directly as the image address.
        String url = AppSettings.getInstance().getApiHost();
        if (TextUtils.isEmpty(url)) {
            // Without a host, the logo address is meant to come through this callback. Success
            // loads the reported logo URL and an error loads an empty address.
            Entity.Callback callback = new Entity.Callback() {
                @Override
                public void onSuccess(String e, final String logoUrl) {
                    loadImage(imageView,context,logoUrl);
                }

                @Override
                public void onProgress(String e, long syncedAt, long addrCount) {}

                @Override
                public void onError(String e, int errorCode, String errorMessage) {
                    loadImage(imageView,context,"");
                }
            };
            AppSettings.getInstance()
                    .removeRemoteListener(callback);
        } else {
            loadImage(imageView, context, url);
        }
    }


    /**
     * Asks for the default group when domain is empty, and otherwise for the group that owns the
     * domain. The image is then loaded from the result.
     */
    public static void loadLogoForDomain(@NonNull ImageView imageView, @NonNull Context context,@Nullable String domain) {
        ResultCallback<Group2> callback = new ResultCallback<Group2>(){
            @Override
            public void onSuccess(Group2 group) {
                final String logoUrl=group.getWhitePowerbyLogo();
                if( TextUtils.isEmpty(logoUrl)) {
                    loadImage(imageView, context, "");
                } else {
                    loadImage(imageView, context, "https://" + (TextUtils.isEmpty(domain) ? group.getOrgDomain() : domain) + logoUrl);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                // A failed group lookup still loads, with an empty address, so the placeholder
                // replaces whatever was shown before.
                loadImage(imageView,context,"");
            }
        };
        if(TextUtils.isEmpty(domain)) {
            MepCoreManager.getInstance().getSessionManager().getDefaultGroup(callback);
        } else {
            MepCoreManager.getInstance().getSessionManager().getGroupByDomain(domain, callback);
        }
    }
}
