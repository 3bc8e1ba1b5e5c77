/*
 * Applies an image tint list on API 21 and later; on older versions the image stays untinted.
 */
package app.util;

import android.content.res.ColorStateList;
import android.os.Build;
import android.widget.ImageView;

public class ImageViewUtils {

    public static void setImageTint(ImageView imageView, ColorStateList color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setImageTintList(color);
        }
    }
}
