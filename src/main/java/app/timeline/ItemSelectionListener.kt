/*
 * A result callback that also receives the selected search items, which may be null, and answers
 * with a Boolean.
 */
package app.timeline

import app.interactor.ResultCallback
import app.interactor.SearchInteractor

interface ItemSelectionListener : ResultCallback<Void> {
    fun onItemsSelected(items : List<SearchInteractor.SearchItem>?) : Boolean
}
