package app.media2;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.binder2.MepCoreManager;
import app.core.InteractorFactory;
import app.interactor.AppContext;
import app.util.MembersCountViewModel;
import com.belrazo.binder.ui.chat.BinderViewModel;

/**
 * Builds the app's view models from the app's own interactors and managers: the members count
 * view model, the binder view model, the live meeting's and the meeting join view models.
 */
public class ViewModelFactory implements ViewModelProvider.Factory {

    private final Application application;

    private ViewModelFactory(Application application) {
        this.application = application;
    }

    /** A factory for the app's application. */
    public static ViewModelFactory getInstance() {
        return new ViewModelFactory(AppContext.getApplication());
    }

    /** A factory whose application view models get the given application. */
    public static ViewModelFactory getInstance(Application application) {
        return new ViewModelFactory(application);
    }

    /** The same as getInstance(application). */
    public static ViewModelFactory create(Application application) {
        return getInstance(application);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        InteractorFactory interactors = InteractorFactory.getInstance();
        if (modelClass.isAssignableFrom(MembersCountViewModel.class)) {
            return (T) new MembersCountViewModel(application, interactors.getUserService(),
                    MepCoreManager.getInstance().getQueueManager());
        }
        if (modelClass.isAssignableFrom(BinderViewModel.class)) {
            return (T) new BinderViewModel(application, interactors.createRoomInteractor());
        }
        if (modelClass.isAssignableFrom(com.belrazo.binder.ui.meet.LiveMeetingViewModel.class)) {
            return (T) new com.belrazo.binder.ui.meet.LiveMeetingViewModel(interactors.createRoomInteractor());
        }
        if (modelClass.isAssignableFrom(meeting.join.JoinMeetingViewModel.class)) {
            return (T) new meeting.join.JoinMeetingViewModel(interactors.createRoomInteractor(),
                    MepCoreManager.getInstance().getSessionManager(), com.belrazo.binder.ui.meet.LiveMeetManager.getInstance(),
                    interactors.createBinderInteractor(), interactors.getUserService());
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
