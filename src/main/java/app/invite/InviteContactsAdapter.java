/*
 * Drives a RecyclerView whose first row is a search field, whose second is an invite button, and
 * whose remaining rows are contacts. The contacts list is held by reference, so addContacts and
 * row removal change the caller's list too, and the invite button hands that same list to the
 * ContactActionListener. inviteEnabled gates the search field, the invite button and each row's
 * menu, and setInviteEnabled rebinds every row so all three pick up a change. Text typed in the
 * header is kept in searchText and reported to the SearchTextListener.
 */
package app.invite;

import app.res.R;

import app.util.AppLifecycle;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.config.BooleanResourceCache;
import app.contact.ContactInfo;
import app.media2.DisplayNames;
import app.model2.Team;
import app.model2.User;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.AppContext;
import app.dialog.AlertDialogBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.Adapter} that can display a list of contacts.
 */
public class InviteContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the whole list when the invite button is clicked, and each contact removed through
     * a row's menu.
     */
    public interface ContactActionListener {
        void onInviteContacts(List<ContactInfo> contacts);

        void onContactRemove(ContactInfo contactInfo);
    }

    protected Context context;
    /**
     * Shared by reference with whoever built the adapter; when null, only the two fixed rows are
     * shown.
     */
    protected List<ContactInfo> contacts;
    /**
     * Last text seen in the header, updated by the header's watcher and by setSearchText, and
     * written back into the field on each rebind.
     */
    private String searchText;
    private ContactActionListener listener;
    private ContactPicker.SearchTextListener searchListener;
    private boolean inviteEnabled = true;
    /**
     * One-shot request to focus the search field; bindSearchHeader clears it after requesting
     * focus once.
     */
    private boolean focusPending;

    /**
     * Constructor
     *
     * @param c    the context
     * @param list the contact list
     */
    public InviteContactsAdapter(Context c, List<ContactInfo> list) {
        this.context = c;
        this.contacts = list;
    }

    public void setFocusPending(boolean focusPending) {
        this.focusPending = focusPending;
    }

    public void setSearchText(String searchText) {
        // Only row 0 is rebound, since it alone shows the text. The listener is told there is text
        // even when the new value is empty or null.
        this.searchText = searchText;
        notifyItemChanged(0);

        if (searchListener != null) {
            searchListener.onSearchChanged(true);
        }
    }

    @Override
    public int getItemCount() {
        // Two fixed rows precede the contacts: three contacts give a count of 5, and a null list
        // still gives 2.
        return (contacts != null ? contacts.size() : 0) + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the search header, 2 the invite button and 3 a contact; onCreateViewHolder
        // uses the same numbers to pick the layout.
        if (position == 0) {
            return 1;
        } else if (position == 1) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchHeaderHolder) {
            bindSearchHeader((SearchHeaderHolder) holder);
        } else if (holder instanceof InviteButtonHolder) {
            updateInviteButton((InviteButtonHolder) holder);
        } else if (holder instanceof ContactHolder) {
            // Contacts start at position 2, so position 4 binds contacts.get(2).
            ContactInfo contactInfo = contacts.get(position - 2);
            ((ContactHolder) holder).bind(contactInfo, position - 2);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_invite_search, parent, false);
            return new SearchHeaderHolder(view);
        } else if (viewType == 2) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_invite_button, parent, false);
            return new InviteButtonHolder(view);
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_invite_contact, parent, false);
            // Built with the one-argument constructor, so every contact row made here is
            // non-selectable and uses mode 0.
            return new ContactHolder(view);
        }
    }

    private void updateInviteButton(InviteButtonHolder holder) {
        // Enabled and clickable both follow inviteEnabled, so a disabled button neither looks
        // active nor fires onInviteClick.
        holder.inviteButton.setEnabled(inviteEnabled);
        holder.inviteButton.setClickable(inviteEnabled);
    }

    private void bindSearchHeader(SearchHeaderHolder holder) {

        // The hint depends on isPersonal for the current user, which is read again on every bind.
        boolean isPersonal = MyProfileInteractorImpl.getInstance().getCurrentUser().isPersonal();
        holder.inputLayout.setHint(AppContext.getResourceString(isPersonal
                ? R.string.search_hint_personal : R.string.search_hint_default));

        // An empty or null searchText leaves the field as it is; otherwise the text is restored
        // and the cursor placed at its end, so "ann" puts the cursor at 3.
        if (!TextUtils.isEmpty(searchText)) {
            holder.inputField.setText(searchText);
            holder.inputField.setSelection(searchText.length());
        }

        if (focusPending) {
            holder.inputField.requestFocus();
            focusPending = false;
        }

        // Holders are reused, so the watcher from the previous bind is detached before a new one
        // is added; without this, each rebind would add another watcher and report every edit
        // several times.
        if (holder.textWatcher != null) {
            holder.inputField.removeTextChangedListener(holder.textWatcher);
        }
        holder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The raw text is stored, but hasText is computed on the trimmed text, so "  " is
                // kept yet reported as having no text.
                searchText = s.toString();
                if (searchListener != null) {
                    searchListener.onSearchChanged(s.toString().trim().length() > 0);
                }
            }
        };
        holder.inputField.addTextChangedListener(holder.textWatcher);

        // Turning inviting off also disables the search input.
        holder.inputLayout.setEnabled(inviteEnabled);
    }

    /**
     * Active contacts sort before inactive ones and compare equal to each other, so the stable
     * Collections.sort keeps their existing order. Inactive contacts sort by lower-cased display
     * name, so "bob" comes before "Carl"; their getDisplayName must not return null.
     */
    private Comparator<ContactInfo> contactComparator = (a, b) -> {
        if (a.isActive() && b.isActive()) {
            return 0;
        } else if (a.isActive()) {
            return -1;
        } else if (b.isActive()) {
            return 1;
        } else {
            String aName = a.getDisplayName().toLowerCase();
            return aName.compareTo(b.getDisplayName().toLowerCase());
        }
    };

    public void addContacts(List<ContactInfo> contactInfos) {
        // New contacts are appended and the whole list is re-sorted, so they mix in with the
        // existing ones rather than staying at the end. With a null list nothing is stored, but
        // the view is still refreshed.
        if (contacts != null) {
            contacts.addAll(contactInfos);
            Collections.sort(contacts, contactComparator);
        }
        notifyDataSetChanged();
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    public String getSearchText() {
        return searchText;
    }

    public boolean hasPendingContacts() {
        // Returns true as soon as any contact wraps a User for which isMyself2 holds; a null or
        // empty list gives false.
        if (contacts != null) {
            for (ContactInfo c : contacts) {
                Object tmp = c.getItem();
                if (tmp instanceof User && ((User) tmp).isMyself2()) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setInviteEnabled(boolean enabled) {
        this.inviteEnabled = enabled;
        // Every row, the header and button included, is rebound so each one re-reads
        // inviteEnabled.
        this.notifyItemRangeChanged(0, getItemCount());
    }

    public void setListener(ContactActionListener listener) {
        this.listener = listener;
    }

    public void setSearchListener(ContactPicker.SearchTextListener searchListener) {
        this.searchListener = searchListener;
    }

    public class ContactHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        TextView detailView;

        ImageView removeButton;

        ImageView menuButton;

        MXCoverView coverView;
        /**
         * Both values come from the constructor. Together with inviteEnabled, selectable decides
         * whether the menu stays usable, and mode picks the menu label and whether removing an
         * active contact is blocked.
         */
        private boolean selectable;
        private int mode;
        View selectionBox;

        public ContactHolder(View itemView) {
            this(itemView, false, 0);
        }

        public ContactHolder(View itemView, boolean selectable, int pageIndex) {
            super(itemView);
            this.selectable = selectable;
            coverView = itemView.findViewById(R.id.contact_cover);
            nameView = itemView.findViewById(R.id.contact_name);
            detailView = itemView.findViewById(R.id.contact_detail);
            removeButton = itemView.findViewById(R.id.remove_button);
            menuButton = itemView.findViewById(R.id.menu_button);
            this.mode = pageIndex;
            selectionBox = itemView.findViewById(R.id.selection_box);
        }

        private void onMenuClick(final ContactInfo contactInfo, View view) {
            showPopupMenu(view, contactInfo);
        }

        private boolean onMenuItemClick(final ContactInfo contactInfo, MenuItem item) {
            // In mode 0 an active contact is not removed, and a dialog is shown instead. Otherwise
            // the contact leaves the shared list, all rows are rebound and the listener is told.
            // Either way the method returns false.
            if (contactInfo.isActive() && mode == 0) {
                showRemoveConfirm();
            } else {
                contacts.remove(contactInfo);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onContactRemove(contactInfo);
                }
            }
            return false;
        }

        private void showPopupMenu(View view, ContactInfo contactInfo) {
            PopupMenu popup = new PopupMenu(context, view);
            // a non-zero mode is used as the string resource of the menu label
            SpannableString ss = new SpannableString(AppContext.getResourceString(mode == 0 ? R.string.remove_contact : mode));
            // Colours the whole label, from 0 to its length, with popup_item_text.
            ss.setSpan(new ForegroundColorSpan(AppContext.getColor(R.color.popup_item_text)), 0, ss.length(), 0);
            popup.getMenu().add(ss);
            popup.setGravity(Gravity.END);
            popup.setOnMenuItemClickListener(item -> onMenuItemClick(contactInfo, item));
            popup.show();
        }

        private void showRemoveConfirm() {
            AlertDialogBuilder builder = new AlertDialogBuilder(context);
            builder.setMessage(R.string.remove_not_allowed)
                    .setNegativeButton(R.string.dialog_close, null);
            builder.show();
        }

        public void bind(ContactInfo contactInfo, int index) {
            bindContact(contactInfo, index, false);
        }

        /**
         * Holders are recycled, so each branch sets every view it uses. An item that is neither a
         * User nor a Team leaves the name, detail, cover and remove button as the last bind left
         * them, while the menu button and selection box are still updated.
         */
        public void bindContact(ContactInfo contact, int index, boolean showSelectedView) {
            Object tmp = contact.getItem();

            if (tmp instanceof User) {
                User u = (User) tmp;
                // The contact's rank is written onto the User before anything is shown.
                u.setOrder(contact.getRank());

                // load cover
                CoverLoader.loadItemCover(coverView, u, true);

                // Set the text
                nameView.setText(DisplayNames.fallbackName(u));
                if (AppLifecycle.isBadgedUser(u)) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_name_badge, 0, 0, 0);
                    // A badged name gets the badge icon on its left with 4 dp of padding; the else
                    // branch clears both so a recycled row does not keep them.
                    nameView.setCompoundDrawablePadding(UiUtils.dpToPx(context, 4.0F));
                } else {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    nameView.setCompoundDrawablePadding(0);
                }

                // When isMyself2 holds, the detail line reads label_myself; other users show their
                // subtitle, and the line is hidden when that subtitle is empty.
                if (u.isMyself2()) {
                    detailView.setVisibility(View.VISIBLE);
                    detailView.setText(R.string.label_myself);
                } else {
                    String label = AppLifecycle.getSubtitle(u);
                    if (!TextUtils.isEmpty(label)) {
                        detailView.setVisibility(View.VISIBLE);
                        detailView.setText(label);
                    } else {
                        detailView.setVisibility(View.GONE);
                    }
                }

                // The remove button shows only when the profile is internal, the user's group id
                // differs from the current flow id, and show_remove_button is enabled; layouts
                // without the button skip this step.
                if (MyProfileInteractorImpl.getInstance().isInternal() && !u.getUserGroupId().equals(MyProfileInteractorImpl.getInstance().getFlowId())
                        && BooleanResourceCache.getInstance().isEnabled(R.bool.show_remove_button)) {
                    if (removeButton != null) {
                        removeButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (removeButton != null) {
                        removeButton.setVisibility(View.GONE);
                    }
                }

            } else if (tmp instanceof Team) {
                Team team = (Team) tmp;

                CoverLoader.loadContactCover(coverView, team);

                // Set the text
                nameView.setText(team.getName());
                if (AppLifecycle.isBadgedTeam(team)) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_name_badge, 0, 0, 0);
                    nameView.setCompoundDrawablePadding(UiUtils.dpToPx(context, 4.0F));
                } else {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    nameView.setCompoundDrawablePadding(0);
                }
                if (removeButton != null) {
                    removeButton.setVisibility(View.GONE);
                }
                detailView.setVisibility(View.VISIBLE);
                // Team type 20 uses the team_members_count plural and other types use
                // members_count. The total is passed both to choose the plural form and as the
                // format argument.
                int pluralId = team.getTeamType() == 20 ? R.plurals.team_members_count : R.plurals.members_count;
                detailView.setText(context.getResources().getQuantityString(pluralId, team.getTotalMembers(), team.getTotalMembers()));
            }

            // With inviting off, a non-selectable row's menu is dimmed to alpha 0x66 out of 0xFF
            // and made unclickable. Otherwise it is fully opaque and opens this contact's popup.
            if (!inviteEnabled && !selectable) {
                menuButton.setClickable(false);
                menuButton.setImageAlpha(0x66);
            } else {
                menuButton.setImageAlpha(0xFF);
                menuButton.setClickable(true);
                menuButton.setOnClickListener(v -> onMenuClick(contact, v));
            }

            if (showSelectedView) {
                selectionBox.setVisibility(View.VISIBLE);
            } else {
                selectionBox.setVisibility(View.GONE);
            }
        }
    }

    class SearchHeaderHolder extends RecyclerView.ViewHolder {

        private TextInputLayout inputLayout;
        private TextInputEditText inputField;
        /**
         * The watcher currently attached to inputField, kept so the next bind can detach it.
         */
        private TextWatcher textWatcher;

        public SearchHeaderHolder(View itemView) {
            super(itemView);
            inputLayout = itemView.findViewById(R.id.search_input_layout);
            inputField = itemView.findViewById(R.id.search_input);

        }
    }

    class InviteButtonHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView inviteButton;

        public InviteButtonHolder(View itemView) {
            super(itemView);
            inviteButton = itemView.findViewById(R.id.invite_button);
            // The click hands the adapter's current contacts list itself, not a copy, to the
            // listener.
            inviteButton.setOnClickListener(v -> onInviteClick(v));

        }

        private void onInviteClick(View view) {
            if (listener != null) {
                listener.onInviteContacts(contacts);
            }
        }
    }

    /** The contacts listed, as the screens that invite them read them. */
    public List<ContactInfo> getInvitedContacts() {
        // Returns the same list object as getContacts, so changes made through it show in the
        // adapter.
        return getContacts();
    }
}
