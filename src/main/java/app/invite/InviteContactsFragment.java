/*
 * Shows an invite list through InviteContactsAdapter, with the current user inserted at the front,
 * and keeps an activity-scoped MembersCountViewModel in step with that list. onCreate builds the
 * list and the adapter before any view exists, and onCreateViewLazy then attaches that adapter to
 * the RecyclerView. Pressing invite first checks the remaining count, then opens InviteActivity
 * through pickLauncher with the listed users and teams as initial members. Contacts returned from
 * that screen are added to both the adapter and the view model, and removing a row through its
 * menu updates the view model too.
 */
package app.invite;

import app.page.BaseFolderModel;

import app.res.R;

import app.util.MembersCountViewModel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.invitation.InviteActivity;

import contract.StartIntentSenderForResultContract;

import app.media2.ErrorDialogUtil;
import app.media2.ViewModelFactory;

import app.contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;

import app.model2.Team;
import app.model2.User;

import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.AppContext;
import parcel.ParcelUtils;

public class InviteContactsFragment extends BaseFolderModel implements ContactPicker, InviteContactsAdapter.ContactActionListener {

    public static final String TAG = "W9.g";
    private RecyclerView recyclerView;
    private InviteContactsAdapter adapter;
    private List<ContactInfo> contacts;
    private SearchTextListener pickerListener;
    private MembersCountViewModel viewModel;
    /**
     * Registered in a field initializer so that registration happens before the fragment is
     * created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> pickLauncher =
            registerForActivityResult(new StartIntentSenderForResultContract(), this::onPickResult);

    private void onPickResult(ActivityResult result) {
        // A result other than RESULT_OK, missing data or a missing contacts extra leaves the list
        // unchanged.
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        Intent data = result.getData();
        if (data == null) {
            return;
        }
        ArrayList<ContactInfo> items = data.getParcelableArrayListExtra("contacts");
        if (items != null) {
            // The adapter re-sorts the shared list, and then the view model gets the same items
            // and is refreshed so its counts match.
            adapter.addContacts(items);
            viewModel.addContacts(items);
            viewModel.refresh(null);
        }
    }

    public InviteContactsFragment() {
    }

    /**
     * Creates a new instance showing the given contacts.
     *
     * @param initialContacts the initial contacts
     * @return the fragment
     */
    public static Fragment newInstance(List<ContactInfo> initialContacts) {
        // initialContacts must be an ArrayList; the cast below throws ClassCastException for any
        // other List type.
        Fragment fragment = new InviteContactsFragment();

        Bundle argBundle = new Bundle();
        argBundle.putParcelableArrayList("arg_list", (ArrayList<? extends Parcelable>) initialContacts);
        fragment.setArguments(argBundle);

        return fragment;
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.setContentView(R.layout.fragment_invite_contacts);
        recyclerView = (RecyclerView) findViewById(R.id.contacts_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivityContext()));
        // adapter was built in onCreate, which runs before this lazy view creation.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setInviteEnabled(boolean enabled) {
        adapter.setInviteEnabled(enabled);
    }

    @Override
    public void onContactRemove(ContactInfo contactInfo) {
        // Called by the adapter after it has already dropped the contact from its own list.
        viewModel.removeContact(contactInfo);
        viewModel.refresh(null);
    }

    @Override
    public void setSearchListener(SearchTextListener pickerListener) {
        this.pickerListener = pickerListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument list is copied so later inserts and removals do not touch the Bundle's
        // list; without a usable argument, an empty list is used.
        if (getArguments() != null && getArguments().containsKey("arg_list")) {
            ArrayList<ContactInfo> argList = getArguments().getParcelableArrayList("arg_list");
            contacts = argList != null ? new ArrayList<>(argList) : null;
        }

        if (contacts == null) {
            contacts = new ArrayList<>();
        }

        // Always add myself to the beginning
        BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
        ContactInfo myInfo = new ContactInfo<>(interactor.getCurrentUser());
        // Inserting at index 0 means the list is never empty and the current user comes before the
        // caller's contacts when the adapter is built.
        contacts.add(0, myInfo);

        adapter = new InviteContactsAdapter(getActivityContext(), contacts);
        adapter.setFocusPending(true);
        // The adapter gets the listener held at this point, so setSearchListener must be called
        // before onCreate for the adapter to receive it.
        adapter.setSearchListener(pickerListener);
        adapter.setListener(this);
        // The view model is scoped to the activity, so other fragments in the same activity share
        // these counts.
        viewModel = new ViewModelProvider(
                requireActivity(),
                ViewModelFactory.create(AppContext.getApplication())
        ).get(MembersCountViewModel.class);
        viewModel.setContacts(contacts, null);
        viewModel.refresh(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        return adapter.getContacts();
    }

    @Override
    public String getSearchText() {
        return adapter.getSearchText();
    }

    @Override
    public void onInviteContacts(List<ContactInfo> contactInfoList) {
        int remaining = viewModel.getRemaining();
        // When showErrorIfNeeded reports an error for the remaining count, no picker is opened.
        if (ErrorDialogUtil.showErrorIfNeeded(getContext(), remaining)) {
            return;
        }
        Intent intent = InviteActivity.createIntent(getContext(), contactInfoList, 1);
        ArrayList<Parcelable> initialMembers = new ArrayList<>();
        // Only User and Team items become initial members; items of any other type are left out of
        // initial_members.
        for (ContactInfo c : contactInfoList) {
            Object tmp = c.getItem();
            if (tmp instanceof User) {
                initialMembers.add(ParcelUtils.wrap(UserObjectVO.from((User) tmp)));
            } else if (tmp instanceof Team) {
                initialMembers.add(ParcelUtils.wrap(UserTeamVO.from((Team) tmp)));
            }
        }
        intent.putParcelableArrayListExtra("initial_members", initialMembers);
        pickLauncher.launch(intent);
    }
}
