/*
 * Static helpers for Android bitmaps: decoding files, streams and resources at a reduced sample
 * size, scaling and cropping, dimming an image under a centred icon, choosing display scales from
 * dimension resources, and writing JPEG or PNG to files or bytes. Each decode helper first reads
 * only the bounds, passes them to calculateInSampleSize, then decodes for real. The save helpers
 * return the absolute path or null. They differ in whether they recycle the bitmap they write. The
 * file-name helpers place files in the app cache directory, which they reach through AppContext.
 */
package app.media2;

import app.interactor.AppContext;
import app.util.PathUtils;
import app.res.R;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ImageUtils2 {
    private static final String TAG = "e0";

    // Conversions
    public static byte[] toPngBytes(Bitmap bitmap) {
        // The whole encoded image is held in memory, and the 100 quality argument is ignored
        // because the PNG encoder is lossless.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    // Scaling

    /**
     * Calculates the value for BitmapFactory.Options#inSampleSize (to be set to the largest possible
     * value such that the dimensions of scaledImage > minImageWidth and scaledImage > minImageHeight).
     */
    public static int calculateInSampleSize(int imageWidth, int imageHeight, int minImageWidth, int minImageHeight) {
        // Worked example: a 4000x3000 image with minimum 400x300 gives halves of 2000x1500. The
        // first loop doubles the factor while 1500/f > 300 and 2000/f > 400, stopping at 8.
        int inSampleSize = 1;

        // An image no larger than the minimum in either dimension keeps the factor at 1, which
        // means a full-size decode.
        if (imageHeight > minImageHeight || imageWidth > minImageWidth) {

            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > minImageHeight && (halfWidth / inSampleSize) > minImageWidth) {
                inSampleSize *= 2;
            }

            // The pixel count is divided by the factor once. The loop then doubles the factor
            // while that count exceeds twice the requested pixels, and the last step halves it
            // back if the count fell to 85% of that limit or below. Continuing the example:
            // 12,000,000/8 = 1,500,000 against a limit of 240,000. Three doublings reach 64 with
            // 187,500 left, and since 187,500 <= 204,000 the result is 32.
            long totalPixels = imageWidth * imageHeight / inSampleSize;
            final long totalReqPixels = minImageWidth * 2L * minImageHeight;

            // Anything more than 2x the requested pixels we'll sample down further
            for (; totalPixels > totalReqPixels; totalPixels /= 2) {
                inSampleSize *= 2;
            }
            if (totalPixels <= totalReqPixels * 0.85) {
                inSampleSize /= 2;
            }

        }

        return inSampleSize;
    }

    /**
     * Scales the bitmap to the given size and saves it as JPEG; the scaled bitmap is recycled.
     */
    public static String saveScaledJpeg(Bitmap bitmap, File outFile, int w, int h, int quality) {
        // If createScaledBitmap hands back the input itself because the size already matches,
        // saveJpeg writes it and the caller's bitmap stays alive. Otherwise the new copy is
        // written and then recycled by saveBitmapAsJpeg. Passing false scales without filtering.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, false);
        return scaled == bitmap ? saveJpeg(scaled, outFile, quality) : saveBitmapAsJpeg(scaled, outFile, quality);
    }

    /**
     * Every generated file name resolves inside the application's cache directory.
     */
    private static File getCacheDirectory() {
        return AppContext.getAppContext().getCacheDir();
    }

    public static File newJpegFile() {
        // The name is the current time to the millisecond, so two calls within the same
        // millisecond yield the same path.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String dateTime = formatter.format(new Date());
        return jpegFile(dateTime);
    }

    public static File jpegFile(String imageName) {
        // Null or empty names are rejected, so the result is never a bare extension in the cache
        // directory.
        if (TextUtils.isEmpty(imageName)) {
            throw new IllegalArgumentException("base name must be non-empty.");
        }

        imageName += ".jpg";
        return new File(getCacheDirectory(), imageName);
    }

    public static File newPngFile() {
        // Uses the same millisecond timestamp naming as newJpegFile, but with a .png extension.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String dateTime = formatter.format(new Date());
        return pngFile(dateTime);
    }

    public static File pngFile(String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            throw new IllegalArgumentException("base name must be non-empty.");
        }

        imageName += ".png";
        return new File(getCacheDirectory(), imageName);
    }

    public static String saveThumbnail(Bitmap bitmap, File outFile, int width, int height, int quality) {
        // extractThumbnail centre-crops and scales to exactly width x height. The same split as in
        // saveScaledJpeg decides whether the written bitmap gets recycled.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        return thumb == bitmap ? saveJpeg(thumb, outFile, quality) : saveBitmapAsJpeg(thumb, outFile, quality);
    }

    /**
     * Writes a 320x280 centre-cropped JPEG at quality 85 under cacheDir with a random UUID name
     * and returns its path. It returns null for a null or recycled source, an empty cacheDir, or a
     * failed write.
     */
    public static String saveThumbnailWithUuid(String cacheDir, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        final String outPath = joinPath(cacheDir, UUID.randomUUID() + ".jpg");
        if (TextUtils.isEmpty(outPath)) {
            return null;
        }

        int ioThumbWidth = 320;
        int ioThumbHeight = 280;
        int quality = 85;
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, ioThumbWidth, ioThumbHeight);
        String saved = saveJpeg(thumb, new File(outPath), quality);
        // saveJpeg leaves its input alive, so the temporary thumbnail is recycled here after
        // writing.
        ImageRecycler.recycleBitmap(thumb);

        return saved == null ? null : outPath;
    }

    /**
     * Draws onto bmp in place and returns the same object, so bmp must be mutable; Canvas throws
     * for an immutable bitmap.
     */
    public static Bitmap overlayBitmap(Bitmap bmp, Bitmap icon) {
        if (bmp == null) {
            return null;
        }

        final int width = bmp.getWidth();
        final int height = bmp.getHeight();

        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(bmp, 0f, 0f, null);

        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.BLACK);
        // 约50%透明度  0~255之间255为完全不透明,0为完全透明
        bgPaint.setAlpha(125);
        // The translucent black rectangle covers the whole bitmap, so every pixel is dimmed before
        // the icon is drawn over it.
        canvas.drawRect(0f, 0f, (float) width, (float) height, bgPaint);

        // The icon is offset by half the size difference: a 100x100 icon on a 500x300 bitmap lands
        // at (200, 100). A recycled icon is skipped.
        if (icon != null && !icon.isRecycled()) {
            // Centered
            canvas.drawBitmap(icon, (width - icon.getWidth()) / 2f, (height - icon.getHeight()) / 2f, null);
        }

        canvas.save();
        canvas.restore();

        return bmp;
    }

    // Sampling
    public static Bitmap decodeSampledBitmap(String path, int minImageWidth, int minImageHeight) {
        // Decodes an immutable bitmap.
        return decodeSampledBitmapFile(path, minImageWidth, minImageHeight, false);
    }

    /**
     * Decode and sample down a Bitmap from the given file path, big enough to
     * show in an image view with the given dimensions.
     * @param path Path to the bitmap.
     * @param minImageWidth Minimum width of final image needs to contain.
     * @param minImageHeight Minimum height of final image needs to contain.
     * @param isSizeMutable whether the decoded bitmap is mutable.
     * @return Bitmap sized for these dimensions, or null if anything went wrong.
     */
    public static Bitmap decodeSampledBitmapFile(String path, int minImageWidth, int minImageHeight, boolean isSizeMutable) {
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. Those
        // values feed calculateInSampleSize, and the second decode then uses the resulting factor.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, minImageWidth, minImageHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = isSizeMutable;

        Bitmap result = null;
        try {
            result = BitmapFactory.decodeFile(path, options);
        }
        catch (OutOfMemoryError e) {
            // Only OutOfMemoryError is caught and logged here, after which the method returns
            // null.
            Log.e(TAG, "decodeSampledBitmapFromFile()", e);
        }
        return result;
    }

    public static Bitmap decodeSampledBitmapStream(InputStream is, int minImageWidth, int minImageHeight, boolean isSizeMutable) {
        InputStream bis = new BufferedInputStream(is);
        // Marking with the maximum limit lets reset rewind after the bounds pass however many
        // bytes it read, at the cost of buffering all of them. The caller's stream is not closed
        // here.
        bis.mark(Integer.MAX_VALUE);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bis, null, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, minImageWidth, minImageHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = isSizeMutable;

        Bitmap result = null;
        try {
            bis.reset();
            result = BitmapFactory.decodeStream(bis, null, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeSampledBitmapFromFile()", e);
        } catch (IOException e) {
            Log.e(TAG, "decodeSampledBitmapFromFile()", e);
        }
        return result;
    }

    /**
     * Unlike the file and stream variants, errors here are not caught, and the bitmap is decoded
     * with the default mutability.
     */
    public static Bitmap decodeSampledBitmapResource(Resources res, int ResId, int minImageWidth, int minImageHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, ResId, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, minImageWidth, minImageHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, ResId, options);
    }

    public static BitmapFactory.Options getBitmapBounds(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The returned options hold only the bounds-pass results, such as outWidth, outHeight and
        // outMimeType; no pixels are kept.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * 用于安全地连接路径
     */
    private static String joinPath(String dir, String name) {
        // A null or empty part gives null, which saveThumbnailWithUuid treats as a failed path.
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(name)) {
            return null;
        }

        return PathUtils.join(dir, name);
    }

    /***
     * 计算使宽高适应最小值与最大值之间的比例
     * @param imageWidth 图像宽度
     * @param imageHeight 图像高度
     * @return the fit scale of the given image
     */
    public static float getFitScale(int imageWidth, int imageHeight) {
        int maxWidth;
        int maxHeight;
        int minWidth;
        int minHeight;
        // Orientation picks which set of dimension resources bounds the image, and a square image
        // uses its own set.
        if (imageWidth > imageHeight) {
            maxWidth = AppContext.getDimensionPixelSize(R.dimen.landscapeMaxWidth);
            maxHeight = AppContext.getDimensionPixelSize(R.dimen.landscapeMaxHeight);
            minWidth = AppContext.getDimensionPixelSize(R.dimen.landscapeMinWidth);
            minHeight = AppContext.getDimensionPixelSize(R.dimen.landscapeMinHeight);

        } else if (imageWidth < imageHeight) {
            maxWidth = AppContext.getDimensionPixelSize(R.dimen.portraitMaxWidth);
            maxHeight = AppContext.getDimensionPixelSize(R.dimen.portraitMaxHeight);
            minWidth = AppContext.getDimensionPixelSize(R.dimen.portraitMinWidth);
            minHeight = AppContext.getDimensionPixelSize(R.dimen.portraitMinHeight);
        } else {
            maxWidth = AppContext.getDimensionPixelSize(R.dimen.squareMaxWidth);
            maxHeight = AppContext.getDimensionPixelSize(R.dimen.squareMaxHeight);
            minWidth = AppContext.getDimensionPixelSize(R.dimen.squareMinWidth);
            minHeight = AppContext.getDimensionPixelSize(R.dimen.squareMinHeight);
        }
        return computeFitScale(maxWidth, maxHeight, minWidth, minHeight, imageWidth, imageHeight);
    }

    /***
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @param minWidth 最小宽度
     * @param minHeight 最小高度
     * @param imageWidth 图像宽度
     * @param imageHeight 图像高度
     * @return the fit scale of the given image
     */
    public static float computeFitScale(int maxWidth, int maxHeight, int minWidth, int minHeight, int imageWidth, int imageHeight) {
        float minScale, maxScale, fitScale;
        // An image below the minimum in either dimension is scaled up by the larger ratio, so both
        // sides reach the minimum. This branch wins even if the other side exceeds the maximum.
        // Example: a minimum of 200x200 and an image of 100x400 give max(2.0, 0.5) = 2.0.
        if (imageHeight < minHeight || imageWidth < minWidth) {// to the min
            minScale = (float)minWidth / (float)imageWidth;
            maxScale = (float)minHeight / (float)imageHeight;
            fitScale = Math.max(minScale, maxScale);
        } else if (imageHeight > maxHeight || imageWidth > maxWidth) {// to the max
            minScale = (float)maxWidth / (float)imageWidth;
            maxScale = (float)maxHeight / (float)imageHeight;
            fitScale = Math.min(minScale, maxScale);
        } else {
            fitScale = 1.0f;
        }
        return fitScale;
    }

    /**
     * Returns the factor that fits the image inside the tile maximum for its orientation. The
     * result exceeds 1 for small images, so they are enlarged too.
     */
    public static float getTileScale(int imageWidth, int imageHeight) {
        int maxWidth = 0;
        int maxHeight = 0;
        if (imageWidth > imageHeight) {
            maxWidth = AppContext.getDimensionPixelSize(R.dimen.landscapeTileMaxWidth);
            maxHeight = AppContext.getDimensionPixelSize(R.dimen.landscapeTileMaxHeight);

        } else if (imageWidth < imageHeight) {
            maxWidth = AppContext.getDimensionPixelSize(R.dimen.portraitTileMaxWidth);
            maxHeight = AppContext.getDimensionPixelSize(R.dimen.portraitTileMaxHeight);
        } else {
            maxWidth = AppContext.getDimensionPixelSize(R.dimen.squareTileMaxWidth);
            maxHeight = AppContext.getDimensionPixelSize(R.dimen.squareTileMaxHeight);
        }
        return Math.min(((float)maxWidth / (float)imageWidth),
                ((float)maxHeight / (float)imageHeight));
    }

    /**
     * Works like getTileScale but is bounded by the general maximum sizes that getFitScale also
     * uses, with no minimum applied.
     */
    public static float getPreviewScale(int imageWidth, int imageHeight) {
        int maxWidth = 0;
        int maxHeight = 0;
        if (imageWidth > imageHeight) {
            maxWidth = AppContext.getDimensionPixelSize(R.dimen.landscapeMaxWidth);
            maxHeight = AppContext.getDimensionPixelSize(R.dimen.landscapeMaxHeight);

        } else if (imageWidth < imageHeight) {
            maxWidth = AppContext.getDimensionPixelSize(R.dimen.portraitMaxWidth);
            maxHeight = AppContext.getDimensionPixelSize(R.dimen.portraitMaxHeight);
        } else {
            maxWidth = AppContext.getDimensionPixelSize(R.dimen.squareMaxWidth);
            maxHeight = AppContext.getDimensionPixelSize(R.dimen.squareMaxHeight);
        }
        return Math.min(((float)maxWidth / (float)imageWidth),
                ((float)maxHeight / (float)imageHeight));
    }

    /**
     * 获取指定path图片的宽高尺寸
     * @param path path
     * @return the size
     */
    public static Pair<Integer, Integer> getImageSize(String path) {
        // An empty path yields (0, 0) without touching the file system.
        if (TextUtils.isEmpty(path)) {
            return Pair.create(0, 0);
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return Pair.create(options.outWidth, options.outHeight);
    }

    /***
     * 从Bitmap保存到JPEG文件中,原始Bitmap图像被回收了Bitmap
     * @param bmp original bitmap
     * @param outFile output file
     * @param quality 0~100
     * @return return the absolute path of the out file.
     */
    private static String saveBitmapAsJpeg(Bitmap bmp, File outFile, int quality) {
        // Behaves like saveJpeg, except that bmp is recycled in the finally block whether or not
        // the write succeeds, so callers must not use it afterwards.
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }

        if (outFile == null) {
            return null;
        }

        // A missing file gets its parent directories and an empty file first. A failure there is
        // only logged, and the stream below is still opened.
        if (!outFile.exists()) {
            outFile.getParentFile().mkdirs();
            try {
                outFile.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, "", e);
            }
        }

        String outPath = null;
        try (OutputStream os = new FileOutputStream(outFile)) {
            // The path is returned only when compress reports success. An encoder failure leaves
            // whatever was written and returns null.
            if (bmp.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
                outPath = outFile.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "", e);
        } catch (IOException e) {
            Log.w(TAG, "", e);
        } finally {
            bmp.recycle();
        }

        return outPath;
    }

    /***
     * 从Bitmap保存到JPEG文件中,原始Bitmap图像不会被回收
     * @param bmp original bitmap
     * @param outFile output file
     * @param quality 0~100
     * @return return the absolute path of the out file.
     */
    public static String saveJpeg(Bitmap bmp, File outFile, int quality) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }

        if (outFile == null) {
            return null;
        }

        if (!outFile.exists()) {
            outFile.getParentFile().mkdirs();
            try {
                outFile.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, "", e);
            }
        }

        String outPath = null;
        try (OutputStream os = new FileOutputStream(outFile)) {
            if (bmp.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
                outPath = outFile.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "", e);
        } catch (IOException e) {
            Log.w(TAG, "", e);
        }

        return outPath;
    }

    /**
     * quality has no effect because the PNG encoder is lossless; otherwise this works like
     * saveJpeg and leaves bmp alive.
     */
    public static String savePng(Bitmap bmp, File outFile, int quality) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }

        if (outFile == null) {
            return null;
        }

        if (!outFile.exists()) {
            outFile.getParentFile().mkdirs();
            try {
                outFile.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, "", e);
            }
        }

        String outPath = null;
        try (OutputStream os = new FileOutputStream(outFile)) {
            if (bmp.compress(Bitmap.CompressFormat.PNG, quality, os)) {
                outPath = outFile.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "", e);
        } catch (IOException e) {
            Log.w(TAG, "", e);
        }

        return outPath;
    }

    public static Bitmap scaleBitmap(Bitmap srcBitmap, int w, int h) {
        int bmpWidth = srcBitmap.getWidth();
        int bmpHeight = srcBitmap.getHeight();
        Matrix matrix = new Matrix();
        // One factor for both axes keeps the aspect ratio, so the result fits inside w x h. For
        // example, 1000x500 into 400x400 uses min(0.4, 0.8) = 0.4 and gives 400x200. The final
        // true enables filtering.
        float fitScale = Math.min((float)w / (float)bmpWidth,
                (float)h / (float)bmpHeight);
        matrix.postScale(fitScale, fitScale);

        return Bitmap.createBitmap(srcBitmap, 0, 0,
                bmpWidth, bmpHeight, matrix, true);
    }

}
