package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import app.model2.AccountEntity

/**
 * @class AccountReloadCallback
 *
 * Reloads the accounts once the request finishes, whether it succeeded or not.
 *
 * @constructor
 */
class AccountReloadCallback(
    private val viewModel: LoginViewModel,
    private val loginData: LoginData,
    private val callback: ResultCallback<AccountEntity>
) : ResultCallback<Void> {

    /**
     * Request succeeded
     *
     * @param response
     */
    override fun onSuccess(response: Void?) {
        // Reload runs on both outcomes, so the callback only hears the reload's result.
        viewModel.reloadAccounts(loginData, callback)
    }

    /**
     * Request failed.
     *
     * @param errorCode
     * @param message
     */
    override fun onError2(errorCode: Int, message: String?) {
        // The request's error code and message are dropped here.
        viewModel.reloadAccounts(loginData, callback)
    }
}
