/*
 * Obtains a JWT by passing the item's category string to createJwt, then relays the token or the
 * error to the caller's callback. The click handler's fillQuickLinkJson fills that category with a
 * JSON description of the user and the link.
 */
package com.belrazo.mepsdk.quicklink;

import app.actionitems.AppItem;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import com.belrazo.util.Log;

import app.callback.BooleanCallback;

public class JwtQuickLinkProvider implements QuickLinkProvider {

    @Override
    public void generateLink(AppItem item, BooleanCallback<String> callback) {
        String category = item.getCategory();

        Log.i("JwtServiceProvider", "generateLink: {}", category);
        // The returned token is the link result itself; the item's URL is not changed here.
        MyProfileInteractorImpl.createJwt(900000L, category, new ResultCallback<String>() {
            @Override
            public void onSuccess(String jwtToken) {
                // With a null callback the token or error is dropped.
                if(callback != null) {
                    callback.onSuccess(jwtToken);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if(callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }
}
