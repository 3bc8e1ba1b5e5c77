/*
 * Keeps the newest SSO option in LiveData by merging a stored copy with one fetched through the
 * login interactor, and saves each remote result to the store. An incoming option replaces the one
 * shown only if nothing is shown yet or its updateTime is larger. requestSSOOption lets one caller
 * wait for the next remote result, starting a fetch only when none is running. That caller is
 * cleared when the fetch succeeds or fails.
 */
package app.util

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.interactor.LoginInteractor
import app.interactor.ResultCallback
import app.model2.SsoOption
import com.belrazo.util.Log
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import sso.SsoOptionStore

class M1SSOViewModel(application: Application, private val loginInteractor: LoginInteractor, private val dataStore: SsoOptionStore) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "M1SSOViewModel"
    }

    val ssoOptionLiveData = MutableLiveData<SsoOption>()

    // Set once an SSO option has been received from the server
    var isSsoFetched = false
        private set
    /**
     * Holds at most one waiting caller; a request made while one is waiting is dropped, and its
     * callback is never called.
     */
    private var pendingCallback = AtomicReference<ResultCallback<SsoOption>?>()
    /**
     * True from the start of a remote call until its success or error callback runs.
     */
    private var fetching = AtomicReference(false)
    private var fetchJob: Job? = null

    fun fetchLocalSSOOption() {
        viewModelScope.launch {
            Log.d(TAG, "fetchLocalSSOOption()")
            dataStore.readSsoOption().collect {
                if (it != null) {
                    val old = ssoOptionLiveData.value
                    // For example, a stored updateTime of 100 replaces a shown 90, while an equal
                    // 100 keeps the old value.
                    if (old == null || it.updateTime > old.updateTime) {
                        ssoOptionLiveData.value = it
                    }
                }
            }
        }
    }

    fun fetchSsoOption() {
        // Cancels any earlier fetch so only one merged collection updates the LiveData.
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            val remoteStream = callbackFlow {
                Log.d(TAG, "fetchSSSOOption()")
                fetching.set(true)
                loginInteractor.retrieveDefaultSsoOptions(object : ResultCallback<SsoOption> {
                    override fun onSuccess(response: SsoOption) {
                        Log.d(TAG, "fetchSsoOption() onCompleted, response=$response")
                        pendingCallback.get()?.onSuccess(response)
                        pendingCallback.set(null)
                        fetching.set(false)
                        trySend(response)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.i(TAG, "fetchSsoOption() onError, errorCode=$errorCode, message=$message")
                        pendingCallback.get()?.onError2(errorCode, message)
                        pendingCallback.set(null)
                        fetching.set(false)
                        // An error ends only the remote stream; the merge keeps collecting from
                        // the store.
                        close()
                    }
                })
                // Keeps the flow open after a success so later callbacks can still send; nothing
                // needs releasing on close.
                awaitClose {  }
            }.flowOn(Dispatchers.IO).onEach {
                // Set only for remote options, before each one is persisted; store emissions leave
                // it unchanged.
                isSsoFetched = true
                dataStore.saveSsoOption(it)
            }.flowOn(Dispatchers.Main)

            // Both sources go through the same updateTime check, so an older stored value that
            // arrives after the remote one does not overwrite it.
            merge(
                    dataStore.readSsoOption(),
                    remoteStream).collect() {
                Log.d(TAG, "SSOOption collected, $it")
                if (it != null) {
                    val old = ssoOptionLiveData.value
                    if (old == null || it.updateTime > old.updateTime) {
                        Log.d(TAG, "SSO options updated")
                        ssoOptionLiveData.value = it
                    }
                }
            }
        }
    }

    fun requestSSOOption(callback: ResultCallback<SsoOption>) {
        if (pendingCallback.get() == null) {
            pendingCallback.set(callback)
            // If a fetch is already running, its result is delivered to the new callback.
            if (!fetching.get()) {
                fetchSsoOption()
            }
        }
    }
}
