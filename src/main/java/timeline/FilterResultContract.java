package timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;

import app.timeline.TimelineFilterData;
import app.timeline.TimelineFilterFragment;

import com.belrazo.binder.ui.common.Navigator;

/**
 * Opens the timeline's filter page with the current filter and gives back the applied one, or
 * null when the page was left without applying.
 */
public class FilterResultContract extends ActivityResultContract<TimelineFilterData, TimelineFilterData> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, TimelineFilterData input) {
        Bundle args = new Bundle();
        args.putParcelable("filter_data", input);
        return new Intent(context, Navigator.getActivityClass(8))
                .putExtra("primary_fragment_clazz", TimelineFilterFragment.class.getName())
                .putExtra("primary_fragment_args", args);
    }

    @Override
    public TimelineFilterData parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return intent.getParcelableExtra("filter_data");
    }
}
