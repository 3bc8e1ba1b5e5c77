/*
 * Resumes a suspended logout with the outcome from AccountManager's switch listener. Removing the
 * last account, removing an account and switching accounts each resume with a COMPLETED Resource,
 * while onError resumes with a FAILED Resource that holds the code and message.
 */
package com.belrazo.mepwl.login

import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import app.model2.AccountEntity
import resource.Resource
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class LogoutAccountCallback(val continuation: Continuation<Resource<AccountEntity>>) :
    AccountManager.SwitchListener {
    override fun onLastAccountRemoved(account: AccountEntity?) {
        continuation.resume(Resource(account, Resource.ResourceStatus.COMPLETED))
    }

    override fun onAccountRemoved(account: AccountEntity?) {
        continuation.resume(Resource(account, Resource.ResourceStatus.COMPLETED))
    }

    override fun onAccountSwitched(oldAccount: AccountEntity?, newAccount: AccountEntity?) {
        // After a switch the Resource holds oldAccount, not newAccount, so the caller sees the
        // same kind of value as in the two removal cases.
        continuation.resume(Resource(oldAccount, Resource.ResourceStatus.COMPLETED))
    }

    override fun onError(errorCode: Int, errorMsg: String?) {
        Log.d(
            "LoginViewModel",
            "suspendLogoutAccount() onError, errorCode=$errorCode, message=$errorMsg"
        )
        continuation.resume(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMsg))
    }
}
