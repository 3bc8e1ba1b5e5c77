/*
 * Shows TimeZoneUtils' zones as text labels in a plain ListView and hands the tapped zone back to
 * the caller. Labels are built in the same order as the zone list, so a list position is also the
 * zone's index.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import app.agenda.ui.TimeZoneItem;
import app.page.BaseActivity;
import app.res.R;
import app.util.TimeZoneUtils;

/**
 * Lists the bundled time zones (TimeZoneUtils) and returns the one tapped under "data", with
 * RESULT_OK. Going back returns nothing.
 */
public class TimeZoneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone);
        Toolbar toolbar = findViewById(R.id.time_zone_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.time_zone);
        }
        // zones is final because the click lambda reads it. zones and labels share their indexes,
        // so neither may be filtered or reordered alone.
        final List<TimeZoneItem> zones = TimeZoneUtils.getZoneInfos();
        List<String> labels = new ArrayList<>();
        for (TimeZoneItem zone : zones) {
            // Each label reads "(zoneId) formatted name", one per zone.
            labels.add("(" + zone.getZoneId() + ") " + zone.getFormattedName());
        }
        ListView listView = findViewById(R.id.time_zone_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            // The TimeZoneItem object itself goes into the result, not its label, so the caller
            // reads it back from the "data" extra.
            data.putExtra("data", zones.get(position));
            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes without calling setResult, so the caller gets
        // RESULT_CANCELED, just as when going back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
