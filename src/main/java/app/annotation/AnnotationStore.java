package app.annotation;

import java.util.List;

import app.model2.BinderPage;
import app.model2.SignatureElement;

/**
 * Holds the annotation elements (drawings, signatures ...) of the pages a screen shows.
 */
public interface AnnotationStore {

    List<SignatureElement> getPageElements(BinderPage page);
}
