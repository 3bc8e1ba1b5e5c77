/*
 * Adds signee lookup, a locally kept signed flag and a cached signature-required check to a
 * signature element; the other values come straight from entity properties.
 */
package app.model2;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

import app.resource2.ResourceLoader;
import app.resource2.SvgElement;

public class SignatureField extends SignatureElement {
    private Submission signee;
    private boolean signatureValid = false;
    private boolean signatureChecked = false;
    /**
     * Set only through setLocallySigned and never read from properties.
     */
    private boolean locallySigned;

    public Submission getSignee() {
        // The cached Submission is reused while the stored id matches, rebuilt when it differs,
        // and cleared when the id is empty.
        String id = super.getStringProperty("element_signature_signee");
        if (!TextUtils.isEmpty(id)) {
            if (signee == null || !Objects.equals(signee.getId(), id)) {
                signee = new Submission();
                signee.setId(id);
                signee.setObjectId(objectId);
            }
        } else {
            signee = null;
        }
        return signee;
    }

    public boolean isLocallySigned() {
        return locallySigned;
    }

    public boolean isSignatureRequired() {
        if (signatureChecked) {
            return signatureValid;
        }
        // Marked as checked before loading, so the SVG is parsed at most once. A failure returns
        // false now, and later calls return the initial false.
        signatureChecked = true;
        try {
            List<SvgElement> elements = ResourceLoader.load(getSvgTag()).getElements();
            if (elements != null && !elements.isEmpty()) {
                SvgElement svgElement = elements.get(0);
                // Only the first SVG element decides; e.g. displayed and not locked gives true,
                // while an empty list leaves false.
                signatureValid = svgElement.isDisplayed() && !svgElement.isLocked();
            }
            return signatureValid;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isVisible() {
        return super.getBooleanProperty("is_visible");
    }

    public boolean isSigned() {
        return super.getBooleanProperty("is_signed");
    }

    public void setLocallySigned(boolean locallySigned) {
        this.locallySigned = locallySigned;
    }

    /** The state of the signature field; 100 when it is signed. */
    public int getStatus() {
        return super.getIntProperty("element_signature_status");
    }
}
