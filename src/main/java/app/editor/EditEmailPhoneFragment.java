/*
 * Lets the signed-in user change their email or phone number. onViewCreated reads the arguments,
 * sets up the input field and wires the save button. save sends the new value through the session
 * manager. On success the callback finishes the activity with the result; on error it restores the
 * button and shows a toast.
 */
package app.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder2.MepCoreManager;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.page.BaseFragment;
import app.res.R;

/**
 * Edits the signed-in user's email (edit type 0) or phone number (edit type 1), starting from the
 * "arg_email" or "arg_phone" argument. A saved change finishes the activity with RESULT_OK and the
 * edit type in "arg_edit_type".
 */
public class EditEmailPhoneFragment extends BaseFragment {

    private int editType;
    private EditText input;
    private Button saveButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_email_phone, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments the edit type defaults to 0 (email) and the field starts empty.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        editType = args.getInt("arg_edit_type", 0);
        input = view.findViewById(R.id.input_value);
        saveButton = view.findViewById(R.id.button_save);
        // Any edit type other than 0 is treated as a phone edit.
        if (editType == 0) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            input.setHint(R.string.edit_email_hint);
            input.setText(args.getString("arg_email"));
        } else {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input.setHint(R.string.edit_phone_hint);
            input.setText(args.getString("arg_phone"));
        }
        saveButton.setOnClickListener(v -> save());
    }

    private void save() {
        String value = input.getText().toString().trim();
        // Blank input is ignored without any message.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // The button stays disabled while the request is pending, so a second request cannot be
        // sent, and it is enabled again only on error.
        saveButton.setEnabled(false);
        showProgress();
        // Only the edited field is sent; the other is passed as null.
        String email = editType == 0 ? value : null;
        String phone = editType == 0 ? null : value;
        MepCoreManager.getInstance().getSessionManager().updateMemberEmailOrPhone(
                MyProfileInteractorImpl.getInstance().getCurrentUser(), email, false, phone, false,
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        hideProgress();
                        // The callback can arrive after the fragment has been detached, so the
                        // activity is checked before it is used.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("arg_edit_type", editType));
                            activity.finish();
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        hideProgress();
                        saveButton.setEnabled(true);
                        // This is guarded for the same reason: the context is null once the
                        // fragment has been detached.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.email_phone_update_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
