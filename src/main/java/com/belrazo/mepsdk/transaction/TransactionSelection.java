/*
 * Keeps its own list of selected rules, shows each as a padded TextView chip labelled with the
 * rule's string form, and sends chip taps to the listener. setSelected replaces the whole list and
 * redraws the strip, getSelected hands out a copy, and toggle edits only the list.
 */
package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.filter.FilterRule;

/**
 * The strip of selected filter rules above the transaction list: one chip per rule; tapping a chip
 * hands its rule to the listener, which toggles it off.
 */
public class TransactionSelection extends RecyclerView.Adapter<TransactionSelection.RuleHolder> {

    public interface SelectionListener {
        void onSelectionChanged(FilterRule selection);
    }

    private final Context context;
    private final SelectionListener listener;
    private final List<FilterRule> selected = new ArrayList<>();

    public TransactionSelection(Context context, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A null selection empties the strip; the rules are copied in, so later changes to the
     * caller's list do not reach this adapter.
     */
    public void setSelected(List<FilterRule> selection) {
        selected.clear();
        if (selection != null) {
            selected.addAll(selection);
        }
        notifyDataSetChanged();
    }

    public List<FilterRule> getSelected() {
        // A copy, so the caller can change it without touching the list the chips are bound to.
        return new ArrayList<>(selected);
    }

    /** Adds the rule when it is not selected, else removes it. */
    public void toggle(FilterRule rule) {
        // remove returns false when no equal rule is present, so one call adds a missing rule and
        // removes a present one; with duplicates, each call removes only one of them.
        if (!selected.remove(rule)) {
            selected.add(rule);
        }
    }

    @NonNull
    @Override
    public RuleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView chip = new TextView(context);
        // 8 dp turned into pixels: at density 2.0 the padding is 16 px on each side.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        chip.setPadding(padding, padding, padding, padding);
        return new RuleHolder(chip);
    }

    @Override
    public void onBindViewHolder(@NonNull RuleHolder holder, int position) {
        FilterRule rule = selected.get(position);
        // String.valueOf prints "null" for a null rule instead of throwing.
        holder.label.setText(String.valueOf(rule));
        // The click holds the rule bound at this moment; when the holder is rebound, a new click
        // listener replaces it with the new rule.
        holder.label.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSelectionChanged(rule);
            }
        });
    }

    @Override
    public int getItemCount() {
        return selected.size();
    }

    static class RuleHolder extends RecyclerView.ViewHolder {
        final TextView label;

        RuleHolder(TextView label) {
            super(label);
            this.label = label;
        }
    }
}
