/*
 * States of a commit; WorkflowUpdateCallback sets FAILED when a workflow update fails.
 */
package com.belrazo.binder.ui.action

enum class ActionStatus {
    COMMITTING, COMMITTED, FAILED, FLOW_STEP_INVALID_STATUS, SWITCHING_TEMPLATE
}
