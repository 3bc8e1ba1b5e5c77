/*
 * Binds the invitation form to the activity-scoped UserProvisionViewModel, and each edit writes
 * straight into it. The name is stored as typed, the email is trimmed, and the phone is stored as
 * a parsed PhoneNumber or null. The lookup outcome comes back in two ways: an Observable
 * registration status, shown as a status line, and a resultMessage LiveData that can flag the name
 * field. For a new client, the managed client groups are fetched, and each one becomes a check box
 * whose checked set is pushed to the view model. The status callback is registered by hand and
 * must be removed in onDestroyView. The LiveData observers end with the view lifecycle on their
 * own.
 */
package com.belrazo.mepsdk.provision;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model2.Team;
import app.res.R;
import resource.Resource;

/**
 * The form of SendInvitationActivity: the invitee's name, display id, and email or phone number,
 * and for a client the client groups to add the client to. It fills the activity's
 * UserProvisionViewModel, which the activity submits, and shows the view model's lookup result.
 */
public class InvitationFragment extends Fragment {

    /**
     * Argument keys. Only the new-relation and invite-internal flags are read here.
     */
    private static final String ARG_NEW_RELATION = "new_relation";
    private static final String ARG_INVITE_INTERNAL = "invite_internal";
    private static final String ARG_FROM_SEND_INVITE = "from_send_invite";
    private static final String ARG_SEARCH_TEXT = "search_text";

    private UserProvisionViewModel viewModel;
    private EditText nameView;
    private EditText nicknameView;
    private EditText emailView;
    private EditText phoneView;
    private SwitchCompat usePhoneView;
    private TextView statusView;
    private TextView groupsTitleView;
    private LinearLayout groupsView;
    /**
     * The checked teams, in the order they were checked. The list is rebuilt empty whenever
     * showGroups runs.
     */
    private final List<Team> selectedTeams = new ArrayList<>();

