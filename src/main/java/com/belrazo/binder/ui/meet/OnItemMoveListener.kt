/*
 * Receives an item's move from one integer position to another.
 */
package com.belrazo.binder.ui.meet

interface OnItemMoveListener {
    fun onItemMove(from: Int, to: Int)
}
