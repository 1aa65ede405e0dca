/*
 * An empty final class with no members.
 */
package com.qualadex.android.ui;

public final class UnusedUiMarkerB {
}
