package com.talmelor.service.docusign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.model2.UserBinder
import com.belrazo.binder.ui.common.MXStackActivity

/**
 * The e-sign envelope screens of a binder: a stack activity whose first screen is the envelope
 * tabs, with the binder's id as "binder_id".
 */
class DSActivity : MXStackActivity() {

    companion object {
        @JvmStatic
        fun newInstance(context: Context, userBinder: UserBinder): Intent {
            val args = Bundle()
            args.putString("binder_id", userBinder.boardId)
            return Intent(context, DSActivity::class.java)
                .putExtra("primary_fragment_clazz", "com.talmelor.service.docusign.EnvelopeTabsFragment")
                .putExtra("primary_fragment_args", args)
        }

        /** The same screens for a binder id, with the caller's extras handed on to the first screen. */
        @JvmStatic
        fun createIntent(context: Context, args: Bundle, binderId: String?): Intent {
            args.putString("binder_id", binderId)
            return Intent(context, DSActivity::class.java)
                .putExtra("primary_fragment_clazz", "com.talmelor.service.docusign.EnvelopeTabsFragment")
                .putExtra("primary_fragment_args", args)
        }
    }
}
