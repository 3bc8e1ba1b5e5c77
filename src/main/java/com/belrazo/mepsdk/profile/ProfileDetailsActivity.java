/*
 * Shows a user's profile and account pages as a stack of fragments in activity_root. onCreate
 * picks the first page from the "user" extra written by newIntent and from the boolean extras the
 * other builders add. Each page reports back through a listener field, and most listeners push the
 * next page with addToBackStack, so back navigation follows the back stack. On every back-stack
 * change, popProfileFragments shows the top known page, hides the one below it, and finishes when
 * none is left. onCreate reattaches the listeners to restored fragments.
 */
package com.belrazo.mepsdk.profile;

import app.page.BaseActivity;
import com.google.android.material.snackbar.Snackbar;

import app.res.R;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;

import app.media2.SnackbarUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.model2.Board;
import app.model2.User;
import app.model2.UserRelation;

import profile.ProfileEditFragment;

import app.presence.ContactSearchFragment;

import app.home.GroupAssignmentFragment;
import app.home.ProfileRelatedFragment;

import parcel.ParcelUtils;

public class ProfileDetailsActivity extends BaseActivity {

    /**
     * Each tag is a fragment class's simple name and is used as the transaction tag when that page
     * is added. popProfileFragments keeps only fragments that carry one of these six tags.
     */
    private static final String profileFragmentTag = ProfileFragment.class.getSimpleName();
    private static final String profileInfoFragmentTag = ProfileEditFragment.class.getSimpleName();
    private static final String clientAccountFragmentTag = ClientAccountFragment.class.getSimpleName();
    private static final String credentialsFragmentTag = ContactSearchFragment.class.getSimpleName();
    private static final String accountInfoFragmentTag = ProfileSettingsFragment.class.getSimpleName();
    private static final String internalFragmentTag = InternalProfileDetailFragment.class.getSimpleName();

