/*
 * Collects the new password in the type-2000 flow and hands it, with the already verified
 * password, to the listener the host activity sets. On view creation it installs its toolbar as
 * the action bar, sets up the password field and calls onViewReady, which the activity answers by
 * fetching password rules and passing them back through setPasswordRules. Saving goes through a
 * custom Save button in the options menu, and the Up arrow is routed to the activity's back
 * handling so the flow's own back rules apply.
 */
package com.belrazo.mepsdk.profile.password;

import app.page.BaseFragment;

import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.MXPasswordView;

import app.binder2.MepCoreManager;
import app.interactor.AppContext;

import protocol.ResponseData;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {
    private MenuItem saveMenuItem;
    private MXPasswordView passwordView;
    private ChangeListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mepsdk_fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The options menu is enabled only when the toolbar becomes the action bar, so without one
        // no Save button appears.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        passwordView = view.findViewById(R.id.password_text_view);
        passwordView.setHintText(AppContext.getResourceString(R.string.mepsdk_reset_password));
        // Whether the field shows a visibility toggle follows the current session group's setting.
        boolean isPasswordEditorEnabled = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPasswordShowButtonEnabled();
        passwordView.setPasswordVisibilityToggleEnabled(isPasswordEditorEnabled);
        passwordView.requestInputFocus();

        // The listener must be set before the view is created, as it is used here with no null
        // check.
        listener.onViewReady();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so only this step's Save action is in the menu.
        menu.clear();
        inflater.inflate(R.menu.mepsdk_activity_reset_password_menu, menu);

        saveMenuItem = menu.findItem(R.id.action_save);
        MenuButton menuButton = new MenuButton(requireContext());
        menuButton.setText(getString(R.string.mepsdk_Save));
        // The custom action view takes the clicks, so Save is handled here rather than in
        // onOptionsItemSelected.
        menuButton.setOnClickListener(this::onSaveClick);
        saveMenuItem.setActionView(menuButton);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes through the activity so it follows the same step rules as the back key.
            requireActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {

    }

    private void onSaveClick(View v) {
        submitPassword();
    }

    private void submitPassword() {
        // Without a network the save stops here.
        if (!DialogUtils.isNetworkAvailable(getContext())) {
            return;
        }
        UiUtils.hideKeyboardFromView(getActivity(), passwordView);

        // The old error is cleared first so a valid retry does not keep showing it.
        passwordView.clearError();
        if (!passwordView.isValid(passwordView.getPassword())) {
            passwordView.showError(true);
        } else {
            // "pwd" holds the current password that the activity stored after verification.
            String verifyPassword = getArguments().getString("pwd");
            listener.onChangePassword(verifyPassword, passwordView.getPassword());
        }
    }

    void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored while passwordView is unset, that is, before onViewCreated has run.
     */
    public void setPasswordRules(ResponseData response) {
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(response);
        }
    }

    /**
     * Implemented by the host activity: onViewReady fires once the view is set up,
     * onChangePassword on a valid Save.
     */
    interface ChangeListener {
        void onViewReady();

        void onChangePassword(String oldPassword, String newPassword);
    }
}
