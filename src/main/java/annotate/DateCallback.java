package annotate;

/**
 * Hears the date picked for a date field of an annotation; an empty string when none was picked.
 */
public interface DateCallback {
    void onDateSelected(String date);
}
