/*
 * Holds one integer resource id as a shared compile-time constant.
 */
package app.binder2;

public final class ResourceIds {
    public final static int resId = 2132083865;
}
