package com.belrazo.mepwl.login

import app.model2.AccountEntity
import app.resource.AccountsResource
import resource.Resource
import com.belrazo.binder.ui.meet.LiveMeetManager

/**
 * Logs in to each of the given domains
 *
 * @param ids           domains to log in to
 * @param switchToFirst whether to switch to the first logged-in account
 * @param accounts      receives the logged-in accounts
 * @param errors        receives the failures, keyed by domain
 * @param loginData     login data, updated with each domain
 */
suspend fun LoginViewModel.loginAccounts(
    ids: MutableList<String>,
    switchToFirst: Boolean,
    accounts: MutableList<AccountEntity>,
    errors: MutableMap<String, Resource<String>>,
    loginData: LoginData
) {
    var idx = 0
    var firstAccount: AccountEntity? = null

    // Each domain overwrites the domain in loginData before its login, so loginData ends up
    // holding the last domain.
    ids.forEach {
        loginData.setDomain(it)
        val res = when {
            switchToFirst -> {
                loginAccountSuspend(loginData)
            }
            // Without switchToFirst, only the first id goes through loginFirstAccountSuspend.
            // firstAccount is set only if that login completes.
            idx == 0 -> {
                loginFirstAccountSuspend(loginData).also { r: Resource<AccountEntity> ->
                    if (r.status == Resource.ResourceStatus.COMPLETED) {
                        firstAccount = r.data
                    }
                }
            }
            else -> {
                loginAccountSuspend(loginData)
            }
        }
        // Statuses other than COMPLETED and FAILED are neither counted nor recorded. A repeated
        // domain overwrites its earlier error.
        if (res.status == Resource.ResourceStatus.COMPLETED) {
            accounts.add(res.data!!)
        } else if (res.status == Resource.ResourceStatus.FAILED) {
            errors[it] = Resource(Resource.ResourceStatus.FAILED, res.errorMessage)
        }
        idx++
    }

    var switchAccount: AccountEntity? = null
    // The switch is skipped while a live meet is in progress. switchAccount also stays null when
    // the switch returns no data.
    if (switchToFirst
        && !LiveMeetManager.isMeetInProgress()//check Live Meet context
        && accounts.size > 0
    ) {
        val res = switchAccountSuspend(
            accounts[0], false
        )
        switchAccount = res.data
    }

    // Any success posts COMPLETED with the errors attached. With no accounts and no errors, such
    // as an empty id list, nothing is posted.
    if (accounts.size > 0) {
        loginAccountsStatus.postValue(
            AccountsResource(accounts, Resource.ResourceStatus.COMPLETED).apply {
                setFirstAccount(firstAccount)
                setSwitchedAccount(switchAccount)
                this.errors.putAll(errors)
            })
    } else if (errors.isNotEmpty()) {
        loginAccountsStatus.postValue(
            AccountsResource(Resource.ResourceStatus.FAILED, 0).apply {
                this.errors.putAll(errors)
            })
    }
}
