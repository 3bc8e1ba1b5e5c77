/*
 * Presenter type for the filter screen, bound to a SharedByView.
 */
package binder.search;

import app.page.Presenter;

public interface FilterPresenter extends Presenter<SharedByView, Void> {

}
