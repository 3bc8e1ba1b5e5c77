/*
 * Finds one transaction by binder id and transaction id and hands it to the attached ChatView.
 * findTransaction calls queryBinder, which looks up the user binder. A binder for which
 * isTransaction() is true is searched directly. Any other binder gets a fresh BoardCreator
 * service, whose online-change notification triggers loadTransactions and an id match. A matched
 * ActionStep is shown at once, while a Transaction goes through loadTransactionDetail, which asks
 * the held service for its FeedEntry. The view and service fields are shared by all these
 * callbacks; detachView and cleanup null them.
 */
package app.chat2;

import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.model2.ActionStep;
import app.model2.FeedEntry;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.page.Presenter;

import com.belrazo.util.Log;

import java.util.List;

public class ChatPresenter implements Presenter<ChatView, Void> {

    /**
     * Null before attachView and after detachView; each callback that touches the view checks it
     * first, so results that arrive after detaching are dropped.
     */
    private ChatView view;

    /**
     * Created only in loadBinderTransactions and released by cleanup, so loadTransactionDetail can
     * reach an entry only while a service from such a load is still held.
     */
    private BoardFlowApi service;

    @Override
    public void initialize(Void data) {
    }

    @Override
    public void cleanup() {
        // The null check lets cleanup run more than once, and clearing the field makes a later
        // onOnlineChanged skip loadTransactions.
        if(service != null){
            service.release();
            service = null;
        }
    }

    @Override
    public void attachView(ChatView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }


    public void findTransaction(String binderId, String txId) {
        queryBinder(binderId, txId, new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                // A null here means the binder was not found or no transaction id matched txId; it
                // is only logged and the view is not told.
                if(data == null) {
                    Log.i("ChatContract.Presenter", "Can not find transaction. binderId = {} txId = {}", binderId, txId);
                }else if(data instanceof ActionStep){
                    if(view != null) {
                        view.showTransaction((ActionStep) data);
                    }
                }else if(data instanceof Transaction){
                    loadTransactionDetail((Transaction) data);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e("ChatContract.Presenter", "findTransaction errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Resolves txId to a Transaction, or to null when the binder lookup returns nothing or no id
     * matches, and passes the result to callback. A new UserBindersInteractorImpl is made per
     * call, and errors from the binder query are logged here rather than passed to callback.
     */
    public void queryBinder(String binderId, String txId, ResultCallback<Object> callback) {
        UserBindersInteractorImpl userBinders = new UserBindersInteractorImpl();
        userBinders.queryUserBinders(binderId, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder result) {
                if(result == null){
                    callback.onSuccess(null);
                }else{
                    // Transaction binders already hold their transactions in memory; other binders
                    // need the asynchronous load through a board service.
                    if(result.isTransaction()){
                        callback.onSuccess(findById(txId, result.retrieveTransactions()));
                    }else{
                        loadBinderTransactions(binderId, txId, callback);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e("ChatContract.Presenter", "queryBinder errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Each call releases any previous service and attaches its own adapter to a fresh one, so
     * results go to this call's callback and txId.
     */
    private void loadBinderTransactions(String binderId, String txId, ResultCallback<Object> callback){
        ResultCallback<List<Transaction>> resultCallback = new ResultCallback<List<Transaction>>() {
            @Override
            public void onSuccess(List<Transaction> data) {
                Transaction tx = findById(txId, data);
                callback.onSuccess(tx);
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError2(errorCode, message);
            }
        };

        // Lookup starts only once the service reports an online change, and the null check covers
        // cleanup having run in between; load errors and failures both reach callback as onError2.
        BoardFlowApi.FlowChangeAdapter adapter = new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onOnlineChanged(boolean localOrServer) {
                if(service != null) {
                    service.loadTransactions(resultCallback);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if(callback != null){
                    callback.onError2(errorCode,message);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if(callback != null){
                    callback.onError2(errorCode,message);
                }
            }
        };

        // The old instance is released before the field is overwritten, because the field is this
        // presenter's only reference to it.
        if(service != null){
            service.release();
        }
        service = new BoardCreator();
        service.addFlowChangeListener(adapter);

        // No callback is passed here; the transactions come from the adapter's onOnlineChanged
        // handler, which calls loadTransactions.
        service.loadMeetResult(binderId, null);
    }


    private void loadTransactionDetail(Transaction transaction) {
        if(service != null){
            ResultCallback<FeedEntry> entry = new ResultCallback<FeedEntry>() {
                @Override
                public void onSuccess(FeedEntry data) {
                    if(view != null && data != null) {
                        view.showTransactionDetail(data);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("ChatContract.Presenter", "transaction errorCode={},message={}", errorCode, message);
                }
            };

            // Only a non-null entry reaches the view; errors are logged.
            service.findEntry(transaction, entry);
        }
    }


    /**
     * Compares String.valueOf(id) with txId, so a numeric id 42 matches "42". The first match
     * wins, and null is returned for an empty list or no match.
     */
    private Transaction findById(String txId, List<? extends Transaction> transactions) {
        for(Transaction transaction : transactions){
            if(String.valueOf(transaction.getId()).equals(txId)){
                return transaction;
            }
        }
        return null;
    }

    public void handleResult(Void result) {

    }

}
