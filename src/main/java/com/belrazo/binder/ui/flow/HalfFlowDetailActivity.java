package com.belrazo.binder.ui.flow;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Hosts a flow's details in the half view (the navigator's navigateToHalfFlow): the chat, sign or
 * file-action fragment named by the intent is the primary fragment, with the
 * "arg_flow_show_is_half" argument set.
 */
public class HalfFlowDetailActivity extends MXStackActivity {
}
