package com.belrazo.binder.ui.common;

/**
 * The page view's loading indicator. The page view keeps a field of this type and calls no member of it yet, so it carries none.
 */
public class LoadingIndicator {
}
