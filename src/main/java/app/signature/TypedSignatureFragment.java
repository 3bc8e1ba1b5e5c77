/*
 * Collects a typed signature name and initials, plus a signature image that is either picked in an
 * editor screen or rendered from the name in a chosen font, and passes them into the signing flow.
 * onCreate unpacks the board, the document and two flags from the arguments and builds a
 * SignatureModel and two presenters; onViewCreated wires the inputs, attaches the SignContract
 * presenter and subscribes to the document. The current image lives either as a path in the
 * SignatureContext singleton or as the textSignatureBitmap field, and the save button is enabled
 * only when a name, initials and one of these are present. Tapping save asks the presenter to
 * rename; the hideRenameProgress and finishUpload callbacks then store the signature, request the
 * image signature and navigate on. The other presenter and event-bus callbacks open dialogs that
 * close the activity.
 */
package app.signature;

import app.action2.ActionObjectSubscriber;
import app.interactor.MyProfileInteractorImpl;
import app.model.Payload;
import app.model2.Board;
import app.model2.SignDocument;
import app.model2.User;
import app.page.BaseActivity;
import app.page.BaseFragment;
import app.res.R;

import app.interactor.AppContext;

import parcel.ParcelUtils;

import app.sign.SignatureContext;

import signature.SignatureModel;
import signature2.SignatureDialog;
import signature2.SignatureService;

import theme.ColorUtils;

import app.dialog.AlertDialogBuilder;

import contract.StartIntentSenderForResultContract;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user type a signature name and initials before signing.
 */
