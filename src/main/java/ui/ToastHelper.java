package ui;

import android.widget.Toast;

import app.interactor.AppContext;

/**
 * Shows a message as a long toast over whatever screen is in front.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static void show(String message) {
        Toast.makeText(AppContext.getAppContext(), message, Toast.LENGTH_LONG).show();
    }
}
