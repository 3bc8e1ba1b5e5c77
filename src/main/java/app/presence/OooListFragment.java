/*
 * Lists the presence manager's templates as rows of title over subtitle, each converted to an
 * OooMessage. A template listener is added in onViewCreated and removed in onDestroyView, so
 * updates reach the list only while the view exists. A tap on a row goes to the listener's onEdit
 * and the Add button to onAdd. The layout's reset button is hidden here. MessageAdapter is also
 * used by the other presence screens, which may set a long-press handler as well.
 */
package app.presence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.page.BaseFragment;
import app.res.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own status messages (the presence templates): a tap edits one, Add writes a new one.
 */
public class OooListFragment extends BaseFragment {

    public interface Listener {
        void onBack();

        void onEdit(OooMessage message);

        void onAdd();
    }

    /**
     * May stay null; taps and Add then do nothing.
     */
    private Listener listener;
    private MessageAdapter adapter;
    /**
     * Kept in a field so onDestroyView removes the very object that onViewCreated added.
     */
    private final PresenceManager.TemplateListener templateListener = templates -> showTemplates(templates);

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_ooo_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.ooo_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // No long-press handler is set here, so a long press on a row is left unhandled.
        adapter = new MessageAdapter(message -> {
            if (listener != null) {
                listener.onEdit(message);
            }
        });
        list.setAdapter(adapter);
        view.findViewById(R.id.ooo_add).setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdd();
            }
        });
        // The shared list layout's reset button has no use on this screen.
        view.findViewById(R.id.ooo_reset).setVisibility(View.GONE);
        PresenceManager presenceManager = MepCoreManager.getInstance().getPinManager();
        // The adapter is already created above; showTemplates writes into it and would fail if it
        // were still null.
        presenceManager.addTemplateListener(templateListener);
        showTemplates(presenceManager.getTemplates());
    }

    @Override
    public void onDestroyView() {
        // Without this, the manager would keep calling showTemplates on the adapter of a destroyed
        // view.
        MepCoreManager.getInstance().getPinManager().removeTemplateListener(templateListener);
        super.onDestroyView();
    }

    /**
     * Templates are converted in their given order; an empty list empties the rows.
     */
    private void showTemplates(List<PresenceManager.PresenceTemplate> templates) {
        List<OooMessage> messages = new ArrayList<>();
        for (PresenceManager.PresenceTemplate template : templates) {
            messages.add(OooMessage.fromTemplate(template));
        }
        adapter.setMessages(messages);
    }

    /** Rows of status messages: the title over the subtitle; a tap or a long press hands the entry on. */
    static class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {

        interface OnMessageClick {
            void onClick(OooMessage message);
        }

        /**
         * The adapter's own copy; setMessages replaces all of it, so later changes to a caller's
         * list leave the rows as they are.
         */
        private final List<OooMessage> messages = new ArrayList<>();
        private final OnMessageClick onClick;
        /**
         * Optional; when null, a long press is not consumed.
         */
        private OnMessageClick onLongClick;

        MessageAdapter(OnMessageClick onClick) {
            this.onClick = onClick;
        }

        void setOnLongClick(OnMessageClick onLongClick) {
            this.onLongClick = onLongClick;
        }

        void setMessages(List<OooMessage> items) {
            messages.clear();
            messages.addAll(items);
            // Redraws every row, since the whole list may have changed.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ooo_message, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            OooMessage message = messages.get(position);
            holder.title.setText(message.title);
            holder.subtitle.setText(message.subtitle);
            // The listeners are set again on each bind because holders are recycled across
            // positions; each one captures this position's message.
            holder.itemView.setOnClickListener(v -> onClick.onClick(message));
            holder.itemView.setOnLongClickListener(v -> {
                // Returning false lets the long press go on to other handlers.
                if (onLongClick == null) {
                    return false;
                }
                onLongClick.onClick(message);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView subtitle;

            Holder(View itemView) {
                super(itemView);
                // The two text views are found once per holder, not on every bind.
                title = itemView.findViewById(R.id.ooo_title);
                subtitle = itemView.findViewById(R.id.ooo_subtitle);
            }
        }
    }
}