public class TypedSignatureFragment extends BaseFragment
        implements SignView, View.OnClickListener, TextWatcher, View.OnFocusChangeListener, BaseActivity.ActionListener {
    private static final String TAG = "a0";

    /**
     * Watches the signature-name field only. Every edit re-renders the font preview from the whole
     * field text and re-checks the save button.
     */
    private final TextWatcher signatureTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (presenter != null) {
                presenter.getSignaturePath();
            }

            // The bitmap is rebuilt only when a font has been chosen, that is when fontId is
            // non-zero.
            createTextSignature(signatureTextInput.getText().toString());
            updateSaveButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextInputEditText initialsInput;
    private TextInputEditText signatureTextInput;
    private ImageView signaturePreview;
    private MaterialButton saveButton;
    private Board binderObject;
    private SignContract presenter;
    /**
     * Document being signed; onSubscribeEvent compares events against this exact instance.
     */
    private SignDocument signatureFile;
    /**
     * Time in milliseconds of the last editor launch, used to ignore repeated taps; starting at 0
     * lets the first tap through.
     */
    private long lastLaunchTime = 0L;
    private boolean anonymous;
    private boolean signNow;
    private SignatureService signatureSaver;
    ///////////////////////////////////////////////////////
    // Render the typed text signature.
    ///////////////////////////////////////////////////////
    private SignatureModel signatureRenderer;
    /**
     * Subscribed to the document in onViewCreated and cleaned up and nulled in onDestroyView.
     */
    private ActionObjectSubscriber signatureLoader;
    /**
     * Registered in a field initializer because activity-result launchers must be registered
     * before the fragment is created; results go to onSignatureEdited.
     */
    private final ActivityResultLauncher<Intent> signatureLauncher = registerForActivityResult(new StartIntentSenderForResultContract(), this::onSignatureEdited);
    /**
     * Font-rendered signature. It counts as a signature only while non-null and not recycled, and
     * releaseSignatureBitmap recycles and nulls it.
     */
    private Bitmap textSignatureBitmap;
    /**
     * Font resource id returned by the editor. 0 means no font has been chosen, which turns off
     * text rendering. It survives recreation under the key "mLastFontId".
     */
    int fontId = 0;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.Zb, container, false);
        // Touches on the root view hide the keyboard when they land outside the initials field;
        // see onEditorTouch.
        rootView.setOnTouchListener((v, event) -> onEditorTouch(v, event));
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments must be present. Each wrapped object is optional, and its field stays null
        // when it is absent.
        BinderObjectVO boVO = (BinderObjectVO) ParcelUtils.unwrap(args.getParcelable("BinderObjectVO"));
        if (boVO != null) {
            binderObject = boVO.toBinderObject();
        }

        BinderFileVO binderFileVO = (BinderFileVO) ParcelUtils.unwrap(args.getParcelable("BinderFileVO"));
        if (binderFileVO != null) {
            signatureFile = binderFileVO.toSignatureFile();
        }

        signNow = getArguments().getBoolean("key_sign_now", false);
        anonymous = getArguments().getBoolean("key_anonymous_sign", false);

        if (savedInstanceState != null) {
            // Restores the font so the name can be re-rendered in it after recreation.
            fontId = savedInstanceState.getInt("mLastFontId");
        }

        signatureRenderer = new SignatureModel(AppContext.getDataDirPath(), false);
        presenter = new SignaturePresenter();
        // The presenter gets the document and the board here, but its view is attached only in
        // onViewCreated.
        presenter.initialize(signatureFile);
        presenter.shareWith(binderObject);

        // A separate presenter from the signature2 package, used only in hideRenameProgress to
        // store signatures for non-anonymous users.
        signatureSaver = new signature2.SignaturePresenter();
        signatureSaver.initialize(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered per view and unregistered in onDestroyView, so registration follows the
        // view's lifetime.
        EventBus.getDefault().register(this);
        Toolbar toolbar = view.findViewById(R.id.lz);
        toolbar.setNavigationOnClickListener(v -> onToolbarBack(v));

        initialsInput = rootView.findViewById(R.id.m);
        initialsInput.addTextChangedListener(this);

        signatureTextInput = rootView.findViewById(R.id.mo);
        signatureTextInput.addTextChangedListener(signatureTextWatcher);

        ConstraintLayout signatureImageLayout = rootView.findViewById(R.id.xv);
        try {
            // The first matching state wins. When the window lacks focus, K5 is shown. When the
            // window has focus and the layout is focused, the tinted shape is shown. A focused
            // window with an unfocused layout matches no state, so no background is drawn.
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{-android.R.attr.state_window_focused},
                    getResources().getDrawable(R.drawable.K5));

            GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.J5);
            // The fill color for dark mode is checked only on Android Q and later; older releases
            // always use the light attribute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && com.belrazo.binder.ui.util.DialogUtils.isDarkMode(AppContext.getAppContext())) {
                shape.setColor(ColorUtils.getColor(signatureImageLayout, R.attr.r));
            } else {
                shape.setColor(ColorUtils.getColor(signatureImageLayout, R.attr.q));
            }
            shape.setStroke(AppContext.getDimensionPixelSize(R.dimen.I), ColorUtils.getColor(signatureImageLayout, R.attr.n));

            sld.addState(new int[]{android.R.attr.state_focused}, shape);
            signatureImageLayout.setBackground(sld);
        } catch (Exception e) {
            Log.e(TAG, "set background error");
        }

        signatureImageLayout.setOnClickListener(this);
        signatureImageLayout.setOnFocusChangeListener(this);

        signaturePreview = rootView.findViewById(R.id.vv);
        signaturePreview.setOnClickListener(this);

        ImageView editBtn = rootView.findViewById(R.id.wv);
        editBtn.setOnClickListener(this);

        saveButton = rootView.findViewById(R.id.p);
        saveButton.setOnClickListener(this);

        // Anonymous signers get no prefilled initials and no path request, but the save button
        // state is computed either way.
        if (presenter != null) {
            presenter.attachView(this);
            if (!anonymous) {
                // The document title is used as the initials text; setInitials falls back to the
                // user's own initials when it is empty.
                setInitials(presenter.getDocumentTitle());
                presenter.getSignaturePath();
            }

            updateSaveButton();
        }

        signatureLoader = new ActionObjectSubscriber();
        signatureLoader.subscribeToBaseObject(signatureFile);
    }

    @Override
    public void showDocumentTitle(String title) {
        // An empty title leaves whatever the user has already typed in place.
        if (!TextUtils.isEmpty(title)) {
            signatureTextInput.setText(title);
        }
    }

    @Override
    public void hideRenameProgress() {
        // Only a font-rendered bitmap is written here. It is saved through the renderer and copied
        // to a uniquely named file. If that file exists, anonymous signers keep its path in
        // SignatureContext, and other users upload it through signatureSaver. A signature from the
        // editor skips this block.
        if (hasTextSignature() && signatureRenderer != null && signatureSaver != null) {
            signatureRenderer.saveBitmap(textSignatureBitmap);

            final String signatureFilePath = signatureRenderer.copyToUniqueFile();

            if (!TextUtils.isEmpty(signatureFilePath)) {
                final File signatureFile = new File(signatureFilePath);
                if (signatureFile.isFile() && signatureFile.exists()) {
                    if (anonymous) {
                        SignatureContext.getInstance().setSignaturePath(signatureFilePath);
                    } else {
                        signatureSaver.updateSignature(signatureFilePath, MyProfileInteractorImpl.getInstance().getUnreadCount());
                    }
                }
            }
        }

        // Runs whether or not a text bitmap was saved, passing the initials text and the anonymous
        // flag.
        presenter.requestImageSignature(initialsInput.getText().toString(), MyProfileInteractorImpl.getInstance().getUnreadCount(), anonymous);
    }

    @Override
    public void finishUpload() {
        // In sign-now mode this opens the e-sign screen for the document. Otherwise it opens the
        // sign-at-file screen with the feed sequence from the arguments (default 0) and closes the
        // host activity.
        if (signNow) {
            final Intent intent = ESignActivity.createIntent(requireContext(),
                    binderObject.getId(),
                    signatureFile,
                    3);

            startActivity(intent);
        } else {
            Navigator.navigateToSignAtFileSign(getHostActivity(), binderObject, signatureFile,
                    false, getArguments().getLong("file_page_feed_sequence", 0L));
            UiUtils.finishActivity(getHostActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners and the rendered bitmap are released with the view because onViewCreated binds
        // new ones each time.
        initialsInput.removeTextChangedListener(this);
        signatureTextInput.removeTextChangedListener(signatureTextWatcher);
        releaseSignatureBitmap();
        if (presenter != null) {
            presenter.detachView();
        }

        if (signatureLoader != null) {
            signatureLoader.cleanup();
            signatureLoader = null;
        }

        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Final cleanup runs here, after detachView has already run in onDestroyView.
            presenter.cleanup();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mLastFontId", fontId);
    }

    /**
     * The fragment itself watches only the initials field. Edits there re-request the signature
     * path but do not re-render the preview.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (presenter != null) {
            presenter.getSignaturePath();
        }
    }

    @Override
    public void showError() {
        // When the next pending signee is someone other than the current user, the edit-locked
        // dialog is shown instead of the toast.
        if (signatureFile.getNextPendingSignee() != null) {
            User signee = signatureFile.getNextPendingSignee().getActor();
            if (signee != null && !signee.isMyself2()) {
                showEditLockedDialog(binderObject);
                return;
            }
        }

        Toast.makeText(AppContext.getAppContext(), R.string.Su, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showSuccess() {
        requireActivity().finish();
    }

    @Override
    public boolean handleBackPressed() {
        // In sign-now mode the back press is consumed and a confirmation is shown. Confirming
        // deletes the document through the presenter, and cancelling does nothing. Returning false
        // lets the host handle the back press normally.
        if (signNow) {
            new AlertDialogBuilder(requireActivity()).title(R.string.b4)
                    .setMessageRes(R.string.a2)
                    .setPositiveButton(R.string.lf, (dialog, which) -> onSignNowExitConfirmed(dialog, which))
                    .setNegativeButton(R.string.tp, null).showDialog();
            return true;
        }

        return false;
    }

    @Override
    public void showSignaturePath(String path) {
        // Stored globally before the preview loads, so updateSaveButton counts it as a signature.
        SignatureContext.getInstance().setSignaturePath(path);
        if (signaturePreview != null) {
            Glide.with(this).load(path).into(signaturePreview);
        }

        updateSaveButton();
    }

    @Override
    public void refreshDocument() {
        showEditLockedDialog(binderObject);
    }

    @Override
    public void showTitle(String message) {
        // The message is ignored. A restricted board gets the no-permission dialog; otherwise the
        // not-signed dialog is shown, which is skipped in sign-now mode.
        if (binderObject.isRestricted()) {
            showNoPermissionDialog();
        } else {
            showNotSignedDialog();
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //DO nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        //DO nothing
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * Does nothing before the initials field is bound. Empty input falls back to initials derived
     * from the current user's full name, and the cursor is moved to the end of any non-empty text.
     */
    public void setInitials(final String initials) {
        if (initialsInput != null) {
            String pInitials = initials;
            if (TextUtils.isEmpty(pInitials)) {
                pInitials = getInitials(MyProfileInteractorImpl.getInstance().getCurrentUser().getFullName());
            }

            initialsInput.setText(pInitials);

            if (!TextUtils.isEmpty(pInitials)) {
                initialsInput.setSelection(pInitials.length());
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The save button starts the rename with the name text. The preview, the edit icon and the
        // surrounding layout all open the editor.
        if (view.getId() == R.id.p) {
            presenter.renameDocument(signatureTextInput.getText().toString());
        } else if (view.getId() == R.id.vv
                || view.getId() == R.id.wv
                || view.getId() == R.id.xv) {

            openSignatureEditor();
        }
    }

    @Subscribe
    public void onSubscribeEvent(final Payload payload) {
        // Only code 227 is handled, and only when its target is the same document instance,
        // because the check uses identity rather than equals.
        switch (payload.getCode()) {
            case 227:
                if ((SignDocument) payload.getTarget() == signatureFile) {
                    showCompletedDialog();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Enables the save button once a name, initials and a signature are present.
     */
    private void updateSaveButton() {
        // Whitespace-only text counts as missing, so a name of "  " keeps the button disabled.
        final boolean hasSignatureName = signatureTextInput != null && !TextUtils.isEmpty(signatureTextInput.getText().toString().trim());
        final boolean hasInitials = initialsInput != null && !TextUtils.isEmpty(initialsInput.getText().toString().trim());
        // Either a stored path or a live font-rendered bitmap satisfies the signature requirement.
        final boolean hasSignature = !TextUtils.isEmpty(SignatureContext.getInstance().getSignaturePath()) || hasTextSignature();
        if (saveButton != null) {
            saveButton.setEnabled(hasInitials && hasSignature && hasSignatureName);
        }
    }

    /**
     * Get the initials of the full name.
     *
     * @param fullName full name
     * @return Initials
     */
    private String getInitials(final String fullName) {
        // Strips one leading title, then one trailing suffix, then takes the first letters of the
        // first and last words. Example: "Dr. Jane Q Doe Jr" becomes "Jane Q Doe Jr", then "Jane Q
        // Doe", giving "JD". A single word such as "Cher" gives "C", and an empty name gives "".
        final String revisedName = fullName.replaceAll("^(Dr\\. |Dr |Mr |Mr\\. |Mrs |Mrs\\. |Miss |Miss\\. |Ms |Ms\\. )", "");
        final String name = revisedName.replaceAll("(\\sSr|\\sSr\\.|\\sJr|\\sJr\\.|\\sII|\\sIII|\\sIV)$", "");

        final String[] arrayName = name.trim().split(" ");
        StringBuilder initials = new StringBuilder();

        if (arrayName.length > 1) {
            // First name + last name
            initials.append(arrayName[0].charAt(0));
            // After trim the last token cannot be empty, even if the name contains double spaces
            // inside.
            initials.append(arrayName[arrayName.length - 1].charAt(0));
        } else if (arrayName.length == 1 && !arrayName[0].isEmpty()) {
            initials.append(arrayName[0].substring(0, 1));
        }

        return initials.toString();
    }

    /**
     * Opens the signature editor, ignoring repeated taps within two seconds.
     */
    private void openSignatureEditor() {
        final long INTERVAL = 2_000;

        // Example: taps at 0 ms and 1500 ms open the editor once, and a tap at 2100 ms opens it
        // again. The timestamp is taken after launching.
        if (System.currentTimeMillis() - lastLaunchTime > INTERVAL) {
            final Bundle args = new Bundle();
            args.putBoolean("isAnonymous", anonymous);
            // The editor gets the current name, the last font if one was chosen, and a file URI of
            // the current text bitmap when one exists.
            args.putString("full_name", signatureTextInput.getText().toString());
            if (fontId != 0) {
                args.putInt("last_font_id", fontId);
            }
            final Uri uri = createTextSignatureUri();
            if (uri != null) {
                args.putParcelable("temp_text_signature_uri", uri);
            }
            UiUtils.launchStackActivity(getHostActivity(), signatureLauncher, MXStackActivity.class, SignatureDialog.class.getName(), args);
            lastLaunchTime = System.currentTimeMillis();
        }
    }

    private boolean hasTextSignature() {
        return textSignatureBitmap != null && !textSignatureBitmap.isRecycled();
    }

    /**
     * Returns true when the raw screen position lies outside the initials field's on-screen
     * bounds. The comparisons are strict, so touches on the edge count as outside. Returns false
     * while the field is not bound.
     */
    private boolean isTouchOutsideField(MotionEvent event) {
        boolean isInside = false;

        if (initialsInput != null) {
            int[] location = new int[]{0, 0};
            initialsInput.getLocationOnScreen(location);

            final int x = location[0];
            final int y = location[1];
            int h = y + initialsInput.getHeight();
            int w = x + initialsInput.getWidth();
            isInside = event.getRawX() > x && event.getRawX() < w && event.getRawY() > y && event.getRawY() < h;

            isInside = !isInside;
        }

        return isInside;
    }

    private void createTextSignature(final String fullName){
        // The previous bitmap is always released first, even when no font is set and nothing is
        // rendered.
        releaseSignatureBitmap();
        Log.i(TAG, "createTextSignature: mLastFontId={}", fontId);
        if (fontId == 0) {
            return;
        }

        String initials = fullName;
        // An empty name falls back to the presenter's document title as the text to render.
        if (TextUtils.isEmpty(fullName) && presenter != null) {
            initials = presenter.getDocumentTitle();
        }
        textSignatureBitmap = SignatureModel.createTextBitmap(initials, ResourcesCompat.getFont(requireContext(), fontId));
        signaturePreview.setImageBitmap(textSignatureBitmap);
    }

    /**
     * Writes the bitmap as PNG to a fixed cache file, overwriting it on each call, and returns a
     * URI parsed from the plain absolute path. Returns null when there is no bitmap or the write
     * fails. The PNG quality value of 100 has no effect because PNG is lossless.
     */
    private Uri createTextSignatureUri() {
        if (textSignatureBitmap == null) {
            Log.w(TAG, "createTextSignatureUri: no temp signature");
            return null;
        }

        File signatureFile = new File(getContext().getCacheDir(), "temp_text_signature.png");
        try {
            if (!signatureFile.exists()) {
                boolean b = signatureFile.createNewFile();
                Log.e(TAG, "createNewFile ={}", b);
            }
            if (!textSignatureBitmap.isRecycled()) {
                FileOutputStream fileStream = new FileOutputStream(signatureFile);
                textSignatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
                fileStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.parse(signatureFile.getAbsolutePath());
    }

    private void onSignatureEdited(ActivityResult result) {
        Log.d(TAG, "mEditSignatureLauncher result={}", result);
        // Only an OK result carrying data is applied. A missing font_id resets fontId to 0, which
        // stops later name edits from rendering text.
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Intent intent = result.getData();
            if (intent != null) {
                fontId = intent.getIntExtra("font_id", 0);
                final String signatureFilePath = intent.getStringExtra("KEY_SIGN_FILE_PATH");
                SignatureContext.getInstance().setSignaturePath(signatureFilePath);

                // The text bitmap is dropped so the editor's image becomes the signature that
                // counts.
                releaseSignatureBitmap();
                if (signaturePreview != null) {
                    // Loads the image at the preview's current size. The save button is re-checked
                    // only when the preview is bound.
                    app.media2.ImageLoader.loadImage(signatureFilePath, 0, 0,
                            signaturePreview.getWidth(), signaturePreview.getHeight(),
                            signaturePreview);
                    updateSaveButton();
                }
            }
        }
    }

    private void releaseSignatureBitmap() {
        // The guard makes repeated calls harmless because an already released bitmap is not
        // recycled again.
        if (hasTextSignature()) {
            textSignatureBitmap.recycle();
            textSignatureBitmap = null;
        }
    }

    private void showCompletedDialog() {
        // This dialog cannot be dismissed, so the only way out is confirming, which runs
        // onCompletedConfirmed.
        new AlertDialogBuilder(getContext()).title(R.string.tb)
                .setMessageRes(R.string.ub)
                .setDismissible(false)
                .setPositiveButton(R.string.W6, this::onCompletedConfirmed)
                .showDialog();
    }

    private void showNotSignedDialog() {
        if (signNow) {
            return;
        }

        new AlertDialogBuilder(requireContext()).setTitle(getString(R.string.R5, getString(R.string.o8)))
                .setMessageRes(R.string.S5)
                .setNegativeButton(R.string.W6, this::onFinishAfterLockDialog).showDialog();
    }

    private void showEditLockedDialog(Board binder) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());

        // Restricted boards get a different message inside the same non-dismissible dialog.
        String message = binder.isRestricted() ? getString(R.string.up) : getString(R.string.T);
        builder.setTitle(getString(R.string.S, getString(R.string.o8))).setDismissible(false).withMessage(message).setNegativeButton(R.string.W6, this::onFinishAfterEditDialog);

        builder.showDialog();
    }

    private void showNoPermissionDialog() {
        new AlertDialogBuilder(requireContext()).title(R.string.Q5)
                .setMessageRes(R.string.dD)
                .setNegativeButton(R.string.W6, this::onFinishAfterNoticeDialog)
                .showDialog();
    }

    private void onCompletedConfirmed(DialogInterface dialog, int which) {
        // Posts code 222 on the event bus before closing the host activity.
        EventBus.getDefault().post(new Payload(222));
        getHostActivity().finish();
    }

    private void onFinishAfterNoticeDialog(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void onFinishAfterEditDialog(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void onFinishAfterLockDialog(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void onToolbarBack(View v) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    private boolean onEditorTouch(View v, MotionEvent event) {
        if (isTouchOutsideField(event)) {
            UiUtils.hideKeyboard(getHostActivity());
        }
        // Returning false leaves the touch unconsumed, so child views still receive it.
        return false;
    }

    private void onSignNowExitConfirmed(DialogInterface dialog, int which) {
        if (presenter != null) {
            // Only the positive button reaches here. The fragment itself is not closed by this
            // step.
            presenter.deleteDocument();
        }
    }
}
