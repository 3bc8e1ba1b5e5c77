/*
 * Builds its view in code as one text and one share button. On creation it reads the current
 * position once and, when there is one, asks the platform Geocoder for an address. share() later
 * reads both fields, writes a one-colour PNG to the cache directory, builds the JSON and finishes
 * the host activity. Nothing is shared until a position has been found.
 */
package app.location;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.geo.GeoLocation;
import app.interactor.AppContext;
import app.res.R;
import com.belrazo.util.Log;

/**
 * Shows the device's position and shares it: the activity ends with RESULT_OK, the path of a
 * snapshot image ("path", a plain placeholder, as no map is drawn here) and the position as the
 * geo_location JSON ("geo_location": latitude, longitude and, when the device's geocoder knows it,
 * address).
 */
public class LocationFragment extends Fragment {

    private static final String TAG = "LocationFragment";

    private Location location;
    private String address;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 px; the cast truncates any
        // fraction.
        int padding = (int) (16 * AppContext.getDensity());
        root.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(inflater.getContext());
        Button send = new Button(inflater.getContext());
        send.setText(R.string.share_location);
        root.addView(text);
        root.addView(send);

        location = GeoLocation.current(inflater.getContext());
        if (location == null) {
            text.setText(R.string.location_unavailable);
            // With no position the button is disabled. share() also returns early on a null
            // location as a second guard.
            send.setEnabled(false);
        } else {
            address = lookUpAddress(location);
            // Locale.US keeps a dot as the decimal separator whatever the device language, giving
            // text such as "52.520008, 13.404954".
            text.setText(address != null ? address
                    : String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude()));
        }
        send.setOnClickListener(v -> share());
        return root;
    }

    private String lookUpAddress(Location fix) {
        // Without a geocoder backend it returns null, so the coordinates are shown and no address
        // goes into the JSON.
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            @SuppressWarnings("deprecation")
            List<Address> found = new Geocoder(requireContext()).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            // getMaxAddressLineIndex is -1 for an address with no lines. Checking it avoids
            // calling getAddressLine(0) on an empty address.
            if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
                return found.get(0).getAddressLine(0);
            }
        } catch (IOException | RuntimeException e) {
            // A failed lookup is logged and treated the same as no address.
            Log.w(TAG, "lookUpAddress: " + e);
        }
        return null;
    }

    private void share() {
        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached.
        if (activity == null || location == null) {
            return;
        }
        // The millisecond timestamp gives each share its own file name.
        File file = new File(AppContext.getCacheDirPath(), "location_" + System.currentTimeMillis() + ".png");
        Bitmap snapshot = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(Color.rgb(0x4C, 0xAF, 0x50));
        try (FileOutputStream out = new FileOutputStream(file)) {
            snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "share: " + file, e);
            // On a write failure no result is set and the activity stays open.
            return;
        } finally {
            // Runs on both the success and failure paths, freeing the bitmap once compress has
            // used it.
            snapshot.recycle();
        }
        JSONObject geo = new JSONObject();
        try {
            geo.put("latitude", location.getLatitude());
            geo.put("longitude", location.getLongitude());
            if (address != null) {
                geo.put("address", address);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged. The result is still sent with whatever keys were
            // already put.
            Log.e(TAG, "share: " + e);
        }
        activity.setResult(Activity.RESULT_OK, new Intent()
                .putExtra("path", file.getPath())
                .putExtra("geo_location", geo.toString()));
        activity.finish();
    }
}
