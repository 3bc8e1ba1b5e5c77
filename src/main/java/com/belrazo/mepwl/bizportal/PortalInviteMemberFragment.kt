package com.belrazo.mepwl.bizportal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.binder2.MepCoreManager
import app.page.BaseFragment
import app.res.MEPClient
import app.res.R
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepwl.bizportal.builder.BuildWorkspaceActivity
import com.belrazo.mepwl.bizportal.setup.PortalSetupViewModel
import resource.Resource.ResourceStatus

/**
 * The portal setup page after the details (the nav graph's portalInviteMember): its button creates
 * the portal with the details page's arguments (fullName, orgName, pass); once the owner is signed
 * in to it, the home screen opens with the workspace builder over it (offering the templates of the
 * org that the new org's settings name, Shared_Templates_ID), and setup ends.
 */
class PortalInviteMemberFragment : BaseFragment() {

    private lateinit var viewModel: PortalSetupViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(PortalSetupViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_portal_invite_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.findViewById<View>(R.id.btn_continue).setOnClickListener {
            viewModel.createPortal(args.getString("fullName", ""), args.getString("orgName", ""), args.getString("pass"))
        }
        viewModel.portalLiveData.observe(viewLifecycleOwner) { response ->
            when (response.status) {
                ResourceStatus.REQUESTING -> showProgress()
                ResourceStatus.COMPLETED -> {
                    hideProgress()
                    MEPClient.showMainWindow(requireActivity())
                    // the templates offered are those the new org's settings name as shared (per app version)
                    val sharedTemplates = MepCoreManager.getInstance().orgConfig
                            .getSharedTemplateId(UiUtils.getAppVersionName(requireContext()))
                    startActivity(BuildWorkspaceActivity.createIntent(requireContext(), sharedTemplates))
                    requireActivity().finish()
                }
                ResourceStatus.FAILED -> {
                    hideProgress()
                    DialogUtils.showErrorAlert(requireContext())
                }
                else -> hideProgress()
            }
        }
    }
}
