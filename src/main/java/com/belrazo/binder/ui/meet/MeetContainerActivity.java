package com.belrazo.binder.ui.meet;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Declares no members; all behaviour is inherited from MXStackActivity, the activity that hosts a
 * stack of fragments.
 */
public class MeetContainerActivity extends MXStackActivity
{
}
