/*
 * Renders a link as a QR bitmap, copies its pixels into a larger white canvas, and decodes that
 * canvas with ZXing to check the text comes back unchanged.
 */
package qrcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrBitmapsTest {
    @Test
    public void bitmapDecodesBackToTheLink() throws Exception {
        String link = "https://binders.example/join?code=42";
        Bitmap bitmap = QrBitmaps.createQrBitmap(link, 240);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // zero margin: pad a quiet zone so the reader finds the symbol
        int pad = 16, pw = w + 2 * pad, ph = h + 2 * pad;
        int[] padded = new int[pw * ph];
        java.util.Arrays.fill(padded, 0xFFFFFFFF);
        // Copies each source row into the padded canvas, shifted down and right by pad; for a
        // 240-pixel-wide bitmap the canvas is 272 wide and row y starts at (y + 16) * 272 + 16.
        for (int y = 0; y < h; y++) System.arraycopy(pixels, y * w, padded, (y + pad) * pw + pad, w);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(pw, ph, padded)));
        assertEquals(link, new QRCodeReader().decode(image).getText());
    }
}
