/*
 * Holds three drawable resource ids as public int constants for other code.
 */
package app.binder2;

import app.res.R;

public final class ResIds {
    public static final int firstResId  = R.drawable.moxo_documents_folder_white;
    public static final int secondResId = R.drawable.uploading;
    public static final int thirdResId  = R.drawable.write_25px;
}
