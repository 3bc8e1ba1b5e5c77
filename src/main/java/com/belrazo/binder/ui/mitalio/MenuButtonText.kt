package com.belrazo.binder.ui.mitalio

import com.belrazo.binder.ui.widget.MenuButton

/** The button's label, as the flow screens set it. */
var MenuButton.text: CharSequence
    get() = getText()
    set(value) = setText(value)
