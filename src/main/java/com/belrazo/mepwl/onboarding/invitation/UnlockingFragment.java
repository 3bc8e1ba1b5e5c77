/*
 * Renders the unlock/login landing screen and routes each button to SSO login, account login or
 * onboarding, a biometric prompt, contact us, sign-up or QR scanning. Buttons, the logo and the
 * footer are tinted from the customer_theme_mode string, and one of three layout groups is shown
 * according to loginState. loginState is derived from the SSO option held in an activity-scoped
 * M1SSOViewModel. onStart fetches that option when connected, or registers networkListener to
 * fetch it on reconnect. The observers set in observeLoginData then recompute loginState and
 * refresh the views. A biometric prompt is posted after each start, and failures from the login
 * base class surface as alert dialogs.
 */
package com.belrazo.mepwl.onboarding.invitation;

import app.model2.AccountEntity;
import com.belrazo.mepsdk.account.AccountManager;
import com.google.android.material.snackbar.Snackbar;

import app.util.ImageViewUtils;
import app.util.AppUtils;
import app.util.M1SSOViewModel;
import app.util.ClipboardUriHandler;
import app.util.GroupJoinLinkHandler;

import app.actionitems.AppItem;

import biometric.PromptOptions;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.belrazo.mepsdk.browser.BrowserActivity;
import app.res.R;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.login.BaseLoginFragment;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.LoginNavigator;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.twofa.TwoFAActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

import common.AppViewModelFactory;
import app.media2.PreferenceStore;
import app.media2.SnackbarUtils;

import permission.BinderSource;

import modules.ModuleManager;
import app.thumbnail.ThumbnailProvider;
import qrcode.QrCodeModule;
import resource.Resource;

import pending.AccountHelper;
import pending.PendingTask;

import app.model2.Group2;
import app.model2.SsoOption;

import app.interactor.ResultCallback;

import app.binder2.MepCoreManager;

import app.config.BooleanResourceCache;

import app.dialog.AlertDialogBuilder;

import debug.DebugHelper;

import signup.SignupUtils;

import client.ClientInfo;

import params.SignUpParams;

import branding.OrgBranding;

