package com.belrazo.binder.ui.freemium.memberlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import app.binder.share.BinderShareViewModel
import app.binder.share.BinderViewModelFactory
import app.media2.DisplayNames
import app.page.BaseActivity
import app.res.R

/**
 * The members of a workspace, one row each, as the share model of the binder lists them. The
 * model is made here from the binder id, so the fragments this screen hosts (RoleAssignFragment)
 * share it. While the flow has roles that no one fills, the menu offers to assign them.
 */
class WorkspaceMembersActivity : BaseActivity() {

    private lateinit var viewModel: BinderShareViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binderId = intent.getStringExtra(EXTRA_BINDER_ID) ?: ""
        viewModel = ViewModelProvider(this, BinderViewModelFactory(binderId)).get(BinderShareViewModel::class.java)
        setTitle(R.string.ws_members)

        val rows = ArrayList<String>()
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        val list = ListView(this)
        list.adapter = adapter
        setContentView(list)

        viewModel.users.observe(this) { users ->
            rows.clear()
            users?.forEach { rows.add(DisplayNames.contactDisplayName(it)) }
            adapter.notifyDataSetChanged()
        }
        viewModel.unassignedRoles.observe(this) { invalidateOptionsMenu() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!viewModel.unassignedRoles.value.isNullOrEmpty()) {
            menu.add(Menu.NONE, R.id.menu_assign_roles, Menu.NONE, R.string.ms_action_assign)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_assign_roles) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, RoleAssignFragment.createFragment())
                .addToBackStack(null)
                .commit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val EXTRA_BINDER_ID = "binder_object_id"

        @JvmStatic
        fun createIntent(context: Context, binderObjectId: String?): Intent {
            return Intent(context, WorkspaceMembersActivity::class.java)
                .putExtra(EXTRA_BINDER_ID, binderObjectId)
        }
    }
}
