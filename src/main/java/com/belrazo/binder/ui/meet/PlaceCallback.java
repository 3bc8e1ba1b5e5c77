/*
 * Delivers the result of a place request started by ShareFileHelper. On success it hides the
 * fragment's progress indicator if the fragment is a BaseView, puts the Place in an Intent under
 * the "place" extra, and passes it to the owner's handleActivityResult with request code 10 and
 * RESULT_OK, just like a returning activity would. On error it logs the code and message and only
 * hides the progress indicator.
 */
package com.belrazo.binder.ui.meet;

import app.page.BaseView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;

import place.model.Place;

class PlaceCallback implements ResultCallback<Place> {

    final ShareFileHelper owner;

    PlaceCallback(ShareFileHelper shareFileHelper) {
        owner = shareFileHelper;
    }

    @Override
    public void onSuccess(Place place) {
        if (owner.fragment instanceof BaseView) {
            BaseView baseView = (BaseView) owner.fragment;
            baseView.hideProgress();
        }
        Intent intent = new Intent();

        Bundle extras = new Bundle();
        extras.putSerializable("place", place);
        intent.putExtras(extras);
        owner.handleActivityResult(10, Activity.RESULT_OK, intent);
    }

    @Override
    public void onError2(final int errorCode, final String message) {
        Log.e("ShareFileHelper", "errorCode:" + errorCode + ", message:" + message);
        if (owner.fragment instanceof BaseView) {
            BaseView baseView = (BaseView) owner.fragment;
            baseView.hideProgress();
        }
    }
}
