package com.belrazo.binder.ui.meet;

/**
 * Declares no members; all behaviour is inherited from AccountEvent.
 */
public class MeetContainerActivity extends AccountEvent
{
}
