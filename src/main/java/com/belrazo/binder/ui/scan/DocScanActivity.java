/*
 * The activity has no layout. onCreate hands a fixed cache file to the camera app, and
 * onActivityResult turns that picture into a PDF with writePdf and returns its path. The picture
 * path is rebuilt from the same name on every creation, so a recreated instance still finds the
 * camera's output.
 */
package com.belrazo.binder.ui.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.interactor.AppContext;
import app.media2.CameraIntents;
import com.belrazo.util.Log;

/**
 * Scans a paper document: takes a picture with the camera app and writes it as a one-page PDF to
 * the cache. Ends with RESULT_OK and the PDF's path as "file_name", or RESULT_CANCELED when no
 * picture was taken or the PDF could not be written.
 */
public class DocScanActivity extends Activity {

    private static final String TAG = "DocScanActivity";
    private static final int REQUEST_CAPTURE = 1;

    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fixed name means each scan overwrites the previous picture.
        picture = new File(AppContext.getCacheDirPath(), "scan_picture.jpg");
        // The camera is launched only on first creation. After recreation, the pending result is
        // delivered to the new instance.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(CameraIntents.buildPictureIntentFor(picture), REQUEST_CAPTURE);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "no camera app", e);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // A cancelled or failed capture skips writing, so no PDF is made.
        String pdf = resultCode == RESULT_OK ? writePdf() : null;
        if (pdf == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("file_name", pdf));
        }
        finish();
    }

    private String writePdf() {
        // decodeFile gives null when the camera wrote no readable image, and the scan then ends as
        // cancelled.
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        if (bitmap == null) {
            return null;
        }
        // The millisecond timestamp gives each scan its own PDF name in the cache.
        File file = new File(AppContext.getCacheDirPath(), "Scan_" + System.currentTimeMillis() + ".pdf");
        PdfDocument document = new PdfDocument();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The page is exactly the bitmap's pixel size and numbered 1, so the picture is drawn
            // at 0,0 with no scaling.
            PdfDocument.Page page = document.startPage(
                    new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create());
            Canvas canvas = page.getCanvas();
            canvas.drawBitmap(bitmap, 0, 0, null);
            document.finishPage(page);
            document.writeTo(out);
            return file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "writePdf: " + file, e);
            return null;
        } finally {
            // Runs on success and on failure, releasing the document and the decoded bitmap once
            // the file is written or abandoned.
            document.close();
            bitmap.recycle();
        }
    }
}
