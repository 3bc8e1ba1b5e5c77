/*
 * Lets the user choose whether an invitation for a user relation goes to an email address or a
 * phone number, then hands that choice to a presenter. onCreate builds the presenter from the
 * fragment arguments: ContactInputPresenterImpl when a UserBinderVO is present,
 * ResendInvitePresenter otherwise. onViewCreated binds the views before attaching the presenter,
 * which then calls showConversation to fill the name, the usage badge and up to one email row and
 * one phone row. Radio clicks and input edits in those rows write the shared fields emailSelected,
 * emailValue and phoneValue and toggle the save item, and saving passes those three fields to
 * submitContact. Answers come back through showError, showExistingEmailMember,
 * showExistingPhoneMember or closeWithResult, which finishes the host activity.
 */
package app.conversation;

import app.page.BaseActivity;
import app.page.PresenterFragment;

import app.res.R;

import app.util.AppLifecycle;
import app.util.AppUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.dialog.AlertDialogBuilder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.util.Log;

import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.media2.DisplayNames;
import app.media2.PhoneFormatter;
import app.media2.UrlUtils;

import app.model2.Board;
import app.model2.GroupMember;
import app.model2.UserBinder;
import app.model2.UserRelation;

import app.interactor.AppContext;
import app.interactor.ResultCallback;

import app.binder2.MepCoreManager;

import parcel.ParcelUtils;

import app.text.StringUtils;


import java.util.concurrent.atomic.AtomicReference;

public class ContactInputFragment extends PresenterFragment<ContactInputPresenter> implements ContactInputView, BaseActivity.ActionListener {
    private RadioButton emailRadio;
    private RadioButton phoneRadio;
    private EditPhoneNumberView phoneNumberView;
    private MenuItem saveMenuItem;
    /**
     * Holds the inputMode of the row most recently selected, not whether email is the chosen
     * channel; the phone row sets it the same way, and submitContact treats true as "typed value,
     * check it first".
     */
    private boolean emailSelected = false;
    /**
     * emailValue and phoneValue are what the save item submits; each radio click handler sets its
     * own value and nulls the other, so after a click only one is non-null.
     */
    private String emailValue = null;
    private String phoneValue = null;
    private TextView nameView;
    private TextView badgeView;
    private UserRelation conversation;
    private LinearLayout containerLayout;
    private TextInputLayout emailInputLayout;

