/*
 * Contract for showing a fragment with a launch mode and creating a Bitmap thumbnail from a file
 * path.
 */
package app.thumbnail;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

public interface ThumbnailProvider extends Provider {
    void showFragment(final Fragment fragment, final int launchMode);

    Bitmap createThumbnail(final String filepath, final int kind);
}
