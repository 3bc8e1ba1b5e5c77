package com.belrazo.binder.ui.meet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.page.BaseFragment
import com.belrazo.mxcb.CoBrowseTab

/**
 * The running co-browse's tabs, opened by the co-browse screen's tabs button: a tapped tab's page
 * is shown in the co-browse, a closed one is closed there.
 */
class ItemTitles : BaseFragment(), TabCallbacks {

    private val adapter = CoBrowseTabAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        adapter.tabs = LiveMeetManager.getInstance().coBrowseProvider?.tabs ?: emptyList()
        list.adapter = adapter
        return list
    }

    override fun onTabAdded(tab: CoBrowseTab) {
        LiveMeetManager.getInstance().coBrowseProvider?.loadUrl(tab.subtitle, null)
        activity?.finish()
    }

    override fun onTabRemoved(tab: CoBrowseTab) {
        LiveMeetManager.getInstance().coBrowseProvider?.closeTab(tab)
        adapter.tabs = LiveMeetManager.getInstance().coBrowseProvider?.tabs ?: emptyList()
        adapter.notifyDataSetChanged()
    }
}
