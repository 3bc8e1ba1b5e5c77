/*
 * Forwards entry imports to the SDK client as AGENT_REQUEST_UPLOAD_RESOURCE requests and turns
 * each response status into a success or error call on the caller's ResultCallback. The client is
 * taken from ServiceLocator once, in the constructor, and all later requests and listener removals
 * go through it. release() drops the listener registered under destBinderId, if one is held.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.model2.AgentItem;
import app.model2.EntryItem;
import app.model2.User;

import app.text.StringUtils;

import app.workflow.ServiceLocator;

import app.network.SdkClient;

import protocol.ApiResponse;
import protocol.Request;

public class AgentInteractorImpl implements AgentInteractor {
    private static final String TAG;
    private User agent;
    private SdkClient client;
    private String destBinderId;
    private Map<String, AgentItem> pendingEntries = new HashMap();

    static {
        TAG = "XeAgentInteractorImpl";
    }

    public AgentInteractorImpl() {
        this.client = ServiceLocator.getSdkClient();
    }

    private void cancelUpload() {
        // Unregisters only when an id is held, then nulls it, so a second release call does
        // nothing.
        if (!StringUtils.isEmpty(this.destBinderId)) {
            this.client.unregisterListener(this.destBinderId);
            this.destBinderId = null;
        }
    }


    @Override
    public void importEntryTo(AgentItem agent, EntryItem callback, String entry, final ResultCallback<Void> sort) {
        // A null agent or entry item falls through to the warning at the end. That path and the
        // empty board id path both return without calling the result callback.
        if (agent != null && callback != null) {
            if (StringUtils.isEmpty(entry)) {
                Log.w(TAG, "<destBinderId> cannot be empty!");
                return;
            }
            Request text = new Request("AGENT_REQUEST_UPLOAD_RESOURCE");
            // Each call gets a fresh random request id, so two imports of the same entry are sent
            // as separate requests.
            text.setRequestId(UUID.randomUUID().toString());
            text.setObjectId(agent.getId());
            text.setItemId(agent.getItemId());
            text.put("board_id", entry);
            text.put("entry_id", callback.getId());
            Log.i(TAG, "importEntryTo(), req={}", text);
            this.client.sendRequest(text, new SdkClient.ErrorCallback() {
                @Override
                public void onError(ApiResponse response, String error) {
                    // A SUCCESS status reports onSuccess(null). Any other status passes the
                    // response's error code and message to onError2. With a null callback the
                    // result is dropped.
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (sort != null) {
                            sort.onSuccess(null);
                        }
                    } else if (sort != null) {
                        sort.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
            return;
        }
        Log.w(TAG, "<agent> or <entry> cannot be null!");
    }


    @Override
    public void release() {
        cancelUpload();
    }

    @Override
    public void setAgent(User agent, AgentCallback callback) {
        this.agent = agent;
    }
}
