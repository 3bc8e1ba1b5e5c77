/*
 * Connects a PinManager for one board to a FeedView: initialize creates the manager, attachView
 * registers this presenter as its listener and pushes the current items, and the created, updated
 * and deleted callbacks reach the view while one is attached. submitAction deletes the pin for an
 * item and reports success to the view; errors are only logged.
 */
package feed.ui;

import app.binder2.CollectionListener;
import app.binder2.PinManager;
import app.workflow.ServiceLocator;
import app.interactor.ResultCallback;
import app.model2.FeedItem;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

class FeedPresenterImpl implements FeedPresenter, CollectionListener<FeedItem> {
    private static final String TAG = "m";
    private FeedView view;
    private PinManager model;

    private String binderId;

    @Override
    public void initialize(String binderId) {
        this.binderId = binderId;
        model = new PinManager(ServiceLocator.getSdkClient(), this.binderId);
    }

    @Override
    public void attachView(FeedView view) {
        this.view = view;
        // Progress shows before the initial load and hides after the items are replaced;
        // initialize must run first, or model is null here.
        view.showProgress();
        model.addListener(this);
        List<FeedItem> list = model.getItems();
        if (this.view != null) {
            this.view.onItemsReplaced(list);
            this.view.hideProgress();
        }
    }

    @Override
    public void detachView() {
        if (model != null) {
            // After the manager is reset and dropped, submitAction does nothing, and the listener
            // callbacks skip the cleared view.
            model.reset();
            model = null;
        }
        view = null;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onCreated(Collection<FeedItem> items) {
        if (view != null) {
            view.onItemsAdded(items);
        }
    }

    @Override
    public void onUpdated(Collection<FeedItem> items) {
        if (view != null) {
            view.onItemsRefreshed(items);
        }
    }

    @Override
    public void onDeleted(Collection<FeedItem> items) {
        if (view != null) {
            view.onItemsRemoved(items);
        }
    }

    @Override
    public void submitAction(String baseObjectType, String baseObject) {
        if (model != null) {
            model.deletePin(baseObjectType, baseObject, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    if (view != null) {
                        view.onActionSucceeded();
                    }
                }

                @Override
                public void onError2(int i, String s) {
                    Log.e(TAG, "errorCode=" + i + " ,message=" + s);
                }
            });
        }
    }
}
