package com.belrazo.binder.ui.webnote;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderPageVO;

import parcel.ParcelUtils;

/** Opens a web note page (its content in the file at contentPath) in the web note editor, with its result going to the fragment. */
public final class WebNoteEditor {

    private WebNoteEditor() {
    }

    public static void start(Activity activity, Fragment fragment, int requestCode, String title,
                             String contentPath, BinderPageVO page) {
        Bundle args = new Bundle();
        args.putString("title", title);
        // the page's content (its vector, an HTML file), which the editor opens on
        args.putString("content_path", contentPath);
        args.putParcelable("BinderPageVO", ParcelUtils.wrap(page));
        WebNoteFragment.startForResult(activity, fragment, requestCode, args, null);
    }
}
