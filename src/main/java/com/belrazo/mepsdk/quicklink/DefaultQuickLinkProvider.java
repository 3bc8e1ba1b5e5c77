/*
 * Passes the item's URL back unchanged through the callback as the link; with a null callback
 * nothing happens.
 */
package com.belrazo.mepsdk.quicklink;

import app.actionitems.AppItem;

import app.callback.BooleanCallback;

public class DefaultQuickLinkProvider implements QuickLinkProvider {
    @Override
    public void generateLink(AppItem item, BooleanCallback<String> callback) {
        if(callback != null) {
            callback.onSuccess(item.getUrl());
        }
    }
}
