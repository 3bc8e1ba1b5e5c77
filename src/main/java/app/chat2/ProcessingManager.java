/*
 * Sends a workflow step's action to the transaction's configured URL as a JSON POST and tracks its
 * progress, or passes it to an app-registered SDK transaction callback when no URL is set. process
 * and processBulk wrap each action in a PendingAction kept in a shared set, post it with
 * sendAppRequest, and arm a per-action timeout on ProcessHandler. Repository update and delete
 * events, timeouts and failed responses all lead to notifyProcessResult, which counts finished and
 * stuck actions and reports the counts to every ResultListener. processV2 sends a single untracked
 * request and reports failure only to the listener passed in. Static helpers build request bodies
 * and route generic HTTP requests through the SDK client.
 */
package app.chat2;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.media2.DisplayNames;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.model2.ActionStep;
import app.model2.BoardCollaborator;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.workflow.ServiceLocator;

import app.binder2.CollectionListener;
import app.binder2.MepCoreManager;
import app.binder2.TransactionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.ApiResponse;
import protocol.ResponseData;

import app.session.UserSession;
import events.SdkTransactionEvent;

/**
 * Lazily created singleton that also listens to the TransactionManager, so that a change there can
 * reset all state through onChanged.
 */
public final class ProcessingManager implements TransactionManager.TransactionListener {

    private static final String TAG = "n";
    /**
     * Set by getInstance and set back to null by onChanged, so the next getInstance call after a
     * reset builds a new manager.
     */
    private static volatile ProcessingManager instance;

    private final TransactionManager transactionRepository;
    /**
     * Actions tracked across calls, matched by PendingAction.equals. The set is emptied when a new
     * process call starts with nothing in progress, when every action has finished, and in
     * onChanged. Single entries leave it when their transaction is deleted or when resumePending
     * finds them finished.
     */
    private final Set<PendingAction> pendingActions = new ArraySet<>();
    private final ArraySet<ResultListener> listeners = new ArraySet<>();
    /**
     * Created with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that first builds the manager. Both timeouts and retry ticks arrive here.
     */
    private final ProcessHandler handler = new ProcessHandler();

    /**
     * Recomputed by notifyProcessResult as "some tracked action is neither finished nor stuck".
     * The process methods check it before they decide whether to clear old actions.
     */
    private boolean inProgress = false;

    private ProcessingManager() {
        transactionRepository = MepCoreManager.getInstance().getUserManager();
        // Registering here is what lets onChanged run later and tear the singleton down.
        transactionRepository.addListener(this);
    }

