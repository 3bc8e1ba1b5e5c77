/*
 * Builds its view in code: a label above a single-choice list that fills the rest of the screen. A
 * tap returns that choice at once as the hosting activity's result and finishes the activity, with
 * no confirm step. parseChoices reads both argument formats into the rows.
 */
package app.signature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the choices of a form field. The arguments give the field's label
 * ("arg_key_label"), its current value ("arg_key_current_selected_choice") and the choices
 * ("arg_key_choices": a JSON array of strings, or a comma-separated list). The picked choice is
 * returned under "arg_key_new_select_choice" with RESULT_OK.
 */
public class ChoiceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments are read as an empty bundle, so every string is null and the list is
        // empty.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final List<String> choices = parseChoices(args.getString("arg_key_choices"));
        String current = args.getString("arg_key_current_selected_choice");

        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(inflater.getContext());
        label.setText(args.getString("arg_key_label"));
        int pad = getResources().getDimensionPixelSize(app.res.R.dimen.pv_row_padding);
        label.setPadding(pad, pad, pad, pad);
        root.addView(label);

        ListView list = new ListView(inflater.getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, choices));
        // indexOf uses equals, so a differently spaced current value checks nothing; with
        // duplicates the first is checked.
        int index = choices.indexOf(current);
        if (index >= 0) {
            list.setItemChecked(index, true);
        }
        list.setOnItemClickListener((parent, view, position, id) -> pick(choices.get(position)));
        // Height 0 with weight 1 makes the list take the space left under the label.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    private void pick(String choice) {
        Activity activity = getActivity();
        // Without an activity, as after detaching, the tap is ignored.
        if (activity != null) {
            Intent data = new Intent();
            data.putExtra("arg_key_new_select_choice", choice);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    private static List<String> parseChoices(String choices) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(choices)) {
            return result;
        }
        // Example: ["Red","Blue"] gives Red and Blue; "Red, Blue" takes the comma branch below and
        // gives the same two.
        if (choices.trim().startsWith("[")) {
            try {
                JSONArray array = new JSONArray(choices);
                for (int i = 0; i < array.length(); i++) {
                    result.add(array.optString(i));
                }
                return result;
            } catch (JSONException ignored) {
                // Text that starts with a bracket but is not valid JSON is split on commas
                // instead, bracket included, so "[a,b" gives "[a" and "b".
                result.clear();
            }
        }
        // split drops trailing empty strings but keeps inner ones, so "a,,b" gives three choices,
        // the middle one empty.
        for (String choice : choices.split(",")) {
            result.add(choice.trim());
        }
        return result;
    }
}
