/*
 * Scales bitmaps and writes them as image files. The write methods return the absolute path on
 * success, and null when the bitmap is missing or recycled, the file is null, or compression or
 * writing fails. The thumbnail helpers and saveScaled scale to a fixed size and write a new file
 * from ImageUtils2.newJpegFile, then recycle the scaled copy. saveResized fits the image into 380
 * by 336 and writes it to the caller's file. The class also checks image dimensions without
 * decoding pixels and renders a line of text into a bitmap.
 */
package app.media2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {


    public static String saveSmallThumbnail(Bitmap source) {
        return saveScaled(source, 100, 100);
    }

    public static String saveMediumThumbnail(Bitmap source) {
        return saveScaled(source, 200, 200);
    }

    public static String saveLargeThumbnail(Bitmap source) {
        return saveScaled(source, 400, 400);
    }

    public static String saveScaled(Bitmap source, int width, int height) {

        // Width and height are forced without keeping the aspect ratio, so a 300x150 source
        // becomes a 100x100 small thumbnail. The scaled copy is recycled only when it is a
        // different bitmap from the source; the source stays the caller's.
        final Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, false);
        final String path = saveToTempFile(scaled, true);
        if (scaled != null && !scaled.isRecycled() && scaled != source) {
            scaled.recycle();
        }

        return path;
    }

    public static String saveResized(final Bitmap src, final int recycle, final File file) {
        if ((src == null) || src.isRecycled()) {
            return null;
        }
        Bitmap fit = scaleToFit(src, 380, 336);
        final String path = writeBitmap(fit, true, Bitmap.CompressFormat.JPEG, file);
        if ((fit != null) && (fit != src) && !fit.isRecycled()) {
            fit.recycle();
        }
        // Only the value 2 makes this method also recycle the source; any other value leaves the
        // source to the caller.
        if ((recycle == 2) && !src.isRecycled()) {
            src.recycle();
        }
        return path;
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        float widthScaleFactor = (float) maxWidth / (float) bitmap.getWidth();
        float heightScaleFactor = (float) maxHeight / (float) bitmap.getHeight();

        // The smaller of the two factors wins, so both sides fit: 760x336 gives 0.5 and 1.0, and
        // the result is 380x168. Smaller images are scaled up, so 190x168 becomes 380x336.
        if (!(widthScaleFactor < heightScaleFactor)) {
            widthScaleFactor = heightScaleFactor;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(widthScaleFactor, widthScaleFactor);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    public static boolean isImageLargerThan(Context context, Uri uri, int width, int height) {
        if (uri == null) {
            return false;
        }

        InputStream ins = null;
        try {
            ins = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // Only the bounds are read. If the stream cannot be decoded, outWidth stays at -1 and
            // the answer is false. Sizes equal to the limits count as large enough.
            BitmapFactory.decodeStream(ins, null, opt);
            if (opt.outWidth >= width && opt.outHeight >= height) {
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtilsCompat.closeQuietly(ins);
        }
        return false;
    }

    public static String saveJpeg(Bitmap bitmap, File file) {
        return saveBitmap(bitmap, file, Bitmap.CompressFormat.JPEG);
    }

    public static String saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (file == null) {
            return null;
        }
        OutputStream out = null;
        try {
            out = FileUtilsCompat.openOutputStream(file);
            // Quality is fixed at 85. The path is returned only when compress reports success, and
            // an IOException from close still yields null.
            boolean compressed = bitmap.compress(format, 85, out);
            out.close();
            if (compressed) {
                return file.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static String saveToTempFile(Bitmap bitmap, boolean highQuality) {
        return writeBitmap(bitmap, highQuality, Bitmap.CompressFormat.JPEG, ImageUtils2.newJpegFile());
    }

    public static String writeBitmap(Bitmap bitmap, boolean highQuality, Bitmap.CompressFormat format, File file) {
        if (bitmap != null && !bitmap.isRecycled() && file != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                // highQuality picks 90, otherwise 85. The stream is closed by try-with-resources
                // whether or not compression succeeds.
                int quality = highQuality ? 90 : 85;
                if (bitmap.compress(format, quality, out)) {
                    return file.getAbsolutePath();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * create bitmap by text
     *
     * @return Bitmap
     */
    public static Bitmap createTextBitmap(float textSize, int textColor, String text) {

        // create paint
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(textColor);

        // Ascent is negative, so descent minus ascent is the full line height, and the baseline
        // sits at leading minus ascent. The width is the measured text truncated to whole pixels;
        // empty text measures 0 wide, and Bitmap.createBitmap rejects that.
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();

        // create bitmap
        Bitmap bitmap = Bitmap.createBitmap((int) textPaint.measureText(text), (fontMetrics.descent - fontMetrics.ascent), Bitmap.Config.ARGB_8888);

        // create canvas for bitmap
        Canvas canvas = new Canvas(bitmap);

        // draw text
        canvas.drawText(text, 0, fontMetrics.leading - fontMetrics.ascent, textPaint);
        canvas.save();
        return bitmap;

    }
}
