/*
 * Holds a single named int constant for attribute-resource lookups.
 */
package app.haptics;

public final class ResourceIdsA {

    public static final int RES_ATTR = 2130969529;
}
