/*
 * Holds one process-wide integer state behind a lazily created singleton, along with an optional
 * listener. setState acts only when the value changes. Entering state 5 calls the listener and
 * then drops it, and entering state 2 drops it without a call. States 1 and 3 count as active.
 */
package app.util;

public class StateHolder {

  private volatile static StateHolder instance;

  private int state = 0;
  private StateListener listener;

  public static StateHolder getInstance() {
    if (instance == null) {
      synchronized (StateHolder.class) {
        if (instance == null) {
          instance = new StateHolder();
        }
      }
    }

    return instance;
  }

  public boolean isActiveState() {
    return state == 1 || state == 3;
  }

  public void setState(int state) {
    if (this.state != state) {
      this.state = state;
      switch (state) {
        case 5:
          if (listener != null) {
            listener.onDeactivated();
            listener = null;
          }
          break;
        case 2:
          listener = null;
          break;
      }
    }
  }

  public void setListener(StateListener listener) {
    this.listener = listener;
  }

  interface StateListener {
    void onDeactivated();
  }
}
