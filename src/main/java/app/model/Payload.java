/*
 * Carries an int code and an optional target object, both fixed at construction, plus data and a
 * Bundle of extras that can be set later.
 */
package app.model;

import android.os.Bundle;

public class Payload {

    private int code;

    private Object target;
    private Object data;
    private Bundle extras;

    /**
     * Leaves the target null.
     */
    public Payload(int code) {
        this(null, code);
    }

    public Bundle getExtras() {
        return extras;
    }

    public int getCode() {
        return code;
    }

    public Object getTarget() {
        return target;
    }

    public Object getData() {
        return data;
    }

    public void setExtras(Bundle bundle) {
        this.extras = bundle;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Payload(Object target, int code) {
        this.target = target;
        this.code = code;
    }

}
