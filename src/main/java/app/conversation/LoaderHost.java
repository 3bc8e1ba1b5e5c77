package app.conversation;

import android.os.Bundle;

import app.contact.ContactInfo;

import java.util.List;

/**
 * Lets a host register a callback that receives loaded contacts, binders, a page count and the
 * request arguments.
 */
public interface LoaderHost {
    void setResultListener(Callback callback);

    interface Callback {
        void onResult(List<ContactInfo> contactInfoList, List<Object> binders, int pages, Bundle args);
    }
}
