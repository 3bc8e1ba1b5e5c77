/*
 * Loads read receipts for a feed through a BoardCreator and pushes them to a ReadReceiptsView.
 * Callers must run initialize, then attachView, which creates the loader, registers this object
 * for flow changes and starts loadMeetResult for the board. loadReadReceipts then fetches the
 * holders, and onFlowChanged forwards single receipt changes. cleanup releases the loader, after
 * which loads do nothing.
 */
package com.belrazo.binder.ui.chat;

import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Feed;

import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Presenter implementation for the ReadReceiptsView.
 */
public class ReadReceiptsPresenterImpl implements ReadReceiptsPresenter,
        BoardFlowApi.FlowChangeListener {

    private static final String TAG = "ReadReceiptsPresenterImpl";

    private Board binderSession;

    /**
     * Created in attachView and set back to null by cleanup; loadReadReceipts checks it for null.
     */
    private BoardFlowApi binderLoader;

    private ReadReceiptsView view;

    @Override
    public void attachView(ReadReceiptsView v) {
        this.view = v;

        // initialize must be called before attachView, because binderSession is dereferenced
        // here.
        binderLoader = new BoardCreator(binderSession);
        binderLoader.addFlowChangeListener(this);
        this.binderLoader.loadMeetResult(binderSession.getId(), null);
    }

    @Override
    public void detachView() {
        // Only drops the view; the loader and its listener registration stay until cleanup.
        this.view = null;
    }

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder changedHolder) {
        // Changes arriving while no view is attached are dropped, not queued.
        if (this.view != null) {
            this.view.updateReadReceipt(changedHolder);
        }
    }

    /**
     * Only stores the board; attachView dereferences it.
     */
    @Override
    public void initialize(Board binderSession) {
        this.binderSession = binderSession;
    }

    @Override
    public void loadReadReceipts(final Feed feed) {
        // Until attachView creates the loader, or after cleanup clears it, no request is made.
        if (binderLoader == null) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        // Each callback checks view on arrival, because detachView may clear it while the load is
        // running.
        binderLoader.loadFeedHolders(feed, new ResultCallback<List<BoardFlowApi.FlowHolder>>() {
            @Override
            public void onSuccess(List<BoardFlowApi.FlowHolder> receipts) {
                if (receipts == null || view == null) {
                    return;
                }
                // drop receipts of deleted members
                Iterator<BoardFlowApi.FlowHolder> iterator = receipts.iterator();
                // Removal goes through the iterator, so the received list itself is edited before
                // it is shown.
                while (iterator.hasNext()) {
                    if (iterator.next().flow.isDeleted()) {
                        iterator.remove();
                    }
                }
                view.hideProgress();
                view.showReadReceipts(receipts);
            }

            @Override
            public void onError2(int errorCode, String message) {
                // On error only the progress is hidden; the view receives no receipts and no
                // message.
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Nulling the field after release makes later cleanup calls and loads do nothing.
        if (binderLoader != null) {
            binderLoader.release();
            binderLoader = null;
        }
    }

    /**
     * This and the remaining listener callbacks only log; onFlowChanged is the only one that
     * reaches the view.
     */
    @Override
    public void onOnlineChanged(boolean afterJoinBinder) {
        Log.d(TAG, "onBinderLoadSuccess");
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void onFailure(int errorCode, String message) {
        Log.d(TAG, "onBinderLoadError");

    }

    @Override
    public void onRefreshed() {
        Log.d(TAG, "onBinderUpdated");

    }

    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> members) {
        Log.d(TAG, "onBinderMembersCreated");

    }

    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> members) {
        Log.d(TAG, "onBinderMembersUpdated");

    }

    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> members) {
        Log.d(TAG, "onBinderMembersDeleted");

    }

    @Override
    public void onCollaboratorUpdated(BoardCollaborator member, long time) {
        Log.d(TAG, "onBinderMemberTyping");

    }

    @Override
    public void onCancelled() {
        Log.d(TAG, "onBinderDeleted");

    }

    @Override
    public void onStarted() {
        Log.d(TAG, "onBinderSessionsUpdated");

    }

    @Override
    public void onCountChanged(int objId) {
        Log.d(TAG, "onBaseObjectContentEdited");

    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "onBinderThumbnailUpdated");

    }

    @Override
    public void onLoadStarted() {
        Log.d(TAG, "onBinderUpToDate");

    }

    @Override
    public void onRequestFailed(int errorCode, String message) {
        Log.d(TAG, "onBinderUpToDateFailed");

    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onBinderRoutingStatusUpdated");
    }

    @Override
    public void onSynced() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }
}
