/*
 * Draws a tag chip in place of the span's own characters: a filled rounded rectangle or circle
 * behind an icon and an optional label. getSize loads the icon bitmap and reports a width covering
 * both paddings, the label and one text size of room for the icon, capped at maxWidth. draw
 * recomputes the same width to size the background. When realText is given it is both measured and
 * drawn. Otherwise the span's characters are measured, but the drawn label is empty.
 */
package text.span

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan
import app.binder2.Drawables
import app.interactor.AppContext

class TagSpan(private val backgroundColor: Int,
              private val textColor: Int,
              private val padding: Int,
              private val radius: Float?,
              private val maxWidth: Float,
              private val maxHeight: Float,
              private val realText: String?) : ReplacementSpan(), LineHeightSpan {

    private var icon: Bitmap? = null

    /**
     * Text size in pixels, truncated; this is the horizontal room kept for the icon before the
     * label.
     */
    private fun textSizePx(paint: Paint): Int = paint.textSize.toInt()

    private fun createIcon(): Bitmap {
        // prepare the drawable
        val drawable = AppContext.getAppContext().getResources().getDrawable(Drawables.tagIcon)

        // get the bitmap of the drawable
        val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        // return the bitmap of the drawable
        return bitmap
    }

    override fun chooseHeight(text: CharSequence?,
                              start: Int,
                              end: Int,
                              spanstartv: Int,
                              lineHeight: Int,
                              fm: Paint.FontMetricsInt?) = Unit

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        paint.color = backgroundColor
        // Uses the same formula as getSize, so the background matches the reserved width; e.g.
        // label 60, padding 4 and text size 14 give 60 + 8 + 14 = 82.
        val endWidth = (realText?.let { paint.measureText(realText, 0, realText.length) + (padding * 2) } ?: paint.measureText(text, start, end) + (padding * 2)) + textSizePx(paint)
        val width = if (endWidth >= maxWidth) maxWidth else endWidth
        // Font height from ascent to descent plus vertical padding; this is the circle's diameter
        // and sets the icon's height.
        val endHeight = (paint.fontMetrics.descent - paint.fontMetrics.ascent) + (padding * 2)
        // A null radius selects a circle centred in the width and in the line box; otherwise a
        // rounded rectangle spans top to bottom.
        if (radius != null) {
            val rect = RectF(x, top.toFloat(), x + width, bottom.toFloat())
            canvas.drawRoundRect(rect, radius, radius, paint)
        } else {
            canvas.drawCircle(width / 2 + x, (top + (bottom - top) / 2).toFloat(), endHeight / 2, paint)
        }
        paint.color = textColor
        if (text != null) {
            if (icon != null) {
                val src = Rect(0, 0, icon!!.width, icon!!.height)
                val r = icon!!.height / icon!!.width
                // The icon starts padding in from the left and top and ends padding above the
                // bottom; its width is r times the inner height.
                val dst = RectF(x + padding, top.toFloat() + padding, x + r * (endHeight - padding * 2) + padding, bottom.toFloat() - padding)
                canvas.drawBitmap(icon!!, src, dst, Paint())
            }
            // With a null realText the label is empty, so the loop does not run and only the
            // background and icon show.
            var realText = this.realText ?: ""
            var endLoop = realText.length
            var w = paint.measureText(realText)
            // Shortens the label one character at a time, with "..." appended, until it fits in
            // the width minus the icon room.
            while (w > width  - textSizePx(paint) && endLoop > 0) {
                endLoop--
                realText = realText.substring(0, endLoop) + "..."
                w = paint.measureText(realText)
            }
            val more = paint.measureText("...") + textSizePx(paint)
            if (more <= width) {
                // The label starts after the padding and the icon room.
                canvas.drawText(realText, 0, realText.length, x + padding + textSizePx(paint), y.toFloat(), paint)
            }
        }
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        this.icon = createIcon()
        // e.g. padding 4, label 60 and text size 14 give 4 + 60 + 4 + 14 = 82, then clamped to
        // maxWidth.
        val r = realText?.let { padding + paint.measureText(realText, 0, realText.length) + padding + textSizePx(paint) } ?: padding + paint.measureText(text, start, end) + padding + textSizePx(paint)
        return r.toInt().let { if (it >= maxWidth) maxWidth.toInt() else it }
    }
}
