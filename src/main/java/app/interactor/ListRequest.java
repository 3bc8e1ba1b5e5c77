package app.interactor;

import java.util.List;

import app.model2.Note;
import app.chat.ChatSettings;
import app.conversation.Conversation;
import app.workflow.Callback;

/**
 * Implements Callback rather than PendingCall. It has the same fields as PagedRequest, but here
 * store is the eighth constructor argument rather than the second, so argument lists can't be
 * copied across.
 */
public final class ListRequest implements Callback {
   public final PageInteractorImpl api;
   public final Note filter;
   public final int page;
   public final int pageSize;
   public final String query;
   public final String sortKey;
   /**
    * Stored by reference; later changes the caller makes to this list show through.
    */
   public final List ids;
   public final Conversation store;
   public final ChatSettings options;
   public final ResultCallback callback;

   public ListRequest(
      PageInteractorImpl api,
      Note filter,
      int page,
      int pageSize,
      String query,
      String sortKey,
      List ids,
      Conversation store,
      ChatSettings options,
      ResultCallback callback
   ) {
      this.api = api;
      this.filter = filter;
      this.page = page;
      this.pageSize = pageSize;
      this.query = query;
      this.sortKey = sortKey;
      this.ids = ids;
      this.store = store;
      this.options = options;
      this.callback = callback;
   }
}
