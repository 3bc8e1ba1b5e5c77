/*
 * Bundles the arguments of one call on FileImportInteractorImpl that carries an Android Uri and a
 * MIME type into a PendingCall with final public fields. The constructor stores each argument as
 * given, and pendingRef is the same AtomicReference the caller holds.
 */
package app.interactor;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicReference;

import app.base.PendingCall;
import app.model2.FolderItem;
import app.conversation.Conversation;

public final class UriRequest implements PendingCall {
   public final FileImportInteractorImpl api;
   public final Conversation store;
   public final String name;
   public final FolderItem board;
   public final Uri uri;
   public final String mimeType;
   public final boolean replace;
   public final ResultCallback callback;
   /**
    * Raw AtomicReference and ResultCallback: their types are fixed only where they are read.
    */
   public final AtomicReference pendingRef;

   public UriRequest(
      FileImportInteractorImpl api,
      Conversation store,
      String name,
      FolderItem board,
      Uri uri,
      String mimeType,
      boolean replace,
      ResultCallback callback,
      AtomicReference pendingRef
   ) {
      this.api = api;
      this.store = store;
      this.name = name;
      this.board = board;
      this.uri = uri;
      this.mimeType = mimeType;
      this.replace = replace;
      this.callback = callback;
      this.pendingRef = pendingRef;
   }
}
