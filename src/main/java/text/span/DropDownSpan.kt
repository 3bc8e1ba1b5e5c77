/*
 * Renders a span's text as one truncated label with a tinted drop-down icon at its right edge, in
 * place of the normal text layout. getSize runs during layout, reserves a width capped at maxWidth
 * and loads the icon bitmap into the shared icon field. draw then paints that icon scaled to
 * maxHeight and shortens the text with an ellipsis until it fits beside the icon. Line height is
 * left as the font gives it.
 */
package text.span

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan
import app.binder2.Drawables
import app.interactor.AppContext

class DropDownSpan(
        private val textColor: Int,
        private val padding: Int,
        private val maxWidth: Float,
        private val maxHeight: Float,
        private val dropDownColor: Int) : ReplacementSpan(), LineHeightSpan {
    private var icon: Bitmap? = null

    /**
     * Icon width after scaling its height to maxHeight with the aspect ratio kept; e.g. a 24x48
     * bitmap with maxHeight 30 gives 24*30/48 = 15. Before any icon is loaded the width falls back
     * to 0 and the divisor to 1, so the result is 0.
     */
    private fun scaledIconWidth(): Int = ((((icon?.width ?: 0) * maxHeight) / (icon?.height ?: 1)).toInt())
    private fun createIcon(): Bitmap {
        // prepare the drawable
        val drawable = AppContext.getAppContext().getResources().getDrawable(Drawables.dropDownIcon)
        // setTint exists only from API 21, so on older versions the icon keeps its own colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTint(dropDownColor)
        }

        // get the bitmap of the drawable
        val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        // return the bitmap of the drawable
        return bitmap
    }

    /**
     * Density is truncated to Int before multiplying, so at density 1.5 the padding is multiplied
     * by 1.
     */
    private fun scaledPadding(): Int = padding * AppContext.getDensity().toInt()

    /**
     * Empty body, so the font metrics and line height are left unchanged.
     */
    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt?) = Unit

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        paint.color = textColor
        if (text != null) {
            // The icon is only set by getSize, so draw skips it until layout has measured the
            // span.
            if (icon != null) {
                val src = Rect(0, 0, icon!!.width, icon!!.height)
                // The icon's right edge is at maxWidth minus padding, measured from the canvas
                // origin rather than from x, with its top inset by padding and its bottom at top +
                // maxHeight.
                val dst = RectF(maxWidth - scaledIconWidth() - scaledPadding(), top.toFloat() + scaledPadding(), maxWidth - scaledPadding(), top.toFloat() + maxHeight)
                canvas.drawBitmap(icon!!, src, dst, Paint())
            }
            var realText = text.subSequence(start, end).toString()
            var endLoop = realText.length
            var width = paint.measureText(realText)
            // Each pass cuts one more character from the original text and appends "...", until
            // the result fits in maxWidth minus the icon width; if endLoop reaches 0 the text
            // becomes just "...".
            while (width > maxWidth - scaledIconWidth() && endLoop > 0) {
                endLoop--
                realText = realText.substring(0, endLoop) + "..."
                width = paint.measureText(realText)
            }
            val more = paint.measureText("...") + scaledIconWidth()
            // Text is drawn only when an ellipsis plus the icon can fit within maxWidth at all.
            if (more <= maxWidth) {
                canvas.drawText(realText, 0, realText.length, x + scaledPadding(), y.toFloat(), paint)
            }
        }
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        this.icon = createIcon()
        // Reported width is the padding plus the text width, clamped to maxWidth; e.g. padding 8,
        // text 200 and maxWidth 150 give 150.
        return (scaledPadding() + paint.measureText(text, start, end).toInt()).let { if (it >= maxWidth) maxWidth.toInt() else it }
    }
}