public class UnlockingFragment extends BaseLoginFragment implements View.OnClickListener {
   private static final String TAG = "UnlockingFragment";
   private ImageView logoImage;
   private TextView footerText;
   private ImageButton fingerprintButton;
   private MaterialButton primaryLoginButton;
   private MaterialButton secondaryLoginButton;
   private MaterialButton ssoWorkButton;
   private MaterialButton contactUsButton;
   private MaterialButton signUpButton;
   private View contactUsView;
   private View biometricView;
   private View qrScanView;
   private Button continueButton;
   private TextView titleText;
   private TextView subtitleText;
   /**
    * Requests the camera permission for QR scanning; it only hears the outcome because
    * onRequestPermissionsResult forwards every result to it.
    */
   private BinderSource binderSource;
   /**
    * Obtained with requireActivity() as owner, so the SSO option and its fetched flag are shared
    * with other fragments of the same activity and survive this fragment's view being rebuilt.
    */
   private M1SSOViewModel viewModel;
   /**
    * Set once an SSO option has been applied while attached; networkListener reads it to skip a
    * second fetch after reconnecting.
    */
   private boolean hasLoadedOptions = false;
   /**
    * Starts at 0 and is replaced only in onSsoOptionUpdated from SignupUtils.getLoginState. It
    * picks the visible layout group, decides whether the primary/secondary buttons run account
    * login or SSO, and gates biometrics (states 3 and 4 only).
    */
   private int loginState = 0;
   /**
    * Also the source of connection state: onStart checks isConnected and may register
    * networkListener on it, which onDestroy unregisters.
    */
   private MepCoreManager sessionManager;
   private Group stateThreeGroup;
   private Group stateTwoGroup;
   private Group defaultGroup;

   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_unlocking, container, false);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // These are created in onCreate rather than onViewCreated so they already exist when onStart
      // and the observers need them.
      this.sessionManager = MepCoreManager.getInstance();
      binderSource = BinderSource.from(this);
      viewModel = new ViewModelProvider(
            requireActivity(), AppViewModelFactory.getInstance()).get(M1SSOViewModel.class);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // networkListener removes itself after the first connect, so this removal matters when the
      // fragment is destroyed while still offline.
      this.sessionManager.removeConnectedListener(networkListener);
   }

   /**
    * Positive-button handler for the connection-error dialog; dialog and which are unused and only
    * give the method the click-listener shape used by the lambda.
    */
   private static void runWithLogging(Runnable runnable, DialogInterface dialog, int which) {
      Log.d(TAG, "runnable={}", runnable);
      if (runnable != null) {
         runnable.run();
      }
   }

   /**
    * Same as runWithLogging without the log line; used by the generic server-error dialog.
    */
   private static void runIfPresent(Runnable runnable, DialogInterface dialog, int which) {
      if (runnable != null) {
         runnable.run();
      }
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      titleText = view.findViewById(R.id.title_text);
      subtitleText = view.findViewById(R.id.subtitle_text);
      // On compact layouts the subtitle is removed entirely (GONE), so it takes no space.
      if (DialogUtils.isCompactLayout(getContext())) {
         subtitleText.setVisibility(View.GONE);
      } else {
         subtitleText.setVisibility(View.VISIBLE);
         subtitleText.setText(R.string.if_not_the_account_please_contact_service_desk_for_assistance);
      }

      // Must run after titleText and subtitleText are bound, because it hides them when a custom
      // background is shown.
      applyBackgroundImage(view);
      // signup button
      signUpButton = view.findViewById(R.id.sign_up);
      tintOutlinedButton(signUpButton);

      // continue button
      continueButton = view.findViewById(R.id.continue_button);
      continueButton.setOnClickListener(this);
      // In MEP mode the continue button leads to account creation, otherwise to the login page; both
      // clicks go through onPrimaryLogin.
      continueButton.setText(AccountHelper.isMepMode() ? R.string.CREATE_ACCOUNT_AND_LOGIN : R.string.Log_in);

      // The three groups must be bound before showStateGroup is called below, which dereferences
      // all of them.
      defaultGroup = view.findViewById(R.id.stateZero);
      stateThreeGroup = view.findViewById(R.id.stateThree);
      stateTwoGroup = view.findViewById(R.id.stateTwo);

      View logoView = view.findViewById(R.id.title_logo);
      // Long-press on the logo shows debug info; returning false leaves the long click unconsumed.
      logoView.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            DebugHelper.showDebugInfo(getHostActivity());
            return false;
         }
      });

      // enterprise login btn
      ssoWorkButton = view.findViewById(R.id.sso_for_work);
      tintButton(ssoWorkButton);
      ssoWorkButton.setOnClickListener(this);

      primaryLoginButton = view.findViewById(R.id.primary_login);
      tintButton(primaryLoginButton);
      primaryLoginButton.setOnClickListener(this);

      secondaryLoginButton = view.findViewById(R.id.secondary_login);
      tintOutlinedButton(secondaryLoginButton);
      secondaryLoginButton.setOnClickListener(this);

      // scan QR code
      qrScanView = view.findViewById(R.id.scan_qr_code_view);

      // biometric button
      biometricView = view.findViewById(R.id.biometric_view);
      fingerprintButton = view.findViewById(R.id.fingerprint);
      fingerprintButton.setOnClickListener(this);

      contactUsButton = view.findViewById(R.id.contact_us);
      contactUsButton.setOnClickListener(this);
      tintOutlinedButton(contactUsButton);

      contactUsView = view.findViewById(R.id.contact_us_view);

      footerText = view.findViewById(R.id.footer_text);
      logoImage = view.findViewById(R.id.logo);
      // tintLogoAndFooter only null-checks logoImage and then writes to footerText, so footerText
      // has to be assigned first, as it is just above.
      this.tintLogoAndFooter();

      // First render uses the current loginState (0 for a fresh instance) and whatever option the
      // shared ViewModel already holds; onSsoOptionUpdated repeats these same three calls when
      // options arrive.
      updateBiometricView();
      showStateGroup(loginState);
      updateSignUpViews(false);

      View windowInsetWrapper = view.findViewById(R.id.window_insets_wrapper);
      // Pads the wrapper by the system bar and cutout insets, so content stays clear of the status
      // and navigation bars.
      ViewCompat.setOnApplyWindowInsetsListener(windowInsetWrapper, (v, insets) -> applyWindowInsets(windowInsetWrapper, v, insets));
      // The disclaimer check is posted to the main looper, so it runs after the current view setup
      // has finished.
      this.scheduleDisclaimer();
   }

   private void applyBackgroundImage(View view) {
      // Everything below runs only when hasCustomBackground() is true, i.e. when
      // DialogUtils.hasDrawable reports true for unlock_bg.
      if (!hasCustomBackground()) {
         Log.w(TAG, "invalid background image");
         return;
      }

      // Phones are locked to portrait while a custom background is shown; tablets keep whatever
      // orientation was requested.
      if (!DialogUtils.isTablet(getContext())) {
         int o = getHostActivity().getRequestedOrientation();
         if (o != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         }
      }

      Log.i(TAG, "use customer image for background");
      ImageView bg = view.findViewById(R.id.bg);
      // Scale type comes from the boot_logo_scale_type resource and falls back to CENTER_CROP.
      bg.setScaleType(getBackgroundScaleType());
      bg.setImageResource(R.drawable.unlock_bg);
      bg.setVisibility(View.VISIBLE);

      // The logo is made fully transparent and the titles INVISIBLE, not GONE, so the layout keeps
      // its spacing while the background image shows through.
      view.findViewById(R.id.title_logo).setAlpha(0f);
      if (titleText != null) {
         titleText.setVisibility(View.INVISIBLE);
      }
      if (subtitleText != null) {
         subtitleText.setVisibility(View.INVISIBLE);
      }

      // With the white theme over the background image, the status bar is switched out of
      // light-appearance mode, so it draws light icons instead of dark ones.
      if (isWhiteTheme()) {
         Window w = requireActivity().getWindow();
         WindowInsetsControllerCompat wc = WindowCompat.getInsetsController(w, w.getDecorView());
         Log.d(TAG, "background is black, setAppearanceLightStatusBars to false, current isAppearanceLightStatusBars={}", wc.isAppearanceLightStatusBars());
         wc.setAppearanceLightStatusBars(false);
      }
   }

   /**
    * Filled-button tint keyed on customer_theme_mode: "default" sets the background to branding
    * color 2 and leaves the text colour alone; "white" gives a white background with
    * branding-colour text; "black" gives a black background with white text. An empty value or any
    * other string leaves the button as inflated.
    */
   private void tintButton(Button button) {
      String theme = getString(R.string.customer_theme_mode);
      if (TextUtils.isEmpty(theme) || button == null) {
         return;
      }
      if (TextUtils.equals("default", theme)) {
         ColorStateList defaultTint = ColorStateList.valueOf(OrgBranding.getInstance().getBrandingColor2());
         ViewCompat.setBackgroundTintList(button, defaultTint);
      } else if (TextUtils.equals("white", theme)) {
         ColorStateList tint = ColorStateList.valueOf(Color.WHITE);
         ViewCompat.setBackgroundTintList(button, tint);
         button.setTextColor(OrgBranding.getInstance().getBrandingColor2());
      } else if (TextUtils.equals("black", theme)) {
         ColorStateList tint = ColorStateList.valueOf(Color.BLACK);
         ViewCompat.setBackgroundTintList(button, tint);
         button.setTextColor(Color.WHITE);
      }
   }

   /**
    * Image tint for the fingerprint icon with the same three theme values; "default" uses branding
    * color 2.
    */
   private void tintFingerprintButton() {
      String theme = getString(R.string.customer_theme_mode);
      if (TextUtils.isEmpty(theme) || fingerprintButton == null) {
         return;
      }
      if (TextUtils.equals("default", theme)) {
         int brandingColor = OrgBranding.getInstance().getBrandingColor2();
         ColorStateList colorStateList = ColorStateList.valueOf(brandingColor);
         ImageViewUtils.setImageTint(fingerprintButton, colorStateList);
      } else if (TextUtils.equals("white", theme)) {
         ImageViewUtils.setImageTint(fingerprintButton, ColorStateList.valueOf(Color.WHITE));
      } else if (TextUtils.equals("black", theme)) {
         ImageViewUtils.setImageTint(fingerprintButton, ColorStateList.valueOf(Color.BLACK));
      }
   }

   /**
    * Outlined-button variant: the background is always made transparent, and text and stroke share
    * one colour (branding color 2, white or black by theme).
    */
   private void tintOutlinedButton(MaterialButton button) {
      String theme = getString(R.string.customer_theme_mode);
      if (TextUtils.isEmpty(theme) || button == null) {
         return;
      }
      if (TextUtils.equals("default", theme)) {
         ColorStateList transparent = ColorStateList.valueOf(Color.TRANSPARENT);
         ViewCompat.setBackgroundTintList(button, transparent);
         int brandingColor = OrgBranding.getInstance().getBrandingColor2();
         button.setTextColor(brandingColor);
         ColorStateList strokeList = ColorStateList.valueOf(brandingColor);
         button.setStrokeColor(strokeList);
      } else if (TextUtils.equals("white", theme)) {
         ColorStateList transparent = ColorStateList.valueOf(Color.TRANSPARENT);
         ViewCompat.setBackgroundTintList(button, transparent);
         button.setTextColor(Color.WHITE);
         ColorStateList strokeList = ColorStateList.valueOf(Color.WHITE);
         button.setStrokeColor(strokeList);
      } else if (TextUtils.equals("black", theme)) {
         ColorStateList transparent = ColorStateList.valueOf(Color.TRANSPARENT);
         ViewCompat.setBackgroundTintList(button, transparent);
         button.setTextColor(Color.BLACK);
         ColorStateList strokeList = ColorStateList.valueOf(Color.BLACK);
         button.setStrokeColor(strokeList);
      }
   }

   /**
    * Tints the logo image and footer text with the same colour per theme. The null check covers
    * only logoImage, so footerText must already be bound.
    */
   private void tintLogoAndFooter() {
      String theme = getString(R.string.customer_theme_mode);
      if (TextUtils.isEmpty(theme) || logoImage == null) {
         return;
      }
      if (TextUtils.equals("default", theme)) {
         int brandingColor = OrgBranding.getInstance().getBrandingColor2();
         ImageViewUtils.setImageTint(logoImage, ColorStateList.valueOf(brandingColor));
         footerText.setTextColor(brandingColor);
      } else if (TextUtils.equals("white", theme)) {
         ImageViewUtils.setImageTint(logoImage, ColorStateList.valueOf(Color.WHITE));
         footerText.setTextColor(Color.WHITE);
      } else if (TextUtils.equals("black", theme)) {
         ImageViewUtils.setImageTint(logoImage, ColorStateList.valueOf(Color.BLACK));
         footerText.setTextColor(Color.BLACK);
      }
   }

   /**
    * For primary_login and secondary_login the action depends on loginState. For example, with
    * loginState 2, primary starts SSO with clientIdpId and secondary runs onPrimaryLogin. With
    * loginState 1 it is the reverse for primary, and secondary starts SSO with internalIdpId.
    */
   @Override
   public void onClick(View view) {
      int id = view.getId();
      if (R.id.continue_button == id) {
         onPrimaryLogin();
      } else if (R.id.sso_for_work == id) {
         // The work SSO button always uses clientIdpId, whatever loginState is; any failure from
         // checkSsoOptions ends in the SSO-failed dialog.
         checkSsoOptions(new ResultCallback<>() {
            @Override
            public void onSuccess(SsoOption option) {
               openSsoLogin(option.clientIdpId, null);
            }

            @Override
            public void onError2(int error, String errorMsg) {
               showOnboardingError();
            }
         });
      } else if (R.id.primary_login == id) {
         if (loginState == 1) {
            onPrimaryLogin();
         } else {
            checkSsoOptions(new ResultCallback<>() {
               @Override
               public void onSuccess(SsoOption option) {
                  openSsoLogin(option.clientIdpId, null);
               }

               @Override
               public void onError2(int error, String errorMsg) {
                  showOnboardingError();
               }
            });
         }
      } else if (R.id.secondary_login == id) {
         if (loginState == 2) {
            onPrimaryLogin();
         } else {
            checkSsoOptions(new ResultCallback<>() {
               @Override
               public void onSuccess(SsoOption option) {
                  openSsoLogin(option.internalIdpId, null);
               }

               @Override
               public void onError2(int error, String errorMsg) {
                  showOnboardingError();
               }
            });
         }
      } else if (R.id.fingerprint == id) {
         // biometricHelper comes from the base class and may be null, in which case the tap does
         // nothing.
         if (biometricHelper != null) {
            biometricHelper.showPrompt(getHostActivity(), getString(R.string.ENABLE_FINGERPRINT), new PromptOptions(true, false, null));
         }
      } else if (R.id.contact_us == id) {
         openContactUs();
      }
   }

   /**
    * In MEP mode it starts onboarding's default login activity and forwards a "pending_task"
    * parcelable from the arguments if present. Otherwise it asks a LoginNavigator host for a login
    * fragment, passing the arguments and page tag through; a host that is not a LoginNavigator
    * gets nothing.
    */
   private void onPrimaryLogin() {
      Activity act = getHostActivity();
      if (AccountHelper.isMepMode()) {
         if (act != null) {
            Intent intent = OnBoardingActivity.createDefaultLoginIntent(act, null, null, null, null, true);
            if (getArguments() != null) {
               PendingTask mp = getArguments().getParcelable("pending_task");
               if (mp != null) {
                  intent.putExtra("pending_task", mp);
               }
            }
            act.startActivity(intent);
         }
      } else {
         Bundle args = getArguments();
         if (act instanceof LoginNavigator) {
            // The single-org fragment is chosen only when social sign-in is enabled globally and
            // the current group allows Google or Apple sign-in; otherwise the account login
            // fragment is shown.
            if (DialogUtils.isSocialSignInEnabled() && (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isGoogleSignInEnabled() || MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isAppleSignInEnabled())) {
               ((LoginNavigator) act).showSingleOrgLoginFragment2(args, getResolvedPageTag());
            } else {
               ((LoginNavigator) act).showAccountLoginFragment2(args, getResolvedPageTag());
            }
         }
      }
   }

   /**
    * Exactly one of the three groups ends up visible: state 3 shows stateThree, states 1, 2 and 4
    * show stateTwo, and 0 or any unknown value shows the default group.
    */
   private void showStateGroup(int loginState) {
      switch (loginState) {
         case 3:
            stateThreeGroup.setVisibility(View.VISIBLE);
            defaultGroup.setVisibility(View.GONE);
            stateTwoGroup.setVisibility(View.GONE);
            break;
         case 2:
         case 1:
            stateTwoGroup.setVisibility(View.VISIBLE);
            defaultGroup.setVisibility(View.GONE);
            stateThreeGroup.setVisibility(View.GONE);
            break;
         case 4:
            stateTwoGroup.setVisibility(View.VISIBLE);
            defaultGroup.setVisibility(View.GONE);
            stateThreeGroup.setVisibility(View.GONE);
            break;
         case 0:
         default:
            defaultGroup.setVisibility(View.VISIBLE);
            stateThreeGroup.setVisibility(View.GONE);
            stateTwoGroup.setVisibility(View.GONE);
      }
   }

   /**
    * Builds the SSO URI from the login view model's group id and the given IdP client id. The host
    * must implement LoginNavigator, or the cast throws ClassCastException.
    */
   private void openSsoLogin(String clientId, String orgId) {
      Uri ssoUrl = buildSsoUri(getLoginViewModel().getGroup().getId(), clientId, null);
      Log.d(TAG, "sso uri = " + ssoUrl);
      ((LoginNavigator) getHostActivity()).openSsoLoginUrl(ssoUrl);
   }

   /**
    * Runs when the login view model's group state reaches COMPLETED; it clears stored SSO state
    * and re-renders the sign-up, QR and contact-us views with refresh set.
    */
   private void onSsoCompleted(String orgId) {
      SignupUtils.clearSsoState(getContext());
      updateSignUpViews(true);
   }

   /**
    * The dialog cannot be cancelled by back or outside taps. 401 shows an account-locked message
    * with only OK. 3000 shows a connection error whose Try again re-runs startLogin, and any other
    * code shows a server error with Try again. The progress indicator is hidden after the dialog
    * is shown.
    */
   @Override
   protected void onLoginError(int requestId, int error) {
      Log.e(TAG, "showLoginError(), errorCode={}", error);
      AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
      builder.setCancelable(false);
      // loginData is read when Try again is tapped, not when the dialog is built, so it uses the
      // value current at that moment.
      Runnable action = () -> startLogin(loginData);
      switch (error) {
         case 401:
            builder.setTitle(R.string.login_unknown_error)
                   .setMessage(R.string.error_account_locked)
                   .setPositiveButton(R.string.ok, null);
            break;
         case 3000:
            builder.setTitle(R.string.Connection_Error)
                   .setMessage(R.string.A_lost_network_connection_prevented_this_operation_from_completing_Please_try_again)
                   .setPositiveButton(R.string.try_again, (dialog, with) -> runWithLogging(action, dialog, with))
                   .setNegativeButton(R.string.cancel, null);
            break;
         default:
            builder.setTitle(R.string.server_error)
                   .setMessage(R.string.server_not_available_please_try_again)
                   .setPositiveButton(R.string.try_again, (dialog, with) -> runIfPresent(action, dialog, with))
                   .setNegativeButton(R.string.cancel, null);
      }
      builder.show();
      hideProgress();
   }

   /**
    * 429 and 413 get their own title and message with a Cancel button; every other code gets a
    * server-error dialog with OK. 3000 switches to the connection-error text on non-tablets only,
    * so a tablet shows the server-error text for it.
    */
   @Override
   protected void onErrorCode(int errorCode) {
      AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
      int msg;
      int title;
      int button = R.string.cancel;
      switch (errorCode) {
         case 429:
            msg = R.string.error_429_requests;
            title = R.string.too_many_requests;
            break;
         case 413:
            msg = R.string.error_413_requests;
            title = R.string.too_much_request_in_a_short_period;
            break;
         default:
            button = R.string.ok;
            msg = R.string.server_not_available_please_try_again;
            title = R.string.server_error;
            if (errorCode == 3000 && !DialogUtils.isTablet(getHostActivity())) {
               title = R.string.Connection_Error;
               msg = R.string.A_lost_network_connection_prevented_this_operation_from_completing_Please_try_again;
            }
            break;
      }
      builder.setTitle(title)
             .setMessage(msg)
             .setPositiveButton(button, null);
      builder.show();
   }

   /**
    * Returns null when no account is current; the result is passed to the login view model's
    * subscribeTo.
    */
   protected String getCurrentUserId() {
      AccountEntity account = AccountManager.getInstance().getCurrentAccount();
      return account != null ? account.getUserId() : null;
   }

   /**
    * A changed URI can change biometric availability, so the biometric row is recomputed.
    */
   @Override
   public void onUriChanged(Uri uri) {
      super.onUriChanged(uri);
      this.updateBiometricView();
   }

   /**
    * Non-OK results are only logged. Request 100 is the contact-us form started in openContactUs,
    * and a success shows a thank-you snackbar. Request 1001 is the QR scanner shown in
    * requestScannerPermission, and its "result" string is opened as a group invite link.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode != Activity.RESULT_OK) {
         Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
         return;
      }
      FragmentActivity activity = getHostActivity();
      if (activity == null) {
         super.onActivityResult(requestCode, resultCode, data);
         return;
      }
      if (requestCode == 100) {
         View view = super.getView();
         SnackbarUtils.showSnackbarFromResId(view, R.string.thank_you_the_requested_information_has_been_sent, Snackbar.LENGTH_SHORT);
      } else if (requestCode == 1001) {
         String link = data.getStringExtra("result");
         Log.d(TAG, "scan result: {}", link);
         GroupJoinLinkHandler.openInviteLink(activity, Uri.parse(link));
      }
   }

   private void scheduleDisclaimer() {
      new Handler(Looper.getMainLooper()).post(this::showDisclaimerIfSplash);
   }

   /**
    * Shown only when the fragment was opened with from_tag "splash" and the
    * non_gov_disclaimer_enabled flag is on. The preference defaults to TRUE, so the disclaimer
    * keeps appearing until the user picks "do not show again".
    */
   private void showDisclaimerIfSplash() {
      if (getArguments() != null
          && TextUtils.equals(getArguments().getString("from_tag", ""), "splash")
          && BooleanResourceCache.getInstance().isEnabled(R.bool.non_gov_disclaimer_enabled)) {
         Object v = PreferenceStore.get(
               requireContext(), "show_non_gov_disclaimer", Boolean.TRUE);
         if (v == null || (Boolean) v) {
            showNonGovDisclaimer();
         }
      }
   }

   /**
    * Not cancelable, so the user must pick OK (show again next time) or the negative button, which
    * stores the opt-out.
    */
   private void showNonGovDisclaimer() {
      new AlertDialogBuilder(requireContext())
            .setMessage(R.string.non_gov_user_disclaimer)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.do_not_show_again_text, this::disableNonGovDisclaimer)
            .setCancelable(false)
            .show();
   }

   /**
    * Persists false under the key read by showDisclaimerIfSplash, suppressing later displays.
    */
   private void disableNonGovDisclaimer(DialogInterface dialog, int which) {
      PreferenceStore.put(requireContext(), "show_non_gov_disclaimer", Boolean.FALSE);
   }

   /**
    * Shared failure dialog for every SSO path in onClick, including the offline case where
    * checkSsoOptions reports 3000.
    */
   private void showOnboardingError() {
      AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
      builder.setTitle(R.string.sso_login_failed).setMessage(R.string.sso_login_failed_message);
      builder.setPositiveButton(R.string.ok, null).show();
   }

   /**
    * Combines system bars and display cutout. Only top and bottom padding are replaced, and left
    * and right keep their current values. For example, insets top 48 and bottom 24 give padding
    * top 48 and bottom 24. The insets are returned unconsumed, so child views still receive them.
    */
   private static WindowInsetsCompat applyWindowInsets(View wrapper, View view, WindowInsetsCompat insets) {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
            | WindowInsetsCompat.Type.displayCutout());
      Log.v(TAG, "onApplyWindowInsets(), top={}, bottom={}", bars.top, bars.bottom);
      wrapper.setPadding(wrapper.getPaddingLeft(), bars.top, wrapper.getPaddingRight(), bars.bottom);
      return insets;
   }

   /**
    * An empty contact-us value does nothing. The exact string "true" opens the in-app form under
    * request 100, and any other value is treated as a URL and opened in BrowserActivity.
    */
   private void openContactUs() {
      String contactUs = ClientInfo.getContactUsValue(getHostActivity());
      if (!TextUtils.isEmpty(contactUs)) {
         if ("true".equals(contactUs)) {
            Intent intent = ContactUsActivity.createIntent(getHostActivity(), null);
            startActivityForResult(intent, 100);
         } else {
            AppItem item = new AppItem();
            item.setIdentity("default");
            item.setDisplayOptions(1);
            item.setUrl(contactUs);
            Intent intent = BrowserActivity.createIntent(getHostActivity(), item);
            this.startActivity(intent);
         }
      }
   }

   /**
    * Refreshes the current group from the server; checkSsoOptions uses it to obtain an org id
    * before handing back the cached option.
    */
   private void fetchOrgInfo(ResultCallback<Group2> callback) {
      MepCoreManager.getInstance().getSessionManager().refreshGroup(callback);
   }

   /**
    * Called from onViewCreated, onStart, onUriChanged and onSsoOptionUpdated; it needs
    * biometricView bound, so it must not run before onViewCreated.
    */
   private void updateBiometricView() {
      biometricView.setVisibility(isBiometricAvailable() ? View.VISIBLE : View.GONE);
      this.tintFingerprintButton();
   }

   /**
    * Takes the handler from postBiometricPrompt and queues the prompt on it a second time.
    */
   private void postPopupBiometric(Handler handler) {
      handler.post(this::popupBiometricPrompt);
   }

   /**
    * Four cases. Options fetched and an org id present: the cached option is delivered at once.
    * Fetched but no org id: the group is refreshed first, then the cached option (not the group)
    * is delivered. Not fetched but connected: options are requested with a progress indicator.
    * Offline: error 3000 is reported immediately.
    */
   private void checkSsoOptions(ResultCallback<SsoOption> callback) {
      boolean hasValidOrgId = !TextUtils.isEmpty(MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getOrgId());
      boolean hasRetrievedSsoOption = viewModel.isSsoFetched();
      Log.d(TAG, "checkSsoOptions() hasValidOrgId={}, hasRetrievedSsoOption={}", hasValidOrgId, hasRetrievedSsoOption);
      if (hasRetrievedSsoOption && hasValidOrgId) {
         callback.onSuccess(viewModel.getSsoOptionLiveData().getValue());
      } else if (hasRetrievedSsoOption) {
         showProgress();
         fetchOrgInfo(new ResultCallback<>() {
            @Override
            public void onSuccess(Group2 info) {
               hideProgress();
               callback.onSuccess(viewModel.getSsoOptionLiveData().getValue());
            }

            @Override
            public void onError2(int error, String msg) {
               hideProgress();
               callback.onError2(error, msg);
            }
         });
      } else if (sessionManager.isConnected()) {
         showProgress();
         Log.d(TAG, "waitSSOOptionCallback");
         viewModel.requestSSOOption(new ResultCallback<>() {
            @Override
            public void onSuccess(SsoOption option) {
               Log.d(TAG, "waitSSOOptionCallback onCompleted");
               hideProgress();
               callback.onSuccess(option);
            }

            @Override
            public void onError2(int error, String msg) {
               hideProgress();
               // Any failure from requestSSOOption is reported as 3000 with an empty message; the
               // original code and message are not passed on.
               callback.onError2(3000, "");
            }
         });
      } else {
         callback.onError2(3000, "");
      }
   }

   /**
    * The resource name is upper-cased before lookup. For example, "fit_center" becomes FIT_CENTER,
    * while an unknown name such as "stretch" is logged and CENTER_CROP is kept.
    */
   private ImageView.ScaleType getBackgroundScaleType() {
      String scaleType = getResources().getString(R.string.boot_logo_scale_type);
      ImageView.ScaleType type = ImageView.ScaleType.CENTER_CROP;
      if (!TextUtils.isEmpty(scaleType)) {
         try {
            type = ImageView.ScaleType.valueOf(scaleType.toUpperCase());
         } catch (IllegalArgumentException e) {
            Log.w(TAG, "", e);
         }
      }
      Log.d(TAG, "getBackgroundScaleType(), return {}", type.name());
      return type;
   }

   /**
    * Biometrics are offered only in login states 3 and 4, and then only if a helper exists and
    * reports itself available.
    */
   private boolean isBiometricAvailable() {
      if (loginState == 3 || loginState == 4) {
         return biometricHelper != null && biometricHelper.isAvailable();
      }
      return false;
   }

   /**
    * Evaluated as (available || (sensor not required && not from splash)) && fingerprint flag. For
    * example, state 0 with biometric_prompt_needs_sensor false, from_tag "login" and
    * key_handle_fingerprint true passes the first test. The helper must then also accept the
    * stored base domain, which defaults to "".
    */
   private boolean canShowBiometric() {
      boolean isFingerprintRequest = getArguments() != null && getArguments().getBoolean("key_handle_fingerprint", false);
      boolean isSplash = getArguments() != null && TextUtils.equals(getArguments().getString("from_tag", ""), "splash");
      boolean canShow = (isBiometricAvailable()
                         || !BooleanResourceCache.getInstance().isEnabled(R.bool.biometric_prompt_needs_sensor) && !isSplash)
                        && isFingerprintRequest;
      return canShow && biometricHelper != null && biometricHelper.isBiometricDomain(
            (String) PreferenceStore.get(getContext(), "key_pref_app_base_domain", ""));
   }

   /**
    * The prompt requires this fragment type to be on top of login_container. After prompting, the
    * key_handle_fingerprint argument is cleared, so the next onStart does not prompt again.
    */
   private void popupBiometricPrompt() {
      Log.d(TAG, "popupBiometricPrompt: ");
      if (isUnlockingFragmentVisible() && canShowBiometric() && biometricHelper != null) {
         biometricHelper.showPrompt(getHostActivity(), getString(R.string.ENABLE_FINGERPRINT), new PromptOptions(true, false, null));
         if (getArguments() != null) {
            getArguments().putBoolean("key_handle_fingerprint", false);
         }
      }
   }

   /**
    * Sign-up and QR scan appear only when the option has no clientIdpId, and sign-up also needs
    * SignupUtils to enable it. Contact us appears only when sign-up is hidden and a contact-us
    * value is configured. For example, no clientIdpId with sign-up enabled shows sign-up and hides
    * contact us.
    */
   private void updateSignUpViews(boolean refresh) {
      SsoOption ssoOption = viewModel.getSsoOptionLiveData().getValue();
      Log.d(TAG, "updateSignUpViews: ssoOption -> {}", ssoOption);
      boolean ssoIdEmpty = ssoOption == null || TextUtils.isEmpty(ssoOption.clientIdpId);
      boolean enableSignup = SignupUtils.isSignUpEnabled(getContext()) && ssoIdEmpty;
      if (enableSignup) {
         signUpButton.setVisibility(View.VISIBLE);
         signUpButton.setOnClickListener(this::openSignUp);
      } else {
         signUpButton.setVisibility(View.GONE);
      }
      // The continue button is re-tinted on every update, including the initial one from
      // onViewCreated.
      this.tintButton(continueButton);
      if (SignupUtils.isQrScanEnabled(getContext()) && ssoIdEmpty) {
         qrScanView.setVisibility(View.VISIBLE);
         qrScanView.setOnClickListener(this::onQrScanClicked);
      } else {
         qrScanView.setVisibility(View.GONE);
      }

      boolean showContactUs = !enableSignup && !TextUtils.isEmpty(ClientInfo.getContactUsValue(getHostActivity()));
      contactUsView.setVisibility(showContactUs ? View.VISIBLE : View.GONE);
      if (refresh) {
         this.refreshTheme();
      }
   }

   private void refreshTheme() {
      String theme = getString(R.string.customer_theme_mode);
      if (!theme.equals("white")) {
         theme.equals("black");
      }
   }

   private void onQrScanClicked(View v) {
      this.openQrScanner();
   }

   /**
    * Starts signup for the current group's org info with request code 100 and no password
    * requirement; the current group must be non-null.
    */
   private void openSignUp(View v) {
      if (getHostActivity() != null) {
         Group2 currentAccount = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
         SignUpParams params = new SignUpParams(100);
         params.setSubtitle(getString(R.string.ENABLE_FINGERPRINT));
         params.setPasswordRequired(false);
         Intent intent = OnBoardingActivity.createSignupIntent(getContext(), currentAccount.toOrgInfo(), params, null,
               null);
         this.startActivity(intent);
      }
   }

   /**
    * When the QR module is absent and an installer exists, the module is installed and this method
    * runs again once installation succeeds. Otherwise the camera permission is requested under
    * 1001, and the grant callback opens the scanner, whose result returns in onActivityResult.
    */
   private void openQrScanner() {
      FragmentActivity activity = this.getHostActivity();
      if (activity == null) {
         return;
      }
      ThumbnailProvider provider = (ThumbnailProvider) ModuleManager.getModule(QrCodeModule.class);
      if (ModuleManager.getInstaller() != null && provider == null) {
         ModuleManager.getInstaller().install("QRScanner", this::onQrModuleStateChanged);
         return;
      }
      binderSource.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1001, (which) -> requestScannerPermission(provider, which));
   }

   /**
    * On INSTALLED, openQrScanner is re-entered and now finds the module; every other reported
    * state shows the generic message dialog.
    */
   private void onQrModuleStateChanged(ModuleManager.ModuleState state) {
      Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
      if (state == ModuleManager.ModuleState.INSTALLED) {
         this.openQrScanner();
      } else {
         AppUtils.showMessageDialog(this.getHostActivity());
      }
   }

   /**
    * Permission callback from binderSource; which is ignored and the scanner fragment is shown for
    * request 1001.
    */
   private void requestScannerPermission(ThumbnailProvider provider, int which) {
      provider.showFragment(this, 1001);
   }

   /**
    * Forwarding to binderSource is what lets the callback registered in openQrScanner run.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      binderSource.handlePermissionResult(requestCode, permissions, grantResults);
   }

   /**
    * Checks only the type of the fragment in login_container, so any UnlockingFragment instance
    * there counts. The host is cast to AppCompatActivity.
    */
   private boolean isUnlockingFragmentVisible() {
      AppCompatActivity activity = (AppCompatActivity) this.getHostActivity();
      if (activity == null) {
         Log.e(TAG, "appCompatActivity is null");
         return false;
      }
      Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.login_container);
      return fragment instanceof UnlockingFragment;
   }

   /**
    * Gates SSO option fetching in onStart and networkListener: true only outside MEP mode with
    * unlock_sso_options_enabled set.
    */
   private static boolean isBiometricSupported() {
      return !AccountHelper.isMepMode()
             && BooleanResourceCache.getInstance().isEnabled(R.bool.unlock_sso_options_enabled);
   }

   /**
    * When connected it fetches remote options and subscribes to the current user. When offline it
    * loads locally stored options and waits for networkListener to do the remote fetch and
    * subscription.
    */
   @Override
   public void onStart() {
      super.onStart();
      if (this.sessionManager.isConnected()) {
         if (isBiometricSupported()) {
            Log.d(TAG, "onStart, network connected, retrieve sso options...");
            viewModel.fetchSsoOption();
         }
         getLoginViewModel().subscribeTo(getCurrentUserId());
      } else {
         if (isBiometricSupported()) {
            viewModel.fetchLocalSSOOption();
         }
         this.sessionManager.addConnectedListener(networkListener);
      }
      updateBiometricView();
      postBiometricPrompt();
   }

   /**
    * Handler() binds to the current thread's looper. With the double post in postPopupBiometric,
    * the prompt check runs two loop turns later, after messages already queued during onStart.
    */
   private void postBiometricPrompt() {
      Handler handler = new Handler();
      handler.post(() -> postPopupBiometric(handler));
   }

   /**
    * Any open biometric prompt is cancelled when the fragment leaves the screen; onStart may post
    * a new one.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (biometricHelper != null) {
         biometricHelper.cancel();
      }
   }

   /**
    * Both observers are tied to the view lifecycle, so they stop delivering when the view is
    * destroyed and are re-added with the next view.
    */
   @Override
   protected void observeLoginData() {
      super.observeLoginData();
      getLoginViewModel().getGroupState().observe(getViewLifecycleOwner(), this::onLoginResult);
      viewModel.getSsoOptionLiveData().observe(getViewLifecycleOwner(), this::onSsoOptionUpdated);
   }

   /**
    * Only COMPLETED is acted on; other statuses are ignored, and the data is expected to be
    * non-null at that point.
    */
   private void onLoginResult(Resource<Group2> resource) {
      if (resource.getStatus() == Resource.ResourceStatus.COMPLETED) {
         onSsoCompleted(resource.getData().getId());
      }
   }

   /**
    * Null options are ignored. loginState is updated even when detached, so a later onViewCreated
    * renders with it, but views are refreshed only while added. hasLoadedOptions is set only after
    * that refresh.
    */
   private void onSsoOptionUpdated(SsoOption option) {
      if (option == null) {
         return;
      }
      this.loginState = SignupUtils.getLoginState(option);
      Log.d(TAG, "updated {}", option);
      if (!isAdded()) {
         Log.w(TAG, "fragment not attachment to activity");
         return;
      }

      updateBiometricView();
      showStateGroup(loginState);
      updateSignUpViews(false);

      this.hasLoadedOptions = true;
   }

   /**
    * A pending task from the arguments is forwarded with setEnabled(false). Otherwise, if the
    * clipboard link dialog is showing, a new enabled and pinned PendingTask of type 200 wraps that
    * URI. With neither, no task is sent. Whether login used biometrics travels as an extra.
    */
   @Override
   protected void navigateToTwoFa(LoginData loginData, String groupId, String code, String state) {
      PendingTask task = null;
      if (getArguments() != null && getArguments().containsKey("pending_task")) {
         task = getArguments().getParcelable("pending_task");
         task.setEnabled(false);
      } else if (ClipboardUriHandler.getInstance().isDialogShowing()) {
         Uri uri = ClipboardUriHandler.getInstance().getUri();
         task = new PendingTask(200, uri);
         task.setEnabled(true);
         task.setPinned(true);
      }
      Intent intent = TwoFAActivity.FACTORY.create(getContext(), loginData, groupId, code, state, task);
      intent.putExtra("login_by_biometric", loginByBiometric);
      startActivity(intent);
   }

   /**
    * Only connect events are handled. On connect it fetches options if supported and not yet
    * loaded, subscribes to the current user and unregisters itself, so it runs once per
    * registration in onStart.
    */
   private final MepCoreManager.ConnectedListener networkListener = new MepCoreManager.ConnectedListener() {
      @Override
      public void onConnectedChanged(boolean connected) {
         Log.d(TAG, "onNetworkStateChanged connected={}", connected);
         if (connected) {
            if (isBiometricSupported() && !hasLoadedOptions) {
               viewModel.fetchSsoOption();
            }
            getLoginViewModel().subscribeTo(getCurrentUserId());
            sessionManager.removeConnectedListener(this);
         }
      }
   };

   public boolean hasCustomBackground() {
      // True only when DialogUtils.hasDrawable reports true for unlock_bg.
      return DialogUtils.hasDrawable(getContext(), R.drawable.unlock_bg);
   }

   /**
    * Matches the theme string exactly, so "White" or " white" is not treated as white.
    */
   public boolean isWhiteTheme() {
      return "white".equals(getString(R.string.customer_theme_mode));
   }
}
