package com.belrazo.mepwl.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.binder2.MepCoreManager
import app.core.InteractorFactory
import app.interactor.AccountListInteractorImpl
import com.belrazo.mepsdk.account.AccountManager

class LoginViewModelFactory : ViewModelProvider.Factory {

    /**
     * Creates a new instance of the given `Class`.
     *
     * @param modelClass a `Class` whose instance is requested
     * @param extras     an additional information for this creation request
     * @param <T>        The type parameter for the ViewModel.
     * @return a newly created ViewModel
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The library default for this overload calls the single-argument create, so the extras
        // are ignored.
        return super.create(modelClass, extras)
    }

    /**
     * Creates a new instance of the given `Class`.
     *
     * @param modelClass a `Class` whose instance is requested
     * @param <T>        The type parameter for the ViewModel.
     * @return a newly created ViewModel
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True when modelClass is LoginViewModel or one of its supertypes, which makes the cast
        // below valid.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            val loginInteractor = InteractorFactory.getInstance().contactInteractor
            val currentGroupManager = MepCoreManager.getInstance().sessionManager
            // A new AccountListInteractorImpl is built for every view model; the other
            // dependencies come from getInstance() calls.
            val accountListInteractor = AccountListInteractorImpl()
            val accountManager = AccountManager.getInstance()
            val vm = LoginViewModel(
                loginInteractor,
                currentGroupManager,
                accountListInteractor,
                accountManager
            )
            return vm as T
        } else {
            // Any other class fails at once, with its name in the message.
            throw RuntimeException("unknown class ${modelClass.name}")
        }
    }
}
