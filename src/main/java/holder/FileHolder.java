package holder;

import java.io.Serializable;

/**
 * Holds the files of a transaction's attachment view; the page viewer gets it in its intent
 * under "fileHolder".
 */
public class FileHolder implements Serializable {
}
