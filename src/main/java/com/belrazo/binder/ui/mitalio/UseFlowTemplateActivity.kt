/*
 * Previews one workflow template and offers a "Use" action in the toolbar. The template is read
 * once from the intent into a field, which feeds both WorkflowTemplateFragment and the toolbar
 * title taken from the template's workflow name. Tapping Use opens CreateFlowConversationActivity,
 * passing the template read again from the intent and dest_binder_id as the blank workspace id.
 * The activity stays registered with EventBus from onCreate to onDestroy, and a Payload with code
 * 235 finishes it.
 */
package com.belrazo.binder.ui.mitalio

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.model.Payload
import app.model2.UserBinder
import app.page.BaseActivity
import app.res.R
import parcel.ParcelUtils

class UseFlowTemplateActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbar: MaterialToolbar
    /**
     * Holds the toolbar menu entry whose action view is the Use button.
     */
    private lateinit var useMenuItem: MenuItem

    private var template: UserBinder? = null

    /**
     * Present only when getStartIntent received a non-empty destBinderId.
     */
    private val destBinderId: String?
        get() = if (intent != null)
            intent.getStringExtra("dest_binder_id")
        else
            null

    /**
     * Each access unwraps the intent extra again and returns a new UserBinder.
     */
    private val templateFromIntent: UserBinder?
        get() {
            val parcelable = if (intent != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra("UserBinderVO", Parcelable::class.java)
                else
                    intent.getParcelableExtra<Parcelable?>("UserBinderVO")
            else
                null

            val userBinderVO = ParcelUtils.unwrap(parcelable) as UserBinderVO?
            return userBinderVO?.toUserBinder()
        }


    /**
     * Passes templateFromIntent rather than the cached template field.
     * CreateFlowConversationActivity.getStartIntent checks isBoardType200 again and drops an empty
     * destination id.
     */
    private fun performUse() {
        Log.d("UseFlowTemplateActivity", "performUse: ");
        val intent: Intent = CreateFlowConversationActivity.getStartIntent(
            this,
            this.templateFromIntent,
            this.destBinderId
        )
        startActivity(intent)
    }

    private fun refreshToolbar() {
        Log.d(
            "UseFlowTemplateActivity",
            "refreshToolbar: count=" + supportFragmentManager.getBackStackEntryCount()
        )
        // Always a back arrow, whatever the back stack count.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)

        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("UseFlowTemplateActivity", "refreshToolbar: current=$current")

        if (current is WorkflowTemplateFragment) {
            // A missing template or workflow gives an empty title.
            val title = template?.workflow?.name ?: ""
            toolbar.setTitle(title)
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow_library)
        toolbar = findViewById<MaterialToolbar>(R.id.toolbar)!!
        toolbar.setNavigationOnClickListener(View.OnClickListener { v: View? -> onBackPressed() })
        val menu = toolbar.getMenu()
        // Added straight to the toolbar's menu, with group 2, id 1001 and order 0, because this
        // screen never calls setSupportActionBar.
        useMenuItem = menu.add(2, 1001, 0, R.string.Use)

        // A custom action view sends clicks directly to performUse instead of through
        // onOptionsItemSelected.
        val actionView = MenuButton(this)
        actionView.setText(this.getString(R.string.Use))
        actionView.setOnClickListener(View.OnClickListener { v: View? -> this.performUse() })
        useMenuItem.setActionView(actionView)
        useMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Must be set before the fragment is created and refreshToolbar runs, since both read it.
        template = this.templateFromIntent

        // On recreation, the restored fragment is kept, while the template field is still reloaded
        // above.
        if (savedInstanceState == null) {
            //如果畫面已經旋轉, 則保持現有的 fragments
            val listFragment = WorkflowTemplateFragment.newInstance(
                this.template
            )
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, listFragment)
                .commit()
            supportFragmentManager.executePendingTransactions()
        }
        supportFragmentManager.addOnBackStackChangedListener(this)
        this.refreshToolbar()
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Only code 235 has an effect: it closes this screen.
     */
    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        if (event.code == 235) {
            finish()
        }
    }

    companion object {
        fun getStartIntent(
            context: Context,
            template: UserBinder?,
            destBinderId: String?
        ): Intent {
            val intent = Intent(context, UseFlowTemplateActivity::class.java)
            if (context is Application)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A template whose isBoardType200 is false only logs a warning and is left out of the
            // intent.
            if (template != null) {
                if (!template.isBoardType200) {
                    Log.w("UseFlowTemplateActivity", "getStartIntent: not a workflow template!");
                } else {
                    val userBinderVO = UserBinderVO()
                    userBinderVO.copyFrom(template)
                    val parcelable: Parcelable = ParcelUtils.wrap(userBinderVO)
                    intent.putExtra("UserBinderVO", parcelable)
                }
            }
            if (!TextUtils.isEmpty(destBinderId))
                intent.putExtra("dest_binder_id", destBinderId)
            return intent
        }
    }
}
