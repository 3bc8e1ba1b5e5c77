/*
 * View contract adding a loading indicator that can be shown and hidden.
 */
package com.belrazo.binder.ui.meet

import app.page.BaseView

interface StartCoBrowseView : BaseView {

    fun showLoading()

    fun hideLoading()

}
