package app.util;

import java.util.List;

import app.model2.SignatureElement2;

/**
 * The label a signee's fields carry on the page: how many of them still wait for the signee.
 */
public final class SigneeLabels {

    private SigneeLabels() {
    }

    /** "" when nothing is pending, else the number of pending fields. */
    public static String getLabel(List<SignatureElement2> pending) {
        return pending == null || pending.isEmpty() ? "" : String.valueOf(pending.size());
    }
}
