/*
 * Wraps a plain three-int callback as a TimePickerDialog.OnTimeSetListener through a dynamic
 * proxy, so every call on the listener arrives at invoke. createProxy builds the proxy around a
 * new handler holding the callback, and invoke turns the picker's onTimeSet arguments into hour,
 * minute and second.
 */
package app.media2;

import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TimeSetListenerProxy implements InvocationHandler {

    public interface TimeSetCallback {
        public void onTimeSet(int hour, int minute, int second);
    }

    private TimeSetCallback listener;

    public TimeSetListenerProxy (TimeSetCallback listener) {
        this.listener = listener;
    }

    public static Object createProxy(TimeSetCallback listener) {
        // The proxy implements only OnTimeSetListener and is returned as Object, so callers cast
        // it.
        return Proxy.newProxyInstance(
                TimeSetListenerProxy.class.getClassLoader(),
                new Class[] { TimePickerDialog.OnTimeSetListener.class }, new TimeSetListenerProxy(listener));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Log.i("TimeSetListenerProxy", "invoke: method=" + method);
        // The name is checked first, so calls to other methods never read args and simply get null
        // back; at least four arguments are needed, with hour, minute and second at indexes 1 to
        // 3, and a null listener skips the call.
        if ("onTimeSet".equals(method.getName())
                && args.length > 3
                && listener != null) {
            // Invoke self callback
            int hourOfDay = 0;
            // An argument that is not an Integer leaves its value at 0; e.g. arguments (view, 14,
            // 30, null) give 14, 30 and 0.
            if (args[1] instanceof Integer) {
                hourOfDay = (Integer)args[1];
            }
            int minute = 0;
            if (args[2] instanceof Integer) {
                minute = (Integer)args[2];
            }
            int second = 0;
            if (args[3] instanceof Integer) {
                second = (Integer)args[3];
            }
            Log.i("TimeSetListenerProxy", "onTimeSet: hourOfDay={}, minute={}, second={}", hourOfDay, minute, second);
            listener.onTimeSet(hourOfDay, minute, second);
        }
        return null;
    }
}
