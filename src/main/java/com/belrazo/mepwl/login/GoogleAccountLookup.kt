/*
 * Builds a PortalAccount for one group from the Google JWT in the login data. It pairs the member
 * found with that JWT and the group's SSO option, and returns null when no Google JWT is set.
 */
package com.belrazo.mepwl.login

import app.model2.Group2
import kotlinx.coroutines.CoroutineScope
import portal.data.PortalAccount

internal suspend fun CoroutineScope.googleAccountLookup(
    loginData: LoginData, viewModel: LoginViewModel, group: Group2
): PortalAccount? {
    val googleJwt = loginData.googleJwt
    return if (googleJwt != null) {
        val groupMember = viewModel.lookupGroupMemberWithGoogleJwt(group.orgDomain, googleJwt)
        PortalAccount(group, groupMember, viewModel.lookupSsoOption(group.orgDomain))
    } else {
        null
    }
}
