/*
 * Drives a sign-up and login screen: it sends a verification code by SMS or email, checks it,
 * registers the user, and then turns the returned token into a signed-in session. The channel
 * state (phoneLogin and loginName) is set by sendEmailCode, sendPhoneCode or setEmail, and every
 * later code, verify and register call reads it. A successful registration posts handleLoginResult
 * to the main handler. That step routes to connectBinder, bindAccount or chooseAccount, depending
 * on multi-account mode and the accounts already present. Every callback checks view for null,
 * because detachView can clear it while a request is in flight.
 */
package signup;

import app.interactor.AppContext;
import app.res.R;


import app.util.EarlyRequestSender;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.DialogUtils;

import com.belrazo.mepsdk.account.AccountManager;

import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import pending.AccountHelper;

import app.model2.AccountEntity;
import app.model2.GroupMember;
import app.model2.Group2;

import app.interactor.LoginInteractor;
import app.interactor.ResultCallback;


import app.binder2.MepCoreManager;

import app.callback.BooleanCallback;

import app.core.InteractorFactory;

import protocol.ResponseData;

class BinderLoginPresenter implements LoginPresenter {
	private final static String TAG = "t0";
	/**
	 * Obtained once from the factory's getContactInteractor; every network request this presenter
	 * makes goes through it.
	 */
	private final LoginInteractor authService = InteractorFactory.getInstance().getContactInteractor();
	LoginView view;
	/**
	 * Set in both constructors from the session's current group, and replaced only when loadGroup
	 * receives a non-null group; the feature getters below read it without a null check.
	 */
	private Group2 settings;

	/**
	 * Used as the key for every interactor call and for findAccountByDomainOrAlias, so all
	 * requests and account matching target this one account.
	 */
	private final String accountId;
	private String clientId;
	private GroupMember userInfo;
	/**
	 * Set only by the second constructor; requestLogin passes it to registerInternalUserWithCode2
	 * on the phone-number path.
	 */
	private String token;
	/**
	 * The address the code goes to; phoneLogin tells whether it is a phone number or an email, and
	 * verifyCode, resendCode and requestLogin all branch on that pair.
	 */
	private String loginName;
	private boolean phoneLogin;
	/**
	 * Passed with every code request, and also to registerClientUser alongside the separate
	 * password argument that signUp receives.
	 */
	private String password;

	/**
	 * Used for completing a profile for a known member; token and loginName stay null and
	 * phoneLogin stays false until a send or set method runs.
	 */
	BinderLoginPresenter(String accountId, String clientId, GroupMember memberInfo, String password) {

		settings = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();

		this.accountId = accountId;
		this.clientId = clientId;
		this.userInfo = memberInfo;

		this.password = password;
	}

	/**
	 * userInfo and clientId stay null here, and submitProfile reads userInfo, so submitProfile
	 * requires the first constructor.
	 */
	BinderLoginPresenter(String accountId, String password, String token, String loginName, boolean phoneLogin) {
		settings = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();

		this.accountId = accountId;
		this.password = password;
		this.token = token;
		this.loginName = loginName;
		this.phoneLogin = phoneLogin;
	}

	@Override
	public void attachView(LoginView view) {
		this.view = view;
	}

	@Override
	public void detachView() {
		this.view = null;
	}

	@Override
	public void loadGroup(Void ignored){
		// With a null or empty accountId the current group is refreshed; otherwise that account's
		// group is fetched. On error nothing changes, so settings keeps its previous value.
		if (TextUtils.isEmpty(accountId)) {
			MepCoreManager.getInstance().getSessionManager().refreshGroup(new ResultCallback<Group2>() {
				@Override
				public void onSuccess(Group2 group2) {
					if (group2 != null) {
						BinderLoginPresenter.this.settings = group2;
					}
				}

				@Override
				public void onError2(int i, String s) {

				}
			});
		} else {
			MepCoreManager.getInstance().getSessionManager().retrieveGroup(accountId, new ResultCallback<Group2>() {
				@Override
				public void onSuccess(Group2 group2) {
					if (group2 != null) {
						BinderLoginPresenter.this.settings = group2;
					}
				}

				@Override
				public void onError2(int i, String s) {

				}
			});
		}
	}

