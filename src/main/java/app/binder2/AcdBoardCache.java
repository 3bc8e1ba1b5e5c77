/*
 * Keeps an observable list of ACD boards, each a UserBinder built from a change record's id, and
 * sends the leave-message request for a temporary board. The base ObservableList supplies items
 * and orgId. parseItems turns a batch into entities. partitionChanges applies ADD, UPDATE and
 * DELETE records to items and sorts the touched entities into added, updated and deleted.
 */
package app.binder2;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import app.interactor.ResultCallback;
import app.model2.UserBinder;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public final class AcdBoardCache extends ObservableList<UserBinder> {

    private SdkClient client;

    public AcdBoardCache(SdkClient client) {
        // The base class gets the client's session id and the list key "acd_boards"; the client is
        // also kept here because leaveMessage sends through it.
        super(client, client.getSessionId(), "acd_boards");
        this.client = client;
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<ResponseData> changedItems) {
        // Builds one entity per record from its id alone, without looking at the operation, and
        // leaves items untouched.
        Collection<UserBinder> result = new ArrayList<>();
        for (ResponseData data : changedItems) {
            String id = data.getString("id");
            result.add(new UserBinder(orgId, id));
        }

        return result;
    }

    @Override
    protected void partitionChanges(Collection<ResponseData> changedItems,
                                    Collection<UserBinder> added, Collection<UserBinder> updated,
                                    Collection<UserBinder> deleted) {
        for (ResponseData data : changedItems) {
            String id = data.getString("id");
            UserBinder entity = new UserBinder(orgId, id);
            String operation = data.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // Matching relies on UserBinder equality. A known entity is reported as updated
                // but the stored instance stays; an unknown one is appended and reported as added.
                if (items.contains(entity)) {
                    updated.add(entity);
                } else {
                    items.add(entity);
                    added.add(entity);
                }

            } else if ("DELETE".equals(operation)) {
                // Every equal entry is removed, so duplicates all go. A DELETE for an unknown id
                // adds nothing, and a record with any other or a null operation is skipped.
                for (Iterator<UserBinder> it = items.iterator(); it.hasNext(); ) {
                    UserBinder group = it.next();
                    if (entity.equals(group)) {
                        it.remove();
                        deleted.add(group);
                    }
                }
            }
        }
    }

    public void leaveMessage(String tempBoardId, long todoSequence, long routingChannel, ResultCallback<ApiResponse> callback){
        Request request = new Request("ACD_SR_LEAVE_MESSAGE");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("temp_board_id", tempBoardId);
        request.put("todo_sequence", todoSequence);
        request.put("routing_channel", routingChannel);
        Log.i("ACDManager","leaveMessage req={}",request);
        // This one callback gets every response: a successful one goes to onSuccess, and any other
        // passes its error code and message to onError2.
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String message) {
                Log.i("ACDManager","leaveMessage response={}",apiResponse);
                if (apiResponse.isSuccess()) {
                    callback.onSuccess(apiResponse);
                } else {
                    callback.onError2(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }
}
