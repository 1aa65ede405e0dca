/*
 * Declares an empty, non-extendable public class with no declared members.
 */
package com.qualadex.android.adapter;

public final class AdapterSentinelTwo {}
