/*
 * Bundles the arguments of one paged call on FileImportInteractorImpl into a PendingCall with
 * final public fields. The constructor stores each argument as given and checks nothing.
 */
package app.interactor;

import app.base.PendingCall;
import app.model2.FolderItem;
import app.conversation.Conversation;

public final class OperationRequest implements PendingCall {
   public final FileImportInteractorImpl api;
   public final Conversation store;
   public final FolderItem board;
   public final int page;
   public final int pageSize;
   public final String query;
   public final boolean ascending;
   /**
    * Raw ResultCallback, so the result type is fixed only where it is read.
    */
   public final ResultCallback callback;

   public OperationRequest(
      FileImportInteractorImpl api,
      Conversation store,
      FolderItem board,
      int page,
      int pageSize,
      String query,
      boolean ascending,
      ResultCallback callback
   ) {
      this.api = api;
      this.store = store;
      this.board = board;
      this.page = page;
      this.pageSize = pageSize;
      this.query = query;
      this.ascending = ascending;
      this.callback = callback;
   }
}
