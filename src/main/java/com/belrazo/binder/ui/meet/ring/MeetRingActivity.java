package com.belrazo.binder.ui.meet.ring;

import app.page.BaseActivity;

/**
 * The screen that rings for an incoming meet. The meetings part fills its screen; the shared
 * code only starts it and tells it apart from the other screens on the stack.
 */
public class MeetRingActivity extends BaseActivity {
}
