/*
 * Selects which URL FormFragment loads and whether preview mode is added.
 */
package com.belrazo.binder.ui.form

enum class FormViewType {
    TEMPLATE_PREVIEW,
    FORM_PREVIEW,
    FORM_FILLING,
    RESPONSE
}
