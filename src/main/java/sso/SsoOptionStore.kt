/*
 * Contract for observing SSO options as a Flow and saving them from a coroutine.
 */
package sso

import kotlinx.coroutines.flow.Flow
import app.model2.SsoOption

interface SsoOptionStore {

    fun readSsoOption(): Flow<SsoOption>

    suspend fun saveSsoOption(ssoOption: SsoOption)
}
