package com.belrazo.binder.ui.pageview;

import app.model2.Entity;

/** Shows the fetched content of a file that the page view previews, as OpenPreviewCallback does. */
class OpenFileCallback extends OpenPreviewCallback {

    OpenFileCallback(PageViewFragment fragment, Entity entity) {
        super(fragment, entity);
    }
}
