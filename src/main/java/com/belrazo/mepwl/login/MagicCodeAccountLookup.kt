/*
 * Builds a PortalAccount for one group from the verification code in the login data, paired with
 * the group's SSO option. It returns null when no code is set, so the caller drops that group.
 */
package com.belrazo.mepwl.login

import app.model2.Group2
import kotlinx.coroutines.CoroutineScope
import portal.data.PortalAccount

internal suspend fun CoroutineScope.magicCodeAccountLookup(
    loginData: LoginData, viewModel: LoginViewModel, group: Group2
): PortalAccount? {
    val verificationCode = loginData.verificationCode
    return if (verificationCode != null) {
        // Email and phone number are passed as they stand next to the code, which has already been
        // checked for null.
        val groupMember = viewModel.lookupGroupMemberWithMagicCode(
            group.orgDomain,
            loginData.email,
            loginData.phoneNumber,
            verificationCode
        )
        PortalAccount(group, groupMember,
            viewModel.lookupSsoOption(group.orgDomain))
    } else {
        null
    }
}
