package com.belrazo.binder.ui.action

import app.livedata.SingleEventLiveData

/**
 * A one-shot event stream of the action screens: each observer hears only the values set after it
 * registered. Values are set from the view model with value=.
 */
class ActionEvent<T> : SingleEventLiveData<T>() {

    init {
        // A null value is an event too: the file lists send it when they are loaded anew.
        allowNull = true
    }

    public override fun setValue(value: T) {
        super.setValue(value)
    }
}
