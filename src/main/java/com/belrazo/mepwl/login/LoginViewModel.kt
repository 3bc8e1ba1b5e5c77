package com.belrazo.mepwl.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import android.content.Context
import kotlinx.coroutines.launch
import org.json.JSONObject
import portal.data.PortalAccount
import app.binder2.GroupManager
import app.interactor.AccountListInteractorImpl
import app.interactor.LoginInteractor
import app.interactor.ResultCallback
import app.model2.AccountEntity
import app.model2.Group2
import app.model2.GroupMember
import app.model2.SsoOption
import app.resource.AccountsResource
import resource.Resource
import app.resource.VerificationCodeResource
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import kotlin.coroutines.suspendCoroutine

/**
 * The login pages' view model (their "presenter"): it loads the org of the login domain, sends
 * verification codes and signs in through the login interactor, and posts each outcome as a
 * Resource that the pages observe.
 */
class LoginViewModel(
    private val loginInteractor: LoginInteractor,
    private val groupManager: GroupManager,
    private val accountListInteractor: AccountListInteractorImpl,
    private val accountManager: AccountManager,
) : ViewModel() {

    val loginStatus = MutableLiveData<Resource<Void>>()
    val emailPhoneLoginStatus = MutableLiveData<Resource<Void>>()
    val verificationCodeLiveData = MutableLiveData<VerificationCodeResource<String>>()
    val verificationState = MutableLiveData<VerificationCodeResource<Void>>()
    val groupState = MutableLiveData<Resource<Group2>>()
    val loginAccountsStatus = MutableLiveData<AccountsResource>()
    val logoutStatus = MutableLiveData<Resource<List<AccountEntity>>>()

    private var loadedGroup: Group2? = null

    /** The org last loaded by fetchGroup, or the current one before that. */
    val group: Group2
        get() = loadedGroup ?: groupManager.currentGroup

    fun fetchGroup(domain: String?) {
        groupState.value = Resource(Resource.ResourceStatus.REQUESTING)
        val callback = object : ResultCallback<Group2> {
            override fun onSuccess(response: Group2?) {
                loadedGroup = response
                groupState.postValue(Resource(response, Resource.ResourceStatus.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.w("LoginViewModel", "fetchGroup() onError, errorCode=$errorCode, message=$message")
                groupState.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        }
        // a page with no domain is the app's own org's (the org of the app's domain)
        if (domain.isNullOrEmpty()) groupManager.refreshGroup(callback) else groupManager.loadGroup(domain, false, callback)
    }

    /**
     * Sends a login code by email when isEmail, else by SMS; the outcome carries the address the
     * code went to.
     */
    fun sendVerificationCode(domain: String?, userId: String?, email: String?, phone: String?, isEmail: Boolean) {
        verificationState.value = VerificationCodeResource(Resource.ResourceStatus.REQUESTING)
        val callback = object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                val resource = VerificationCodeResource<Void>(Resource.ResourceStatus.COMPLETED)
                resource.userId = userId
                resource.email = email
                resource.phone = phone
                verificationState.postValue(resource)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.w("LoginViewModel", "sendVerificationCode() onError, errorCode=$errorCode, message=$message")
                verificationState.postValue(
                    VerificationCodeResource(Resource.ResourceStatus.FAILED, errorCode, message)
                )
            }
        }
        // 3: a code for login
        if (isEmail) {
            loginInteractor.sendLocalEmailCode(domain, userId, email, null, 3, callback)
        } else {
            loginInteractor.sendLocalSmsCode(domain, userId, phone, null, 3, callback)
        }
    }

    /** Sends a login code, for no org in particular, to the email or else the phone number. */
    fun sendGlobalVerificationCode(email: String?, phone: String?) {
        verificationState.value = VerificationCodeResource(Resource.ResourceStatus.REQUESTING)
        loginInteractor.resendGlobalVerificationCode(null, email, phone, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                val resource = VerificationCodeResource<Void>(Resource.ResourceStatus.COMPLETED)
                resource.email = email
                resource.phone = phone
                verificationState.postValue(resource)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.w("LoginViewModel", "sendGlobalVerificationCode() onError, errorCode=$errorCode, message=$message")
                verificationState.postValue(
                    VerificationCodeResource(Resource.ResourceStatus.FAILED, errorCode, message)
                )
            }
        })
    }

    /** Set by the add-account screen: its sign-in adds one more account of this device and switches to it. */
    var addsAccount = false

    /** Signs in with the email or phone number and the password of the login data, or with its access token. */
    fun login(loginData: LoginData) {
        loginStatus.value = Resource(Resource.ResourceStatus.REQUESTING)
        if (addsAccount) {
            viewModelScope.launch {
                val added = mutableListOf<AccountEntity>()
                val errors = mutableMapOf<String, Resource<String>>()
                loginAccounts(mutableListOf(loginData.domain.orEmpty()), true, added, errors, loginData)
                // a 2087's message (the error data) is kept: the code is asked for, as at sign-in
                val secondFactor = errors.values.firstOrNull()?.errorMessage?.let { runCatching { JSONObject(it) }.getOrNull() }
                if (secondFactor != null) {
                    requestSecondFactor(loginData, secondFactor)
                    return@launch
                }
                loginStatus.postValue(if (added.isEmpty()) Resource(Resource.ResourceStatus.FAILED, 0, null) else Resource(Resource.ResourceStatus.COMPLETED))
            }
            return
        }
        val callback = object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    Log.d("LoginViewModel", "login() onCompleted")
                    loginStatus.postValue(Resource(Resource.ResourceStatus.COMPLETED))
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e("LoginViewModel", "login() onError, errorCode=$errorCode, message=$message")
                    // 2087: the password was right and a code is needed too; the message is the
                    // error data, naming the user and the address the code goes to
                    val secondFactor = if (errorCode == 2087) runCatching { JSONObject(message.orEmpty()) }.getOrNull() else null
                    if (secondFactor != null) {
                        requestSecondFactor(loginData, secondFactor)
                        return
                    }
                    loginStatus.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                }
            }
        // an identity provider's sign-in hands on an access token in place of a password
        if (!loginData.accessToken.isNullOrEmpty()) {
            loginInteractor.loginWithAccessToken2(loginData.accessToken, callback)
        } else {
            loginInteractor.loginWithLocal2(
                loginData.email, loginData.phoneNumber, loginData.password, null, null, false,
                loginData.verificationCode, loginData.verificationType, callback
            )
        }
    }

    /**
     * Sends the code of a two-factor sign-in to the email, else the phone number, of the error
     * data; once sent, verificationState carries the user and the address (the page then asks for
     * the code, and the sign-in is sent again with it).
     */
    private fun requestSecondFactor(loginData: LoginData, data: JSONObject) {
        val email = data.optString("email").ifEmpty { null }
        val phone = data.optString("phone_number").ifEmpty { null }
        loginData.verificationType = if (email != null) "email" else "sms"
        viewModelScope.launch {
            sendVerificationCode(loginData.domain, data.optString("user_id"), email, phone, email != null)
        }
    }
    /**
     * Signs in to the login data's domain as one more account of this device, with the code of a
     * two-factor sign-in once one is asked for; the fields as MultiAccountViewModel fills them.
     */
    suspend fun loginAccountSuspend(loginData: LoginData): Resource<AccountEntity> = suspendCoroutine {
        val info = AccountEntity.AccountInfo()
        info.domain = loginData.domain
        info.orgId = loginData.email
        info.userId = loginData.phoneNumber
        info.email = loginData.password
        info.token = loginData.verificationCode
        info.region = loginData.verificationType
        accountManager.addAccountWithParams(info, AddAccountCallback(it))
    }

    /** The first of several accounts signs in the same way as the others. */
    suspend fun loginFirstAccountSuspend(loginData: LoginData): Resource<AccountEntity> =
        loginAccountSuspend(loginData)

    suspend fun switchAccountSuspend(account: AccountEntity, offline: Boolean): Resource<AccountEntity> =
        suspendCoroutine { accountManager.switchAccount(account, offline, SwitchAccountCallback(it, account)) }

    /** Signs out the account with the id; an id of no account of this device fails. */
    suspend fun logoutAccountSuspend(id: String): Resource<AccountEntity> {
        val account = accountManager.accounts.firstOrNull { it.id == id }
            ?: return Resource(Resource.ResourceStatus.FAILED)
        return suspendCoroutine { accountManager.logoutAccount2(account, LogoutAccountCallback(it)) }
    }

    /** Signs in to the login data's domain again, for an account that is already on this device. */
    fun reloadAccounts(loginData: LoginData, callback: ResultCallback<AccountEntity>) {
        accountManager.addAccount(loginData.domain, loginData.phoneNumber, callback)
    }

    suspend fun lookupGroupMemberWithAppleJwt(domain: String?, appleJwt: String): GroupMember? =
        suspendCoroutine { loginInteractor.verifyAppleJwt(domain, appleJwt, AppleJwtGroupMemberCallback(it)) }

    suspend fun lookupGroupMemberWithGoogleJwt(domain: String?, googleJwt: String): GroupMember? =
        suspendCoroutine { loginInteractor.verifyGoogleJwt(domain, googleJwt, GoogleJwtGroupMemberCallback(it)) }

    /** The member the code sent to the email, or else to the phone number, signs in as. */
    suspend fun lookupGroupMemberWithMagicCode(
        domain: String?, email: String?, phoneNumber: String?, code: String
    ): GroupMember? = suspendCoroutine {
        val callback = VerificationCodeGroupMemberCallback(it)
        if (!email.isNullOrEmpty()) {
            loginInteractor.verifyLocalEmailCode(domain, null, email, code, callback)
        } else {
            loginInteractor.verifyLocalSmsCode(domain, null, phoneNumber, code, callback)
        }
    }

    suspend fun lookupSsoOption(domain: String?): SsoOption? =
        suspendCoroutine { loginInteractor.retrieveSsoOptions(domain, SsoOptionCallback(it)) }

    /**
     * Loads into groupState the org of the stored account of the user (none: the app's own org).
     */
    fun subscribeTo(userId: String?) {
        fetchGroup(accountManager.accounts.firstOrNull { it.userId == userId }?.domain)
    }

    /** The member a code sign-in found, for the page that continues with it. */
    val loginResult = MutableLiveData<Resource<GroupMember>>()
    /** A code resent for a global or sign-up verification. */
    val sendCodeStatus = MutableLiveData<Resource<Void>>()
    /** The member that a verified code belongs to. */
    val verifySuccess = MutableLiveData<Resource<GroupMember>>()
    /** The orgs that a global code or social sign-in found for the user. */
    val orgList = MutableLiveData<Resource<List<Group2>>>()
    /** The user's accounts in those orgs, sorted (see portalAccountsLookup). */
    val portalAccountsLiveData = MutableLiveData<Resource<List<PortalAccount>>>()
    val accountRepository: AccountManager
        get() = accountManager
    val portalAccountComparator = Comparator<PortalAccount> { a, b ->
        ReverseAccountComparator().compare(a.groupObject, b.groupObject)
    }

    /** Loads the org of the domain that the page verifies a code for. */
    fun prepare(domain: String?) {
        fetchGroup(domain)
    }

    /** Checks a login code sent by email when isEmail, else by SMS; posts the member it is for. */
    fun verifyCode(domain: String?, userId: String?, email: String?, phone: String?, isEmail: Boolean, code: String) {
        verifySuccess.value = Resource(Resource.ResourceStatus.REQUESTING)
        val callback = object : ResultCallback<GroupMember> {
            override fun onSuccess(response: GroupMember?) {
                verifySuccess.postValue(Resource(response, Resource.ResourceStatus.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.w("LoginViewModel", "verifyCode() onError, errorCode=$errorCode, message=$message")
                verifySuccess.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        }
        if (isEmail) {
            loginInteractor.verifyLocalEmailCode(domain, userId, email, code, callback)
        } else {
            loginInteractor.verifyLocalSmsCode(domain, userId, phone, code, callback)
        }
    }

    /** Resends a code for no org in particular. */
    fun sendSessionCode(sessionType: Int, email: String?, phone: String?) {
        sendCodeStatus.value = Resource(Resource.ResourceStatus.REQUESTING)
        loginInteractor.resendGlobalVerificationCode(null, email, phone, sendCodeCallback("sendSessionCode"))
    }

    /** Resends a sign-up code to the email when type is "email", else to the phone number. */
    fun sendSignupCode(domain: String?, userId: String?, email: String?, phone: String?, type: String) {
        sendCodeStatus.value = Resource(Resource.ResourceStatus.REQUESTING)
        // 1: a code for sign-up
        if (type == "email") {
            loginInteractor.sendLocalEmailCode(domain, userId, email, null, 1, sendCodeCallback("sendSignupCode"))
        } else {
            loginInteractor.sendLocalSmsCode(domain, userId, phone, null, 1, sendCodeCallback("sendSignupCode"))
        }
    }

    private fun sendCodeCallback(tag: String) = object : ResultCallback<Void> {
        override fun onSuccess(response: Void?) {
            sendCodeStatus.postValue(Resource(Resource.ResourceStatus.COMPLETED))
        }

        override fun onError2(errorCode: Int, message: String?) {
            Log.w("LoginViewModel", "$tag() onError, errorCode=$errorCode, message=$message")
            sendCodeStatus.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
        }
    }

    /** Checks a global code: the orgs it finds for the email or phone are loaded into orgList. */
    fun verifySessionCode(sessionType: Int, email: String?, phone: String?, code: String, deviceId: String?) {
        orgList.value = Resource(Resource.ResourceStatus.REQUESTING)
        loginInteractor.lookUpOrgsByEmailOrPhoneNumber(null, email, phone, code, null, object : ResultCallback<List<String>> {
            override fun onSuccess(response: List<String>?) {
                viewModelScope.launch {
                    val groups = response.orEmpty().mapNotNull { loadGroupSuspend(it) }
                    orgList.postValue(Resource(groups, Resource.ResourceStatus.COMPLETED))
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.w("LoginViewModel", "verifySessionCode() onError, errorCode=$errorCode, message=$message")
                orgList.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        })
    }

    private suspend fun loadGroupSuspend(domain: String): Group2? = suspendCoroutine {
        groupManager.loadGroup(domain, false, object : ResultCallback<Group2> {
            override fun onSuccess(response: Group2?) {
                it.resumeWith(Result.success(response))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.w("LoginViewModel", "loadGroup($domain) onError, errorCode=$errorCode")
                it.resumeWith(Result.success(null))
            }
        })
    }

    /** The orgs in the order of their domain integration. */
    fun buildOrgList(orgs: List<Group2>?, context: Context): List<Group2> =
        orgs.orEmpty().sortedWith(ReverseAccountComparator())

    /** Looks up the user's account in each org, with the sign-in of the login data. */
    fun lookupPortalAccounts(orgs: List<Group2>, loginData: LoginData) {
        portalAccountsLiveData.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch { portalAccountsLookup(orgs, this@LoginViewModel, loginData) }
    }

    /** The accounts of a global code sign-in: the code verified is the token. */
    fun loginWithOrgList(email: String?, phone: String?, token: String, orgs: List<Group2>) {
        val data = LoginData(400)
        data.email = email
        data.phoneNumber = phone
        data.verificationCode = token
        lookupPortalAccounts(orgs, data)
    }

    /** The member of an account that is already on this device: its user in its org. */
    fun lookupGroupMemberForAccount(account: AccountEntity): GroupMember =
        GroupMember(account.orgId, account.userId)
}
