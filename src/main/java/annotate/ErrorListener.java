/*
 * Single-method callback receiving an error message; AnnotationView.onError4 takes one.
 */
package annotate;

public interface ErrorListener {
    void onError(String message);
}
