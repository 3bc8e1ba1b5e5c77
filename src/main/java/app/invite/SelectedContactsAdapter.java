/*
 * Shows the contacts currently picked, one row each, with a remove button per row. addContact
 * appends contacts and removeContact takes them out. A row's remove click first tells the
 * ContactListController set through setSelectionListener, then removes the row and marks the
 * contact unselected. Rows are filled by kind: a contact with a User, a Google contact, a local
 * contact or a team each sets the name, cover and detail differently.
 */
package app.invite;

import app.res.R;

import app.util.AppLifecycle;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.media2.PhoneFormatter;

import app.contact.ContactInfo;

import app.model2.Team;
import app.model2.User;

import ui.invite.ContactListController;

import app.meet.MeetRoleChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.SelectedContactHolder> {

    private Context context;
    /**
     * This adapter owns the list of picks, and duplicates are not filtered, so adding the same
     * contact twice shows two rows.
     */
    private List<ContactInfo> selectedContacts = new ArrayList<>();

    public SelectedContactsAdapter(Context context) {
        this.context = context;
    }

    private ContactListController selectionListener;

    @Override
    public int getItemCount() {
        return selectedContacts.size();
    }

    public void addContact(ContactInfo contactInfo) {
        selectedContacts.add(contactInfo);
        notifyDataSetChanged();
    }

    public int totalCount() {
        int count = 0;
        for (ContactInfo c : selectedContacts) {
            // Sums each contact's getUserType value rather than counting rows, so values 1 and 2
            // give 3.
            count += c.getUserType();
        }

        return count;
    }

    @Override
    public void onBindViewHolder(SelectedContactHolder holder, int position) {
        holder.bind(selectedContacts.get(position));
    }

    @Override
    public SelectedContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_selected_contact, parent, false);
        return new SelectedContactHolder(view);
    }

    public void removeContact(ContactInfo contactInfo) {
        // Equality-based removal runs first. Only if that finds nothing does the loop remove the
        // first entry that wraps the very same item object or has the same user id.
        // TextUtils.equals treats two null ids as equal, so a contact without an id matches the
        // first other one without an id. At most one entry is removed.
        if (!selectedContacts.remove(contactInfo)) {
            Iterator<ContactInfo> it = selectedContacts.iterator();
            while (it.hasNext()) {
                ContactInfo c = it.next();
                if ((c.getItem() == contactInfo.getItem()
                        || TextUtils.equals(contactInfo.getUserId2(), c.getUserId2()))) {
                    it.remove();
                    break;
                }
            }
        }
        // The whole list is rebound whether or not anything was removed.
        notifyDataSetChanged();
    }

    public void setSelectionListener(ContactListController listener) {
        this.selectionListener = listener;
    }

    class SelectedContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MXCoverView coverView;
        private ContactInfo contact;
        private TextView detailView;
        private TextView nameView;
        private ImageView removeButton;

        public SelectedContactHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.selected_cover);
            nameView = itemView.findViewById(R.id.selected_name);
            detailView = itemView.findViewById(R.id.contact_detail);
            removeButton = itemView.findViewById(R.id.selected_remove_button);
            removeButton.setOnClickListener(this);
        }

        public void bind(ContactInfo contactInfo) {
            contact = contactInfo;
            Object tmp = contact.getItem();
            User u = contactInfo.getUser();
            // The detail line and the badge are reset before branching, because holders are
            // recycled and not every branch sets them.
            detailView.setVisibility(View.GONE);
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (u != null) {
                nameView.setText(contactInfo.getDisplayName());
                if (AppLifecycle.isBadgedUser(u)) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_name_badge, 0, 0, 0);
                } else {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                // Apply cover avatar
                CoverLoader.loadItemCover(coverView, u, u.isBot() && MeetRoleChecker.isSupported());
                detailView.setText(AppLifecycle.getSubtitle(u));
                detailView.setVisibility(View.VISIBLE);
            } else {
                // Without a User, the item's type decides the text: a Google contact shows its
                // email and a local contact its formatted phone, both with an empty cover. Any
                // other type keeps the previous name and cover.
                if (tmp instanceof GoogleContact) {
                    nameView.setText(contact.getEmail2());
                    CoverLoader.setCoverUri(coverView, null);
                } else if (tmp instanceof LocalContact) {
                    nameView.setText(PhoneFormatter.formatUserPhone(contact));
                    CoverLoader.setCoverUri(coverView, null);
                } else if (tmp instanceof Team) {
                    Team team = (Team) tmp;
                    nameView.setText(team.getName());
                    CoverLoader.loadContactCover(coverView, team);
                    // Team type 20 picks the team_members_count plural; the total both selects the
                    // plural form and fills in the number.
                    int pluralId = team.getTeamType() == 20 ? R.plurals.team_members_count : R.plurals.members_count;
                    detailView.setText(context.getResources().getQuantityString(pluralId, team.getTotalMembers(), team.getTotalMembers()));
                    detailView.setVisibility(View.VISIBLE);
                    if (AppLifecycle.isBadgedTeam(team)) {
                        nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_name_badge, 0, 0, 0);
                    } else {
                        nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The controller is told first, while the contact is still in this list; then the row
            // is removed and the contact unselected. contact is the one from this holder's last
            // bind.
            if (selectionListener != null) {
                selectionListener.removeSelectedItem(contact);
            }
            removeContact(contact);
            contact.setSelected(false);
        }

    }
}
