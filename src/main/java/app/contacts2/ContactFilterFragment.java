/*
 * Lets the user pick one contact filter and hands it back to the activity that opened it. onCreate
 * seeds filterType and clientAvailable from the fragment arguments. Clicks on the four option rows
 * overwrite those values, and updateView redraws the check icons and both buttons after every
 * change. The option behind R.id.Ri may first open a two-choice dialog whose answer sets
 * clientAvailable. Apply (R.id.D2) returns both values as intent extras with RESULT_OK, toolbar
 * navigation returns RESULT_CANCELED, and the toolbar button resets the filter to 15.
 */
package app.contacts2;

import app.res.R;
import android.app.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;

import app.binder2.MepCoreManager;

import app.dialog.AlertDialogBuilder;

import app.page.BaseFragment;

public class ContactFilterFragment extends BaseFragment implements View.OnClickListener {

    private Button applyButton;
    private AlertDialog filterDialog;
    private Button doneButton;
    private ImageView allIcon;
    private ImageView externalIcon;
    private ImageView internalIcon;
    private ImageView clientIcon;
    private TextView statusText;
    /**
     * Stays false for every option except 2 when it is chosen through the client dialog;
     * applyFilter sends it along with the type.
     */
    boolean clientAvailable = false;
    /**
     * 15 is the default, the reset value, and the state in which updateView disables the toolbar
     * button.
     */
    private int filterType = 15;
    private boolean presenceEnabled = true;
    /**
     * Read once in onCreate. Together with presenceEnabled it decides whether R.id.Ri opens the
     * dialog and whether statusText is hidden.
     */
    private boolean presenceAvailable = false;

    private boolean getAvailableClientArg() {
        if (getArguments() != null) {
            return getArguments().getBoolean("contact_filter_available_client", false);
        }
        return false;
    }

    /**
     * A present Bundle that lacks the key gives 0 from getInt, which matches none of the branches
     * in updateView; only null arguments fall back to 15.
     */
    private int getFilterTypeArg() {
        if (getArguments() != null) {
            return getArguments().getInt("contact_filter_type");
        }
        return 15;
    }

    // Reads the choice from the client filter dialog and returns the filter type it belongs to.
    private int readSelectedClientFilter() {
        if (filterDialog != null) {
            CharSequence[] charSequenceArr = {getString(R.string.M0), getString(R.string.O2)};
            // A position of -1 means no row is checked, and then clientAvailable keeps its earlier
            // value. The array must list the strings in the same order as showClientFilterDialog,
            // because the checked position indexes into it.
            int currentSelected = filterDialog.getListView().getCheckedItemPosition();
            if (currentSelected != -1) {
                CharSequence charSequence = charSequenceArr[currentSelected];
                if (TextUtils.equals(charSequence, getString(R.string.M0))) {
                    clientAvailable = false;
                } else if (TextUtils.equals(charSequence, getString(R.string.O2))) {
                    clientAvailable = true;
                }
            }
        }
        // Returns 2 whatever was checked, so only clientAvailable depends on the dialog.
        return 2;
    }

    private boolean hasFilterChanged() {
        // Compares with the launch arguments, not with the previous click. Example: opened with
        // type 2 and false, confirming the O2 row keeps type 2 but sets clientAvailable to true,
        // so this returns true and Apply is enabled.
        return filterType != getFilterTypeArg() || (filterType == 2 && clientAvailable != getAvailableClientArg());
    }

    private void onResetClick(View view) {
        resetFilter();
    }

    private void onNavigationClick(View view) {
        // Leaves without sending a filter, so the caller gets RESULT_CANCELED and no extras.
        requireActivity().setResult(Activity.RESULT_CANCELED);
        requireActivity().finish();
    }

    private void onDialogConfirm(DialogInterface dialog, int which) {
        filterType = readSelectedClientFilter();
        updateView();
    }

    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void applyFilter() {
        Bundle bundle = new Bundle();
        // Both values go back under the same keys the fragment reads from its arguments.
        bundle.putSerializable("contact_filter_type", Integer.valueOf(filterType));
        bundle.putBoolean("contact_filter_available_client", clientAvailable);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        getHostActivity().setResult(Activity.RESULT_OK, intent);
        getHostActivity().finish();
    }

    private void resetFilter() {
        filterType = 15;
        clientAvailable = false;
        updateView();
    }

    private void showClientFilterDialog() {
        CharSequence[] items = {getString(R.string.M0), getString(R.string.O2)};
        // -1 leaves no row checked. When option 2 is already active, the row that matches
        // clientAvailable is preselected: 1 for true, 0 for false.
        int i = -1;
        if (filterType == 2) {
            i = clientAvailable ? 1 : 0;
        }
        // No item listener is set, so the choice is read from the ListView only on confirm.
        // setCancelable(false) means only the two buttons close the dialog.
        filterDialog = new AlertDialogBuilder(getContext()).setTitle(R.string.ib).setPositiveButton(R.string.wj, (dialog, which) -> onDialogConfirm(dialog, which)).setNegativeButton(R.string.Y3, (dialog, which) -> ContactFilterFragment.onDialogCancel(dialog, which)).setSingleChoiceItems(items, i, null).setCancelable(false).show();
    }

