/*
 * Opens a named file from the app's assets, builds a BaseInteractor from its stream and registers
 * that interactor with BaseActivity.
 */
package app.asset;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import app.page.BaseActivity;
import app.provider.BaseFolderModel;
import app.provider.BaseInteractor;

final class AssetLoader extends BaseFolderModel {
    private final Context context;
    private final String assetName;

    AssetLoader(Context context, String assetName) {
        this.context = context;
        this.assetName = assetName;
    }

    @Override
    protected void load() {
        InputStream open = null;
        BaseInteractor interactor;
        try {
            open = context.getAssets().open(assetName);
            // The interactor must finish reading in its constructor, because the stream is closed
            // right after.
            interactor = new BaseInteractor(open);
        } catch (IOException e) {
            // A missing or unreadable asset stops the load with an IllegalStateException that
            // carries the cause.
            throw new IllegalStateException(assetName + " missing from assets", e);
        } finally {
            // The stream is closed even when building the interactor fails, and a failure to close
            // is ignored.
            try {
                if (open != null) {
                    open.close();
                }
            } catch (IOException ignored) {}
        }
        BaseActivity.register(interactor);
    }
}
