/*
 * Bundles the arguments of one paged call on PageInteractorImpl into a PendingCall with final
 * public fields. The constructor takes store second and stores every argument as given, with no
 * checks.
 */
package app.interactor;

import java.util.List;

import app.base.PendingCall;
import app.model2.Note;
import app.chat.ChatSettings;
import app.conversation.Conversation;

public final class PagedRequest implements PendingCall {
   public final PageInteractorImpl api;
   public final Conversation store;
   public final Note filter;
   public final int page;
   public final int pageSize;
   public final String query;
   public final String sortKey;
   /**
    * Raw List and ResultCallback: element and result types are fixed only where they are read.
    */
   public final List ids;
   public final ChatSettings options;
   public final ResultCallback callback;

   public PagedRequest(
      PageInteractorImpl api,
      Conversation store,
      Note filter,
      int page,
      int pageSize,
      String query,
      String sortKey,
      List ids,
      ChatSettings options,
      ResultCallback callback
   ) {
      this.api = api;
      this.store = store;
      this.filter = filter;
      this.page = page;
      this.pageSize = pageSize;
      this.query = query;
      this.sortKey = sortKey;
      this.ids = ids;
      this.options = options;
      this.callback = callback;
   }
}
