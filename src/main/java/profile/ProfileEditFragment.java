/*
 * Lets the signed-in user edit their display name, title and avatar photo, and hands the save to a
 * ProfileEditPresenter that holds the loaded profile. When the view is created, the widgets are
 * bound and the presenter is attached, and the presenter calls back into showProfile to fill the
 * fields and apply the guest and editability rules. Each text edit and each new photo re-runs
 * hasChanges, which enables or disables a Save button placed as the action view of the toolbar
 * menu item. A new photo comes from the camera or the gallery, passes through the crop screen into
 * onActivityResult, is rotated if needed, and is written as three image files whose paths are kept
 * until save. The presenter answers through onSaveSuccess or onSaveError, and the Callback lets
 * the host close the screen.
 */
package profile;

import app.interactor.AppContext;
import android.app.Activity;
import com.google.android.material.snackbar.Snackbar;

import app.res.R;

import app.util.AppLifecycle;

import app.permission.PermissionRequester;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.action.ActionStatus;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.util.Log;
import com.soundcloud.android.crop.Crop;

import app.dialog.AlertDialogBuilder;

import app.media2.CameraIntents;
import app.media2.DisplayNames;
import app.media2.FeedPresenter;
import app.media2.FilePicker;
import app.media2.ImageRecycler;
import app.media2.ImageUtils;
import app.media2.PreferenceStore;
import app.media2.SnackbarUtils;

import app.page.PresenterFragment;

import java.io.File;
import java.io.IOException;

import app.model2.Entity;
import app.model2.Group2;
import app.model2.CurrentUser;

import app.binder2.MepCoreManager;

import app.file.FileInfo;

public class ProfileEditFragment extends PresenterFragment<ProfileEditPresenter> implements ProfileEditView {
    private static final String TAG = "r";
    private TextWatcher textWatcher;
    private View clearButton;
    private MXAvatarImageView avatarView;
    private TextInputEditText nameInput;
    private TextInputEditText titleInput;
    private EditText bioInput;
    private View photoContainer;
    private View bioContainer;
    private MenuItem saveMenuItem;
    /**
     * Set once a cropped photo has been stored and never cleared here, so after a photo change
     * Save stays enabled as long as the name is not blank.
     */
    private boolean photoChanged = false;
    /**
     * Paths of the stored avatar files, all null until onPhotoSelected runs; save passes them to
     * the presenter as they are, and the presenter treats any non-empty one as a picture change.
     */
    private String pictureSmall;
    private String pictureMedium;
    private String pictureLarge;
    /**
     * Degrees to rotate the cropped bitmap by: reset to 0 when the avatar is tapped, set from the
     * camera file before cropping, and re-read from the crop output on Android N and later.
     */
    private int rotation = 0;
    private Callback callback;

    public ProfileEditFragment() {
        this.presenter = new ProfileEditPresenterImpl();
    }

    /**
     * The Save button is the custom action view installed in onCreateOptionsMenu, so it is enabled
     * on that view and not on the menu item. Before the menu exists this does nothing, and
     * onCreateOptionsMenu calls it again once the item is there.
     */
    private void updateSaveEnabled() {
        if (this.saveMenuItem != null) {
            this.saveMenuItem.getActionView().setEnabled(this.hasChanges());
        }
    }

    private void onPickPhotoClicked() {
        Log.d(TAG, "clickOnPickPhoto");
        FragmentActivity act = this.getActivity();
        if (act != null) {
            // pickFromGallery is passed as the continuation and receives the request code; the
            // picker it starts reports back to onActivityResult with request code 2.
            PermissionRequester.requestPermission(act, 20151, this::pickFromGallery);
        }
    }

    private void onTakePhotoClicked() {
        Log.d(TAG, "clickOnTakePhoto()");
        FragmentActivity act = this.getActivity();
        if (act != null) {
            PermissionRequester.requestPermission(act, 20170, this::takePhoto);
        }
    }

