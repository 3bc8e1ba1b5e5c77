/*
 * Holds a single named int constant for drawable-resource lookups.
 */
package app.haptics;

public final class ResourceIdsB {

    public static final int RES_DRAWABLE = 2131296260;
}
