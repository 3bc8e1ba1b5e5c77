/*
 * Picks a link provider from the item's identity string and creates a new instance on each call.
 */
package com.belrazo.mepsdk.quicklink;

import app.actionitems.AppItem;

public class QuickLinkProviderFactory {

    public static QuickLinkProvider getProvider(AppItem item) {
        String identity = item.getIdentity();
        QuickLinkProvider provider;
        // A switch on a String needs a non-null identity; any other identity, such as "normal",
        // falls to the default provider.
        switch(identity) {
            case "JWT":
                provider = new JwtQuickLinkProvider();
                break;
            case "app":
                provider = new AppSchemeQuickLinkProvider();
                break;
            case "stonehage":
                provider = new SrlQuickLinkProvider();
                break;
            default:
                provider = new DefaultQuickLinkProvider();
                break;
        }
        return provider;
    }
}
