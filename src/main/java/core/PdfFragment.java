/*
 * Draws every page of a local PDF into its own bitmap and stacks the bitmaps as images in a
 * scrolling column. All pages are drawn at once in onCreateView, so a long file keeps one
 * full-width bitmap per page in memory. Try-with-resources closes the renderer and the file
 * descriptor after the loop. The catch sits outside the loop, so after a failure any pages already
 * drawn stay in place and the error text is added below them.
 */
package core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import app.res.R;
import com.belrazo.util.Log;

/**
 * Shows the PDF file at the "PDFPath" argument, its pages one under the other at the screen's
 * width, with "PDFName" as the screen's title. The platform's PdfRenderer draws the pages, so a
 * file that needs a password ("PDFPwd") cannot be shown and an error text stands in its place.
 */
public class PdfFragment extends Fragment {
    private static final String TAG = "PdfFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout pages = new LinearLayout(inflater.getContext());
        pages.setOrientation(LinearLayout.VERTICAL);
        pages.setBackgroundColor(Color.GRAY);
        scroll.addView(pages);

        Bundle args = getArguments();
        String path = args != null ? args.getString("PDFPath") : null;
        String name = args != null ? args.getString("PDFName") : null;
        if (name != null && getActivity() != null) {
            getActivity().setTitle(name);
        }
        // Each page is scaled to the full screen width in pixels, and its height follows from the
        // page's aspect ratio.
        int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next one is opened, because PdfRenderer allows
                // only one open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // For example, a 612 by 792 page at a width of 1080 gives 1080 * 792 / 612 =
                    // 1397. The max calls keep a zero page width from dividing by zero and a zero
                    // result from making an empty bitmap.
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // A new ARGB_8888 bitmap starts out transparent, so without this fill the
                    // unpainted parts of a page would show the gray background.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(inflater.getContext());
                    image.setImageBitmap(bitmap);
                    image.setAdjustViewBounds(true);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // This bottom margin leaves a gray gap between pages.
                    lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pv_row_padding);
                    pages.addView(image, lp);
                }
            }
        } catch (IOException | SecurityException | NullPointerException e) {
            Log.w(TAG, "onCreateView: cannot open {}: {}", path, e.toString());
            TextView error = new TextView(inflater.getContext());
            error.setText(R.string.pv_pdf_open_failed);
            error.setTextColor(Color.WHITE);
            pages.addView(error);
        }
        return scroll;
    }
}
