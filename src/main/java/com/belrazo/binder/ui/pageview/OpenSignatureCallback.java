package com.belrazo.binder.ui.pageview;

import app.model2.Entity;

/** Shows the fetched content of a signature document that the page view previews, as OpenPreviewCallback does. */
class OpenSignatureCallback extends OpenPreviewCallback {

    OpenSignatureCallback(PageViewFragment fragment, Entity entity) {
        super(fragment, entity);
    }
}
