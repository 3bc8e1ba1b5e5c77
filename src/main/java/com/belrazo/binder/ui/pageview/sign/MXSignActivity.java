package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The signing screen: a stack activity whose primary fragment, named by the caller, signs the
 * document it is given.
 */
public class MXSignActivity extends MXStackActivity {
}
