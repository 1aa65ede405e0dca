/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.qualadex.android.adapter;

public final class Placeholder {}
