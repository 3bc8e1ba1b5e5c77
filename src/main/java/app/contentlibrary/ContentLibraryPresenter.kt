package app.contentlibrary

import app.model2.Board
import app.model2.FileItem
import app.model2.Todo
import app.model2.Transaction
import app.page.Presenter

/**
 * Presenter for the content library screen; start receives the Board the screen works on, which
 * may be null.
 */
interface ContentLibraryPresenter : Presenter<ContentLibraryView, Board> {

    fun loadContent()

    fun setSearchMode(enable: Boolean)

    fun setRefreshing(enable: Boolean)

    fun setSelectionMode(enable: Boolean)

    fun setFilterType(type: Int)

    fun openTodo(binderTodo: Todo)

    fun searchContent(keyword: String, loadMore: Boolean)

    fun openFile(binderFile: FileItem)

    fun openTransaction(binderTransaction: Transaction)

    fun setInWorkflow(isInWorkflow: Boolean)

    fun setCheckable(enable: Boolean)

    fun setOrgId(orgId: String)
}
