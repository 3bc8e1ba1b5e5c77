package com.belrazo.mepsdk.account;

import app.page.BaseActivity;

/**
 * The screen that rings for an incoming meet of another signed-in account. The meetings part
 * fills its screen; the shared code only tells it apart from the other screens on the stack.
 */
public class MultiMeetRingActivity extends BaseActivity {
}
