/*
 * Hosts a contact picker as a child fragment and mirrors its picks into an MXAddMemberLayout. On
 * view creation it reuses the picker already in contact_list_container, or adds a new one seeded
 * with the current user. It then wires that child, as a ContactListController, both to this
 * fragment as its callback and to the layout. Items the controller already reports as selected are
 * copied into the layout, and each later click adds one more. contactLayout is set only in
 * onViewCreated, which must run before clicks reach onContactItemClick, and it is released in
 * onDestroy.
 */
package app.invite;

import app.res.R;

import ui.invite.ContactListController;
import ui.invite.InviteContactsFragment;

import app.contacts2.ContactItem;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.page.BaseFragment;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.util.Log;

import app.contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;

import app.model2.CurrentUser;

import app.interactor.MyProfileInteractorImpl;

import parcel.ParcelUtils;

public class AddMemberFragment extends BaseFragment implements ContactListController.FlowObjectDetailView {

    public static final String TAG = "W9.i";

    private MXAddMemberLayout contactLayout;
    private Fragment contactFragment;
    private ContactListController contactController;
    private SearchHost searchHost;

    public AddMemberFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stores the inflated view in the inherited rootView field as well as returning it;
        // attachToRoot is false because the fragment manager attaches the view itself.
        return rootView = inflater.inflate(R.layout.fragment_add_member, container, false);
    }

    @Override
    public void onDestroy() {
        // contactLayout is assigned only in onViewCreated, so it is still null if no view was ever
        // created.
        if (contactLayout != null) {
            contactLayout.release();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // After a configuration change the child fragment manager has already restored the picker,
        // so a new one is created only when none is found; adding one every time would stack two
        // pickers in the container.
        contactFragment = getChildFragmentManager().findFragmentById(R.id.contact_list_container);
        if (contactFragment == null) {
            Bundle args = new Bundle();

            // The current user, wrapped as a parcelable value object, is the only initial member
            // handed to the new picker.
            CurrentUser self = MyProfileInteractorImpl.getInstance().getCurrentUser();
            List<Parcelable> initialMembers = new ArrayList<>();
            initialMembers.add(ParcelUtils.wrap(UserObjectVO.from(self)));
            args.putParcelableArrayList("initial_members", new ArrayList<>(initialMembers));
            contactFragment = InviteContactsFragment.newInstanceFromBundle(args, 1, 15);
            FragmentTransaction tx = getChildFragmentManager().beginTransaction();
            tx.add(R.id.contact_list_container, contactFragment);
            tx.commit();
        }

        // The cast requires whatever sits in the container to implement ContactListController; any
        // other fragment there would throw ClassCastException.
        contactController = (ContactListController) contactFragment;
        contactController.setCallback(this);
        contactLayout = (MXAddMemberLayout) view.findViewById(R.id.add_member_layout);
        contactLayout.setOnContactsListener(this::onContactsRequested);
        contactLayout.setContactListController(contactController);

        // add preselected items if any
        if (contactController != null) {
            // Copies each item the controller already counts as selected into the layout, in the
            // controller's order; a null or empty list adds nothing.
            List<ContactInfo> preselectedItems = contactController.getSelectedItems();
            if (preselectedItems != null && !preselectedItems.isEmpty()) {
                for (ContactInfo m : preselectedItems) {
                    contactLayout.addContact(m);
                }
            }
        }
    }

    /**
     * Invoked through the layout's contacts listener; it does nothing while no SearchHost is set.
     */
    private void onContactsRequested() {
        if (searchHost != null) {
            searchHost.reload();
        }
    }

    @Override
    public boolean canSelect(ContactItem contactItem) {
        // Every contact item is accepted; no filtering happens here.
        return true;
    }

    @Override
    public void onContactItemClick(ContactInfo contactInfo) {
        // Clicking a selected contact collapses the search action view, so the search closes once
        // a pick is made; unselected clicks leave it open.
        if (searchHost != null && contactInfo != null && contactInfo.isSelected()) {
            searchHost.collapseActionView();
        }

        // A null contact is logged and dropped before it can reach the layout.
        if (contactInfo == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }

        contactLayout.addContact(contactInfo);
    }

    @Override
    public void onSearchStateChanged(boolean searchOn) {

    }

}