    private void setDoneEnabled(boolean enabled) {
        if (doneButton != null) {
            doneButton.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.Hj) {
            filterType = 1;
            clientAvailable = false;
            updateView();
        } else if (id == R.id.Sk) {
            filterType = 4;
            clientAvailable = false;
            updateView();
        } else if (id == R.id.Ri) {
            // With presence enabled but not available, the choice waits for the dialog; otherwise
            // option 2 is set at once with clientAvailable false.
            if (presenceEnabled && !presenceAvailable) {
                showClientFilterDialog();
            } else {
                filterType = 2;
                clientAvailable = false;
                updateView();
            }
        } else if (id == R.id.Qi) {
            filterType = 8;
            clientAvailable = false;
            updateView();
        } else if (id == R.id.D2) {
            applyFilter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterType = getFilterTypeArg();
        clientAvailable = getAvailableClientArg();
        if (getArguments() != null) {
            presenceEnabled = getArguments().getBoolean("is_User_Presence_Enabled", true);
        }
        // Queried once, so a later change does not affect the dialog or the status text until the
        // fragment is created again.
        presenceAvailable = MepCoreManager.getInstance().getNotificationManager().isPresenceAvailable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.j1, container, false);
        rootView = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar materialToolbar = view.findViewById(R.id.wy);
        // This button sits in the toolbar menu item's action view and, despite its field name,
        // resets the filter when clicked.
        doneButton = (Button) materialToolbar.getMenu().findItem(R.id.Rm).getActionView().findViewById(R.id.O3);
        doneButton.setText(R.string.v4);
        doneButton.setOnClickListener(v -> onResetClick(v));
        // Starts disabled; the updateView call at the end enables it for any type other than 15.
        setDoneEnabled(false);
        materialToolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        applyButton = (Button) view.findViewById(R.id.D2);
        applyButton.setOnClickListener(this);
        view.findViewById(R.id.Hj).setOnClickListener(this);
        view.findViewById(R.id.Sk).setOnClickListener(this);
        view.findViewById(R.id.Ri).setOnClickListener(this);
        view.findViewById(R.id.Qi).setOnClickListener(this);
        // Both views are shown only when the current group's isClientGroupEnabled() is true.
        view.findViewById(R.id.Qi).setVisibility(MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isClientGroupEnabled() ? 0 : 8);
        view.findViewById(R.id.R8).setVisibility(!MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isClientGroupEnabled() ? 8 : 0);
        allIcon = (ImageView) view.findViewById(R.id.Kf);
        externalIcon = (ImageView) view.findViewById(R.id.Lf);
        internalIcon = (ImageView) view.findViewById(R.id.Jf);
        clientIcon = (ImageView) view.findViewById(R.id.If);
        statusText = (TextView) view.findViewById(R.id.PF);
        updateView();
    }

    protected void updateView() {
        // All four icons are hidden first, so only the one for the current type ends up visible.
        allIcon.setVisibility(View.GONE);
        externalIcon.setVisibility(View.GONE);
        internalIcon.setVisibility(View.GONE);
        clientIcon.setVisibility(View.GONE);
        // statusText is hidden when presence is off or available. For option 2 its text below
        // shows which dialog row applies.
        if (!presenceEnabled || presenceAvailable) {
            statusText.setVisibility(View.GONE);
        }
        statusText.setText(R.string.M0);
        int i = filterType;
        boolean changed = true;
        if (i == 15) {
            setDoneEnabled(false);
        } else if (i == 1) {
            allIcon.setVisibility(View.VISIBLE);
            setDoneEnabled(true);
        } else if (i == 4) {
            externalIcon.setVisibility(View.VISIBLE);
            setDoneEnabled(true);
        } else if (i == 2) {
            internalIcon.setVisibility(View.VISIBLE);
            if (clientAvailable) {
                statusText.setText(R.string.O2);
            } else {
                statusText.setText(R.string.M0);
            }
            setDoneEnabled(true);
        } else if (i == 8) {
            clientIcon.setVisibility(View.VISIBLE);
            setDoneEnabled(true);
        }
        // applyButton stays null until onViewCreated binds it. After that, Apply is enabled only
        // when hasFilterChanged reports a difference from the arguments.
        if (applyButton != null) {
            Button button = applyButton;
            if (!hasFilterChanged()) {
                changed = false;
            }
            button.setEnabled(changed);
        }
    }
}
