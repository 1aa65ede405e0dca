package com.qualadex.android.adapter;

/**
 * Empty marker class.
 */
public final class EmptyAdapterMarkerOne {

}
