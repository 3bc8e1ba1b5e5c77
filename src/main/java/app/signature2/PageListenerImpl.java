package app.signature2;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Checks a PDF with the platform's PdfRenderer. The platform renderer opens only PDFs without a
 * password, so an encrypted file is reported as not opening (1), and an unreadable one as 2.
 */
public class PageListenerImpl implements PageListener {
    private final Context context;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;

    public PageListenerImpl(Context context) {
        this.context = context;
    }

    @Override
    public int checkPassword(String path, String password) {
        close();
        try {
            descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            return 0;
        } catch (SecurityException e) {
            close();
            return 1;
        } catch (IOException e) {
            close();
            return 2;
        }
    }

    @Override
    public void close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
    }
}
