/*
 * Presenter contract over StartCoBrowseView that supplies tabs and handles selecting, closing and
 * an empty list.
 */
package com.belrazo.binder.ui.meet

import app.page.Presenter
import com.belrazo.mxcb.CoBrowseTab

interface CoBrowseTabsView: Presenter<StartCoBrowseView, Void> {

    fun getTabs(): List<CoBrowseTab>

    fun showEmptyState()

    fun onTabSelected(tab: CoBrowseTab)

    fun onTabClosed(tab: CoBrowseTab)

}
