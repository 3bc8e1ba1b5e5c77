package flow

import com.belrazo.binder.ui.action.ActionStatus

/** The status of creating a workspace from a template, as the builder's preview reads it. */
typealias CommitState = ActionStatus
