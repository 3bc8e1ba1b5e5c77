/*
 * View contract for read receipts: the presenter delivers the filtered list to showReadReceipts
 * and single changes to updateReadReceipt.
 */
package com.belrazo.binder.ui.chat;

import app.interactor.BoardFlowApi;
import app.page.BaseView;

import java.util.List;

public interface ReadReceiptsView extends BaseView {

    void updateReadReceipt(BoardFlowApi.FlowHolder changedHolder);

    void showReadReceipts(List<BoardFlowApi.FlowHolder> receipts);

}