    /**
     * A plain Observable callback that is not tied to any lifecycle. It is added in onViewCreated
     * and removed in onDestroyView, so it never updates a status view that has been destroyed.
     */
    private final Observable.OnPropertyChangedCallback statusListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            showRegistrationStatus(viewModel.getRegistrationStatus().get());
        }
    };

    /**
     * newRelation is false when the activity invites an existing relation, whose name and email
     * it has already set; the search text is the activity's, which it parses itself.
     */
    public static InvitationFragment newInstance(boolean newRelation, boolean inviteInternal,
                                                 boolean fromSendInvite, String searchText) {
        InvitationFragment fragment = new InvitationFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEW_RELATION, newRelation);
        args.putBoolean(ARG_INVITE_INTERNAL, inviteInternal);
        args.putBoolean(ARG_FROM_SEND_INVITE, fromSendInvite);
        args.putString(ARG_SEARCH_TEXT, searchText);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_invitation_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments, the defaults apply: a new relation, and not internal.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        boolean newRelation = args.getBoolean(ARG_NEW_RELATION, true);
        boolean inviteInternal = args.getBoolean(ARG_INVITE_INTERNAL, false);

        // The activity's view model, so the activity submits what this form fills in.
        viewModel = new ViewModelProvider(requireActivity()).get(UserProvisionViewModel.class);
        viewModel.setInviteInternal(inviteInternal);
        viewModel.setDefaultWorkflowTitle();

        nameView = view.findViewById(R.id.invite_name);
        nicknameView = view.findViewById(R.id.invite_nickname);
        emailView = view.findViewById(R.id.invite_email);
        phoneView = view.findViewById(R.id.invite_phone);
        usePhoneView = view.findViewById(R.id.invite_use_phone);
        statusView = view.findViewById(R.id.invite_status);
        groupsTitleView = view.findViewById(R.id.invite_groups_title);
        groupsView = view.findViewById(R.id.invite_groups);

        // The text is filled before any watcher is added. Because of this, the setText calls do
        // not write back to the view model or clear the checked email and phone.
        nameView.setText(viewModel.getName().get());
        emailView.setText(viewModel.getEmail().get());
        // An existing relation keeps the email it has.
        emailView.setEnabled(newRelation);

        nameView.addTextChangedListener(new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                viewModel.getName().set(s.toString());
                // The lookup result depends on the name too, so the next submit checks again.
                viewModel.clearCheckedEmail();
                viewModel.clearCheckedPhone();
            }
        });
        nicknameView.addTextChangedListener(new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                viewModel.getNickname().set(s.toString());
            }
        });
        emailView.addTextChangedListener(new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The email is trimmed, so spaces typed around it never reach the view model. The
                // name is stored as typed.
                viewModel.getEmail().set(s.toString().trim());
            }
        });
        phoneView.addTextChangedListener(new FieldWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty or unparseable text stores null, which clears any number that parsed
                // before.
                viewModel.getPhoneNumber().setValue(parsePhone(s.toString()));
            }
        });

        // Email or phone: the switch shows only when the org allows both.
        boolean byEmail = viewModel.canInviteByEmail();
        // An existing relation can never switch to phone.
        boolean byPhone = viewModel.canInviteByPhone() && newRelation;
        usePhoneView.setVisibility(byEmail && byPhone ? View.VISIBLE : View.GONE);
        usePhoneView.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> setUsePhone(checked));
        // If both email and phone are allowed, the switch shows and starts unchecked on email. If
        // only phone is allowed, the form starts on phone with the switch hidden. If neither is
        // allowed, the email field shows.
        setUsePhone(byPhone && !byEmail);

        viewModel.getRegistrationStatus().addOnPropertyChangedCallback(statusListener);
        // Shows the current status at once, because the callback only fires on later changes.
        showRegistrationStatus(viewModel.getRegistrationStatus().get());

        viewModel.resultMessage.observe(getViewLifecycleOwner(), resource -> {
            // Only a failed result with error code 4096 marks the name field. Other results leave
            // the form as it is.
            if (resource != null && resource.getStatus() == Resource.ResourceStatus.FAILED
                    && resource.getErrorCode() == 4096) {
                nameView.setError(getString(R.string.invite_name_too_long));
            }
        });

        // Client groups are offered for a new client only.
        boolean offerGroups = newRelation && !inviteInternal;
        // Both start hidden, and showGroups shows them only when the fetch completes with at least
        // one team.
        groupsTitleView.setVisibility(View.GONE);
        groupsView.setVisibility(View.GONE);
        if (offerGroups) {
            viewModel.managedUserGroups.observe(getViewLifecycleOwner(), resource -> {
                if (resource != null && resource.getStatus() == Resource.ResourceStatus.COMPLETED) {
                    showGroups(resource.getData());
                }
            });
            viewModel.retrieveManagedUserGroups();
        }
    }

    @Override
    public void onDestroyView() {
        viewModel.getRegistrationStatus().removeOnPropertyChangedCallback(statusListener);
        super.onDestroyView();
    }

    private void setUsePhone(boolean usePhone) {
        // Calling setChecked fires the switch listener, which calls this method again with the
        // same value. This check ends that nested call, so the switch is never set twice.
        if (usePhoneView.isChecked() != usePhone) {
            usePhoneView.setChecked(usePhone);
        }
        emailView.setVisibility(usePhone ? View.GONE : View.VISIBLE);
        phoneView.setVisibility(usePhone ? View.VISIBLE : View.GONE);
        viewModel.getUsePhone().setValue(usePhone);
    }

    /**
     * A number with its country code parses as it is; one without takes the device's country.
     * Null while the text is no number.
     */
    private static PhoneNumber parsePhone(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return PhoneNumberUtil.getInstance().parse(text, Locale.getDefault().getCountry());
        } catch (NumberParseException e) {
            return null;
        }
    }

    private void showRegistrationStatus(UserProvisionViewModel.RegistrationStatus status) {
        // Zero means no message. A null status, or one without a case here, hides the status line
        // and empties it.
        int text = 0;
        if (status != null) {
            switch (status) {
                case CLIENT_ALREADY_ASSIGNED_TO_YOU:
                    text = R.string.invite_status_assigned_to_you;
                    break;
                case USER_ALREADY_EXISTS_WITH_DIFF_NAME:
                    text = R.string.invite_status_diff_name;
                    break;
                case USER_ALREADY_EXISTS_IN_CONTACTS:
                    text = R.string.invite_status_in_contacts;
                    break;
                case EMAIL_ALREADY_IN_USE:
                    text = R.string.invite_status_email_in_use;
                    break;
                case PHONE_ALREADY_IN_USE:
                    text = R.string.invite_status_phone_in_use;
                    break;
                case USER_DEACTIVATED:
                    text = R.string.invite_status_deactivated;
                    break;
                case UNKNOWN:
                    text = R.string.invite_status_unknown;
                    break;
                default:
                    break;
            }
        }
        statusView.setText(text != 0 ? getString(text) : "");
        statusView.setVisibility(text != 0 ? View.VISIBLE : View.GONE);
    }

    /** One check box a group; the checked ones are the view model's selected teams. */
    private void showGroups(List<Team> teams) {
        // A repeated list replaces the boxes. It also clears the selection both here and in the
        // view model, so no team stays selected without a checked box.
        groupsView.removeAllViews();
        selectedTeams.clear();
        viewModel.clearSelectedTeams();
        boolean any = teams != null && !teams.isEmpty();
        groupsTitleView.setVisibility(any ? View.VISIBLE : View.GONE);
        groupsView.setVisibility(any ? View.VISIBLE : View.GONE);
        if (!any) {
            return;
        }
        for (Team team : teams) {
            CheckBox box = new CheckBox(requireContext());
            box.setText(team.getName());
            // Each change passes the whole current list to the view model, not just the team that
            // changed.
            box.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
                if (checked) {
                    selectedTeams.add(team);
                } else {
                    selectedTeams.remove(team);
                }
                viewModel.setSelectedTeams(selectedTeams);
            });
            groupsView.addView(box);
        }
    }

    /**
     * Leaves only afterTextChanged for the watchers above to implement.
     */
    private abstract static class FieldWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
