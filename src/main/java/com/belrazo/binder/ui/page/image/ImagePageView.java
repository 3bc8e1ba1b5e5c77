package com.belrazo.binder.ui.page.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belrazo.binder.ui.annotation.pageview.layer.SignatureLayer;

/**
 * Shows a page's image, fitted to the view, with its strokes, its fields, its signed fields' signatures and a marker at each of the page's position comments.
 * With a comment listener, a tap on a marker selects that comment, a tap on one of the page's fields
 * selects that field, a tap elsewhere on the page asks it to add a comment at that point, and dragging over the page reports the point a comment being
 * positioned moves to, all in page image coordinates.
 */
public class ImagePageView extends ImageView {
    private SignatureLayer.Callback commentListener;
    /**
     * Hears the taps on the page: the host that last set itself as the comment listener. Ending a
     * comment's positioning (a null comment listener) stops the drags only.
     */
    private SignatureLayer.Callback tapListener;
    private Bitmap pageImage;
    private final java.util.List<app.model2.CommentPositionBinder> positionComments = new java.util.ArrayList<>();
    private final android.graphics.Paint markerPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    private final android.view.GestureDetector tapDetector;
    /** A tap on the page has asked for a comment there, which drags then move, until positioning ends. */
    private boolean placingComment;

    /** Draws strokes on the page with the tool it names; it gets each stroke drawn, in page image coordinates. */
    public interface StrokeListener {
        /** The tool a drag draws with, or null while a drag draws nothing. */
        app.core.ShapeTool drawingTool();

        void onStroke(float[] points, app.core.ShapeTool tool);
    }

    /** A stroke on the page: its points in page image coordinates, its colour and width. */
    public static final class Stroke {
        final float[] points;
        final int color;
        final float width;

        public Stroke(float[] points, int color, float width) {
            this.points = points;
            this.color = color;
            this.width = width;
        }
    }

