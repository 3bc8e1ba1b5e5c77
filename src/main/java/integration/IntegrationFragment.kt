/*
 * Gives BaseActionFragment what it needs for a new integration action: the request tag, the icon,
 * a title from the type-78 feed handler built with no subtype, and the view model. newInstance
 * packs the destination binder id and the same request tag into the arguments.
 */
package integration

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.integration.IntegrationViewModel
import app.feed.action.FeedHandler
import app.feed.action.HandlerProvider
import app.res.R
import com.belrazo.binder.ui.action.BaseActionFragment

/** The first screen of a new action of this kind; Next goes on to the assignees screen. */
class IntegrationFragment : BaseActionFragment<IntegrationViewModel>() {

    override fun getRequestFrom(): String? {
        return REQUEST_FROM
    }

    override fun getIconRes(): Int {
        return R.drawable.ic_integration_action
    }

    override fun getTitleText(): String? {
        return FeedHandler.Defaults.createForSubtype(HandlerProvider.forType(78), requireContext(), null).newTitle()
    }

    override fun createViewModel(): IntegrationViewModel {
        // The view model is scoped to the activity, so other screens of the same activity get this
        // same instance.
        return ViewModelProvider(requireActivity()).get(IntegrationViewModel::class.java)
    }

    companion object {
        private const val REQUEST_FROM = "NEW_INTEGRATION"

        fun newInstance(destBinderId: String?): Fragment {
            val fragment = IntegrationFragment()
            val args = Bundle()
            // A null destination binder id is stored as "", so the argument is always present.
            args.putString("dest_binder_id", destBinderId ?: "")
            args.putString("REQUEST_FROM", REQUEST_FROM)
            fragment.arguments = args
            return fragment
        }
    }
}
