package com.belrazo.mepsdk.profile;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.actionitems.AppItem;
import app.binder2.MepCoreManager;
import app.callback.BooleanCallback;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.util.Log;

/**
 * Callback to open customize link with JWT token
 */
class JwtTokenCallback implements BooleanCallback<String> {
    final ProfileFragment profileFragment;
    final AppItem item;

    JwtTokenCallback(@NonNull ProfileFragment profileFragment, @NonNull AppItem item) {
        this.profileFragment = profileFragment;
        this.item = item;
    }

    @Override
    public void onSuccess(String jwt) {
        // A token that arrives after the fragment is detached is dropped, as requireContext and
        // requireActivity would throw IllegalStateException.
        if (!profileFragment.isAdded()) {
            return;
        }
        // With browser-open enabled, the token travels as a "jwt" query parameter on the URL
        // opened outside the app. Otherwise the embedded browser receives it as an intent extra.
        if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isBrowserOpenJwtUsed()) {
            // attach the jwt token as a query parameter
            Uri.Builder builder = Uri.parse(item.getUrl()).buildUpon();
            builder.appendQueryParameter("jwt", jwt);
            UiUtils.openUri(profileFragment.requireContext(), builder.build());
        } else {
            // open link in embedded web browser
            Intent intent = BrowserActivity.createIntent(profileFragment.requireActivity(), item);
            intent.putExtra("jwt", jwt);
            profileFragment.startActivity(intent);
        }
    }

    @Override
    public void onError(int errorCode, String error) {
        // Failures are only logged; nothing is shown to the user.
        Log.e(ProfileFragment.TAG, "createJwtToken errorCode={}, message={}", errorCode, error);
    }
}
