/*
 * Wires the hosted invite list to a Done button and a result listener. onViewCreated attaches or
 * reuses the child list and registers this fragment as its callback. Selection changes switch Done
 * on or off, and deliver reports the picked contacts when Done is tapped. setResultListener must
 * be called before that tap, or the tap does nothing.
 */
package app.conversation;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.contact.ContactInfo;
import app.contacts2.ContactItem;
import app.page.BaseFragment;
import app.res.R;
import ui.invite.FlowObjectDetailView;
import ui.invite.InviteContactsFragment;
import ui.invite.SelectionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact picker that InviteActivity and the conversation settings host: the invite list
 * (InviteContactsFragment, given this fragment's arguments) and a Done button that hands the picked
 * contacts to the result listener. The count it reports is the picked contacts plus the members
 * already in ("initial_members"), which the hosts hold to the member limit.
 */
public class AddMembersFragment extends BaseFragment implements LoaderHost, FlowObjectDetailView {

    private Callback resultListener;
    private SelectionCallback picker;
    private Button doneButton;

    @Override
    public void setResultListener(Callback callback) {
        resultListener = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assigns rootView as well as returning the inflated layout.
        return rootView = inflater.inflate(R.layout.fragment_pick_members, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An existing child list is looked up first, so a restored fragment is reused rather than
        // a second one being added.
        Fragment list = getChildFragmentManager().findFragmentById(R.id.picker_list_container);
        if (list == null) {
            // The child gets a copy of the arguments. "choiceMode" falls back to 1 and
            // "contact_type" to 15 when they are absent.
            Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
            list = InviteContactsFragment.newInstanceFromBundle(args, args.getInt("choiceMode", 1), args.getInt("contact_type", 15));
            // commitNow attaches the child at once, so the cast and setCallback below act on an
            // added fragment.
            getChildFragmentManager().beginTransaction().add(R.id.picker_list_container, list).commitNow();
        }
        // The child must implement SelectionCallback, or this cast throws ClassCastException.
        picker = (SelectionCallback) list;
        picker.setCallback(this);
        doneButton = view.findViewById(R.id.picker_done);
        // Done's enabled state changes only on selection changes, so until the first change it
        // keeps the state set by the layout.
        doneButton.setOnClickListener(v -> deliver());
    }

    private void deliver() {
        if (resultListener == null) {
            return;
        }
        List<ContactInfo> picked = new ArrayList<>(picker.getSelectedItems());
        int alreadyIn = 0;
        if (getArguments() != null) {
            List<Parcelable> initial = getArguments().getParcelableArrayList("initial_members");
            // For example, 3 picked contacts and 2 initial members report 5; a missing
            // "initial_members" list counts as 0.
            alreadyIn = initial == null ? 0 : initial.size();
        }
        // The second argument is always a new empty list and the last one is always null.
        resultListener.onResult(picked, new ArrayList<>(), picked.size() + alreadyIn, null);
    }

    @Override
    public void onSelectionChanged(ContactInfo info) {
        // Done is enabled only while at least one contact is selected.
        setDoneEnabled(!picker.getSelectedItems().isEmpty());
    }

    @Override
    public boolean canSelect(ContactItem item) {
        return true;
    }

    @Override
    public void setDoneEnabled(boolean enabled) {
        // The button can still be null here, because setCallback runs before doneButton is
        // assigned in onViewCreated.
        if (doneButton != null) {
            doneButton.setEnabled(enabled);
        }
    }
}
