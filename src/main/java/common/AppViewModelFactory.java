package common;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.core.InteractorFactory;
import app.interactor.AppContext;
import app.util.M1SSOViewModel;
import sso.SsoOptionStoreImpl;

/**
 * Builds the app's view models from the app's own interactors and stores: the SSO options view
 * model from the login interactor and the stored SSO options.
 */
public final class AppViewModelFactory implements ViewModelProvider.Factory {

    private static final AppViewModelFactory INSTANCE = new AppViewModelFactory();

    private AppViewModelFactory() {
    }

    public static AppViewModelFactory getInstance() {
        return INSTANCE;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        Application application = AppContext.getApplication();
        if (modelClass.isAssignableFrom(M1SSOViewModel.class)) {
            return (T) new M1SSOViewModel(application, InteractorFactory.getInstance().getContactInteractor(),
                    new SsoOptionStoreImpl(application));
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