    /**
     * Reports whether two strings differ, treating null and empty as the same value: null against
     * "" gives false, "Ann" against null gives true, and "Ann" against "Ann" gives false.
     */
    private boolean isChanged(String newVal, String oldVal) {
        if (!TextUtils.isEmpty(newVal)) {
            return !newVal.equals(oldVal);
        } else {
            return !TextUtils.isEmpty(oldVal);
        }
    }

    /**
     * Decides whether Save is enabled. A name that is blank after trimming always disables it;
     * otherwise a trimmed name or title that differs from the loaded profile enables it, and so
     * does a stored new photo. The bio plays no part.
     */
    private boolean hasChanges() {
        String name = this.nameInput.getText().toString().trim();
        CurrentUser profile = ((ProfileEditPresenter) this.presenter).getProfile();
        if (TextUtils.isEmpty(name)) {
            return false;
        } else if (this.isChanged(profile.getDisplayName(), name)) {
            return true;
        } else if (this.isChanged(profile.getTitle(), this.titleInput.getText().toString().trim())) {
            return true;
        } else {
            return this.photoChanged;
        }
    }

    private void pickFromGallery(int requestCode) {
        FilePicker.startImagePicker(this, 2, false);
    }

    private void takePhoto(int requestCode) {
        // onActivityResult handles request code 3 by looking for taken_picture.jpg in the cache
        // directory.
        CameraIntents.startPictureCapture(this, 3);
    }

    private void onSaveClicked(View v) {
        this.save();
    }

    private void onNavigateClicked(View v) {
        if (this.callback != null) {
            this.callback.onDismiss();
        }

    }

    private void onAvatarClicked(View v) {
        // Clearing rotation here keeps a value left by an earlier camera capture from being
        // applied to a later gallery pick on versions before N, where the crop branch does not
        // re-read it.
        this.rotation = 0;
        this.showPhotoMenu();
    }

    private boolean onPhotoMenuItemClicked(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_take_photo) {
            this.onTakePhotoClicked();
        } else if (itemId == R.id.menu_choose_photo) {
            this.onPickPhotoClicked();
        }

