/*
 * Builds one row per bot held in a private list that setItems fills. Each bind sets the name and
 * cover and attaches fresh click handlers, so taps report the bot at the row's current position to
 * the listener.
 */
package app.binder.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.media2.DisplayNames;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.res.R;
import share.BotActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The bot rows of a conversation's settings: cover and name, a tap on the row selects the bot and
 * the add button adds it; both go to the listener.
 */
public class BotListAdapter extends RecyclerView.Adapter<BotListAdapter.BotViewHolder> {
    private final Context context;
    private final Board binder;
    private final BotActionListener listener;
    /**
     * Owned by the adapter: setItems copies into it, so later changes to the caller's list do not
     * alter the rows until setItems is called again.
     */
    private final List<BoardCollaborator> items = new ArrayList<>();

    public BotListAdapter(Context context, Board binder, BotActionListener listener) {
        this.context = context;
        this.binder = binder;
        this.listener = listener;
    }

    /** Replaces the rows with a copy of the list; the caller notifies the change. */
    public void setItems(List<BoardCollaborator> bots) {
        // Clearing first means a null argument leaves zero rows rather than the old ones.
        items.clear();
        if (bots != null) {
            items.addAll(bots);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attaching because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_bot_row, parent, false);
        return new BotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BotViewHolder holder, int position) {
        // Held in a final local so both lambdas capture this bot; rebinding a recycled holder
        // replaces the handlers, so a row never reports a bot it showed earlier.
        final BoardCollaborator bot = items.get(position);
        // The name is resolved against the binder given to the constructor, so the same contact
        // can read differently in another binder.
        holder.nameText.setText(DisplayNames.contactDisplayNameForBinder(bot, binder));
        CoverLoader.loadItemCoverDefault(holder.coverView, bot);
        holder.itemView.setOnClickListener(v -> {
            // With no listener, taps are ignored instead of failing.
            if (listener != null) {
                listener.onBotSelected(bot);
            }
        });
        holder.addButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBotAdded(bot);
            }
        });
    }

    /**
     * Looks up the three views once per inflated row, so binding does no view search.
     */
    static class BotViewHolder extends RecyclerView.ViewHolder {
        final MXCoverView coverView;
        final TextView nameText;
        final View addButton;

        BotViewHolder(View view) {
            super(view);
            coverView = view.findViewById(R.id.bot_cover);
            nameText = view.findViewById(R.id.bot_name);
            addButton = view.findViewById(R.id.bot_add_button);
        }
    }
}
