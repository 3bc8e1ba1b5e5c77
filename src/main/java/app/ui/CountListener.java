/*
 * Callback interface that hands a single integer count to its implementer.
 */
package app.ui;

public interface CountListener {

    void onCount(int count);

}
