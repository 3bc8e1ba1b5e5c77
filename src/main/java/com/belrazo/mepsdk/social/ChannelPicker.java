/*
 * The host calls submit on the channel picker, and the picker reports selection, Done-button state
 * and loading back through its listener.
 */
package com.belrazo.mepsdk.social;

public interface ChannelPicker {
    void submit();

    void setListener(ChannelPickerListener listener);

    interface ChannelPickerListener {
        void onSelectionChanged(ChannelModels.ChannelSelection selection);

        void setDoneEnabled(boolean enabled);

        void setLoading(boolean loading);
    }
}
