package app.presence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import java.util.Calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;

import app.contact.ContactInfo;
import app.media2.DisplayNames;
import com.belrazo.mepsdk.profile.presence.SelectUserActivity;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.model2.User;
import app.page.BaseFragment;
import app.res.R;
import app.util.TimeUtils;
import com.belrazo.binder.ui.util.DialogUtils;

/**
 * Sets the user out of office from the start day to the end day picked here (else from now on,
 * with no end), with the message written here (else the text of the entry in the arguments) and
 * the backup user picked in the member picker (invite type 24); the screen goes back once it is set.
 */
public class OooEditFragment extends BaseFragment implements PresenceStatusView {

    public interface Listener {
        void onBack();
    }

    /** The status being set, or null for a new out-of-office one. */
    OooMessage message;
    private Listener listener;
    private PresenceListContract presenter;
    private EditText messageInput;
    private TextView backupUserView;
    /** The picked backup user's id; none is sent as "". */
    private String backupUserId = "";
    /** The picked start and end of the period; 0 when not picked. */
    private long start;
    private long end;
    private final ActivityResultLauncher<Intent> backupUserPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onBackupUserPicked);

    public static OooEditFragment newInstance() {
        return new OooEditFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = OooMessage.fromBundle(getArguments());
        presenter = new OooMessageListPresenter(MyProfileInteractorImpl.getInstance().getCurrentUser());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_ooo_edit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView statusTitle = view.findViewById(R.id.ooo_status_title);
        messageInput = view.findViewById(R.id.ooo_message_input);
        if (message != null) {
            statusTitle.setText(message.title);
        }
        backupUserView = view.findViewById(R.id.ooo_backup_user);
        backupUserView.setOnClickListener(v -> backupUserPicker.launch(SelectUserActivity.createIntent(requireContext(), 24, 1)));
        view.findViewById(R.id.ooo_save).setOnClickListener(v -> save());
        view.findViewById(R.id.ooo_start).setOnClickListener(v -> pickDay((TextView) v, true));
        view.findViewById(R.id.ooo_end).setOnClickListener(v -> pickDay((TextView) v, false));
        presenter.attachView(this);
    }

    /**
     * The written text goes as the entry's message (preset index -1, so the text is kept); the last
     * argument of the save is the backup user's id.
     */
    private void save() {
        String text = messageInput.getText().toString();
        OooMessage status = new OooMessage(-1, "", "", text.isEmpty() && message != null ? message.content : text, "", true);
        showProgress();
        presenter.saveCustomMessage(start > 0 ? start : System.currentTimeMillis(), end, status, backupUserId);
    }

    /** The day picked for the start or the end: that day at the time of day now, shown in its field after its label. */
    private void pickDay(TextView field, boolean isStart) {
        Calendar day = Calendar.getInstance();
        new DatePickerDialog(requireContext(), (picker, year, month, dayOfMonth) -> {
            day.set(year, month, dayOfMonth);
            if (isStart) {
                start = day.getTimeInMillis();
            } else {
                end = day.getTimeInMillis();
            }
            field.setText(field.getHint() + " " + TimeUtils.formatDateTime(day.getTimeInMillis()));
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** The picker's user becomes the backup user; the presenter looks them up to show their name. */
    private void onBackupUserPicked(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return;
        }
        ContactInfo<?> picked = data.getParcelableExtra("arg_contact_info");
        if (picked != null && picked.getItem() instanceof User) {
            backupUserId = ((User) picked.getItem()).getUserId();
            presenter.showMessage(backupUserId);
        }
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
        if (user != null && backupUserView != null) {
            backupUserView.setText(DisplayNames.userFullName(user));
        }
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData presenceData) {
    }
}
