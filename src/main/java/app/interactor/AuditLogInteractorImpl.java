/*
 * Ends a user audit-log subscription: cleanup sends an UNSUBSCRIBE_USER_AUDIT_LOG request under
 * the stored request id, drops the SDK listener registered under that id, and clears the id. One
 * lazily created shared instance is exposed through getInstance.
 */
package app.interactor;

import com.belrazo.util.Log;

import app.text.StringUtils;
import app.workflow.ServiceLocator;
import app.network.SdkClient;
import protocol.Request;

public class AuditLogInteractorImpl implements AuditLogInteractor {
    private final static String TAG = "AuditLogInteractorImpl";

    private SdkClient sdk;
    /**
     * Id of the active subscription; while it is null or empty, cleanup does nothing.
     */
    private String requestId;

    public static AuditLogInteractor getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public static final AuditLogInteractor instance = new AuditLogInteractorImpl();
    }

    public AuditLogInteractorImpl() {
        sdk = ServiceLocator.getSdkClient();
    }

    @Override
    public void cleanup() {
        if (!StringUtils.isEmpty(requestId)) {
            Log.i(TAG, "cleanup");

            final Request req = new Request("UNSUBSCRIBE_USER_AUDIT_LOG");
            req.setRequestId(requestId);
            req.setSessionId(sdk.getSessionId());
            // Sent with no callback, so the result of the unsubscribe is not reported.
            sdk.sendRequest(req, null);

            sdk.unregisterListener(requestId);

            // Clearing the id makes a second cleanup call a no-op.
            requestId = null;
        }
    }
}
