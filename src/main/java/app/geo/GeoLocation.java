package app.geo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * The device's position for a location share: prepare() drops the fix of an earlier share, and
 * current() takes the newest fix the device's location providers know, once the location
 * permission is granted.
 */
public final class GeoLocation {

    private static Location lastFix;

    private GeoLocation() {
    }

    /** Starts a new share: the next current() looks the position up again. */
    public static void prepare() {
        lastFix = null;
    }

    /** The newest known position, or null when there is none or no permission for it. */
    public static Location current(Context context) {
        if (lastFix != null) {
            return lastFix;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                best = fix;
            }
        }
        lastFix = best;
        return best;
    }
}
