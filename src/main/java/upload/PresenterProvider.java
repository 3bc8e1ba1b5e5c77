package upload;

import android.net.Uri;

import java.util.List;

import app.model.Payload;
import app.model2.FolderItem;

/**
 * The add-file presenter of the binder screen that was bound last; the chat hands the files it
 * sends to it. A presenter registers itself when it is bound and drops out when it is cleaned up.
 */
public final class PresenterProvider {

    /** What the chat asks of the presenter: upload local paths (a Payload) or picked URIs. */
    public interface Uploads {
        void onUploadRequest(Payload payload);

        void uploadUris(List<? extends Uri> uris, FolderItem parent);
    }

    private static Uploads current;

    private PresenterProvider() {
    }

    public static Uploads getCurrent() {
        return current;
    }

    public static void setCurrent(Uploads presenter) {
        current = presenter;
    }

    /** Forgets the presenter, if it is the current one. */
    public static void clear(Uploads presenter) {
        if (current == presenter) {
            current = null;
        }
    }
}
