package app.integration

import com.belrazo.binder.ui.action.TransactionViewModel

/** The view model of a new integration action: a transaction whose steps the assignees screen builds. */
class IntegrationViewModel : TransactionViewModel()
