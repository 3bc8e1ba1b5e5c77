/*
 * Stand-in for the video engine's camera settings screen (the engine and the camera are not here):
 * it only says that the camera settings are not available.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.page.BaseFragment;
import app.res.R;

public class CameraSettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_camera_settings, container, false);
    }
}
