/*
 * Receives notice when a co-browse tab is added or removed.
 */
package com.belrazo.binder.ui.meet

import com.belrazo.mxcb.CoBrowseTab

interface TabCallbacks {
    fun onTabAdded(tab: CoBrowseTab)
    fun onTabRemoved(tab: CoBrowseTab)
}
