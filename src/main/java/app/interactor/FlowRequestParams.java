/*
 * Bundles every argument of one call on FileImportInteractorImpl into a single PendingCall object
 * with final public fields. The constructor stores each argument in the field of the same name and
 * checks nothing, so null values stay null, and pendingRef is the very AtomicReference the caller
 * passed.
 */
package app.interactor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.base.PendingCall;
import app.model2.FolderItem;
import app.conversation.Conversation;

public final class FlowRequestParams implements PendingCall {
   public final FileImportInteractorImpl api;
   public final Conversation store;
   public final String boardId;
   public final FolderItem board;
   public final String flowId;
   public final String title;
   public final long startTime;
   public final long endTime;
   public final String status;
   /**
    * Raw types: extras, callback and pendingRef have no type arguments, so code that reads them
    * must cast the values.
    */
   public final Map extras;
   public final boolean notify;
   public final ResultCallback callback;
   public final AtomicReference pendingRef;

   public FlowRequestParams(
      FileImportInteractorImpl api,
      Conversation store,
      String boardId,
      FolderItem board,
      String flowId,
      String title,
      long startTime,
      long endTime,
      String status,
      Map extras,
      boolean notify,
      ResultCallback callback,
      AtomicReference pendingRef
   ) {
      this.api = api;
      this.store = store;
      this.boardId = boardId;
      this.board = board;
      this.flowId = flowId;
      this.title = title;
      this.startTime = startTime;
      this.endTime = endTime;
      this.status = status;
      this.extras = extras;
      this.notify = notify;
      this.callback = callback;
      this.pendingRef = pendingRef;
   }
}
