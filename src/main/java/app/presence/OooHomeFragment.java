package app.presence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder2.MepCoreManager;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.model2.User;
import app.page.BaseFragment;
import app.res.R;
import com.belrazo.binder.ui.util.DialogUtils;

/**
 * The presence home: the built-in statuses and the user's status messages. A tap on a built-in
 * status sets it, a tap on a message opens the edit screen, a long press on a written message
 * deletes it, Add writes a new one and Clear drops the status that is set.
 */
public class OooHomeFragment extends BaseFragment implements PresenceStatusView {

    public interface Listener {
        void onBack();

        void onAdd();

        void onEdit(OooMessage message);
    }

    private Listener listener;
    private PresenceListContract presenter;
    private OooListFragment.MessageAdapter adapter;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new OooMessageListPresenter(MyProfileInteractorImpl.getInstance().getCurrentUser());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_ooo_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.ooo_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new OooListFragment.MessageAdapter(message -> {
            if (!message.customized) {
                setStatus(message);
            } else if (listener != null) {
                listener.onEdit(message);
            }
        });
        adapter.setOnLongClick(message -> {
            if (message.customized) {
                presenter.onPresenceSelected(message);
            }
        });
        list.setAdapter(adapter);
        view.findViewById(R.id.ooo_add).setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdd();
            }
        });
        view.findViewById(R.id.ooo_reset).setOnClickListener(v -> {
            showProgress();
            presenter.resetMessages();
        });
        presenter.attachView(this);
        showLoading();
    }

    /**
     * A built-in status (Online, Away) becomes the user's presence, its key the presence's type
     * ("away" tells Away from Offline); the page closes once it is set.
     */
    private void setStatus(OooMessage message) {
        showProgress();
        MepCoreManager.getInstance().getPinManager().setPresenceStatus(message.status, message.content, null, message.statusKey, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();
                close();
            }

            @Override
            public void onError2(int code, String message) {
                hideProgress();
                showStatus(code);
            }
        });
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.cleanup();
        super.onDestroy();
    }

    /** The list is shown again from the presenter. */
    @Override
    public void showLoading() {
        if (adapter != null) {
            adapter.setMessages(presenter.getPresenceList());
        }
    }

    @Override
    public void close() {
        if (listener != null) {
            listener.onBack();
        }
    }

    @Override
    public void showStatus(int status) {
        DialogUtils.showErrorDialog(requireContext());
    }

    @Override
    public void showUserDetail(User user) {
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData presenceData) {
    }
}
