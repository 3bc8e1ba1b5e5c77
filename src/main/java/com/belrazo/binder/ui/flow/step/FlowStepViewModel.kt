/*
 * Holds one workflow step for a screen, works out the step that comes after it, and keeps an
 * ActionObjectSubscriber subscribed while that step's data is in use. subscribeStep records the
 * step and uses its order number as progress. When the step names a workflow, it also rebuilds a
 * Workflow from the step's fields, caches the step's order index and subscribes to the step's base
 * object. attachWorkflow can subscribe a whole workflow instead. The attached flag records whether
 * either subscription happened, so onCleared cleans up the subscriber only in that case.
 */
package com.belrazo.binder.ui.flow.step

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import app.action2.ActionObjectSubscriber
import app.media2.WorkflowUtil
import app.model2.Workflow
import app.model2.WorkflowStep
import com.belrazo.util.Log

class FlowStepViewModel : ViewModel() {
    var workflow: Workflow? = null
        private set
    var stepProgress: Float = 0f
        private set
    private var step: WorkflowStep? = null
    private val binder = ActionObjectSubscriber()
    private var attached = false
    var cachedStepIndex: Int = 0
        private set

    /**
     * Static handle to a view model; onCleared resets it to null.
     */
    companion object {
        @JvmStatic
        var instance: FlowStepViewModel? = null
    }

    /**
     * Returns the step after the subscribed one, not the subscribed step itself. It stays null
     * until subscribeStep has set both step and workflow; attachWorkflow alone does not set the
     * workflow property.
     */
    val currentStep: WorkflowStep?
        get() {
            // Local copies let the null checks smart-cast these mutable properties.
            val workflow = this.workflow
            val currentStep = this.step
            return if (workflow != null && currentStep != null)
                WorkflowUtil.getNextStep(workflow, currentStep)
            else
                null
        }

    /**
     * True only once a subscription was made and the subscriber reports binder items.
     */
    val isCacheReady: Boolean
        get() = attached && binder.hasBinderItems

    fun attachWorkflow(workflow: Workflow?) {
        if (workflow != null) {
            binder.subscribeToWorkflow(workflow)
            attached = true
        }
    }

    fun subscribeStep(step: WorkflowStep) {
        Log.d("SelectActionType", "subscribe: ")
        this.step = step
        stepProgress = step.orderNumber
        // When step.workflow is empty, workflow and cachedStepIndex keep their earlier values and
        // no base object subscription is made.
        if (!TextUtils.isEmpty(step.workflow)) {
            workflow = Workflow(step.objectId, step.workflow)
            cachedStepIndex = WorkflowUtil.getStepOrderIndex(workflow as Workflow, step)
            Log.d("SelectActionType", "subscribe: cachedStepIndex=" + cachedStepIndex);
            val baseObject = step.baseObject
            if (baseObject != null) {
                binder.subscribeToBaseObject(baseObject)
                attached = true
            }
        }
    }

    override fun onCleared() {
        Log.d("SelectActionType", "onCleared: ");
        if (attached) {
            binder.cleanup()
            attached = false
        }
        // The workflow is dropped even when nothing was attached.
        workflow = null
        instance = null
        super.onCleared()
    }
}
