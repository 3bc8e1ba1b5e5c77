/*
 * Expiry choices in milliseconds, where 0 means none and -1 means never. buildValues merges an
 * optional custom duration into the presets and sorts them with never last. getLabels turns such a
 * list into display strings, one per entry, in the same order.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import app.media2.RelativeDateFormatter
import app.res.R
import com.belrazo.util.Log

class ExpiryOptions {
    companion object {
        private val NEVER: Long = -1
        private val NONE: Long = 0
        /**
         * 86,400,000 ms; each longer preset is a multiple of this.
         */
        private val ONE_DAY = 24 * 60 * 60 * 1000L
        private val THREE_DAYS = 3 * ONE_DAY
        private val FIVE_DAYS = 5 * ONE_DAY
        private val SEVEN_DAYS = 7 * ONE_DAY
        private val FOURTEEN_DAYS = 14 * ONE_DAY
        private val EXPIRY_VALUES = listOf(NONE, THREE_DAYS, FIVE_DAYS, SEVEN_DAYS, FOURTEEN_DAYS, NEVER)
        private val EXPIRY_ORDER = Comparator<Long> { a, b -> compareExpiry(a, b) }

        val none: Long
            get() = NONE
        val oneDay: Long
            get() = ONE_DAY
        val never: Long
            get() = NEVER

        fun getLabels(context: Context, itemIds: List<Long>) = Array(itemIds.size) {
            when(itemIds[it]) {
                none -> context.getString(R.string.none)
                never -> context.getString(R.string.never)
                else -> {
                    context.getString(
                        R.string.expires_in,
                        RelativeDateFormatter.formatElapsedDuration(context, itemIds[it])
                    )
                }
            }
        }

        fun buildValues(custom: Long): List<Long> {
            val values = EXPIRY_VALUES.toMutableList()
            // Only a positive duration not already listed is added, so 0, -1 or a preset leaves
            // the six presets unchanged.
            if (custom > 0 && !values.contains(custom)) {
                Log.d("NewActionFragment", "toValues: $custom is added")
                values.add(custom)
            }
            // Example: a two-day custom value gives none, two, three, five, seven and fourteen
            // days, then never.
            values.sortWith(EXPIRY_ORDER)
            return values
        }

        private fun compareExpiry(a: Long?, b: Long?): Int {
            // NEVER is -1, so numeric order alone would put it first; this check puts it after
            // every other value.
            return if (a != null && a == NEVER) {
                1
            } else if (b != null && b == NEVER) {
                -1
            } else a!!.compareTo(b!!)
        }
    }
}