    private StrokeListener strokeListener;
    /** The stroke being drawn, in page image coordinates, or null; and the tool it is drawn with. */
    private java.util.List<Float> drawing;
    private app.core.ShapeTool drawingTool;
    private final java.util.List<Stroke> strokes = new java.util.ArrayList<>();
    private final android.graphics.Paint strokePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    public ImagePageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
        tapDetector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                SignatureLayer.Callback listener = tapListener;
                float[] point = {e.getX(), e.getY()};
                android.graphics.Matrix inverse = new android.graphics.Matrix();
                if (listener == null || pageImage == null || !getImageMatrix().invert(inverse)) {
                    return false;
                }
                app.model2.CommentPositionBinder comment = commentAt(e.getX(), e.getY());
                if (comment != null) {
                    listener.onCommentSelected(comment);
                    return true;
                }
                inverse.mapPoints(point);
                for (java.util.Map.Entry<String, android.graphics.RectF> field : fields.entrySet()) {
                    if (fieldTapListener != null && field.getValue().contains(point[0], point[1])) {
                        fieldTapListener.accept(field.getKey());
                        return true;
                    }
                }
                placingComment = true;
                listener.onAddCommentAt(point[0], point[1]);
                return true;
            }
        });
    }

    public void setPageImage(Bitmap bitmap) {
        this.pageImage = bitmap;
        setImageBitmap(bitmap);
    }

    /** The page's position comments, each shown as a marker at its point. */
    public void setPositionComments(java.util.List<app.model2.CommentPositionBinder> comments) {
        positionComments.clear();
        if (comments != null) {
            positionComments.addAll(comments);
        }
        invalidate();
    }

    /** The radius of a comment's marker, which is also how near a tap must come to select it. */
    private float markerRadius() {
        return 12f * getResources().getDisplayMetrics().density;
    }

    /** Where a position comment's marker is on this view. */
    private float[] markerPoint(app.model2.CommentPositionBinder comment) {
        float[] point = {comment.getX(), comment.getY()};
        getImageMatrix().mapPoints(point);
        return point;
    }

    /** The comment whose marker the view point (x, y) is on, or null. */
    private app.model2.CommentPositionBinder commentAt(float x, float y) {
        for (app.model2.CommentPositionBinder comment : positionComments) {
            float[] point = markerPoint(comment);
            if (Math.hypot(point[0] - x, point[1] - y) <= markerRadius()) {
                return comment;
            }
        }
        return null;
    }

    /** The page's fields by id, their rects in page image coordinates: a tap on one goes to the field listener. */
    private final java.util.Map<String, android.graphics.RectF> fields = new java.util.LinkedHashMap<>();
    private java.util.function.Consumer<String> fieldTapListener;

    public void setFields(java.util.Map<String, android.graphics.RectF> fields, java.util.function.Consumer<String> listener) {
        this.fields.clear();
        this.fields.putAll(fields);
        this.fieldTapListener = listener;
        invalidate();
    }

    /** The signed fields' signatures: each image drawn into its field's rect, in page image coordinates. */
    private final java.util.List<android.util.Pair<android.graphics.RectF, Bitmap>> signatures = new java.util.ArrayList<>();

    public void setSignatures(java.util.List<android.util.Pair<android.graphics.RectF, Bitmap>> signatures) {
        this.signatures.clear();
        this.signatures.addAll(signatures);
        invalidate();
    }

    /** The filled fields' texts (a date field's date): each written into its field's rect, in page image coordinates. */
    private final java.util.List<android.util.Pair<android.graphics.RectF, String>> texts = new java.util.ArrayList<>();
    private final android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    public void setTexts(java.util.List<android.util.Pair<android.graphics.RectF, String>> texts) {
        this.texts.clear();
        this.texts.addAll(texts);
        invalidate();
    }

    public void setStrokeListener(StrokeListener listener) {
        this.strokeListener = listener;
    }

    /** The page's drawn elements. */
    public void setStrokes(java.util.List<Stroke> strokes) {
        this.strokes.clear();
        this.strokes.addAll(strokes);
        invalidate();
    }

    private void drawStroke(android.graphics.Canvas canvas, float[] points, int color, float width) {
        if (points.length < 4) {
            return;
        }
        float[] mapped = points.clone();
        getImageMatrix().mapPoints(mapped);
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(mapped[0], mapped[1]);
        for (int i = 2; i + 1 < mapped.length; i += 2) {
            path.lineTo(mapped[i], mapped[i + 1]);
        }
        strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        strokePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(getImageMatrix().mapRadius(width));
        canvas.drawPath(path, strokePaint);
    }

    private final android.graphics.Paint fieldPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    /** A field of the page: a tinted box with a blue border, where the page image shows it. */
    private void drawField(android.graphics.Canvas canvas, android.graphics.RectF field) {
        android.graphics.RectF mapped = new android.graphics.RectF();
        getImageMatrix().mapRect(mapped, field);
        fieldPaint.setStyle(android.graphics.Paint.Style.FILL);
        fieldPaint.setColor(0x401E88E5);
        canvas.drawRect(mapped, fieldPaint);
        fieldPaint.setStyle(android.graphics.Paint.Style.STROKE);
        fieldPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        fieldPaint.setColor(0xFF1E88E5);
        canvas.drawRect(mapped, fieldPaint);
    }

    /** The colour a stroke of the tool takes from the picked colour: the highlighter's is see-through. */
    public static int colorFor(app.core.ShapeTool tool, int color) {
        return tool == app.core.ShapeTool.Highlight ? (color & 0xFFFFFF) | 0x66000000 : color;
    }

    /**
     * What a drag (its points) draws with the tool: the pen's and the highlighter's stroke (and the eraser's path) are its points;
     * a line, an arrow, a rectangle or an ellipse is the outline of its shape from the drag's start to its end.
     */
    static float[] shapeOf(app.core.ShapeTool tool, float[] drag) {
        if (drag.length < 4 || tool == app.core.ShapeTool.Points || tool == app.core.ShapeTool.Highlight || tool == app.core.ShapeTool.Eraser) {
            return drag;
        }
        float x0 = drag[0], y0 = drag[1], x1 = drag[drag.length - 2], y1 = drag[drag.length - 1];
        switch (tool) {
            case Rect:
                return new float[]{x0, y0, x1, y0, x1, y1, x0, y1, x0, y0};
            case Ellipse:
                float[] ellipse = new float[2 * 37];
                for (int i = 0; i <= 36; i++) {
                    ellipse[2 * i] = (float) ((x0 + x1) / 2 + Math.cos(Math.PI * i / 18) * (x1 - x0) / 2);
                    ellipse[2 * i + 1] = (float) ((y0 + y1) / 2 + Math.sin(Math.PI * i / 18) * (y1 - y0) / 2);
                }
                return ellipse;
            case ArrowLine:
                // the head: two strokes back from the end, at 30 degrees either side of the line
                double angle = Math.atan2(y1 - y0, x1 - x0);
                double head = Math.min(Math.hypot(x1 - x0, y1 - y0) / 3, 12);
                return new float[]{x0, y0, x1, y1,
                        (float) (x1 - head * Math.cos(angle - Math.PI / 6)), (float) (y1 - head * Math.sin(angle - Math.PI / 6)), x1, y1,
                        (float) (x1 - head * Math.cos(angle + Math.PI / 6)), (float) (y1 - head * Math.sin(angle + Math.PI / 6))};
            default:
                return new float[]{x0, y0, x1, y1};
        }
    }

    private static float[] toArray(java.util.List<Float> values) {
        float[] out = new float[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        return out;
    }

    /** A touch while the listener draws: the point joins the stroke, which ends when the finger lifts. */
    private boolean onDrawTouch(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        android.graphics.Matrix inverse = new android.graphics.Matrix();
        if (pageImage == null || !getImageMatrix().invert(inverse)) {
            return false;
        }
        inverse.mapPoints(point);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            drawing = new java.util.ArrayList<>();
            drawingTool = strokeListener.drawingTool();
            // the whole stroke is the page's: the pager takes none of it for a swipe
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (drawing == null) {
            return false;
        }
        drawing.add(point[0]);
        drawing.add(point[1]);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            float[] stroke = shapeOf(drawingTool, toArray(drawing));
            drawing = null;
            if (action == MotionEvent.ACTION_UP && stroke.length >= 4) {
                strokeListener.onStroke(stroke, drawingTool);
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        if (pageImage == null) {
            return;
        }
        for (Stroke stroke : strokes) {
            drawStroke(canvas, stroke.points, stroke.color, stroke.width);
        }
        if (drawing != null && drawingTool != app.core.ShapeTool.Eraser) {
            drawStroke(canvas, shapeOf(drawingTool, toArray(drawing)), colorFor(drawingTool, editor.Editor.getInstance().getDrawColor()),
                    editor.Editor.getInstance().getDrawSize());
        }
        for (android.graphics.RectF field : fields.values()) {
            drawField(canvas, field);
        }
        for (android.util.Pair<android.graphics.RectF, Bitmap> signature : signatures) {
            android.graphics.RectF into = new android.graphics.RectF();
            getImageMatrix().mapRect(into, signature.first);
            android.graphics.Matrix fit = new android.graphics.Matrix();
            fit.setRectToRect(new android.graphics.RectF(0, 0, signature.second.getWidth(), signature.second.getHeight()), into, android.graphics.Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(signature.second, fit, null);
        }
        textPaint.setColor(0xFF202020);
        for (android.util.Pair<android.graphics.RectF, String> text : texts) {
            android.graphics.RectF into = new android.graphics.RectF();
            getImageMatrix().mapRect(into, text.first);
            textPaint.setTextSize(into.height() * 0.7f);
            canvas.drawText(text.second, into.left, into.bottom - into.height() * 0.2f, textPaint);
        }
        markerPaint.setColor(0xFFFFA000);
        for (app.model2.CommentPositionBinder comment : positionComments) {
            float[] point = markerPoint(comment);
            canvas.drawCircle(point[0], point[1], markerRadius(), markerPaint);
        }
    }

    void setCommentListener(SignatureLayer.Callback listener) {
        this.commentListener = listener;
        placingComment &= listener != null;
        if (listener != null) {
            this.tapListener = listener;
        }
    }

    /** A tap on the page: the page's click listener hears it. */
    public void handleTap() {
        performClick();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // the Audio tool: the whole press is the host's, which records a voice comment from the finger down until it lifts
        if (strokeListener != null && strokeListener.drawingTool() == app.core.ShapeTool.AudioBubble && tapListener != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
                tapListener.onTouchStart(this);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                tapListener.onTouchEnd(this);
            }
            return true;
        }
        if (strokeListener != null && strokeListener.drawingTool() != null && onDrawTouch(event)) {
            return true;
        }
        SignatureLayer.Callback listener = commentListener;
        if (tapListener != null && tapDetector.onTouchEvent(event)) {
            return true;
        }
        if (placingComment && listener != null && pageImage != null && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float[] point = {event.getX(), event.getY()};
            android.graphics.Matrix inverse = new android.graphics.Matrix();
            if (getImageMatrix().invert(inverse)) {
                inverse.mapPoints(point);
                listener.onCommentPositionChanged(point[0], point[1]);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
