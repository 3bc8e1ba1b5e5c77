package upload;

import java.util.HashMap;
import java.util.Map;

import app.workflow.ServiceLocator;
import protocol.Request;

/**
 * Remembers which request uploads which file, so an upload can be cancelled by the file's id.
 */
public enum UploadTracker {
    INSTANCE;

    private final Map<String, Request> requestsByFileId = new HashMap<>();

    public synchronized void putFileId(Request request, String fileId) {
        requestsByFileId.put(fileId, request);
    }

    /**
     * Forgets the file's upload request and stops listening for its replies; a file with no
     * recorded request is left alone.
     */
    public void cancel(String fileId) {
        Request request;
        synchronized (this) {
            request = requestsByFileId.remove(fileId);
        }
        if (request != null) {
            ServiceLocator.getSdkClient().unregisterListener(request.getRequestId());
        }
    }
}
