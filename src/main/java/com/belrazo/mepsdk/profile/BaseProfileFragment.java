package com.belrazo.mepsdk.profile;

import app.page.BaseFragment;

/**
 * Base of the fragments that a profile page hosts (ProfileDetailsActivity adds them).
 */
public class BaseProfileFragment extends BaseFragment {
}
