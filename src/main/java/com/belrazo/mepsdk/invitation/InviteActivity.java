/*
 * Hosts an AddMembersFragment and routes the contacts it returns according to the integer invite
 * type in the launch intent. Every static builder ends in buildIntent, which sorts the attendees
 * into four parcel-wrapped lists and adds two flags and the type. onCreate copies all launch
 * extras into the fragment's arguments and registers this activity as its result listener.
 * onResult either returns the contacts through setResult or hands them to handleResult, which
 * posts a Payload on the default EventBus or just finishes.
 */
package com.belrazo.mepsdk.invitation;

import app.page.BaseActivity;

import app.res.R;

import app.conversation.AddMembersFragment;
import app.conversation.LoaderHost;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import app.media2.FragmentDialogs;
import app.media2.ErrorDialogUtil;

import invite.InvitePresenter;
import invite.InvitePresenterImpl;
import invite.InviteView;

import java.util.ArrayList;
import java.util.List;

import app.model2.Team;
import app.model2.User;

import parcel.ParcelUtils;

import app.contact.ContactInfo;

import app.model.Payload;

public class InviteActivity extends BaseActivity implements View.OnClickListener, InviteView,
    LoaderHost.Callback {

    private AddMembersFragment addMembersFragment = null;
    private LoaderHost membersController;
    /**
     * Read from the launch extras in onCreate, defaulting to true. When false, types 7, 22 and 23
     * skip the limit check in handleResult.
     */
    private boolean limitationEnabled = true;
    private InvitePresenter presenter;

    private void showLimitDialog(long count, long limit) {
        ErrorDialogUtil.showLimitError(this, (int) count, limit, 0);
    }

    /**
     * Returns 0 when the activity was started without extras, and onResult returns the contacts as
     * the result for type 0.
     */
    private int getInviteType() {
        if (getIntent().getExtras() == null) {
            return 0;
        }
        return getIntent().getExtras().getInt("invite_type", 0);
    }

    /**
     * newIntent and newIntentWithContacts reach buildIntent with both flags false and type 0, and
     * createIntent simply forwards to newIntentWithType.
     */
    public static Intent newIntent(Context context) {
        return newIntentWithContacts(context, null);
    }

    public static Intent newIntentWithContacts(Context context, List<ContactInfo> attendees) {
        return newIntentWithOptions(context, attendees, false, false);
    }

    public static Intent newIntentWithType(Context context, List<ContactInfo> attendees, int type) {
        return buildIntent(context, attendees, false, false, type);
    }

    public static Intent createIntent(Context context, List<ContactInfo> attendees, int type) {
        return newIntentWithType(context, attendees, type);
    }

    public static Intent newIntentWithOptions(Context context, List<ContactInfo> attendees,
                                              boolean supportEmail, boolean enablePrivateMeeting) {
        return buildIntent(context, attendees, supportEmail, enablePrivateMeeting, 0);
    }

    public static Intent buildIntent(Context context, List<ContactInfo> attendees,
                                     boolean supportEmail, boolean enablePrivateMeeting, int type) {
        Intent intent = new Intent(context, InviteActivity.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle args = new Bundle();
        // With null or empty attendees, none of the four list extras is written, but the flags and
        // the type still are.
        if (attendees != null && !attendees.isEmpty()) {
            List<UserObjectVO> users = new ArrayList<>();
            List<GoogleContact> emails = new ArrayList<>();
            List<LocalContact> numbers = new ArrayList<>();
            List<UserTeamVO> teams = new ArrayList<>();

            UserObjectVO vo;
            // Each attendee goes into one list by the runtime type of its item. A User is reduced
            // to its id and object id, a Team is copied into a UserTeamVO, Google and local
            // contacts are kept as they are, and items of any other type are dropped. For example,
            // one User and one Team give one entry in users, one in teams, and empty email and
            // phone lists.
            for (ContactInfo contact : attendees) {
                if (contact.getItem() instanceof User) {
                    User u = (User) contact.getItem();
                    vo = new UserObjectVO();
                    vo.setItemId(u.getId());
                    vo.setObjectId(u.getObjectId());
                    users.add(vo);
                } else if (contact.getItem() instanceof GoogleContact) {
                    emails.add((GoogleContact) contact.getItem());
                } else if (contact.getItem() instanceof LocalContact) {
                    numbers.add((LocalContact) contact.getItem());
                } else if (contact.getItem() instanceof Team) {
                    UserTeamVO team = new UserTeamVO();
                    team.copyFrom((Team) contact.getItem());
                    teams.add(team);
                }
            }
            args.putParcelable("extra_invited_members", ParcelUtils.wrap(users));
            args.putParcelable("extra_invited_emails", ParcelUtils.wrap(emails));
            args.putParcelable("extra_invited_phone_nums", ParcelUtils.wrap(numbers));
            args.putParcelable("extra_invited_teams", ParcelUtils.wrap(teams));
        }
        args.putBoolean("invite_support_email", supportEmail);
        args.putBoolean("invite_enable_private_meeting", enablePrivateMeeting);
        intent.putExtras(args);
        // This is set after putExtras, so it sits beside the bundle's entries in the same extras,
        // where getInviteType reads it back.
        intent.putExtra("invite_type", type);
        return intent;
    }

    /**
     * Both posting helpers wrap the same contacts list in a Payload and differ only in the code:
     * 207 here and 137 in postInvitedContacts.
     */
    private void postSelectedContacts(List<ContactInfo> contacts) {
        Payload payload = new Payload(contacts, 207);
        org.greenrobot.eventbus.EventBus.getDefault().post(payload);
    }

    private void postInvitedContacts(List<ContactInfo> contacts) {
        Payload payload = new Payload(contacts, 137);
        org.greenrobot.eventbus.EventBus.getDefault().post(payload);
    }

    /**
     * Type 21 posts the contacts and finishes, with no limit check. Types 7, 22 and 23 return the
     * contacts as RESULT_OK, unless checkLimit returns true for requiredContactsCount minus one;
     * in that case the activity stays open. Type 5 runs the same check whatever limitationEnabled
     * says, then posts the contacts. Any other type finishes without a result.
     */
    public void handleResult(int inviteType, List<ContactInfo> contacts, int requiredContactsCount) {
        if (inviteType == 21) {
            postSelectedContacts(contacts);
            finish();
            return;
        }

        switch (inviteType) {
            case 7:
            case 22:
            case 23: {
                if (limitationEnabled && ErrorDialogUtil.checkLimit(true, requiredContactsCount - 1)) {
                    return;
                }
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("contacts", (ArrayList<? extends Parcelable>) contacts);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            case 5: {
                if (ErrorDialogUtil.checkLimit(true, requiredContactsCount - 1)) {
                    return;
                }
                postInvitedContacts(contacts);
                finish();
                break;
            }
            default:
                finish();
        }
    }

    @Override
    public void onResult(List<ContactInfo> contacts, List<Object> invites, int requiredContactsCount, Bundle bundle) {
        final int inviteType = getInviteType();

        long limit;
        // For types 1, 26 and 27, a limit of 0 disables the cap. For example, 12 required with a
        // limit of 10 shows the dialog and returns with the picker still open, while a limit of 0
        // skips the check.
        if (inviteType == 1
                || inviteType == 26
                || inviteType == 27) {
            limit = ErrorDialogUtil.getMemberLimit();
            if (requiredContactsCount > limit && limit != 0) {
                showLimitDialog(requiredContactsCount, limit);
                return;
            }
        }

        // these invite types hand the picked contacts back as the activity result
        if (inviteType == 0 || inviteType == 1
                || inviteType == 26
                || inviteType == 27
                || inviteType == 28
                || inviteType == 29
                || inviteType == 24) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("contacts", (ArrayList<? extends Parcelable>) contacts);
            // Extra values supplied by the fragment are merged into the result beside the
            // contacts.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            handleResult(inviteType, contacts, requiredContactsCount);
        }

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.mepsdk_activity_add_members);

        Intent data = getIntent();

        Bundle bundle = getIntent().getExtras();
        limitationEnabled = bundle.getBoolean("session_users_limitation_enabled", true);

        // After recreation, the fragment manager has already restored the fragment in this
        // container. A new one is created and given arguments only on first launch, so two pickers
        // never stack.
        addMembersFragment = (AddMembersFragment) FragmentDialogs.findFragment(getSupportFragmentManager(), R.id.invite_contact_fragment_container);
        if (addMembersFragment == null) {
            addMembersFragment = new AddMembersFragment();

            Bundle fragmentArgs = new Bundle();
            if (data.getExtras() != null) {
                // The fragment receives every launch extra, including the attendee lists, both
                // flags and invite_type.
                fragmentArgs.putAll(data.getExtras());
            }
            FragmentDialogs.addFragment(getSupportFragmentManager(),
                    addMembersFragment, fragmentArgs, "AddMembersFragment",
                    R.id.invite_contact_fragment_container);
        }

        membersController = addMembersFragment;
        // This is set on every onCreate, including after recreation, so results reach the current
        // activity instance.
        membersController.setResultListener(this);

        // The presenter is initialised with null and then bound to this activity as its
        // InviteView.
        presenter = new InvitePresenterImpl();
        presenter.init(null);
        presenter.setView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
