/*
 * Shows a list of pages as a three-column grid, using an inner adapter that reads the container's
 * own page list. setListItems replaces that list and refreshes the whole grid; each bound cell
 * numbers itself by position and sends its taps to whatever listener is set at the moment of the
 * tap.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.annotation.AnnotationPreviewView;
import app.model2.BinderPage;
import app.res.R;

/**
 * A grid of a file's pages, one cell per page with its number. A tap reports onPageClicked, a long
 * tap onPreviewClick with longClick set.
 */
public class MultiPagesContainer extends RecyclerView {

    /**
     * Owned by this view: setListItems copies the caller's items into it rather than keeping the
     * caller's list.
     */
    private final List<BinderPage> pages = new ArrayList<>();
    private AnnotationPreviewView.OnPreviewClickListener listener;

    public MultiPagesContainer(@NonNull Context context) {
        this(context, null);
    }

    public MultiPagesContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new GridLayoutManager(context, 3));
        setAdapter(new PagesAdapter());
    }

    public void setOnPreviewClickListener(AnnotationPreviewView.OnPreviewClickListener listener) {
        this.listener = listener;
    }

    public void setListItems(List<BinderPage> items) {
        pages.clear();
        if (items != null) {
            pages.addAll(items);
        }
        // The new list replaces the old one as a whole, so every cell is rebound.
        getAdapter().notifyDataSetChanged();
    }

    private class PagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_preview, parent, false);
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final BinderPage page = pages.get(position);
            TextView number = holder.itemView.findViewById(R.id.page_preview_number);
            // Numbers start at 1, so the first page shows 1.
            number.setText(String.valueOf(position + 1));
            // Listeners are set again on each bind, so a recycled cell reports the page it now
            // shows and not the one it showed before.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPageClicked(page);
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onPreviewClick(page, true);
                }
                // Returning true consumes the long tap, so the plain tap listener does not also
                // fire.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }
}
