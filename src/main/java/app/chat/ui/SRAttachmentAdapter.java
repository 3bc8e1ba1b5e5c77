/*
 * Holds its own copy of a service request's files and shows each file's display name in the row
 * layout's attachment_name view. Rows change in three ways: a full replace announced with
 * notifyDataSetChanged, an append that announces only the inserted range, and an in-place refresh
 * matched by file id that announces each changed row. The partial notices let the RecyclerView
 * update single rows instead of rebinding all of them.
 */
package app.chat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.FileItem;
import app.res.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The files attached to a service request, one row each with the file's name.
 */
public class SRAttachmentAdapter extends RecyclerView.Adapter<SRAttachmentAdapter.FileHolder> {
    private final Context context;
    private final List<FileItem> files = new ArrayList<>();

    public SRAttachmentAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the rows; null shows none.
     */
    public void showAttachments(List<FileItem> items) {
        files.clear();
        if (items != null) {
            files.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void appendAttachments(List<FileItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // The new rows start at the old size: with 4 rows, appending 2 inserts positions 4 and 5.
        int start = files.size();
        files.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    /**
     * Each given file replaces the row of the file with the same id; files not listed yet are
     * ignored.
     */
    public void refreshAttachments(List<FileItem> items) {
        if (items == null) {
            return;
        }
        for (FileItem item : items) {
            for (int i = 0; i < files.size(); i++) {
                // A listed file with a null id never matches, and neither does a given item with a
                // null id, since equals(null) is false. The break replaces only the first row with
                // that id, so a duplicate row keeps its old file.
                if (files.get(i).getId() != null && files.get(i).getId().equals(item.getId())) {
                    files.set(i, item);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_sr_attachment, parent, false);
        return new FileHolder(view);
    }

    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        holder.nameView.setText(files.get(position).getDisplayName());
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class FileHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        FileHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.attachment_name);
        }
    }
}
