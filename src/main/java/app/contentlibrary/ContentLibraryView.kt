/*
 * Screen contract the content library presenters drive: the list and search results, opening
 * items, errors, the loading state and closing.
 */
package app.contentlibrary

import app.model2.Board
import app.model2.Entity
import app.model2.FileItem
import app.model2.Todo
import app.model2.Transaction
import app.page.BaseView

interface ContentLibraryView : BaseView {

    /**
     * ContentLibraryPresenterImpl calls this with its initial board when the join errors or is
     * cancelled.
     */
    fun onBinderObjectSelected(binderObject: Board)

    fun showItems(items: List<Entity>)

    fun showSearchResults(items: List<Entity>, loadMore: Boolean)

    fun showError(errorCode: Int, errorMsg: String?)

    fun showTodo(binderTodo: Todo)

    fun showFile(binderFile: FileItem)

    fun showTransaction(binderTransaction: Transaction)

    fun close()

    fun onError(errorCode: Int, errorMsg: String?)

    fun showLoading()

    fun hideLoading()
}
