package app.livedata;

/**
 * Widens p to public so code outside the class hierarchy can call it.
 */
public class PublicSetLiveData<T> extends SingleEventLiveData<T> {

    @Override
    public void p(T value) {
        super.p(value);
    }
}
