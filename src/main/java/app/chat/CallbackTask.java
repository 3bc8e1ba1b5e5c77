/*
 * Base for tasks that run with one parameter of type T and keep a callback of type K for
 * subclasses.
 */
package app.chat;

public abstract class CallbackTask<T, K> {
    protected K callback;

    protected CallbackTask(K callback) {
        this.callback = callback;
    }

    public abstract void execute(T param);
}
