package addfile;

/**
 * The screen that adds files to a binder: it shows and dismisses the alert of an upload that
 * goes on in the background, and shows an error of an add.
 */
public interface AddFileListener {
    void showAlert();

    void dismissAlert();

    void onError(int error, String msg);
}
