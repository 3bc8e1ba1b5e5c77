package com.belrazo.binder.ui.pageview.sign.stamp

import app.model2.Stamp

/**
 * The state of a stamp list, upload, removal or transparency job that StampViewModel posts and
 * SelectStampFragment observes. A failed removal carries the stamp it failed on.
 */
sealed class Callback<out T> {
    object Loading : Callback<Nothing>()

    class Success<out T>(val data: T? = null) : Callback<T>()

    class Error(val code: Int, val message: String?, val stamp: Stamp? = null) : Callback<Nothing>()
}
