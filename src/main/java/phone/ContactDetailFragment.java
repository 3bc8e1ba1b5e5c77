/*
 * Shows the call-in details: a location with its phone number, the session key in spaced groups,
 * the participant number and an optional note, and lets the user change the location or call in.
 * onCreate creates a ContactDetailPresenterImpl, and onViewCreated looks up the views before it
 * attaches the presenter, which fills them through the setter callbacks. Tapping the location row
 * opens ContactPickerFragment for a result, and the chosen pair is saved through LiveMeetManager
 * and shown. Tapping the number asks for confirmation, then the presenter builds the full dial
 * string and hands it back to dialNumber.
 */
package phone;

import app.page.BaseFragment;

import app.res.R;

import app.text.StringUtils;
import app.text.StringUtils;

import app.interactor.AppContext;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;

public class ContactDetailFragment extends BaseFragment implements ContactDetailView, View.OnClickListener {

    /**
     * Created in onCreate and set to null in onDestroy, so each use checks for null first.
     */
    private ContactDetailPresenter presenter;

    /**
     * These views stay null until onViewCreated looks them up, which is why most setters check
     * them before writing.
     */
    private TextView locationView;
    private TextView numberView;
    private TextView formattedNumberView;
    private TextView nameView;
    private TextView titleView;
    private LinearLayout noteContainer;
    private TextView noteView;

    private void closeHost() {
        UiUtils.finishActivity(getHostActivity());
    }

    private void onBackClicked(View v) {
        closeHost();
    }

    @Override
    public void setName(String name) {
        // An empty name leaves the current text unchanged.
        if (nameView != null && !StringUtils.isEmpty(name)) {
            nameView.setText(name);
        }
    }


    /**
     * Receives the number view, and its current text is the number to dial. The dialog joins a
     * confirmation message with a hint naming this app's label from the package manager. Only
     * confirming goes on: the presenter then appends the session key and participant number and
     * calls back dialNumber.
     */
    public void onNumberClicked(final View v){
        if (v == null) {
            return;
        }
        // The cast holds because onClick routes only the R.id.number view here.
        final String number = ((TextView)v).getText().toString();
        if(StringUtils.isEmpty(number)) {
            return;
        }
        PackageManager pm = AppContext.getAppContext().getPackageManager();
        CharSequence appName = pm.getApplicationLabel(AppContext.getAppContext().getApplicationInfo());

        String desc = getString(R.string.call_confirm_message) + "\n" + String.format(getString(R.string.call_confirm_app_hint), appName.toString());
        MXAlertDialog.showConfirmWithoutNegative(getHostActivity(), null, desc, R.string.call_confirm_button, new MXAlertDialog.AlertListener() {
            @Override
            public void onConfirm() {
                // The presenter is null after onDestroy, so a late confirmation does nothing.
                if(presenter != null) {
                    presenter.callWithLocation(number);
                }
            }

            @Override
            public void onClick() {

            }
        });
    }

    @Override
    public void dialNumber(String number) {
        // The dial action opens the system dialer with the tel: URI filled in instead of placing
        // the call, so the user still starts it. An empty number starts nothing.
        if (!StringUtils.isEmpty(number)) {
            Intent intent = new Intent("android." + "intent.action.DIAL", Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    @Override
    public void setNote(String note) {
        // Hides the whole note block when the note is empty and clears its text. No view check is
        // made here, so this must run only after onViewCreated.
        noteContainer.setVisibility(StringUtils.isEmpty(note) ? View.GONE : View.VISIBLE);
        noteView.setText(StringUtils.isEmpty(note) ? "" : note);
    }

    @Override
    public void setFormattedNumber(String number) {
        // Example: key 123456789 shows as "123 456 789 " with a trailing space. A leftover of one
        // or two characters stays unspaced, so 12345 shows as "123 45".
        if(formattedNumberView != null && !StringUtils.isEmpty(number)) {
            // insert a space after every group of three characters
            formattedNumberView.setText(number.replaceAll("(.{3})", "$1 "));
        }
    }

    @Override
    public void setLocationAndNumber(String loc, String num) {
        // Each part is set on its own, and an empty value keeps the previous text.
        if(locationView != null && !StringUtils.isEmpty(loc)) {
            locationView.setText(loc);
        }
        if(numberView != null && !StringUtils.isEmpty(num)) {
            numberView.setText(num);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 11 matches the one onClick passes when opening the picker, and the extras
        // keys are those the picker writes in onItemClick. The pair is saved so the next onCreate
        // gives it to the presenter as the preselection, and it is also shown at once.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            String location = (String)data.getExtras().get("extra_key_location");
            String number = (String)data.getExtras().get("extra_key_number");
            LiveMeetManager.saveLastCallInInfo(this.getContext(), location, number);
            this.setLocationAndNumber(location, number);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Passes the shown location and number so the picker can mark the current entry with its
        // check icon.
        if (id == R.id.location_selector) {
            Bundle args = new Bundle();
            if(locationView != null) {
                args.putString("extra_key_location", locationView.getText().toString());
                args.putString("extra_key_number", numberView.getText().toString());
            }

            // Request code 11 ties the picked result back to onActivityResult.
            UiUtils.startStackFromFragmentTagged(getHostActivity(), this, 11,
                    Navigator.getActivityClass(8), ContactPickerFragment.class.getName(), args, (String)null);

        }else if (id == R.id.number) {
            onNumberClicked(v);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists and given the saved call-in info as its selection.
        // Attaching waits for onViewCreated.
        presenter = new ContactDetailPresenterImpl();
        presenter.initialize(LiveMeetManager.getLastCallInInfo(getContext()));
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_detail, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cleared after cleanup so later callbacks such as a dialog confirmation find null.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaching stops the presenter from calling into views being torn down. The presenter
        // itself lives on until onDestroy.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        rootView.findViewById(R.id.location_selector).setOnClickListener(this);

        locationView = rootView.findViewById(R.id.location);
        numberView = rootView.findViewById(R.id.number);
        numberView.setOnClickListener(this);

        // The field names differ from the ids: formattedNumberView holds the session key and
        // nameView the participant number.
        formattedNumberView = rootView.findViewById(R.id.session_key);
        nameView = rootView.findViewById(R.id.participant_number);
        titleView = rootView.findViewById(R.id.title);
        titleView.setText(AppContext.getResourceString(R.string.call_in_title));

        noteContainer = rootView.findViewById(R.id.note_container);
        noteView = rootView.findViewById(R.id.note);

        // Attaching comes last because attachView calls the setters at once, and they need the
        // views found above.
        if(presenter != null) {
            presenter.attachView(this);
        }

    }
}
