/*
 * Gives BaseActionFragment the new-approval screen's request origin, icon, title and view model.
 * newInstance packs the destination binder id and that same origin into the fragment's arguments.
 */
package approval

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.R
import com.belrazo.binder.ui.action.BaseActionFragment

/** The first screen of a new approval: title, description and files, then the assignees. */
class ApprovalFragment : BaseActionFragment<ApprovalViewModel>() {

    override fun getRequestFrom(): String? {
        return REQUEST_FROM
    }

    override fun getIconRes(): Int {
        return R.drawable.ic_approval
    }

    override fun getTitleText(): String? {
        return requireContext().getString(R.string.new_approval)
    }

    override fun createViewModel(): ApprovalViewModel {
        // Scoped to the activity, so other fragments of that activity share this ApprovalViewModel
        // and its state.
        return ViewModelProvider(requireActivity()).get(ApprovalViewModel::class.java)
    }

    companion object {
        private const val REQUEST_FROM = "NEW_APPROVAL"

        fun newInstance(destBinderId: String?): Fragment {
            val fragment = ApprovalFragment()
            val args = Bundle()
            // A null destination is stored as "", so the argument is always present.
            args.putString("dest_binder_id", destBinderId ?: "")
            args.putString("REQUEST_FROM", REQUEST_FROM)
            fragment.arguments = args
            return fragment
        }
    }
}