    /**
     * On the client account page, back defers to onBackPressed. The action stacks a
     * ProfileSettingsFragment wired to accountInfoListener, whose own action can then open the
     * edit page.
     */
    private final ClientAccountFragment.ClientAccountListener clientAccountListener = new ClientAccountFragment.ClientAccountListener() {
        @Override
        public void onBack() {
            onBackPressed();
        }

        @Override
        public void onAction() {
            ProfileSettingsFragment fragment = ProfileSettingsFragment.newInstanceWithAccount(false, true);
            fragment.setListener(accountInfoListener);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.activity_root, fragment, accountInfoFragmentTag)
                    .addToBackStack(null)
                    .commit();
        }
    };

    private final ProfileSettingsFragment.ProfileSettingsListener accountInfoListener = new ProfileSettingsFragment.ProfileSettingsListener() {
        @Override
        public void onHomeSelected() {
            onBackPressed();
        }

        @Override
        public void onActionButtonClicked() {
            ProfileEditFragment fragment = new ProfileEditFragment();
            fragment.setCallback(profileInfoListener);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_root, fragment, profileInfoFragmentTag)
                    .addToBackStack(null).commit();
        }
    };

    /**
     * Wires clientAccountListener before returning, and callers add the fragment under
     * clientAccountFragmentTag.
     */
    private Fragment createClientAccountFragment() {
        Log.d("ProfileDetailsActivity", "createClientAcctSettings: ");

        ClientAccountFragment fragment = new ClientAccountFragment();
        fragment.setListener(clientAccountListener);
        return fragment;
    }

    /**
     * Returns a GroupAssignmentFragment with no listener. onCreate adds it under
     * clientAccountFragmentTag, so popProfileFragments counts it as a known page.
     */
    private Fragment createInternalAccountFragment() {
        Log.d("ProfileDetailsActivity", "createInternalAcctSettings: ");

        return new GroupAssignmentFragment();
    }

    private final ProfileFragment.ProfileListener profileListener = new ProfileFragment.ProfileListener() {
        @Override
        public void onBack() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        @Override
        public void onFabClick() {
            // The edit page slides in from the right and is stacked above the profile;
            // popProfileFragments then hides the profile.
            ProfileEditFragment fragment = new ProfileEditFragment();
            fragment.setCallback(profileInfoListener);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                    .add(R.id.activity_root, fragment, profileInfoFragmentTag)
                    .addToBackStack(null)
                    .commit();
        }

        @Override
        public void onChatClick() {
            ContactSearchFragment fragment = new ContactSearchFragment();
            fragment.setNavigationListener(credentialsListener);
            // The search page gets the activity's own launch extras as its arguments, carrying the
            // same user and flags the profile was opened with.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                    .add(R.id.activity_root, fragment, credentialsFragmentTag)
                    .addToBackStack(null)
                    .commit();
        }

    };

    private final ProfileEditFragment.Callback profileInfoListener = new ProfileEditFragment.Callback() {
        @Override
        public void onDismiss() {
            onBackPressed();
        }

        @Override
        public void onProfileSaved() {
        }

        @Override
        public void onNameError() {
            // The snackbar is anchored to the content view; if that view is not found, the error
            // is not shown.
            View view = findViewById(android.R.id.content);
            if (view == null) {
                return;
            }
            SnackbarUtils.showSnackbarFromResId(view, R.string.mepsdk_validation_error_invalid_name, Snackbar.LENGTH_LONG);
        }
    };

    /**
     * Any navigation event from the search page is treated as back.
     */
    private final ContactSearchFragment.NavigationListener credentialsListener =

            () -> onDetailsBack();

    private final InternalProfileDetailFragment.Listener personalInfoListener = new InternalProfileDetailFragment.Listener() {

        @Override
        public void onHomeUp() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        @Override
        public void onFabClicked() {
            ProfileEditFragment fragment = new ProfileEditFragment();
            fragment.setCallback(profileInfoListener);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                    .add(R.id.activity_root, fragment, profileInfoFragmentTag)
                    .addToBackStack(null)
                    .commit();
        }
    };


    /**
     * Runs popProfileFragments after each push or pop. It is registered in onCreate and removed in
     * onDestroy.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener =

            () -> popProfileFragments();

    /**
     * The user is wrapped as a UserRelationVO when it is a UserRelation, and as a UserObjectVO
     * otherwise, under the same key. onCreate checks the unwrapped type in the same order to
     * rebuild it. Every other builder starts from this intent and adds extras.
     */
    public static Intent newIntent(Context context, User user) {
        Intent intent = new Intent(context, ProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle args = new Bundle();

        if (user instanceof UserRelation) {
            UserRelationVO userRelationVO = new UserRelationVO();
            userRelationVO.copyFrom((UserRelation) user);
            args.putParcelable("user", ParcelUtils.wrap(userRelationVO));
        } else {
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom(user);
            args.putParcelable("user", ParcelUtils.wrap(vo));
        }

        intent.putExtras(args);
        return intent;
    }

    public static Intent newIntentWithBinderObject(Context context, User user, Board binder,
                                                   boolean hideChatMeet, boolean hideEditButton) {

        Intent intent = newIntent(context, user);
        // The binder extra is written only for a non-null binder, and onCreate reads it only when
        // the user is not the current user.
        if (binder != null) {
            BinderObjectVO binderObjectVO = BinderObjectVO.from(binder);
            intent.putExtra("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
        }
        intent.putExtra("hide_chat_meet", hideChatMeet);
        intent.putExtra("hide_edit_button", hideEditButton);
        return intent;
    }


    public static Intent newIntentHidingChat(Context context, User user, boolean hideChatMeet) {
        Intent intent = newIntent(context, user);
        intent.putExtra("hide_chat_meet", hideChatMeet);
        return intent;
    }

    public static Intent newIntentWithEditOption(Context context, User user, boolean hideChatMeet, boolean hideEditButton) {
        Intent intent = newIntent(context, user);
        intent.putExtra("hide_chat_meet", hideChatMeet);
        intent.putExtra("hide_edit_button", hideEditButton);
        return intent;
    }

    public static Intent newAccountSettingsIntent(Context context, User user) {
        Intent intent = newIntent(context, user);
        intent.putExtra("account_settings", true);
        return intent;
    }

    public static Intent newExternalIntent(Context context, User user) {
        Intent intent = newIntent(context, user);
        intent.putExtra("show_external", true);
        return intent;
    }

    /**
     * onCreate treats a missing hide_change_password as true, and only this builder writes the
     * key.
     */
    public static Intent newFromAccountIntent(Context context, User user, boolean hideChangePassword) {
        Intent intent = newIntent(context, user);
        intent.putExtra("hide_change_password", hideChangePassword);
        intent.putExtra("from_account", true);
        return intent;
    }

    /**
     * Returns false for the six known tags and true for any other tag, including null. For
     * example, for an untagged fragment every equals check is false down to
     * !accountInfoFragmentTag.equals(null), which is true.
     */
    private static boolean isNonRemovableTag(String tag) {
        if (profileFragmentTag.equals(tag)) {
            return false;
        }
        if (clientAccountFragmentTag.equals(tag)) {
            return false;
        }
        if (credentialsFragmentTag.equals(tag)) {
            return false;
        }
        if (profileInfoFragmentTag.equals(tag)) {
            return false;
        }
        if (internalFragmentTag.equals(tag)) {
            return false;
        }
        return !accountInfoFragmentTag.equals(tag);
    }

    private void onDetailsBack() {
        onBackPressed();
    }

    private void popProfileFragments() {
        FragmentManager manager = getSupportFragmentManager();
        // Works on a copy, so removing entries leaves the manager's own list untouched.
        List<Fragment> fragments = new ArrayList<>(manager.getFragments());
        Iterator<Fragment> iterator = fragments.iterator();
        while (iterator.hasNext()) {
            Fragment next = iterator.next();
            // Drops every fragment whose tag is not one of the six known ones, keeping the rest in
            // the order the manager lists them.
            if (isNonRemovableTag(next.getTag())) {
                iterator.remove();
            }
        }

        int size = fragments.size();
        // When no known page is left, for example after the root page is popped, the activity
        // closes.
        if (size == 0) {
            finish();
        } else {
            // The last known fragment counts as the top page: it is shown and the one directly
            // below it is hidden. For example, with profile and then edit added, edit is shown and
            // profile hidden. After back pops edit, only profile is left and it is shown.
            final Fragment current = fragments.get(size - 1);
            if (size > 1) {
                manager.beginTransaction()
                        .show(current)
                        .hide(fragments.get(size - 2))
                        .commit();
            } else {
                manager.beginTransaction()
                        .show(current)
                        .commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();

        // Every first page is added with addToBackStack, so one entry means only the root page is
        // left, and finishing avoids popping into an empty container. For example, profile plus
        // edit gives 2, so edit is popped; profile alone gives 1, so the activity finishes.
        int count = manager.getBackStackEntryCount();
        if (count <= 1) {
            finish();
        } else {
            manager.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.mepsdk_activity_profile_details);

        FragmentManager manager = getSupportFragmentManager();
        // Registered before any page is added, so the initial transaction also runs
        // popProfileFragments.
        manager.addOnBackStackChangedListener(backStackListener);

        List<Fragment> fragments = manager.getFragments();
        // Restored fragments are new instances, so listeners set through their setters are gone
        // and are attached again here by type. The instanceof checks run in a fixed order, and
        // each fragment gets only the first match.
        if (fragments != null && fragments.size() > 0) {
            for (Fragment frag : fragments) {
                if (frag instanceof ClientAccountFragment) {
                    ((ClientAccountFragment) frag).setListener(clientAccountListener);
                } else if (frag instanceof ProfileEditFragment) {
                    ((ProfileEditFragment) frag).setCallback(profileInfoListener);
                } else if (frag instanceof ContactSearchFragment) {
                    ((ContactSearchFragment) frag).setNavigationListener(credentialsListener);
                } else if (frag instanceof ProfileFragment) {
                    ((ProfileFragment) frag).setListener(profileListener);
                } else if (frag instanceof InternalProfileDetailFragment) {
                    ((InternalProfileDetailFragment) frag).setListener(personalInfoListener);
                } else if (frag instanceof ProfileSettingsFragment) {
                    ((ProfileSettingsFragment) frag).setListener(accountInfoListener);
                } else if (frag instanceof ProfileRelatedFragment) {
                }
            }

        }

        // Runs only on first launch; after recreation, the container already holds the restored
        // page.
        if (manager.findFragmentById(R.id.activity_root) == null) {
            Bundle args = getIntent().getExtras();

            if (args != null && args.containsKey("user")) {
                Object userArg = ParcelUtils.unwrap(args.getParcelable("user"));
                // If the user cannot be unwrapped, the activity stays open with an empty
                // container.
                if (userArg == null) {
                    return;
                }

                boolean external = args.getBoolean("show_external", false);
                boolean accountSettings = args.getBoolean("account_settings", false);

                User user;
                // Mirrors newIntent: a UserRelationVO is rebuilt as a UserRelation, and anything
                // else is cast to UserObjectVO.
                if (userArg instanceof UserRelationVO) {
                    UserRelationVO userRelationVO = (UserRelationVO) userArg;
                    user = userRelationVO.toUserRelation();
                } else {
                    UserObjectVO vo = (UserObjectVO) userArg;
                    user = vo.toUserObject();
                }


                // For the current user, the first page comes from the first match in this order:
                // from_account, show_external, account_settings, internal user, guest user, then
                // the plain profile. For example, an intent with both show_external and
                // account_settings opens the client account page, because show_external is checked
                // first.
                if (user.isMyself2()) {

                    boolean fromAccount = args.getBoolean("from_account", false);
                    if (fromAccount) {
                        InternalProfileDetailFragment fragment1 = InternalProfileDetailFragment.newInstanceWithAccount(false, true);
                        fragment1.setListener(personalInfoListener);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.activity_root, fragment1, internalFragmentTag)
                                .addToBackStack(null)
                                .commit();
                        return;
                    }

                    if (external) {
                        Fragment fragment = createClientAccountFragment();
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.activity_root, fragment, clientAccountFragmentTag)
                                .addToBackStack(null)
                                .commit();
                        return;
                    }

                    if (accountSettings) {
                        Fragment fragment = null;
                        // Guests get the client account page and everyone else the group
                        // assignment page; both are added under the same tag.
                        if (user.isGuestUser()) {
                            fragment = createClientAccountFragment();
                        } else {
                            fragment = createInternalAccountFragment();
                        }
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.activity_root, fragment, clientAccountFragmentTag)
                                .addToBackStack(null)
                                .commit();
                        return;
                    }

                    if (user.isInternalUser()) { // go to profile detail page
                        InternalProfileDetailFragment fragment1 = InternalProfileDetailFragment.newInstance(true);
                        fragment1.setListener(personalInfoListener);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.activity_root, fragment1, internalFragmentTag)
                                .addToBackStack(null)
                                .commit();
                    } else if (user.isGuestUser()) { // go to account settings page
                        ProfileSettingsFragment fragment = ProfileSettingsFragment.newInstance(true);
                        fragment.setListener(accountInfoListener);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.activity_root, fragment, accountInfoFragmentTag)
                                .addToBackStack(null)
                                .commit();
                    } else { // go to profile detail page
                        boolean hideChatMeet = args.getBoolean("hide_chat_meet", false);
                        boolean hideEditButton = args.getBoolean("hide_edit_button", false);
                        boolean hideChangePassword = args.getBoolean("hide_change_password", true);

                        ProfileFragment fragment = ProfileFragment.newInstance(user, null, hideChatMeet, hideEditButton, hideChangePassword);
                        fragment.setListener(profileListener);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.activity_root, fragment, profileFragmentTag)
                                .addToBackStack(null)
                                .commit();
                    }

                } else {
                    // For another user's profile, the binder is rebuilt only when the intent
                    // carries one; otherwise ProfileFragment receives null.
                    Board binderObject = null;
                    boolean hideChatMeet = args.getBoolean("hide_chat_meet", false);
                    boolean hideEditButton = args.getBoolean("hide_edit_button", false);
                    boolean hideChangePassword = args.getBoolean("hide_change_password", true);
                    if (args.containsKey("BinderObjectVO")) {
                        BinderObjectVO binderObjectVO = (BinderObjectVO) ParcelUtils.unwrap(args.getParcelable("BinderObjectVO"));
                        binderObject = binderObjectVO.toBinderObject();
                    }

                    Fragment fragment = ProfileFragment.newInstance(user, binderObject, hideChatMeet, hideEditButton, hideChangePassword);
                    ((ProfileFragment) fragment).setListener(profileListener);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.activity_root, fragment, profileFragmentTag)
                            .addToBackStack(null)
                            .commit();
                }


            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the back-stack listener added in onCreate.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }
}
