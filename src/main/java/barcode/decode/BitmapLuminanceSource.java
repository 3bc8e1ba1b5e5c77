package barcode.decode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public final class BitmapLuminanceSource extends LuminanceSource {

    private final byte[] luminances;

    /**
     * Builds one luminance byte per ARGB pixel in row-major order. Alpha is ignored.
     */
    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        luminances = new byte[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                int pixel = pixels[offset + x];
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                // Grey pixels keep their channel value. Others become (r + 2g + b) / 4: r=200,
                // g=100, b=0 gives 100.
                if ((r != g) || (g != b)) {
                    // Weighted average for non-grey pixels
                    r = (r + g + g + b) >> 2;
                }
                luminances[offset + x] = (byte) r;
            }
        }
    }


    @Override
    public byte[] getMatrix() {
        return luminances;
    }

    @Override
    public byte[] getRow(int y, byte[] at) {
        // Only rows 0 to getHeight() - 1 are accepted.
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // The caller's buffer is reused when it has room; otherwise a new one of exactly getWidth() bytes
        // is made. Only the first getWidth() bytes are written.
        if (at == null || at.length < width) {
            at = new byte[width];
        }
        System.arraycopy(luminances, y * width, at, 0, width);
        return at;
    }

}
