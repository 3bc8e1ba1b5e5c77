/*
 * Base for plugins: a settable name, an onInit hook that does nothing by default, and abstract
 * type, stop, attach and message methods.
 */
package app.session;

import android.content.Context;

public abstract class BasePlugin {

    protected String name;

    public void setName(String name) {
        this.name = name;
    }

    public void onInit() {

    }

    abstract public int getType();

    abstract public void stop();

    abstract public void attach(Context context);

    abstract public void onMessage(String msg);

}
