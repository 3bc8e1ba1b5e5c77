/*
 * Bundles the arguments of one update call on FileImportInteractorImpl into a PendingCall with
 * final public fields. The constructor stores each argument as given, so nothing here checks that
 * startIndex is at most endIndex or that the strings are non-null.
 */
package app.interactor;

import app.base.PendingCall;
import app.model2.FolderItem;
import app.conversation.Conversation;

public final class UpdateRequest implements PendingCall {
   public final FileImportInteractorImpl api;
   public final Conversation store;
   public final FolderItem board;
   public final String name;
   public final String description;
   public final int startIndex;
   public final int endIndex;
   public final String owner;
   public final boolean notify;
   public final int priority;
   /**
    * Raw ResultCallback, so the result type is fixed only where it is read.
    */
   public final ResultCallback callback;

   public UpdateRequest(
      FileImportInteractorImpl api,
      Conversation store,
      FolderItem board,
      String name,
      String description,
      int startIndex,
      int endIndex,
      String owner,
      boolean notify,
      int priority,
      ResultCallback callback
   ) {
      this.api = api;
      this.store = store;
      this.board = board;
      this.name = name;
      this.description = description;
      this.startIndex = startIndex;
      this.endIndex = endIndex;
      this.owner = owner;
      this.notify = notify;
      this.priority = priority;
      this.callback = callback;
   }
}
