/*
 * Serializable, getter-only contract for a place record: identifier, coordinates and viewport,
 * name, address, contact details, price level, rating, type codes and attributions.
 */
package place.model;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public interface Place extends java.io.Serializable {
    String getId();

    LatLng getLatLng();

    CharSequence getName();

    CharSequence getAddress();

    int getPriceLevel();

    float getRating();

    LatLngBounds getViewport();

    Uri getWebsiteUri();

    CharSequence getPhoneNumber();

    List<Integer> getPlaceTypes();

    CharSequence getAttributions();
}
