/*
 * Handles signature or initials images as PNG files named from a prefix. The constructor fixes one
 * target name. saveBitmap writes a bitmap to a timestamped file and then copies it onto that
 * target, and copyToUniqueFile copies the target to a new random name. File errors are logged, not
 * thrown.
 */
package signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import app.workflow.ServiceLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class SignatureModel {
    private String mSignatureImgFile;
    private String mPrefix;

    public SignatureModel(String prefix, boolean initial) {
        mPrefix = prefix;
        // The name is the prefix and an underscore, then the session id and an underscore when the
        // id is non-empty, then the current millis and a suffix. For example, prefix p, session s,
        // millis 1000 and initial true give p_s_1000_initials.png.
        StringBuffer sb = new StringBuffer();
        sb.append(mPrefix).append("_");
        if (!TextUtils.isEmpty(ServiceLocator.getSdkClient().getSessionId())) {
            sb.append(ServiceLocator.getSdkClient().getSessionId()).append("_");
        }
        sb.append(System.currentTimeMillis());
        sb.append(initial ? "_initials.png" : "_sign.png");
        mSignatureImgFile = sb.toString();
        Log.i("SignatureModel", "SignatureModel: mSignatureImgFile={}", mSignatureImgFile);
    }

    private void copyToSignatureFile(String origin) {
        copyFileSafely(origin, mSignatureImgFile);
    }

    /**
     * An IOException is logged and swallowed, so the caller cannot tell that a copy failed.
     */
    private void copyFileSafely(String from, String to) {
        try {
            File sign = new File(from);
            File signFile = new File(to);
            FileUtilsCompat.copyFile(sign, signFile);
        } catch (IOException e) {
            Log.e("SignatureModel", "Error when copy file.", e);
        }
    }

    public static Bitmap createTextBitmap(String text, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(120);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(typeface);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        // Height spans ascent plus descent, rounded up at .5; an empty string measures zero wide,
        // and createBitmap rejects a zero width.
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    public String copyToUniqueFile() {
        // Each call puts a new random UUID in the name, and the name is returned even when the
        // copy failed.
        String uuid = mPrefix + UUID.randomUUID() + ".png";
        copyFileSafely(mSignatureImgFile, uuid);
        return uuid;
    }

    public void saveBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            Log.i("SignatureModel", "saveSignatureImage: ");
            // This intermediate file is named from the prefix and millis with no underscores, so
            // it is separate from the constructor's target name.
            String filePath = mPrefix + System.currentTimeMillis() + ".png";
            File signatureImgFile = new File(filePath);
            try {
                if (!signatureImgFile.exists()) {
                    signatureImgFile.createNewFile();
                }
            } catch (IOException e) {
                Log.w("SignatureModel", "", e);
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(signatureImgFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } catch (FileNotFoundException e) {
                Log.w("SignatureModel", "", e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.w("SignatureModel", "", e);
                    }
                }
            }
            // The bitmap is recycled once compress has finished, so callers must not draw or reuse
            // it after this call.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // The copy runs after the stream is closed, so the written PNG is complete on disk
            // before it is duplicated to the target name.
            copyToSignatureFile(filePath);
        }
    }
}
