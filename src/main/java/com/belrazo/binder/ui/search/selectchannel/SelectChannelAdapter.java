/*
 * Adapter for the selected-binder strip: it holds its own list of binders, shows each as a title
 * with a remove button, and refreshes the whole list on every add or remove. Tapping a remove
 * button reads the binder stored in the button's tag, tells the registered listener, then removes
 * that binder from the list.
 */
package com.belrazo.binder.ui.search.selectchannel;

import app.res.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media2.BinderUtil;

import java.util.ArrayList;
import java.util.List;

import app.model2.UserBinder;

public class SelectChannelAdapter extends RecyclerView.Adapter<SelectChannelAdapter.ContactViewHolder> {

    /**
     * This list is separate from any caller's list. addBinders copies the elements in, so later
     * additions or removals in the source list don't show here.
     */
    private List<UserBinder> binders = new ArrayList<>();

    private OnBinderItemListener listener;

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_selected_channel, parent, false);
        return new ContactViewHolder(rootView);
    }

    public void addBinder(UserBinder b) {
        binders.add(b);
        notifyDataSetChanged();
    }

    public void addBinders(List<UserBinder> b) {
        binders.addAll(b);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {

        UserBinder b = binders.get(position);
        holder.bind(b);
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    /**
     * Removes the first element equal to fm. If it isn't present the list is unchanged, but the
     * view is still refreshed.
     */
    public void removeBinder(UserBinder fm) {
        binders.remove(fm);
        this.notifyDataSetChanged();
    }

    public void setListener(OnBinderItemListener listener) {
        this.listener = listener;
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        private ImageView removeButton;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.selected_channel_name);
            removeButton = itemView.findViewById(R.id.selected_channel_remove);
            removeButton.setOnClickListener(this);
        }

        public void bind(UserBinder b) {
            nameView.setText(BinderUtil.getMeetTitle(b));
            // The tag carries the binder to onClick, because the holder keeps no other reference
            // to it.
            removeButton.setTag(b);

        }

        @Override
        public void onClick(View v) {
            UserBinder b = (UserBinder) v.getTag();
            if (listener != null) {
                // The listener runs before the removal, so it sees the binder while it is still in
                // this adapter.
                listener.onBinderClick(b);
            }
            SelectChannelAdapter.this.removeBinder(b);
        }
    }


    interface OnBinderItemListener {
        public void onBinderClick(UserBinder b);
    }
}
