package addfile;

/**
 * The screen an AddFilePresenter reports to: it hides its loading state when an upload ends,
 * shows an error code (2050 for a file type that may not be uploaded) and warns when files go over
 * the size limit.
 */
public interface AddFileView {
    void hideLoading();

    void showError(int errorCode, String message);

    void showSizeLimitWarning();
}
