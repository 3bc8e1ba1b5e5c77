package app.feature;

import app.res.R;

/**
 * Names of the feature switches that are read through BooleanResourceCache: each is the id of a
 * boolean resource.
 */
public final class FeatureKeys {

    /** Whether a copied file leaves its signatures behind. */
    public static final int CLEAR_SIGNATURES = R.bool.CLEAR_SIGNATURES;

    private FeatureKeys() {
    }
}
