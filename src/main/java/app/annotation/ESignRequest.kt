package app.annotation

import addfile.AddFilePresenter
import addfile.AddFileView
import app.model2.Board
import app.model2.UserBinder

/**
 * Presenter of a binder's files tab (FilesFragment): it adds files to the binder that
 * initialize() is given.
 */
class ESignRequest : AddFilePresenter<AddFileView>() {

    override fun initialize(data: UserBinder?) {
        userBinder = data!!
        binder = Board()
        binder.setBoardId(data.boardId)
        bindData(data)
    }
}
