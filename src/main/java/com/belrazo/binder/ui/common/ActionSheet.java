package com.belrazo.binder.ui.common;

/**
 * A sheet of actions under the page view; its host hears which item was picked.
 */
public class ActionSheet {

    public interface OnItemClickListener {
        void onPanelItemSelected(int pos);
    }
}
