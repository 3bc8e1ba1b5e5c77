/*
 * Handles the result of looking up an e-sign object for a mock workflow step, then opens the
 * e-sign screen. On success it copies the found document into a BinderFileVO and adds several
 * entries to the caller's bundle: the file, binder and step ids, a mock flag and the step
 * document's signees. It then lets the fragment add step extras and starts ESignActivity with that
 * bundle. On error it only logs.
 */
package app.conversation

import app.page.BaseFragment
import android.os.Bundle
import app.interactor.ResultCallback
import app.model2.SignDocument
import app.model2.WorkflowStep
import app.model2.Submission
import app.model2.Workflow
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.util.Log
import parcel.ParcelUtils

internal class ESignObjectCallback : ResultCallback<SignDocument> {
    /**
     * Bundle supplied by the caller, which may already hold keys such as the mock signature id;
     * onSuccess adds to it and passes it on.
     */
    private val bundle: Bundle
    private val signDocument: SignDocument
    private val step: WorkflowStep
    private val workflow: Workflow
    private val fragment: WorkflowDetailsFragment

    override fun onSuccess(binderFileVO: SignDocument?) {
        Log.d("WorkflowFragment", "findESignObject: success")
        val binderFileVO2 = BinderFileVO()
        binderFileVO2.copyFrom(binderFileVO)
        bundle.putParcelable("BinderFileVO", ParcelUtils.wrap(binderFileVO2))
        bundle.putString("binderId", binderFileVO?.objectId)
        // True only when the step status is 0.
        bundle.putBoolean("workflow_step_object_mock", step.status == 0)
        bundle.putString("workflow_binder_id", fragment.mUserBinder.binderId)
        val arrayList: ArrayList<BinderSigneeVO> = ArrayList<BinderSigneeVO>()
        // Signees come from the step's own document, not from the found object; a null list still
        // puts an empty list in the bundle.
        val realSignees: List<Submission>? = signDocument.signees
        if (realSignees != null) {
            for (signeeVO in realSignees) {
                val binderSigneeVO: BinderSigneeVO = BinderSigneeVO()
                binderSigneeVO.copyFrom(signeeVO)
                arrayList.add(binderSigneeVO)
            }
        }
        Log.d("WorkflowFragment", "openESignTemplate: signees=$arrayList")
        bundle.putParcelable("workflow_esign_real_signees", ParcelUtils.wrap(arrayList))
        bundle.putString("workflow_step_id", step.id)
        // The workflow id and the step id are also stored under the skip-sequential-order keys, so
        // the step id is present under two keys.
        bundle.putString("work_flow_binder_id_for_skip_sequential_order", workflow.objectId)
        bundle.putString("work_flow_step_id_for_skip_sequential_order", step.id)

        // Runs after every key above is set, so any extra the fragment puts under the same key
        // replaces the earlier value.
        fragment.putStepExtras(step, bundle)

        val eSignActivityFactory: ESignActivity.Companion = ESignActivity.Companion
        val requireActivity = fragment.requireActivity()
        fragment.startActivity(
            eSignActivityFactory.createIntentWithArgs(requireActivity, binderFileVO?.objectId, binderFileVO, 4, bundle)
        )
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.e("WorkflowFragment", "findESignObject: errorCode=$errorCode, message=$message")
    }

    constructor(
        bundle: Bundle,
        step: WorkflowStep,
        fragment: WorkflowDetailsFragment,
        signDocument: SignDocument,
        workflow: Workflow
    ) {
        this.bundle = bundle
        this.step = step
        this.fragment = fragment
        this.signDocument = signDocument
        this.workflow = workflow
    }
}
