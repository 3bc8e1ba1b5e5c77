package app.presence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import app.page.BaseFragment;
import app.res.R;
import com.belrazo.binder.ui.util.DialogUtils;

/**
 * Writes a status message (a presence template) or changes the one in the arguments; saving goes
 * through OooMessagePresenter, and the screen goes back once it is saved.
 */
public class OooComposeFragment extends BaseFragment implements OooMessageView {

    public interface Listener {
        void onBack();
    }

    /** The message being changed, or null for a new one. */
    OooMessage message;
    private Listener listener;
    private OooMessageContract presenter;
    private EditText titleInput;
    private EditText subtitleInput;

    public static OooComposeFragment newInstance() {
        return new OooComposeFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = OooMessage.fromBundle(getArguments());
        presenter = new OooMessagePresenter(message);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_ooo_compose, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleInput = view.findViewById(R.id.ooo_title_input);
        subtitleInput = view.findViewById(R.id.ooo_subtitle_input);
        if (message != null) {
            titleInput.setText(message.title);
            subtitleInput.setText(message.subtitle);
        }
        view.findViewById(R.id.ooo_save).setOnClickListener(v -> save());
        presenter.attachView(this);
    }

    private void save() {
        showProgress();
        // A new message is an out-of-office one (400); a changed one keeps its status.
        int status = message != null ? message.status : 400;
        presenter.updateCustomMessage(status, titleInput.getText().toString(), subtitleInput.getText().toString());
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onUpdateFailed() {
        DialogUtils.showErrorDialog(requireContext());
    }

    @Override
    public void close() {
        if (listener != null) {
            listener.onBack();
        }
    }
}
