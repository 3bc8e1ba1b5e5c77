package app.mitalio

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.conversation.WorkflowDetailsFragment
import com.belrazo.binder.ui.vo.UserBinderVO
import parcel.ParcelUtils

/**
 * The workflow tab of a flow template's preview: the steps and milestones of the template that
 * the activity's CreateFlowViewModel holds.
 */
class WorkflowTab : WorkflowDetailsFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val template = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java).workflowBoard
        if (arguments == null && template != null) {
            arguments = Bundle().apply {
                putParcelable(UserBinderVO.NAME, ParcelUtils.wrap(UserBinderVO().apply { copyFrom(template) }))
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun isPreviewMode(): Boolean = true
}
