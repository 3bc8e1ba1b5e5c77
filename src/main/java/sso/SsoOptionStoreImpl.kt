/*
 * Persists an SsoOption in the shared preferences DataStore as a JSON string plus an update
 * timestamp, and rebuilds it by parsing those two values. saveSsoOption serializes through
 * SsoUtils and writes both keys in one edit; readSsoOption returns a Flow that emits again
 * whenever the stored data changes. The companion gives a blocking one-shot read for code outside
 * coroutines, reaching the same DataStore through AppContext.
 */
package sso

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.interactor.AppContext
import com.belrazo.util.Log
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import app.model2.SsoOption
import app.util.SsoUtils

class SsoOptionStoreImpl(application: Application) : SsoOptionStore {

    private val dataStore: DataStore<Preferences> =
        application.applicationContext.dataStore

    /**
     * The instance methods and the companion read and write through these same key names.
     */
    private object SsoPreferenceKeys {
        val idpsKey = stringPreferencesKey("moxo_idps")
        val updateTimeKey = longPreferencesKey("moxo_idps_update_time")
    }

    override fun readSsoOption(): Flow<SsoOption> {
        Log.v("MXDataStoreImpl", "readSSOOption()")
        return dataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    // An IOException while reading becomes empty preferences, so the map below
                    // still emits a parsed value; any other exception is rethrown to the
                    // collector.
                    emit(emptyPreferences())
                } else {
                    throw exception
                }
            }
            .map { preferences ->
                val idpsValue = preferences[SsoPreferenceKeys.idpsKey] ?: ""
                // A missing key falls back to an empty string or 0L before parsing.
                val idpsUpdateTsValue = preferences[SsoPreferenceKeys.updateTimeKey] ?: 0L
                SsoUtils.parseSsoOptions(idpsValue, idpsUpdateTsValue)
            }
    }

    override suspend fun saveSsoOption(ssoOption: SsoOption) {
        Log.v("MXDataStoreImpl", "saveSSOOption()")
        val idpsValue = SsoUtils.toJson(ssoOption)
        // Both keys are set inside one edit, so readers see the JSON and its timestamp change
        // together.
        dataStore.edit { preferences ->
            preferences[SsoPreferenceKeys.idpsKey] = idpsValue
            preferences[SsoPreferenceKeys.updateTimeKey] = ssoOption.updateTime
        }
    }

    companion object {
        @JvmStatic
        fun readSsoOptionSync(): SsoOption {
            Log.v("MXDataStoreImpl", "readSSOOptionSync()")
            // runBlocking holds the calling thread until first() returns the currently stored
            // value.
            return runBlocking {
                val appContext = AppContext.getApplication().applicationContext
                appContext.dataStore.data
                    .catch { exception ->
                        if (exception is IOException) {
                            emit(emptyPreferences())
                        } else {
                            throw exception
                        }
                    }
                    .map { preferences ->
                        val idpsValue = preferences[SsoPreferenceKeys.idpsKey] ?: ""
                        val idpsUpdateTsValue = preferences[SsoPreferenceKeys.updateTimeKey] ?: 0L
                        SsoUtils.parseSsoOptions(idpsValue, idpsUpdateTsValue)
                    }.first()
            }
        }
    }
}
