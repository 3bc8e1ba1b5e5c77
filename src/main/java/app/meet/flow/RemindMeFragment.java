/*
 * Lets the user pick how long before an event a reminder fires, or choose none. The choice is
 * returned to the calling activity as a millisecond offset under "remind_me_offset". The offsets
 * form a fixed ascending list, and an initial offset passed in the arguments preselects its row,
 * or is inserted in sorted position when it is not already in the list. selectedIndex -1 means
 * none, and it is returned as -1. Back and up navigation both finish with RESULT_OK, and the inner
 * adapter reads offsets and selectedIndex straight from the fragment.
 */
package app.meet.flow;

import app.page.BaseActivity;
import app.page.BaseFragment;

import app.res.R;

import app.util.TimeUtils2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RemindMeFragment extends BaseFragment implements View.OnClickListener, BaseActivity.ActionListener {
    private Toolbar toolbar;
    private ImageView noneCheck;
    private RecyclerView recyclerView;
    /**
     * Filled in ascending order in onViewCreated, and may gain one inserted custom offset.
     */
    private List<Long> offsets = new ArrayList<>();
    /**
     * Defaults to 0, the first row, when nothing else selects a row.
     */
    private int selectedIndex = 0;
    /**
     * Stays 0 when the arguments carry no offset, which selects the first row.
     */
    private long initialOffset = 0;
    private ReminderAdapter adapter;

    /**
     * Returns -1 when none is selected, and otherwise the offset of the selected row.
     */
    private long getSelectedOffset() {
        if (selectedIndex == -1) {
            return -1;
        }

        return offsets.get(selectedIndex);
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        long offset = getSelectedOffset();
        Log.i("RemindMeFragment", "onOptionsItemSelected: selected reminder <" + offset + ">");
        intent.putExtra("remind_me_offset", offset);
        // RESULT_OK is set even when none is chosen, so the caller tells the cases apart by the -1
        // offset.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

    }

    @Override
    public boolean handleBackPressed() {
        finishWithResult();
        // Returning true consumes the back press, since finishWithResult already finishes the
        // activity.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cl) {
            // Clearing the selection and redrawing hides every row's check, and the none row shows
            // its own check instead.
            selectedIndex = -1;
            adapter.notifyDataSetChanged();
            noneCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("remind_me_offset")) {
                initialOffset = getArguments().getLong("remind_me_offset", 0);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Also stores the inflated view in the inherited rootView field.
        return rootView = inflater.inflate(R.layout.N2, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow returns the current choice just like back does.
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
        } else {
            Log.w("RemindMeFragment", "onOptionsItemSelected: unknown id!");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.wy);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        view.findViewById(R.id.cl).setOnClickListener(this);
        noneCheck = view.findViewById(R.id.Gf);
        recyclerView = view.findViewById(R.id.Fs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Offsets are in milliseconds, from 0 up to 30 days.
        offsets.add(0L);
        offsets.add(TimeUnit.MINUTES.toMillis(5));
        offsets.add(TimeUnit.MINUTES.toMillis(10));
        offsets.add(TimeUnit.MINUTES.toMillis(15));
        offsets.add(TimeUnit.MINUTES.toMillis(30));
        offsets.add(TimeUnit.MINUTES.toMillis(45));
        offsets.add(TimeUnit.HOURS.toMillis(1));
        offsets.add(TimeUnit.HOURS.toMillis(2));
        offsets.add(TimeUnit.HOURS.toMillis(3));
        offsets.add(TimeUnit.HOURS.toMillis(6));
        offsets.add(TimeUnit.HOURS.toMillis(12));
        offsets.add(TimeUnit.DAYS.toMillis(1));
        offsets.add(TimeUnit.DAYS.toMillis(2));
        offsets.add(TimeUnit.DAYS.toMillis(3));
        offsets.add(TimeUnit.DAYS.toMillis(7));
        offsets.add(TimeUnit.DAYS.toMillis(14));
        offsets.add(TimeUnit.DAYS.toMillis(30));

        // Finds the first exact match, or inserts the initial offset before the first larger
        // value. For example, 20 minutes passes 15 and is inserted at index 4 before 30 minutes,
        // and row 4 is selected. An offset above 30 days matches nothing, so selectedIndex keeps
        // its default 0.
        if (initialOffset != -1) {
            for (int i = 0; i < offsets.size(); ++i) {
                long offset = offsets.get(i);
                if (initialOffset == offset) {
                    selectedIndex = i;
                    break;
                }

                if (offset > initialOffset) {
                    selectedIndex = i;
                    offsets.add(i, initialOffset);
                    break;
                }
            }
        } else {
            selectedIndex = -1;
            noneCheck.setVisibility(View.VISIBLE);
        }
        adapter = new ReminderAdapter();
        recyclerView.setAdapter(adapter);
    }

    class ReminderViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageView check;
        private View divider;

        public ReminderViewHolder(View view) {
            super(view);

            label = view.findViewById(R.id.xG);
            check = view.findViewById(R.id.Ff);
            divider = view.findViewById(R.id.wI);
        }
    }


    class ReminderAdapter extends RecyclerView.Adapter<ReminderViewHolder> {
        @Override
        public int getItemCount() {
            return offsets.size();
        }

        @Override
        public void onBindViewHolder(ReminderViewHolder holder, int position) {
            holder.label.setText(TimeUtils2.formatDurationText(getResources(), offsets.get(position)));

            // Only the selected row shows a check, and none do when selectedIndex is -1.
            holder.check.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            // The divider is hidden on the last row only.
            holder.divider.setVisibility(offsets.size() - 1 != position ? View.VISIBLE : View.GONE);
            // The position is stored as a tag so the click handler reads the row it was bound to.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    selectedIndex = position;
                    notifyDataSetChanged();
                    // Choosing a row hides the none row's check.
                    noneCheck.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.z4, parent, false);
            return new ReminderViewHolder(view);
        }
    }
}
