/*
 * View callbacks for signee saving, network error reporting, and showing a sign document.
 */
package app.signature

import app.model2.SignDocument
import app.page.BaseView

interface SigneeSelectView: BaseView {
    fun onSaveComplete()
    fun onNetworkError(isNetworkError: Boolean)
    fun showFile(file: SignDocument)
}
