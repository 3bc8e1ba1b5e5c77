/*
 * Renders text as a square QR code bitmap of black modules on white, using ZXing with UTF-8
 * encoding and a zero margin.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public final class QrBitmaps {

  public static Bitmap createQrBitmap(String link, int width) throws WriterException {
    Hashtable<EncodeHintType, Object> st = new Hashtable();
    st.put(EncodeHintType.CHARACTER_SET, "utf-8");
    st.put(EncodeHintType.MARGIN, "0");
    BitMatrix bm = new MultiFormatWriter().encode(link, BarcodeFormat.QR_CODE, width, width, st);

    // The size comes from the matrix, which ZXing may make larger than the requested width.
    int w = bm.getWidth();
    int h = bm.getHeight();
    int[] data = new int[w * h];
    // Pixels are stored row by row. With w = 200, module (3, 2) lands at index 2 * 200 + 3 = 403,
    // which matches the stride passed to setPixels.
    for(int y = 0; y < h; y++) {
      for(int x = 0; x < w; x++) {
        if (bm.get(x, y)) {
          data[y * w + x] = Color.BLACK;
        } else {
          data[y * w + x] = Color.WHITE;
        }
      }
    }

    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(data, 0, w, 0, 0, w, h);
    return bitmap;
  }

}
