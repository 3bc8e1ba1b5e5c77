/*
 * Presenter type bound to a FolderView, with Void as its second type argument.
 */
package app.actionitems;

import app.page.Presenter;

public interface FolderPresenter extends Presenter<FolderView, Void> {}
