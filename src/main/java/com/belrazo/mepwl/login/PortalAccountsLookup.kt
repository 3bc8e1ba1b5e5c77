/*
 * Finds the account a user holds in each organization of orgList for the chosen sign-in method,
 * filters the results and posts the sorted list to viewModel.portalAccountsLiveData. One async
 * lookup is started for each eligible group before any is awaited, so the lookups run at the same
 * time in this scope and are then awaited in list order. Orgs are skipped before any lookup if
 * their subscription status is blocked or their sign-in method is turned off. After the lookup,
 * results are dropped if the member is missing, disabled or bound to SAML SSO.
 */
package com.belrazo.mepwl.login

import app.model2.Group2
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import portal.data.PortalAccount
import app.util.SsoUtils
import resource.Resource
import java.util.ArrayList

internal suspend fun CoroutineScope.portalAccountsLookup(
    orgList: List<Group2>, viewModel: LoginViewModel, loginData: LoginData
) {
    // Holds one Deferred for each org whose lookup was started. Orgs that were skipped never get
    // an entry.
    val deferredList = mutableListOf<Deferred<PortalAccount?>>()
    for (group in orgList) {
        // statuses 200, 400 and 300: canceled, disabled or expired org
        if (group.getSubscriptionStatus() == 200 || group.getSubscriptionStatus() == 400 || group.getSubscriptionStatus() == 300) {
            Log.i(
                "LoginViewModel", "Org \"" + group.orgDomain + "\" is canceled, disabled or expired"
            );
            continue;
        }

        // sign-in method: 400 magic code, 500 Google, 600 Apple
        val deferred = when (loginData.loginType) {
            400 -> {
                // Magic code must be turned on explicitly. A group that fails this check is
                // skipped with no lookup.
                if (!group.isMagicCodeLoginEnabled()) {
                    Log.i(
                        "LoginViewModel",
                        "Org \"" + group.orgDomain + "\" has disabled magic code sign in"
                    );
                    continue;
                }

                async {
                    magicCodeAccountLookup(loginData, viewModel, group)
                }
            }

            500 -> {
                // Google sign-in is skipped only when the group has it and it is turned off. A
                // group without Google sign-in is still looked up.
                if (group.hasGoogleSignIn() && !group.isGoogleSignInEnabled()) {
                    Log.i(
                        "LoginViewModel",
                        "Org \"" + group.orgDomain + "\" has disabled google sign in"
                    );
                    continue;
                }

                async {
                    googleAccountLookup(loginData, viewModel, group)
                }
            }

            600 -> {
                // Same rule as for Google: only a group that has Apple sign-in turned off is
                // skipped.
                if (group.hasAppleSignIn() && !group.isAppleSignInEnabled()) {
                    Log.i(
                        "LoginViewModel", "Org \"" + group.orgDomain + "\" has disabled apple sign in"
                    );
                    continue;
                }

                async {
                    appleAccountLookup(loginData, viewModel, group)
                }
            }

            else -> null
        }

        // Any other loginType yields null here, so no lookup is queued and, if every org ends this
        // way, an empty list is posted.
        if (deferred != null) {
            deferredList.add(deferred)
        }
    }

    val portalAccountList = ArrayList<PortalAccount>()
    // The lookups already run in parallel, so awaiting them in order costs about as long as the
    // slowest one. A Deferred that yields null (no JWT or code) is dropped.
    for (deferred in deferredList) {
        val portalAccount = deferred.await()
        if (portalAccount != null) {
            val user = portalAccount.groupMember
            // A null member means the lookup failed or found no account in that org. Both cases
            // are logged the same way.
            if (user == null) {
                Log.i("LoginViewModel", "Org \"" + portalAccount.groupObject.orgDomain + "\" account not exist")
            } else if (user.isDisabled()) {
                Log.i("LoginViewModel", "Org \"" + portalAccount.groupObject.orgDomain + "\" account is disabled")
            } else {
                // skip members that have to sign in through SAML SSO
                when (SsoUtils.getSsoType(portalAccount.ssoOption)) {
                    // SSO type 1 excludes only internal users, type 2 only client users, and types
                    // 3 and 4 both. Any other type keeps the member.
                    1 -> if (user.isInternalUser()) {
                        Log.i(
                            "LoginViewModel",
                            "Org \"" + portalAccount.groupObject.orgDomain + "\" internal user is SAML SSO user"
                        )
                        continue
                    }

                    2 -> if (!user.isInternalUser()) {
                        Log.i(
                            "LoginViewModel",
                            "Org \"" + portalAccount.groupObject.orgDomain + "\" client user is SAML SSO user"
                        )
                        continue
                    }

                    3, 4 -> {
                        Log.i(
                            "LoginViewModel",
                            "Org \"" + portalAccount.groupObject.orgDomain
                                    + "\" internal and client user both are SAML SSO user"
                        )
                        continue
                    }
                }
                // If the user already has a local account, the member is looked up again for that
                // account, and the result replaces the one from the sign-in lookup. The group and
                // SSO option are kept.
                val account = viewModel.accountRepository.findAccountById(user.userId)
                if (account != null) {
                    val accountGroupMember = viewModel.lookupGroupMemberForAccount(account)
                    portalAccountList.add(PortalAccount(portalAccount.groupObject, accountGroupMember, portalAccount.ssoOption))
                    continue
                }
                // Otherwise the PortalAccount from the sign-in lookup is kept as it was returned.
                portalAccountList.add(portalAccount)
            }
        }
    }
    // The order shown comes only from the view model's comparator, not from the order of orgList
    // or of the lookups.
    portalAccountList.sortWith(viewModel.portalAccountComparator)
    Log.d("LoginViewModel", "lookupPortalAccounts(), portalAccountList size=" + portalAccountList.size)
    // postValue lets this run off the main thread. The status is COMPLETED even when every org was
    // filtered out.
    viewModel.portalAccountsLiveData.postValue(
        Resource(
            portalAccountList, Resource.ResourceStatus.COMPLETED
        )
    )
}
