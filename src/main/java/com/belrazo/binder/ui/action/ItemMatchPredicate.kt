/*
 * Predicate accepting a FileItem only when it equals the given target.
 */
package com.belrazo.binder.ui.action

import app.model2.FileItem

class ItemMatchPredicate(private val target: FileItem) : (FileItem) -> Boolean {
    override fun invoke(item: FileItem): Boolean {
        return item == target
    }
}
