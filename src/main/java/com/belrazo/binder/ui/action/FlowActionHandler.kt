/*
 * Interface for driving a flow: submit a step with optional JSON data, commit with optional
 * callbacks, and refresh.
 */
package com.belrazo.binder.ui.action

import app.model2.Transaction
import org.json.JSONObject

interface FlowActionHandler {
    fun submitFlowStep(customData: JSONObject?, actionSubtype: String?, step: Transaction.TransactionStep?, action: Transaction.Action?)
    /**
     * onFailure receives an error code and a message.
     */
    fun commitAction(onSuccess: (() -> Unit)?, onFailure: ((Int, String) -> Unit)?)
    fun refreshFlow()
}
