/*
 * Builds a PortalAccount for one group from the Apple JWT in the login data. It pairs the member
 * found with that JWT and the group's SSO option, and returns null when no Apple JWT is set.
 */
package com.belrazo.mepwl.login

import app.model2.Group2
import kotlinx.coroutines.CoroutineScope
import portal.data.PortalAccount

internal suspend fun CoroutineScope.appleAccountLookup(
    loginData: LoginData, viewModel: LoginViewModel, group: Group2
): PortalAccount? {
    val appleJwt = loginData.appleJwt
    return if (appleJwt != null) {
        val groupMember = viewModel.lookupGroupMemberWithAppleJwt(group.orgDomain, appleJwt)
        PortalAccount(group, groupMember, viewModel.lookupSsoOption(group.orgDomain))
    } else {
        null
    }
}
