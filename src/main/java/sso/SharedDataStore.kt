/*
 * Declares a single preferences DataStore on Context, backed by a named file that the sso store
 * reads and writes.
 */
package sso

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "moxo_shared_data")
