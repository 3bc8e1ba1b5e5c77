/*
 * Fetches call logs and sends call-status updates for the profile's current user through the
 * shared SdkClient. Each public method first calls checkUserValid, which caches the current user
 * in the user field; that user's object id then becomes the request's session id. CallLog objects
 * are kept in callLogMap by id, so repeated list responses hand back the same instances. Responses
 * are handled in the ErrorCallback, which checks the status itself and forwards either success or
 * the server's error code and message to the optional callback.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.CallLog;
import app.model2.User;
import app.text.StringUtils;
import app.workflow.ServiceLocator;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.ApiResponse.ResponseStatus;
import protocol.Request;
import protocol.ResponseData;

public class CallLogInteractorImpl implements CallLogInteractor
{
    private final static String TAG = "UserCallLogsInteractorImpl";

    private final SdkClient sdk;
    private User user;

    /**
     * Cache of CallLog objects by id, shared across responses; access is guarded by synchronizing
     * on the map itself.
     */
    private final Map<String, CallLog> callLogMap = new HashMap<>();

    {
        // The instance initializer runs before any method can be called, so sdk is set for every
        // instance.
        this.sdk = ServiceLocator.getSdkClient();
    }

    /**
     * Turns a RETRIEVE_LIST response into CallLog objects in the server's order, reusing cached
     * objects. A new entry gets only its id and the current user's object id.
     */
    private void handleCallLogsResponse(ApiResponse response, final ResultCallback<List<CallLog>> callback)
    {
        final ResponseStatus status;
        final ResponseData data;

        // A null response ends here without calling the callback, so the caller receives no result
        // at all.
        if (response == null)
        {
            Log.w(TAG, "handleCallLogsResponse: no response content!");
            return;
        }

        status = response.getStatus();
        if (status == ResponseStatus.SUCCESS)
        {
            List<ResponseData> dataList;
            List<CallLog> logs = null;

            data = response.getData();

            // If the data or the call_logs list is missing, logs stays null and onSuccess receives
            // null rather than an empty list.
            if (data != null && (dataList = data.getList("call_logs")) != null)
            {
                logs = new ArrayList<>();
                synchronized (callLogMap)
                {
                    for (ResponseData logData : dataList)
                    {
                        final String id = logData.getString("id");
                        // Example: two responses that both list id "a" yield the same CallLog
                        // object, created while handling the first.
                        CallLog log = callLogMap.get(id);
                        if (log == null)
                        {
                            log = new CallLog();
                            log.setId(id);
                            log.setObjectId(MyProfileInteractorImpl.getInstance().getCurrentUser().getObjectId());
                            callLogMap.put(id, log);
                        }
                        logs.add(log);
                    }
                }
            }
            if (callback != null)
            {
                callback.onSuccess(logs);
            }
        }
        else
        {
            if (callback != null)
            {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Side effect: stores the current user in the user field, which the request builders read
     * right after. On a null user the caller returns without calling its callback.
     */
    private boolean checkUserValid()
    {
        user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (user == null)
        {
            Log.w(TAG, "checkUserValid: current user object is null!");
            return false;
        }
        return true;
    }

    @Override
    public void subscribeCallLogs(ResultCallback<List<CallLog>> callback)
    {
        if (!checkUserValid())
        {
            return;
        }

        final Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        // The user's object id, not the SDK's session id, is sent as the session id.
        req.setSessionId(user.getObjectId());
        req.put("property", "call_logs");

        Log.i(TAG, "subscribeCallLogs: req={}", req);
        sdk.sendRequest(req, new SdkClient.ErrorCallback()
        {
            @Override
            public void onError(ApiResponse response, String reason)
            {
                handleCallLogsResponse(response, callback);
            }
        });
    }

    @Override
    public void updateCallLog(CallLog log, int callStatus, ResultCallback<Void> callback)
    {
        if (log == null)
        {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!checkUserValid())
        {
            return;
        }

        // Both update methods send this request type; this one never adds board_id or session_key.
        final Request req = new Request("USER_UPDATE_CALL_LOG");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(log.getId());
        req.setSessionId(user.getObjectId());
        req.put("call_status", callStatus);
        req.put("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", req);
        sdk.sendRequest(req, new SdkClient.ErrorCallback()
        {
            @Override
            public void onError(ApiResponse response, String reason)
            {
                Log.i(TAG, "updateCallLog: response={}", response);
                if (response.getStatus() == ResponseStatus.SUCCESS)
                {
                    if (callback != null)
                        callback.onSuccess(null);
                }
                else
                {
                    if (callback != null)
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateCallLogDetails(CallLog log, int callStatus,
                                     String sessionKey, String boardId, ResultCallback<Void> callback)
    {
        if(log == null)
        {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }
        if(!checkUserValid())
        {
            return;
        }

        final Request req = new Request("USER_UPDATE_CALL_LOG");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(log.getId());
        req.setSessionId(user.getObjectId());
        req.put("call_status", callStatus);
        // A null or empty board id or session key is left out of the request rather than sent
        // blank.
        if(!StringUtils.isEmpty(boardId))
        {
            req.put("board_id", boardId);
        }
        if(!StringUtils.isEmpty(sessionKey))
        {
            req.put("session_key", sessionKey);
        }
        req.put("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", req);
        // Unlike updateCallLog, this handler does not log the response before checking its status.
        sdk.sendRequest(req, new SdkClient.ErrorCallback()
        {
            @Override
            public void onError(ApiResponse response, String reason)
            {
                if(response.getStatus() == ResponseStatus.SUCCESS)
                {
                    if(callback != null)
                        callback.onSuccess(null);
                }
                else
                {
                    if(callback != null)
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }
}
