/*
 * Shows ContactUsFragment for the domain passed in createIntent's "domain" extra. The fragment is
 * added only when R.id.content is empty, so a recreated activity keeps its restored fragment
 * instead of adding a second one.
 */
package com.belrazo.mepwl.contactus;

import contact.ContactUsFragment;
import app.page.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.res.R;

public class ContactUsActivity extends BaseActivity {
    /**
     * A null domain is stored as a null extra and reaches ContactUsFragment.newInstance as null.
     */
    public static Intent createIntent(Context from, String domain) {
        Intent intent = new Intent(from, ContactUsActivity.class);
        intent.putExtra("domain", domain);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_act);
        FragmentManager fm = getSupportFragmentManager();
        // Skipped when findFragmentById finds something for R.id.content. Otherwise a new ContactUsFragment
        // built from the "domain" extra is added under its tag.
        if (fm.findFragmentById(R.id.content) == null) {
            String domain = getIntent().getStringExtra("domain");
            Fragment fragment = ContactUsFragment.newInstance(domain);
            fm.beginTransaction()
                    .add(R.id.content, fragment, "ContactUsFragment")
                    .commit();
        }
    }
}
