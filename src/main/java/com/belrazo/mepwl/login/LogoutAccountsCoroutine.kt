/*
 * Logs out each id in order, suspending on each call, and collects the accounts whose result
 * carried data.
 */
package com.belrazo.mepwl.login

import resource.Resource
import app.model2.AccountEntity
import com.belrazo.util.Log

/**
 * Logout account(s)
 *
 * @param ids   To be logout account IDs.
 */
suspend fun LoginViewModel.logoutAccounts(ids: List<String>) {

    val success = mutableListOf<AccountEntity>()

    ids.forEach {
        val res = logoutAccountSuspend(it)
        res.data?.apply { success.add(this) }
    }

    Log.d("LoginViewModel", "doLogoutAccounts() success=${success.size}")
    // A single success is enough for COMPLETED with the list. FAILED is posted only when no result
    // has data, which includes an empty ids list.
    if (success.isNotEmpty()) {
        logoutStatus.postValue(Resource(success, Resource.ResourceStatus.COMPLETED))
    } else {
        logoutStatus.postValue(Resource(Resource.ResourceStatus.FAILED))
    }
}
