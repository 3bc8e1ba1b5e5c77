package com.belrazo.binder.ui.chat;

import app.interactor.BinderInteractor2;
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

    private BoardFlowApi binderLoader;

    private ReadReceiptsView view;

    @Override
    public void attachView(ReadReceiptsView v) {
        this.view = v;

        // setBinderSession must be called before attachView, because binderSession is dereferenced
        // here.
        binderLoader = new BinderInteractor2(binderSession);
        binderLoader.setListener(this);
        this.binderLoader.loadBoard(binderSession.getId(), null);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onReadReceiptUpdated(BoardFlowApi.FlowHolder changedHolder) {
        if (this.view != null) {
            this.view.updateReadReceipt(changedHolder);
        }
    }

    @Override
    public void setBinderSession(Board binderSession) {
        this.binderSession = binderSession;
    }

    @Override
    public void loadReadReceipts(final Feed feed) {
        // Until attachView creates the loader, or after release clears it, no request is made.
        if (binderLoader == null) {
            return;
        }

        if (view != null) {
            view.showLoading();
        }
        binderLoader.fetchReadReceipts(feed, new ResultCallback<List<BoardFlowApi.FlowHolder>>() {
            @Override
            public void onSuccess(List<BoardFlowApi.FlowHolder> receipts) {
                // Results that arrive after detachView are dropped.
                if (receipts == null || view == null) {
                    return;
                }
                // drop receipts of deleted members
                Iterator<BoardFlowApi.FlowHolder> iterator = receipts.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().flow.isDeleted()) {
                        iterator.remove();
                    }
                }
                view.hideLoading();
                view.showReadReceipts(receipts);
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * After this, loadReadReceipts returns early. The view reference is cleared only by
     * detachView.
     */
    @Override
    public void release() {
        if (binderLoader != null) {
            binderLoader.close();
            binderLoader = null;
        }
    }

    /**
     * Board-level events are only logged. Only read-receipt changes reach the view.
     */
    @Override
    public void onBinderLoadSuccess(boolean afterJoinBinder) {
        Log.d(TAG, "onBinderLoadSuccess");
    }

    @Override
    public void onBinderLoadFailed(int errCode, String errMsg) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void onBinderLoadError(int errorCode, String message) {
        Log.d(TAG, "onBinderLoadError");

    }

    @Override
    public void onBinderUpdated() {
        Log.d(TAG, "onBinderUpdated");

    }

    @Override
    public void onBinderMembersCreated(List<BoardCollaborator> members) {
        Log.d(TAG, "onBinderMembersCreated");

    }

    @Override
    public void onBinderMembersUpdated(List<BoardCollaborator> members) {
        Log.d(TAG, "onBinderMembersUpdated");

    }

    @Override
    public void onBinderMembersDeleted(List<BoardCollaborator> members) {
        Log.d(TAG, "onBinderMembersDeleted");

    }

    @Override
    public void onBinderMemberTyping(BoardCollaborator member, long time) {
        Log.d(TAG, "onBinderMemberTyping");

    }

    @Override
    public void onBinderDeleted() {
        Log.d(TAG, "onBinderDeleted");

    }

    @Override
    public void onBinderSessionsUpdated() {
        Log.d(TAG, "onBinderSessionsUpdated");

    }

    @Override
    public void onBaseObjectContentEdited(int objId) {
        Log.d(TAG, "onBaseObjectContentEdited");

    }

    @Override
    public void onBinderThumbnailUpdated() {
        Log.d(TAG, "onBinderThumbnailUpdated");

    }

    @Override
    public void onBinderUpToDate() {
        Log.d(TAG, "onBinderUpToDate");

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String message) {
        Log.d(TAG, "onBinderUpToDateFailed");

    }

    @Override
    public void onBinderRoutingStatusUpdated() {
        Log.d(TAG, "onBinderRoutingStatusUpdated");
    }

    @Override
    public void onBinderRSVPUpdated() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }
}
