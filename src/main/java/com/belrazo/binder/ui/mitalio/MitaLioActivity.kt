/*
 * Flow library screen. If the intent carries a wrapped folder, it is stored as
 * FlowTemplateViewModel.selectedTemplate and the screen opens on FlowFolderTemplateListFragment;
 * otherwise it opens on TemplateListFragment. Both fragments receive the full intent extras. The
 * toolbar title and navigation icon are worked out again from the top fragment on each back stack
 * change. The activity stays registered with EventBus from onCreate to onDestroy, and a Payload
 * with code 235 finishes it.
 */
package com.belrazo.binder.ui.mitalio

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.model.Payload
import app.model2.UserBinder
import app.page.BaseActivity
import app.res.R
import parcel.ParcelUtils

class MitaLioActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbar: MaterialToolbar

    /**
     * Set in onCreate before refreshToolbar runs, which reads selectedTemplate from it.
     */
    lateinit var viewModel: FlowTemplateViewModel

    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d("MitaLioActivity", "refreshToolbar: count=$count")

        val current = this.supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("MitaLioActivity", "refreshToolbar: current=$current")

        // Folder list: the title is the selected folder's display name and the icon is a back
        // arrow; returning early skips the library title logic.
        if (current is FlowFolderTemplateListFragment) {
            if (viewModel.selectedTemplate != null) {
                val template = viewModel.selectedTemplate
                setTitle(template?.displayName)
            }
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
            return
        }

        // The title depends on whether the launch intent has a blank workspace id. For example, a
        // non-empty "blank_workspace_id" selects flow_library_blank_workspace.
        if (current is TemplateListFragment) {
            setTitle(if (TextUtils.isEmpty(this.intent?.getStringExtra("blank_workspace_id")))
                R.string.flow_library
            else
                R.string.flow_library_blank_workspace
            )
            toolbar.setNavigationIcon(R.drawable.ic_close)
        }
    }

    public override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow_library)
        // The view model must exist before the extras are read, because the folder goes into
        // selectedTemplate.
        viewModel = ViewModelProvider(this).get(FlowTemplateViewModel::class.java)
        val extras = this.intent.getExtras()
        // The key is checked first, so a launch without a folder never reaches unwrap.
        if ((extras != null) && extras.containsKey("UserBinderVO")) {
            val extras = this.intent.getExtras()
            val userBinderVO: UserBinderVO? =
                ParcelUtils.unwrap(extras?.getParcelable<Parcelable?>("UserBinderVO")) as UserBinderVO?
            if (userBinderVO != null)
                viewModel.selectedTemplate = userBinderVO.toUserBinder()
        }
        toolbar = findViewById<MaterialToolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        toolbar.setNavigationOnClickListener(View.OnClickListener { v -> this.onBackPressed() })

        if (savedInstanceState == null) {
            //如果畫面已經旋轉, 則保持現有的 fragments
            val listFragment: Fragment
            // The first fragment depends on selectedTemplate. After rotation, savedInstanceState
            // is non-null and the restored fragment is kept instead.
            if (viewModel.selectedTemplate != null)
                listFragment = FlowFolderTemplateListFragment.newInstance(
                    this.intent?.extras
                )
            else
                listFragment = TemplateListFragment.newInstance(this.intent?.extras)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, listFragment)
                .commit();
            // Runs the add right away, so refreshToolbar below sees the new fragment.
            supportFragmentManager.executePendingTransactions()
        }
        supportFragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * EventBus calls this public method for each posted Payload. Only code 235 has an effect;
     * other codes are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        if (event.code == 235) {
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun getStartIntent(
            context: Context,
            blankWorkspaceId: String?,
            folder: UserBinder?
        ): Intent {
            val intent = Intent(context, MitaLioActivity::class.java)
            if (context is Application)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (!TextUtils.isEmpty(blankWorkspaceId))
                intent.putExtra("blank_workspace_id", blankWorkspaceId)
            // The folder goes into a Bundle under the same key that onCreate checks. Unlike the
            // other start intents, no isBoardType200 check is made.
            if (folder != null) {
                val bundle = Bundle()
                val userBinderVO = UserBinderVO()
                userBinderVO.copyFrom(folder)
                bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO))
                intent.putExtras(bundle)
            }
            return intent
        }
    }

}
