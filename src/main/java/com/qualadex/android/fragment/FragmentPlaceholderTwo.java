/*
 * Declares a final class with no fields, methods or behaviour of its own.
 */
package com.qualadex.android.fragment;

public final class FragmentPlaceholderTwo {}
