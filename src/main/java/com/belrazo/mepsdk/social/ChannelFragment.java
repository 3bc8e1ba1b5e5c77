/*
 * The host picker talks to this step through ChannelPicker. It reports a fresh ChannelSelection on
 * every edit of the four client fields, and the host calls submit to make the channel. The
 * presenter lives from onCreate to onDestroy and is attached only while the view exists. It
 * answers with showChannel, which opens the chat and finishes the activity, or with showError,
 * which shows a dialog. Both end the host's loading state.
 */
package com.belrazo.mepsdk.social;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.domain.OpenChat;

import app.channel.ChannelPresenter;
import app.channel.ChannelView;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.res.R;
import parcel.ParcelUtils;

/**
 * The channel step of the new social channel screen: the client (a known user, or a new client's
 * name, email and phone number, editable while the profile is open) and the welcome message.
 * Submitting makes the channel with the client through ChannelPresenter (social type 0, the
 * in-app channel) and opens it.
 */
public class ChannelFragment extends Fragment implements ChannelPicker, ChannelView {

    /**
     * Set by the host and may be absent, so every use is null-checked.
     */
    private ChannelPickerListener listener;
    private ChannelPresenter presenter;
    /**
     * Non-null only when the arguments carried a UserObjectVO. In that case, submit makes the
     * channel for this user instead of a new client.
     */
    private User clientUser;
    private EditText firstNameText;
    private EditText lastNameText;
    private EditText emailText;
    private EditText phoneText;
    private EditText messageText;

    /** The channel step for a known client; openProfile opens the client's details. */
    public static Fragment newInstance(User clientUser, boolean openProfile) {
        // A null user leaves the key out, so the step acts as a new client with empty fields.
        Bundle args = new Bundle();
        if (clientUser != null) {
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom(clientUser);
            args.putParcelable("client_user", ParcelUtils.wrap(vo));
        }
        args.putBoolean("open_profile", openProfile);
        ChannelFragment fragment = new ChannelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** The channel step for a new client, from the new-client extras in args. */
    public static Fragment newInstanceForNewClient(Bundle args, boolean isNewClient) {
        // The caller's bundle itself becomes the arguments and gains the flag.
        Bundle arguments = args == null ? new Bundle() : args;
        arguments.putBoolean("is_new_client", isNewClient);
        ChannelFragment fragment = new ChannelFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void setListener(ChannelPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A parcel that unwraps to anything other than a UserObjectVO leaves clientUser null.
        if (args != null && args.getParcelable("client_user") != null) {
            Object vo = ParcelUtils.unwrap(args.getParcelable("client_user"));
            if (vo instanceof UserObjectVO) {
                clientUser = ((UserObjectVO) vo).toUserObject();
            }
        }
        // Made here and not with the view, so one presenter outlives view rebuilds until onDestroy
        // cleans it up.
        presenter = new ChannelPresenter();
        presenter.initialize(null);
        // The host rebuilds its done item disabled with each menu; the selection is reported
        // again once the menu is ready.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        notifySelection();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_channel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        firstNameText = view.findViewById(R.id.channel_first_name);
        lastNameText = view.findViewById(R.id.channel_last_name);
        emailText = view.findViewById(R.id.channel_email);
        phoneText = view.findViewById(R.id.channel_phone);
        messageText = view.findViewById(R.id.channel_message);

        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        if (clientUser != null) {
            firstNameText.setText(clientUser.getFirstName());
            lastNameText.setText(clientUser.getLastName());
            emailText.setText(clientUser.getEmail());
            phoneText.setText(clientUser.getPhoneNumber());
        } else {
            // The separate first and last names win. Only when both are empty does the whole name
            // go into the first-name field. For example, a name of "A B" alone fills the first
            // field with "A B", and getDisplayName still gives "A B".
            String firstName = args.getString("is_new_client_first_name");
            String lastName = args.getString("is_new_client_last_name");
            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                firstName = args.getString("is_new_client_name");
            }
            firstNameText.setText(firstName);
            lastNameText.setText(lastName);
            emailText.setText(args.getString("is_new_client_email"));
            String phone = args.getString("is_new_client_format_phone_num");
            // The formatted phone number is preferred, and the raw one is used when it is empty.
            phoneText.setText(TextUtils.isEmpty(phone) ? args.getString("is_new_client_phone_num") : phone);
        }
        // A known client's details are only editable while the profile is open; a new client's
        // always are.
        boolean editable = clientUser == null || args.getBoolean("open_profile", false);
        // The watchers are added after the text is filled, so filling it notifies no one. The
        // message field gets no watcher, so edits to the message are not reported.
        for (EditText field : new EditText[]{firstNameText, lastNameText, emailText, phoneText}) {
            field.setEnabled(editable);
            field.addTextChangedListener(selectionWatcher);
        }
        // Attached after the fields exist, so showInvitationMessage can fill the message field.
        presenter.attachView(this);
        // One explicit report of the filled-in state, because the watchers missed the initial
        // text.
        notifySelection();
    }

    /**
     * A field initializer, so it already exists when onViewCreated adds it to the fields.
     */
    private final TextWatcher selectionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            notifySelection();
        }
    };

    private ChannelModels.ChannelSelection getSelection() {
        return new ChannelModels.ChannelSelection(clientUser,
                textOf(firstNameText), textOf(lastNameText), textOf(emailText), textOf(phoneText),
                0, textOf(messageText));
    }

    private static String textOf(EditText field) {
        // A missing field counts as empty, so a selection taken before the view exists has only
        // the client user.
        return field == null ? "" : field.getText().toString().trim();
    }

    private void notifySelection() {
        if (listener != null) {
            listener.onSelectionChanged(getSelection());
        }
    }

    @Override
    public void submit() {
        ChannelModels.ChannelSelection selection = getSelection();
        // A known user is always valid. A new client needs a non-empty name plus an email or a
        // phone number. When this fails, loading is switched off and nothing is sent.
        if (!selection.isValid() || presenter == null) {
            if (listener != null) {
                listener.setLoading(false);
            }
            return;
        }
        if (listener != null) {
            listener.setLoading(true);
        }
        if (selection.clientUser != null) {
            presenter.createChannelForUser(selection.clientUser, selection.socialType, selection.welcomeMessage);
        } else {
            presenter.createChannel(selection.getDisplayName(), selection.firstName, selection.lastName,
                    selection.email, selection.phoneNumber, selection.socialType, selection.welcomeMessage);
        }
    }

    @Override
    public void showChannel(UserBinder binder) {
        if (listener != null) {
            listener.setLoading(false);
        }
        // A null binder, or a step no longer attached to an activity, only ends loading.
        if (binder != null && getActivity() != null) {
            new OpenChat(getActivity(), null).openChat(binder);
            getActivity().finish();
        }
    }

    @Override
    public void showError(int errorCode, String errorMessage) {
        if (listener != null) {
            listener.setLoading(false);
        }
        if (getContext() != null) {
            DialogUtils.showError(getContext(), errorCode, errorMessage);
        }
    }

    @Override
    public void showInvitationMessage(String message) {
        // Fills in the presenter's message only when the field is empty, so text the user typed is
        // kept.
        if (messageText != null && TextUtils.isEmpty(messageText.getText())) {
            messageText.setText(message);
        }
    }

    @Override
    public void onMemberChecked(GroupMember member) {
    }

    @Override
    public void onSyncCompleted() {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            // Cleared so that a later submit stops at the presenter null check.
            presenter = null;
        }
        super.onDestroy();
    }
}