	@Override
	public void loadInfo(String accountId){
		// The rules reach the view only if the response is non-null and a view is still attached;
		// errors are dropped silently.
		authService.getPasswordRule(accountId, new ResultCallback<ResponseData>() {
			@Override
			public void onSuccess(ResponseData responseData) {
				if (responseData != null && view != null) {
					view.setPasswordRules(responseData);
				}
			}

			@Override
			public void onError2(int i, String s) {

			}
		});
	}

	@Override
	public void submitProfile(String firstName, String lastName, String companyName, String countryName, String countryCode, String verificationCode) {
		// Email and phone come from the member passed to the first constructor; they are reused by
		// the 409 branch below.
		final String email = userInfo.getEmail();
		final String phone = userInfo.getPhoneNumber();

		final ResultCallback<String> callback = new ResultCallback<String>() {
			@Override
			public void onSuccess(final String token) {
				TextUtils.isEmpty(email);

				if(view != null) {
					view.hideProgress();
				}

				// Posted to the main handler because handleLoginResult can reach chooseAccount,
				// which shows a dialog on the activity.
				AppExecutors.mainHandler().post(() -> handleLoginResult(token));
			}

			@Override
			public void onError2(int errorCode, String message) {
				Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
				if(view != null) {
					view.hideProgress();
					// Code 3000 offers a retry that re-runs submitProfile with the same arguments,
					// 2070 reports a failed verification, and 409 shows the code-sent screen with
					// the member's email and phone; any other code shows the generic info dialog.
					if (errorCode == 3000) {
						view.showRetryDialog(() -> submitProfile(firstName, lastName, companyName, countryName, countryCode, verificationCode));
					} else if(errorCode == 2070) {
						view.onVerifyFailed(false);
					} else if (errorCode == 409) {
						view.onCodeSent(email, phone);
					} else {
						view.showInfoDialog();
					}
				}
			}
		};

		if(view != null) {
			view.showProgress();
		}
		authService.registerWithToken(accountId, email, phone, firstName, clientId, lastName, companyName, countryName, countryCode, null, callback);
	}

	@Override
	public void verifyCode(String verificationCode) {
		if (view != null) {
			view.showProgress();
		}

		final ResultCallback<GroupMember> callback = new ResultCallback<GroupMember>() {
			@Override
			public void onSuccess(GroupMember nUser) {
				if(view != null) {
					view.hideProgress();

					// A null user and a pending sign-up both go to onSignUpAccountFound, and a
					// registered user goes to signUp(phoneLogin). Otherwise loginName fills the
					// email or the phone slot, so phoneLogin true with "+15550100" gives
					// onCodeSent(null, "+15550100").
					if (nUser == null) {
						view.onSignUpAccountFound(nUser);
					} else if (nUser.isRegistered()) {
						view.signUp(phoneLogin);
					} else if (nUser.isSignUpPending()) {
						view.onSignUpAccountFound(nUser);
					} else {
						view.onCodeSent(
								phoneLogin ? null : loginName,
								phoneLogin ? loginName : null
						);
					}
				}
			}

			@Override
			public void onError2(int errorCode, String message) {
				if(view != null) {
					view.hideProgress();
					// Each error maps to a code-error value: 400 gives 100, 2070 gives 200, and
					// 3000 or any other code gives 0, after a retry dialog or an info dialog
					// respectively.
					if (errorCode == 400) {
						view.showCodeError(100);
					} else if (errorCode == 2070) {
						view.showCodeError(200);
					} else if (errorCode == 3000) {
						view.showRetryDialog(() -> verifyCode(verificationCode));
						view.showCodeError(0);
					} else {
						view.showInfoDialog();
						view.showCodeError(0);
					}
				}
			}
		};

		// The channel follows phoneLogin, so loginName must already hold the matching email or
		// phone number from an earlier send or set call.
		if (phoneLogin) {
			authService.verifyLocalSmsCode(accountId, null, loginName, verificationCode, callback);
		} else {
			authService.verifyLocalEmailCode(accountId, null, loginName, verificationCode, callback);
		}
	}

