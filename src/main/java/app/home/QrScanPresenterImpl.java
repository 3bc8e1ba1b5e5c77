/*
 * Takes the current user's QR token and turns it into an invite-link bitmap for the attached
 * QrScanView. attachView starts the chain, fetching the token through loadFlowCover when it is
 * empty. renderQr then makes sure the QR code module is present, installing it on demand and
 * retrying once the install reports INSTALLED. Next it asks the config interactor for a flag that
 * goes into the invite URL. cleanup and detachView both clear the view, so callbacks that check it
 * stop reaching the screen.
 */
package app.home;

import com.belrazo.util.Log;

import app.interactor.AppConfigInteractor;
import app.interactor.AppConfigInteractorImpl;
import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.binder2.MepCoreManager;

import modules.ModuleManager;

import qrcode.QrCodeModule;

import app.thumbnail.ThumbnailProvider;

import app.util.GroupJoinLinkHandler;

import app.text.StringUtils;

final class QrScanPresenterImpl implements QrScanPresenter {

	private static final String TAG = "q1";

	private final BoardFlowService session;
	private AppConfigInteractor configInteractor;

	private QrScanView view;

	QrScanPresenterImpl() {
		this.session = MyProfileInteractorImpl.getInstance();
		configInteractor = new AppConfigInteractorImpl();
	}

	private void renderQr(String token) {
		ThumbnailProvider thumbnailProvider = (ThumbnailProvider) ModuleManager.getModule(QrCodeModule.class);
		// An install is started only when an installer exists and the module lookup returned null.
		if (ModuleManager.getInstaller() != null && thumbnailProvider == null) {
			ModuleManager.getInstaller().install("QRScanner", state -> onModuleStateChanged(token, state));
			return;
		}
		// The Boolean returned for the web app id is passed, with the token, into
		// buildQrInviteUrl.
		configInteractor.isM0App2(configInteractor.getWebAppId(), new ResultCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean okay) {
				// The group's QR setting is read again when the result arrives, and nothing is
				// shown if it is off.
				if (isFeatureEnabled()) {
					try {
						// The thumbnail is created with size argument 600, and any exception from
						// building or rendering is printed and swallowed, leaving the image empty.
						view.showQrCode(thumbnailProvider.createThumbnail(GroupJoinLinkHandler.buildQrInviteUrl(token, okay), 600));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError2(int i, String s) {
				Log.w(TAG, "fetchWebAppConfig failed: code={}, msg={}", i, s);
				if (view != null)
					view.showErrorAndExit();
			}
		});
	}

	private void onModuleStateChanged(String token, ModuleManager.ModuleState state) {
		Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
		// Any state other than INSTALLED sends the view to the install page instead of retrying.
		if (state == ModuleManager.ModuleState.INSTALLED) {
			renderQr(token);
		} else if (view != null) {
			view.openInstallPage();
		}
	}

	@Override
	public void initialize(Void data) {
	}

	@Override
	public void attachView(QrScanView view) {
		this.view = view;

		// An empty token triggers a server fetch, and the fetched string is rendered in its place.
		String token = session.getCurrentUser().getQrToken();
		if (StringUtils.isEmpty(token)) {
			session.loadFlowCover(new ResultCallback<String>() {
				@Override
				public void onSuccess(String url) {
					renderQr(url);
				}

				@Override
				public void onError2(int i, String s) {
					Log.d(TAG, "retrieve t failed: code={}, msg={}", i, s);
					if (QrScanPresenterImpl.this.view != null)
						QrScanPresenterImpl.this.view.showErrorAndExit();
				}
			});
		} else {
			renderQr(token);
		}
	}

	@Override
	public void cleanup() {
		view = null;
	}

	@Override
	public void detachView() {
		view = null;
	}

	@Override
	public boolean isFeatureEnabled() {
		// Read live from the session's current group on each call, so the fragment and renderQr
		// each see the value as it is at that moment.
		return MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isQrCodeEnabled();
	}
}
