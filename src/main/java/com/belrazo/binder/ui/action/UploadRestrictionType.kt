package com.belrazo.binder.ui.action

/** The name UploadVideoCallback gives the alert states of the action screens. */
internal typealias UploadRestrictionType = ActionAlertType
