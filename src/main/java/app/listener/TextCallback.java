/*
 * Single-method callback that hands over recognized text as a string.
 */
package app.listener;

public interface TextCallback {
    void deliver(String recognizedText);
}
