/*
 * Shows the pages of the file passed under "vo" as a vertical list of text rows and lets the user
 * reorder them by dragging. onCreateView rebuilds the fragment's own pages list from the arguments
 * each time the view is made. The nested adapter and the drag callback both read and swap that
 * same list, so row positions and list indexes stay equal. Swiping is turned off.
 */
package rearrange;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model2.BinderPage;
import app.model2.FileItem;
import app.res.R;
import com.belrazo.binder.ui.vo.BinderFileVO;
import parcel.ParcelUtils;

/**
 * The pages of the file in the "vo" argument, in their order; a page is moved by dragging it up
 * or down the list.
 */
public class RearrangePagesFragment extends Fragment {
    /**
     * The fragment's own copy of the file's pages in shown order; the adapter reads it and each
     * drag step swaps within it.
     */
    private final List<BinderPage> pages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Parcelable vo = getArguments() != null ? getArguments().getParcelable("vo") : null;
        BinderFileVO fileVO = ParcelUtils.unwrap(vo);
        FileItem file = fileVO != null ? fileVO.toBinderFile() : null;
        // Cleared first so that a second onCreateView for the same fragment does not append the
        // pages twice.
        pages.clear();
        // A missing argument, a value that unwraps to null or a file without pages leaves the list
        // empty, so the adapter reports zero rows.
        if (file != null && file.getPages() != null) {
            pages.addAll(file.getPages());
        }

        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        final PageAdapter adapter = new PageAdapter();
        list.setAdapter(adapter);
        // Drag directions are UP|DOWN and swipe directions are 0, so rows only move vertically and
        // can't be swiped away.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from,
                                  @NonNull RecyclerView.ViewHolder to) {
                int a = from.getBindingAdapterPosition();
                int b = to.getBindingAdapterPosition();
                // Each step of a drag swaps two neighbours. Moving row 0 to row 2 calls this
                // twice, 0↔1 then 1↔2, so A, B, C ends as B, C, A.
                Collections.swap(pages, a, b);
                adapter.notifyItemMoved(a, b);
                // Returning true accepts the move, so the helper keeps dragging the row.
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(list);
        return list;
    }

    private final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            int pad = parent.getResources().getDimensionPixelSize(R.dimen.pv_row_padding);
            row.setPadding(pad, pad, pad, pad);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BinderPage page = pages.get(position);
            // A page whose name is null or empty shows its sequence number through pv_page_number
            // instead.
            String name = page.getName();
            ((TextView) holder.itemView).setText(name != null && !name.isEmpty() ? name
                    : holder.itemView.getContext().getString(R.string.pv_page_number, page.getSequence()));
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }
}