	@Override
	public void signUp(String firstName, String lastName, String password, String companyName, String zone, String verificationCode) {
		if (view != null) {
			view.showProgress();
		}
		// With withPhoneNumber false and phoneNumber null, requestLogin takes the
		// registerClientUser path; note that its parameter order starts with zone and lastName,
		// not firstName.
		requestLogin(false, zone, lastName, password, companyName, null, firstName, verificationCode);
	}

	@Override
	public void signUpWithPhone(String firstName, String lastName, String password, String companyName, String phoneNumber, String zone, String verificationCode) {
		if (view != null) {
			view.showProgress();
		}

		// withPhoneNumber true sends the request through registerInternalUserWithCode2, together
		// with the token field from the second constructor.
		requestLogin(true, zone, lastName, password, companyName, phoneNumber, firstName, verificationCode);
	}

	@Override
	public void sendEmailCode(String email) {
		// The channel state is stored before sending, so a later verifyCode or resendCode targets
		// the same address.
		phoneLogin = false;
		loginName = email;
		loadBinderInfo();
	}

	@Override
	public void sendPhoneCode(String phoneNumber) {
		phoneLogin = true;
		loginName = phoneNumber;
		loadBinderInfo();
	}

	@Override
	public void setEmail(String email) {
		// Only records the email channel; no code is sent until resendCode or sendEmailCode runs.
		loginName = email;
		phoneLogin = false;
	}

	@Override
	public void resendCode() {
		if(view != null) {
			view.showProgress();
		}

		final ResultCallback<Void> callback = new ResultCallback<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				if(view != null) {
					view.hideProgress();
					// After a successful resend, the phone path restarts the countdown and shows
					// the phone step, while the email path stops the countdown and shows the wait
					// message.
					if (phoneLogin) {
						view.startResendCountdown();
						view.showPhoneStep();
					} else {
						view.stopResendCountdown();
						view.showResendWait();
					}
				}
			}

