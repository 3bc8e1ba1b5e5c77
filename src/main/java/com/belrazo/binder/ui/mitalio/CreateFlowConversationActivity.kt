/*
 * Runs the multi-screen flow for creating a flow conversation from a template. It reads a wrapped
 * template and a blank workspace id from the launch intent and hands them, with the current user's
 * id, to an activity-scoped CreateFlowViewModel that the fragments can share. The first screen is
 * AssignRolesFragment. On every back stack change, the fragment now in the container decides the
 * navigation icon, the title and whether the view stub is shown. getStartIntent builds the
 * matching intent and attaches the template only when isBoardType200 is true.
 */
package com.belrazo.binder.ui.mitalio

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.interactor.MyProfileInteractorImpl
import app.mitalio.CreateFlowViewModel
import app.model2.UserBinder
import app.page.BaseActivity
import app.res.R
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import parcel.ParcelUtils

class CreateFlowConversationActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView
    private lateinit var viewStub: View

    /**
     * Reads the id that getStartIntent stores only when it is non-empty.
     */
    private val blankWorkspaceId: String?
        get() = if (intent != null)
            intent.getStringExtra("blank_workspace_id")
        else
            null

    /**
     * Each access rebuilds a new UserBinder from the wrapped UserBinderVO extra.
     */
    private val template: UserBinder?
        get() {
            val parcelable = if (intent != null)
                // API 33 and later use the class-typed overload; older versions fall back to the
                // untyped call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra("UserBinderVO", Parcelable::class.java)
                else
                    intent.getParcelableExtra<Parcelable?>("UserBinderVO")
            else
                null

            val userBinderVO = ParcelUtils.unwrap(parcelable) as UserBinderVO?
            return userBinderVO?.toUserBinder()
        }

    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d("CreateFlowConversation", "refreshToolbar: count=" + count)
        // Back stack entries exist only after later screens are pushed, because the first fragment
        // is added without addToBackStack. For example, with AssignRolesFragment alone the count
        // is 0 and the close icon is shown.
        if (count > 0) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close)
        }
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("CreateFlowConversation", "refreshToolbar: current=" + current)
        var previewing = false;
        // Any other fragment type leaves the current title unchanged.
        if (current is AssignRolesFragment) {
            toolbarTitle.setText(getString(R.string.assign_roles).capitalizeWords())
        } else if (current is AddDetailsFragment) {
            toolbarTitle.setText(getString(R.string.add_details).capitalizeWords())
        } else if (current is FlowPreviewFragment) {
            previewing = true
            toolbarTitle.setText(getString(R.string.flow_preview_create).capitalizeWords())
        }
        // The view stub is visible only while FlowPreviewFragment is on top.
        if (!previewing) {
            viewStub.setVisibility(View.GONE)
        } else {
            viewStub.setVisibility(View.VISIBLE)
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_flow_conversation)

        toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbarTitle = toolbar.findViewById<AppCompatTextView>(R.id.toolbar_title)!!
        setSupportActionBar(toolbar)
        getSupportActionBar()?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        // The navigation icon acts like the back key: it pops a fragment while entries exist and
        // otherwise leaves the activity.
        toolbar.setNavigationOnClickListener(View.OnClickListener { v ->
            onBackPressed()
        })

        viewStub = findViewById<View>(R.id.view_stub)!!
        // The model outlives rotation, but these fields are reassigned from the intent on every
        // onCreate.
        val model = ViewModelProvider(this).get(CreateFlowViewModel::class.java)
        model.workflowBoard = template
        model.binderId = blankWorkspaceId
        model.setCreatorId(MyProfileInteractorImpl.getInstance().currentUser.userId)
        if (savedInstanceState == null) {
            //如果畫面已經旋轉, 則保持現有的 fragments
            val assignRolesFragment = AssignRolesFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, assignRolesFragment)
                .commit()
            // Runs the add right away, so the refreshToolbar call below already finds
            // AssignRolesFragment in the container.
            supportFragmentManager.executePendingTransactions()
        }

        // Registered after the initial add, so every later push or pop re-runs refreshToolbar.
        supportFragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
    }


    companion object {
        fun getStartIntent(
            context: Context,
            template: UserBinder?,
            blankWorkspaceId: String?
        ): Intent {
            val intent = Intent(context, CreateFlowConversationActivity::class.java)
            // Starting an activity from an application context requires a new task.
            if (context is Application)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A template whose isBoardType200 is false only logs a warning, and the extra is left
            // out.
            if (template != null) {
                if (!template.isBoardType200) {
                    Log.w("CreateFlowConversation", "getStartIntent: not a workflow template!")
                } else {
                    val userBinderVO = UserBinderVO()
                    userBinderVO.copyFrom(template)
                    val parcelable: Parcelable = ParcelUtils.wrap(userBinderVO)
                    intent.putExtra("UserBinderVO", parcelable)
                }
            }
            // An empty id is not stored, so blankWorkspaceId reads null for it.
            if (!TextUtils.isEmpty(blankWorkspaceId))
                intent.putExtra("blank_workspace_id", blankWorkspaceId)
            return intent;
        }
    }

}