    /**
     * Builds one email row. With inputMode true the row shows an editable field; otherwise it
     * shows a fixed label with the given email. selected sets the row's initial checked and
     * enabled state, and a selected label-mode row also records its email as emailValue.
     */
    private void addEmailRow(boolean inputMode, boolean selected, final String email) {
        final View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.contact_input_item_email_layout, null);
        emailRadio = view.findViewById(R.id.email_opt);
        // On Android Q and later, dark mode gets white radio text; every other case gets black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(getContext())) {
            emailRadio.setTextColor(Color.WHITE);
        } else {
            emailRadio.setTextColor(Color.BLACK);
        }
        TextView emailLabel = view.findViewById(R.id.email_label);
        emailInputLayout = view.findViewById(R.id.email_input_layout);
        final EditText emailInput = view.findViewById(R.id.email_input);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit recomputes the save state from email validity and stores the raw
                // text, valid or not, so emailValue always mirrors the field.
                refreshInputState(inputMode, UrlUtils.isEmail(editable.toString()));
                emailValue = editable.toString();
            }
        });
        emailInput.setEnabled(selected);
        emailRadio.setChecked(selected);
        // Clicks and checked changes have separate handlers: the click handler picks the value and
        // unchecks the other row, while the checked-change handler enables or disables this row's
        // input and label.
        emailRadio.setOnClickListener(v -> onEmailRadioClicked(inputMode, emailInput, email, v));
        emailRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onEmailChecked(emailInput, emailLabel, buttonView, isChecked));
        // conversation is set by showConversation before any row is built, so this check sees the
        // current relation.
        if (AppContext.getInstance().getSettings().isEmailInviteEnabled() && AppLifecycle.isActive(conversation)) {
            emailLabel.setText(email);
        } else {
            emailLabel.setText("-");
        }
        emailLabel.setEnabled(selected);
        emailLabel.setVisibility(inputMode ? View.GONE : View.VISIBLE);
        emailInputLayout.setVisibility(inputMode ? View.VISIBLE : View.GONE);
        if (selected) {
            emailSelected = inputMode;
            if (!inputMode) {
                emailValue = email;
            }
        }
        // Without a container the row is inflated but never added, yet emailRadio and
        // emailInputLayout still point into it.
        if (containerLayout != null) {
            containerLayout.addView(view);
        }
        // Deferred to the view's message queue. The field was just inflated and is empty, so for a
        // selected input row this ends with save disabled until a valid email is typed.
        if (inputMode && selected) {
            emailInputLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshInputState(inputMode, UrlUtils.isEmail(emailInput.getText().toString()));
                }
            });
        }
    }

    /**
     * Builds the phone row the same way as the email row. In addition, the radio is disabled when
     * the row is not selectable, and the number field is editable only when the row is both
     * selectable and enabled.
     */
    private void addPhoneRow(boolean inputMode, boolean enabled, final String phone) {
        boolean canInviteByEmail = presenter.canInviteByEmail();
        boolean validLogin = AppUtils.login(phone);
        // the phone option can only be picked when the presenter allows it and the number is empty or valid
        boolean selectable = canInviteByEmail && (StringUtils.isEmpty(phone) || validLogin);
        final View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.contact_input_item_phone_layout, null);
        phoneRadio = view.findViewById(R.id.phone_opt);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(getContext())) {
            phoneRadio.setTextColor(Color.WHITE);
        } else {
            phoneRadio.setTextColor(Color.BLACK);
        }
        final TextView phoneLabel = view.findViewById(R.id.phone_label);
        phoneNumberView = view.findViewById(R.id.phone_number);
        phoneNumberView.setFragmentManager(getParentFragmentManager());
        // Each number change recomputes the save state and stores the E.164 form, not the raw
        // text.
        phoneNumberView.setPhoneNumberWatcher(number -> onPhoneChanged(inputMode, number));
        phoneNumberView.setEnabled(selectable && enabled);
        phoneRadio.setEnabled(selectable);
        phoneRadio.setChecked(enabled);
        phoneRadio.setOnClickListener(v -> onPhoneRadioClicked(inputMode, phone, v));
        phoneRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onPhoneChecked(phoneLabel, buttonView, isChecked));
        // Uses the same settings-and-active condition as the email row, but the label is formatted
        // from the stored relation rather than from the phone argument.
        if (AppContext.getInstance().getSettings().isEmailInviteEnabled() && AppLifecycle.isActive(conversation)) {
            phoneLabel.setText(PhoneFormatter.formatContactPhone(conversation));
        } else {
            phoneLabel.setText("-");
        }
        phoneLabel.setEnabled(enabled);
        phoneLabel.setVisibility(inputMode ? View.GONE : View.VISIBLE);
        phoneNumberView.setVisibility(!inputMode ? View.GONE : View.VISIBLE);
        if (enabled) {
            emailSelected = inputMode;
            if (!inputMode) {
                phoneValue = phone;
            }
        }
        if (containerLayout != null) {
            containerLayout.addView(view);
        }
    }


    /**
     * Save is enabled for a fixed-label row, or for an input row whose value is valid. For
     * example, inputMode false with validated false still enables it. Any shown errors are cleared
     * at the same time.
     */
    private void refreshInputState(boolean inputMode, boolean validated) {
        setNextEnabled(!inputMode || validated);
        clearErrors();
    }

    /**
     * The two radios sit in separately inflated rows inside a LinearLayout, so this handler
     * unchecks the phone radio itself. The email value comes from the label's email in label mode,
     * or from the current text in input mode, and phoneValue is cleared so only one contact is
     * submitted.
     */
    private void onEmailRadioClicked(boolean inputMode, final EditText emailInput, final String email, View v) {
        if (phoneRadio != null) {
            phoneRadio.setChecked(false);
        }
        refreshInputState(inputMode, UrlUtils.isEmail(emailInput.getText().toString()));
        emailSelected = inputMode;
        if (!inputMode) {
            emailValue = email;
        } else {
            emailInput.requestFocus();
            emailValue = emailInput.getText().toString();
        }
        phoneValue = null;
    }

    private void invalidateEmailRadio() {
        emailRadio.invalidate();
    }

    /**
     * Also runs when the phone click handler unchecks this radio by code, which disables the email
     * input and label.
     */
    private void onEmailChecked(EditText inputText, TextView labelText, CompoundButton buttonView, boolean isChecked) {
        inputText.setEnabled(isChecked);
        labelText.setEnabled(isChecked);
        // redraw the radio button shortly after its checked state changes
        emailRadio.postDelayed(this::invalidateEmailRadio, 500);
    }

    /**
     * Validity and value are both read back from phoneNumberView.
     */
    private void onPhoneChanged(boolean inputMode, String e164Number) {
        refreshInputState(inputMode, phoneNumberView.isValidNumber());
        phoneValue = phoneNumberView.getE164Number();
    }

    /**
     * In label mode the phone string given to the row is submitted as it stands. In input mode the
     * typed E.164 number is submitted, and emailValue is cleared.
     */
    private void onPhoneRadioClicked(boolean inputMode, final String desensitizedPhone, View v) {
        if (emailRadio != null) {
            emailRadio.setChecked(false);
        }
        refreshInputState(inputMode, phoneNumberView.isValidNumber());
        emailSelected = inputMode;
        if (!inputMode) {
            phoneValue = desensitizedPhone;
        } else {
            phoneValue = phoneNumberView.getE164Number();
        }
        emailValue = null;
    }

    private void invalidatePhoneRadio() {
        phoneRadio.invalidate();
    }

    private void onPhoneChecked(TextView labelText, CompoundButton buttonView, boolean isChecked) {
        phoneNumberView.setEnabled(isChecked);
        labelText.setEnabled(isChecked);
        // redraw the radio button shortly after its checked state changes
        phoneRadio.postDelayed(this::invalidatePhoneRadio, 500);
    }

    /**
     * usage holds a Long. The badge is hidden only when it is exactly 0, but the text is formatted
     * either way; for example, a negative value still shows the badge.
     */
    private void updateBadge(AtomicReference usage) {
        badgeView.setVisibility((Long) usage.get() != 0 ? View.VISIBLE : View.GONE);
        badgeView.setText(getString(R.string.First_Used_Date, DateTimeUtils.formatRelativeDay((Long) usage.get(), false, false)));
    }

    /**
     * Shows the spinner and disables save before notifying the presenter, so a second tap cannot
     * resubmit. Save comes back on through showError, or through later edits and radio clicks.
     */
    private void submit() {
        showProgress(true);
        setNextEnabled(false);
        notifyPresenter();
    }

    private void clearErrors() {
        if (phoneNumberView != null) {
            phoneNumberView.setErrorEnabled(false);
        }
        // The email error is only reset while the email input layout is on screen.
        if (emailInputLayout != null && emailInputLayout.isShown()) {
            emailInputLayout.setError("");
            emailInputLayout.setErrorEnabled(false);
        }
    }

    private void notifyPresenter() {
        if (presenter != null) {
            presenter.submitContact(emailSelected, emailValue, phoneValue);
        }
    }

    private void setNextEnabled(boolean enabled) {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Shows a fixed title and message with a Close button.
     */
    private void showErrorDialog(int error) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        builder.setTitle(R.string.Error)
                .setMessage(R.string.ERROR_CAN_NOT_ADD_USER);

        builder.setNegativeButton(R.string.Close, null)
                .show();
    }

    /**
     * Stops the spinner and keeps save off until the user edits or clicks a radio again. The error
     * text is applied only while the email input is visible, and error display is enabled only for
     * a non-null member.
     */
    @Override
    public void showExistingEmailMember(GroupMember member) {
        showProgress(false);
        setNextEnabled(false);
        final String error = getResources().getString(R.string.This_email_is_already_in_conversation);
        if (emailInputLayout.isShown()) {
            emailInputLayout.setError(error);
            emailInputLayout.setErrorEnabled(member != null);
        }
    }

    /**
     * Stores the relation first because both row builders read conversation. The name is the chat
     * title when a channel is given, or the relation's fallback name otherwise.
     */
    @Override
    public void showConversation(Board channel, UserRelation relation) {
        this.conversation = relation;
        if (nameView != null) {
            String name = channel != null ? BinderUtil.getChatTitle(channel) : DisplayNames.fallbackName(relation);
            nameView.setText(name);
        }
        if (badgeView != null) {
            // The AtomicReference is a shared holder, so the updater lambda sees a value set later
            // by the asynchronous callback.
            final AtomicReference usage = new AtomicReference();
            Runnable updater = () -> updateBadge(usage);
            // Usage comes from the channel when there is one. Otherwise it comes from the
            // relation, and a stored value of 0 or less triggers a server query whose result
            // replaces it. A failed query is only logged, and the badge keeps its inflated state.
            if (channel != null) {
                usage.set(BinderUtil.getChannelUsage(channel));
                updater.run();
            } else {
                usage.set(relation.getUsageTime());
                if ((Long) usage.get() <= 0) {
                    MepCoreManager.getInstance().getMessageManager().queryRelationConversation(relation.getId(), 2, new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder meet) {
                            // An answer that comes after the user left the screen is dropped.
                            if (meet != null && isAdded()) {
                                usage.set(BinderUtil.getMeetUsage(meet));
                                updater.run();
                            }
                        }

                        @Override
                        public void onError2(int errCode, String errMsg) {
                            Log.e("queryMyRelationConversation", "queryMyRelationConversation errorCode={}, message={}", errCode, errMsg);
                        }
                    });
                } else {
                    updater.run();
                }
            }
        }

        // Clears earlier rows, because the presenter may call this once per online-change
        // notification and rows would otherwise pile up.
        if (containerLayout != null) {
            containerLayout.removeAllViews();
        }

        final String email = relation.getEmail();
        final String phone = relation.getPhoneNumber();

        // Without a presenter, both invite flags are false.
        boolean canInviteByEmail = presenter != null && presenter.canInviteByEmail();
        boolean canInviteByPhone = presenter != null && presenter.canInviteByPhone();

        // Email only: a checked email label plus an unchecked phone input. Phone only: the phone
        // label is checked when email invites are allowed and AppUtils.login(phone) holds,
        // otherwise the email input row is checked. Both present: the phone is checked only if it
        // also passes canInviteByPhone, and the email label is checked otherwise. Neither present:
        // no rows are added and both values stay null. For example, with both present, email
        // invites on and phone invites off, email is checked.
        if (!StringUtils.isEmpty(email) && StringUtils.isEmpty(phone)) {
            addEmailRow(false, true, email);
            addPhoneRow(true, false, phone);
        } else if (!StringUtils.isEmpty(phone) && StringUtils.isEmpty(email)) {
            boolean validLogin = AppUtils.login(phone);
            boolean phoneEnabled = canInviteByEmail && validLogin;
            addPhoneRow(false, phoneEnabled, phone);
            addEmailRow(true, !phoneEnabled, email);
        } else if (!StringUtils.isEmpty(phone) && !StringUtils.isEmpty(email)) {
            boolean validLogin = AppUtils.login(phone);
            boolean phoneEnabled = canInviteByEmail && validLogin;
            addEmailRow(false, !phoneEnabled || !canInviteByPhone, email);
            addPhoneRow(false, phoneEnabled && canInviteByPhone, phone);
        }
    }

    /**
     * Back always closes with isSuccess false and consumes the event.
     */
    @Override
    public boolean handleBackPressed() {
        closeWithResult(false);
        return true;
    }

    /**
     * Swaps the save icon for a progress bar action view; null restores the icon.
     */
    public void showProgress(boolean show) {
        if (show) {
            if (saveMenuItem != null) {
                saveMenuItem.setActionView(R.layout.appbar_progressbar_layout);
            }
        } else {
            if (null != saveMenuItem) {
                saveMenuItem.setActionView(null);
            }
        }
    }

    /**
     * Does nothing without a host activity or arguments. Otherwise it returns whichever VO came
     * in, preferring UserBinderVO, and always reports RESULT_OK; isSuccess tells callers apart.
     * For example, a back press yields RESULT_OK with isSuccess false.
     */
    @Override
    public void closeWithResult(boolean addedMember) {
        if (null == getHostActivity() || null == getArguments()) {
            return;
        }

        Bundle bundle = new Bundle();
        if (getArguments().getParcelable("UserBinderVO") != null) {
            bundle.putParcelable("UserBinderVO",
                    getArguments().getParcelable("UserBinderVO"));
        } else if (getArguments().getParcelable("UserRelationVO") != null) {
            bundle.putParcelable("UserRelationVO",
                    getArguments().getParcelable("UserRelationVO"));
        }
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.putExtra("isSuccess", addedMember);
        getHostActivity().setResult(Activity.RESULT_OK, intent);
        getHostActivity().finish();
    }

    /**
     * Unlike the email case, the phone error is enabled even when member is null.
     */
    @Override
    public void showExistingPhoneMember(GroupMember member) {
        showProgress(false);
        setNextEnabled(false);
        if (phoneNumberView != null) {
            phoneNumberView.setErrorEnabled(true);
        }
    }

    /**
     * A UserBinderVO argument selects ContactInputPresenterImpl. Otherwise ResendInvitePresenter
     * is initialized with the relation, which is null when there are no arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBinder channel = null;
        UserRelation relation = null;
        if (getArguments() != null) {
            UserBinderVO channelVO = ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (channelVO != null) {
                channel = channelVO.toUserBinder();
            }
            UserRelationVO relationVO = ParcelUtils.unwrap(getArguments().getParcelable("UserRelationVO"));
            if (relationVO != null) {
                relation = relationVO.toUserRelation();
            }
        }
        if (channel != null) {
            presenter = new ContactInputPresenterImpl();
            presenter.initialize(channel);
        } else {
            presenter = new ResendInvitePresenter();
            presenter.initialize(relation);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.contact_input_menu, menu);
        saveMenuItem = menu.findItem(R.id.menu_save);
        // Save starts enabled; row validation may turn it off later.
        setNextEnabled(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_input_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home closes the screen but still falls through to the superclass result instead of
        // returning true.
        if (itemId == android.R.id.home) {
            closeWithResult(false);
        } else if (itemId == R.id.menu_save) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(view.findViewById(R.id.toolbar));
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        nameView = view.findViewById(R.id.name);
        badgeView = view.findViewById(R.id.badge);
        containerLayout = view.findViewById(R.id.container_layout);

        // Attached only after the name, badge and container views are bound, because the presenter
        // calls showConversation, which writes into them.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the view is detached, the presenter's null checks drop late callbacks.
        presenter.detachView();
    }


    @Override
    public void showError(int errorCode) {
        showProgress(false);
        // Re-enables save so the user can retry after the dialog.
        setNextEnabled(true);
        showErrorDialog(errorCode);
    }

}
