/*
 * Collects either one email address or one phone number and returns it to the caller as an
 * activity result. The mode comes from the "extra_type" extra: 1 or absent means email, and any
 * other value means phone. The matching input is shown and the other is hidden. Each edit reruns
 * updateSubmitState, which enables the toolbar Save button only for a valid email or a valid phone
 * number. Save puts the trimmed value under "email" or "phone", sets RESULT_OK and finishes.
 */
package com.belrazo.mepsdk.chat;

import app.page.BaseActivity;

import app.res.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import app.media2.UrlUtils;

public class InviteViaEmailActivity extends BaseActivity {
    private EditText emailInput;
    private EditPhoneNumberView phoneInput;
    private MenuItem saveItem;

    /**
     * 1 selects email mode, and every other value selects phone mode.
     */
    private int inviteType = 1;

    /**
     * Sets no extra, so onCreate keeps the default type 1 (email).
     */
    public static Intent createEmailIntent(Context context) {
        return new Intent(context, InviteViaEmailActivity.class);
    }

    public static Intent createPhoneIntent(Context context) {
        Intent intent = new Intent(context, InviteViaEmailActivity.class);
        // Value 2 is not 1, so onCreate takes the phone branch.
        intent.putExtra("extra_type", 2);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mepsdk_controller_invite_email);

        com.google.android.material.appbar.MaterialToolbar toolbar = findViewById(R.id.header_layout);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar navigation button behaves like the back key.
        toolbar.setNavigationOnClickListener((v) -> {
            onNavigateUp(v);
        });

        emailInput = findViewById(R.id.email);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        TextInputLayout emailInputLayout = findViewById(R.id.email_layout);

        if (getIntent().getExtras() != null) {
            // Falls back to 1 (email) when the key is absent.
            inviteType = getIntent().getExtras().getInt("extra_type", 1);
        }

        phoneInput = findViewById(R.id.phone);

        if (inviteType == 1) {
            toolbar.setTitle(R.string.Enter_an_email_address);
            emailInputLayout.setVisibility(View.VISIBLE);
            phoneInput.setVisibility(View.GONE);
            phoneInput.setEnabled(false);
            (new Handler()).postDelayed(() -> {
                focusEmailInput();
            }, 500L);
        } else {
            toolbar.setTitle(R.string.Enter_cellphone_number);
            emailInputLayout.setVisibility(View.GONE);
            phoneInput.setVisibility(View.VISIBLE);
            phoneInput.setEnabled(true);
            phoneInput.setFragmentManager(getSupportFragmentManager());
            // The watcher receives the E.164 number, but only the number's validity is rechecked.
            phoneInput.setPhoneNumberWatcher(this::onPhoneNumberChanged);
            (new Handler()).postDelayed(() -> {
                focusPhoneInput();
            }, 500L);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mepsdk_save, menu);
        saveItem = menu.findItem(R.id.menu_save);
        MenuButton saveButton = new MenuButton(this);
        saveButton.setText(getString(R.string.Save));
        saveButton.setOnClickListener((v) -> {
            onSubmitClicked(v);
        });
        saveItem.setActionView(saveButton);
        // Syncs the Save state once saveItem exists, because text changes before this point found
        // saveItem null.
        updateSubmitState();
        return super.onCreateOptionsMenu(menu);
    }

    private void onNavigateUp(View v) {
        onBackPressed();
    }

    private void focusEmailInput() {
        emailInput.requestFocus();
        DialogUtils.showKeyboard(this, emailInput);
    }

    private void focusPhoneInput() {
        // Unlike focusEmailInput, this only shows the keyboard and does not request focus first.
        DialogUtils.showKeyboard(this, phoneInput);
    }

    private void onPhoneNumberChanged(String e164Number) {
        updateSubmitState();
    }

    private void onSubmitClicked(View v) {
        returnResult();
    }

    private void returnResult() {
        Intent intent = new Intent();
        if (inviteType == 1) {
            intent.putExtra("email", emailInput.getText().toString().trim());
        } else {
            // The number is read in E.164 form from the phone view and trimmed.
            intent.putExtra("phone", phoneInput.getE164Number().trim());
        }

        // Only a Save produces RESULT_OK. Leaving through back or navigation sets no result here.
        setResult(RESULT_OK, intent);

        finish();
    }

    private void updateSubmitState() {
        boolean valid = false;
        if (inviteType == 1) {
            // check valid email
            valid = UrlUtils.isEmail(emailInput.getText().toString().trim());
        } else {
            // Check valid phone number
            valid = phoneInput.isValidNumber();
        }
        // saveItem is null until the menu is built. The action view is the MenuButton installed in
        // onCreateOptionsMenu.
        if (saveItem != null) {
            saveItem.getActionView().setEnabled(valid);
        }
    }
}
