/*
 * Shows the orgs where a sign-in found the user's account, built from the LoginData and
 * PortalAccount list that newInstance stores in the arguments Bundle. onCreate copies the
 * LoginData into the inherited loginData and keeps the accounts. onViewCreated shows one row per
 * account, in list order. A tap puts that org's domain into loginData and starts the sign-in
 * through the base class.
 */
package com.belrazo.mepwl.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.model2.Group2;
import app.res.R;
import portal.data.PortalAccount;

/**
 * The orgs in which a sign-in (a global code, or a social sign-in) found the user's account; a tap
 * on one signs in to that org with the same sign-in data.
 */
public class PortalListFragment extends BaseLoginFragment {
    private List<PortalAccount> accounts = new ArrayList<>();

    public static PortalListFragment newInstance(LoginData loginData, ArrayList<PortalAccount> accounts, Bundle args) {
        PortalListFragment fragment = new PortalListFragment();
        Bundle bundle = new Bundle();
        if (args != null) {
            // The caller's arguments go in first, so the two keys written below replace any
            // same-named keys they carry.
            bundle.putAll(args);
        }
        bundle.putParcelable("login_data", loginData);
        bundle.putParcelableArrayList("portal_accounts", accounts);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            LoginData data = args.getParcelable("login_data");
            if (data != null) {
                // Copies the values into the existing loginData object instead of replacing it.
                loginData.update(data);
            }
            ArrayList<PortalAccount> list = args.getParcelableArrayList("portal_accounts");
            if (list != null) {
                // Without the key, accounts stays the empty list, so the page shows no rows.
                accounts = list;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_portal_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<String> names = new ArrayList<>();
        for (PortalAccount account : accounts) {
            Group2 group = account.getGroupObject();
            // Uses the org's display name, falling back to its domain when the name is null or "".
            // Each account is expected to carry its org.
            names.add(TextUtils.isEmpty(group.getDisplayName()) ? group.getOrgDomain() : group.getDisplayName());
        }
        ListView listView = view.findViewById(R.id.portal_list);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        // position indexes accounts directly because names was filled from accounts in the same
        // order.
        listView.setOnItemClickListener((parent, v, position, id) -> onAccountClicked(accounts.get(position)));
    }

    private void onAccountClicked(PortalAccount account) {
        // The domain is written onto the page's one loginData, so a later tap replaces the domain
        // an earlier tap set.
        loginData.setDomain(account.getGroupObject().getOrgDomain());
        startLogin(loginData);
    }

    @Override
    public String getLogTag() {
        return "PortalListFragment";
    }
}
