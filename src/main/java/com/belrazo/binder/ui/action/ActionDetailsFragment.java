package com.belrazo.binder.ui.action;

import app.chat2.FlowDetailFragment;

/**
 * The details page of an action: a transaction flow of a sub-type other than 0. It opens with the
 * arguments of a flow's details page and shows the same page; TransactionPresenter tells it when
 * the authorization of a referenced binder changed.
 */
public class ActionDetailsFragment extends FlowDetailFragment {

    /** A referenced binder's authorization changed: the header, which shows the references, is redrawn. */
    public void onAuthorizationChanged() {
        refreshHeader();
    }
}
