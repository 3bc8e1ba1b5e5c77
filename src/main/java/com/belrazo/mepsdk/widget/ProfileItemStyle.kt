/*
 * Holds mutable appearance settings for a profile item: visibility flags, icon and title sizes,
 * stroke width, and border, active and disabled colours.
 */
package com.belrazo.mepsdk.widget

import android.graphics.Color

class ProfileItemStyle {
    var showInfo = false
    var showTitle = false
    var iconSize = 24f

    var titleSize = 20f

    var strokeWidth = 2f

    var borderColor = Color.parseColor("#0F000000")

    var activeColor = Color.BLUE

    var disabledAlpha = 0.45f

    var disabledColor = Color.GRAY
}
