/*
 * The views are looked up in onViewCreated and kept in fields, so the InviteToolbar setters that
 * the host calls do nothing until then, because each checks its view for null. members is the one
 * list that both the adapter and filterMembers work on. It is loaded from the connection manager
 * when the view is created, and each filter reloads it from that source, not from the last
 * filtered result. A tapped contact reaches the listener as a ContactInfo, after the listener's
 * action view is collapsed.
 */
package invite;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder2.MepCoreManager;
import app.contact.ContactInfo;
import app.invite.InviteToolbar;
import app.model2.User;
import app.res.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * First page of the new-chat screen: a title, a progress indicator, the actions (new project, new
 * social channel, invite a client) and the user's contacts. Tapping a contact picks that member
 * for a one-to-one chat. The host hears the actions and the picked member through its
 * InviteToolbarListener; the invite-a-client button calls the host activity's
 * onInviteClientClick from the layout.
 */
public class InviteMembersFragment extends Fragment implements InviteToolbar {
    public static final String TAG = "InviteMembersFragment";

    /**
     * Set by the host. While it is null, taps on project, social and member rows do nothing.
     */
    private InviteToolbarListener listener;
    private TextView titleView;
    private View progressView;
    private View actionsView;
    private RecyclerView memberList;
    /**
     * The rows currently shown. The adapter reads this list by position, so it must change only
     * together with a notify to the adapter.
     */
    private final List<User> members = new ArrayList<>();

    public void setListener(InviteToolbarListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_chat_start, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.create_chat_title);
        progressView = view.findViewById(R.id.create_chat_progress);
        actionsView = view.findViewById(R.id.create_chat_actions);
        view.findViewById(R.id.create_project_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onCreateProjectClick(v);
            }
        });
        view.findViewById(R.id.create_social_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onCreateSocialClick(v);
            }
        });

        // Cleared first so that a recreated view does not append the same members a second time.
        members.clear();
        members.addAll(MepCoreManager.getInstance().getConnectionManager().getMembers());
        memberList = view.findViewById(R.id.create_chat_member_list);
        memberList.setLayoutManager(new LinearLayoutManager(getContext()));
        memberList.setAdapter(new MemberAdapter());
    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (progressView != null) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setActionsVisible(boolean visible) {
        if (actionsView != null) {
            actionsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void filterMembers(String query) {
        members.clear();
        for (User member : MepCoreManager.getInstance().getConnectionManager().getMembers()) {
            String name = member.getDisplayName();
            // Case-insensitive substring match on the display name, using Locale.ROOT. A null or
            // empty query keeps every member, and a member without a display name shows only then.
            // For example, the query "AB" keeps "xabx" but drops "xba".
            if (TextUtils.isEmpty(query) || (name != null && name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))) {
                members.add(member);
            }
        }
        if (memberList != null) {
            // The whole list is redrawn, since a filter can add and drop rows at any position.
            memberList.getAdapter().notifyDataSetChanged();
        }
    }

    private void onMemberClick(User member) {
        if (listener != null) {
            // The search action view is collapsed before the pick is reported.
            listener.collapseActionView();
            listener.onMemberSelected(ContactInfo.createFromUser(member));
        }
    }

    private class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            // Each row is the platform's one-line list item.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final User member = members.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(member.getDisplayName());
            // The listener captures this row's member, so when the row is rebound its listener is
            // replaced along with the text.
            holder.itemView.setOnClickListener(v -> onMemberClick(member));
        }

        @Override
        public int getItemCount() {
            return members.size();
        }
    }
}
