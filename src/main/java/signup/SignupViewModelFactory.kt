/*
 * Builds a SignupViewModel for ViewModelProvider, passing the contact interactor as the login
 * interactor, a new BizGroupInteractorImpl, and the session manager as the group manager. Any
 * other requested class throws RuntimeException.
 */
package signup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.binder2.MepCoreManager
import app.core.InteractorFactory
import app.interactor.BizGroupInteractorImpl

class SignupViewModelFactory : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes, so asking for ViewModel itself still yields a
        // SignupViewModel.
        if (!modelClass.isAssignableFrom(SignupViewModel::class.java)) {
            throw RuntimeException("unknown class " + modelClass.name)
        }
        return SignupViewModel(
            InteractorFactory.getInstance().getContactInteractor(),
            BizGroupInteractorImpl(),
            MepCoreManager.getInstance().sessionManager
        ) as T
    }
}
