/*
 * Single-method callback receiving a text value; AnnotationView.showDialog takes one.
 */
package annotate;

public interface StringCallback {
    void accept(String text);
}
