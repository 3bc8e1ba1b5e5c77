/*
 * Contract for turning an item into a link result delivered through a callback.
 */
package com.belrazo.mepsdk.quicklink;

import app.actionitems.AppItem;

import app.callback.BooleanCallback;

public interface QuickLinkProvider {

    void generateLink(AppItem item, BooleanCallback<String> callback);
}
