/*
 * Lists every ShapeTool as a checked or unchecked row, reading the "extra_annotation_config"
 * argument as a bit mask in which bit n stands for the tool with ordinal n. The rows only show the
 * state; nothing here changes the mask.
 */
package settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.core.ShapeTool;
import app.res.R;

/**
 * The annotation tools of the chat and which of them it allows: the "extra_annotation_config"
 * filter has a bit per tool, in ShapeTool order. Without the extra every tool is allowed.
 */
public class AnnotationOptionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Filtering is on only when the key is present: a present value of 0 allows no tool, while
        // an absent key allows every tool.
        boolean filtered = args != null && args.containsKey("extra_annotation_config");
        int filter = filtered ? args.getInt("extra_annotation_config") : 0;

        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.pv_row_padding);
        rows.setPadding(pad, pad, pad, pad);
        scroll.addView(rows);
        for (ShapeTool tool : ShapeTool.values()) {
            CheckedTextView row = new CheckedTextView(inflater.getContext());
            // With filter 5 (binary 101), the tools with ordinals 0 and 2 are allowed and ordinal
            // 1 is not.
            boolean allowed = !filtered || (filter & (1 << tool.ordinal())) != 0;
            row.setChecked(allowed);
            row.setCheckMarkDrawable(allowed ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
            row.setText(tool.name());
            row.setPadding(0, pad / 2, 0, pad / 2);
            rows.addView(row);
        }
        return scroll;
    }
}
