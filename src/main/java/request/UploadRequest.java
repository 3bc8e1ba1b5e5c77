package request;

import android.net.Uri;

import java.util.List;

/**
 * Files to upload into a chat's current folder, handed to a chat controller's member-state stream:
 * the folder's total size, and either file paths or Uris.
 */
public class UploadRequest {

    private final long size;
    private final List<String> filePaths;
    private final List<Uri> uris;

    public UploadRequest(long size, List<String> filePaths) {
        this(size, filePaths, null);
    }

    public UploadRequest(long size, List<String> filePaths, List<Uri> uris) {
        this.size = size;
        this.filePaths = filePaths;
        this.uris = uris;
    }
}
