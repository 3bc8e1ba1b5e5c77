/*
 * Builds the list of contacts to invite into a binder. onCreate seeds the list from "arg_list" and
 * puts the current user first, then shares it with an InviteContactsAdapter and with an
 * activity-scoped MembersCountViewModel that tracks the selection count. Inviting checks the
 * member limit and then opens InviteActivity with the chosen users and teams. Contacts it returns
 * are added to both the adapter and the view model, and the parent reads the selection and search
 * text through the ContactPicker methods.
 */
package app.conversation;

import app.res.R;

import app.util.MembersCountViewModel;

import app.invite.InviteContactsAdapter;
import app.invite.ContactPicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.invitation.InviteActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import app.media2.BinderUtil;
import app.media2.ErrorDialogUtil;
import app.media2.ViewModelFactory;

import app.contact.ContactInfo;

import app.interactor.AppContext;

import app.interactor.MyProfileInteractorImpl;

import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;

import parcel.ParcelUtils;

import app.page.BaseListFragment;

import java.util.ArrayList;
import java.util.List;

public class InviteMembersFragment extends BaseListFragment implements ContactPicker, InviteContactsAdapter.ContactActionListener {
    private RecyclerView recyclerView;
    private InviteContactsAdapter inviteAdapter;
    private ContactPicker.SearchTextListener selectionListener;
    private List<ContactInfo> selectedContacts;
    private MembersCountViewModel contactsViewModel;
    private UserBinder binder;

    private final ActivityResultLauncher<Intent> contactPickerLauncher;

    public InviteMembersFragment() {
        // Registering in the constructor meets the Activity Result API rule that a fragment
        // registers before it is created, and it lets the launcher field be final.
        contactPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onContactsPicked);
    }

    private void onContactsPicked(@NonNull ActivityResult result) {
        // Only a RESULT_OK with data and a non-null "contacts" list changes anything; a cancelled
        // pick leaves the selection as it was.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<ContactInfo> contacts = result.getData().getParcelableArrayListExtra("contacts");
            if (contacts != null) {
                inviteAdapter.addContacts(contacts);
                contactsViewModel.addMembers(contacts);
                // The search text is cleared after each change to the selection, here and in
                // onContactRemove.
                contactsViewModel.setSearchText(null);
            }
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.setContentLayout(R.layout.fragment_invite_members);

        recyclerView = (RecyclerView) findView(R.id.invite_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(inviteAdapter);
        // The header text is built from the meet title only when a binder came in the arguments.
        if (binder != null) {
            String meetTitle = BinderUtil.getMeetTitle(binder);
            String searchText = getString(R.string.invite_header, meetTitle);
            inviteAdapter.setSearchText(searchText);
        }
    }

    @Override
    public void setInviteEnabled(boolean enabled) {
        inviteAdapter.setInviteEnabled(enabled);
    }

    @Override
    public void onContactRemove(ContactInfo contact) {
        // Only the view model's selection changes here; this method does not touch the adapter's
        // list.
        contactsViewModel.removeMember(contact);
        contactsViewModel.setSearchText(null);
    }

    @Override
    public void setSearchListener(SearchTextListener listener) {
        // The adapter receives this listener in onCreate, so it must be set before onCreate for
        // the adapter to use it.
        this.selectionListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Object binderArg = ParcelUtils.unwrap(getArguments().getParcelable("user_binder"));
            // The binder is kept only when the argument unwraps to a UserBinderVO; otherwise it
            // stays null.
            if (binderArg instanceof UserBinderVO) {
                binder = ((UserBinderVO) binderArg).toUserBinder();
            }
        }

        if (getArguments() != null && getArguments().containsKey("arg_list")) {
            ArrayList<ContactInfo> argList = getArguments().getParcelableArrayList("arg_list");
            if (argList != null) {
                // Copied into a new list, so inserting the current user below changes only this
                // fragment's list.
                selectedContacts = new ArrayList<>(argList);
            }
        }

        if (selectedContacts == null) {
            selectedContacts = new ArrayList<>();
        }

        ContactInfo user = new ContactInfo(MyProfileInteractorImpl.getInstance().getCurrentUser());
        // The current user sits at index 0, so both the adapter's list and the view model's
        // initial selection include them.
        selectedContacts.add(0, user);
        inviteAdapter = new InviteContactsAdapter(getActivity(), selectedContacts);
        inviteAdapter.setSearchListener(selectionListener);
        inviteAdapter.setListener(this);

        ViewModelProvider.Factory factory = ViewModelFactory.create(AppContext.getApplication());
        // Scoped to the activity, so other fragments of the same activity get the same
        // MembersCountViewModel instance.
        contactsViewModel = new ViewModelProvider(requireActivity(), factory).get(MembersCountViewModel.class);
        contactsViewModel.init(selectedContacts, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        return inviteAdapter.getContacts();
    }

    @Override
    public String getSearchText() {
        return inviteAdapter.getSearchText();
    }

    @Override
    public void onInviteContacts(List<ContactInfo> contacts) {
        int totalCount = contactsViewModel.getSelectedCount();
        // When ErrorDialogUtil.checkMemberLimit returns true for the selected count, the picker
        // does not open.
        if (ErrorDialogUtil.checkMemberLimit(this.getContext(), totalCount)) {
            return;
        }
        Intent intent = InviteActivity.newIntentWithType(this.getContext(), contacts, 1);
        ArrayList<Parcelable> users = new ArrayList<>();
        // Only items that are a User or a Team reach "initial_members", as a wrapped UserObjectVO
        // or UserTeamVO. Contacts holding any other item are still passed to newIntentWithType,
        // but not in this extra.
        for (ContactInfo contact : contacts) {
            Object item = contact.getItem();
            if (item instanceof User) {
                UserObjectVO userObjectVO = UserObjectVO.from((User) item);
                users.add(ParcelUtils.wrap(userObjectVO));
            } else if (item instanceof Team) {
                UserTeamVO userTeamVO = UserTeamVO.from((Team) item);
                users.add(ParcelUtils.wrap(userTeamVO));
            }
        }
        intent.putParcelableArrayListExtra("initial_members", users);
        // The picker's result comes back through onContactsPicked.
        contactPickerLauncher.launch(intent);
    }
}
