/*
 * A predicate that matches only FileItems equal to the stored target.
 */
package com.belrazo.binder.ui.action

import app.model2.FileItem

internal class ReferenceEqualsFilter(
    private val target: FileItem
) : (FileItem) -> Boolean {
    override fun invoke(it: FileItem): Boolean = it == target
}
