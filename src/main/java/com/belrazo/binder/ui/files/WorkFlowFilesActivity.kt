/*
 * Hosts FilesFragment under a toolbar and hands it the launching intent's extras as its arguments.
 * createIntent builds those extras: a wrapped UserBinderVO copied from the binder, an optional
 * wrapped BinderFolderVO and an is_from_workflow flag set to true. Toolbar navigation acts as
 * back.
 */
package com.belrazo.binder.ui.files

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.model2.FolderItem
import app.model2.UserBinder
import app.page.BaseActivity
import app.res.R
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.UserBinderVO
import parcel.ParcelUtils

class WorkFlowFilesActivity : BaseActivity() {
    private lateinit var mToolbar:Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workflow_files)

        mToolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(mToolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        // Navigation taps take the same path as the system back action.
        mToolbar.setNavigationOnClickListener { view: View -> onNavigationClick(this, view) }

        val fm = supportFragmentManager
        // Skipped on recreation because the fragment manager restores the existing FilesFragment.
        if (savedInstanceState == null) {
            val files = FilesFragment.newInstance()
            // Replaces the empty bundle from newInstance with the intent extras, which carry the
            // UserBinderVO entry that FilesFragment.onCreate requires.
            files.arguments = intent.extras
            fm.beginTransaction().add(
                R.id.fragment_container,
                files
            ).commit()
            fm.executePendingTransactions()
        }
    }

    private fun onNavigationClick(activity: WorkFlowFilesActivity, view: View?) {
        activity.onBackPressed()
    }

    companion object {

        @JvmStatic
        fun createIntent(context: Context, userBinder: UserBinder,folder: FolderItem?): Intent {
            val intent = Intent(context, WorkFlowFilesActivity::class.java)
            // An Application context has no activity task, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val userBinderVO = UserBinderVO()
            userBinderVO.copyFrom(userBinder)
            intent.putExtra(
                "UserBinderVO",
                ParcelUtils.wrap(userBinderVO)
            )
            // A null folder leaves out the BinderFolderVO extra entirely.
            folder?.let {
                val folderVO = BinderFolderVO()
                folderVO.copyFrom(folder)
                intent.putExtra("BinderFolderVO", ParcelUtils.wrap(folderVO))

            }
            intent.putExtra("is_from_workflow",true)
            return intent
        }
    }
}
