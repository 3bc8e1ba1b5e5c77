/*
 * Shows a workflow template's steps in preview mode on a workflow details screen. newInstance
 * copies the template into a UserBinderVO and stores it, parcel-wrapped, under "UserBinderVO";
 * userBinderArgument unwraps it back into a UserBinder whenever it is read. providePreviewArgs
 * uses that template to pass role labels to each step preview, and a 403 or 404 load error closes
 * the screen.
 */
package com.belrazo.binder.ui.mitalio

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import app.model2.User
import app.model2.UserBinder
import app.model2.WorkflowStep
import com.belrazo.binder.ui.vo.UserBinderVO
import app.page.BaseFragment
import app.conversation.WorkflowDetailsFragment
import parcel.ParcelUtils

class WorkflowTemplateFragment : WorkflowDetailsFragment() {
    override val isToolbarVisible: Boolean
        get() = false

    override val isBackToHomeVisible: Boolean
        get() = canGoBack

    private val canGoBack = true

    override fun getAssignees(step: WorkflowStep): List<User?>? = step.assignees

    /** A template's steps are only previewed here: none is edited. */
    override fun isPreviewMode(): Boolean = true

    // Read from the fragment arguments on every access
    private val userBinderArgument: UserBinder?
        get() = ParcelUtils.unwrap<UserBinderVO>(
            arguments?.let {
                // From API 33 the class-typed getParcelable is used; older releases use the
                // untyped form.
                if (Build.VERSION.SDK_INT  >= 33) {
                    (it.getParcelable(
                        "UserBinderVO",
                        Parcelable::class.java
                    ) as? Parcelable)
                 } else {
                    it.getParcelable<Parcelable>(
                        "UserBinderVO"
                    ) as? Parcelable
                 }
            }
            
        )?.let {TemplateVO -> TemplateVO.toUserBinder()
        }

    companion object {
        fun newInstance(template: UserBinder?): Fragment {
            val fragment = WorkflowTemplateFragment()
            // With a null template no arguments are set, so userBinderArgument is null and
            // previews receive only the preview type.
            if (template != null) {
                val arguments = Bundle()
                val templateVO = UserBinderVO()
                templateVO.copyFrom(template)
                arguments.putParcelable(
                    "UserBinderVO",
                    ParcelUtils.wrap(templateVO)
                )
                fragment.arguments = arguments
            }
            return fragment
        }
    }

    override fun onDataChanged() {
    }

    override fun onLoadError(errorCode: Int, message: String?) {
        // Other codes are ignored and the screen stays open.
        when (errorCode) {
            403,
            404,
            -> {
                finish()
            }
            else -> {
            }
        }
    }

    override fun providePreviewArgs(step: WorkflowStep, args: Bundle?) {
        args?.putInt("workflow_preview_type", 100)

        // The getter re-reads and unwraps the arguments on every access, so this check and the
        // next line each build their own UserBinder.
        if (userBinderArgument != null) {
            val roleLabels = userBinderArgument?.workflow?.roleLabels
            roleLabels?.let { args?.putParcelable("workflow_role_labels", ParcelUtils.wrap(it)) }
        }
    }
}
