/*
 * A predicate that is true for FileItems equal to the target under FileItem's equals.
 */
package com.belrazo.binder.ui.action

import app.model2.FileItem

internal class FileEqualsFilter(
    private val target: FileItem
) : (FileItem) -> Boolean {
    override fun invoke(it: FileItem): Boolean = it == target
}
