package app.livedata;

/**
 * Widens setValue to public so code outside the class hierarchy can call it.
 */
public class PublicSetLiveData<T> extends SingleEventLiveData<T> {

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
