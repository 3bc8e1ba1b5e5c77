/*
 * Image view that draws its drawable inside a pointy-top hexagon with rounded corners, a border
 * stroked just inside that outline and, optionally, a hexagonal progress ring around it. Size and
 * style changes run updatePaints, then updateGeometry, which derives every path and imageBounds
 * from the padded view box, then updateImageShader, which fits the bitmap to imageBounds and so
 * has to come after it. The shared ProfileItemStyle carries the settings: strokeWidth is the
 * border width, titleSize the ring width, showTitle turns the ring on, showInfo the indicator, and
 * disabledAlpha holds the progress.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min
import kotlin.math.sqrt

class FlowBinderCoverView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {
    private lateinit var imagePath: Path
    private lateinit var borderPath: Path
    private lateinit var progressTrackPath: Path
    private lateinit var progressIndicatorPath: Path
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var imageBounds: RectF = RectF(0f, 0f, 0f, 0f)
    private val imagePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val progressTrackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val progressIndicatorPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val style: ProfileItemStyle = ProfileItemStyle()

    /**
     * Center-crops the bitmap to the size of imageBounds and shifts it to the box's top-left so it
     * fills imagePath; with no size yet, as before the first onSizeChanged, or with no bitmap, the
     * previous shader stays.
     */
    private fun updateImageShader() {
        if (viewHeight > 0 && viewWidth > 0) {
            val bitmap = toBitmap(drawable)
            if (bitmap != null) {
                val matrix = Matrix().apply {
                    setTranslate(imageBounds.left, imageBounds.top)
                }
                val shader = BitmapShader(
                    ThumbnailUtils.extractThumbnail(
                        bitmap, imageBounds.width().toInt(), imageBounds.height()
                            .toInt()
                    ), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
                ).also { it.setLocalMatrix(matrix) }
                imagePaint.shader = shader
            }
        }
    }

    private fun updateGeometry() {
        if (viewHeight > 0 && viewWidth > 0) {
            // Ratio between a hexagon's height and its width
            val k = 2f / sqrt(3.0).toFloat()
            val bounder = RectF().apply {
                set(
                    paddingLeft.toFloat(),
                    paddingTop.toFloat(),
                    (viewWidth - paddingRight).toFloat(),
                    (viewHeight - paddingBottom).toFloat()
                )
            }
            // A pointy-top regular hexagon of circumradius R is √3·R wide and 2R tall, so R is the
            // largest that fits both ways, and the inset centres a box of exactly that shape.
            // Example: a 300×400 box gives R = min(173.2, 200) = 173.2, keeping the width and
            // trimming 26.8 off top and bottom.
            val contentRadius = min((bounder.width() / sqrt(3.0)).toFloat(), bounder.height() / 2)
            bounder.inset(
                (bounder.width() - contentRadius * sqrt(3.0).toFloat()) / 2,
                (bounder.height() - contentRadius * 2f) / 2
            )
            if (style.showTitle) {
                val d = style.titleSize / 2f
                // Each inset pairs a horizontal d with d·k vertically, which keeps the box
                // hexagon-shaped and moves every edge inward by d; the track's centre line thus
                // sits half a ring width inside, so the ring's outer edge touches the box.
                bounder.inset(d, d * k)
                progressTrackPath = buildHexagon(bounder)
                if (style.showInfo) {
                    progressIndicatorPath = when (style.disabledAlpha) {
                        1f -> buildHexagon(bounder)
                        else -> buildProgress(bounder, style.disabledAlpha, style.iconSize * 1.5f)
                    }
                }
                // This and the next inset move a further one and a half ring widths inward,
                // leaving a gap of one ring width between the ring's inner edge and the image.
                bounder.inset(style.titleSize, style.titleSize * k)
                bounder.inset(d, d * k)
            }
            // The border path sits half a stroke inside so the whole stroke falls within the image
            // outline; the inset is then undone so imageBounds and imagePath cover the full box.
            bounder.inset(style.strokeWidth / 2, style.strokeWidth / 2 * k)
            borderPath = buildHexagon(bounder)
            bounder.inset(-style.strokeWidth / 2, -style.strokeWidth / 2 * k)
            imageBounds = bounder
            imagePath = buildHexagon(bounder)
        }
    }

    private fun updatePaints() {
        imagePaint.pathEffect = if (style.showTitle) {
            CornerPathEffect(style.iconSize * 4 / 6)
        } else {
            CornerPathEffect(style.iconSize)
        }
        borderPaint.pathEffect = if (style.showTitle) {
            CornerPathEffect(style.iconSize * 4 / 6)
        } else {
            CornerPathEffect(style.iconSize)
        }
        borderPaint.strokeWidth = style.strokeWidth
        borderPaint.color = style.borderColor
        progressTrackPaint.pathEffect = CornerPathEffect(style.iconSize)
        progressTrackPaint.strokeWidth = style.titleSize
        progressTrackPaint.color = style.disabledColor
        progressIndicatorPaint.pathEffect = CornerPathEffect(style.iconSize)
        progressIndicatorPaint.strokeWidth = style.titleSize
        progressIndicatorPaint.color = style.activeColor
    }

    /**
     * Turns the ring off, so the image grows to the whole hexagon box; paints and geometry are
     * rebuilt before the shader because the shader is sized from the new imageBounds.
     */
    fun setBorderWidth(borderWidth: Float) {
        style.strokeWidth = borderWidth
        style.showTitle = false
        updatePaints()
        updateGeometry()
        updateImageShader()
        invalidate()
    }

    /**
     * Turns the ring on; progress is the fraction of the perimeter traced clockwise from the top
     * vertex, and only exactly 1f draws a closed hexagon. With hasIndicator false only the track
     * is drawn.
     */
    fun configureProgress(
        borderWidth: Float, strokeWidth: Float, trackColor: Int, hasIndicator: Boolean, indicatorColor: Int, progress: Float
    ) {
        style.strokeWidth = borderWidth
        style.titleSize = strokeWidth
        style.showTitle = true
        style.showInfo = hasIndicator
        style.disabledColor = trackColor
        style.activeColor = indicatorColor
        style.disabledAlpha = progress
        updatePaints()
        updateGeometry()
        updateImageShader()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if ((drawable != null) && (drawable.intrinsicWidth != 0) && (drawable.intrinsicHeight != 0)) {
            canvas.drawPath(imagePath, imagePaint)
            canvas.drawPath(borderPath, borderPaint)
            if (style.showTitle) {
                canvas.drawPath(progressTrackPath, progressTrackPaint)
                if (style.showInfo) {
                    canvas.drawPath(progressIndicatorPath, progressIndicatorPaint)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wm = MeasureSpec.getMode(widthMeasureSpec)
        val hm = MeasureSpec.getMode(heightMeasureSpec)
        // Fits the free side to the hexagon's proportions: an exact width of 300 gives height
        // ceil(300·2/√3) = 347, and an exact height of 400 gives width ceil(√3·400/2) = 347; other
        // mode pairs use ImageView's measuring.
        return if (wm == MeasureSpec.EXACTLY && hm == MeasureSpec.AT_MOST) {
            val ws = MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(ws, Math.ceil(ws * 2 / sqrt(3.0)).toInt())
        } else if (wm == MeasureSpec.AT_MOST && hm == MeasureSpec.EXACTLY) {
            val hs = MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension(Math.ceil(sqrt(3.0) * hs / 2).toInt(), hs)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        style.iconSize = min(w, h) * 0.05f
        updatePaints()
        updateGeometry()
        updateImageShader()
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        super.setImageBitmap(bitmap)
        updateImageShader()
        invalidate()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateImageShader()
        invalidate()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        updateImageShader()
        invalidate()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        updateGeometry()
        updateImageShader()
        invalidate()
    }

    override fun setPaddingRelative(start: Int, top: Int, end: Int, bottom: Int) {
        super.setPaddingRelative(start, top, end, bottom)
        updateGeometry()
        updateImageShader()
        invalidate()
    }

    companion object {
        private fun buildHexagon(r: RectF): Path {
            val path = Path()
            path.reset()
            for (i in 0..5) {
                val p: PointF = vertexAt(r, i)
                if (i == 0) {
                    path.moveTo(p.x, p.y)
                } else {
                    path.lineTo(p.x, p.y)
                    if (i == 5) {
                        path.close()
                    }
                }
            }
            return path
        }

        // Traces the hexagon outline clockwise from the top vertex, up to the given fraction
        private fun buildProgress(r: RectF, c: Float, n: Float): Path {
            val p = Path()
            p.reset()
            // k is the distance from a 120° vertex to its corner's tangent point (n·tan 30° =
            // n/√3), and l is that as a fraction of one edge, r.height()/2. Progress splits the
            // perimeter into six edges of 1/6, each a half-corner m, a straight part s and a
            // half-corner m, each half-arc counted as long as the straight length it replaces.
            // Example: height 200 and n = 10 give k = 5.77, l = 0.0577, m = 0.0096, s = 0.1474;
            // progress 0.1 draws the top half-arc, then (0.1 − 0.0096)/0.1474 = 61% of the first
            // straight part.
            val k = n / sqrt(3.0).toFloat()
            val l = k / (r.height() / 2)
            val m = l / 6
            val s = 1 / 6f - 2 * m
            var i: Int = 0
            var t = c
            var v = vertexAt(r, i)
            var a = arcBoundsAt(v, n, i)
            if (t != 0f) {
                i = 0
                // Each pass covers vertex i's outgoing half-arc, the edge to vertex i+1 and that
                // vertex's incoming half-arc, stopping where t runs out by scaling the 30° sweep
                // or the straight part to what is left. After the sixth pass i is 6, which
                // vertexAt and arcBoundsAt treat as the top vertex, closing the loop.
                while (i < 6) {
                    if (t < m) {
                        p.addArc(a, -90f + i * 60, t * 30f / m)
                        break
                    }
                    val j = i * 60f
                    p.addArc(a, -90f + j, 30f)
                    t -= m
                    ++i
                    val e = vertexAt(r, i)
                    val u = edgeArcBounds(v, e, l)
                    p.lineTo(u.left, u.top)
                    if (t < s) {
                        val f = t / s
                        p.lineTo(
                            u.left + u.width() * f,
                            u.top + f * u.height()
                        )
                        break
                    }
                    p.lineTo(u.right, u.bottom)
                    t -= s
                    v = e
                    a = arcBoundsAt(e, n, i)
                    if (t < m) {
                        // The incoming half-arc starts at the edge's outward normal, j − 60° in
                        // Path.addArc's clockwise degrees from the positive x axis, and a full
                        // sweep ends at the new vertex's corner direction, where the next outgoing
                        // half-arc starts.
                        p.addArc(a, j - 60f, t * 30f / m)
                        break
                    }
                    p.addArc(a, j - 60f, 30f)
                    t -= m
                }
            } else {
                p.moveTo(a.centerX(), a.top)
                p.rLineTo(0f, 0f)
            }
            return p
        }

        /**
         * A BitmapDrawable's own bitmap is returned; other drawables are drawn once into a new
         * ARGB_8888 bitmap at intrinsic size, with non-positive sides taken as 1 px. Null comes
         * back for a null drawable or when the allocation runs out of memory.
         */
        private fun toBitmap(d: Drawable?): Bitmap? {
            return if (d == null) {
                null
            } else if (d is BitmapDrawable) {
                d.bitmap
            } else {
                var width: Int = d.intrinsicWidth
                if (width <= 0) {
                    width = 1
                }
                var height: Int = d.intrinsicHeight
                if (height <= 0) {
                    height = 1
                }
                var b: Bitmap? = null
                try {
                    b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                } catch (e: OutOfMemoryError) {
                }
                if (b == null) {
                    return null
                }
                val c = Canvas(b)
                d.setBounds(0, 0, c.width, c.height)
                d.draw(c)
                b
            }
        }

        // Vertex i of the hexagon, starting at the top center and going clockwise
        private fun vertexAt(r: RectF, i: Int): PointF {
            // Side vertices at a quarter and three quarters of the height match a regular hexagon
            // only when the box is 2/√3 times as tall as it is wide, as updateGeometry arranges;
            // any index outside 1 to 5, including 6, gives the top vertex.
            return when (i) {
                1 -> {
                    PointF(
                        r.right,
                        r.top + (r.bottom - r.top) * 1 / 4
                    )
                }

                2 -> {
                    PointF(
                        r.right,
                        r.top + (r.bottom - r.top) * 3 / 4
                    )
                }

                3 -> {
                    PointF((r.left + r.right) / 2, r.bottom)
                }

                4 -> {
                    PointF(
                        r.left,
                        r.top + (r.bottom - r.top) * 3 / 4
                    )
                }

                5 -> {
                    PointF(
                        r.left,
                        r.top + (r.bottom - r.top) * 1 / 4
                    )
                }

                else -> {
                    PointF((r.left + r.right) / 2, r.top)
                }
            }
        }

        // Bounds of the circle rounding the corner at vertex i
        private fun arcBoundsAt(v: PointF, n: Float, i: Int): RectF {
            // A radius-n circle rounding a 120° corner is centred 2n/√3 from the vertex along the
            // inward bisector: straight down at the top, straight up at the bottom, and (±n,
            // ±n/√3) at side vertices, whose length √(n² + n²/3) is also 2n/√3.
            val p = PointF(v.x, v.y)
            val k = sqrt(3.0).toFloat()
            when (i) {
                1 -> {
                    p.offset(-n, n / k)
                }

                2 -> {
                    p.offset(-n, -n / k)
                }

                3 -> {
                    p.offset(0f, -2 * n / k)
                }

                4 -> {
                    p.offset(n, -n / k)
                }

                5 -> {
                    p.offset(n, n / k)
                }

                else -> {
                    p.offset(0f, 2 * n / k)
                }
            }
            return RectF(p.x - n, p.y - n, p.x + n, p.y + n)
        }

        /**
         * Trims fraction c off both ends of p1→p2; left/top hold the trimmed start and
         * right/bottom the trimmed end, unsorted, so the result serves as two points. Example: p1
         * (100, 0), p2 (186.6, 50) and c 0.1 give (108.66, 5) and (177.94, 45).
         */
        private fun edgeArcBounds(p1: PointF, p2: PointF, c: Float): RectF {
            val m = c * (p2.x - p1.x)
            val n = c * (p2.y - p1.y)
            return RectF(p1.x + m, p1.y + n, p2.x - m, p2.y - n)
        }
    }

}
