/*
 * Keeps a PresenceView showing one user's presence. attachView queries the presence manager once
 * and subscribes rosterListener for pushed updates, and resume repeats the query. cleanup and
 * detachView both unsubscribe and drop the view, and both callbacks check for a null view, so
 * later results are ignored.
 */
package app.home;

import com.belrazo.util.Log;

import java.util.Collection;

import app.model2.User;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.binder2.PresenceManager.PresenceListener;
import app.interactor.PresenceInteractor.PresenceData;
import app.interactor.ResultCallback;

public class UserPresencePresenter implements PresencePresenter {

	private final static String TAG = "T0";

	private PresenceView view;
	private final User user;
	private final PresenceManager presenceManager;

	/**
	 * Shared by the first query and each resume; errors are only logged, so the last shown
	 * presence stays.
	 */
	private final ResultCallback<PresenceData> presenceCallback = new ResultCallback<PresenceData>() {
		@Override
		public void onSuccess(PresenceData presenceData) {
			if (view != null)
				view.showPresence(presenceData);
		}

		@Override
		public void onError2(int errCode, String errMsg) {
			Log.d(TAG, "query user(id={}) presence status failed, code={}, msg={}", user, errCode, errMsg);
		}
	};

	public UserPresencePresenter(User user) {
		this.user = user;
		presenceManager = MepCoreManager.getInstance().getPinManager();
	}

	@Override
	public void attachView(PresenceView view) {
		this.view = view;

		presenceManager.queryPresence(user, presenceCallback);
		presenceManager.addPresenceListener(rosterListener);
	}

	@Override
	public void cleanup() {
		presenceManager.removePresenceListener(rosterListener);
		view = null;
	}

	@Override
	public void detachView() {
		presenceManager.removePresenceListener(rosterListener);
		view = null;
	}

	@Override
	public void initialize(Void resultOK) {

	}

	@Override
	public void resume() {
		presenceManager.queryPresence(user, presenceCallback);
	}

	/**
	 * Instance field initializers run before the constructor body, so this listener exists by the
	 * time attachView registers it.
	 */
	private final PresenceListener rosterListener = new PresenceListener() {
		@Override
		public void onPresenceUpdated(Collection<PresenceData> collection) {
			if (view == null) return;
			PresenceData presenceData = null;
			// A batch may hold other users; only the first entry whose userId matches is shown,
			// and batches without a match change nothing.
			for (PresenceData p : collection) {
				if (user.getUserId().equals(p.userId)) {
					presenceData = p;
					break;
				}
			}
			if (presenceData != null) {
				view.showPresence(presenceData);
			}
		}
	};
}
