/*
 * Shows one of four signature screens, chosen by the "arg_type" extra that the companion factories
 * put into the launching intent. While it exists it listens for the local close broadcast that
 * CreateSignActivity sends, and finishes when it arrives. The factories also keep the caller's
 * application context in a companion field, which is cleared when a finishing activity pauses or
 * is destroyed.
 */
package com.belrazo.binder.ui.pageview.sign

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import broadcast.BroadcastSender
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.util.Log
import app.interactor.AppContext
import app.model2.SignDocument
import app.page.BaseActivity
import parcel.ParcelUtils
import app.res.R
import app.signature.SelectSignersFragment
import app.signature.SignatureFragment
import com.belrazo.binder.ui.util.DialogUtils

class ESignActivity : BaseActivity() {
    /**
     * Registered in onCreate and unregistered in onDestroy; it still checks the action, even
     * though the filter already limits it to that one action.
     */
    private val closeReceiver = object :BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            if ("action_close_page_from_content_library" == intent.action) {
                Log.i("ESignActivity", "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY")
                finish()
            }
        }
    }

    companion object {
        // Caller's context, released once the activity finishes
        private var sharedContext: Context? = null

        /**
         * arg is merged first here, so binderId, BinderFileVO, arg_type and the edit flag put
         * afterwards override same-named keys in arg, and edit mode is always true.
         */
        @JvmStatic
        fun createIntentWithArgs(
            context: Context,
            binderId: String?,
            signatureFile: SignDocument?,
            type: Int,
            arg: Bundle
        ): Intent {
            initContext(context)
            val i = Intent(context, ESignActivity::class.java)
            i.putExtras(arg)
            i.putExtra("binderId", binderId)
            if (signatureFile != null) {
                val sign = BinderFileVO()
                sign.objectId = signatureFile.objectId
                sign.itemId = signatureFile.id
                // The file travels as a BinderFileVO holding only its object id and item id,
                // wrapped by ParcelUtils so it can go into the intent.
                i.putExtra("BinderFileVO", ParcelUtils.wrap(sign))
            }
            i.putExtra("arg_type", type)
            i.putExtra("e_sign_is_edit", true)
            // An Application context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return i
        }

        @JvmStatic
        fun createIntent(
            context: Context,
            binderId: String?,
            signatureFile: SignDocument?,
            type: Int
        ): Intent {
            // Plain creation passes no original ids, no extra args and an edit flag of false.
            return createEditIntent(
                context,
                binderId,
                signatureFile,
                null,
                null,
                type,
                isEdit = false,
                arg = null
            )
        }

        @JvmStatic
        fun createEditIntent(
            context: Context,
            binderId: String?,
            signatureFile: SignDocument?,
            orgSignatureId: String?,
            orgBinderId: String?,
            type: Int,
            isEdit: Boolean,
            arg: Bundle?
        ): Intent {
            initContext(context)
            val i = Intent(context, ESignActivity::class.java)
            i.putExtra("binderId", binderId)
            if (signatureFile != null) {
                val sign = BinderFileVO()
                sign.objectId = (signatureFile.objectId)
                sign.itemId = (signatureFile.id)
                i.putExtra("BinderFileVO", ParcelUtils.wrap(sign))
            }
            i.putExtra("edit_org_binder_id", orgBinderId)
            i.putExtra("edit_org_signature_id", orgSignatureId)
            i.putExtra("arg_type", type)
            i.putExtra("e_sign_is_edit", isEdit)
            // Unlike createIntentWithArgs, arg is merged last here, so its keys override any of
            // the extras set above.
            if (arg != null) {
                i.putExtras(arg)
            }
            if (context is Application) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return i
        }

        fun initContext(application: Context) {
            // Whatever context is passed, only its application context is kept.
            sharedContext = application.applicationContext
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter("action_close_page_from_content_library")
        BroadcastSender.getInstance(this).registerReceiver(closeReceiver, intentFilter)

        setContentView(R.layout.activity_esign)
        if (savedInstanceState == null) {
            // The default of 2 opens SignatureFragment; values outside 1 to 4 add no fragment,
            // which leaves the container empty.
            val action = intent.getIntExtra("arg_type", 2)
            val fragment = when (action) {
                1 -> {
                    SignaturePageFragment.create(
                        intent?.extras
                    )
                }
                2 -> {
                    SignatureFragment.create(
                        intent?.extras
                    )
                }
                3 -> {
                    SignNextPageFragment.create(
                        intent?.extras
                    )
                }
                4 -> {
                    // Only type 4 calls DialogUtils.setFullScreenMode with false before showing
                    // SelectSignersFragment.
                    DialogUtils.setFullScreenMode(false, this)
                    SelectSignersFragment.newInstance(intent.extras)
                }
                else -> null
            }

            if (fragment != null) {
                supportFragmentManager
                    .beginTransaction().replace(R.id.fragment_container, fragment)
                    .commit()
                supportFragmentManager.executePendingTransactions()
            }
        }
    }

    override fun onDestroy() {
        // isFinishing tells a real exit apart from a configuration change, so the stored context
        // survives recreation.
        if(isFinishing){
            sharedContext?.let {
                Log.d("ESignActivity", "onDestroy: releasing $it...")
            }
            sharedContext = null
        }
        super.onDestroy()
        BroadcastSender.getInstance(this).unregisterReceiver(closeReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Clearing here as well drops the context as soon as a finishing activity pauses, before
        // onDestroy runs.
        if (isFinishing) {
            sharedContext?.let {
                Log.d("ESignActivity", "onPause: releasing $it...")
            }
            sharedContext = null
        }
    }
}