			@Override
			public void onError2(int errorCode, String message) {
				if(view != null) {
					view.hideProgress();
					if (errorCode == 3000) {
						view.showRetryDialog(() -> resendCode());
					} else {
						view.showInfoDialog();
					}
					// Whatever the error, the countdown is stopped and the phone step is shown
					// again, so the user can request another code.
					view.stopResendCountdown();
					view.showPhoneStep();
				}
			}
		};

		if (phoneLogin) {
			authService.sendLocalSmsCode(accountId, null, loginName, password, 1, callback);
		} else {
			authService.sendLocalEmailCode(accountId, null, loginName, password, 1, callback);
		}
	}

	@Override
	public Group2 getGroup() {
		return settings;
	}

	/**
	 * These getters reflect whichever group was loaded last, either at construction or by a later
	 * successful loadGroup.
	 */
	@Override
	public boolean isPasswordShowButtonEnabled() {
		return settings.isPasswordShowButtonEnabled();
	}

	@Override
	public boolean canSignUpWithPhone() {
		return settings.canSignUpWithPhone();
	}

	@Override
	public boolean isClientNameEditable() {
		return !settings.isClientNameEditingDisabled();
	}

	@Override
	public String getOrgBrandName() {
		return settings.getOrgBrandName();
	}

	@Override
	public boolean isEmailVerificationIgnored() {
		return settings.isEmailVerificationIgnored();
	}

	@Override
	public boolean isPhoneNumberSignUpEnabled() {
		return settings.isPhoneNumberSignUpEnabled();
	}

	@Override
	public boolean isPhoneLogin() {
		return phoneLogin;
	}

	@Override
	public void cleanup() {
	}

	/**
	 * Cancelling the switch or replace dialog finishes the activity, so the newly obtained token
	 * is not used.
	 */
	private void onDialogCancel(DialogInterface dialog, int which) {
		if (view == null) {
			return;
		}

		view.finishActivity();
	}

	private void onSwitchConfirmed(AccountEntity accountEntity, AccountManager.SwitchListener listener, String token,
								   DialogInterface dialog, int which) {
		// In single-account mode the current session is logged out, and RetryCallback reconnects
		// with the token once logout succeeds. In multi-account mode the account is removed, and
		// the SwitchListener chooses the next step.
		if (!AccountHelper.isMultiAccount()) {
			AppContext.logout(new RetryCallback(BinderLoginPresenter.this, token));
		} else {
			AccountManager.getInstance().logoutAccount2(accountEntity, listener);
		}
	}

	/**
	 * onboardByDomain runs before the sender is created. The token login itself waits until the
	 * connection is up. A retry reuses the same token.
	 */
	final void connectBinder(String binderToken) {
		// Success hides progress and finishes the activity; code 3000 offers a retry that
		// reconnects with the same token, and any other error shows the info dialog.
		final BooleanCallback<Void> callback = new BooleanCallback<Void>() {
			private void retry(String token) {
				connectBinder(token);
			}

			@Override
			public void onSuccess(Void result) {
				if(view == null) {
					return;
				}

				view.hideProgress();
				view.finishActivity();
			}

			@Override
			public void onError(int errorCode, String message) {
				if(view == null) {
					return;
				}

				view.hideProgress();
				if (errorCode == 3000) {
					view.showRetryDialog(() -> retry(binderToken));
				} else {
					view.showInfoDialog();
				}
			}
		};

		if(view != null) {
			view.showProgress();
		}

		AppContext.onboardByDomain(accountId, AppContext.getAppId());
		EarlyRequestSender sender = new EarlyRequestSender() {
			@Override
			protected void send() {
				AppContext.loginWithToken(binderToken, callback);
			}
		};

		sender.sendWhenConnected();
	}

	private void bindAccount(String binderToken) {
		if(view != null) {
			view.showProgress();
		}

		// The token is first stored as a new account, then that account is switched to offline; a
		// failure at either stage hides progress and shows the info dialog.
		AccountManager.getInstance().addAccount(accountId, binderToken, new ResultCallback<AccountEntity>() {
			@Override
			public void onSuccess(AccountEntity accountEntity) {
				AccountManager.getInstance().switchAccountOffline(accountEntity, new ResultCallback<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						if(view == null) {
							return;
						}

						view.hideProgress();
						view.finishActivity();
					}

					@Override
					public void onError2(int i, String s) {
						if(view == null) {
							return;
						}

						view.hideProgress();
						view.showInfoDialog();
					}
				});
			}

			@Override
			public void onError2(int i, String s) {
				if(view == null) {
					return;
				}

				view.hideProgress();
				view.showInfoDialog();
			}
		});
	}

	private void chooseAccount(final AccountEntity accountEntity, final String binderToken) {

		// The confirm dialog needs a live activity; without one the method returns and the token
		// is dropped.
		Activity activity = view == null ? null : view.getActivity();
		if (activity == null) {
			return;
		}

		// If the last account was removed, there is none left to switch to, so the presenter
		// connects directly; after another account is removed or a switch happens, the token is
		// added as a new account instead.
		final AccountManager.SwitchListener listener = new AccountManager.SwitchListener() {

			@Override
			public void onLastAccountRemoved(AccountEntity accountEntity) {
				connectBinder(binderToken);
			}

			@Override
			public void onAccountRemoved(AccountEntity accountEntity) {
				bindAccount(binderToken);
			}

			@Override
			public void onAccountSwitched(AccountEntity accountEntity, AccountEntity accountEntity2) {
				bindAccount(binderToken);
			}

			@Override
			public void onError(int i, String reason) {
				if(view == null) {
					return;
				}

				view.showInfoDialog();
			}
		};

		// The named organisation is the matched account's group, or, when the entity is null (the
		// single-account path), the current group's display name.
		String orgName = accountEntity != null ? accountEntity.getGroupName() :
				MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getDisplayName();

		String msg;
		// Multi-account mode uses the plural switch message with a quantity of 1; single-account
		// mode warns that the previous account will be removed.
		if (AccountHelper.isMultiAccount()) {
			msg = AppContext.getQuantityString(R.plurals.account_switch_confirm_message, 1, orgName);
		} else {
			msg = AppContext.getResourceString(R.string.p_account_login_remove_pervious_account);
		}

		DialogUtils.showConfirmDialog(activity,
				AppContext.getResourceString(R.string.account_switch_confirm_title),
				msg,
				R.string.Confirm,
				(dialog, which) -> onSwitchConfirmed(accountEntity, listener, binderToken, dialog, which),
				R.string.Cancel,
				(dialog, which) -> onDialogCancel(dialog, which));
	}

	private void loadBinderInfo() {
		if (view != null) {
			view.showProgress();
		}

		// A success starts the resend countdown and shows the phone step; code 3000 offers a retry
		// of the whole send.
		final ResultCallback<Void> callback = new ResultCallback<Void>() {
			private void retry() {
				loadBinderInfo();
			}

			@Override
			public void onSuccess(Void aVoid) {
				if(view != null) {
					view.hideProgress();
					view.startResendCountdown();
					if (phoneLogin) {
						view.showPhoneStep();
					} else {
						view.showPhoneStep();
					}
				}
			}

			@Override
			public void onError2(int errorCode, String message) {
				if(view != null) {
					view.hideProgress();
					if (errorCode == 3000) {
						view.showRetryDialog(() -> retry());
					} else if (errorCode == 413) {
						view.showInfoDialog();
					} else {
						view.showInfoDialog();
					}
					// The phone step is shown after every error as well, so the user stays on the
					// entry screen.
					view.showPhoneStep();
				}
			}
		};

		if (phoneLogin) {
			authService.sendLocalSmsCode(accountId, null, loginName, password, 1, callback);
		} else {
			authService.sendLocalEmailCode(accountId, null, loginName, password, 1, callback);
		}
	}

	/**
	 * Shared by signUp and signUpWithPhone; the retry helper in the callback repeats the request
	 * with identical arguments.
	 */
	private void requestLogin(boolean withPhoneNumber, String zone, String lastName, String password, String companyName, String phoneNumber, String firstName, String verificationCode) {
		final ResultCallback<String> callback = new ResultCallback<String>() {
			private void retry(boolean withPhoneNumber, String zone, String lastName, String password, String companyName, String phoneNumber, String firstName, String verificationCode) {
				requestLogin(withPhoneNumber, zone, lastName, password, companyName, phoneNumber, firstName, verificationCode);
			}

			@Override
			public void onSuccess(final String token) {
				if(view != null) {
					view.hideProgress();
				}

				AppExecutors.mainHandler().post(() -> handleLoginResult(token));
			}

			@Override
			public void onError2(int errorCode, String message) {
				Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
				if(view == null) {
					return;
				}

				view.hideProgress();
				switch (errorCode) {
					// Code 409 shows the code-sent screen with loginName placed by phoneLogin,
					// 2086 shows the leave dialog, 3000 offers a retry, and 2070 reports a failed
					// verification.
					case 409:
						view.onCodeSent(
								phoneLogin ? null : loginName,
								phoneLogin ? loginName : null
						);
						break;
					case 2086:
						view.showLeaveDialog();
						break;
					case 3000:
						view.showRetryDialog(() -> retry(withPhoneNumber, zone, lastName, password, companyName, phoneNumber, firstName, verificationCode));
						break;
					case 2070:
						view.onVerifyFailed(false);
						break;
					default:
						view.showInfoDialog();
						break;
				}
			}
		};

		if (withPhoneNumber) {
			authService.registerInternalUserWithCode2(accountId, loginName, phoneLogin, zone, lastName, password, companyName, phoneNumber,
					token, firstName, callback);
		} else {
			// Both the password argument and the password field from the constructor are sent, in
			// different positions.
			authService.registerClientUser(accountId, loginName, phoneLogin, zone, lastName, password,
					companyName, this.password, firstName, callback);
		}
	}

	// Connects directly, adds the account, or asks before replacing/switching the current account.
	private void handleLoginResult(String token) {
		// For example, in multi-account mode with one saved account whose domain does not match
		// accountId, findAccountByDomainOrAlias returns null, so bindAccount adds the token as a
		// new account.
		if (AccountHelper.isMultiAccount()) {
			AccountEntity accountEntity = AccountManager.getInstance().findAccountByDomainOrAlias(accountId);
			if (AccountManager.getInstance().getAccounts().isEmpty()) {
				connectBinder(token);
			} else {
				if (accountEntity == null) {
					bindAccount(token);
				} else {
					chooseAccount(accountEntity, token);
				}
			}
		} else {
			// In single-account mode, an existing session must be replaced through the confirm
			// dialog before the token can be used.
			if (AppContext.isLoggedIn()) {
				chooseAccount(null, token);
			} else {
				connectBinder(token);
			}
		}
	}
}
