/*
 * Shows one email address passed in the "email" argument and offers two actions. The user can copy
 * it to the clipboard, confirmed by a snackbar, or open a contacts app to insert or edit a contact
 * pre-filled with it as a work address. The toolbar becomes the activity's action bar, with an up
 * arrow that goes back.
 */
package app.conversation;

import app.res.R;
import com.google.android.material.snackbar.Snackbar;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.media2.SnackbarUtils;

import app.page.BaseFragment;

import com.belrazo.binder.ui.util.UiUtils;

public class EmailContactFragment extends BaseFragment {
    private String email;

    private void addToContacts() {
        // ACTION_INSERT_OR_EDIT lets the contacts app choose between creating a contact and adding
        // the address to an existing one.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        // With a null or empty address the contacts screen still opens, just without the email
        // fields filled in.
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showShortToastRes(getContext(), R.string.no_contacts_app);
        }
    }

    private void copyEmailToClipboard(@NonNull View view, View v) {
        Context context = getHostActivity();
        // Without a host activity there is no context for the clipboard service, so nothing is
        // copied.
        if (context == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("MEP", email);
        clipboard.setPrimaryClip(clip);
        // The snackbar is anchored on the fragment's root view and shown only when the clipboard
        // reports a primary clip after the copy.
        if (clipboard.hasPrimaryClip()) {
            SnackbarUtils.showSnackbarFromResId(view, R.string.email_copied, Snackbar.LENGTH_SHORT);
        }
    }

    private void onAddContactClicked(View v) {
        addToContacts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, email stays null and the address view shows empty text.
        if (args != null) {
            email = args.getString("email");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_contact, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The up arrow is always consumed here, even when getHostActivity() gives null and nothing goes back.
        if (id == android.R.id.home) {
            if (getHostActivity() != null) {
                getHostActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        // The toolbar is installed only when a host activity exists, and the menu is enabled only
        // when that gives a support action bar.
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.email_contact_toolbar);
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        TextView emailView = view.findViewById(R.id.email_contact_address);
        emailView.setText(email);
        view.findViewById(R.id.email_contact_copy).setOnClickListener(v -> copyEmailToClipboard(view, v));
        view.findViewById(R.id.email_contact_add).setOnClickListener(this::onAddContactClicked);
    }
}