    /**
     * Builds a SEND_HTTP_REQUEST protocol request with a fresh random request id and the current
     * flow id as its object id, and always asks for POST. The reply is handled asynchronously by
     * handleHttpResponse.
     */
    public static void sendHttpRequest(String url,
                                       String body,
                                       Map<String, String> headers,
                                       ResultCallback<String> callback) {
        Log.d(TAG, "sendHttpRequest: url={}", url);

        final protocol.Request req = new protocol.Request("SEND_HTTP_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getFlowId());
        req.put("method", "POST");
        req.put("url", url);
        req.put("payload", body);

        // Extra headers are attached only when some are given; a null or empty map sends none.
        if (headers != null && !headers.isEmpty()) {
            req.put("extra_headers", headers);
        }
        Log.d(TAG, "sendHttpRequest: req={}", req);

        ServiceLocator.getSdkClient().sendRequest(req, (resp, error) -> handleHttpResponse(callback, resp, error));
    }

    /**
     * Compact description of an action, used in log lines and in PendingAction.toString.
     */
    private static String describeAction(Transaction transaction,
                                         Transaction.TransactionStep step,
                                         Transaction.Action action) {
        return "ProcessingAction{" +
                "binder=" + transaction.getObjectId() +
                ", id=" + transaction.getId() +
                ", step=" + step.getId() +
                ", action=" + action.id +
                '}';
    }

    /**
     * Wraps the call in an integration envelope of method, url, a Content-Type header and a body
     * whose json field is the parsed payload. It then posts the envelope to the session domain's
     * integration endpoint with a token in the Authorization header. If the payload is not valid
     * JSON, the exception is logged and the envelope is sent without its body field, because
     * method, url and headers were already put.
     */
    public static void forwardHttpRequest(String url,
                                          String payload,
                                          String token,
                                          ResultCallback<String> callback) {
        Log.d(TAG, "forwardHttpRequest: url={}", url);

        JSONObject reqBody = new JSONObject();
        try {
            reqBody.put("method", "POST");
            reqBody.put("url", url);

            JSONArray headers = new JSONArray();
            JSONObject element = new JSONObject();
            element.put("name", "Content-Type");
            element.put("value", "application/json");
            headers.put(element);
            reqBody.put("headers", headers);

            JSONObject body = new JSONObject();
            body.put("json", new JSONObject(payload));
            reqBody.put("body", body);
        } catch (JSONException e) {
            Log.e(TAG, "forwardHttpRequest: error={}", e);
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization",
                String.format("Integration access_token=%s", token));

        sendHttpRequest(String.format("https://%s/integration/requests", UserSession.getInstance().getDomain()),
                reqBody.toString(), headers, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String value) {
                        Log.d(TAG, "forwardHttpRequest: success");

                        if (callback != null) {
                            callback.onSuccess(value);
                        }
                    }

                    // The caller's callback is not told about this first error; it receives only
                    // the outcome of the direct request to the original URL. That request carries
                    // the raw payload and no Authorization header.
                    @Override
                    public void onError2(int code, String msg) {
                        Log.e(TAG, "forwardHttpRequest: errorCode={}, message={}", code, msg);

                        // Try again by sending request directly to the URL.
                        sendHttpRequest(url, payload, null, callback);
                    }
                });
    }

    /**
     * Differs from buildRequestBody in several ways. It uses the keys transobject_id and
     * button_type where the other uses transaction_id and button_id. It adds button_type and
     * payload only when they are non-empty, and it builds the assignee with name and phone number.
     * On a JSON failure it returns an empty string rather than null.
     */
    public static String buildNewRequestBody(Transaction transaction,
                                             Transaction.TransactionStep step,
                                             Transaction.Action action) {
        JSONObject obj = new JSONObject();
        try {
            String binderId = transaction.getObjectId();
            obj.put("binder_id", binderId);

            String transactionId = String.valueOf(transaction.getId());
            obj.put("transobject_id", transactionId);

            String stepId = String.valueOf(step.getId());
            obj.put("step_id", stepId);

            String buttonType = action.actionType;
            if (!TextUtils.isEmpty(buttonType)) {
                obj.put("button_type", buttonType);
            }

            String payload = action.payload;
            if (!TextUtils.isEmpty(payload)) {
                obj.put("payload", payload);
            }

            JSONObject assignee = buildUserInfo(step, true);
            Log.d(TAG, "generateNewRequestBody: assignee={}", assignee);
            if (assignee != null) {
                obj.put("assignee", assignee);
            }
            return obj.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to generate request body for " + describeAction(transaction, step, action), e);
        }

        return "";
    }

    /**
     * Body posted by sendAppRequest and processV2. It returns null on a JSONException, and both
     * callers treat null as a failed attempt: one marks the action stuck, the other reports a
     * failure.
     */
    private static String buildRequestBody(Transaction transaction,
                                           Transaction.TransactionStep step,
                                           Transaction.Action action) {
        try {
            JSONObject obj = new JSONObject();

            String binderId = transaction.getObjectId();
            obj.put("binder_id", binderId);

            String transactionId = String.valueOf(transaction.getId());
            obj.put("transaction_id", transactionId);

            String stepId = String.valueOf(step.getId());
            obj.put("step_id", stepId);

            obj.put("button_id", action.id);
            obj.put("payload", action.payload);

            // Passing false leaves name and phone number out of the assignee object.
            JSONObject assignee = buildUserInfo(step, false);
            Log.d(TAG, "generateRequestBody: assignee={}", assignee);
            if (assignee != null) {
                obj.put("assignee", assignee);
            }
            return obj.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to composite Json body for " + describeAction(transaction, step, action), e);
            return null;
        }
    }

    /**
     * Returns null when the step has no assignee or the JSON build fails. Only non-empty user id,
     * email and unique id are copied, so an assignee with all of them empty gives an empty object.
     * forNewAction adds the preferred display name and phone number when present.
     */
    private static JSONObject buildUserInfo(Transaction.TransactionStep step, boolean forNewAction) {
        Log.d(TAG, "generateUserInfo: isNewAction={}", forNewAction);
        BoardCollaborator assignee = step.getAssignee();
        if (assignee != null) {
            try {
                JSONObject obj = new JSONObject();

                String userId = assignee.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    obj.put("user_id", userId);
                }

                String email = assignee.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    obj.put("email", email);
                }

                String uniqueId = assignee.getUniqueId();
                if (!TextUtils.isEmpty(uniqueId)) {
                    obj.put("unique_id", uniqueId);
                }

                if (forNewAction) {
                    final String name = DisplayNames.preferredName(assignee);
                    if (!TextUtils.isEmpty(name)) {
                        obj.put("name", name);
                    }

                    String phoneNumber = assignee.getPhoneNumber();
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        obj.put("phone_number", phoneNumber);
                    }
                }
                return obj;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Creates the manager on first use. After onChanged clears the field, the next call creates a
     * new manager.
     */
    public static ProcessingManager getInstance() {
        if (instance == null) {
            instance = new ProcessingManager();
        }
        return instance;
    }

    /**
     * Marks the action stuck (isStuck turns true while its step is still open). It then replaces
     * any queued tick with an immediate one, so the recount runs on the handler's thread and not
     * on the OkHttp callback thread that usually calls this. Action message ids start at 1000,
     * which keeps them apart from MSG_TICK's value of 1.
     */
    private void scheduleRetry(PendingAction action) {
        action.timedOut = true;
        handler.removeMessages(PendingAction.MSG_TICK);
        handler.sendEmptyMessage(PendingAction.MSG_TICK);
    }

    /**
     * Sends one tracked action. With no URL it returns without sending or arming a timeout, and
     * the action stays in the set. timedOut is cleared first, so a resend through resumePending
     * starts the action as in flight again.
     */
    private void sendAppRequest(PendingAction action) {
        final String url = action.transaction.getUrl();
        Log.d(TAG, "handleTransactionCallbackForApp: url={}", url);

        if (TextUtils.isEmpty(url)) {
            return;
        }

        action.timedOut = false;
        final String body = buildRequestBody(action.transaction, action.step, action.action);
        if (body == null) {
            scheduleRetry(action);
            return;
        }

        // The transaction's timeout is used twice: as the OkHttp call timeout and as the delay of
        // this action's timeout message below.
        final long timeout = action.transaction.getTimeoutMs();
        // A new client is built for each request so that each one gets its own transaction's call
        // timeout.
        final OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        final Request request = new Request.Builder().url(url).post(requestBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "send request for " + action.toString() + " caught exception, {}", e);

                // A response or error that comes after the step has been completed or has moved on
                // is ignored, so a late failure cannot mark a done step as stuck.
                if (shouldSkipStep(action.transaction, action.step)) {
                    return;
                }

                scheduleRetry(action);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "send request for {}, receive response({})", action.toString(), response);

                if (shouldSkipStep(action.transaction, action.step)) {
                    response.close();
                    return;
                }

                // Any status other than 200 counts as a failure. For example, a 500 closes the
                // body and marks the action stuck.
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    response.close();
                    scheduleRetry(action);
                } else {
                    // A 200 response may still carry an "error" object in its body.
                    try {
                        final JSONObject obj = new JSONObject(response.body().string());
                        // A body such as {"error":{...}} with no message, or an empty one, marks
                        // the action stuck. If it also has a non-empty message, it is not flagged.
                        // A body that is not a JSON object throws and is treated as a failure.
                        if (obj.optJSONObject("error") != null
                                && TextUtils.isEmpty(obj.optString("message", ""))) {
                            scheduleRetry(action);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "send request for " + action.toString()
                                + ", parse response caught exception.", e);
                        scheduleRetry(action);
                    }
                }
            }
        });

        // The step is submitted locally right after the request is queued, without waiting for the
        // HTTP result. The step's later status, seen through repository updates, then decides
        // whether the action is finished.
        action.transaction.submit(action.step, null);

        // Arms a timeout under this action's own message id, unless the step is already done or
        // the action is already stuck. ProcessHandler then marks the action with that message id as
        // timed out unless it is finished or stuck.
        if (!shouldSkipStep(action.transaction, action.step) && !action.isStuck()) {
            handler.sendEmptyMessageDelayed(action.messageId, timeout);
        }
    }

    /**
     * A step counts as still open only while its transaction is not completed and its status is 0.
     * Any other status means there is nothing left to send.
     */
    private boolean shouldSkipStep(Transaction transaction, Transaction.TransactionStep step) {
        if (transaction.isCompleted()) {
            return true;
        }

        if (step.getStepStatus() != 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns false, and delivers nothing, when the app has not registered a transaction callback.
     * Otherwise it hands the app the binder, transaction and step ids, the action id and payload,
     * the URL and the timeout, and returns true.
     */
    private boolean dispatchToSdkCallback(String binderId,
                                          Transaction transaction,
                                          Transaction.TransactionStep step,
                                          Transaction.Action action) {
        final app.workflow.Callback<SdkTransactionEvent> callback = UserSession.getInstance().getTransactionCallback();
        if (callback == null) {
            Log.w(TAG, "handleTransactionCallbackForSdk(): no transaction callback!");
            return false;
        }

        callback.onEvent(null, new SdkTransactionEvent(
                binderId,
                transaction.getId(),
                String.valueOf(step.getId()),
                action.id,
                action.payload,
                transaction.getUrl(),
                transaction.getTimeoutMs()));
        return true;
    }

    /**
     * Answers whether the binder holds a transaction with the given id. It queries the user binder
     * first. A null binder gives false, and a binder with its transactions already loaded is
     * searched directly. Otherwise the binder is opened with a BoardCreator and its transactions
     * are loaded before the search.
     */
    public static void checkTransactionExists(String binderId,
                                              String transactionId,
                                              ResultCallback<Boolean> callback) {
        ResultCallback<UserBinder> binderCallback = new ResultCallback<UserBinder>() {
            @Override
            public void onError2(int code, String msg) {
                if (callback != null) {
                    callback.onError2(code, msg);
                }
            }

            // Loads the binder to fetch its transactions when they are not available locally.
            private void loadTransactions() {
                // The interactor is released on every success and error path below, once its
                // result has been taken.
                BoardCreator interactor = new BoardCreator();
                ResultCallback<List<Transaction>> transactionsCallback = new ResultCallback<List<Transaction>>() {
                    @Override
                    public void onSuccess(List<Transaction> list) {
                        boolean found = containsTransaction(list);
                        interactor.release();
                        callback.onSuccess(found);
                    }

                    @Override
                    public void onError2(int code, String msg) {
                        interactor.release();
                        callback.onError2(code, msg);
                    }
                };
                interactor.setChangeListener(new BoardFlowApi.FlowChangeAdapter() {
                    @Override
                    public void onFailure(int code, String msg) {
                        interactor.release();
                        // This calls the enclosing binder callback's onError2, which passes the
                        // code and message on to the caller's callback.
                        onError2(code, msg);
                    }

                    @Override
                    public void onOnlineChanged(boolean loaded) {
                        // Transactions are requested once the binder reports its online state,
                        // whatever the loaded flag says.
                        interactor.loadTransactions(transactionsCallback);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        interactor.release();
                        onError2(code, msg);
                    }
                });
                interactor.loadMeetResult(binderId, null);
            }

            private boolean containsTransaction(List<? extends Transaction> list) {
                for (Transaction transaction : list) {
                    // Ids are compared as text. A transaction whose id prints as "42" matches the
                    // argument "42".
                    if (String.valueOf(transaction.getId()).equals(transactionId)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder == null) {
                    callback.onSuccess(Boolean.FALSE);
                } else if (userBinder.isTransactionsLoaded()) {
                    callback.onSuccess(containsTransaction(userBinder.retrieveTransactions()));
                } else {
                    loadTransactions();
                }
            }
        };
        new UserBindersInteractorImpl().queryUserBinders(binderId, binderCallback);
    }

    /**
     * On success the callback gets the response data's content string, or null when the response
     * has no data. On failure it gets the response's error code and message. A null callback only
     * skips the notification.
     */
    private static void handleHttpResponse(ResultCallback<String> callback,
                                           ApiResponse r,
                                           String error) {
        Log.d(TAG, "sendHttpRequest: resp received");

        if (r.isSuccess()) {
            final ResponseData data = r.getData();
            final String ret = data == null ? null : data.getString("content");
            Log.d(TAG, "sendHttpRequest: response={}", ret);

            if (callback != null) {
                callback.onSuccess(ret);
            }
        } else if (callback != null) {
            Log.e(TAG, "sendHttpRequest: error!");
            callback.onError2(r.getErrorCode(), r.getErrorMessage());
        }
    }

    /**
     * Does nothing with an empty set. Otherwise it counts total, finished and stuck actions. For
     * example, 3 total, 1 finished and 1 stuck leaves inProgress true. With 3, 2 and 1 it becomes
     * false, but the set is kept so resumePending can resend the stuck one. With 3, 3 and 0 the
     * set is cleared and repository updates stop. Listeners get the counts taken before any
     * clearing.
     */
    private void notifyProcessResult() {
        if (pendingActions.isEmpty()) {
            return;
        }

        final int[] counts = countActionStates();
        final int total = counts[0], success = counts[1], failure = counts[2];

        inProgress = (total > success + failure);
        if (total == success) {
            // Clean up on success only.
            pendingActions.clear();
            transactionRepository.removeListener(userTransactionListener);
        }

        Log.d(TAG, "notifyProcessResult, total={}, done={}, failure={}", counts[0], counts[1], counts[2]);
        for (ResultListener listener : listeners) {
            listener.onProgress(counts[0], counts[1], counts[2]);
        }
    }

    /**
     * Reports a single action that failed: total 1, done 0, failure 1.
     */
    private void notifyFailed(ResultListener resultListener) {
        if (resultListener != null) {
            resultListener.onProgress(1, 0, 1);
        }
    }

    /**
     * Processes many steps at once, each with its step's first action marked primary. Steps that
     * are closed or that have no primary action are skipped with a log. Steps with no URL go to
     * the SDK callback untracked. The rest are tracked and sent, and one progress report follows.
     */
    public void processBulk(ArrayMap<ActionStep, Transaction.TransactionStep> bulk) {
        Log.d(TAG, "Process, size={}", bulk.size());

        // Clear the previous attempt if no processing is in progress.
        if (!inProgress) {
            pendingActions.clear();
        }

        final List<PendingAction> actions = new ArrayList<>();
        for (final Map.Entry<ActionStep, Transaction.TransactionStep> entry : bulk.entrySet()) {
            final ActionStep transaction = entry.getKey();
            final Transaction.TransactionStep step = entry.getValue();

            // Each key is an ActionStep, which shouldSkipStep accepts as a Transaction.
            if (shouldSkipStep(transaction, step)) {
                continue;
            }

            // Find the "primary" action for bulk processing
            Transaction.Action primary = null;
            for (Transaction.Action action : step.getActions()) {
                if (action.primary) {
                    primary = action;
                    break;
                }
            }

            if (primary == null) {
                Log.w(TAG, "Bulk process: malformed step({}) - No primary action found from transaction(binder={}, id={}).",
                        step.getId(), transaction.getBinderId(), transaction.getId());
                continue;
            }

            if (TextUtils.isEmpty(transaction.getUrl())) {
                dispatchToSdkCallback(transaction.getBinderId(), transaction, step, primary);
                continue;
            }

            final PendingAction action = new PendingAction(transaction, step, primary);
            // Equality is by transaction, step id and action id. Re-submitting an action that is
            // already tracked reuses that object, with its message id and timeout state, instead
            // of adding a duplicate.
            PendingAction found = null;
            // Search with the same action.
            for (PendingAction existing : pendingActions) {
                if (existing.equals(action)) {
                    found = existing;
                    break;
                }
            }

            if (found == null) {
                // Not found from pending actions. Add to the list.
                actions.add(action);
                pendingActions.add(action);
            } else {
                actions.add(found);
            }
        }

        // When every entry was skipped or handed to the SDK, no listener is registered and no
        // progress is reported.
        if (actions.isEmpty()) {
            return;
        }

        // Repository updates are followed only while something has been sent. notifyProcessResult
        // stops following them once all actions have finished.
        transactionRepository.addListener(userTransactionListener);
        inProgress = true;

        for (final PendingAction action : actions) {
            sendAppRequest(action);
        }

        notifyProcessResult();
    }

    /**
     * Sends one action chosen by the user. A transaction whose status code is 200 goes to
     * processV2 with no listener. Otherwise the given objects are matched to the repository's own
     * ActionStep, step and action, and that copy is tracked and sent.
     */
    public void process(Transaction transaction,
                        Transaction.TransactionStep step,
                        Transaction.Action action) {
        Log.d(TAG, "Process, step(binder={}, transaction={}, step={}, action={})",
                transaction.getObjectId(), transaction.getId(), step.getId(), action.id);

        if (transaction.getStatusCode() == 200) {
            processV2(transaction, step, action, null);
            return;
        }

        // Clear the previous attempt if no processing is in progress.
        if (!inProgress) {
            pendingActions.clear();
        }

        // Only non-ActionStep transactions are accepted here, since the tracked copy is always
        // looked up in the repository.
        if (transaction instanceof ActionStep) {
            throw new IllegalArgumentException("Parameter should NOT be UserBinderTransaction!");
        }

        if (shouldSkipStep(transaction, step)) {
            return;
        }

        // Without a URL the action goes to the app's SDK callback and is not tracked.
        if (TextUtils.isEmpty(transaction.getUrl())) {
            dispatchToSdkCallback(transaction.getObjectId(), transaction, step, action);
            return;
        }

        // The user transaction is matched by binder id and transaction id, then the step by step id
        // and the action by button id. Any missing match logs and drops the request.
        ActionStep uTransaction = null;
        for (ActionStep t : transactionRepository.getItems()) {
            if (t.getObjectId().equals(transaction.getObjectId()) && TextUtils.equals(t.getId(), transaction.getId())) {
                uTransaction = t;
                break;
            }
        }

        if (uTransaction == null) {
            Log.w(TAG, "Process: No corresponding user transaction(binder={}, id={}) found.",
                    transaction.getObjectId(), transaction.getId());
            return;
        }

        Transaction.TransactionStep uStep = null;
        for (Transaction.TransactionStep s : uTransaction.getSteps()) {
            // Steps are matched by numeric id, and actions below by their string id.
            if (s.getId() == step.getId()) {
                uStep = s;
                break;
            }
        }

        if (uStep == null) {
            Log.w(TAG, "Process: No corresponding step({}) found from transaction(binder={}, id={})",
                    step.getId(), transaction.getObjectId(), transaction.getId());
            return;
        }

        Transaction.Action uAction = null;
        for (Transaction.Action act : uStep.getActions()) {
            if (act.id.equals(action.id)) {
                uAction = act;
                break;
            }
        }

        if (uAction == null) {
            Log.w(TAG, "Process: No corresponding action({}) found from step(binder={}, transaction={}, id={}).",
                    action.id, transaction.getObjectId(), transaction.getId(), step.getId());
            return;
        }

        // Reuse a pending action for the same step and button, if any.
        final List<PendingAction> actions = new ArrayList<>(1);
        final PendingAction pendingAction = new PendingAction(uTransaction, uStep, uAction);

        boolean found = false;
        for (PendingAction pending : pendingActions) {
            if (pending.equals(pendingAction)) {
                actions.add(pending);
                found = true;
                break;
            }
        }

        if (!found) {
            pendingActions.add(pendingAction);
            actions.add(pendingAction);
        }

        transactionRepository.addListener(userTransactionListener);
        inProgress = true;

        // Exactly one action is in the list, either the reused pending one or the new one.
        sendAppRequest(actions.get(0));

        notifyProcessResult();
    }

    /**
     * Untracked single send: no PendingAction, no timeout message and no repository listener. When
     * the app has registered an SDK callback, the action goes only to that callback, even if a URL
     * is set. Failures, a null body, a non-200 status, an error body or an unreadable body reach
     * resultListener as (1, 0, 1). Success sends no report.
     */
    public void processV2(Transaction transaction,
                          Transaction.TransactionStep step,
                          Transaction.Action action,
                          ResultListener resultListener) {
        String binderId = transaction.getObjectId();
        final boolean processedInSdk = dispatchToSdkCallback(binderId, transaction, step, action);
        if (processedInSdk) {
            Log.d(TAG, "processV2: callback to parent app");
            return;
        }

        final String url = transaction.getUrl();

        // Without a URL, nothing is sent and the listener is not told.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final String body = buildRequestBody(transaction, step, action);
        if (body == null) {
            notifyFailed(resultListener);
            return;
        }

        final long timeout = transaction.getTimeoutMs();
        final OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        final Request request = new Request.Builder().url(url).post(requestBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "processV2 send request for " + describeAction(transaction, step, action) + " caught exception, {}", e);

                if (shouldSkipStep(transaction, step)) {
                    return;
                }

                notifyFailed(resultListener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "processV2 send request for {}, receive response({})", describeAction(transaction, step, action), response);

                if (shouldSkipStep(transaction, step)) {
                    response.close();
                    return;
                }

                if (response.code() != HttpURLConnection.HTTP_OK) {
                    response.close();
                    notifyFailed(resultListener);
                } else {
                    // A 200 response may still carry an "error" object in its body.
                    try {
                        final JSONObject obj = new JSONObject(response.body().string());
                        if (obj.optJSONObject("error") != null && TextUtils.isEmpty(obj.optString("message", ""))) {
                            notifyFailed(resultListener);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "processV2 send request for " + describeAction(transaction, step, action) + ", parse response caught exception.", e);
                        notifyFailed(resultListener);
                    }
                }
            }
        });
    }

    /**
     * Listens to user transaction changes while actions are being sent. Creations are ignored.
     */
    private final CollectionListener<ActionStep> userTransactionListener = new CollectionListener<ActionStep>() {
        @Override
        public void onCreated(Collection<ActionStep> elements) {
            // nothing
        }

        @Override
        public void onUpdated(Collection<ActionStep> elements) {
            // Update events only cause a recount while some tracked action is still in flight.
            if (pendingActions.isEmpty()) {
                return;
            }

            if (!inProgress) {
                return;
            }

            boolean updated = false;
            final Iterator<PendingAction> iterator = pendingActions.iterator();
            while (iterator.hasNext()) {
                final PendingAction pendingAction = iterator.next();
                for (ActionStep t : elements) {
                    if (t.equals(pendingAction.transaction)) {
                        // When the updated transaction shows the step completed or moved on, the
                        // action's timeout message is cancelled, so a later timeout cannot mark a
                        // finished action as stuck.
                        if (shouldSkipStep(pendingAction.transaction, pendingAction.step)) {
                            handler.removeMessages(pendingAction.messageId);
                        }
                        // A recount happens for any update that touches a tracked transaction,
                        // whether or not its step changed.
                        updated = true;
                        break;
                    }
                }
            }

            if (updated) {
                Log.d(TAG, "Processing, update event received.");
                notifyProcessResult();
            }
        }

        @Override
        public void onDeleted(Collection<ActionStep> elements) {
            // Deleted transactions take their pending actions with them even when nothing is in
            // progress, but progress is reported only while in progress.
            if (pendingActions.isEmpty()) {
                return;
            }

            boolean updated = false;
            final Iterator<PendingAction> iterator = pendingActions.iterator();
            while (iterator.hasNext()) {
                final PendingAction pendingAction = iterator.next();
                for (ActionStep t : elements) {
                    if (t.equals(pendingAction.transaction)) {
                        // Removal goes through the iterator because the set is being walked at the
                        // same time.
                        iterator.remove();
                        updated = true;
                        break;
                    }
                }
            }

            if (updated && inProgress) {
                Log.d(TAG, "Processing, delete event received.");
                notifyProcessResult();
            }
        }
    };

    /**
     * Listeners live in a set, so adding the same one twice has no effect. onChanged removes all
     * of them.
     */
    public void addListener(ResultListener listener) {
        listeners.add(listener);
    }

    /**
     * Retries after failures. Finished actions are dropped and only stuck ones are resent. Actions
     * still in flight are left to their own request and timeout. With no stuck actions it returns
     * without registering the listener or reporting.
     */
    public void resumePending() {
        final Iterator<PendingAction> iterator = pendingActions.iterator();
        final List<PendingAction> actions = new ArrayList<>(pendingActions.size());

        while (iterator.hasNext()) {
            final PendingAction action = iterator.next();
            if (action.isFinished()) {
                iterator.remove();
            } else if (action.isStuck()) {
                actions.add(action);
            }
        }

        if (actions.isEmpty()) {
            return;
        }

        transactionRepository.addListener(userTransactionListener);
        inProgress = true;

        for (PendingAction action : actions) {
            sendAppRequest(action);
        }

        notifyProcessResult();
    }

    public void removeListener(ResultListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called by the TransactionManager. It cancels every pending timeout, forgets all actions and
     * listeners, and unregisters both listeners. Clearing the instance makes the next getInstance
     * build a new manager.
     */
    @Override
    public void onChanged() {
        for (PendingAction action : pendingActions) {
            handler.removeMessages(action.messageId);
        }
        pendingActions.clear();
        listeners.clear();
        transactionRepository.removeListener(userTransactionListener);
        transactionRepository.removeListener(this);
        inProgress = false;
        instance = null;
    }

    /**
     * Returns {total, finished, stuck}. An action is counted as finished first, so it never also
     * counts as stuck. For example, 4 actions with 2 done and 1 timed out gives {4, 2, 1}.
     */
    public int[] countActionStates() {
        int total = 0, progress = 0, stuck = 0;
        for (PendingAction action : pendingActions) {
            ++total;
            if (action.isFinished()) {
                ++progress;
            } else if (action.isStuck()) {
                ++stuck;
            }
        }
        return new int[]{total, progress, stuck};
    }

    /**
     * True only for an action still in flight, neither finished nor stuck, on the same binder,
     * transaction and step, whatever its action is.
     */
    public boolean hasPendingAction(Transaction transaction,
                                    Transaction.TransactionStep step) {
        for (PendingAction action : pendingActions) {
            if (action.isFinished() || action.isStuck()) {
                continue;
            }

            if (!action.transaction.getObjectId().equals(transaction.getObjectId())) {
                continue;
            }

            if (action.transaction.getId() != transaction.getId()) {
                continue;
            }

            if (action.step.getId() != step.getId()) {
                continue;
            }

            return true;
        }
        return false;
    }

    /**
     * done is the number of finished actions and failure is the number of stuck ones. total minus
     * both is the number still in flight.
     */
    public interface ResultListener {
        void onProgress(int total, int done, int failure);
    }

    /**
     * Handles two kinds of message: the retry tick, which only triggers a recount, and each
     * action's own timeout message, identified by its message id.
     */
    private class ProcessHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PendingAction.MSG_TICK) {
                notifyProcessResult();
                return;
            }

            // A timeout marks the matching action stuck only if it is still open. A message for a
            // finished or already stuck action, or for an action no longer tracked, falls through
            // to the default handling.
            for (PendingAction action : pendingActions) {
                if (action.messageId != msg.what || action.isFinished() || action.isStuck()) {
                    continue;
                }

                Log.d(TAG, "Processing timeout: {}", action);

                action.timedOut = true;

                notifyProcessResult();
                return;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * One tracked action: a transaction, a step and an action, with a unique message id for its
     * timeout and a timedOut flag.
     */
    public static class PendingAction {
        /**
         * Shared counter that gives each new PendingAction the next message id, starting at 1000.
         */
        private static int nextId = 1000;
        private static int MSG_TICK = 1;

        /**
         * Set by a timeout or a failed send and cleared when sendAppRequest sends again. It only
         * makes the action stuck while the step is still open.
         */
        private boolean timedOut = false;

        private final ActionStep transaction;
        private final Transaction.TransactionStep step;
        private final Transaction.Action action;
        private final int messageId;

        PendingAction(ActionStep transaction,
                      Transaction.TransactionStep step,
                      Transaction.Action action) {
            this.transaction = transaction;
            this.step = step;
            this.action = action;
            this.messageId = nextId++;
        }

        /**
         * Identity is the transaction (by its equals), the step id and the action id. messageId
         * and timedOut are ignored, so a newly built action matches one already tracked.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PendingAction that = (PendingAction) o;
            return Objects.equals(transaction, that.transaction)
                    && step.getId() == that.step.getId()
                    && Objects.equals(action.id, that.action.id);
        }

        /**
         * Finished means the transaction is completed or the step reports done.
         */
        public boolean isFinished() {
            return transaction.isCompleted() || step.isDone();
        }

        /**
         * Stuck means the transaction is not completed, the step status is still 0 and the action
         * has timed out or failed. A completed transaction or a moved-on step is never stuck.
         */
        public boolean isStuck() {
            if (transaction.isCompleted()) {
                return false;
            }

            if (step.getStepStatus() != 0) {
                return false;
            }

            return timedOut;
        }

        @Override
        public int hashCode() {
            return Objects.hash(transaction, step, action);
        }

        /**
         * Uses the same format as the log lines that describe actions.
         */
        @Override
        public String toString() {
            return describeAction(transaction, step, action);
        }
    }
}
