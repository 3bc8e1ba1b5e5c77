package app.util;

import java.util.List;

import app.model2.SignatureField;

/**
 * The label a signee's fields carry on the page: how many of them still wait for the signee.
 */
public final class SigneeLabels {

    private SigneeLabels() {
    }

    /** "" when nothing is pending, else the number of pending fields. */
    public static String getLabel(List<SignatureField> pending) {
        return pending == null || pending.isEmpty() ? "" : String.valueOf(pending.size());
    }
}
