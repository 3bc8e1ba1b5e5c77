package app.annotation

import addfile.AddFilePresenter
import addfile.AddFileView

/**
 * The presenter of the files tab (FilesFragment): it adds files, photos, notes and boards to the
 * binder through AddFilePresenter and adds nothing of its own.
 */
class ESignRequest : AddFilePresenter<AddFileView>()
