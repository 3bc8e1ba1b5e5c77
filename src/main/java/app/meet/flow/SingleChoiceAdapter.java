/*
 * RecyclerView adapter that shows strings as radio rows with at most one checked. A tap stores
 * that row's position, rebinds every row so only the matching radio is checked, then notifies the
 * listener; getSelectedItem and getSelectedPosition report the current choice.
 */
package app.meet.flow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.List;

import app.res.R;

public class SingleChoiceAdapter extends RecyclerView.Adapter<SingleChoiceAdapter.ChoiceViewHolder> {
    private List<String> items;
    private SelectionListener listener;
    /**
     * -1 means nothing is selected, and getSelectedItem then returns an empty string.
     */
    private int selectedPosition = -1;

    public interface SelectionListener {
        void onSelected();
    }

    @Override
    public int getItemCount() {
        List<String> list = this.items;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    public String getSelectedItem() {
        List<String> list = this.items;
        // selectedPosition is not range-checked here, so a value set through setSelectedPosition
        // must lie within items.
        return (list == null || this.selectedPosition == -1) ? "" : list.get(this.selectedPosition);
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    @Override
    public void onBindViewHolder(ChoiceViewHolder holder, int position) {
        // getItemCount is 0 while items is null, so binding only happens after setItems has
        // supplied a list.
        String item = this.items.get(position);
        holder.radioButton.setChecked(position == this.selectedPosition);
        holder.titleView.setText(item);
        holder.itemView.setTag(Integer.valueOf(position));
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single_choice, (ViewGroup) null);
        return new ChoiceViewHolder(itemView);
    }

    /**
     * Does not notify the adapter; callers must refresh it after changing the list.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Does not rebind rows; the checked radio only changes on the next bind.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    class ChoiceViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        MaterialRadioButton radioButton;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.choice_text);
            this.radioButton = (MaterialRadioButton) itemView.findViewById(R.id.choice_radio);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's position is stored as its tag in onBindViewHolder
                    SingleChoiceAdapter.this.selectedPosition = ((Integer) v.getTag()).intValue();
                    // A full rebind is needed so the previously checked row is unchecked as well.
                    SingleChoiceAdapter.this.notifyDataSetChanged();
                    if (SingleChoiceAdapter.this.listener != null) {
                        SingleChoiceAdapter.this.listener.onSelected();
                    }
                }
            });
        }
    }
}
