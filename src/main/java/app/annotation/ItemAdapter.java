package app.annotation;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The adapter of a list of BaseViewHolder rows: whether it is in its edit (selection) mode, which
 * rows are checked, and whether a tapped row may be selected.
 */
public abstract class ItemAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    public abstract boolean isEditMode();

    public abstract boolean isItemChecked(int position, long id);

    /** Whether rows that are not selectable themselves may be checked too. */
    public abstract boolean allowsAnySelection();

    /** Whether the tap on the holder's row selects it (it toggles its checked state if so). */
    public abstract boolean canSelect(BaseViewHolder holder);
}
