/*
 * Turns covers into drawables and, for binders, paints extra decoration. Cover.toDrawable picks
 * one source for a cover; setCover, setScaledCover and setCovers place the result as the image and
 * clear binderCover. setBinderCover stores its data and badge drawable, and onDraw then paints
 * border, badge and step progress over the image on every pass until another setter nulls
 * binderCover.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Shows the cover of a user, a team or a binder: one picture, file, resource or text, a group of
 * up to four covers in a grid, or a binder cover with a border, a badge and a step progress.
 */
public class MXCoverView extends AppCompatImageView {

    /** One cover: a file, a uri, a resource or a text on a background, in that order. */
    public static class Cover {
        int resource;
        Uri uri;
        File file;
        String text;
        Drawable background;
        /**
         * Boxed so that null means no placeholder was set.
         */
        Integer placeholder;

        /**
         * The order actually tried is an existing file, then the uri, then text, then the
         * resource, then the placeholder. If the uri yields no bitmap, the placeholder wins at
         * once, before text or resource: an unreadable uri with text "AB" and a placeholder gives
         * the placeholder, while the same cover with no placeholder gives the text drawable.
         */
        Drawable toDrawable(Context context, boolean circular) {
            Bitmap bitmap = null;
            // decodeFile returns null for a file that is not an image; that case skips the uri and
            // falls through to text, resource and placeholder.
            if (file != null && file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else if (uri != null) {
                bitmap = decodeUri(context, uri);
                if (bitmap == null && placeholder != null) {
                    return ContextCompat.getDrawable(context, placeholder);
                }
            }
            if (bitmap != null) {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                // The same rounded drawable serves both shapes; the flag only decides whether it
                // is clipped to a circle.
                drawable.setCircular(circular);
                return drawable;
            }
            if (!TextUtils.isEmpty(text)) {
                Drawable back = background;
                // For a text cover the resource acts as the background only when no background
                // drawable is set.
                if (back == null && resource != 0) {
                    back = ContextCompat.getDrawable(context, resource);
                }
                return new TextCoverDrawable(back, text);
            }
            if (resource != 0) {
                return ContextCompat.getDrawable(context, resource);
            }
            // Null when no source is set; setCovers puts a light grey cell in its place, and the
            // other setters show no image.
            return placeholder != null ? ContextCompat.getDrawable(context, placeholder) : null;
        }

        private static Bitmap decodeUri(Context context, Uri uri) {
            // try-with-resources closes the stream; any exception, such as a missing file or
            // denied access, gives null, so toDrawable moves on.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return in != null ? BitmapFactory.decodeStream(in) : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** Builds a Cover. */
    public static class CoverBuilder {
        /**
         * Each setter writes into this one Cover and build returns that same object, so setting
         * more on the builder after build changes the cover already handed out.
         */
        private final Cover cover = new Cover();

        public CoverBuilder setResource(int resource) {
            cover.resource = resource;
            return this;
        }

        public CoverBuilder setUri(Uri uri) {
            cover.uri = uri;
            return this;
        }

        public CoverBuilder setFile(File file) {
            cover.file = file;
            return this;
        }

        public CoverBuilder setText(String text) {
            cover.text = text;
            return this;
        }

        public CoverBuilder setBackground(Drawable background) {
            cover.background = background;
            return this;
        }

        /** The resource shown when the uri cannot be read. */
        public CoverBuilder setPlaceholder(Integer placeholder) {
            cover.placeholder = placeholder;
            return this;
        }

        public Cover build() {
            return cover;
        }
    }

    /** A binder's cover: its file or else the resource, with the border, badge and progress set on it. */
    public static class BinderCoverData {
        /**
         * The image source is fixed at construction; the decoration fields below stay at zero or
         * false, meaning none, until their setters run.
         */
        final File file;
        final int resource;
        int borderColor;
        int borderWidth;
        int badge;
        int progressColor;
        int completed;
        int total;
        Drawable progressBackground;
        /**
         * Set only by setProgress; once true, onDraw draws the progress on every pass.
         */
        boolean hasProgress;

        public BinderCoverData(File file, int resource) {
            this.file = file;
            this.resource = resource;
        }

        public void setBorder(int color, int width) {
            borderColor = color;
            borderWidth = width;
        }

        public void setBadge(int badge) {
            this.badge = badge;
        }

        /** Shows completed of total steps in the colour, on the background. */
        public void setProgress(int color, int completed, int total, Drawable background) {
            this.progressColor = color;
            this.completed = completed;
            this.total = total;
            this.progressBackground = background;
            this.hasProgress = true;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Non-null only after setBinderCover; onDraw draws decoration only while it is set.
     */
    private BinderCoverData binderCover;
    /**
     * Loaded in setBinderCover, not in onDraw, which runs on every redraw.
     */
    private Drawable binderBadge;

    public MXCoverView(Context context) {
        super(context);
    }

    public MXCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows one cover, round when circular, inset by padding; a non-zero icon is drawn over its
     * bottom-right corner.
     */
    public void setCover(Cover cover, int iconRes, int padding, boolean circular) {
        // Dropping the binder data stops onDraw from painting its border, badge and progress over
        // this cover.
        binderCover = null;
        setPadding(padding, padding, padding, padding);
        Drawable drawable = cover.toDrawable(getContext(), circular);
        if (iconRes != 0 && drawable != null) {
            Drawable icon = ContextCompat.getDrawable(getContext(), iconRes);
            LayerDrawable layers = new LayerDrawable(new Drawable[]{drawable, icon});
            // The icon takes the bottom-right third, measured by the drawable's intrinsic width
            // for both axes: a width of 90 gives iconSize 30 and insets of 60 from left and top. A
            // drawable with no intrinsic width (-1) gives size 1 and iconSize 0.
            int size = Math.max(1, drawable.getIntrinsicWidth());
            int iconSize = size / 3;
            layers.setLayerInset(1, size - iconSize, size - iconSize, 0, 0);
            drawable = layers;
        }
        setImageDrawable(drawable);
    }

    /** Shows one cover drawn at the given size. */
    public void setScaledCover(Cover cover, int width, int height) {
        binderCover = null;
        Drawable drawable = cover.toDrawable(getContext(), false);
        if (drawable != null && width > 0 && height > 0) {
            // Draws the drawable into a bitmap of exactly width by height, so the image gets that
            // intrinsic size; a zero or negative size keeps the drawable as built.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable = new BitmapDrawable(getResources(), bitmap);
        }
        setImageDrawable(drawable);
    }

    /** Shows up to four covers in a grid of two columns; this drawing does not vary with style. */
    public void setCovers(List<Cover> covers, int style) {
        binderCover = null;
        setPadding(0, 0, 0, 0);
        // Covers after the fourth are ignored; an empty list clears the image.
        int count = Math.min(4, covers.size());
        if (count == 0) {
            setImageDrawable(null);
            return;
        }
        // A nominal cell size; the grid's intrinsic size is a whole number of these cells.
        int cell = 100;
        // By count: 1 gives 1 by 1, 2 gives two columns in one row, 3 gives 2 by 2 with the
        // bottom-right cell empty, and 4 fills 2 by 2.
        int columns = count == 1 ? 1 : 2;
        int rows = count > 2 ? 2 : 1;
        Drawable[] parts = new Drawable[count];
        for (int i = 0; i < count; i++) {
            Drawable d = covers.get(i).toDrawable(getContext(), true);
            parts[i] = d != null ? d : new ColorDrawable(Color.LTGRAY);
        }
        LayerDrawable grid = new LayerDrawable(parts);
        for (int i = 0; i < count; i++) {
            int col = i % columns;
            int row = i / columns;
            grid.setLayerSize(i, cell, cell);
            // Each layer is fixed at one cell and inset so that its cell is the only space left:
            // with count 3, i=2 is column 0, row 1, with insets left 0, top 100, right 100, bottom
            // 0.
            grid.setLayerInset(i, col * cell, row * cell, (columns - 1 - col) * cell, (rows - 1 - row) * cell);
        }
        setImageDrawable(grid);
    }

    /** Shows a binder's cover with its border, badge and progress. */
    public void setBinderCover(BinderCoverData data) {
        binderCover = data;
        // Only file and resource feed the image; a missing file falls back to the resource, and
        // the decoration is drawn in onDraw.
        Cover cover = new CoverBuilder().setFile(data.file).setResource(data.resource).build();
        binderBadge = data.badge != 0 ? ContextCompat.getDrawable(getContext(), data.badge) : null;
        setImageDrawable(cover.toDrawable(getContext(), false));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once into a local so the whole pass works on one data object.
        BinderCoverData data = binderCover;
        if (data == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if (data.borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(data.borderColor);
            paint.setStrokeWidth(data.borderWidth);
            // The stroke is centred on its path, so insetting by half the width keeps the whole
            // border inside the view.
            float half = data.borderWidth / 2f;
            canvas.drawRect(half, half, w - half, h - half, paint);
        }
        if (binderBadge != null) {
            // The badge fills a bottom-right square a third of the shorter side: a 120 by 90 view
            // gets a 30 px badge spanning 90 to 120 across and 60 to 90 down.
            int size = Math.min(w, h) / 3;
            binderBadge.setBounds(w - size, h - size, w, h);
            binderBadge.draw(canvas);
        }
        if (data.hasProgress) {
            // Completed 2 of 5 draws "2/5". Text size is a fifth of the height and padding a
            // twentieth: for h=100 that is size 20 and padding 5, the baseline sits at 90, and the
            // background spans top 65 to bottom 95, centred with 5 px either side of the text.
            String text = data.completed + "/" + data.total;
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(h / 5f);
            float textWidth = paint.measureText(text);
            int padding = h / 20;
            int left = (int) ((w - textWidth) / 2) - padding;
            int top = h - (int) (h / 5f) - 3 * padding;
            if (data.progressBackground != null) {
                data.progressBackground.setBounds(left, top, (int) (left + textWidth + 2 * padding), h - padding);
                data.progressBackground.draw(canvas);
            }
            // progressColor is not painted itself; it picks black or white text by contrast.
            paint.setColor(contrastColor(data.progressColor));
            canvas.drawText(text, left + padding, h - 2 * padding, paint);
        }
    }

    private static int contrastColor(int background) {
        // Weighted luminance on a 0 to 1 scale; above 0.5 counts as light and gets black. Pure
        // yellow gives 0.886, so black; pure blue gives 0.114, so white.
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Text centred on a background, in a colour that reads on it. */
    private static final class TextCoverDrawable extends Drawable {
        private final Drawable background;
        private final String text;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TextCoverDrawable(Drawable background, String text) {
            this.background = background;
            this.text = text;
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(Color.WHITE);
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            if (background != null) {
                background.setBounds(bounds);
                background.draw(canvas);
            } else {
                // With no background a grey square is filled using the text paint, whose colour is
                // set back to white before the text is drawn.
                textPaint.setColor(Color.GRAY);
                canvas.drawRect(bounds, textPaint);
                textPaint.setColor(Color.WHITE);
            }
            // Text height is 40% of the bounds; shifting the centre by half of descent plus ascent
            // centres the glyphs vertically instead of placing the baseline on the centre line.
            textPaint.setTextSize(bounds.height() * 0.4f);
            float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            // A fixed 100 by 100 size; in setCover this gives text covers an icon of 33 px inset
            // 67 from left and top.
            return 100;
        }

        @Override
        public int getIntrinsicHeight() {
            return 100;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter reach only the text paint; a background drawable is drawn
            // unchanged.
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            textPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
