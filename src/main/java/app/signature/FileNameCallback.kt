/*
 * Picks the title to save a signature file under, using the names of the documents fetched for the
 * board, and then clears the fetching interactor's cache.
 */
package app.signature

import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.ResultCallback
import app.media2.MediaUtils
import app.model2.SignDocument

class FileNameCallback(private val name: String, private val callback: ResultCallback<String?>, private val interactor: BinderFileFolderInteractorImpl):
    ResultCallback<List<SignDocument>> {
    override fun onSuccess(result: List<SignDocument>) {
        val folders: List<SignDocument> = result
        // Counting stops at two matches. Example: name "A" among ["A", "A", "B"] reaches 2 and
        // gets MediaUtils.getUniqueName, while among ["A", "B"] it stays at 1 and "A" is kept.
        var matched = 0
        val names = folders.map {
            it.name
        }
        for (str in names) {
            if (str == name) {
                matched++
                if (matched > 1) {
                    break
                }
            }
        }
        if (matched > 1) {
            callback.onSuccess(MediaUtils.getUniqueName(name, names))
        } else {
            callback.onSuccess(name)
        }
        interactor.clearCache()
    }

    override fun onError2(errorCode: Int, message: String?) {
        // A failed fetch still reports success downstream with the unchanged name, so the save
        // goes on.
        callback.onSuccess(name)
        interactor.clearCache()
    }
}