        // Every click is consumed, including ids other than the two photo sources.
        return true;
    }

    private void requestNameFocus(DialogInterface dialog, int which) {
        // Serves as the button handler of the name-too-long dialog, so the user lands back in the
        // name field to shorten it.
        this.nameInput.requestFocusFromTouch();
    }

    /**
     * Stores the cropped bitmap at three sizes, shows a preview, then frees the bitmap. Each slot
     * gets a scaled thumbnail only when both sides exceed that slot's threshold (400, 200 and
     * 100). For example, a 300 by 500 bitmap gets small and medium thumbnails, and its large slot
     * holds the unscaled temp file.
     */
    private void onPhotoSelected(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
        } else {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Sizes the bitmap cannot fill are stored unscaled
            if (w > 400 && h > 400) {
                this.pictureSmall = ImageUtils.saveSmallThumbnail(bitmap);
                this.pictureMedium = ImageUtils.saveMediumThumbnail(bitmap);
                this.pictureLarge = ImageUtils.saveLargeThumbnail(bitmap);
            } else if (w > 200 && h > 200) {
                this.pictureSmall = ImageUtils.saveSmallThumbnail(bitmap);
                this.pictureMedium = ImageUtils.saveMediumThumbnail(bitmap);
                this.pictureLarge = ImageUtils.saveToTempFile(bitmap, true);
            } else if (w > 100 && h > 100) {
                this.pictureSmall = ImageUtils.saveSmallThumbnail(bitmap);
                this.pictureMedium = ImageUtils.saveToTempFile(bitmap, true);
                this.pictureLarge = ImageUtils.saveToTempFile(bitmap, true);
            } else {
                this.pictureSmall = ImageUtils.saveToTempFile(bitmap, true);
                this.pictureMedium = ImageUtils.saveToTempFile(bitmap, true);
                this.pictureLarge = ImageUtils.saveToTempFile(bitmap, true);
            }

            // The preview tries medium, then large, then small, so an empty path from one save
            // falls back to another.
            if (!TextUtils.isEmpty(this.pictureMedium)) {
                this.avatarView.setImagePath(this.pictureMedium, null);
            } else if (!TextUtils.isEmpty(this.pictureLarge)) {
                this.avatarView.setImagePath(this.pictureLarge, null);
            } else if (!TextUtils.isEmpty(this.pictureSmall)) {
                this.avatarView.setImagePath(this.pictureSmall, null);
            }

            // Recycling comes after every save call has used the bitmap; the preview reads from a
            // file path, not from this bitmap.
            ImageRecycler.recycleBitmap(bitmap);
            // Recording the change and refreshing Save lets a new photo alone enable saving when
            // name and title are unchanged.
            this.photoChanged = true;
            this.updateSaveEnabled();
        }
    }

    /**
     * Rejects a name longer than max_name_length, counted before trimming. Otherwise it switches
     * to the progress action view and passes the trimmed name, the untrimmed title and the stored
     * picture paths to the presenter. showProfile can let a longer existing name into the field,
     * and this check makes the user shorten it before any save.
     */
    private void save() {
        CharSequence text = this.nameInput.getText();
        if (text != null && text.length() > this.getResources().getInteger(R.integer.max_name_length)) {
            this.showNameTooLongError();
        } else {
            String name = this.nameInput.getText().toString().trim();
            this.updateActionState(ActionStatus.COMMITTING);
            ((ProfileEditPresenter) this.presenter).saveProfile(name, this.titleInput.getText().toString(), this.pictureSmall, this.pictureMedium, this.pictureLarge);
        }
    }

    private void addTextWatchers() {
        // One watcher serves both fields and only refreshes the Save state on each change.
        this.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ProfileEditFragment.this.updateSaveEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        this.nameInput.addTextChangedListener(this.textWatcher);
        this.titleInput.addTextChangedListener(this.textWatcher);
    }

    /**
     * Shows the avatar file once FeedPresenter delivers it, and on error falls back to initials
     * built from the first and last names. The names are read before the request, so both
     * callbacks use the values from call time.
     */
    private void loadAvatar(CurrentUser profile) {
        String givenName = profile.getFirstName();
        String familyName = profile.getLastName();
        if (this.avatarView != null) {
            FeedPresenter.fetchAvatar(profile, new Entity.Callback() {
                @Override
                public void onProgress(String id, long bytesTotal, long contentLength) {
                }

                @Override
                public void onSuccess(String id, String filePath) {
                    ProfileEditFragment.this.avatarView.setImagePath(filePath, DisplayNames.combineInitials(givenName, familyName));
                }

                @Override
                public void onError(String id, int errCode, String errMsg) {
                    ProfileEditFragment.this.avatarView.setImagePath(null, DisplayNames.combineInitials(givenName, familyName));
                }
            });
        }

    }

    private void showPhotoMenu() {
        // The menu is anchored to the avatar, and its items are routed through
        // onPhotoMenuItemClicked.
        PopupMenu popupMenu = new PopupMenu(this.getContext(), this.avatarView);
        popupMenu.setOnMenuItemClickListener(this::onPhotoMenuItemClicked);
        popupMenu.inflate(R.menu.menu_photo_source);
        popupMenu.show();
    }

    private void showImageSizeError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this.getActivity());
        // The 400 by 400 values formatted into the message match the size check in
        // onActivityResult.
        builder.setTitle(R.string.image_too_small_title).setMessage(AppContext.getFormattedString(R.string.image_too_small_message, 400, 400)).setPositiveButton(R.string.button_ok, null);
        builder.show();
    }

    private void showNameTooLongError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this.getContext());
        // The dialog cannot be cancelled, so the only way out is the button that refocuses the
        // name field.
        builder.setTitle(R.string.name_too_long_title).setMessage(R.string.name_too_long_message).setPositiveButton(R.string.button_dismiss, this::requestNameFocus).setCancelable(false);
        builder.show();
    }

    private void updateActionState(ActionStatus status) {
        // COMMITTING swaps the Save button for a progress layout. Every other status invalidates
        // the options menu, which rebuilds it through onCreateOptionsMenu, restores the Save
        // button and recomputes its enabled state.
        switch (status) {
            case COMMITTING:
                if (this.saveMenuItem != null) {
                    this.saveMenuItem.setActionView(R.layout.menu_item_progress);
                }
                break;
            case FAILED:
                if (this.getActivity() != null) {
                    this.getActivity().invalidateOptionsMenu();
                }
                break;
            default:
                if (this.getActivity() != null) {
                    this.getActivity().invalidateOptionsMenu();
                }
        }

    }

    @Override
    public void showProfile(CurrentUser profile) {
        // Called by the presenter from attachView, before any text watcher is registered.
        this.loadAvatar(profile);
        boolean guest = profile.isGuestUser();
        Group2 info = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
        // The filter is widened to the current name's length when that exceeds the limit, so an
        // existing long name is shown whole; for example, a 70-character name with a limit of 64
        // gives a filter of 70.
        int maxNameLength = Math.max(profile.getDisplayName().length(), this.getResources().getInteger(R.integer.max_name_length));
        this.nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxNameLength)});
        this.nameInput.setText(profile.getDisplayName());
        // For guests only the clear button is affected, and it is locked when the group disables
        // guest edits or the user is read-only. For other users the group's profile-editable flag
        // controls the avatar, the clear button and the photo container, and an SSO login also
        // locks the clear button.
        if (guest) {
            boolean locked = info.isGuestEditDisabled() || AppLifecycle.isReadOnlyUser(profile);
            this.clearButton.setEnabled(!locked);
        } else {
            boolean ssoLogin = (Boolean) PreferenceStore.get(this.getContext(), "tag_sso_login", false);
            boolean editable = info.isProfileEditable();
            this.avatarView.setEnabled(editable);
            this.clearButton.setEnabled(editable && !ssoLogin);
            this.photoContainer.setEnabled(editable);
        }

        this.titleInput.setText(profile.getTitle());
        // Photo controls are hidden for guests, and the bio section is shown only to non-guests
        // with a non-empty bio.
        this.photoContainer.setVisibility(guest ? View.GONE : View.VISIBLE);
        String bio = profile.getBio();
        this.bioInput.setText(bio);
        this.bioContainer.setVisibility(TextUtils.isEmpty(bio) || guest ? View.GONE : View.VISIBLE);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(), requestCode={}, resultCode={}", new Object[]{requestCode, resultCode});
        // Results other than RESULT_OK are ignored and leave the current photo state untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                // Camera result: the capture is read from this fixed cache path, and its rotation
                // is kept in the rotation field, which the crop branch applies unless it re-reads
                // it on N and later.
                File f = new File(AppContext.getCacheDirPath(), "taken_picture.jpg");
                if (f.exists()) {
                    this.rotation = DialogUtils.getRotationFromPath(f.getAbsolutePath());
                    CameraIntents.startCropFromPath(this.getActivity(), this, f.getAbsolutePath());
                }
            } else if (requestCode == 2) {
                if (this.getActivity() != null) {
                    // Gallery result: the chosen URI is resolved to a file path, and only names
                    // ending in jpg, jpeg or png that pass the 400 by 400 size check go on to
                    // cropping.
                    String path = FileInfo.from(this.getActivity(), data.getData()).getFilePath();
                    Log.d(TAG, "onActivityResult(), pick \"{}\"", path);
                    if (path != null && (path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png"))) {
                        if (ImageUtils.isImageLargerThan(this.getActivity(), data.getData(), 400, 400)) {
                            CameraIntents.startCrop(this.getActivity(), this, data.getData());
                        } else {
                            this.showImageSizeError();
                        }
                    } else {
                        SnackbarUtils.showSnackbarFromResId(this.avatarView, R.string.unsupported_image_format, Snackbar.LENGTH_SHORT);
                    }
                }
            } else if (requestCode == 6709) {
                // Crop result: the bitmap is loaded from the crop output URI, rotated when
                // rotation is non-zero, and stored through onPhotoSelected. A read failure is only
                // logged, so the previous photo state stays.
                Log.d(TAG, "crop completed");

                try {
                    // On N and later the rotation comes from the crop output itself, replacing any
                    // value kept from the camera step.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        this.rotation = DialogUtils.getRotationFromUri(this.getContext(), Crop.getOutput(data));
                    }

                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getActivity().getContentResolver(), Crop.getOutput(data));
                    if (this.rotation != 0) {
                        bitmap = DialogUtils.rotateBitmap(this.rotation, bitmap);
                    }

                    this.onPhotoSelected(bitmap);
                } catch (IOException e) {
                    Log.e(TAG, "Error when get bitmap from data.", e);
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(app.res.R.menu.menu_profile_edit, menu);
        this.saveMenuItem = menu.findItem(app.res.R.id.menu_save);
        // The Save button is a custom action view so updateActionState can replace it with a
        // progress layout. updateSaveEnabled is called here because text edits before this point
        // had no menu item to update.
        MenuButton menuButton = new MenuButton(this.requireContext());
        menuButton.setText(this.getString(R.string.save));
        menuButton.setOnClickListener(this::onSaveClicked);
        this.saveMenuItem.setActionView(menuButton);
        this.updateSaveEnabled();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is also stored in rootView, a field inherited from PresenterFragment.
        return this.rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
    }

    @Override
    public void onDestroyView() {
        if (this.nameInput != null) {
            this.nameInput.removeTextChangedListener(this.textWatcher);
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The options menu is requested so that onCreateOptionsMenu supplies the Save item in the
        // toolbar set up below.
        super.setHasOptionsMenu(true);
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity baseActivity = (AppCompatActivity) this.getActivity();
        if (baseActivity != null) {
            baseActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = baseActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                this.setHasOptionsMenu(true);
            }

            // Navigation only asks the host to dismiss, through the Callback; nothing is saved.
            toolbar.setNavigationOnClickListener(this::onNavigateClicked);
        }

        this.avatarView = view.findViewById(R.id.avatar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Force dark is turned off on the avatar on Q and later, so photos and initials are
            // not recolored.
            this.avatarView.setForceDarkAllowed(false);
        }

        this.avatarView.setOnClickListener(this::onAvatarClicked);
        this.nameInput = view.findViewById(R.id.name_input);
        this.titleInput = view.findViewById(R.id.title_input);
        this.bioInput = view.findViewById(R.id.bio_input);
        this.clearButton = view.findViewById(R.id.clear_button);
        this.photoContainer = view.findViewById(R.id.photo_container);
        this.bioContainer = view.findViewById(R.id.bio_container);
        ((ProfileEditPresenter) this.presenter).attachView(this);
        this.addTextWatchers();
    }

    @Override
    public void onSaveSuccess() {
        // Without a Callback, nothing closes the screen after a successful save.
        if (this.callback != null) {
            this.callback.onDismiss();
            this.callback.onProfileSaved();
        }

    }

    @Override
    public void onSaveError(int errCode) {
        FragmentActivity act = this.getActivity();
        if (act != null) {
            // FAILED rebuilds the menu and restores the Save button before the dialog appears.
            this.updateActionState(ActionStatus.FAILED);
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(act);
            // Code 400 reuses the name-too-long texts; any code other than 3000 and 400 gets the
            // generic save-failed dialog.
            if (errCode == 3000) {
                builder.setTitle(R.string.error_3000_title).setMessage(R.string.error_3000_message).setPositiveButton(R.string.button_dismiss, this);
            } else if (errCode == 400) {
                builder.setTitle(R.string.name_too_long_title).setMessage(R.string.name_too_long_message).setPositiveButton(R.string.button_dismiss, this);
            } else {
                builder.setTitle(R.string.save_failed_title).setMessage(R.string.save_failed_message).setPositiveButton(R.string.button_dismiss, this);
            }

            super.showDialog(builder.create(), "error");
        }
    }

    /**
     * onDismiss is called on navigation and before onProfileSaved after a successful save; this
     * class never calls onNameError.
     */
    public interface Callback {
        void onDismiss();

        void onProfileSaved();

        void onNameError();
    }
}
