/*
 * Handles a tap on a quick link and chooses how to open it from the item's identity. App-scheme
 * items go straight to their provider with no callback, and normal items flagged for the native
 * browser open their URL externally. All other items show a loading dialog, ask the provider from
 * QuickLinkProviderFactory for a result, and then open it in an external browser with the JWT
 * added or inside QuickLinkBrowser. For JWT items, fillQuickLinkJson rewrites the item's category
 * before generateLink, and JwtQuickLinkProvider reads that category. Errors dismiss the dialog and
 * show an alert on the main thread.
 */
package com.belrazo.mepsdk.quicklink;

import app.actionitems.AppItem;
import app.interactor.MyProfileInteractorImpl;
import app.model2.FolderItem;
import app.model2.CurrentUser;
import app.model2.User;
import app.binder2.MepCoreManager;
import app.core.ErrorMapper;
import app.res.MEPClient;
import app.res.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.interactor.AppContext;

import com.belrazo.binder.ui.common.LoadingDialog;
import locale.LanguageUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import parcel.ParcelUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.BooleanCallback;

import app.dialog.AlertDialogBuilder;

public class QuickLinkClickHandler implements MEPClient.QuickLinkHandler {

    /**
     * Fallback context for starting activities and opening URIs when no fragment is given.
     */
    private final Context context;
    /**
     * Starts the intent built by QuickLinkBrowser.createIntent, adding the chat id, the JWT when
     * it is non-empty, and a parceled BinderFolderVO copy of the folder when one is given.
     */
    private void openInsidePortal(final Fragment parentFragment, AppItem item, String jwtToken, String binderId, FolderItem folderItem) {
        Log.d("QuickLinkCallback", "openInsidePortal: chatId={}", binderId);
        Context context1 = this.context;
        // The fragment's own context is preferred for building the intent.
        if (parentFragment != null) {
            context1 = parentFragment.getContext();
        }
        Intent intent = QuickLinkBrowser.createIntent(context1, item);
        intent.putExtra("chatId", binderId);
        if (!TextUtils.isEmpty(jwtToken)) {
            intent.putExtra("jwt", jwtToken);
        }
        if(folderItem != null) {
            BinderFolderVO binderFolderVO = new BinderFolderVO();
            binderFolderVO.copyFrom(folderItem);
            intent.putExtra("folder", ParcelUtils.wrap(binderFolderVO));
        }
        // With a fragment, the browser starts for a result with request code 301 and an action
        // extra, so the fragment gets the outcome in onActivityResult. Without a fragment, the
        // stored context starts it with no result.
        if (parentFragment != null) {
            intent.putExtra("action", "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
            parentFragment.startActivityForResult(intent, 301);
        } else {
            this.context.startActivity(intent);
        }
    }

    public QuickLinkClickHandler(Context context) {
        this.context = context;
    }

    /**
     * Returns a JSON string with the current user's identifiers at top level and the given
     * member's under "client", plus org id, optional binder id, link URL, title and app language.
     * Empty values are left out instead of being written as empty strings.
     */
    public static String buildRequestJson(User member, String binderId, String quickLink, String name) {
        CurrentUser user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        final String APP_LANGUAGE = "app_language";
        JSONObject main = new JSONObject();
        try {
            // Unlike the other fields, org_id and app_language are put without an emptiness check.
            main.put("org_id", user.getUserGroupId());

            // only fill the binder_id if it having.
            if(!TextUtils.isEmpty(binderId)) {
                main.put("binder_id", binderId);
            }

            JSONObject client = new JSONObject();
            String uniqueId = member.getUniqueId();
            if (!TextUtils.isEmpty(uniqueId)) {
                client.put("unique_id", uniqueId);
            }
            String email = member.getEmail();
            if (!TextUtils.isEmpty(email)) {
                client.put("email", email);
            }
            String id = member.getUserId();
            if(!TextUtils.isEmpty(id)) {
                client.put("id", id);
            }
            String phoneNumber = member.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber)) {
                client.put("phone_number", phoneNumber);
            }
            String displayId = member.getDisplayId();
            if(!TextUtils.isEmpty(displayId)) {
                client.put("display_id", displayId);
            }
            main.put("client", client);

            String uniqueId2 = user.getUniqueId();
            if(!TextUtils.isEmpty(uniqueId2)) {
                main.put("unique_id", uniqueId2);
            }
            String email2 = user.getEmail();
            if(!TextUtils.isEmpty(email2)) {
                main.put("email", email2);
            }
            String id2 = user.getUserId();
            if(!TextUtils.isEmpty(id2)) {
                main.put("id", id2);
            }
            String phoneNumber2 = user.getPhoneNumber();
            if(!TextUtils.isEmpty(phoneNumber2)) {
                main.put("phone_number", phoneNumber2);
            }
            String displayId2 = user.getDisplayId();
            if(!TextUtils.isEmpty(displayId2)) {
                main.put("display_id", displayId2);
            }
            if(!TextUtils.isEmpty(quickLink)) {
                main.put("quicklink_url", quickLink);
            }
            if(!TextUtils.isEmpty(name)) {
                main.put("quicklink_title", name);
            }
            main.put(APP_LANGUAGE, LanguageUtils.getCurrentLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return main.toString();
    }

    /**
     * Writes a JSON description of the current user and the link into the item's category,
     * replacing whatever was there. JwtQuickLinkProvider later reads it, so this changes the item
     * passed in.
     */
    private void fillQuickLinkJson(String binderId, AppItem item) {
        final String APP_LANGUAGE = "app_language";
        JSONObject client = new JSONObject();
        try {
            if(!TextUtils.isEmpty(binderId)) {
                client.put("binder_id", binderId);
            }

            CurrentUser user = MyProfileInteractorImpl.getInstance().getCurrentUser();
            String email = user.getEmail();
            // Only one identifier is sent, in this order of preference: email, then unique id,
            // then phone number. For example, a user with no email but with a unique id gets only
            // unique_id.
            if(!TextUtils.isEmpty(email)) {
                client.put("email", email);
            } else {
                String uniqueId = user.getUniqueId();
                if(!TextUtils.isEmpty(uniqueId)) {
                    client.put("unique_id", uniqueId);
                } else {
                    String phoneNumber = user.getPhoneNumber();
                    if(!TextUtils.isEmpty(phoneNumber)) {
                        client.put("phone_number", phoneNumber);
                    }
                }
            }

            // The display id is added on its own, whichever identifier was chosen above.
            String displayId = user.getDisplayId();
            if(!TextUtils.isEmpty(displayId)) {
                client.put("display_id", displayId);
            }
            if(!TextUtils.isEmpty(item.getName())) {
                client.put("quicklink_title", item.getName());
            }
            if(!TextUtils.isEmpty(item.getDescription())) {
                client.put("quicklink_description", item.getDescription());
            }
            if(!TextUtils.isEmpty(item.getUrl())) {
                client.put("quicklink_url", item.getUrl());
            }
            client.put("org_id", user.getUserGroupId());
            client.put(APP_LANGUAGE, LanguageUtils.getCurrentLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The category is set even when a JSONException cut filling short, so it then holds the
        // fields added up to that point.
        item.setCategory(client.toString());
    }

    @Override
    public void onQuickLinkClick(final String binderId, final FolderItem folderItem, final AppItem item, final Fragment fragment) {
        // The item's identity must be non-null, because the factory switches on it before any
        // branch below runs.
        QuickLinkProvider provider = QuickLinkProviderFactory.getProvider(item);

        if("app".equals(item.getIdentity())) {
            // App-scheme links open directly; with a null callback, no loading dialog is shown and
            // no result comes back.
            provider.generateLink(item, null);
            return;
        }

        // Normal links marked for the native browser skip the provider; an item with an empty URL
        // falls through to the provider path instead.
        if("normal".equals(item.getIdentity()) && item.isOpenInNativeBrowser() && !TextUtils.isEmpty(item.getUrl())) {
            Log.d("QuickLinkCallback", "onQuickLinkClick: open in mobile browser.");
            UiUtils.openUri(context, Uri.parse(item.getUrl()));
            return;
        }

        // The JWT identity decides both the payload preparation and how the result string is used
        // in onSuccess.
        final boolean jwtSSOEnabled = "JWT".equals(item.getIdentity());
        // The payload must be written before generateLink, because the JWT provider reads the
        // category that fillQuickLinkJson sets.
        if(jwtSSOEnabled) {
            // build json data
            fillQuickLinkJson(binderId, item);
        }

        // others case
        LoadingDialog.show(AppContext.getCurrentActivity());
        provider.generateLink(item, new BooleanCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // The loading dialog is dismissed first in both outcomes.
                LoadingDialog.dismiss();

                // When the current group uses browser JWT, the token is appended to the item URL
                // as a "jwt" query parameter, and the URL opens externally instead of inside the
                // portal.
                if(jwtSSOEnabled && MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isBrowserOpenJwtUsed()) {
                    Uri.Builder builder = Uri.parse(item.getUrl()).buildUpon();
                    builder.appendQueryParameter("jwt", s);
                    if(fragment != null) {
                        UiUtils.openUri(fragment.getContext(), builder.build());
                    } else {
                        UiUtils.openUri(context, builder.build());
                    }
                    return;
                }

                // For non-JWT providers the result is the link and replaces the item's URL, while
                // an empty result keeps the original. For JWT the result is a token and the URL
                // stays as it is.
                if(!jwtSSOEnabled && !TextUtils.isEmpty(s)) {
                    item.setUrl(s);
                }
                // open inside portal
                if (jwtSSOEnabled) {
                    openInsidePortal(fragment, item, s, binderId, folderItem);
                } else {
                    openInsidePortal(fragment, item, null, binderId, folderItem);
                }
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.e("QuickLinkCallback", "onQuickLinkClick: errorCode={}, errorMsg={}", errorCode, message);
                LoadingDialog.dismiss();
                // The alert is built inside a handler on the main looper, so the dialog is created
                // on the UI thread whatever thread delivers the error.
                final Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        final int errorType = ErrorMapper.mapErrorCode(errorCode);
                        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(AppContext.getCurrentActivity());
                        // Mapped type 2 shows the network-error texts, and every other type shows
                        // the generic error texts. Both have one OK button that only closes the
                        // dialog.
                        if(errorType == 2) {
                            dialogBuilder.setTitle(AppContext.getResourceString(R.string.network_error_title)).setMessage(AppContext.getResourceString(R.string.network_error_message)).setPositiveButton(AppContext.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            dialogBuilder.setTitle(AppContext.getResourceString(R.string.error_title)).setMessage(AppContext.getResourceString(R.string.error_message)).setPositiveButton(AppContext.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        dialogBuilder.show();
                    }
                };
                // The empty message only triggers handleMessage; its content is never read.
                handler.sendEmptyMessage(0);
            }
        });
    }
}
