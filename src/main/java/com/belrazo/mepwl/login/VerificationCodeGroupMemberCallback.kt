/*
 * Turns the verification-code group-member lookup callback into a suspending result. The
 * Continuation is resumed with the member on success.
 */
package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import com.belrazo.util.Log
import app.model2.GroupMember
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class VerificationCodeGroupMemberCallback(val continuation: Continuation<GroupMember?>) :
    ResultCallback<GroupMember> {
    override fun onSuccess(groupMember: GroupMember?) {
        Log.v("LoginViewModel", "suspendLookupGroupMemberWithVerificationCode() onCompleted")
        continuation.resume(groupMember)
    }

    override fun onError2(errorCode: Int, errorMsg: String?) {
        Log.w(
            "LoginViewModel",
            "suspendLookupGroupMemberWithVerificationCode() onError, errorCode=$errorCode, message=$errorMsg"
        )
        // The error is not passed on: the caller gets null, the same as when no member exists, and
        // only this log line tells the two apart.
        continuation.resume(null)
    }

}
