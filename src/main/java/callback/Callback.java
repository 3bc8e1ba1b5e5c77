package callback;

import android.view.View;

/**
 * A listener the host app registers for a UI event of the client (a button tapped, a meet to join
 * or view, a chat member added or removed); it is told of the event's value. Unlike the tag
 * app.workflow.Callback, which request holders implement, this one is called.
 */
public interface Callback<T> {
    void onResult(View view, T value);
}
