/*
 * Lets the user draw a signature or initials, or render their name in one of four fonts, and hands
 * the saved image path back to the host activity as its result. onCreate reads the mode, anonymous
 * flag, temporary image uri and last font from the arguments and builds the presenter.
 * onCreateView wires the buttons and font options. onViewCreated restores the font and attaches
 * the view, so the presenter calls showSavedSignature with the stored image. Done writes the pad's
 * bitmap to a new file, or with an empty pad returns or deletes the stored image.
 */
package signature2;

import app.interactor.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.DisplayNames;
import app.page.PresenterFragment;
import app.res.R;
import signature.SignatureModel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;

public class SignatureDialog extends PresenterFragment<SignatureService> implements SignatureView,
        View.OnClickListener {

    private View rootView;
    private SignaturePad signaturePad;
    /**
     * Bitmap rendered from a font option; the previous one is recycled before each new render
     * replaces it.
     */
    private Bitmap signatureBitmap;
    /**
     * Saves the pad bitmap and copies it to a uniquely named file in saveSignature; built in
     * onCreate from the data dir and the mode.
     */
    private SignatureModel fileHelper;

    /**
     * Set from the "isAnonymous" argument. Anonymous signature saves and all anonymous deletes
     * update the session instead of calling the presenter.
     */
    private boolean isAnonymous;

    /**
     * True when editing initials instead of a signature; it picks the session paths and presenter
     * calls used throughout.
     */
    private boolean isInitialEdit = false;

    private TextView fontOptionOne;
    private TextView fontOptionTwo;
    private TextView fontOptionThree;
    private TextView fontOptionFour;

    /**
     * Path last shown by showSavedSignature for a signed-in user; saveSignature falls back to it
     * when the session has no signature path.
     */
    private String signaturePath;

    /**
     * Set only by Clear. With an empty pad it turns Done from returning the stored image into
     * deleting it.
     */
    private boolean isModified = false;
    /**
     * Temporary image from the arguments; when set, showSavedSignature previews it ahead of any
     * stored path.
     */
    private Uri tempSignatureUri;

    /**
     * Renders the text as a bitmap in the given typeface and shows it on the pad, which stays
     * disabled until Clear re-enables it.
     */
    private void drawTextSignature(String text, Typeface typeface) {
        if (signatureBitmap != null) {
            signatureBitmap.recycle();
            signatureBitmap = null;
        }

        signatureBitmap = SignatureModel.createTextBitmap(text, typeface);

        signaturePad.setEnabled(false);
        signaturePad.setSignatureBitmap(signatureBitmap);
    }

    /**
     * R.font id of the font picked earlier, from the "last_font_id" argument; 0 when absent.
     */
    private int lastFontId;

    private int getLastFontId() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("last_font_id", 0);
    }

    private Uri getTempSignatureUri() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("temp_text_signature_uri");
    }

    /**
     * Decides the number saveSignature passes to updateSignature.
     */
    private boolean isFontSelected() {
        return fontOptionOne.isSelected() ||
                fontOptionTwo.isSelected() ||
                fontOptionThree.isSelected() ||
                fontOptionFour.isSelected();
    }

    /**
     * The stored id is the R.font value tagged in onCreateView; nothing is added when no option
     * is selected.
     */
    private void putFontId(Intent intent) {
        if (fontOptionOne.isSelected()) {
            intent.putExtra("font_id",
                    (Integer) fontOptionOne.getTag(R.id.fontOne));

        } else if (fontOptionTwo.isSelected()) {
            intent.putExtra("font_id",
                    (Integer) fontOptionTwo.getTag(R.id.fontTwo));

        } else if (fontOptionThree.isSelected()) {
            intent.putExtra("font_id",
                    (Integer) fontOptionThree.getTag(R.id.fontThree));

        } else if (fontOptionFour.isSelected()) {
            intent.putExtra("font_id",
                    (Integer) fontOptionFour.getTag(R.id.fontFour));
        }
    }

    /**
     * Selects the option whose view id equals id and deselects the rest; -1 matches none and
     * clears all four, as Clear does.
     */
    private void selectFont(int id) {
        fontOptionOne.setSelected(id == R.id.fontOne);
        fontOptionTwo.setSelected(id == R.id.fontTwo);
        fontOptionThree.setSelected(id == R.id.fontThree);
        fontOptionFour.setSelected(id == R.id.fontFour);
    }

    /**
     * Needs the tags set in onCreateView, so it runs from onViewCreated. lastFontId is matched
     * against R.font values, and no match clears the selection.
     */
    private void restoreSelectedFont() {
        if ((int) fontOptionOne.getTag(R.id.fontOne) == lastFontId) {
            selectFont(R.id.fontOne);

        } else if ((int) fontOptionTwo.getTag(R.id.fontTwo) == lastFontId) {
            selectFont(R.id.fontTwo);

        } else if ((int) fontOptionThree.getTag(R.id.fontThree) == lastFontId) {
            selectFont(R.id.fontThree);

        } else if ((int) fontOptionFour.getTag(R.id.fontFour) == lastFontId) {
            selectFont(R.id.fontFour);

        } else {
            selectFont(-1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags stay false when there are no arguments or the key is missing.
        if (getArguments() != null &&
            getArguments().getBoolean("KEY_IS_INITIAL_EDIT",false)){
            isInitialEdit = true;
        }

        if (getArguments() != null &&
                getArguments().getBoolean("isAnonymous",false)){
            isAnonymous = true;
            // The anonymous flag is also set on the shared session, not just in this fragment.
            AppContext.getSession().setAnonymous(true);
        }

        // On recreation from saved state the field keeps its default null rather than reading the
        // argument again.
        if (savedInstanceState == null) {
            tempSignatureUri = getTempSignatureUri();
        }
        lastFontId = getLastFontId();
        fileHelper = new SignatureModel(AppContext.getDataDirPath(), isInitialEdit);
        // The presenter must be initialized here, before onViewCreated attaches the view.
        presenter = new SignaturePresenter();
        // The mode passed here makes attachView choose between the initials path and the signature
        // path.
        presenter.initialize(isInitialEdit);

    }

    /**
     * The pad is disabled even when the path is empty, and in that case its content is left as it
     * is.
     */
    private void displaySignatureFile(String filePath) {
        signaturePad.setEnabled(false);

        if (!TextUtils.isEmpty(filePath)) {
            signaturePad.setSignatureBitmap(BitmapFactory.decodeFile(filePath));
        }
    }

    private void clearPreview() {
    }

    //Init Fragment UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signatureDialog, container, false);
        // All three buttons and the four font options route to onClick.
        rootView.findViewById(R.id.clear).setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        rootView.findViewById(R.id.done).setOnClickListener(this);
        signaturePad = (SignaturePad) rootView.findViewById(R.id.signaturePad);
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {

            }
        });

        // Looked up once and written into every font option, so each previews the same name in its
        // own font.
        String fullname = getFullName();

        fontOptionOne = (TextView) rootView.findViewById(R.id.fontOne);
        // The R.font id is stored as a tag keyed by the option's view id; putFontId and
        // restoreSelectedFont read it back with the same key.
        fontOptionOne.setTag(R.id.fontOne, R.font.fontOne);
        fontOptionOne.setTypeface(ResourcesCompat.getFont(getContext(), R.font.fontOne));
        fontOptionOne.setOnClickListener(this);
        // With no name the option keeps the text from the layout.
        if (!TextUtils.isEmpty(fullname)) {
            fontOptionOne.setText(fullname);
        }

        fontOptionTwo = (TextView) rootView.findViewById(R.id.fontTwo);
        fontOptionTwo.setTag(R.id.fontTwo, R.font.fontTwo);
        fontOptionTwo.setTypeface(ResourcesCompat.getFont(getContext(), R.font.fontTwo));
        fontOptionTwo.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullname)) {
            fontOptionTwo.setText(fullname);
        }

        fontOptionThree = (TextView) rootView.findViewById(R.id.fontThree);
        fontOptionThree.setTag(R.id.fontThree, R.font.fontThree);
        fontOptionThree.setTypeface(ResourcesCompat.getFont(getContext(), R.font.fontThree));
        fontOptionThree.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullname)) {
            fontOptionThree.setText(fullname);
        }

        fontOptionFour = (TextView) rootView.findViewById(R.id.fontFour);
        fontOptionFour.setTag(R.id.fontFour, R.font.fontFour);
        fontOptionFour.setTypeface(ResourcesCompat.getFont(getContext(), R.font.fontFour));
        fontOptionFour.setOnClickListener(this);
        if (!TextUtils.isEmpty(fullname)) {
            fontOptionFour.setText(fullname);
        }

        return rootView;
    }

    /**
     * Precedence is the "full_name" argument, then the profile's board id, then the current user's
     * display name. For example, an empty "full_name" with no board id yields the user's full
     * name.
     */
    private String getFullName() {
        String myName = MyProfileInteractorImpl.getInstance().getBoardId();
        if (TextUtils.isEmpty(myName)) {
            myName = DisplayNames.userFullName(MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
        if (getArguments() == null) {
            return myName;
        }
        String name = getArguments().getString("full_name");
        if (TextUtils.isEmpty(name)) {
            name = myName;
        }
        return name;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must follow onCreateView, whose tags it reads. attachView comes after it because it
        // leads to showSavedSignature, which draws on the pad.
        restoreSelectedFont();
        presenter.attachView(this);
    }

    @Override
    public void showSavedSignature(String signaturePath) {
        // A temporary image takes priority; otherwise anonymous and signed-in users are handled
        // apart.
        if(tempSignatureUri != null) {
            displaySignatureFile(tempSignatureUri.getPath());
        }
        else if(isAnonymous) {
            // This branch checks the session path but shows the path it was given.
            if(TextUtils.isEmpty(AppContext.getSession().getSignaturePath()))
            {
                clearPreview();
            }
            else{
                displaySignatureFile(signaturePath);
            }
        }
        else {
            if (TextUtils.isEmpty(signaturePath)) {
                clearPreview();
            } else {
                // Remembered only here, for the fallback in saveSignature.
                this.signaturePath = signaturePath;
                displaySignatureFile(signaturePath);
            }
        }
    }

    protected void saveSignature() {
        // When the pad is empty nothing new is written: the stored image is either returned unchanged
        // or cleared.
        if(signaturePad.isEmpty()) {
            Intent intent = new Intent();
            // Untouched pad: return the path already stored. That is the session path, or for a
            // signature the one shown at start when the session has none.
            if(!isModified){
                String path ;
                if(isInitialEdit) {
                    path = AppContext.getSession().getInitialsPath();
                }
                 else {
                    path = AppContext.getSession().getSignaturePath();
                    if(TextUtils.isEmpty(path)) {
                        path = signaturePath;
                    }
                }
                intent.putExtra("KEY_SIGN_FILE_PATH", path);
                getActivity().setResult(Activity.RESULT_OK, intent);
                dismiss();
            } else {
                // Cleared pad: an anonymous user's file is dropped from the session at once and an
                // empty path is returned.
                if(isAnonymous) {
                    if(isInitialEdit) {
                        AppContext.getSession().updateInitialsFile(null);
                    }
                    else {
                        AppContext.getSession().updateSignatureFile(null);
                    }
                    intent.putExtra("KEY_SIGN_FILE_PATH", "");
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    dismiss();
                }
                else {
                    // For a signed-in user the server delete runs first. The session is cleared
                    // and the dialog closed only on success, so after an error the dialog stays
                    // open.
                    ResultCallback<Void> callback = new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if(isInitialEdit) {
                                AppContext.getSession().updateInitialsFile(null);
                            }
                            else {
                                AppContext.getSession().updateSignatureFile(null);
                            }
                            intent.putExtra("KEY_SIGN_FILE_PATH", "");
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            dismiss();
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {

                        }
                    };

                    if(isInitialEdit) {
                        presenter.deleteInitials(callback);
                    } else {
                        presenter.deleteSignature(callback);
                    }
                }
            }

        } else {
            // A transparent bitmap of whatever is on the pad, drawn strokes or a font render, is
            // saved and then copied to a uniquely named file whose path is returned.
            fileHelper.saveBitmap(signaturePad.getTransparentSignatureBitmap());
            String signFilePath = fileHelper.copyToUniqueFile();
            if (!TextUtils.isEmpty(signFilePath)) {
                File signFile = new File(signFilePath);
                // No result is set when the copy produced no file, but the dialog is still
                // dismissed below.
                if (signFile.isFile() && signFile.exists()) {
                    if(isInitialEdit) {
                       // Initials go straight into the session when it is synced to the server,
                       // and otherwise through the presenter's upload.
                       if(AppContext.getSession().isSyncedToServer()) {
                           AppContext.getSession().updateInitialsFile(signFilePath);
                       } else {
                           presenter.updateInitials(signFilePath);
                       }
                    } else {
                        if(isAnonymous) {
                            AppContext.getSession().updateSignatureFile(signFilePath);
                        } else {
                            // Passes 10 when a font option is selected and 20 otherwise. Clear
                            // deselects all fonts, so strokes drawn after Clear send 20 and a font
                            // pick sends 10.
                            presenter.updateSignature(signFilePath, isFontSelected()?10:20);
                        }

                    }
                    Intent intent = new Intent();
                    intent.putExtra("KEY_SIGN_FILE_PATH", signFilePath);
                    // Adds the font id only when a font is selected.
                    putFontId(intent);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                }
            }

            dismiss();
        }
    }

    protected void dismiss() {
        // Finishing the host activity is what delivers the result set with setResult to the
        // caller.
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cancel) {
            dismiss();

        } else if (viewId == R.id.done) {
            saveSignature();

        } else if (viewId == R.id.clear) {
            // Marks the stored image for deletion if Done is pressed on the empty pad. It also
            // re-enables the drawing that font renders and stored previews turned off.
            isModified = true;
            signaturePad.setEnabled(true);
            selectFont(-1);
            signaturePad.clear();

        } else if (viewId == R.id.fontOne) {
            // Each font option selects itself and replaces the pad content with its own text in
            // its typeface.
            selectFont(viewId);
            drawTextSignature(fontOptionOne.getText().toString(), fontOptionOne.getTypeface());

        } else if (viewId == R.id.fontTwo) {
            selectFont(viewId);
            drawTextSignature(fontOptionTwo.getText().toString(), fontOptionTwo.getTypeface());

        } else if (viewId == R.id.fontThree) {
            selectFont(viewId);
            drawTextSignature(fontOptionThree.getText().toString(), fontOptionThree.getTypeface());

        } else if (viewId == R.id.fontFour) {
            selectFont(viewId);
            drawTextSignature(fontOptionFour.getText().toString(), fontOptionFour.getTypeface());
        }
    }
}
